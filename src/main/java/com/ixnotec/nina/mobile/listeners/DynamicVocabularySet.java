package com.ixnotec.nina.mobile.listeners;

/**
 * The dynamic vocabularies of the request were accepted.
 */
public class DynamicVocabularySet {
    public final long requestId;

    public DynamicVocabularySet(long requestId) {
        this.requestId = requestId;
    }
}
