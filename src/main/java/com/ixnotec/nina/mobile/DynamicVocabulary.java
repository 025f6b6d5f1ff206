package com.ixnotec.nina.mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The phrases a concept of the dialog (e.g. the user's saved stores) can take, registered with
 * the server so that speech and text turns recognize them. Empty phrases are refused and repeats
 * are kept once.
 */
public class DynamicVocabulary {

    /**
     * The form in which vocabularies are sent to the server.
     */
    public static enum ImportFormat {
        JSON
    }

    /**
     * The name of a concept; two names with the same text are equal.
     */
    public static final class ConceptName {
        private final String name;

        public ConceptName(String name) {
            if (name == null || name.trim().isEmpty()) {
                throw new IllegalArgumentException("concept name must not be null or empty");
            }
            this.name = name;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ConceptName && name.equals(((ConceptName) other).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A vocabulary as the controller keeps it: the vocabulary and the id the server gave it, null
     * while it is stored only locally.
     */
    public static final class Entry {
        private final DynamicVocabulary vocabulary;

        public Entry(DynamicVocabulary vocabulary, String serverId) {
            this.vocabulary = vocabulary;
        }

        public DynamicVocabulary getVocabulary() {
            return vocabulary;
        }
    }

    private final ConceptName conceptName;
    private final List<String> phrases;

    public DynamicVocabulary(ConceptName conceptName, String... phrases) {
        if (conceptName == null) {
            throw new IllegalArgumentException("conceptName must not be null");
        }
        if (phrases == null || phrases.length == 0) {
            throw new IllegalArgumentException("a vocabulary needs at least one phrase");
        }
        LinkedHashSet<String> unique = new LinkedHashSet<String>();
        for (String phrase : phrases) {
            if (phrase == null || phrase.trim().isEmpty()) {
                throw new IllegalArgumentException("phrases must not be null or empty");
            }
            unique.add(phrase.trim());
        }
        this.conceptName = conceptName;
        this.phrases = Collections.unmodifiableList(new ArrayList<String>(unique));
    }

    public ConceptName getConceptName() {
        return conceptName;
    }

    public List<String> getPhrases() {
        return phrases;
    }

    /**
     * The vocabulary in the {@link ImportFormat#JSON} form:
     * {"conceptName": "...", "phrases": ["...", ...]}.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("conceptName", conceptName.toString());
            json.put("phrases", new JSONArray(phrases));
        } catch (JSONException e) {
            // only strings are put, which cannot fail
            throw new IllegalStateException(e);
        }
        return json;
    }
}
