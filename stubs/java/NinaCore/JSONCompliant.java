// Stand-in for the absent SDK core (NinaCore): an object with a JSON form.
package NinaCore;

import org.json.JSONObject;

public interface JSONCompliant {
    JSONObject toJSON();
}
