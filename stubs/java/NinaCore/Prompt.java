// Stand-in for the absent speech SDK core (NinaCore): a prompt queued on the PromptPlayer.
package NinaCore;

import com.ixnotec.nina.mobile.listeners.PlaybackError;
import com.ixnotec.nina.mobile.listeners.PlaybackStopped;

public abstract class Prompt {
    final RequestDeferred<PlaybackStopped, PlaybackError, Object> deferred;

    Prompt(RequestDeferred<PlaybackStopped, PlaybackError, Object> deferred) {
        this.deferred = deferred;
    }
}
