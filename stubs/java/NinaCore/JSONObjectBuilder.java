// Stand-in for the absent SDK core (NinaCore): a JSONObject filled through tryPut, which turns
// JSONCompliant values and collections of them into JSON and leaves out null values.
package NinaCore;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectBuilder extends JSONObject {

    public JSONObjectBuilder() {
        super();
    }

    public JSONObjectBuilder tryPut(String name, Object value) {
        putInto(this, name, value);
        return this;
    }

    static Object toJSONValue(Object value) {
        if (value instanceof JSONCompliant) {
            return ((JSONCompliant) value).toJSON();
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJSONValue(item));
            }
            return array;
        }
        return value;
    }

    static void putInto(JSONObject json, String name, Object value) {
        try {
            json.putOpt(name, toJSONValue(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot put " + name + " into JSON", e);
        }
    }
}
