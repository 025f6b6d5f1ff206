package com.ixnotec.nina.mobile;

/**
 * A partial or final speech recognition result: its transcriptions, best first.
 */
public class RecognitionResult {

    public static class Transcription {
        public static class Word {
            /** The word as recognized; may carry a tag after a backslash and asterisk. */
            public final String value;
            /** From 0 to 1. */
            public final float confidence;

            public Word(String value, float confidence) {
                this.value = value;
                this.confidence = confidence;
            }
        }

        public final Word[] words;

        public Transcription(Word... words) {
            this.words = words;
        }

        /**
         * The words joined by single spaces.
         */
        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            for (Word word : words) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(word.value);
            }
            return text.toString();
        }
    }

    public final long requestId;
    public final boolean isFinalResult;
    private final Transcription[] transcriptions;

    public RecognitionResult(long requestId, boolean isFinalResult, Transcription... transcriptions) {
        this.requestId = requestId;
        this.isFinalResult = isFinalResult;
        this.transcriptions = transcriptions;
    }

    public Transcription[] getTranscriptions() {
        return transcriptions;
    }

    /**
     * The text of the first transcription, or null when there is none.
     */
    public String getBestTranscription() {
        return transcriptions.length == 0 ? null : transcriptions[0].toString();
    }
}
