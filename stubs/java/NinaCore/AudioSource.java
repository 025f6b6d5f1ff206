// Stand-in for the absent SDK core (NinaCore): a queue of audio chunks between a producer (a
// recorder, a file, a test) and a consumer (the recognizer). finish() marks the end of the audio.
// A producer that runs ahead of the consumer by more than the queue holds waits for it.
package NinaCore;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioSource<ChunkType extends AudioChunk> {
    private static final Object END = new Object();
    private static final int CAPACITY = 256;

    private final AudioType audioType;
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>(CAPACITY + 1);
    private volatile boolean finished;

    public AudioSource(AudioType audioType) {
        this.audioType = audioType;
    }

    public AudioType getAudioType() {
        return audioType;
    }

    /** Waits while the queue is full; a chunk added after finish() is dropped. */
    public void addChunk(ChunkType chunk) {
        try {
            while (!finished && queue.remainingCapacity() <= 1) {
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        if (!finished) {
            queue.offer(chunk);
        }
    }

    /** No more chunks follow. */
    public void finish() {
        if (!finished) {
            finished = true;
            queue.offer(END);
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * The next chunk, waiting up to timeoutMs. Returns null on timeout or, for good, once the
     * source has finished and every chunk was taken.
     */
    @SuppressWarnings("unchecked")
    public ChunkType getNextChunk(long timeoutMs) throws InterruptedException {
        Object item = queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (item == END) {
            queue.offer(END);
            return null;
        }
        return (ChunkType) item;
    }
}
