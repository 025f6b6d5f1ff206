// Stand-in for the absent SDK core (NinaCore): a JSONArray that WordSlot fills with put.
package NinaCore;

import org.json.JSONArray;

public class JSONArrayBuilder extends JSONArray {

    public JSONArrayBuilder() {
        super();
    }
}
