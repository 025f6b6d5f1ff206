// Stand-in for the absent SDK core (NinaCore): a block of 16-bit PCM samples with the time (ms)
// at which its last sample was taken.
package NinaCore;

public class AudioChunk {
    public final short[] audioShorts;
    public final long audioTimestamp;

    public AudioChunk(AudioType audioType, short[] audioShorts, long audioTimestamp) {
        this.audioShorts = audioShorts;
        this.audioTimestamp = audioTimestamp;
    }
}
