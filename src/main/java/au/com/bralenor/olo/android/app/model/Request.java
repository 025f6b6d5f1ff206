package au.com.bralenor.olo.android.app.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Base class for requests carrying a request key
 */
public class Request {
    public RequestKey RequestKey;

    public Request(String countryCode){
        RequestKey = new RequestKey(countryCode);
    }
    /**
     * convert this object to a json object and return it to the query
     *
     * @return a json object that corresponds to this query
     */
    public JsonObject asJsonObject() {
        // Uses a plain Gson on the runtime type, so subclass fields are included under their Java
        // field names.
        return new Gson().toJsonTree(this).getAsJsonObject();
    }

}
