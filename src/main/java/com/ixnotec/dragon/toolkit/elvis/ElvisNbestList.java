/*
 * Holds the choices of a recognition result as a read-only list of Entry objects and converts that
 * tree to and from JSON. Each Entry has a constraint name, an integer engine score and an ordered
 * list of Word objects. Serialization nests downward: the list writes an "entries" array of Entry
 * JSON, and each Entry writes a "words" array of Word JSON. The static createFromJSON methods read
 * the same keys back in the same nesting. Words reach an Entry only through the package-private
 * addWord, which also keeps a per-entry flag for whether any generic speech word was added. That
 * flag is not written to JSON but is rebuilt word by word when an Entry is decoded, and Entry
 * equality depends on Word equality, where generic speech words of one slot match whatever their
 * other fields hold.
 */
package com.ixnotec.dragon.toolkit.elvis;

import NinaCore.JSONSerializable;
import NinaCore.ExtendedJSONObject;
import NinaCore.ObjectUtils;
import NinaCore.ReadOnlyList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A list of {@link Entry choices}. */
public class ElvisNbestList extends ReadOnlyList<ElvisNbestList.Entry> implements JSONSerializable {
    /**
     * Package-private constructors, so lists are built by this package's code or by
     * createFromJSON.
     */
    ElvisNbestList(List<Entry> entries) {
        super(entries);
    }

    ElvisNbestList(Entry... entries) {
        super(entries);
    }

    /**
     * Sized by capacity and left to be filled through addInternal; within this class only
     * createFromJSON calls it.
     */
    private ElvisNbestList(int capacity) {
        super(capacity);
    }

    @Override
    public JSONObject toJSON() {
        ExtendedJSONObject json = new ExtendedJSONObject();
        JSONArray entriesJSON = new JSONArray();

        // Only the entries are written, under "entries", in iteration order; createFromJSON reads
        // that same key back.
        for (Entry entry : this) {
            entriesJSON.put(entry.toJSON());
        }

        json.putValue("entries", entriesJSON);

        return json;
    }

    public static ElvisNbestList createFromJSON(JSONObject json) throws JSONException {
        JSONArray entriesJSON = json.getJSONArray("entries");
        // The array length is the initial capacity, and entries go to addInternal in array order,
        // so the decoded list keeps the serialized order; a missing "entries" key makes
        // getJSONArray throw JSONException.
        ElvisNbestList list = new ElvisNbestList(entriesJSON.length());

        for (int i = 0; i < entriesJSON.length(); i++) {
            list.addInternal(Entry.createFromJSON(entriesJSON.getJSONObject(i)));
        }

        return list;
    }

    /** A single choice in a result. */
    public static class Entry implements JSONSerializable {

        private final String constraint;
        private final List<Word> words;
        private final int score;
        /**
         * Set by addWord once any added word is generic speech and never cleared; it has no setter
         * and is not serialized.
         */
        private boolean genericSpeechSeen;

        /**
         * Starts with an empty word list and the generic flag false; words are added only through
         * addWord.
         */
        Entry(String constraintName, int score) {
            constraint = constraintName;
            words = new ArrayList<Word>();
            this.score = score;
        }

        /** The name of the {@link Constraint} this choice came from. */
        public String getConstraint() {
            return constraint;
        }

        /** The engine score for the choice. */
        public int getScore() {
            return score;
        }

        /** {@code true} if a generic speech word was matched by this choice. */
        public boolean hasGenericSpeech() {
            return this.genericSpeechSeen;
        }

        final void addWord(Word word) {
            words.add(word);
            // Once true the flag stays true, so adding a generic word and then a plain one still
            // leaves hasGenericSpeech() returning true.
            if (!genericSpeechSeen && word.isGenericSpeech) {
                genericSpeechSeen = true;
            }
        }

        /** The list of recognized words for this choice. */
        public List<Word> getWords() {
            // Builds a new ReadOnlyList over the word list on each call, so callers cannot add
            // words and addWord stays the only way in.
            return new ReadOnlyList<Word>(words);
        }

