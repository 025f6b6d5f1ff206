package com.ixnotec.nina.mobile.listeners;

/**
 * Receives the outcome of setDynamicVocabularies requests.
 */
public interface DynamicVocabularyListener {
    void onDynamicVocabularySet(DynamicVocabularySet set);

    void onDynamicVocabularyError(DynamicVocabularyError error);
}
