// Stand-in for the absent speech SDK core (NinaCore): the result of collecting audio, written from
// its callers.
package NinaCore;

public class AudioCollection {

    public static class Result {
        public enum State { COMPLETE, CANCELLED }

        public final long requestId;
        public final State state;
        /** 16 bit little-endian mono PCM at {@link AudioRecorder#SAMPLE_RATE}; empty when cancelled. */
        public final byte[] data;

        public Result(long requestId, State state, byte[] data) {
            this.requestId = requestId;
            this.state = state;
            this.data = data;
        }
    }
}
