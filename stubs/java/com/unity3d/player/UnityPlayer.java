/*
 * Stand-in for Unity's UnityPlayer running the AR pizza builder (Unity is an engine that is not
 * rebuilt here; see README "Stand-ins"). Like the game, on resume it reads what the app queued in
 * NativeBridge (product detail, default pizza, client id) and shows the pizza; the player view is
 * the game's checkout: a tap sends the built product configuration back through
 * NativeBridge.NativeSendMessage, Back sends a cancel, missing product detail an error; then the
 * game quits its activity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.privira.wrapper.utility.NativeBridge;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    private JsonObject productDetail;
    private String defaultPizza;
    private boolean running;

    public UnityPlayer(Context context) {
        super(context);
        currentActivity = (Activity) context;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkout();
            }
        });
    }

    /** The game's frame loop, once: takes every queued message. */
    public void resume() {
        running = true;
        for (String message = NativeBridge.DequeueUnityMessage(); !"NULL".equals(message);
             message = NativeBridge.DequeueUnityMessage()) {
            JsonObject object = JsonParser.parseString(message).getAsJsonObject();
            String type = object.get("contentType").getAsString();
            JsonElement content = object.get("content");
            if ("PIZZACHEF_DETAILS".equals(type) && content.isJsonPrimitive()) {
                productDetail = JsonParser.parseString(content.getAsString()).getAsJsonObject();
            } else if ("DEFAULT_PIZZA".equals(type) && content.isJsonPrimitive()) {
                defaultPizza = content.getAsString();
            }
        }
        if (productDetail == null) {
            send("ERROR", "no product detail");
        }
    }

    public void pause() {
        running = false;
    }

    public void quit() {
        running = false;
        if (currentActivity == getContext()) {
            currentActivity = null;
        }
    }

    /** Back leaves the builder without a pizza. */
    public boolean injectEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && running) {
            send("CANCELED", "User canceled pizza chef");
            return true;
        }
        return false;
    }

    /**
     * The configuration is the product detail the game was given (with the page's OrderItemId for
     * an existing pizza) and the pizza as built, which starts from the default pizza.
     */
    private void checkout() {
        if (!running || productDetail == null) {
            return;
        }
        JsonObject configuration = productDetail.deepCopy();
        JsonElement pizza = defaultPizza == null ? null : parseOrText(defaultPizza);
        if (pizza != null) {
            configuration.add("Pizza", pizza);
        }
        send("PRODUCT_CONFIGURATION", configuration.toString());
    }

    private static JsonElement parseOrText(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return new JsonPrimitive(text);
        }
    }

    private void send(String contentType, String content) {
        running = false;
        JsonObject message = new JsonObject();
        message.addProperty("contentType", contentType);
        message.addProperty("content", content);
        Activity activity = currentActivity;
        NativeBridge.NativeSendMessage(message.toString());
        if (activity != null) {
            activity.finish();
        }
    }
}
