/*
 * Feeds generated microphone audio through ShadowAudioRecord and checks that a configured wakeup
 * word is reported to a WakeupWordListener. The second test holds the controller's monitor while
 * it stops and restarts listening. It then checks that no WakeupThread ended with an uncaught
 * exception. tearDown clears the configuration, removes the listener and removes the audio source,
 * because the controller is shared by every test in the JVM.
 */
package com.ixnotec.nina.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.ixnotec.nina.mobile.listeners.WakeupWord;
import com.ixnotec.nina.mobile.listeners.WakeupWordError;
import com.ixnotec.nina.mobile.listeners.WakeupWordListener;
import com.ixnotec.nina.mobile.listeners.WakeupWordStartedListening;
import com.ixnotec.nina.mobile.listeners.WakeupWordStoppedListening;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/** A wakeup word configured and started on the controller, heard from the microphone's audio. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NinaMobileControllerTest.App.class)
public class WakeupWordTest {

    /** Silence, two words (250 ms tone bursts), then silence, read in real time. */
    private static final class Speaker implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Count of samples produced so far, kept across reads so the pattern continues from one
         * buffer to the next.
         */
        private long sample;

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            for (int i = 0; i < sizeInShorts; i++, sample++) {
                // 16 samples make one millisecond, which fits the 16000 rate used in the sine.
                // Sample 8000 is at 500 ms, where the first burst starts.
                long ms = sample / 16;
                // Two 250 ms bursts, from 500 to 750 ms and from 870 to 1120 ms, separated by 120
                // ms of silence.
                boolean word = (ms >= 500 && ms < 750) || (ms >= 870 && ms < 1120);
                // Inside a burst, a 440 Hz sine with peak 8000; outside, zero.
                audioData[offsetInShorts + i] = (short) (word ? 8000 * Math.sin(sample * 2 * Math.PI * 440 / 16000) : 0);
            }
            try {
                // Sleeps a quarter of the buffer's audio length. For example, 1600 shorts are 100
                // ms of audio, so the read sleeps 25 ms.
                Thread.sleep(sizeInShorts / 16 / 4);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return sizeInShorts;
        }
    }

    private final NinaMobileController controller = NinaMobileController.getInstance();
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    private final WakeupWordListener listener = new WakeupWordListener() {
        public void onWakeupWord(WakeupWord wakeupWord) {
            events.add(wakeupWord);
        }

        public void onWakeupWordError(WakeupWordError wakeupWordError) {
            events.add(wakeupWordError);
        }

        public void onWakeupWordStartedListening(WakeupWordStartedListening started) {
        }

        public void onWakeupWordStoppedListening(WakeupWordStoppedListening stopped) {
        }
    };

    @After
    public void tearDown() {
        // A null configuration clears the wakeup word so later tests start without one.
        controller.configureWakeupWord(null);
        controller.getObserver().unregisterWakeupWordListener(listener);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void configuredWakeupWordIsHeard() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new Speaker());
        controller.getObserver().registerWakeupWordListener(listener);
        assertTrue(controller.configureWakeupWord(new WakeupWordConfig("en-US"), "hello computer"));
        // Returns 0 on success rather than a request id.
        assertEquals(0, controller.startListeningForWakeupWord());
        Object event = null;
        long end = System.currentTimeMillis() + 10000;
        // Advances the main looper so listener callbacks posted to it are delivered. It polls for
        // up to 10 seconds, and the first event must be the WakeupWord.
        while (event == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            event = events.poll(10, TimeUnit.MILLISECONDS);
        }
        assertTrue("no wakeup word: " + event, event instanceof WakeupWord);
        assertEquals("hello computer", ((WakeupWord) event).phrase);
    }

    @Test
    public void restartWhileTheStoppedStartWaitsForTheLock() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new Speaker());
        assertTrue(controller.configureWakeupWord(new WakeupWordConfig("en-US"), "hello computer"));
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Any uncaught exception on any thread, including the wakeup threads, is recorded here.
        // The old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Holds the controller's monitor, so the started wakeup thread cannot get past its
            // synchronized step on the controller.
            synchronized (controller) {
                assertEquals(0, controller.startListeningForWakeupWord());
                // BLOCKED means a thread is waiting to enter a monitor. The loop waits until a
                // WakeupThread has reached that point before stopping and restarting.
                while (wakeupThreads().stream().noneMatch(t -> t.getState() == Thread.State.BLOCKED)) {
                    Thread.sleep(10);
                }
                controller.stopListeningForWakeupWord();
                // Stop and restart happen while the first thread is still blocked, so that thread
                // gets the monitor only after listening was stopped and started again.
                assertEquals(0, controller.startListeningForWakeupWord());
            }
            // After the monitor is released, waits up to 5 seconds for each live WakeupThread.
            for (Thread t : wakeupThreads()) {
                t.join(5000);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    /**
     * getAllStackTraces covers only live threads, so threads that have already finished are not
     * returned.
     */
    private static List<Thread> wakeupThreads() {
        List<Thread> threads = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof NinaMobileController.WakeupThread) {
                threads.add(t);
            }
        }
        return threads;
    }
}
