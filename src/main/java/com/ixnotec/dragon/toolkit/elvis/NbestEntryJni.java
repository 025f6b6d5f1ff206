package com.ixnotec.dragon.toolkit.elvis;

import java.util.ArrayList;
import java.util.List;

/**
 * An n-best entry as the native side builds it (constructor, then addWord per word);
 * createRealEntry turns it into the public entry.
 */
class NbestEntryJni {
    private final String constraint;
    private final int score;
    private final List<Object[]> words = new ArrayList<Object[]>();

    NbestEntryJni(String constraint, int score) {
        this.constraint = constraint;
        this.score = score;
    }

    void addWord(String slot, String surface, String spoken, String phrase, int[] wordIds, int phraseId) {
        words.add(new Object[] {slot, surface, spoken, phrase, wordIds, Integer.valueOf(phraseId)});
    }

    /**
     * A word is generic speech when it is the garbage member of a generic slot of the grammar.
     */
    ElvisNbestList.Entry createRealEntry(Grammar grammar) {
        ElvisNbestList.Entry entry = new ElvisNbestList.Entry(constraint, score);
        for (Object[] w : words) {
            String slot = (String) w[0];
            WordSlot wordSlot = grammar != null ? grammar.getWordSlotByName(slot) : null;
            boolean generic = wordSlot != null && wordSlot.isGeneric() && ":GARBAGE:".equals(w[1]);
            if (generic) {
                entry.addWord(new ElvisNbestList.Entry.Word(slot, (String) w[1], (String) w[2], (String) w[3], (int[]) w[4]));
            } else {
                entry.addWord(new ElvisNbestList.Entry.Word(slot, (String) w[1], (String) w[2], (String) w[3], (int[]) w[4],
                        ((Integer) w[5]).intValue(), false));
            }
        }
        return entry;
    }
}
