// Stand-in for the absent SDK core (NinaCore): a vocabulary word (written text, optional
// pronunciation, part index) with its JSON form.
package NinaCore;

import org.json.JSONException;
import org.json.JSONObject;

public class Word implements JSONCompliant {
    private final String text;
    private final String pronunciation;
    private final int part;

    public Word(String text, String pronunciation) {
        this(text, pronunciation, 0);
    }

    public Word(String text, String pronunciation, int part) {
        Checker.checkArg("text", text);
        this.text = text;
        this.pronunciation = pronunciation;
        this.part = part;
    }

    public String getText() {
        return text;
    }

    public String getPronunciation() {
        return pronunciation;
    }

    public int getPart() {
        return part;
    }

    @Override
    public JSONObject toJSON() {
        JSONObjectBuilder json = new JSONObjectBuilder();
        json.tryPut("text", text);
        json.tryPut("pron", pronunciation);
        json.tryPut("part", Integer.valueOf(part));
        return json;
    }

    public static Word createFromJSON(JSONObject json) throws JSONException {
        return new Word(json.getString("text"), json.optString("pron", null), json.optInt("part", 0));
    }

    @Override
    public int hashCode() {
        return (text.hashCode() * 31 + (pronunciation == null ? 0 : pronunciation.hashCode())) * 31 + part;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Word)) {
            return false;
        }
        Word other = (Word) obj;
        return text.equals(other.text) && ObjectUtils.areEqual(pronunciation, other.pronunciation) && part == other.part;
    }

    @Override
    public String toString() {
        return pronunciation == null ? text : text + " (" + pronunciation + ")";
    }
}
