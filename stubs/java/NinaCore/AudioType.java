// Stand-in for the absent SDK core (NinaCore): encoding and sample rate of audio, and the
// duration of a number of samples.
package NinaCore;

public class AudioType {
    public enum Encoding {
        PCM_16
    }

    public final int frequency;

    public AudioType(Encoding encoding, int frequency) {
        this.frequency = frequency;
    }

    /** Duration in milliseconds of the given number of samples. */
    public long getDuration(int samples) {
        return samples * 1000L / frequency;
    }
}
