/*
 * Declares every engine operation ElvisRecognizerImpl drives, so the recognizer's queueing and
 * listener logic stays apart from NativeElvisImpl. ElvisRecognizerImpl makes these calls from its
 * single worker thread, with two exceptions: listBinFiles, called from getAvailableModels, and
 * enableVerboseLogging, both of which run on the caller's thread. Results come back either as
 * booleans for success or as int codes that the recognizer reads in several different ways.
 */
package com.ixnotec.dragon.toolkit.elvis;

import NinaCore.Word;

import java.util.List;

/**
 * The engine calls ElvisRecognizerImpl makes; NativeElvisImpl implements them over the native
 * library.
 */
interface ElvisEngine {
    /**
     * The caller passes an empty list, and the implementation adds one entry per model file it
     * finds.
     */
    boolean listBinFiles(List<BinFileInfo> files);

    boolean createElvis(String language, int sampleRate, String binFile);

    boolean recreateIfModified();

    void destroyElvis();

    Grammar loadGrammar2(String languageLabel);

    boolean saveGrammar2(String languageLabel, Grammar grm);

    int addConstraint(String contype, int type, int numTransitions, boolean exclusive, boolean dontRegisterDefaultClass);

    boolean deleteConstraint(String contype);

    boolean clearConstraints();

    int addWordClass(WordSlot slot);

    /**
     * ElvisRecognizerImpl treats 0 as added, 1 as a word to report as skipped, and any other value
     * as a failed rebuild.
     */
    int addWordClassMember(String clstype, Word word, boolean isvalid);

    boolean removeWordClassMember(String clstype, Word word);

    int addExternalPronunciation(Word word);

    int addTransition(String connectionType, String itemId, String nextItemId, int grammarType);

    boolean startRecognizing(List<String> constraint);

    boolean startWakeupMode(List<String> wakeup_phrase, boolean enable_alarm, int timeout, int max_num_adaps, int timeout_silence, int timeout_no_adap, int single_wakeup_timeout, boolean save_adaptation_in_verb);

    boolean stopRecognizing(boolean no_save_adap);

    /**
     * The code it returns, together with the last state from processWakeupAudio, decides whether
     * the recognizer fetches one final wakeup result.
     */
    int stopWakeupMode(String languageLabel);

    boolean startEndpointing(int alarm_flag, int max_silence_time, boolean one_utt, String alarm_file);

    /**
     * The recognizer reads 1 or 2 as speech, 2 as the end of the utterance, and stops feeding
     * audio on any code other than 0 or 1.
     */
    int processEndpointingAudio(short[] input_frame);

    boolean stopEndpointing();

    boolean startAdaptation(String phrase);

    ElvisAdaptationResult processAdaptation();

    boolean loadAdaptation2(String languageLabel, String id, boolean eliot);

    boolean endAdaptation(String languageLabel, boolean finalize);

    boolean clearAdaptation(String languageLabel, String id, boolean willBeAppendedTo);

    /**
     * The recognizer treats 1 or 2 as speech and stops feeding audio on any code other than 0 or
     * 1.
     */
    int processAudio(short[] input_frame);

    /**
     * Returns the engine's phase for this frame. The recognizer fetches a result each time the
     * phase changes to a value from 2 to 5.
     */
    int processWakeupAudio(short[] input_frame, long timestamp);

    int getSoundLevel();

    /**
     * A null return is reported to the listener as NO_RESULT.
     */
    ElvisResult getResult(Grammar grammar);

    ElvisResult getWakeupResult(boolean sendFollowup);

    boolean checkWakeupPhrase(String phrase);

    void releaseUnusedMemory();

    void enableVerboseLogging(boolean flag);

    boolean enableRecognitionLogging(String id, int gen_n_best, String bin_file_name);

    int getRecognitionLoggingStatus();

    boolean exportLogFiles(String destinationfolder, String savedfile);

    boolean logMiscInfo(String tag, String data);

    /**
     * A null array is reported to the listener as a failed blob creation.
     */
    int[] createBlob(List<String> phrases, int silence_before_words, int silence_before_alarm, int silence_after_alarm, boolean full_bargein, int num_prondrop_tries);

    int setTargetCPU(String targetCPU);

    int forgetBlob();

    int evaluateWakeupPhrase(String wakeupoption);
}
