// Stand-in for the absent SDK core (NinaCore): a JSONObject whose putValue takes any value
// (JSONCompliant values and lists of them are written in their JSON form; null is left out).
package NinaCore;

import org.json.JSONObject;

public class ExtendedJSONObject extends JSONObject {

    public ExtendedJSONObject() {
        super();
    }

    public void putValue(String name, Object value) {
        JSONObjectBuilder.putInto(this, name, value);
    }
}
