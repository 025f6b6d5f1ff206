/*
 * Turns each public recognizer call into a task on one worker thread that drives the engine, then
 * posts outcomes to listeners through the handler. Shared state, meaning the initialized flag, the
 * current grammar, the active constraints, the wakeup phrases and the stop, cancel and abort
 * flags, is volatile, so a calling thread can set a flag that a running audio loop reads between
 * chunks. Each task checks initialized when it runs, not when it is queued, and tasks run in
 * submission order, so a call queued right after initialize sees that call's outcome. The four
 * audio loops (recognition, speech detection, wakeup and adaptation) all read through next, which
 * ends on stop, cancel or the end of the audio.
 */
package com.ixnotec.dragon.toolkit.elvis;

import NinaCore.AudioChunk;
import NinaCore.AudioSource;
import NinaCore.ChannelOptions;
import NinaCore.CustomWord;
import NinaCore.Logger;
import NinaCore.SpeechDetectionListener;
import NinaCore.Word;
import NinaCore.WordAction;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.file.FileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The recognizer over an {@link ElvisEngine}: engine work runs in order on one worker thread,
 * listeners are called on the handler's thread (the main thread unless one is given). Grammar,
 * state and adaptation files are named with {@link #FILE_LABEL}.
 */
class ElvisRecognizerImpl extends ElvisRecognizer {

    /** Label in front of the grammar, state and adaptation file names. */
    static final String FILE_LABEL = "elvis_";
    /**
     * Passed to getNextChunk on each poll in next. Between polls the stop and cancel flags are
     * checked again.
     */
    private static final long POLL_MS = 50;

    /**
     * May be null, as ElvisImpersonator passes. initialize, loadState, loadStateAndGrammar,
     * startAdaptation, clear and checkAdaptationStatus then skip their file work.
     */
    private final FileManager fileManager;
    /**
     * Every listener and monitor callback is posted here, never called on the worker thread.
     */
    private final Handler handler;
    private final ElvisEngine engine;
    /**
     * A single thread, so engine calls never overlap and run in the order they were submitted.
     * After release shuts it down, further submits throw RejectedExecutionException.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Set from the createElvis result in initialize's task and cleared by release's task. Queued
     * tasks read it when they run.
     */
    private volatile boolean initialized;
    /**
     * The grammar last built or loaded, read from other threads by findConstraint and
     * findWordSlot. It is replaced only when a build or load succeeds.
     */
    private volatile Grammar grammar;
    /**
     * Always replaced with a new list and never changed in place, so a reader sees either the old
     * list or the new one in full.
     */
    private volatile List<String> activeConstraints = new ArrayList<String>();
    private volatile List<String> wakeupPhrases = new ArrayList<String>();
    /**
     * Not volatile: it is written by setCustomPronunciations' task and read by build, both on the
     * worker thread.
     */
    private List<CustomWord> customWords = new ArrayList<CustomWord>();
    private volatile int wakeupPenalty = WakeupParam.DEFAULT_PENALTY;
    /**
     * Set by enableRecognitionLogging's task and used by exportLogs, both on the worker.
     * exportLogs clears logDir after one export.
     */
    private String logDir;
    private String logFile;
    /**
     * Set by stopListening. It ends the current audio loop, and the normal result path then still
     * runs.
     */
    private volatile boolean stopRequested;
    /**
     * Set by cancelRecognition, by release, or by an interrupt inside a loop. It ends the loop and
     * suppresses the result.
     */
    private volatile boolean cancelRequested;
    /**
     * Checked by build before each word. loadGrammar and loadStateAndGrammar clear it when called.
     */
    private volatile boolean rebuildCancelled;
    /**
     * Checked before each adaptation chunk. When set, it skips processAdaptation, so the step
     * reports failure.
     */
    private volatile boolean adaptationAborted;

    /**
     * Callbacks go to the main thread.
     */
    ElvisRecognizerImpl(FileManager fileManager) {
        this(fileManager, null);
    }

    ElvisRecognizerImpl(FileManager fileManager, Handler handler) {
        this.fileManager = fileManager;
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        // The engine shares the same file manager, possibly null.
        this.engine = new NativeElvisImpl(fileManager);
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    /**
     * A RuntimeException from a task is logged and swallowed, so the returned Future completes
     * normally. The task's listener is then never called if the exception came before the post.
     */
    private Future<?> run(Runnable r) {
        return worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    Logger.logException(ElvisRecognizerImpl.this, "ELVIS operation failed", e);
                }
            }
        });
    }

    private static ElvisError notInitialized() {
        return new ElvisError(ElvisError.NOT_INITIALIZED, "ELVIS is not initialized");
    }

    // ---- life cycle ----

    @Override
    public void initialize(ElvisConfig elvisConfig, String language) {
        initialize(elvisConfig, language, null);
    }

    @Override
    public void initialize(final ElvisConfig elvisConfig, final String language, final InitializeListener initializeListener) {
        run(new Runnable() {
            @Override
            public void run() {
                // The engine is created on the worker thread, and the outcome becomes the
                // initialized flag that later tasks test.
                final boolean ok = engine.createElvis(language, elvisConfig.getSampleRate(), elvisConfig.getBinFileName());
                initialized = ok;
                if (ok && fileManager != null) {
                    // Adaptation saved earlier for this language applies from the start.
                    engine.loadAdaptation2(FILE_LABEL, ".adp", false);
                }
                // The listener receives the same ok value that initialized now holds.
                if (initializeListener != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            initializeListener.onLoaded(ElvisRecognizerImpl.this, ok);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void release() {
        release(null);
    }

    @Override
    public void release(final ReleaseListener releaseListener) {
        // Set at call time, before the release task is queued, so a running audio loop ends at its
        // next poll. Because tasks run in order, destroyElvis runs only after that loop's task has
        // finished.
        cancelRequested = true;
        run(new Runnable() {
            @Override
            public void run() {
                // destroyElvis is called only for an engine that was created.
                if (initialized) {
                    engine.destroyElvis();
                    initialized = false;
                }
                // Clearing the grammar makes findConstraint and findWordSlot return null after
                // release.
                grammar = null;
                if (releaseListener != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            releaseListener.onReleased(ElvisRecognizerImpl.this);
                        }
                    });
                }
            }
        });
        // Tasks already queued, including the release task above, still run. Only later
        // submissions are refused.
        worker.shutdown();
    }

    // ---- models ----

    @Override
    public List<ElvisModelInfo> getAvailableModels() {
        // Runs on the caller's thread rather than the worker. The boolean from listBinFiles is not
        // checked, so whatever the engine added, possibly nothing, becomes the result.
        List<BinFileInfo> files = new ArrayList<BinFileInfo>();
        engine.listBinFiles(files);
        List<ElvisModelInfo> models = new ArrayList<ElvisModelInfo>();
        for (BinFileInfo f : files) {
            models.add(new ElvisModelInfo(new ElvisLanguage(f.language), f.group, f.sampleRate));
        }
        return models;
    }

    @Override
    public List<ElvisModelInfo> getAvailableModels(ElvisLanguage languageId) {
        List<ElvisModelInfo> models = new ArrayList<ElvisModelInfo>();
        for (ElvisModelInfo m : getAvailableModels()) {
            // ElvisLanguage equality compares labels, so a new ElvisLanguage("enus") matches the
            // models listed for enus.
            if (m.getLanguage().equals(languageId)) {
                models.add(m);
            }
        }
        return models;
    }

    @Override
    public List<ElvisModelInfo> getAvailableModels(int sampleRate) {
        List<ElvisModelInfo> models = new ArrayList<ElvisModelInfo>();
        for (ElvisModelInfo m : getAvailableModels()) {
            // Compares exact hertz. A file named with "16k" reaches here as 16000, because
            // ElvisFileNames.getRateGroup appends "000".
            if (m.getFrequency() == sampleRate) {
                models.add(m);
            }
        }
        return models;
    }

    // ---- grammars ----

    @Override
    public Constraint findConstraint(String constraintName) {
        // The volatile field is copied once, so the null check and the lookup use the same grammar
        // even if another task replaces it between them.
        Grammar g = grammar;
        return g == null ? null : g.getConstraintByName(constraintName);
    }

    @Override
    public WordSlot findWordSlot(String wordSlotName) {
        Grammar g = grammar;
        return g == null ? null : g.getWordSlotByName(wordSlotName);
    }

    /**
     * Posted to the handler, so onComplete runs on the handler thread after the worker task has
     * moved on.
     */
    private void complete(final RebuildListener listener, final Grammar g, final List<RebuildListener.SkippedWord> skipped) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(g, skipped);
            }
        });
    }

    /**
     * Each failure builds a new ElvisError with the given reason constant and message.
     */
    private void fail(final RebuildListener listener, final int reason, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new ElvisError(reason, message));
            }
        });
    }

    /**
     * Builds the grammar into a fresh engine: slots with their words, then constraints with their
     * transitions. Words without a pronunciation are skipped and reported. Returns null when it
     * fails or is cancelled (the error is reported).
     */
    private List<RebuildListener.SkippedWord> build(Grammar g, RebuildListener listener) {
        // If the engine cannot be refreshed, the build ends before any custom word or slot is
        // added.
        if (!engine.recreateIfModified()) {
            fail(listener, ElvisError.REBUILD_FAILED, "Unable to create the engine");
            return null;
        }
        // A fresh engine knows none of the custom pronunciations yet.
        for (CustomWord w : customWords) {
            // A rejected pronunciation is only logged, and the build goes on without it.
            if (engine.addExternalPronunciation(new Word(w.getText(), w.getPronunciation())) != 0) {
                Logger.warn(this, "Pronunciation not used: " + w);
            }
        }
        // Collects words added with code 1 so the listener can be told which words did not make it
        // into the grammar.
        List<RebuildListener.SkippedWord> skipped = new ArrayList<RebuildListener.SkippedWord>();
        for (WordSlot slot : g.getSlots()) {
            // One slot that cannot be added fails the whole grammar.
            if (engine.addWordClass(slot) != 0) {
                fail(listener, ElvisError.REBUILD_FAILED, "Unable to add word slot " + slot.getId());
                return null;
            }
            // Every exit from this loop closes the iterator with finished: false on the cancel and
            // error paths, and true after the last word of the slot.
            WordSlot.WordIterator words = slot.getWords(true);
            while (words.hasNext()) {
                // Checked before each word, so cancelRebuild takes effect within one word, even in
                // the middle of a slot.
                if (rebuildCancelled) {
                    words.finished(false);
                    fail(listener, ElvisError.REBUILD_CANCELLED, "Rebuild cancelled");
                    return null;
                }
                WordAction action = words.getNext();
                Word word = action.getWord();
                // Actions that are not additions remove the word from the slot's class. Their
                // result is not checked.
                if (!action.isAdd()) {
                    engine.removeWordClassMember(slot.getId(), word);
                    continue;
                }
                int rc = engine.addWordClassMember(slot.getId(), word, true);
                // For example, a word whose add returns 1 is recorded with the slot id and the
                // build continues. A return of 3 ends the build with REBUILD_FAILED.
                if (rc == 1) {
                    skipped.add(new RebuildListener.SkippedWord(new CustomWord(word.getText(), word.getPronunciation()), slot.getId()));
                } else if (rc != 0) {
                    words.finished(false);
                    fail(listener, ElvisError.REBUILD_FAILED, "Unable to add " + word.getText() + " to " + slot.getId());
                    return null;
                }
            }
            words.finished(true);
        }
        for (Constraint c : g.getConstraints()) {
            List<Constraint.Transition> transitions = c.getTransitions();
            // Each constraint is declared with its transition count before its transitions are
            // added.
            engine.addConstraint(c.getId(), 0, transitions.size(), false, false);
            for (Constraint.Transition t : transitions) {
                // Null from or to values, meaning the phrase start or end, are passed to the
                // engine as they are.
                if (engine.addTransition(c.getId(), t.from, t.to, t.type) != 0) {
                    fail(listener, ElvisError.REBUILD_FAILED, "Bad transition in constraint " + c.getId());
                    return null;
                }
            }
        }
        // A non-null list, possibly empty, means success. Null means the failure was already
        // reported to the listener.
        return skipped;
    }

    @Override
    public void loadGrammar(final Grammar g, final RebuildListener listener) {
        // Cleared at call time, so an earlier cancelRebuild does not cancel this new rebuild.
        rebuildCancelled = false;
        run(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, so an initialize queued just before this call is
                // already done.
                if (!initialized) {
                    fail(listener, ElvisError.NOT_INITIALIZED, "ELVIS is not initialized");
                    return;
                }
                List<RebuildListener.SkippedWord> skipped = build(g, listener);
                if (skipped != null) {
                    // The field changes only after a complete build, and before the listener is
                    // told.
                    grammar = g;
                    complete(listener, g, skipped);
                }
            }
        });
    }

    @Override
    public void loadState(final RebuildListener listener) {
        run(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    fail(listener, ElvisError.NOT_INITIALIZED, "ELVIS is not initialized");
                    return;
                }
                // The engine is refreshed, as build does, before the saved grammar is read.
                engine.recreateIfModified();
                // Without a file manager there is never saved state, so the listener gets
                // NO_SAVED_STATE.
                Grammar saved = fileManager == null ? null : engine.loadGrammar2(FILE_LABEL);
                if (saved == null) {
                    fail(listener, ElvisError.NO_SAVED_STATE, "No saved grammar state");
                    return;
                }
                grammar = saved;
                // Nothing is rebuilt from a saved state, so the skipped list is empty.
                complete(listener, saved, Collections.<RebuildListener.SkippedWord>emptyList());
            }
        });
    }

    /** The saved state is used when it holds this grammar; otherwise the grammar is rebuilt. */
    @Override
    public void loadStateAndGrammar(final Grammar g, final RebuildListener listener) {
        rebuildCancelled = false;
        run(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    fail(listener, ElvisError.NOT_INITIALIZED, "ELVIS is not initialized");
                    return;
                }
                engine.recreateIfModified();
                Grammar saved = fileManager == null ? null : engine.loadGrammar2(FILE_LABEL);
                // The saved grammar is reused only when it equals the requested one. Any
                // difference leads to the full build below.
                if (saved != null && saved.equals(g)) {
                    grammar = saved;
                    complete(listener, saved, Collections.<RebuildListener.SkippedWord>emptyList());
                    return;
                }
                List<RebuildListener.SkippedWord> skipped = build(g, listener);
                if (skipped != null) {
                    grammar = g;
                    complete(listener, g, skipped);
                }
            }
        });
    }

    @Override
    public void clearGrammar(final RebuildListener listener) {
        run(new Runnable() {
            @Override
            public void run() {
                // A failure of clearConstraints is reported with the same NOT_INITIALIZED reason
                // as a missing engine.
                if (!initialized || !engine.clearConstraints()) {
                    fail(listener, ElvisError.NOT_INITIALIZED, "ELVIS is not initialized");
                    return;
                }
                grammar = null;
                // The listener receives a null grammar to mark that no grammar is loaded.
                complete(listener, null, Collections.<RebuildListener.SkippedWord>emptyList());
            }
        });
    }

    @Override
    public void cancelRebuild() {
        // Only build reads this flag, so it affects only a rebuild queued or running at the time.
        rebuildCancelled = true;
    }

    @Override
    public void saveState() {
        saveState(null);
    }

    @Override
    public void saveState(final SaveListener saveListener) {
        run(new Runnable() {
            @Override
            public void run() {
                Grammar g = grammar;
                // Short-circuits: the engine is not asked to save when uninitialized or when no
                // grammar is loaded, and ok is then false.
                final boolean ok = initialized && g != null && engine.saveGrammar2(FILE_LABEL, g);
                if (saveListener != null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            saveListener.onSaved(ElvisRecognizerImpl.this, ok);
                        }
                    });
                }
            }
        });
    }

    /** The pronunciations apply to the grammars loaded from now on. */
    @Override
    public void setCustomPronunciations(final List<CustomWord> customWords) {
        run(new Runnable() {
            @Override
            public void run() {
                // Copied on the worker thread in queue order, so a loadGrammar queued after this
                // call already uses the new words.
                ElvisRecognizerImpl.this.customWords = new ArrayList<CustomWord>(customWords);
            }
        });
    }

    // ---- recognition ----

    @Override
    public void setActiveConstraintNames(List<String> constraintNames) {
        // Copied, so later changes to the caller's list do not change the names used by
        // startRecognition.
        activeConstraints = new ArrayList<String>(constraintNames);
    }

    @Override
    public void setActiveConstraints(List<Constraint> constraints) {
        // Constraint ids serve as the names the engine knows them by.
        List<String> names = new ArrayList<String>();
        for (Constraint c : constraints) {
            names.add(c.getId());
        }
        activeConstraints = names;
    }

    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, SpeechDetectionListener monitor, ResultListener listener) {
        // The active list is read at call time, so a later setActiveConstraints does not affect
        // this recognition.
        startRecognition(audioSource, activeConstraints, monitor, null, listener);
    }

    @Override
    public void startRecognition(AudioSource<AudioChunk> audioSource, List<String> constraintNames, SpeechDetectionListener monitor,
            ResultListener listener) {
        startRecognition(audioSource, constraintNames, monitor, null, listener);
    }

    private void error(final ResultListener listener, final int reason, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new ElvisError(reason, message));
            }
        });
    }

    private void result(final ResultListener listener, final ElvisResult r) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(r);
            }
        });
    }

    private void speechStarted(final SpeechDetectionListener monitor) {
        if (monitor != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    monitor.onStartOfSpeech();
                }
            });
        }
    }

    private void speechEnded(final SpeechDetectionListener monitor) {
        if (monitor != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    monitor.onEndOfSpeech();
                }
            });
        }
    }

    /**
     * Next chunk, or null when the audio has ended or a stop or cancel was asked for.
     */
    private AudioChunk next(AudioSource<AudioChunk> audioSource) throws InterruptedException {
        // The flags are tested before every poll, so a stop or cancel set before the loop starts
        // yields null at once.
        while (!stopRequested && !cancelRequested) {
            AudioChunk chunk = audioSource.getNextChunk(POLL_MS);
            if (chunk != null) {
                return chunk;
            }
            // An empty poll from a source that has not finished just polls again.
            if (audioSource.isFinished()) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void startRecognition(final AudioSource<AudioChunk> audioSource, final List<String> constraintNames,
            final SpeechDetectionListener monitor, ChannelOptions options, final ResultListener listener) {
        // Cleared at call time rather than when the task starts. A stopListening called after this
        // call but before the task runs still ends it at its first poll.
        stopRequested = false;
        cancelRequested = false;
        run(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    listenerError(listener, notInitialized());
                    return;
                }
                // Failing to start ends the task before any audio is read. The listener gets
                // RECOGNITION_FAILED.
                if (!engine.startRecognizing(constraintNames)) {
                    error(listener, ElvisError.RECOGNITION_FAILED, "Unable to start recognition on " + constraintNames);
                    return;
                }
                boolean speech = false;
                try {
                    AudioChunk chunk;
                    while ((chunk = next(audioSource)) != null) {
                        int rc = engine.processAudio(chunk.audioShorts);
                        // Start of speech is reported only once per recognition, on the first code
                        // of 1 or 2.
                        if (rc >= 1 && rc <= 2 && !speech) {
                            speech = true;
                            speechStarted(monitor);
                        }
                        // Codes 0 and 1 keep the loop going. For example, code 2 first reports
                        // speech start if it was not reported yet, then stops feeding audio.
                        if (rc != 0 && rc != 1) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is handled like cancelRecognition, so no result is fetched.
                    cancelRequested = true;
                }
                // cancelRequested is passed as no_save_adap.
                engine.stopRecognizing(cancelRequested);
                // End of speech is reported only if its start was, so the monitor always sees the
                // two as a pair.
                if (speech) {
                    speechEnded(monitor);
                }
                // A cancelled recognition skips getResult and exportLogs. The listener gets
                // CANCELLED.
                if (cancelRequested) {
                    error(listener, ElvisError.CANCELLED, "Recognition cancelled");
                    return;
                }
                // The result is read against the grammar current at this point.
                ElvisResult r = engine.getResult(grammar);
                // Logs are exported before the result is posted, so the dump files are in place
                // when onResult runs.
                exportLogs();
                if (r == null) {
                    error(listener, ElvisError.NO_RESULT, "Nothing recognized");
                } else {
                    result(listener, r);
                }
            }
        });
    }

    private void listenerError(final ResultListener listener, final ElvisError e) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(e);
            }
        });
    }

    @Override
    public void stopListening() {
        stopRequested = true;
    }

    @Override
    public void cancelRecognition() {
        cancelRequested = true;
    }

    // ---- speech detection ----

    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> audioSource, SpeechDetectionListener monitor) {
        // The default endpointing parameters give no ignored prefix and no timeout.
        startSpeechDetection(audioSource, new EndpointingParam.Builder().build(), monitor, null);
    }

    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> audioSource, boolean resetChannel, SpeechDetectionListener monitor) {
        startSpeechDetection(audioSource, new EndpointingParam.Builder().setResetChannel(resetChannel).build(), monitor, null);
    }

    /**
     * Only silenceDurationMS is passed on. Ignoring starts at zero and there is no timeout.
     */
    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> audioSource, int minSpeechDurationMS, int silenceDurationMS,
            boolean resetChannel, SpeechDetectionListener monitor, ChannelOptions options) {
        detect(audioSource, silenceDurationMS, 0, -1, monitor);
    }

    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> audioSource, int timeoutMS, SpeechDetectionListener monitor) {
        startSpeechDetection(audioSource, timeoutMS, monitor, null);
    }

    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> audioSource, int timeoutMS, SpeechDetectionListener monitor,
            ChannelOptions options) {
        // The default silence duration is combined with the given timeout.
        detect(audioSource, EndpointingParam.DEFAULT_SILENCE_DURATION_MS, 0, timeoutMS, monitor);
    }

    @Override
    public void startSpeechDetection(AudioSource<AudioChunk> audioSource, EndpointingParam endointingParam,
            SpeechDetectionListener monitor, ChannelOptions options) {
        // The silence and ignore durations are read from the parameter, and no timeout is used.
        detect(audioSource, endointingParam.getSilenceDurationMs(), endointingParam.getIgnoreDurationMs(), -1, monitor);
    }

    /**
     * Reports the start and end of one utterance. The first ignoreMs of audio are not looked at;
     * with a timeout, detection gives up when no speech started within that much audio.
     */
    private void detect(final AudioSource<AudioChunk> audioSource, final int silenceMs, final int ignoreMs, final int timeoutMs,
            final SpeechDetectionListener monitor) {
        stopRequested = false;
        cancelRequested = false;
        run(new Runnable() {
            @Override
            public void run() {
                // A failed start is only logged, and the monitor receives no callback.
                if (!initialized || !engine.startEndpointing(0, silenceMs, true, null)) {
                    Logger.error(ElvisRecognizerImpl.this, "Unable to start speech detection");
                    return;
                }
                // Milliseconds are converted to samples at the source rate, so 300 ms at 16000 Hz
                // is 4800 samples. The long cast keeps large products such as 300000 ms × 16000
                // from overflowing int.
                long ignoreSamples = (long) ignoreMs * audioSource.getAudioType().frequency / 1000;
                // A negative timeout becomes -1, which turns the timeout check off.
                long timeoutSamples = timeoutMs < 0 ? -1 : (long) timeoutMs * audioSource.getAudioType().frequency / 1000;
                long seen = 0;
                boolean speech = false;
                try {
                    AudioChunk chunk;
                    while ((chunk = next(audioSource)) != null) {
                        short[] samples = chunk.audioShorts;
                        // The number of leading samples of this chunk still inside the ignored
                        // part. With 4800 to ignore and chunks of 2000, the first two chunks are
                        // skipped whole (from = 4800, then 2800). The third has from = 800, so its
                        // last 1200 samples are fed to the engine.
                        long from = Math.max(0, ignoreSamples - seen);
                        // Counts whole chunks, including ignored samples, so both the ignore
                        // window and the timeout are measured from the first sample.
                        seen += samples.length;
                        if (from >= samples.length) {
                            continue;
                        }
                        if (from > 0) {
                            short[] rest = new short[samples.length - (int) from];
                            System.arraycopy(samples, (int) from, rest, 0, rest.length);
                            samples = rest;
                        }
                        int rc = engine.processEndpointingAudio(samples);
                        // Codes 1 and 2 both mark speech. Code 2 on the first speaking frame
                        // therefore reports start and end together.
                        if ((rc == 1 || rc == 2) && !speech) {
                            speech = true;
                            speechStarted(monitor);
                        }
                        // Here the end of speech is reported as soon as the engine signals it, and
                        // detection stops.
                        if (rc == 2) {
                            speechEnded(monitor);
                            break;
                        }
                        if (rc != 0 && rc != 1) {
                            break;
                        }
                        // The timeout applies only while no speech has started. Once speech
                        // starts, detection runs until the end of speech or the end of the audio.
                        if (!speech && timeoutSamples >= 0 && seen >= timeoutSamples) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    cancelRequested = true;
                }
                // The engine's endpointing is always stopped, however the loop ended.
                engine.stopEndpointing();
            }
        });
    }

    // ---- wakeup ----

    @Override
    public void setWakeupPhrases(List<String> phrases) {
        // Copied, so later changes to the caller's list do not affect the phrases used by wakeup
        // and adaptation.
        wakeupPhrases = new ArrayList<String>(phrases);
    }

    @Override
    public void setWakeupPenalty(int value) {
        // Read at call time by the overloads that build a WakeupParam themselves. A WakeupParam
        // passed directly keeps its own penalty.
        wakeupPenalty = value;
    }

    @Override
    public void startWakeupMode(AudioSource<AudioChunk> audioSource, ResultListener listener) {
        // Uses the phrases set by setWakeupPhrases at call time.
        startWakeupMode(audioSource, wakeupPhrases, listener);
    }

    @Override
    public void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> phrases, ResultListener listener) {
        startWakeupMode(audioSource, new WakeupParam.Builder(phrases).setPenalty(wakeupPenalty).build(), null, listener);
    }

    @Override
    public void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> phrases, int detectProtocolMSec,
            ResultListener listener) {
        // detectProtocolMSec becomes the command start bailout, in command mode.
        startWakeupMode(audioSource, new WakeupParam.Builder(phrases).setPenalty(wakeupPenalty).setMode(WakeupParam.WakeupMode.WAKEUP_COMMAND)
                .setCommandStartBailoutDuration(detectProtocolMSec).build(), null, listener);
    }

    @Override
    public void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> phrases, int detectProtocolMSec, int minVoiceMs,
            ResultListener listener) {
        startWakeupMode(audioSource, new WakeupParam.Builder(phrases).setPenalty(wakeupPenalty).setMode(WakeupParam.WakeupMode.WAKEUP_COMMAND)
                .setCommandStartBailoutDuration(detectProtocolMSec).setCommandMinSpeechDuration(minVoiceMs).build(), null, listener);
    }

    @Override
    public void startWakeupMode(AudioSource<AudioChunk> audioSource, List<String> phrases, int detectProtocolMSec, int minVoiceMs,
            int commandMaxTime, ResultListener listener) {
        startWakeupMode(audioSource, new WakeupParam.Builder(phrases).setPenalty(wakeupPenalty).setMode(WakeupParam.WakeupMode.WAKEUP_COMMAND)
                .setCommandStartBailoutDuration(detectProtocolMSec).setCommandMinSpeechDuration(minVoiceMs)
                .setCommandEndBailoutDuration(commandMaxTime).build(), null, listener);
    }

    @Override
    public void startSeamlessWakeupMode(AudioSource<AudioChunk> audioSource, List<String> phrases, int mode, ResultListener listener) {
        // SEAMLESS selects command mode, and any other value selects long mode.
        WakeupParam.WakeupMode wakeupMode = mode == EngineWakeupMode.SEAMLESS ? WakeupParam.WakeupMode.WAKEUP_COMMAND
                : WakeupParam.WakeupMode.WAKEUP_LONG;
        startWakeupMode(audioSource, new WakeupParam.Builder(phrases).setPenalty(wakeupPenalty).setMode(wakeupMode).build(), null, listener);
    }

    /**
     * Listens until stopListening, cancelRecognition or the end of the audio; every wakeup (and,
     * in command mode, the start and end of the command that follows) is delivered as a result.
     */
    @Override
    public void startWakeupMode(final AudioSource<AudioChunk> audioSource, final WakeupParam wakeupParam, ChannelOptions options,
            final ResultListener listener) {
        stopRequested = false;
        cancelRequested = false;
        run(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    listenerError(listener, notInitialized());
                    return;
                }
                // Only WAKEUP_COMMAND mode turns this on. It is passed as enable_alarm here and as
                // sendFollowup to getWakeupResult.
                boolean command = wakeupParam.getMode() == WakeupParam.WakeupMode.WAKEUP_COMMAND;
                // The arguments go by position: command start bailout as timeout, auto-adapt as 1
                // or 0 for max_num_adaps, end bailout as timeout_silence, minimum speech as
                // timeout_no_adap, and penalty as single_wakeup_timeout.
                if (!engine.startWakeupMode(wakeupParam.getPhrases(), command, wakeupParam.getCommandStartBailoutMs(),
                        wakeupParam.isAutoAdapt() ? 1 : 0, wakeupParam.getCommandEndBailoutMs(), wakeupParam.getCommandMinSpeechMs(),
                        wakeupParam.getPenalty(), false)) {
                    error(listener, ElvisError.RECOGNITION_FAILED, "Unable to start wakeup mode");
                    return;
                }
                // The engine reports its phase on every frame; a result is built when it changes.
                int last = 0;
                try {
                    AudioChunk chunk;
                    while ((chunk = next(audioSource)) != null) {
                        int state = engine.processWakeupAudio(chunk.audioShorts, chunk.audioTimestamp);
                        // A result is fetched only when the state changes to a value from 2 to 5.
                        // States 0, 0, 2, 2, 3, 0 give results at the first 2 and at the 3, and
                        // none for the repeated 2 or the return to 0.
                        if (state != last && state >= 2 && state <= 5) {
                            ElvisResult r = engine.getWakeupResult(command);
                            if (r != null) {
                                result(listener, r);
                            }
                        }
                        // Kept after the loop, because the stop logic below looks at the last
                        // state.
                        last = state;
                    }
                } catch (InterruptedException e) {
                    // An interrupt counts as a cancel, so no final result is sent after the stop.
                    cancelRequested = true;
                }
                // Stopping ends a wakeup or command still in progress (or one awaited).
                int stop = engine.stopWakeupMode(FILE_LABEL);
                // One last result is fetched when the stop returns 2, or when it returns 0 or 1
                // while the last state was 2 or 3. For example, last = 3 with stop = 1 sends one
                // more result. Never after a cancel.
                if ((stop == 2 || ((stop == 0 || stop == 1) && (last == 2 || last == 3))) && !cancelRequested) {
                    ElvisResult r = engine.getWakeupResult(command);
                    if (r != null) {
                        result(listener, r);
                    }
                }
            }
        });
    }

    @Override
    public void checkWakeupPhrases(final List<String> phrases, final WakeupCheckListener listener) {
        run(new Runnable() {
            @Override
            public void run() {
                // Not initialized is reported through onError, and no phrases are checked.
                if (!initialized) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(notInitialized());
                        }
                    });
                    return;
                }
                final List<String> valid = new ArrayList<String>();
                // Phrases are checked one engine call each, and valid ones keep their input order.
                for (String p : phrases) {
                    if (engine.checkWakeupPhrase(p)) {
                        valid.add(p);
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(valid);
                    }
                });
            }
        });
    }

    @Override
    public void evaluateWakeupPhrase(final EvaluatePhraseListener evaluateResultListener, final String phrase) {
        run(new Runnable() {
            @Override
            public void run() {
                // This method does not check initialized.
                final int score = engine.evaluateWakeupPhrase(phrase);
                // A negative score makes the phrase invalid without calling checkWakeupPhrase.
                final boolean valid = score >= 0 && engine.checkWakeupPhrase(phrase);
                post(new Runnable() {
                    @Override
                    public void run() {
                        evaluateResultListener.onPhraseEvaluation(valid, score);
                    }
                });
            }
        });
    }

    // ---- adaptation ----

    @Override
    public void startAdaptation(AudioSource<AudioChunk> audio, String user, boolean blobSet, SpeechDetectionListener transctiptions,
            AdaptationStepListener adaptationStepListener) {
        startAdaptation(audio, user, blobSet, transctiptions, null, adaptationStepListener);
    }

    /**
     * One step of speaker adaptation on the wakeup phrase: the user says the first wakeup phrase,
     * the engine adapts to it and keeps the result in the user's adaptation file.
     */
    @Override
    public void startAdaptation(final AudioSource<AudioChunk> audio, final String user, boolean blobSet,
            final SpeechDetectionListener transctiptions, ChannelOptions options, final AdaptationStepListener adaptationStepListener) {
        // All three flags are cleared at call time, so an abort or stop from an earlier step does
        // not end this one.
        adaptationAborted = false;
        stopRequested = false;
        cancelRequested = false;
        run(new Runnable() {
            @Override
            public void run() {
                // The file label is per user, so a user "u1" gives "elvis_u1_".
                String label = FILE_LABEL + user + "_";
                // Short-circuits in order. Without a file manager, no saved adaptation is loaded.
                // Only the first wakeup phrase is adapted to, and an empty phrase list fails the
                // step.
                boolean ok = initialized && !wakeupPhrases.isEmpty()
                        && (fileManager == null || engine.loadAdaptation2(label, ".adp", false))
                        && engine.startAdaptation(wakeupPhrases.get(0));
                // The failure result that the listener gets when the chain above fails or the step
                // is aborted.
                ElvisAdaptationResult adaptation = new ElvisAdaptationResult(false, null);
                if (ok) {
                    boolean speech = false;
                    try {
                        AudioChunk chunk;
                        // Abort is checked before each chunk, in addition to the stop and cancel
                        // checks inside next.
                        while (!adaptationAborted && (chunk = next(audio)) != null) {
                            int rc = engine.processAudio(chunk.audioShorts);
                            if ((rc == 1 || rc == 2) && !speech) {
                                speech = true;
                                speechStarted(transctiptions);
                            }
                            // Same stopping rule as recognition: any code other than 0 or 1 ends
                            // the audio.
                            if (rc != 0 && rc != 1) {
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt aborts the step, so no adaptation is processed.
                        adaptationAborted = true;
                    }
                    // no_save_adap is true, so stopping here keeps only the adaptation finished
                    // below.
                    engine.stopRecognizing(true);
                    if (speech) {
                        speechEnded(transctiptions);
                    }
                    // A stop or the end of audio still processes the adaptation. Only an abort
                    // skips it.
                    if (!adaptationAborted) {
                        adaptation = engine.processAdaptation();
                        if (adaptation.isSuccess() && fileManager != null) {
                            // The adaptation is stored under the user's label only on success, and
                            // only with a file manager.
                            engine.endAdaptation(label, false);
                        }
                    }
                }
                // The listener is called on every path through the task, including when the engine
                // is not initialized.
                stepDone(adaptationStepListener, adaptation);
            }
        });
    }

    private void stepDone(final AdaptationStepListener listener, final ElvisAdaptationResult adaptation) {
        post(new Runnable() {
            @Override
            public void run() {
                // A progress listener first gets the full result with the engine log. Every
                // listener then gets the plain success flag.
                if (listener instanceof AdaptationProgressListener) {
                    ((AdaptationProgressListener) listener).onComplete(adaptation);
                }
                listener.onComplete(adaptation.isSuccess());
            }
        });
    }

    @Override
    public void abortAdaptation() {
        // Read by the adaptation loop before its next chunk, and again before processAdaptation.
        adaptationAborted = true;
    }

    /** Adaptation is required while no adaptation file has been kept. */
    @Override
    public void checkAdaptationStatus(final AdaptationCheckListener adaptationCheckListener) {
        run(new Runnable() {
            @Override
            public void run() {
                // Any file that findFiles matches for ".adp" means adaptation is not required. No
                // file manager, a null array or an empty array means it is.
                String[] files = fileManager == null ? null : fileManager.findFiles(".adp");
                final boolean required = files == null || files.length == 0;
                post(new Runnable() {
                    @Override
                    public void run() {
                        adaptationCheckListener.onComplete(required);
                    }
                });
            }
        });
    }

    @Override
    public void clearAdaptation(AdaptationStepListener adaptationStepListener) {
        clearAdaptation(false, adaptationStepListener);
    }

    @Override
    public void clearAdaptation(boolean wait, AdaptationStepListener adaptationStepListener) {
        clear(".adp", wait, adaptationStepListener);
    }

    @Override
    public void clearWuWAdaptation(AdaptationProgressListener adaptationStepListener) {
        clearWuWAdaptation(false, adaptationStepListener);
    }

    @Override
    public void clearWuWAdaptation(boolean wait, AdaptationProgressListener adaptationStepListener) {
        clear(".wuwadp", wait, adaptationStepListener);
    }

    /**
     * Deletes the adaptation files with this suffix; the engine starts over without them and the
     * current grammar is built into it again. With wait, returns once done.
     */
    private void clear(final String suffix, boolean wait, final AdaptationStepListener listener) {
        // The same task serves both suffixes: ".adp" for adaptation and ".wuwadp" for wakeup-word
        // adaptation.
        Future<?> f = run(new Runnable() {
            @Override
            public void run() {
                // Without a file manager or an engine, nothing is cleared and the step fails.
                boolean ok = initialized && fileManager != null && engine.clearAdaptation(FILE_LABEL, suffix, true);
                Grammar g = grammar;
                if (ok && g != null) {
                    // The current grammar is rebuilt into the refreshed engine. Its listener only
                    // logs errors, so the caller's listener learns only whether the rebuild
                    // succeeded.
                    ok = build(g, new RebuildListener() {
                        @Override
                        public void onComplete(Grammar grammar, List<SkippedWord> skippedWords) {
                        }

                        @Override
                        public void onError(ElvisError err) {
                            Logger.error(ElvisRecognizerImpl.this, "Grammar not rebuilt: " + err);
                        }
                    }) != null;
                }
                // A null listener is allowed here, unlike in startAdaptation.
                if (listener != null) {
                    stepDone(listener, new ElvisAdaptationResult(ok, null));
                }
            }
        });
        // With wait, the caller blocks until the task ends. Calling this from the worker thread
        // itself would never return.
        if (wait) {
            try {
                f.get();
            } catch (Exception e) {
                Logger.logException(this, "Clearing adaptation failed", e);
            }
        }
    }

    // ---- blobs ----

    @Override
    public void createBlob(final BlobActionListener blobActionListener, final List<String> favorites, final String info,
            final int commandThreshold, final int commandMinSpeech, final int commandMaxSpeech, final boolean preRecording,
            final int sensitivity) {
        run(new Runnable() {
            @Override
            public void run() {
                // The arguments go by position: commandThreshold as silence_before_words,
                // commandMinSpeech as silence_before_alarm, commandMaxSpeech as
                // silence_after_alarm, preRecording as full_bargein, and sensitivity as
                // num_prondrop_tries. A null array means failure.
                final int[] ids = initialized ? engine.createBlob(favorites, commandThreshold, commandMinSpeech, commandMaxSpeech,
                        preRecording, sensitivity) : null;
                // The info text is logged only after a blob was created.
                if (ids != null && info != null) {
                    engine.logMiscInfo("blob", info);
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        blobActionListener.onBlobCreate(ids != null, ids);
                    }
                });
            }
        });
    }

    @Override
    public void forgetBlob(final BlobActionListener blobActionListener) {
        run(new Runnable() {
            @Override
            public void run() {
                // Success means an engine return of exactly 0.
                final boolean ok = initialized && engine.forgetBlob() == 0;
                post(new Runnable() {
                    @Override
                    public void run() {
                        blobActionListener.onBlobForget(ok);
                    }
                });
            }
        });
    }

    // ---- logging ----

    @Override
    public void enableRecognitionLogging(String recodingDirPath, String recordingFilePath, int recordLevel) {
        enableRecognitionLogging(recodingDirPath, recordingFilePath, recordLevel, null);
    }

    /**
     * The next recognition is logged; its dump files are then copied into recodingDirPath.
     */
    @Override
    public void enableRecognitionLogging(final String recodingDirPath, final String recordingFilePath, final int recordLevel,
            final String userLogging) {
        run(new Runnable() {
            @Override
            public void run() {
                // The engine gets recordingFilePath as id, recordLevel as gen_n_best and no bin
                // file name. The directory and file are remembered only when logging could be
                // enabled.
                if (initialized && engine.enableRecognitionLogging(recordingFilePath, recordLevel, null)) {
                    logDir = recodingDirPath;
                    logFile = recordingFilePath;
                    // The user text is logged only when logging was enabled.
                    if (userLogging != null) {
                        engine.logMiscInfo("user", userLogging);
                    }
                }
            }
        });
    }

    private void exportLogs() {
        // Export happens only once the engine reports LOGGING_COMPLETE. logDir is then cleared
        // whether or not the copy worked, so each enable yields at most one export.
        if (logDir != null && engine.getRecognitionLoggingStatus() == Logging.LOGGING_COMPLETE) {
            if (!engine.exportLogFiles(logDir, logFile)) {
                Logger.error(this, "Unable to export the recognition logs to " + logDir);
            }
            logDir = null;
        }
    }

    @Override
    public int getRecognitionLoggingStatus() {
        try {
            // Queued behind all earlier tasks, so the caller waits, for example, until a running
            // recognition ends. It must not be called from the worker thread.
            return worker.submit(new java.util.concurrent.Callable<Integer>() {
                @Override
                public Integer call() {
                    return initialized ? engine.getRecognitionLoggingStatus() : Logging.LOGGING_ERROR;
                }
            }).get();
        } catch (Exception e) {
            // Interruption, a shutdown worker or a task error all give LOGGING_ERROR.
            return Logging.LOGGING_ERROR;
        }
    }

    @Override
    public boolean logMiscInfo(final String source, final String field) {
        try {
            // Runs in queue order like the other engine work. It does not check initialized.
            return worker.submit(new java.util.concurrent.Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return engine.logMiscInfo(source, field);
                }
            }).get();
        } catch (Exception e) {
            // Any failure to run or wait for the task reads as false.
            return false;
        }
    }

    @Override
    public void enableVerboseAndroidLogging(boolean enabled) {
        // Called directly on the caller's thread, not queued on the worker.
        engine.enableVerboseLogging(enabled);
    }
}
