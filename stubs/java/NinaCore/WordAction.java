// Stand-in for the absent SDK core (NinaCore): one word to add to or remove from a word slot.
package NinaCore;

public class WordAction {
    private final Word word;
    private final boolean add;

    public WordAction(Word word, boolean add) {
        this.word = word;
        this.add = add;
    }

    public Word getWord() {
        return word;
    }

    public boolean isAdd() {
        return add;
    }
}
