// Stand-in for the absent speech SDK core (NinaCore): a prompt given as text, SSML or an audio URI,
// written from its callers.
package NinaCore;

import com.ixnotec.nina.mobile.listeners.PlaybackError;
import com.ixnotec.nina.mobile.listeners.PlaybackStopped;

public class TtsPrompt extends Prompt {
    final String text;
    final PromptType type;
    final String language;

    public TtsPrompt(Session session, String text, PromptType type, String voice, String language,
                     RequestDeferred<PlaybackStopped, PlaybackError, Object> deferred) {
        super(deferred);
        this.text = text;
        this.type = type;
        this.language = language;
    }

    /** The words to speak: SSML loses its markup and its entities are decoded. */
    String getSpokenText() {
        if (type != PromptType.SSML) {
            return text;
        }
        String plain = text.replaceAll("(?s)<\\?.*?\\?>", "").replaceAll("(?s)<[^>]*>", " ");
        plain = plain.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
        return plain.replaceAll("\\s+", " ").trim();
    }
}
