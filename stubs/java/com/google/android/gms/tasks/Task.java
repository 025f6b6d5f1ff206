/*
 * Stand-in for Google Play services' Task: work that finishes on the main thread's next turn with
 * a result or an exception, and tells its listeners
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Task<T> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private Exception exception;
    private T result;

    public Task(final Callable<T> work) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    result = work.call();
                } catch (Exception e) {
                    exception = e;
                }
                complete = true;
                for (OnCompleteListener<T> listener : new ArrayList<>(listeners)) {
                    listener.onComplete(Task.this);
                }
                listeners.clear();
            }
        });
    }

    /** The listener is dropped if the activity is finishing by the time the task completes. */
    public Task<T> addOnCompleteListener(final Activity activity, final OnCompleteListener<T> listener) {
        final OnCompleteListener<T> scoped = new OnCompleteListener<T>() {
            @Override
            public void onComplete(Task<T> task) {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    listener.onComplete(task);
                }
            }
        };
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (complete) {
                    scoped.onComplete(Task.this);
                } else {
                    listeners.add(scoped);
                }
            }
        });
        return this;
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
