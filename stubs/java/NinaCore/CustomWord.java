// Stand-in for the absent SDK core (NinaCore): a word with the pronunciation the app gives it.
package NinaCore;

public class CustomWord {
    private final String text;
    private final String pronunciation;

    public CustomWord(String text, String pronunciation) {
        Checker.checkStringArg("text", text);
        this.text = text;
        this.pronunciation = pronunciation;
    }

    public String getText() {
        return text;
    }

    public String getPronunciation() {
        return pronunciation;
    }

    @Override
    public String toString() {
        return text + " (" + pronunciation + ")";
    }
}
