/*
 * Turns an order response string into a QuickOrderSummary with its Store attached. It takes the
 * first element of a JSON array, maps its BasketOrder.Order object and its Store object with the
 * shared Gson instance, then links them.
 */
package com.privira.wrapper.utility;

import au.com.bralenor.olo.android.app.model.QuickOrderSummary;
import au.com.bralenor.olo.android.app.model.Store;
import au.com.bralenor.olo.android.app.util.DefaultGsonBuilder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class OrderMappingUtil {

    /**
     * Expects the shape [{"BasketOrder":{"Order":{...}},"Store":{...}}] and ignores elements after
     * the first. An empty array throws IndexOutOfBoundsException, and a missing key throws
     * NullPointerException.
     */
    public static QuickOrderSummary parseQuickOrder(String data) {
        JsonElement jsonElement = new JsonParser().parse(data);
        JsonArray asJsonArray = jsonElement
                .getAsJsonArray();
        JsonObject jsonObject = asJsonArray.get(0).getAsJsonObject();
        JsonObject basketOrder = jsonObject.get("BasketOrder").getAsJsonObject();
        JsonObject orderJson = basketOrder.get("Order").getAsJsonObject();
        QuickOrderSummary quickOrderSummary = DefaultGsonBuilder.getGson().fromJson(orderJson, QuickOrderSummary.class);
        JsonObject store = jsonObject.get("Store").getAsJsonObject();
        Store storeObject = DefaultGsonBuilder.getGson().fromJson(store, Store.class);
        quickOrderSummary.setStore(storeObject);
        return quickOrderSummary;
    }
}
