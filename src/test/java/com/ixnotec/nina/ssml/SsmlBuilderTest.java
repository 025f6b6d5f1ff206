/*
 * Checks the SSML builder's output and its guards. With the flag true, added text is XML-escaped
 * and each voice change closes the open voice element. With the flag false, a simple document
 * keeps its markup and takes the process-wide default language and voice. Underscore language tags
 * and text added after close() are rejected.
 */
package com.ixnotec.nina.ssml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SsmlBuilderTest {

    /**
     * Ends inside the open xml:lang attribute, so each expected string appends the language tag
     * and its closing quote.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<speak version=\"1.1\" xmlns=\"http://www.w3.org/2001/10/synthesis\" xml:lang=\"";

    @Test
    public void safeTextIsEscapedAndVoicesAreClosed() {
        SsmlObject ssml = SsmlBuilder.createSsmlBuilder("en-AU", true)
                .changeVoice(new SsmlVoice("Karen")).addText("Fish & <chips>")
                .changeVoice(new SsmlVoice("Lee")).addText("ok").close();
        // Shows the escaping: & becomes &amp; and the angle brackets become &lt; and &gt;. The
        // change to Lee first ends Karen's voice element, and close() ends both the last voice and
        // speak.
        assertEquals(HEAD + "en-AU\"><voice name=\"Karen\">Fish &amp; &lt;chips&gt;</voice>"
                + "<voice name=\"Lee\">ok</voice></speak>", ssml.toString());
        assertTrue(ssml.isSafe());
    }

    @Test
    public void unsafeSimpleDocumentKeepsMarkupInDefaultLanguageAndVoice() {
        // The defaults are static state shared across tests, so the voice set here is cleared in
        // the finally block.
        SsmlBuilder.setDefaultLanguage("en-GB");
        SsmlBuilder.setDefaultVoice("Kate");
        try {
            SsmlObject ssml = SsmlBuilder.createSimpleSsmlDocument(false, "Hello<break/>there");
            assertEquals(HEAD + "en-GB\"><voice name=\"Kate\">Hello<break/>there</voice></speak>", ssml.toString());
            assertFalse(ssml.isSafe());
        } finally {
            SsmlBuilder.setDefaultVoice(null);
        }
    }

    @Test
    public void rejectsNonBcp47LanguagesAndTextAfterClose() {
        try {
            // BCP-47 separates subtags with a hyphen, so en_US must throw while de-DE below is
            // accepted.
            SsmlBuilder.setDefaultLanguage("en_US");
            fail("en_US is not BCP-47");
        } catch (IllegalArgumentException expected) {
        }
        SsmlBuilder builder = SsmlBuilder.createSsmlBuilder("de-DE", true);
        builder.close();
        try {
            builder.addText("late");
            fail("closed builder took text");
        } catch (IllegalStateException expected) {
        }
    }
}
