package com.ixnotec.nina.ssml;

import java.util.IllformedLocaleException;
import java.util.Locale;

/**
 * Builds an SSML document: a speak element in one language holding text, optionally in voices.
 * A safe builder escapes the text it is given; an unsafe one copies it as it is, so it may carry
 * SSML markup, and the document it makes is marked unsafe. The default language and voice are
 * process-wide and used by {@link #createSimpleSsmlDocument(boolean, String)}.
 */
public class SsmlBuilder {

    private static String defaultLanguage = "en-US";
    private static String defaultVoice = null;

    private final StringBuilder ssml = new StringBuilder();
    private final boolean safe;
    private boolean voiceOpen = false;
    private boolean closed = false;

    private SsmlBuilder(String language, boolean safe) {
        this.safe = safe;
        ssml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<speak version=\"1.1\" xmlns=\"http://www.w3.org/2001/10/synthesis\" xml:lang=\"")
                .append(checkLanguage(language)).append("\">");
    }

    /**
     * @throws IllegalArgumentException if language is not a well-formed BCP-47 tag
     */
    public static synchronized void setDefaultLanguage(String language) {
        defaultLanguage = checkLanguage(language);
    }

    public static synchronized void setDefaultVoice(String voice) {
        defaultVoice = voice;
    }

    /**
     * @param language BCP-47 language tag, e.g. "en-AU"
     * @param safe     whether added text is escaped
     * @throws IllegalArgumentException if language is not a well-formed BCP-47 tag
     */
    public static SsmlBuilder createSsmlBuilder(String language, boolean safe) {
        return new SsmlBuilder(language, safe);
    }

    /**
     * A document in the default language and voice holding only text.
     */
    public static synchronized SsmlObject createSimpleSsmlDocument(boolean safe, String text) {
        SsmlBuilder builder = new SsmlBuilder(defaultLanguage, safe);
        if (defaultVoice != null) {
            builder.changeVoice(new SsmlVoice(defaultVoice));
        }
        return builder.addText(text).close();
    }

    /**
     * Text added from now on is spoken in voice.
     */
    public SsmlBuilder changeVoice(SsmlVoice voice) {
        checkOpen();
        closeVoice();
        ssml.append("<voice name=\"").append(escape(voice.getName())).append("\">");
        voiceOpen = true;
        return this;
    }

    public SsmlBuilder addText(String text) {
        checkOpen();
        if (text == null) {
            throw new IllegalArgumentException("text must not be null");
        }
        ssml.append(safe ? escape(text) : text);
        return this;
    }

    /**
     * Ends the document; the builder takes no more text.
     */
    public SsmlObject close() {
        checkOpen();
        closeVoice();
        ssml.append("</speak>");
        closed = true;
        return new SsmlObject(ssml.toString(), safe);
    }

    private void closeVoice() {
        if (voiceOpen) {
            ssml.append("</voice>");
            voiceOpen = false;
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("the SSML document is already closed");
        }
    }

    private static String checkLanguage(String language) {
        if (language == null) {
            throw new IllegalArgumentException("language must not be null");
        }
        try {
            new Locale.Builder().setLanguageTag(language);
        } catch (IllformedLocaleException e) {
            throw new IllegalArgumentException("not a BCP-47 language tag: " + language, e);
        }
        return language;
    }

    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
