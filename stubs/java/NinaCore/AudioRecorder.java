// Stand-in for the absent speech SDK core (NinaCore): records audio through Android's AudioRecord
// (16 kHz mono PCM), with energy levels, optional endpointing and timeouts; the deferred gets the
// recording events as progress and the AudioCollection.Result at the end. Written from its callers.
package NinaCore;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.ixnotec.nina.mobile.EndpointingValues;
import com.ixnotec.nina.mobile.listeners.EndOfSpeech;
import com.ixnotec.nina.mobile.listeners.EnergyLevel;
import com.ixnotec.nina.mobile.listeners.RecordingError;
import com.ixnotec.nina.mobile.listeners.RecordingStarted;
import com.ixnotec.nina.mobile.listeners.RecordingStopped;
import com.ixnotec.nina.mobile.listeners.StartOfSpeech;

import java.io.ByteArrayOutputStream;

public class AudioRecorder {

    public static final int SAMPLE_RATE = 16000;
    /** 20 ms of audio per read. */
    private static final int CHUNK_BYTES = SAMPLE_RATE / 50 * 2;

    private final RequestDeferred<AudioCollection.Result, RecordingError, Object> deferred;
    private final int recorderTimeoutMS;
    private final int startOfSpeechTimeoutMS;
    private final boolean endpointingEnabled;
    private final EndpointingValues endpointingValues;
    private volatile boolean stopRequested;
    private volatile boolean cancelRequested;
    private Thread thread;

    public AudioRecorder(RequestDeferred<AudioCollection.Result, RecordingError, Object> deferred, int recorderTimeoutMS,
                         int startOfSpeechTimeoutMS, boolean isEndpointingEnabled, EndpointingValues endpointingValues) {
        this.deferred = deferred;
        this.recorderTimeoutMS = recorderTimeoutMS;
        this.startOfSpeechTimeoutMS = startOfSpeechTimeoutMS;
        this.endpointingEnabled = isEndpointingEnabled;
        this.endpointingValues = endpointingValues;
    }

    public RequestDeferred<AudioCollection.Result, RecordingError, Object> getDeferred() {
        return deferred;
    }

    /** Starts recording on its own thread; false (and a RecordingError) when the microphone can't be opened. */
    public synchronized boolean start(Session session) {
        final AudioRecord record;
        try {
            int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, CHUNK_BYTES * 4));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                throw new IllegalStateException("AudioRecord not initialized");
            }
            record.startRecording();
        } catch (RuntimeException e) {
            deferred.reject(new RecordingError(deferred.getRequestId(), RecordingError.Reason.EXCEPTION, e,
                    "could not start recording: " + e.getMessage()));
            return false;
        }
        thread = new Thread(() -> record(record), "NinaAudioRecorder");
        thread.start();
        return true;
    }

    /** Ends the recording; what was recorded is the result. */
    public void stop() {
        stopRequested = true;
    }

    /** Cancels the recording: it ends as CANCELLED without data. */
    public boolean cancel() {
        cancelRequested = true;
        stopRequested = true;
        return true;
    }

    private void record(AudioRecord record) {
        long id = deferred.getRequestId();
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        byte[] chunk = new byte[CHUNK_BYTES];
        int recordedMs = 0;
        int silenceMs = 0;
        boolean speech = false;
        float noise = Float.MAX_VALUE;
        deferred.notifyProgress(new RecordingStarted(id));
        try {
            while (!stopRequested) {
                int n = record.read(chunk, 0, chunk.length);
                if (n < 0) {
                    throw new IllegalStateException("AudioRecord read error " + n);
                }
                if (n == 0) {
                    Thread.sleep(5);
                    continue;
                }
                audio.write(chunk, 0, n);
                recordedMs += n * 1000 / (SAMPLE_RATE * 2);
                float level = energy(chunk, n);
                deferred.notifyProgress(new EnergyLevel(id, level));
                if (endpointingEnabled) {
                    // levels count above the quietest chunk heard so far, the background noise
                    noise = Math.min(noise, level);
                    if (!speech && level - noise >= endpointingValues.getVadBeginThreshold()) {
                        speech = true;
                        deferred.notifyProgress(new StartOfSpeech(id));
                    } else if (speech) {
                        silenceMs = level - noise < endpointingValues.getVadEndThreshold() ? silenceMs + n * 1000 / (SAMPLE_RATE * 2) : 0;
                        // vadEndLength counts 10 ms frames of silence
                        if (silenceMs >= endpointingValues.getVadEndLength() * 10) {
                            deferred.notifyProgress(new EndOfSpeech(id));
                            break;
                        }
                    }
                    if (!speech && startOfSpeechTimeoutMS > 0 && recordedMs >= startOfSpeechTimeoutMS) {
                        break;
                    }
                }
                if (recorderTimeoutMS > 0 && recordedMs >= recorderTimeoutMS) {
                    break;
                }
            }
        } catch (Exception e) {
            record.release();
            deferred.notifyProgress(new RecordingStopped(id));
            deferred.reject(new RecordingError(id, RecordingError.Reason.EXCEPTION, e, "recording failed: " + e.getMessage()));
            return;
        }
        record.stop();
        record.release();
        deferred.notifyProgress(new RecordingStopped(id));
        if (cancelRequested) {
            deferred.resolve(new AudioCollection.Result(id, AudioCollection.Result.State.CANCELLED, new byte[0]));
        } else {
            deferred.resolve(new AudioCollection.Result(id, AudioCollection.Result.State.COMPLETE, audio.toByteArray()));
        }
    }

    /** Loudness of a chunk of 16 bit PCM in dB over one sample step, 0 for silence. */
    static float energy(byte[] pcm, int length) {
        double sum = 0;
        int samples = length / 2;
        for (int i = 0; i + 1 < length; i += 2) {
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = samples == 0 ? 0 : Math.sqrt(sum / samples);
        return rms < 1 ? 0f : (float) (20 * Math.log10(rms));
    }
}
