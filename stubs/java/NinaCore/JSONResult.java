// Stand-in for the absent SDK core (NinaCore): a result that carries its JSON form.
package NinaCore;

import org.json.JSONObject;

public abstract class JSONResult {
    private final JSONObject json;

    protected JSONResult(JSONObject json) {
        this.json = json;
    }

    /** The JSON the result was made from (may be null). */
    public JSONObject getJSON() {
        return json;
    }
}
