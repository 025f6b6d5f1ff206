package com.ixnotec.nina.mobile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog engine's answer to one turn, read from the JSON object the engine sends:
 * <pre>
 * { "TalkAgentResponse": "{\"@SCI\":...,\"@IID\":...}",   the agent's reply record, as JSON text
 *   "responseCode": "Success" | "ErrorInputTooLong",
 *   "ttsPrompt": "...", "textPrompt": "...", "outText": "...",
 *   "timeout": seconds until the engine ends the idle dialog (absent: none),
 *   "nleResults": [ { "concepts": [ { "name": ..., "value": ... } ] } ],
 *   "outOptions": [ "..." ], "disambiguationSuggestions": [ "..." ],
 *   "additionalData": { "dontListen": true, "additionalUrl": "..." },
 *   "nextRecognitionOpenDictation": false }
 * </pre>
 * Every key is optional.
 */
public class DialogEngineResponse {

    public static enum ResponseCode {
        SUCCESS("Success"), ERROR_INPUT_TOO_LONG("ErrorInputTooLong");

        private final String code;

        ResponseCode(String code) {
            this.code = code;
        }

        static ResponseCode fromCode(String code) {
            for (ResponseCode value : values()) {
                if (value.code.equals(code)) {
                    return value;
                }
            }
            return SUCCESS;
        }
    }

    /** The input source the engine reports for the turn; may be null. */
    public final InputSource inputSource;
    private final JSONObject json;

    public DialogEngineResponse(JSONObject json, InputSource inputSource) {
        this.json = json;
        this.inputSource = inputSource;
    }

    public JSONObject getJSONRepresentation() {
        return json;
    }

    public ResponseCode getResponseCode() {
        return ResponseCode.fromCode(json.optString("responseCode"));
    }

    public String getTtsPrompt() {
        return optString("ttsPrompt");
    }

    public String getTextPrompt() {
        return optString("textPrompt");
    }

    public String getOutText() {
        return optString("outText");
    }

    /**
     * Seconds until the engine ends the idle dialog, or -1 for none.
     */
    public int getTimeout() {
        return json.optInt("timeout", -1);
    }

    public JSONArray getNleResults() {
        return json.optJSONArray("nleResults");
    }

    public List<String> getOutOptions() {
        return optStrings("outOptions");
    }

    public List<String> getDisambiguationSuggestions() {
        return optStrings("disambiguationSuggestions");
    }

    /**
     * The value stored under key in "additionalData" (a String, Boolean, Integer, JSONObject, ...),
     * or null.
     */
    public Object getAdditionalData(String key) {
        JSONObject additionalData = json.optJSONObject("additionalData");
        return additionalData == null || additionalData.isNull(key) ? null : additionalData.opt(key);
    }

    public boolean isNextRecognitionOpenDictation() {
        return json.optBoolean("nextRecognitionOpenDictation", false);
    }

    private String optString(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private List<String> optStrings(String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        List<String> strings = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.optString(i));
        }
        return strings;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
