// Stand-in for the absent speech SDK core (NinaCore): a prompt played from an app resource (raw
// audio), written from its callers.
package NinaCore;

import com.ixnotec.nina.mobile.listeners.PlaybackError;
import com.ixnotec.nina.mobile.listeners.PlaybackStopped;

public class ResourcePrompt extends Prompt {
    final int resourceId;

    public ResourcePrompt(RequestDeferred<PlaybackStopped, PlaybackError, Object> deferred, int resourceId) {
        super(deferred);
        this.resourceId = resourceId;
    }
}
