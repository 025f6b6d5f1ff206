// Stand-in for the absent SDK core (NinaCore): a result that carries its JSON form.
package NinaCore;

import org.json.JSONObject;

public abstract class JSONResult {
    protected JSONResult(JSONObject json) {
    }
}
