package com.ixnotec.dragon.toolkit.elvis;

import NinaCore.AudioChunk;
import NinaCore.ChannelOptions;
import NinaCore.AudioSource;
import NinaCore.SpeechDetectionListener;
import NinaCore.CustomWord;
import NinaCore.RecognizerBase;

import android.os.Handler;

import com.ixnotec.dragon.toolkit.file.FileManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The ELVIS speech recognition engine.
 * <p>
 * ELVIS involves usage of:
 * <ul>
 * <li>{@link #createElvisRecognizer(FileManager)},
 * {@link #createBlob(BlobActionListener, List, String, int, int, int, boolean, int)} and
 * {@link #forgetBlob(BlobActionListener)} to create and remove blobs.</li>
 * <li>
 * {@link #initialize(ElvisConfig, String, InitializeListener)} and {@link #release(ReleaseListener)} to load/release
 * resources used in speech recognition.</li>
 * <li>{@link #startRecognition(AudioSource, List, SpeechDetectionListener, ResultListener)} to start recognition
 * process.</li>
 * </ul>
 */
public abstract class ElvisRecognizer extends RecognizerBase {

    /** Constant value indicating whether or not the internal native code can be loaded. */
    public static final boolean LOAD_NATIVE_LIBRARY_SUCCESS = NativeElvisImpl.libraryLoaded;

    /** Tag for NVC session id. */
    public static final String TAG_NVC_SESSION_ID = "NVCSessionId";

    /**
     * Sets the list of phrases expected during the wakeups.
     * 
     * @deprecated Please use {@link #startWakeupMode(AudioSource, WakeupParam, ChannelOptions, ResultListener)}.
     */
    @Deprecated
    public final void setWakeupPhrases(String... phrases) {
        // Copies the varargs into a list in the given order and hands it to the List overload, so
        // subclasses implement only that one. Calling with no arguments passes an empty list; a
        // null array fails on phrases.length.
        List<String> wakeupPhrases = new ArrayList<String>(phrases.length);

        for (String p : phrases) {
            wakeupPhrases.add(p);
        }

        setWakeupPhrases(wakeupPhrases);
    }

    /**
     * Sets the list of phrases expected during the wakeups.
     * 
     * @param phrases <code>List<String></code> of wakeup phrases.
     * @deprecated Please use {@link #startWakeupMode(AudioSource, WakeupParam, ChannelOptions, ResultListener)}.
     */
    @Deprecated
    public abstract void setWakeupPhrases(List<String> phrases);

    /**
     * Sets the penalty score to be used to tune the wake-up feature.
     * 
     * @param value integer value of penalty
     * @deprecated Please use {@link #startWakeupMode(AudioSource, WakeupParam, ChannelOptions, ResultListener)}.
     */
    @Deprecated
    public abstract void setWakeupPenalty(int value);

    /**
     * String constants describing available ELVIS languages.
     */
    public static final class Languages extends ElvisFileNames {
    }

    /** Integer constants describing frequencies supported by ELVIS. */
    public static final class Frequencies {
        /**
         * Sample rates in hertz, the kind of value getAvailableModels(int) takes.
         */
        public static final int FREQ_16KHZ = 16000;
        public static final int FREQ_8KHZ = 8000;
    }

    /** Integer constants describing engine wakeup mode. */
    public static final class EngineWakeupMode {
        /** Regular wakeup mode. **/
        public static final int REGULAR = 0;
        /** Seamless wake up mode. **/
        public static final int SEAMLESS = 1;
    }

    /** Creates a new {@link ElvisRecognizer ELVIS} instance. */
    public static ElvisRecognizer createElvisRecognizer(FileManager fileManager) {
        // Each call builds a new ElvisRecognizerImpl; this factory keeps no shared instance.
        return new ElvisRecognizerImpl(fileManager);
    }

    /** Creates a new {@link ElvisRecognizer ELVIS} instance using the given handler. */
    public static ElvisRecognizer createElvisRecognizer(FileManager fileManager, Handler handler) {
        // Same as above, except the given Handler is passed to the new instance.
        return new ElvisRecognizerImpl(fileManager, handler);
    }

    /**
     * Creates an ELVIS impersonator instance.
     */
    public static ElvisRecognizer createElvisImpersonator() {
        // Returns an ElvisImpersonator rather than an ElvisRecognizerImpl; both are reached
        // through this abstract API.
        return new ElvisImpersonator();
    }

    /**
     * Initializes ELVIS.
     * 
     * @see #initialize(ElvisConfig, String, InitializeListener)
     */
    public abstract void initialize(ElvisConfig elvisConfig, String language);

    /**
     * Initializes ELVIS.
     * 
     * @param elvisConfig ELVIS configuration.
     * @param language a language to use for voice recognition functionality.
     * @param initializeListener the {@link InitializeListener} object.
     * @see Languages
     */
    public abstract void initialize(ElvisConfig elvisConfig, String language, InitializeListener initializeListener);

    /**
     * Callback for initialize(ElvisConfig, String, InitializeListener). The two-argument
     * initialize takes no listener. isReady false means operations are not immediately possible
     * after loading.
     */
    public interface InitializeListener {
        /**
         * Callback called when ELVIS is loaded.
         * 
         * @param recognizer this recognizer.
         * @param isReady indicates whether further operations are immediately possible.
         */
        void onLoaded(ElvisRecognizer recognizer, boolean isReady);
    }

    /**
     * Callback for saveState(SaveListener); result false means the state was not saved.
     * saveState() takes no listener.
     */
    public interface SaveListener {
        /**
         * Callback called when saving the ELVIS state has finished.
         * 
         * @param recognizer this recognizer.
         * @param result whether the state was saved.
         */
        void onSaved(ElvisRecognizer recognizer, boolean result);
    }

    /**
     * Callback for release(ReleaseListener); release() takes no listener.
     */
    public interface ReleaseListener {

        /**
         * Callback called when {@link ElvisRecognizer} has finished releasing resources.
         * 
         * @param recognizer this recognizer.
         */
        void onReleased(ElvisRecognizer recognizer);
    }

    /**
     * Status codes returned by getRecognitionLoggingStatus(). They are plain ints, so callers
     * compare against these constants.
     */
    public static final class Logging {

        /**
         * Distinct values 0 to 4; any other int is not a defined logging status.
         */
        public static final int LOGGING_DISABLED = 0;
        public static final int LOGGING_NOT_STARTED = 1;
        public static final int LOGGING_IN_PROGRESS = 2;
        public static final int LOGGING_COMPLETE = 3;
        public static final int LOGGING_ERROR = 4;
    }

    /**
     * Enables engine recognition logging.
     *
     * @param recodingDirPath directory to store recordings.
     * @param recordingFilePath path of the recording file.
     * @param recordLevel amount of recording.
     */
    public abstract void enableRecognitionLogging(String recodingDirPath, String recordingFilePath, int recordLevel);

    /**
     * Enables engine recognition logging.
     *
     * @param recodingDirPath directory to store recordings.
     * @param recordingFilePath path of the recording file.
     * @param recordLevel amount of recording.
     * @param userLogging user-specific logging information.
     */
    public abstract void enableRecognitionLogging(String recodingDirPath, String recordingFilePath, int recordLevel,
            String userLogging);

    /**
     * Poll the current status of the log, as one of the {@link Logging} constants.
     */
    public abstract int getRecognitionLoggingStatus();

    /**
     * Logs miscellaneous information.
     *
     * @param source source of the information.
     * @param field key for logging
     */
    public abstract boolean logMiscInfo(String source, String field);

    /** Releases the recognizer. */
    public abstract void release();

    /**
     * Releases the recognizer.
     * 
     * @param releaseListener listener to be called on release.
     * @see #release()
     */
    public abstract void release(ReleaseListener releaseListener);

    /**
     * Checks a list of phrases as possible wakeup phrases.
     * 
     * @param phrases list of phrases.
     * @param listener {@link WakeupCheckListener} to notify on results as they become available.
     */
    public abstract void checkWakeupPhrases(List<String> phrases, WakeupCheckListener listener);

    /**
     * Callback for checkWakeupPhrases. onComplete receives the phrases judged valid, which may be
     * fewer than were passed in.
     */
    public interface WakeupCheckListener {
        /**
         * Called on completion of the wakeup phrases check.
         * 
         * @param validPhrases list of valid phrases.
         */
        public void onComplete(List<String> validPhrases);

        /**
         * Reports a failure of the phrase check as an ElvisError.
         */
        public void onError(ElvisError error);
    }

    /**
     * Evaluates a phrase as potential wakeup phrase.
     * 
     * @param phrase the input phrase.
     * @param evaluateResultListener {@link EvaluatePhraseListener} to notify with the evaluation.
     */
    public abstract void evaluateWakeupPhrase(final EvaluatePhraseListener evaluateResultListener, String phrase);

    /**
     * Callback for evaluateWakeupPhrase. That method takes the listener first and the phrase
     * second, unlike checkWakeupPhrases.
     */
    public interface EvaluatePhraseListener {
        /**
         * Called when the wakeup phrase is evaluated.
         * 
         * @param isValid true if the phrase is valid.
         * @param score the score of the phrase.
         */
        public void onPhraseEvaluation(boolean isValid, int score);
    }

    /**
     * Finds a constraint by name.
     * 
     * @param constraintName name of the constraint to be looked up.
     * @see #loadGrammar(Grammar, RebuildListener)
     */
    public abstract Constraint findConstraint(String constraintName);

    /**
     * Word slot lookup by name, the counterpart of findConstraint.
     */
    public abstract WordSlot findWordSlot(String wordSlotName);

    /**
     * Clears the loaded grammar from memory.
     * 
     * @param rebuildListener {@link RebuildListener} called on completion of the operation.
     */
    public abstract void clearGrammar(RebuildListener rebuildListener);

    /**
     * Cancels an asynchronous rebuild operation.
     * 
     * @see #loadGrammar(Grammar, RebuildListener)
     * @see #loadStateAndGrammar(Grammar, RebuildListener)
     */
    public abstract void cancelRebuild();

    /**
     * Load a grammars state.
     * 
     * @param listener {@link RebuildListener} called on completion of the operation.
     */
    public abstract void loadState(RebuildListener listener);

    /**
     * Loads/rebuilds a grammar.
     * 
     * @param grammar grammar represented as an {@link Grammar} object
     * @param listener {@link RebuildListener} called on completion of the operation
     */
    public abstract void loadGrammar(Grammar grammar, RebuildListener listener);

    /**
     * Loads/rebuilds a grammar and restores state.
     * 
     * @param grammar grammar represented as an {@link Grammar} object
     * @param listener {@link RebuildListener} called on completion of the operation
     */
    public abstract void loadStateAndGrammar(Grammar grammar, RebuildListener listener);

    /**
     * Shared by loadGrammar, loadStateAndGrammar, loadState and clearGrammar. onComplete carries
     * the grammar together with any words that were left out of it.
     */
    public interface RebuildListener {

        /**
         * @param grammar the rebuilt grammar.
         * @param skippedWords words that were skipped.
         */
        void onComplete(Grammar grammar, List<SkippedWord> skippedWords);

        /**
         * This callback is called if an error happens.
         * 
         * @param err error object to describe what happened
         */
        void onError(ElvisError err);

        /**
         * Pairs a skipped CustomWord with the id of the slot it was meant for. Both fields are set
         * once, and only getters are exposed.
         */
        public static class SkippedWord {
            private CustomWord word;
            private String slotId;

            /**
             * Package-private, so only code in this package creates SkippedWord instances.
             */
            SkippedWord(CustomWord word, String slotId) {
                this.word = word;
                this.slotId = slotId;
            }

            public String getSlotId() {
                return this.slotId;
            }

            public CustomWord getWord() {
                return this.word;
            }
        }
    }

    /**
     * Sets the names of constraints that will be active at the next speech recognition call.
     * 
     * @param constraintNames constraint names to set as active.
     * @deprecated Please use
     *             {@link #startRecognition(AudioSource, List, SpeechDetectionListener, ChannelOptions, ResultListener)}.
     */
    @Deprecated
    public abstract void setActiveConstraintNames(List<String> constraintNames);

    /**
     * Sets the {@link Constraint Constraints} that will be active at the next speech recognition call.
     * 
     * @param constraints constraints defined as {@link Constraint} objects.
     * @deprecated Please use
     *             {@link #startRecognition(AudioSource, List, SpeechDetectionListener, ChannelOptions, ResultListener)}.
     */
    @Deprecated
    public abstract void setActiveConstraints(List<Constraint> constraints);

    /**
     * Starts a new recognition process.
     * 
     * @param audioSource audio source.
     * @param listener results from the input audio are delivered to this callback.
     * @deprecated Please use
     *             {@link #startRecognition(AudioSource, List, SpeechDetectionListener, ChannelOptions, ResultListener)}.
     */
    @Deprecated
    public abstract void startRecognition(final AudioSource<AudioChunk> audioSource, SpeechDetectionListener monitor,
            ResultListener listener);

    /**
     * Starts a new recognition process using given grammar constraints.
     * 
     * @param audioSource audio source.
     * @param constraintNames list of constraints to use.
     * @param listener results from the input audio are delivered to this callback.
     */
    public abstract void startRecognition(final AudioSource<AudioChunk> audioSource, List<String> constraintNames,
            SpeechDetectionListener monitor, ResultListener listener);

    /**
     * Starts a new recognition process using given grammar constraints and channel options.
     * 
     * @param audioSource audio source.
     * @param constraintNames list of constraints to use.
     * @param options additional options for channel to audio source.
     * @param listener results from the input audio are delivered to this callback.
     */
    public abstract void startRecognition(final AudioSource<AudioChunk> audioSource, List<String> constraintNames,
            SpeechDetectionListener monitor, ChannelOptions options, ResultListener listener);

    /**
     * Stops a running speech detection or recognition.
     * 
     * @see #startRecognition(AudioSource, List, SpeechDetectionListener, ResultListener)
     */
    public abstract void stopListening();

    /**
     * Cancels a running recognition or speech detection.
     * 
     * @see #startRecognition(AudioSource, List, SpeechDetectionListener, ResultListener)
     */
    public abstract void cancelRecognition();

    /** Interface contains a recognition result callback and error callback. */
    public interface ResultListener {
        /** Called as soon as a recognition result is available. */
        void onResult(ElvisResult elvisResult);

        /** Called if errors occur during recognition. */
        void onError(ElvisError error);
    }

    /**
     * Starts speech detection.
     * 
     * @param audioSource audio source
     */
    public abstract void startSpeechDetection(final AudioSource<AudioChunk> audioSource,
            final SpeechDetectionListener monitor);

    /**
     * Starts speech detection using endpointing parameters.
     * 
     * @param audioSource audio source
     * @param endointingParam endpointing parameters.
     * @param options additional options for channel to audio source.
     */
    public abstract void startSpeechDetection(final AudioSource<AudioChunk> audioSource,
            final EndpointingParam endointingParam, SpeechDetectionListener monitor, final ChannelOptions options);

    /**
     * Starts speech detection.
     * 
     * @param audioSource audio source
     */
    public abstract void startSpeechDetection(final AudioSource<AudioChunk> audioSource, boolean resetChannel,
            SpeechDetectionListener monitor);

    /**
     * Starts speech detection using given parameters.
     * 
     * @param audioSource audio source
     * @param minSpeechDurationMS minimum speech duration.
     * @param silenceDurationMS silence duration after speech.
     * @param resetChannel whether to reset the channel.
     * @param options additional options for channel to audio source.
     */
    @Deprecated
    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioSource, int minSpeechDurationMS,
            int silenceDurationMS, boolean resetChannel, SpeechDetectionListener monitor, ChannelOptions options);

    /**
     * Starts speech detection.
     * 
     * @param audioSource audio source
     */
    @Deprecated
    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioSource, int timeoutMS,
            SpeechDetectionListener monitor);

    /**
     * Starts speech detection.
     *
     * @param audioSource audio source
     * @param timeoutMS timeout in milliseconds.
     * @param options additional options for channel to audio source.
     */
    @Deprecated
    public abstract void startSpeechDetection(AudioSource<AudioChunk> audioSource, int timeoutMS,
            SpeechDetectionListener monitor, ChannelOptions options);

    /**
     * Starts detecting for wakeup phrase(s) utterances.
     * 
     * @param audioSource audio source
     * @param wakeupParam Struct containing wake up configuration
     * @param options additional options for channel to audio source.
     * @param listener A callback used to deliver recording and recognition result/error.
     */
    public abstract void startWakeupMode(AudioSource<AudioChunk> audioSource, WakeupParam wakeupParam,
            ChannelOptions options, ResultListener listener);

    /**
     * Returns an {@link ElvisModelInfo} list of available models.
     *
     * @return an {@link ElvisModelInfo} list of models.
     */
    public abstract List<ElvisModelInfo> getAvailableModels();

    /**
     * Returns an {@link ElvisModelInfo} list of available models matching the language.
     *
     * @param languageId the language to match criteria to.
     * @return an {@link ElvisModelInfo} list of models.
     */
    public abstract List<ElvisModelInfo> getAvailableModels(ElvisLanguage languageId);

    /**
     * Returns an {@link ElvisModelInfo} list of available models matching the sample rate.
     *
     * @param sampleRate the frequency to use as criteria.
     * @return an {@link ElvisModelInfo} list of models.
     */
    public abstract List<ElvisModelInfo> getAvailableModels(int sampleRate);

    /**
     * Starts detecting for a wakeup phrase.
     * 
     * @param audioSource audio source.
     * @param phrases List of wake up phrases.
     * @param listener A callback used to notify when a wakeup event occurred.
     * @deprecated Please use {@link #startWakeupMode(AudioSource, WakeupParam, ChannelOptions, ResultListener)}.
     */
    @Deprecated
    public abstract void startSeamlessWakeupMode(final AudioSource<AudioChunk> audioSource, List<String> phrases,
            int mode, ResultListener listener);

    /**
     * Starts detecting for a wakeup phrase.
     * 
     * @param audioSource audio source.
     * @param phrases List of wake up phrases.
     * @param listener A callback used to notify when a wakeup event occurred.
     * @deprecated Please use {@link #startWakeupMode(AudioSource, WakeupParam, ChannelOptions, ResultListener)}.
     */
    @Deprecated
    public abstract void startWakeupMode(final AudioSource<AudioChunk> audioSource, List<String> phrases,
            ResultListener listener);

    /**
     * Starts detecting for a wakeup phrase.
     * 
     * @param audioSource audio source.
     * @param phrases List of wake up phrases.
     * @param listener A callback used to notify when a wakeup event occurred.
     * @deprecated Please use {@link #startWakeupMode(AudioSource, WakeupParam, ChannelOptions, ResultListener)}.
     */
    @Deprecated
    public abstract void startWakeupMode(final AudioSource<AudioChunk> audioSource, List<String> phrases,
            int detectProtocolMSec, ResultListener listener);

    /**
     * Starts detecting for a wakeup phrase.
     * 
     * @param audioSource audio source.
     * @param phrases List of wake up phrases.
     * @param listener A callback used to notify when a wakeup event occurred.
     * @deprecated Please use {@link #startWakeupMode(AudioSource, WakeupParam, ChannelOptions, ResultListener)}.
     */
    @Deprecated
    public abstract void startWakeupMode(final AudioSource<AudioChunk> audioSource, List<String> phrases,
            int detectProtocolMSec, int minVoiceMs, int commandMaxTime, ResultListener listener);
    
    /**
     * Starts detecting for a wakeup phrase.
     * 
     * @param audioSource audio source.
     * @param phrases List of wake up phrases.
     * @param listener A callback used to notify when a wakeup event occurred.
     * @deprecated Please use {@link #startWakeupMode(AudioSource, WakeupParam, ChannelOptions, ResultListener)}.
     */
    @Deprecated
    public abstract void startWakeupMode(final AudioSource<AudioChunk> audioSource, List<String> phrases,
            int detectProtocolMSec, int minVoiceMs, ResultListener listener);

    /**
     * Starts detecting for a wakeup phrase.
     * 
     * @param audioSource audio source.
     * @param listener A callback used to notify when a wakeup event occurred.
     * @deprecated Please use {@link #startWakeupMode(AudioSource, WakeupParam, ChannelOptions, ResultListener)}.
     */
    @Deprecated
    public abstract void startWakeupMode(final AudioSource<AudioChunk> audioSource, ResultListener listener);

    /**
     * Enables/disables verbose Android logging.
     * 
     * @param enabled Indicates whether the logging should be enabled or not.
     * @see #LOAD_NATIVE_LIBRARY_SUCCESS
     */
    public abstract void enableVerboseAndroidLogging(boolean enabled);

    /**
     * Saves current ELVIS state.
     */
    public abstract void saveState();

    /**
     * Saves ELVIS state.
     * <p>
     * Notifies a listener when complete.
     */
    public abstract void saveState(SaveListener saveListener);

    /**
     * Sets a list of custom pronunciations.
     * 
     * @param customWords list of entities.
     */
    public abstract void setCustomPronunciations(List<CustomWord> customWords);

    /**
     * Starts adaptation.
     *
     * @param audio the audio source.
     * @param user ID of the speaker.
     * @param blobSet blob flag.
     * @param options additional options for channel to audio source.
     * @param adaptationStepListener {@link AdaptationStepListener} notified of completion of the adaptation step.
     */
    public abstract void startAdaptation(AudioSource<AudioChunk> audio, String user, boolean blobSet,
            SpeechDetectionListener transctiptions, ChannelOptions options,
            AdaptationStepListener adaptationStepListener);

    /**
     * Starts adaptation.
     * 
     * @param audio spoken audio.
     * @param user ID of the speaker.
     * @param blobSet blob flag.
     * @param adaptationStepListener {@link AdaptationStepListener}.
     */
    public abstract void startAdaptation(AudioSource<AudioChunk> audio, String user,
            boolean blobSet, SpeechDetectionListener transctiptions, AdaptationStepListener adaptationStepListener);

    /**
     * Aborts an ongoing adaptation.
     */
    public abstract void abortAdaptation();

    /**
     * Deprecated, yet still the parameter type of startAdaptation and clearAdaptation and the
     * parent of AdaptationProgressListener. Removing it would break those signatures.
     */
    @Deprecated
    public interface AdaptationStepListener {

        /**
         * Callback called on completion of an adaptation step.
         * 
         * @param canContinueAdaptation indicates whether more adaptation steps may follow.
         */
        void onComplete(boolean canContinueAdaptation);
    }

    /**
     * Checks the adaptation status.
     *
     * @param adaptationCheckListener {@link AdaptationCheckListener} notified on completion of
     *            adaptation status check.
     */
    @Deprecated
    public abstract void checkAdaptationStatus(AdaptationCheckListener adaptationCheckListener);

    /**
     * Callback for the deprecated checkAdaptationStatus; isRequired carries the adaptation status.
     */
    @Deprecated
    public interface AdaptationCheckListener {
        /**
         * Callback called on completion of the adaptation status check.
         * 
         * @param isRequired the adaptation status.
         */
        void onComplete(boolean isRequired);
    }

    /**
     * Adds onComplete(ElvisAdaptationResult) beside the inherited onComplete(boolean).
     * Implementers must supply both, since the two overloads differ only in parameter type.
     */
    public interface AdaptationProgressListener extends AdaptationStepListener {

        /**
         * Called with updated information about the status of an adaptation.
         * 
         * @param adaptationResult the adaptation result.
         */
        public void onComplete(ElvisAdaptationResult adaptationResult);
    }

    /**
     * Clears accumulated adaptation data.
     */
    public abstract void clearAdaptation(final AdaptationStepListener adaptationStepListener);

    /**
     * Clears accumulated adaptation data.
     */
    public abstract void clearAdaptation(final boolean wait, final AdaptationStepListener adaptationStepListener);

    /**
     * Clears existing WuW adaptation data.
     *
     * @param adaptationStepListener {@link AdaptationProgressListener} notified of the adaptation reset.
     */
    public abstract void clearWuWAdaptation(final AdaptationProgressListener adaptationStepListener);

    /**
     * Clears existing WuW adaptation data.
     */
    public abstract void clearWuWAdaptation(final boolean wait,
            final AdaptationProgressListener adaptationStepListener);

    /**
     * Create a blob from the phrase list provided.
     *
     * @param blobActionListener the {@link BlobActionListener} notified for the completion status of the
     *            operation.
     * @param favorites list of phrases.
     * @param info blob information.
     */
    public abstract void createBlob(BlobActionListener blobActionListener, List<String> favorites, final String info,
            int commandThreshold, int commandMinSpeech, int commandMaxSpeech, boolean preRecording, int sensitivity);

    /**
     * One listener covers both createBlob and forgetBlob. Only the callback matching the call made
     * is relevant, and onBlobCreate returns the blob id as an int array.
     */
    public interface BlobActionListener {

        /**
         * Callback called on the completion of createBlob().
         *
         * @param success true when the operation succeeded, false otherwise.
         * @param blobId the blob id.
         */
        public void onBlobCreate(boolean success, int[] blobId);

        /**
         * Callback called on the completion of forgetBlob().
         *
         * @param success true when the operation succeeded, false otherwise.
         */
        public void onBlobForget(boolean success);
    }

    /**
     * Forget the current blob.
     *
     * @param blobActionListener the {@link BlobActionListener} notified for the completion status of the operation.
     */
    public abstract void forgetBlob(BlobActionListener blobActionListener);
}
