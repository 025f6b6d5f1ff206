/*
 * Tests drive recognizers whose callbacks run on one HandlerThread, and every listener pushes what
 * it gets into a single blocking queue. next() takes events in arrival order, so each test asserts
 * its callbacks in the order they must occur. speech() synthesizes 16 kHz audio in which each
 * burst of a 440 Hz tone counts as one spoken word, so a test chooses the word count and silences
 * it expects to be recognized. Recognizers are recorded as they are made and released in tearDown,
 * before the thread is stopped.
 */
package com.ixnotec.dragon.toolkit.elvis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import NinaCore.AudioChunk;
import NinaCore.AudioSource;
import NinaCore.AudioType;
import NinaCore.CustomWord;
import NinaCore.SpeechDetectionListener;
import NinaCore.Word;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.ixnotec.dragon.toolkit.file.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each public job of the recognizer, through NativeElvisImpl and the stand-in libdmt_elvis. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ElvisRecognizerTest {
    /**
     * 16-bit PCM at 16000 Hz, matching FREQ_16KHZ and the sample counts in speech(), where 16
     * samples make one millisecond.
     */
    private static final AudioType PCM = new AudioType(AudioType.Encoding.PCM_16, 16000);

    /**
     * Started in setUp; every recognizer built by recognizer() posts its callbacks through a
     * Handler on this thread's looper.
     */
    private HandlerThread thread;
    private FileManager fileManager;
    /**
     * Every recognizer made is added here so tearDown releases it even when an assertion fails
     * partway through a test.
     */
    private final List<ElvisRecognizer> recognizers = new ArrayList<ElvisRecognizer>();
    /**
     * Holds events of every kind (Booleans, results, errors, lists, strings), so the casts in the
     * tests depend on the order in which events arrive.
     */
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

    @Before
    public void setUp() {
        thread = new HandlerThread("elvis-test");
        thread.start();
        fileManager = new FileManager(RuntimeEnvironment.getApplication(), "elvis");
    }

    @After
    public void tearDown() throws Exception {
        // Recognizers are released first; then quitSafely lets messages already due run before the
        // looper stops.
        for (ElvisRecognizer r : recognizers) {
            r.release();
        }
        thread.quitSafely();
        // The join is bounded at 5 s so a thread that will not stop cannot hang the suite.
        thread.join(5000);
    }

    private Object next() throws InterruptedException {
        // poll returns null after 10 s, and the assertion turns a missing callback into a failure
        // instead of a hang.
        Object o = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", o);
        return o;
    }

    private ElvisRecognizer recognizer(boolean initialize) throws InterruptedException {
        ElvisRecognizer r = ElvisRecognizer.createElvisRecognizer(fileManager, new Handler(thread.getLooper()));
        recognizers.add(r);
        if (initialize) {
            r.initialize(new ElvisConfig(ElvisRecognizer.Frequencies.FREQ_16KHZ), ElvisRecognizer.Languages.ENGLISH_US,
                    new ElvisRecognizer.InitializeListener() {
                        @Override
                        public void onLoaded(ElvisRecognizer recognizer, boolean isReady) {
                            events.add(isReady);
                        }
                    });
            // Waiting for TRUE here takes the initialize event off the queue, so a test's first
            // next() sees its own callbacks.
            assertEquals(Boolean.TRUE, next());
        }
        return r;
    }

    /** words bursts of tone (250 ms, gaps of 120 ms) followed by silence, in 100 ms chunks. */
    private static AudioSource<AudioChunk> speech(int amplitude, int... words) {
        // Example: speech(8000, 2) gives 2 × (4000 + 1920) + 14000 = 25840 samples, sent as 16
        // full chunks plus one of 240 samples.
        List<Short> samples = new ArrayList<Short>();
        for (int n : words) {
            for (int w = 0; w < n; w++) {
                // 4000 samples are 250 ms of tone, 1920 zeros a 120 ms gap after each burst, and
                // 14000 zeros 875 ms of silence closing each group.
                for (int i = 0; i < 4000; i++) {
                    // A sine at 440 Hz scaled by amplitude; 8000 and 3000, the values used here,
                    // stay well inside the short range.
                    samples.add((short) (amplitude * Math.sin(i * 2 * Math.PI * 440 / 16000)));
                }
                for (int i = 0; i < 1920; i++) {
                    samples.add((short) 0);
                }
            }
            for (int i = 0; i < 14000; i++) {
                samples.add((short) 0);
            }
        }
        AudioSource<AudioChunk> source = new AudioSource<AudioChunk>(PCM);
        // Chunks of 1600 samples are 100 ms each; the final chunk takes whatever remains.
        for (int start = 0; start < samples.size(); start += 1600) {
            short[] chunk = new short[Math.min(1600, samples.size() - start)];
            for (int i = 0; i < chunk.length; i++) {
                chunk[i] = samples.get(start + i);
            }
            // The timestamp is 10000 plus the chunk's end position in ms, so the first chunk is
            // stamped 10000 + 1600 / 16 = 10100.
            source.addChunk(new AudioChunk(PCM, chunk, 10000 + (start + chunk.length) / 16));
        }
        // finish marks the end of the audio, which the test for audio ending while a command is
        // awaited relies on.
        source.finish();
        return source;
    }

    /**
     * One slot "action" holds each phrase as a word; constraint "cmd" links the start (null) to
     * the slot and the slot to the end (null), both with 0 as the third argument.
     */
    private static Grammar grammar(String... phrases) {
        WordSlot slot = new WordSlot("action");
        for (String p : phrases) {
            slot.addWord(new Word(p, null));
        }
        Constraint c = new Constraint("cmd");
        c.addTransition(null, "action", 0);
        c.addTransition("action", null, 0);
        return Grammar.createGrammar(Arrays.asList(slot), Arrays.asList(c));
    }

    private ElvisRecognizer.RebuildListener rebuild() {
        return new ElvisRecognizer.RebuildListener() {
            @Override
            public void onComplete(Grammar grammar, List<SkippedWord> skippedWords) {
                events.add(skippedWords);
            }

            @Override
            public void onError(ElvisError err) {
                events.add(err);
            }
        };
    }

    private final ElvisRecognizer.ResultListener results = new ElvisRecognizer.ResultListener() {
        @Override
        public void onResult(ElvisResult elvisResult) {
            events.add(elvisResult);
        }

        @Override
        public void onError(ElvisError error) {
            events.add(error);
        }
    };

    private final SpeechDetectionListener monitor = new SpeechDetectionListener() {
        @Override
        public void onStartOfSpeech() {
            events.add("start");
        }

        @Override
        public void onEndOfSpeech() {
            events.add("end");
        }
    };

    private ElvisRecognizer withGrammar() throws InterruptedException {
        ElvisRecognizer r = recognizer(true);
        r.loadGrammar(grammar("order pizza", "track my order", "cancel"), rebuild());
        // An empty skipped list shows that every phrase was accepted into the grammar.
        assertEquals(Collections.emptyList(), next());
        return r;
    }

    @Test
    public void recognizesTheCommandWithAsManyWordsAsWereSpoken() throws Exception {
        ElvisRecognizer r = withGrammar();
        // Three bursts pick "track my order", the three-word phrase, as the top choice, with
        // "order pizza" second.
        r.startRecognition(speech(8000, 3), Arrays.asList("cmd"), monitor, results);
        assertEquals("start", next());
        assertEquals("end", next());
        ElvisResult result = (ElvisResult) next();
        assertEquals("track my order", result.toString());
        assertEquals("order pizza", result.getChoiceList().get(1).toString());
        assertEquals("action", result.getChoiceList().get(0).getWords().get(0).wordSlot);
        assertEquals(100, result.getConfidence());
        assertEquals(100, result.getGateConfidence());
        assertNotNull(r.findConstraint("cmd"));
    }

    @Test
    public void impersonatorRecognizesWithoutFiles() throws Exception {
        // Built without a file manager or handler; this test pumps the main looper to get its
        // callbacks delivered.
        ElvisRecognizer r = ElvisRecognizer.createElvisImpersonator();
        recognizers.add(r);
        r.initialize(new ElvisConfig(16000), "enus");
        r.loadGrammar(grammar("order pizza", "cancel"), rebuild());
        // Idling runs the grammar load before recognition starts.
        shadowOf(Looper.getMainLooper()).idle();
        r.startRecognition(speech(8000, 2), Arrays.asList("cmd"), null, results);
        long end = System.currentTimeMillis() + 10000;
        // Waits until both the rebuild event and the result are queued, with a 10 s limit.
        while (events.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(Collections.emptyList(), next());
        assertEquals("order pizza", next().toString());
        r.saveState(new ElvisRecognizer.SaveListener() {
            @Override
            public void onSaved(ElvisRecognizer recognizer, boolean result) {
                events.add(result);
            }
        });
        // Reuses the same deadline, so the whole test shares one 10 s budget.
        while (events.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The impersonator's save reports false.
        assertEquals(Boolean.FALSE, next());
    }

    @Test
    public void resultsAndGrammarsRoundTripThroughJson() throws Exception {
        ElvisRecognizer r = withGrammar();
        r.startRecognition(speech(8000, 1), Arrays.asList("cmd"), null, results);
        ElvisResult result = (ElvisResult) next();
        assertEquals("cancel", result.toString());
        // A result and a grammar each compare equal after a round trip through JSON, and a copied
        // slot equals its source.
        assertEquals(result, ElvisResult.createFromJSON(result.toJSON()));
        Grammar g = grammar("order pizza", "cancel");
        assertEquals(g, Grammar.createFromJSON(g.toJSON()));
        WordSlot digits = new WordSlot("digits", WordSlot.Types.WORDSLOT_GENERIC_SHORT);
        assertEquals(digits, digits.copy());
    }

    @Test
    public void recognitionErrors() throws Exception {
        ElvisRecognizer r = recognizer(false);
        r.startRecognition(speech(8000, 1), Arrays.asList("cmd"), null, results);
        // No initialize gives NOT_INITIALIZED; an unknown constraint name gives
        // RECOGNITION_FAILED; speech(8000, 0), which is only silence, gives NO_RESULT.
        assertEquals(ElvisError.NOT_INITIALIZED, ((ElvisError) next()).getReason());
        r = withGrammar();
        r.startRecognition(speech(8000, 1), Arrays.asList("nope"), null, results);
        assertEquals(ElvisError.RECOGNITION_FAILED, ((ElvisError) next()).getReason());
        r.startRecognition(speech(8000, 0), Arrays.asList("cmd"), null, results);
        assertEquals(ElvisError.NO_RESULT, ((ElvisError) next()).getReason());
    }

    @Test
    public void savedStateLoadsIntoANewRecognizer() throws Exception {
        ElvisRecognizer r = withGrammar();
        r.saveState(new ElvisRecognizer.SaveListener() {
            @Override
            public void onSaved(ElvisRecognizer recognizer, boolean result) {
                events.add(result);
            }
        });
        assertEquals(Boolean.TRUE, next());
        // The state file name carries language and rate: "elvis_enus16000.psa".
        assertTrue(fileManager.exists("elvis_enus16000.psa"));
        ElvisRecognizer other = recognizer(true);
        other.loadState(rebuild());
        assertEquals(Collections.emptyList(), next());
        // A grammar rebuilt from the second recognizer's slot and constraint equals the one saved
        // from the first.
        assertEquals(grammar("order pizza", "track my order", "cancel"), Grammar.createGrammar(
                Arrays.asList(other.findWordSlot("action")), Arrays.asList(other.findConstraint("cmd"))));
        other.startRecognition(speech(8000, 2), Arrays.asList("cmd"), null, results);
        assertEquals("order pizza", next().toString());
        fileManager.delete("elvis_enus16000.psa");
        other.loadState(rebuild());
        // With the file deleted, loading state fails with NO_SAVED_STATE.
        assertEquals(ElvisError.NO_SAVED_STATE, ((ElvisError) next()).getReason());
    }

    @Test
    public void modelsAreListedAndLoadedFromBinFiles() throws Exception {
        write("enus_cmd_x1_16k.bin", "ELVISBIN\nlanguage enus\nrate 16000\n");
        write("notes.bin", "ELVISBIN\nlanguage enus\nrate 16000\n");
        ElvisRecognizer r = recognizer(false);
        List<ElvisModelInfo> models = r.getAvailableModels();
        // Both files have the same contents, yet only one is listed, so the listing depends on the
        // file name.
        assertEquals(1, models.size());
        assertEquals("enus", models.get(0).getLanguage().getLabel());
        assertEquals(16000, models.get(0).getFrequency());
        assertEquals(0, r.getAvailableModels(ElvisRecognizer.Frequencies.FREQ_8KHZ).size());
        // A null language is passed; the model file named in the config is enough for
        // initialization to report ready.
        r.initialize(new ElvisConfig(16000, "enus_cmd_x1_16k.bin"), null, new ElvisRecognizer.InitializeListener() {
            @Override
            public void onLoaded(ElvisRecognizer recognizer, boolean isReady) {
                events.add(isReady);
            }
        });
        assertEquals(Boolean.TRUE, next());
        ElvisRecognizer wrongRate = recognizer(false);
        wrongRate.initialize(new ElvisConfig(8000, "enus_cmd_x1_16k.bin"), "enus", new ElvisRecognizer.InitializeListener() {
            @Override
            public void onLoaded(ElvisRecognizer recognizer, boolean isReady) {
                events.add(isReady);
            }
        });
        // A config rate of 8000 against the 16 kHz model file makes initialization report false.
        assertEquals(Boolean.FALSE, next());
    }

    private void write(String name, String text) throws Exception {
        FileOutputStream out = fileManager.openFileForWriting(name);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void speechDetectionReportsStartAndEnd() throws Exception {
        ElvisRecognizer r = recognizer(true);
        // The 120 ms gaps between bursts are shorter than the 300 ms silence duration, and the
        // trailing 875 ms is longer.
        r.startSpeechDetection(speech(8000, 2), new EndpointingParam.Builder().setSilenceDuration(300).build(), monitor, null);
        assertEquals("start", next());
        assertEquals("end", next());
    }

    @Test
    public void wakeupPhraseThenCommand() throws Exception {
        ElvisRecognizer r = recognizer(true);
        WakeupParam param = new WakeupParam.Builder(Arrays.asList("hello computer"))
                .setMode(WakeupParam.WakeupMode.WAKEUP_COMMAND).setCommandStartBailoutDuration(3000).build();
        // one word wakes nothing; two words are the phrase, three more the command
        r.startWakeupMode(speech(8000, 1, 2, 3), param, null, results);
        // speech(8000, 1, 2, 3): a group of one burst, then a group of two matching the two-word
        // phrase, then three bursts as the command, with 875 ms of silence after each group.
        ElvisResult wakeup = (ElvisResult) next();
        assertEquals("hello computer", wakeup.toString());
        assertEquals(ElvisResult.WakeupStatus.MAYBE_COMMAND, wakeup.getWakeupStatus());
        assertTrue(wakeup.getWakeupStartTimestamp() < wakeup.getWakeupEndTimestamp());
        ElvisResult started = (ElvisResult) next();
        assertEquals(ElvisResult.WakeupStatus.COMMAND_STARTED, started.getWakeupStatus());
        // The command must start after the wakeup phrase ends, and it must end after it starts.
        assertTrue(started.getWakeupCommandStartTimestamp() > wakeup.getWakeupEndTimestamp());
        ElvisResult ended = (ElvisResult) next();
        assertEquals(ElvisResult.WakeupStatus.COMMAND_ENDED, ended.getWakeupStatus());
        assertTrue(ended.getWakeupCommandEndTimestamp() > started.getWakeupCommandStartTimestamp());
        // No further event may arrive within 300 ms after COMMAND_ENDED.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void audioEndingWhileACommandIsAwaitedEndsWithoutCommand() throws Exception {
        ElvisRecognizer r = recognizer(true);
        r.startWakeupMode(speech(8000, 2), new WakeupParam.Builder(Arrays.asList("hello computer"))
                .setMode(WakeupParam.WakeupMode.WAKEUP_COMMAND).build(), null, results);
        assertEquals(ElvisResult.WakeupStatus.MAYBE_COMMAND, ((ElvisResult) next()).getWakeupStatus());
        // The audio ends right after the phrase, so the command wait ends with NO_COMMAND.
        assertEquals(ElvisResult.WakeupStatus.NO_COMMAND, ((ElvisResult) next()).getWakeupStatus());
    }

    @Test
    public void wakeupPhrasesAreCheckedAndScored() throws Exception {
        ElvisRecognizer r = recognizer(true);
        r.checkWakeupPhrases(Arrays.asList("hello computer", "hi", "r2-d2!"), new ElvisRecognizer.WakeupCheckListener() {
            @Override
            public void onComplete(List<String> validPhrases) {
                events.add(validPhrases);
            }

            @Override
            public void onError(ElvisError error) {
                events.add(error);
            }
        });
        // Of the three phrases, only "hello computer" is returned as valid.
        assertEquals(Arrays.asList("hello computer"), next());
        ElvisRecognizer.EvaluatePhraseListener scores = new ElvisRecognizer.EvaluatePhraseListener() {
            @Override
            public void onPhraseEvaluation(boolean isValid, int score) {
                events.add(isValid + " " + score);
            }
        };
        r.evaluateWakeupPhrase(scores, "hello computer");
        assertEquals("true 100", next());
        r.evaluateWakeupPhrase(scores, "hi");
        // "hi" is scored invalid at 20, against 100 for the valid phrase.
        assertEquals("false 20", next());
    }

    @Test
    public void adaptationIsKeptPerUserAndCleared() throws Exception {
        ElvisRecognizer r = recognizer(true);
        r.setWakeupPhrases("hello computer");
        ElvisRecognizer.AdaptationProgressListener progress = new ElvisRecognizer.AdaptationProgressListener() {
            @Override
            public void onComplete(ElvisAdaptationResult adaptationResult) {
                events.add(adaptationResult);
            }

            @Override
            public void onComplete(boolean canContinueAdaptation) {
                events.add(canContinueAdaptation);
            }
        };
        // Adaptation for user "anna" with quieter tone yields a result and then a Boolean for
        // whether adaptation can continue.
        r.startAdaptation(speech(3000, 2), "anna", false, null, progress);
        ElvisAdaptationResult result = (ElvisAdaptationResult) next();
        assertTrue(result.isSuccess());
        assertTrue(result.getLog(), result.getLog().contains("threshold"));
        assertEquals(Boolean.TRUE, next());
        // The adaptation file name carries the user, language and rate.
        assertTrue(fileManager.exists("elvis_anna_enus16000.adp"));
        // speech(3000, 4, 0): four bursts, then a group of zero bursts that adds only 14000
        // samples of silence; this run fails.
        r.startAdaptation(speech(3000, 4, 0), "anna", false, null, progress);
        assertFalse(((ElvisAdaptationResult) next()).isSuccess());
        assertEquals(Boolean.FALSE, next());
        r.clearAdaptation(true, progress);
        assertTrue(((ElvisAdaptationResult) next()).isSuccess());
        // The second event of clearAdaptation is taken without being checked, so it does not
        // disturb later reads.
        next();
        assertFalse(fileManager.exists("elvis_anna_enus16000.adp"));
    }

    @Test
    public void blobsAreCreatedAndForgotten() throws Exception {
        ElvisRecognizer r = recognizer(true);
        ElvisRecognizer.BlobActionListener blobs = new ElvisRecognizer.BlobActionListener() {
            @Override
            public void onBlobCreate(boolean success, int[] blobId) {
                // Queues the id array on success and FALSE on failure; two phrases give two ids.
                events.add(success ? blobId : Boolean.FALSE);
            }

            @Override
            public void onBlobForget(boolean success) {
                events.add(success);
            }
        };
        r.createBlob(blobs, Arrays.asList("hello computer", "wake up"), "favorites", 0, 200, 900, false, 1);
        assertEquals(2, ((int[]) next()).length);
        r.forgetBlob(blobs);
        assertEquals(Boolean.TRUE, next());
        // A second forget, with nothing left to forget, reports false.
        r.forgetBlob(blobs);
        assertEquals(Boolean.FALSE, next());
        // A phrase of only "##" cannot make a blob.
        r.createBlob(blobs, Arrays.asList("##"), null, 0, 200, 900, false, 1);
        assertEquals(Boolean.FALSE, next());
    }

    @Test
    public void customPronunciationLetsAWordIntoTheGrammar() throws Exception {
        ElvisRecognizer r = recognizer(true);
        r.loadGrammar(grammar("cancel", "42"), rebuild());
        List<?> skipped = (List<?>) next();
        // With no pronunciation known for it, "42" is the one skipped word; once a CustomWord
        // supplies "forty two", the same grammar loads with none skipped.
        assertEquals(1, skipped.size());
        assertEquals("42", ((ElvisRecognizer.RebuildListener.SkippedWord) skipped.get(0)).getWord().getText());
        r.setCustomPronunciations(Arrays.asList(new CustomWord("42", "forty two")));
        r.loadGrammar(grammar("cancel", "42"), rebuild());
        assertEquals(Collections.emptyList(), next());
        r.startRecognition(speech(8000, 1), Arrays.asList("cmd"), null, results);
        ElvisResult result = (ElvisResult) next();
        // Choice 1 carries the custom spoken form "forty two".
        assertEquals("forty two", result.getChoiceList().get(1).getWords().get(0).spokenForm);
    }

    @Test
    public void recognitionIsLoggedAndExported() throws Exception {
        ElvisRecognizer r = withGrammar();
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logs");
        r.enableRecognitionLogging(dir.getPath(), "run1_", 5, "tester");
        // Before any recognition runs, the status reads LOGGING_NOT_STARTED.
        assertEquals(ElvisRecognizer.Logging.LOGGING_NOT_STARTED, r.getRecognitionLoggingStatus());
        assertTrue(r.logMiscInfo("app", "order"));
        r.startRecognition(speech(8000, 2), Arrays.asList("cmd"), null, results);
        ElvisResult result = (ElvisResult) next();
        assertTrue(result.getMiscLogging().contains("user=tester"));
        assertTrue(result.getMiscLogging().contains("app=order"));
        assertEquals(ElvisRecognizer.Logging.LOGGING_COMPLETE, r.getRecognitionLoggingStatus());
        assertTrue(new File(dir, "run1_elvisdump.rpr").length() > 0);
        // The speech dump must exceed 2 × 2 × 4000 = 16000 bytes, that is, more than two 250 ms
        // bursts at 2 bytes a sample.
        assertTrue(new File(dir, "run1_elvisdump.sph").length() > 2L * 2 * 4000);
    }
}