        @Override
        public final String toString() {
            // Joins each word's toString with single spaces and no leading or trailing space:
            // words "call", a generic word and "home" give "call [?] home", and an entry without
            // words gives the empty string.
            StringBuilder sb = new StringBuilder();
            String sep = "";
            for (Word word : words) {
                sb.append(sep);
                sb.append(word.toString());
                sep = " ";
            }
            return sb.toString();
        }

        @Override
        public JSONObject toJSON() {
            // genericSpeechSeen is left out because each Word carries its own "generic" value,
            // from which createFromJSON recomputes the flag.
            ExtendedJSONObject json = new ExtendedJSONObject();
            json.putValue("constraint", constraint);
            json.putValue("score", score);

            JSONArray wordsJSON = new JSONArray();
            for (Word word : words) {
                wordsJSON.put(word.toJSON());
            }
            json.putValue("words", wordsJSON);

            return json;
        }

        public static Entry createFromJSON(JSONObject json) throws JSONException {
            String constraint = json.getString("constraint");
            int engineScore = json.getInt("score");
            Entry entry = new Entry(constraint, engineScore);

            // Words go through addWord rather than straight into the list, which restores
            // genericSpeechSeen from the decoded words.
            JSONArray wordsJSON = json.getJSONArray("words");
            for (int i = 0; i < wordsJSON.length(); i++) {
                entry.addWord(Word.createFromJSON(wordsJSON.getJSONObject(i)));
            }

            return entry;
        }

        @Override
        public final int hashCode() {
            // Uses the same four fields as equals, so equal entries hash alike; the list hash
            // depends on Word.hashCode element by element.
            final int prime = 31;
            int result = 1;
            result = prime * result + score;
            result = prime * result + ((constraint == null) ? 0 : constraint.hashCode());
            result = prime * result + (genericSpeechSeen ? 1231 : 1237);
            result = prime * result + ((words == null) ? 0 : words.hashCode());
            return result;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Entry other = (Entry) obj;
            if (score != other.score) {
                return false;
            }
            if (constraint == null) {
                if (other.constraint != null) {
                    return false;
                }
            } else if (!constraint.equals(other.constraint)) {
                return false;
            }
            if (genericSpeechSeen != other.genericSpeechSeen) {
                return false;
            }
            // List equality compares words pairwise in order through Word.equals, so two entries
            // whose same-slot generic words differ in other fields can still be equal.
            if (words == null) {
                if (other.words != null) {
                    return false;
                }
            } else if (!words.equals(other.words)) {
                return false;
            }
            return true;
        }

        /** A single recognized word in a {@link Entry choice}. */
        public static class Word implements JSONSerializable {
            public final String wordSlot;
            public final String surfaceForm;
            public final String spokenForm;
            public final String fullPhrase;
            public final int[] wordIds;
            public final int phraseId;
            public final boolean isGenericSpeech;

            /**
             * Shorthand for a generic speech word: phraseId is -1 and isGenericSpeech is true.
             */
            Word(String wordSlot, String surfaceForm, String spokenForm, String fullPhrase, int[] wordIds) {
                this(wordSlot, surfaceForm, spokenForm, fullPhrase, wordIds, -1, true);
            }

            Word(String wordSlot, String surfaceForm, String spokenForm, String fullPhrase, int[] wordIds,
                    int phraseId, boolean isGenericSpeech) {
                this.wordSlot = wordSlot;
                this.surfaceForm = surfaceForm;
                // An empty spoken form is stored as null, so "" and null become the same value for
                // equals, hashCode and toJSON.
                this.spokenForm = (spokenForm == null || spokenForm.length() == 0) ? null : spokenForm;
                this.fullPhrase = fullPhrase;
                this.wordIds = wordIds;
                this.phraseId = phraseId;
                this.isGenericSpeech = isGenericSpeech;
            }

