/*
 * Checks that DynamicVocabulary cleans and validates its input, and that ConceptName compares
 * equal by value. The first test follows one vocabulary through trimming, dropping duplicates and
 * JSON output; the second expects each bad construction to throw IllegalArgumentException.
 */
package com.ixnotec.nina.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class DynamicVocabularyTest {

    private static final DynamicVocabulary.ConceptName STORES = new DynamicVocabulary.ConceptName("stores");

    @Test
    public void phrasesAreTrimmedAndKeptOnceInOrder() throws Exception {
        // "Bondi " and " Bondi" both trim to "Bondi", so only the first one stays and the list
        // becomes [Bondi, Manly] in input order.
        DynamicVocabulary vocabulary = new DynamicVocabulary(STORES, "Bondi ", "Manly", " Bondi");
        assertEquals(Arrays.asList("Bondi", "Manly"), vocabulary.getPhrases());
        assertEquals("{\"conceptName\":\"stores\",\"phrases\":[\"Bondi\",\"Manly\"]}", vocabulary.toJSON().toString());
        assertEquals(STORES, new DynamicVocabulary.ConceptName("stores"));
    }

    @Test
    public void emptyNamesAndPhrasesAreRefused() {
        assertRefused(() -> new DynamicVocabulary.ConceptName(" "));
        assertRefused(() -> new DynamicVocabulary(null, "Bondi"));
        assertRefused(() -> new DynamicVocabulary(STORES));
        assertRefused(() -> new DynamicVocabulary(STORES, "Bondi", ""));
        assertRefused(() -> new DynamicVocabulary(STORES, "Bondi", null));
    }

    /**
     * Passes only if the construction throws IllegalArgumentException; if it returns normally,
     * fail is reached and the test fails.
     */
    private static void assertRefused(Runnable construction) {
        try {
            construction.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
