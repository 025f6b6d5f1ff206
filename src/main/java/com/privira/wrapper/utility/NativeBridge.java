/*
 * Holds static state through which native code and the Unity side exchange string messages.
 * Outgoing messages wait in a FIFO queue until the Unity side polls DequeueUnityMessage. Incoming
 * messages from NativeSendMessage are passed right away to every registered listener. All members
 * are static, so every caller shares one queue and one listener set.
 */
package com.privira.wrapper.utility;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

public class NativeBridge {

    private static final String TAG = NativeBridge.class.getName();
    /**
     * A set, so adding the same listener twice registers it only once, and the order in which
     * listeners are notified is not defined.
     */
    private static HashSet<UnityMessageListener> listeners = new HashSet<>();
    /**
     * Messages are handed out in the order they were sent.
     */
    private static Queue<String> unityMessageQueue = new LinkedList<String>();
    private static String productDetails;

    public static void SentToUnity(String message) {
        Logging("SentToUnity", "message: " + message);
        unityMessageQueue.add(message);
    }


    public static String DequeueUnityMessage() {
        String message = unityMessageQueue.poll();
        if (message == null || TextUtils.isEmpty(message)) {
            // An empty queue, or a null or empty message, is returned as the text NULL, so the
            // poller gets a string in every case.
            message = "NULL";
        }
        Logging("DequeueUnityMessage", message);
        return message;
    }

    /**
     * Adds listener
     */
    public static void AddListener(UnityMessageListener listener) {
        Logging("AddListener", listener.getClass().getName());
        listeners.add(listener);
    }

    /**
     * Remove listener
     */
    public static void RemoveListener(UnityMessageListener listener) {
        Logging("RemoveListener", listener.getClass().getName());
        listeners.remove(listener);
    }


    public static void RemoveAllListeners() {
        Logging("RemoveAllListeners", "");
        listeners.clear();
    }

    /**
     * Native Send Message
     */
    public static void NativeSendMessage(String message) {
        Logging("NativeSendMessage", "Received From Unity " + message);
        // Listeners must not add or remove listeners from inside onMessage, because the set is
        // being iterated here.
        for (UnityMessageListener listener : listeners) {
            Logging("NativeSendMessage", listener.getClass().getName());
            listener.onMessage(message);
        }
    }

    // logging is disabled
    private static void Logging(String function, String message) {
    }
}
