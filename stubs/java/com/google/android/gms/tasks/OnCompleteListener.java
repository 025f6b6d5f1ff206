/*
 * Stand-in for Google Play services' OnCompleteListener: hears that a Task has finished
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
