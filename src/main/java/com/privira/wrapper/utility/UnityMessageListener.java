/*
 * Declares a single callback that receives one message as a string.
 */
package com.privira.wrapper.utility;

public interface UnityMessageListener {
    void onMessage(String message);
}
