package au.com.bralenor.olo.android.app.messaging;

import au.com.bralenor.olo.android.app.util.DefaultGsonBuilder;

public class JSONSerializationUtil<T> {
    /**
     * serialize the object passed in to a json string
     *
     * @param serializedObject the object to serialize
     *
     * @return the object's content in json format
     */
    public String serialize(T serializedObject) {
            // Uses the shared Gson from DefaultGsonBuilder, so the output follows its settings,
            // not plain Gson.
            return DefaultGsonBuilder.getGson().toJson(serializedObject);
    }
}
