package com.ixnotec.nina.mobile;

import org.json.JSONObject;

/**
 * The meaning the server found in a speech turn, as the JSON it sent.
 */
public class FindMeaningResult {
    private final JSONObject json;

    public FindMeaningResult(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJSONRepresentation() {
        return json;
    }

    @Override
    public String toString() {
        return String.valueOf(json);
    }
}
