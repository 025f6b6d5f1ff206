// Stand-in for the absent SDK core (NinaCore): options for the channel between an audio source
// and the recognizer (none are read by the callers).
package NinaCore;

public class ChannelOptions {
}