            @Override
            public JSONObject toJSON() {
                ExtendedJSONObject json = new ExtendedJSONObject();

                json.putValue("slot", wordSlot);
                json.putValue("surface", surfaceForm);
                json.putValue("spoken", spokenForm);
                json.putValue("phrase", fullPhrase);
                json.putValue("generic", Boolean.valueOf(isGenericSpeech));
                json.putValue("phraseid", phraseId);

                // The "wordids" key is written only for a non-empty array; createFromJSON turns an
                // absent key back into an empty array, so the empty case round-trips.
                if (wordIds.length > 0) {
                    JSONArray wordIdArray = new JSONArray();
                    for (int i : wordIds) {
                        wordIdArray.put(i);
                    }
                    json.putValue("wordids", wordIdArray);
                }

                return json;
            }

            public static Word createFromJSON(JSONObject json) throws JSONException {
                String wordSlot = json.getString("slot");
                String surfaceForm = json.getString("surface");
                // An absent "spoken" key yields null, matching what the constructor stores for an
                // empty spoken form.
                String spokenForm = json.optString("spoken", null);
                String fullPhrase = json.getString("phrase");
                boolean isGenericSpeech = json.getBoolean("generic");
                // Every key except "spoken" and "wordids" is required; a missing or mistyped one
                // makes its getter throw JSONException.
                int phraseId = json.getInt("phraseid");
                int[] wordIds;
                JSONArray wordIdArray = json.optJSONArray("wordids");

                if (wordIdArray != null) {
                    wordIds = new int[wordIdArray.length()];

                    for (int i = 0; i < wordIds.length; i++) {
                        wordIds[i] = wordIdArray.getInt(i);
                    }
                } else {
                    wordIds = new int[0];
                }

                return new Word(wordSlot, surfaceForm, spokenForm, fullPhrase, wordIds, phraseId, isGenericSpeech);
            }

            @Override
            public final int hashCode() {
                // Generic speech words of one slot are equal, so their hash is the slot's alone.
                if (isGenericSpeech) {
                    return (wordSlot == null) ? 0 : wordSlot.hashCode();
                }
                // Non-generic words hash all seven fields that equals compares for them;
                // Arrays.hashCode hashes the id contents, not the array identity.
                final int prime = 31;
                int result = 1;
                result = prime * result + ((fullPhrase == null) ? 0 : fullPhrase.hashCode());
                result = prime * result + (isGenericSpeech ? 1231 : 1237);
                result = prime * result + ((spokenForm == null) ? 0 : spokenForm.hashCode());
                result = prime * result + ((surfaceForm == null) ? 0 : surfaceForm.hashCode());
                result = prime * result + Arrays.hashCode(wordIds);
                result = prime * result + ((wordSlot == null) ? 0 : wordSlot.hashCode());
                result = prime * result + phraseId;
                return result;
            }

            @Override
            public final boolean equals(Object obj) {
                // The slot is compared first, so words of different slots never match. Two generic
                // words with an equal slot are equal at once, and a generic word never equals a
                // non-generic one. This method uses instanceof rather than getClass, but since
                // equals and hashCode are final, subclasses cannot change the comparison.
                if (obj instanceof Word) {
                    Word other = (Word) obj;
                    if (!ObjectUtils.areEqual(wordSlot, other.wordSlot)) {
                        return false;
                    }
                    if (isGenericSpeech && other.isGenericSpeech) {
                        return true;
                    }
                    if (isGenericSpeech != other.isGenericSpeech) {
                        return false;
                    }
                    if (phraseId != other.phraseId) {
                        return false;
                    }
                    if (!ObjectUtils.areEqual(surfaceForm, other.surfaceForm)) {
                        return false;
                    }
                    if (!ObjectUtils.areEqual(spokenForm, other.spokenForm)) {
                        return false;
                    }
                    if (!ObjectUtils.areEqual(fullPhrase, other.fullPhrase)) {
                        return false;
                    }
                    if (!Arrays.equals(wordIds, other.wordIds)) {
                        return false;
                    }
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public final String toString() {
                // Generic speech words print as a placeholder instead of their phrase, and
                // Entry.toString shows them that way.
                return (isGenericSpeech) ? "[?]" : fullPhrase;
            }

        }

    }

}
