/*
 * Wraps a native speech engine reached through JNI. A single native handle is created by
 * createElvis, released by destroyElvis and passed to every handle-taking native call, and most
 * public methods first check that it is nonzero, logging and returning a failure value otherwise.
 * Grammar, constraint, word-class and pronunciation edits set a modified flag, so
 * recreateIfModified can rebuild the handle from the stored language, sample rate and bin file
 * path. Grammar and adaptation file names join a label, the stored language, the sample rate and a
 * suffix, so they depend on a prior successful createElvis. Wakeup audio records a state and
 * timestamp that stopWakeupMode adjusts and getWakeupResult reads, with each wakeup result built
 * on the previous one.
 */
package com.ixnotec.dragon.toolkit.elvis;

import NinaCore.AudioType;
import NinaCore.Checker;
import NinaCore.JsonFiles;
import NinaCore.Logger;
import NinaCore.Word;

import com.ixnotec.dragon.toolkit.file.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

class NativeElvisImpl implements ElvisEngine {
    /**
     * Package-visible flag set by the static initializer; it is true unless System.loadLibrary
     * threw UnsatisfiedLinkError.
     */
    static boolean libraryLoaded;
    /**
     * Bin file path given to the last successful createElvis, possibly null; recreateIfModified
     * and clearAdaptation pass it back to createElvis.
     */
    private String binFilePath;
    private final FileManager fileManager;
    /**
     * Language in effect after createElvis; when only a bin file was given, it is the language
     * code read from that file's parameters.
     */
    private String language;
    /**
     * Previous getWakeupResult output; wakeup states 3, 4 and 5 copy its fields, and
     * startWakeupMode clears it so a new session cannot build on an old one.
     */
    private ElvisResult lastWakeupResult;
    /**
     * Zero means no native engine exists; nonzero only between a successful createElvis and the
     * next destroy, including the destroys in recreateIfModified and clearAdaptation.
     */
    private long nativeHandle;
    /**
     * Set by loadGrammar2, addConstraint, addWordClass and addExternalPronunciation, and cleared
     * by a successful createElvis; recreateIfModified rebuilds the handle only while it is true.
     */
    private boolean modified;
    private int sampleRate;
    /**
     * Last code returned by elvisProcessWakeupAudio, possibly remapped by stopWakeupMode;
     * getWakeupResult builds a result only for the values 2 to 5.
     */
    private int wakeupState;
    /**
     * Caller timestamp of the most recent wakeup frame; getWakeupResult computes start and end
     * times by subtracting durations from it.
     */
    private long wakeupTimestamp;

    static {
        // Set true first so that only the failure branch has to clear it.
        libraryLoaded = true;
        try {
            // The JVM maps the base name to the platform file name, for example libdmt_elvis.so on
            // Linux.
            System.loadLibrary("dmt_elvis");
        } catch (UnsatisfiedLinkError e) {
            // The error is caught so class initialization still succeeds; any native method called
            // afterwards then throws UnsatisfiedLinkError itself.
            Logger.logException(NativeElvisImpl.class, "Failed to load native library.", e);
            libraryLoaded = false;
        }
    }

    /**
     * Fills params from the header of the named bin file; createElvis treats any nonzero return as
     * failure and discards the params.
     */
    public static native int elvisGetParamsFromBinFile(FileManager fileManager, String binFile, BinFileParametersJni params);

    /**
     * No native engine is created here; the handle stays zero until createElvis succeeds.
     */
    NativeElvisImpl(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean listBinFiles(List<BinFileInfo> files) {
        // Matches four underscore-separated fields ending in a number followed by k.bin; for
        // example, a name such as abcd_efg_h1_16k.bin gives the groups abcd, efg, h1 and 16.
        Pattern pattern = Pattern.compile("([a-z]+)_([a-z]+)_([a-z0-9]+)_(\\d+)k\\.bin");
        // A null or empty result simply adds nothing; the method still returns true.
        String[] binfiles = this.fileManager.findFiles(pattern);
        if (binfiles != null && binfiles.length > 0) {
            for (String name : binfiles) {
                // findFiles may return names that matched differently, so each name is matched
                // again here to extract its groups.
                Matcher m = pattern.matcher(name);
                if (m.matches()) {
                    String langlabel = ElvisFileNames.getFirstGroup(m);
                    String group = ElvisFileNames.getSecondGroup(m);
                    String rateValBinFile = ElvisFileNames.getRateGroup(m);
                    // Entries are added only when the label and rate helpers return non-null; the
                    // group value is passed on as returned. The caller's list is appended to, not
                    // cleared.
                    if (langlabel != null && rateValBinFile != null) {
                        // The rate group holds only digits, but a digit run too long for an int
                        // would make parseInt throw NumberFormatException out of this method.
                        int rate = Integer.parseInt(rateValBinFile);
                        files.add(new BinFileInfo(langlabel, group, rate));
                    }
                }
            }
        }
        return true;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean createElvis(String language, int sampleRate, String binFile) {
        // A second create is refused so the existing handle is not overwritten; destroyElvis or
        // recreateIfModified must zero it first.
        if (this.nativeHandle != 0) {
            Logger.error(this, "createElvis: native Elvis already exists.");
            return false;
        }
        BinFileParametersJni binFileParams = null;
        if (binFile != null) {
            binFileParams = new BinFileParametersJni();
            // Any nonzero code from the header read is treated as an unreadable bin file.
            if (elvisGetParamsFromBinFile(this.fileManager, binFile, binFileParams) != 0) {
                binFileParams = null;
            }
            // When the bin file cannot be read, the engine is built from the language instead;
            // binFilePath is still stored as given, so a later recreate tries the bin file again.
            if (binFileParams == null) {
                Logger.warn(this, "createElvis: Elvis binfile not found: " + binFile);
                // With neither a readable bin file nor a language, the handle stays zero and the
                // method ends in the generic failure message below.
                if (language != null) {
                    this.nativeHandle = elvisCreate(this.fileManager, null, new String(language), sampleRate);
                }
            } else {
                if (language != null) {
                    // Both values must match the bin file; for example, a file reporting language
                    // en at 8000 requested as en at 16000 returns false and leaves the handle
                    // zero.
                    if (!language.equals(binFileParams._languageCode) || binFileParams._sampleRate != sampleRate) {
                        Logger.error(this, "createElvis: wrong language / sampling rate detected for Elvis bin file");
                        Logger.error(this, "Found " + binFileParams._languageCode + ":" + binFileParams._sampleRate + ", expected " + language + ":" + sampleRate);
                        Logger.error(this, "Unable to create native Elvis with requested language and frequency.");
                        return false;
                    }
                } else {
                    // With no requested language, the bin file's language and rate are adopted so
                    // the stored fields and derived file names match the loaded model.
                    language = binFileParams._languageCode;
                    sampleRate = binFileParams._sampleRate;
                }
                // Only the bin file path is passed here, with a null language and a fixed literal
                // in place of the resolved sample rate.
                this.nativeHandle = elvisCreate(this.fileManager, new String(binFile), null, 1234);
            }
        } else if (language != null) {
            this.nativeHandle = elvisCreate(this.fileManager, null, new String(language), sampleRate);
        } else {
            Logger.error(this, "No binfile or language specified.");
        }
        // Stored fields are replaced only on success; after a failure they keep their earlier
        // values, which clearAdaptation and recreateIfModified pass back in.
        if (this.nativeHandle != 0) {
            this.language = language;
            this.sampleRate = sampleRate;
            this.binFilePath = binFile;
            this.modified = false;
            return true;
        }
        Logger.error(this, "Unable to create native Elvis");
        return false;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean recreateIfModified() {
        // Rebuilding discards the current native state, then createElvis clears modified on
        // success, so a second call without new edits returns without rebuilding.
        if (this.modified) {
            if (this.nativeHandle != 0) {
                elvisDestroy(this.nativeHandle);
                this.nativeHandle = 0L;
            }
            return createElvis(this.language, this.sampleRate, this.binFilePath);
        }
        // Without edits this only reports whether a handle exists.
        return this.nativeHandle != 0;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final void destroyElvis() {
        if (this.nativeHandle == 0) {
            Logger.error(this, "destroyElvis: native Elvis does not exist!");
            return;
        }
        // Zeroing the handle after destroy lets createElvis run again and makes the other methods
        // report that no engine exists; the stored language and paths are kept.
        elvisDestroy(this.nativeHandle);
        this.nativeHandle = 0L;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final Grammar loadGrammar2(String languageLabel) {
        // With label car, language en and rate 16000, the names become caren16000.psa and
        // caren16000.grm.
        String adpFileName = languageLabel + this.language + this.sampleRate + ".psa";
        String grmFileName = languageLabel + this.language + this.sampleRate + ".grm";
        if (this.nativeHandle == 0) {
            Logger.error(this, "loadGrammar(" + languageLabel + "): native Elvis does not exist.");
            return null;
        }
        Grammar res = null;
        // A null stream leaves res null, so the method returns null without a native load and
        // without logging here.
        FileInputStream grmin = this.fileManager.openFileForReading(grmFileName);
        if (grmin != null) {
            try {
                JSONObject jsonObject = JsonFiles.readJson(grmin);
                // The stream is closed before parsing the JSON into a Grammar; if reading or
                // parsing throws, the catch closes it again, which has no effect on an already
                // closed FileInputStream.
                grmin.close();
                res = Grammar.createFromJSON(jsonObject);
            } catch (Exception e) {
                Logger.logException(this, "Error reading Elvis grm file", e);
                res = null;
                try {
                    grmin.close();
                } catch (IOException e2) {
                    Logger.error(this, "Error closing file:" + e2.toString());
                }
            }
        }
        // The .grm JSON must load before the native .psa load is attempted, so a missing or broken
        // .grm prevents the native grammar from loading at all.
        if (res == null) {
            return null;
        }
        // The grammar name goes in the grammar slot with a null adaptation file and the eliot flag
        // false.
        int err = elvisLoad(this.nativeHandle, adpFileName, null, false);
        if (err != 0) {
            Logger.error(this, "loadGrammar (" + adpFileName + ") error loading Elvis: " + err);
            return null;
        }
        // Marks the engine as changed so recreateIfModified rebuilds it from scratch.
        this.modified = true;
        return res;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean saveGrammar2(String languageLabel, Grammar grm) {
        // Uses the same label, language and rate naming as loadGrammar2, so a saved pair can be
        // reloaded under the same label.
        String adpFileName = languageLabel + this.language + this.sampleRate + ".psa";
        String grmFileName = languageLabel + this.language + this.sampleRate + ".grm";
        if (this.nativeHandle == 0) {
            Logger.error(this, "saveGrammar(" + languageLabel + "): native Elvis does not exist.");
            return false;
        }
        // The native .psa is written first; if it fails, no .grm is written. If the .grm step
        // fails afterwards, false is returned with the .psa already saved.
        int err = elvisSave(this.nativeHandle, adpFileName);
        if (err != 0) {
            Logger.error(this, "saveGrammar (" + adpFileName + ") error saving native Elvis grammar: " + err);
            return false;
        }
        FileOutputStream grmout = this.fileManager.openFileForWriting(grmFileName);
        // A null stream returns false without logging here.
        if (grmout == null) {
            return false;
        }
        try {
            // A null grm throws here and is caught below, giving false after the stream is closed.
            JSONObject jsonObject = grm.toJSON();
            JsonFiles.writeJson(jsonObject, grmout);
            grmout.close();
            return true;
        } catch (Exception e) {
            Logger.logException(this, "Error saving Elvis grammar", e);
            try {
                grmout.close();
            } catch (IOException e2) {
                Logger.error(this, "Error closing file:" + e2.toString());
            }
            return false;
        }
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final int addConstraint(String contype, int type, int numTransitions, boolean exclusive, boolean dontRegisterDefaultClass) {
        // The missing-handle code 2 matches the error code addWordClass and addWordClassMember
        // use.
        if (this.nativeHandle == 0) {
            Logger.error(this, "addConstraint (" + contype + "): native Elvis does not exist!");
            return 2;
        }
        // The flag is set before the native call, so even a failed add causes the next
        // recreateIfModified to rebuild.
        this.modified = true;
        return elvisAddConstraint(this.nativeHandle, contype, type, numTransitions, exclusive, dontRegisterDefaultClass);
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean deleteConstraint(String contype) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "deleteConstraint (" + contype + "): native Elvis does not exist!");
            return false;
        }
        // Only a native result of 0 counts as success; unlike addConstraint, the modified flag is
        // left unchanged.
        return elvisDeleteConstraint(this.nativeHandle, contype) == 0;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean clearConstraints() {
        if (this.nativeHandle == 0) {
            Logger.error(this, "clearConstraints: native Elvis does not exist!");
            return false;
        }
        // Clearing through elvisClearGrammar leaves the modified flag unchanged.
        int err = elvisClearGrammar(this.nativeHandle);
        if (err != 0) {
            Logger.error(this, "Erroring Clearing Elvis constraints.");
            return false;
        }
        return true;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final int addWordClass(WordSlot slot) {
        // The slot is checked before getId so a null slot is rejected without a
        // NullPointerException.
        if (slot == null) {
            Logger.error(this, "addWordClass (): invalid WordSlot!");
            return 2;
        }
        String classId = slot.getId();
        if (this.nativeHandle == 0) {
            Logger.error(this, "addWordClass (" + classId + "): native Elvis does not exist!");
            return 2;
        }
        // A slot with the full rebuild mode is added with dontRegisterClass true; any other mode
        // passes false.
        boolean dontRegisterClass = slot.getRebuildType() == WordSlot.RebuildModes.WORDSLOT_REBUILD_FULL;
        int type = slot.getType();
        int err = elvisAddWordClass(this.nativeHandle, classId, type, dontRegisterClass);
        // Only code 2 is logged; any other nonzero code is returned silently, and modified is set
        // whatever the outcome.
        if (err == 2) {
            Logger.error(this, "Error adding word class to native Elvis: " + classId + ".");
        }
        this.modified = true;
        return err;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final int addWordClassMember(String clstype, Word word, boolean isvalid) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "addWordClassMembers (Class " + clstype + "): native Elvis does not exist!");
            return 2;
        }
        if (word == null) {
            Logger.error(this, "addWordClassMembers (Class " + clstype + "): word list is null!");
            return 2;
        }
        String text = word.getText();
        String pron = word.getPronunciation();
        int part = word.getPart();
        // The text, pronunciation and part come straight from the Word, and the limit argument is
        // a fixed literal. The modified flag is not changed by this method.
        int ret = elvisAddClassMember(this.nativeHandle, clstype, text, pron, part, isvalid, 10);
        // Native code 6 maps to 1, a warning, while any other nonzero code maps to 2; for example,
        // a member with no known pronunciation yields 1 and the class is left without it.
        if (ret == 6) {
            Logger.warn(this, "No pronunciation found.  Cannot add member to word class (" + clstype + "): " + text + "," + pron);
            return 1;
        }
        if (ret != 0) {
            Logger.error(this, "Could not add member to word class (" + clstype + "): " + text + "," + pron);
            return 2;
        }
        return 0;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean removeWordClassMember(String clstype, Word word) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "removeWordClassMember (Class " + clstype + "): native Elvis does not exist!");
            return false;
        }
        if (word == null) {
            Logger.error(this, "removeWordClassMember (Class " + clstype + "): word is null!");
            return false;
        }
        // Removal is keyed on the word text only; its pronunciation and part are not passed.
        return elvisRemoveClassMember(this.nativeHandle, clstype, word.getText());
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final int addExternalPronunciation(Word word) {
        if (word == null) {
            Logger.error(this, "addExternalPronunciation (): invalid word!");
            return 2;
        }
        if (this.nativeHandle == 0) {
            Logger.error(this, "addExternalPronunciation (" + word.toString() + "): native Elvis does not exist!");
            return 2;
        }
        // The flag is set before the native call, so a failed add still forces a rebuild on the
        // next recreateIfModified.
        this.modified = true;
        String text = word.getText();
        String pron = word.getPronunciation();
        int err = elvisAddExternalPronunciation(this.nativeHandle, text, pron);
        // Uses the same mapping as addWordClassMember: native 6 gives 1, other nonzero codes give
        // 2, and 0 gives 0.
        if (err == 6) {
            Logger.warn(this, "addExternalPronunciation (" + word.toString() + "): no pronunciation found.");
            return 1;
        }
        if (err != 0) {
            Logger.error(this, "addExternalPronunciation (" + word.toString() + "): native Elvis error.");
            return 2;
        }
        return 0;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final int addTransition(String connectionType, String itemId, String nextItemId, int grammarType) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "Error adding transitions to constraint (" + connectionType + "): " + itemId + "," + nextItemId + ": native Elvis does not exist.");
            // This method reports every failure, including a missing handle, as 1 rather than the
            // 2 used by the word methods.
            return 1;
        }
        // A null end stands for the constraint boundary; for example, addTransition(c, null, x, t)
        // adds the transition _CONSTRAINT_CLASS_START to x.
        if (itemId == null) {
            itemId = "_CONSTRAINT_CLASS_START";
        }
        if (nextItemId == null) {
            nextItemId = "_CONSTRAINT_CLASS_END";
        }
        int err = elvisAddTransition(this.nativeHandle, connectionType, itemId, nextItemId, grammarType);
        if (err != 0) {
            Logger.error(this, "Error adding transitions to constraint (" + connectionType + "): " + itemId + "," + nextItemId);
            return 1;
        }
        return 0;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean startRecognizing(List<String> constraint) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "Error starting recognize: native Elvis does not exist.");
            return false;
        }
        // An empty active list is rejected before the native call.
        if (constraint == null || constraint.isEmpty()) {
            Logger.error(this, "Error starting recognize: empty active constraint list.");
            return false;
        }
        String[] act_constraint = new String[constraint.size()];
        int i = 0;
        // Copies the list into an array for JNI; afterwards i equals the list size and is passed
        // as the count.
        for (String input : constraint) {
            act_constraint[i] = input;
            new StringBuilder("Constraint [").append(i).append("]: ").append(act_constraint[i]);
            i++;
        }
        // The trailing flag is always true from this method.
        int err = elvisStartRecognizing(this.nativeHandle, act_constraint, i, true);
        return err == 0;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean startWakeupMode(List<String> wakeup_phrase, boolean enable_alarm, int timeout, int max_num_adaps, int timeout_silence, int timeout_no_adap, int single_wakeup_timeout, boolean save_adaptation_in_verb) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "Error starting wakeup mode: native Elvis does not exist.");
            return false;
        }
        if (wakeup_phrase == null || wakeup_phrase.isEmpty()) {
            Logger.error(this, "Error starting wake-up: empty wake-up phrase list.");
            return false;
        }
        // Same list-to-array copy as startRecognizing; the count is not passed here, since the
        // native call takes only the array.
        String[] wakeup_phrases = new String[wakeup_phrase.size()];
        int i = 0;
        for (String input : wakeup_phrase) {
            wakeup_phrases[i] = input;
            new StringBuilder("Phrase [").append(i).append("]: ").append(wakeup_phrases[i]);
            i++;
        }
        // Cleared before starting so the new session's first result cannot chain onto the previous
        // session's wakeup.
        this.lastWakeupResult = null;
        // The option argument is a fixed -1; the other limits and timeouts are passed through
        // unchanged.
        int err = elvisStartWakeupMode(this.nativeHandle, enable_alarm, wakeup_phrases, -1, timeout, max_num_adaps, timeout_silence, timeout_no_adap, single_wakeup_timeout, save_adaptation_in_verb);
        return err == 0;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean stopRecognizing(boolean no_save_adap) {
        // Returns false without logging when there is no handle.
        if (this.nativeHandle != 0) {
            int err = elvisStopRecognizing(this.nativeHandle, no_save_adap);
            return err == 0;
        }
        return false;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final int stopWakeupMode(String languageLabel) {
        // With label car, language en and rate 16000, the adaptation file name is
        // caren16000.wuwadp.
        String adpFileName = languageLabel + this.language + this.sampleRate + ".wuwadp";
        if (this.nativeHandle != 0) {
            int res = elvisStopWakeupMode(this.nativeHandle, adpFileName);
            // Result 2 moves states below 2 to 2, state 3 to 4, and every other state, including
            // 2, 4 and 5, to 5.
            if (res == 2) {
                if (this.wakeupState < 2) {
                    this.wakeupState = 2;
                } else if (this.wakeupState == 3) {
                    this.wakeupState = 4;
                } else {
                    this.wakeupState = 5;
                }
            } else if (res == 0) {
                if (this.wakeupState == 2) {
                    this.wakeupState = 5;
                } else if (this.wakeupState == 3) {
                    this.wakeupState = 4;
                }
            } else if (res == 1) {
                if (this.wakeupState == 2) {
                    this.wakeupState = 5;
                } else if (this.wakeupState == 3) {
                    this.wakeupState = 4;
                }
            }
            // Any other native result leaves the state unchanged but is still returned.
            return res;
        }
        // Code 3 is also what the audio methods return when no handle exists.
        return 3;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean startEndpointing(int alarm_flag, int max_silence_time, boolean one_utt, String alarm_file) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "Error starting endpointing mode: native Elvis does not exist.");
            return false;
        }
        // All four arguments are passed through unchanged.
        int err = elvisStartEndpointing(this.nativeHandle, alarm_flag, max_silence_time, one_utt, alarm_file);
        return err == 0;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final int processEndpointingAudio(short[] input_frame) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "processEndpointingAudio: native Elvis does not exist.");
            // Returns 3 with no handle, 0 for a null frame without calling native code, and
            // otherwise the native result for the whole array length.
            return 3;
        }
        int res = 0;
        if (input_frame != null) {
            res = elvisProcessEndpointingAudio(this.nativeHandle, input_frame, input_frame.length);
        }
        return res;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean stopEndpointing() {
        // The short-circuit keeps elvisStopEndpointing from being called with a zero handle; both
        // cases return false.
        if (this.nativeHandle == 0 || elvisStopEndpointing(this.nativeHandle) != 0) {
            return false;
        }
        return true;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean startAdaptation(String phrase) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "Error starting adaptation: native Elvis does not exist.");
            return false;
        }
        // Null and empty phrases are rejected before the native call.
        if (phrase == null || phrase.length() == 0) {
            Logger.error(this, "Error starting adaptation: invalid phrase.");
            return false;
        }
        int err = elvisStartAdaptation(this.nativeHandle, phrase);
        return err == 0;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final ElvisAdaptationResult processAdaptation() {
        // Never returns null: with no handle the result holds false and a null log.
        boolean rc = false;
        String log = null;
        if (this.nativeHandle != 0) {
            int err = elvisProcessAdaptation(this.nativeHandle);
            if (err == 0) {
                rc = true;
            }
            // The misc log is fetched whether or not processing succeeded, so a failure still
            // carries any native diagnostics.
            log = getMiscLogging();
        }
        return new ElvisAdaptationResult(rc, log);
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean loadAdaptation2(String languageLabel, String id, boolean eliot) {
        // The id is appended directly as the suffix, so it must include any extension the file
        // has.
        String adpFileName = languageLabel + this.language + this.sampleRate + id;
        if (this.nativeHandle == 0) {
            Logger.error(this, "loadAdaptation(" + languageLabel + "): native Elvis does not exist.");
            return false;
        }
        // A missing adaptation file is not an error: the method returns true without loading
        // anything.
        if (this.fileManager.exists(adpFileName)) {
            // The adaptation name goes in the adaptation slot with a null grammar file, the
            // reverse of loadGrammar2.
            int err = elvisLoad(this.nativeHandle, null, adpFileName, eliot);
            if (err != 0) {
                Logger.error(this, "loadAdaptation (" + adpFileName + ") error loading Elvis with adaptation data: " + err);
                return false;
            }
            return true;
        }
        return true;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean endAdaptation(String languageLabel, boolean finalize) {
        // Uses a fixed .adp suffix, whereas loadAdaptation2 takes its suffix from the caller.
        String adpFileName = languageLabel + this.language + this.sampleRate + ".adp";
        if (this.nativeHandle != 0) {
            int err = elvisEndAdaptationSession(this.nativeHandle, adpFileName, finalize);
            return err == 0;
        }
        return false;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean clearAdaptation(String languageLabel, String id, boolean willBeAppendedTo) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "clearAdaptation: native Elvis does not exist!");
            return false;
        }
        // The engine is destroyed before the files are deleted and recreated afterwards, so the
        // new engine starts without the deleted adaptation data.
        elvisDestroy(this.nativeHandle);
        this.nativeHandle = 0L;
        if (!willBeAppendedTo) {
            // Without appending, only the one file named label, language, rate and id is deleted.
            this.fileManager.delete(languageLabel + this.language + this.sampleRate + id);
        } else {
            // When appending, every name findFiles returns for id is deleted, regardless of label,
            // language or rate.
            String[] files = this.fileManager.findFiles(id);
            if (files != null) {
                for (String f : files) {
                    this.fileManager.delete(f);
                }
            }
        }
        // Returns createElvis's result; if recreation fails, the handle stays zero and later calls
        // report that no engine exists.
        return createElvis(this.language, this.sampleRate, this.binFilePath);
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final int processAudio(short[] input_frame) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "processAudio: native Elvis does not exist.");
            return 3;
        }
        // Same contract as processEndpointingAudio: 3 with no handle, 0 for a null frame,
        // otherwise the native result.
        int res = 0;
        if (input_frame != null) {
            res = elvisProcessAudio(this.nativeHandle, input_frame, input_frame.length);
        }
        return res;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final int processWakeupAudio(short[] input_frame, long timestamp) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "processWakeupAudio: native Elvis does not exist.");
            return 3;
        }
        int res = 0;
        if (input_frame != null) {
            res = elvisProcessWakeupAudio(this.nativeHandle, input_frame, input_frame.length);
        }
        // State and timestamp are stored even for a null frame, which sets the state to 0, so
        // getWakeupResult then returns null.
        this.wakeupState = res;
        this.wakeupTimestamp = timestamp;
        return res;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final int getSoundLevel() {
        if (this.nativeHandle == 0) {
            Logger.error(this, "getSoundLevel: native Elvis does not exist.");
            // Returns -1 when no handle exists; otherwise the native level is returned as is.
            return -1;
        }
        return elvisGetSoundLevel(this.nativeHandle);
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final ElvisResult getResult(Grammar grammar) {
        ElvisResult result;
        if (this.nativeHandle == 0) {
            Logger.error(this, "getResult: native Elvis does not exist.");
            return null;
        }
        // The choice count and gate confidence are both read before any entries are fetched.
        int nbestCount = elvisGetChoiceCount(this.nativeHandle);
        int confidence = elvisGetGateConfidence(this.nativeHandle);
        ElvisNbestList list = null;
        // A negative count is logged and, like zero, leaves list null, so the method returns null.
        if (nbestCount < 0) {
            Logger.error(this, "getResult: error retrieving choices.");
        } else if (nbestCount != 0 && nbestCount > 0) {
            new StringBuilder("getResult: ").append(nbestCount).append(" choices.");
            List<NbestEntryJni> list_nbest_entries = new ArrayList<>(nbestCount);
            int i = 0;
            while (true) {
                if (i >= nbestCount) {
                    break;
                }
                // Entries are gathered until the first native failure; the list is filled by the
                // native call, so the entries converted below are those it added, not necessarily
                // i of them.
                int err = elvisGetChoiceListEntry(this.nativeHandle, i, list_nbest_entries);
                if (err == 0) {
                    i++;
                } else {
                    Logger.error(this, "elvis result error.");
                    break;
                }
            }
            List<ElvisNbestList.Entry> entries = new ArrayList<>(nbestCount);
            for (int j = 0; j < list_nbest_entries.size(); j++) {
                // Each raw entry is converted against the given grammar into the entry type used
                // by ElvisNbestList.
                entries.add(list_nbest_entries.get(j).createRealEntry(grammar));
            }
            list = new ElvisNbestList(entries);
        }
        // Also covers the case where the first entry fetch failed and no entries were collected.
        if (list == null || list.isEmpty()) {
            Logger.warn(this, "No nbest results.");
            result = null;
        } else {
            // Ordinary recognition has no wakeup times, so all four timestamps are marked
            // unavailable and the status is NO_COMMAND before filtering.
            ElvisResult unfiltered = new ElvisResult(list, confidence, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, ElvisResult.WakeupStatus.NO_COMMAND, getMiscLogging());
            DefaultResultFilter filter = new DefaultResultFilter();
            // The filter's return value is what the caller receives, not the unfiltered result.
            result = filter.applyFilter(unfiltered);
        }
        return result;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final ElvisResult getWakeupResult(boolean sendFollowup) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "getWakeupResult: native Elvis does not exist.");
            return null;
        }
        ElvisResult result = null;
        // Converts native sample counts at the engine's sample rate into durations, which are then
        // subtracted from the last frame's timestamp.
        AudioType converter = new AudioType(AudioType.Encoding.PCM_16, this.sampleRate);
        switch (this.wakeupState) {
            // State 2 is a new wakeup detection; for example, with wakeupTimestamp 10000 and a
            // duration of 500 for the start offset, the start becomes 9500.
            case 2:
                int wakeup_start_time = elvisGetWakeupStartTime(this.nativeHandle, false);
                int wakeup_end_time = elvisGetWakeupEndTime(this.nativeHandle, false);
                List<NbestEntryJni> list_nbest_entries = new ArrayList<>(1);
                int err = elvisGetWakeupEntry(this.nativeHandle, list_nbest_entries);
                // An error or an empty entry list leaves result null, which also clears
                // lastWakeupResult below.
                if (err == 0 && !list_nbest_entries.isEmpty()) {
                    long wakeup_start_time_ms = ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE;
                    if (wakeup_start_time != -1) {
                        long lag = converter.getDuration(wakeup_start_time);
                        wakeup_start_time_ms = this.wakeupTimestamp - lag;
                    } else {
                        Logger.error(this, "getWakeupResult: error retrieving wake-up start time.");
                    }
                    long wakeup_end_time_ms = ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE;
                    if (wakeup_end_time != -1) {
                        long lag = converter.getDuration(wakeup_end_time);
                        wakeup_end_time_ms = this.wakeupTimestamp - lag;
                    } else {
                        Logger.error(this, "getWakeupResult: error retrieving wake-up end time.");
                    }
                    // Only the first entry is used, converted with a null grammar since wakeup
                    // phrases are not tied to one.
                    ElvisNbestList list = new ElvisNbestList(list_nbest_entries.get(0).createRealEntry(null));
                    // sendFollowup chooses MAYBE_COMMAND over NO_COMMAND; gate confidence and
                    // command times are unavailable at this stage.
                    result = new ElvisResult(list, ElvisResult.GATE_CONFIDENCE_UNAVAILABLE, wakeup_start_time_ms, wakeup_end_time_ms, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, sendFollowup ? ElvisResult.WakeupStatus.MAYBE_COMMAND : ElvisResult.WakeupStatus.NO_COMMAND, getMiscLogging());
                    break;
                } else {
                    Logger.error(this, "elvis result error.");
                    break;
                }
            // State 3 adds the command start time to the previous result; without one, the result
            // stays null.
            case 3:
                if (this.lastWakeupResult != null) {
                    int command_start_time = elvisGetWakeupStartTime(this.nativeHandle, true);
                    long command_start_time_ms = ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE;
                    // A -1 offset from native code leaves the command start marked unavailable.
                    if (command_start_time != -1) {
                        long lag = converter.getDuration(command_start_time);
                        command_start_time_ms = this.wakeupTimestamp - lag;
                    } else {
                        Logger.error(this, "getWakeupResult: error retrieving wake-up command start time.");
                    }
                    result = new ElvisResult(this.lastWakeupResult.getChoiceList(), this.lastWakeupResult.getGateConfidence(), this.lastWakeupResult.getWakeupStartTimestamp(), this.lastWakeupResult.getWakeupEndTimestamp(), command_start_time_ms, ElvisResult.WAKEUP_TIMESTAMP_UNAVAILABLE, ElvisResult.WakeupStatus.COMMAND_STARTED, getMiscLogging());
                    break;
                }
                break;
            case 4:
                if (this.lastWakeupResult != null) {
                    int command_end_time = elvisGetWakeupEndTime(this.nativeHandle, true);
                    // Unlike the start times, an unreadable command end defaults to the frame
                    // timestamp itself, not to the unavailable marker.
                    long command_end_time_ms = this.wakeupTimestamp;
                    if (command_end_time != -1) {
                        long lag = converter.getDuration(command_end_time);
                        command_end_time_ms = this.wakeupTimestamp - lag;
                    }
                    result = new ElvisResult(this.lastWakeupResult.getChoiceList(), this.lastWakeupResult.getGateConfidence(), this.lastWakeupResult.getWakeupStartTimestamp(), this.lastWakeupResult.getWakeupEndTimestamp(), this.lastWakeupResult.getWakeupCommandStartTimestamp(), command_end_time_ms, ElvisResult.WakeupStatus.COMMAND_ENDED, getMiscLogging());
                    break;
                }
                break;
            // State 5 repeats the previous result's times with status NO_COMMAND, closing the
            // chain.
            case 5:
                if (this.lastWakeupResult != null) {
                    result = new ElvisResult(this.lastWakeupResult.getChoiceList(), this.lastWakeupResult.getGateConfidence(), this.lastWakeupResult.getWakeupStartTimestamp(), this.lastWakeupResult.getWakeupEndTimestamp(), this.lastWakeupResult.getWakeupCommandStartTimestamp(), this.lastWakeupResult.getWakeupCommandEndTimestamp(), ElvisResult.WakeupStatus.NO_COMMAND, getMiscLogging());
                    break;
                }
                break;
        }
        // Every call replaces the stored result, so a null result, including for states outside 2
        // to 5, stops states 3 to 5 from producing anything until state 2 yields a new one.
        this.lastWakeupResult = result;
        return this.lastWakeupResult;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean checkWakeupPhrase(String phrase) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "Error checking wakeup phrase: native Elvis does not exist.");
            return false;
        }
        // The native answer is returned unchanged; false also means no handle exists.
        return elvisCheckWakeupPhrase(this.nativeHandle, phrase);
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final void releaseUnusedMemory() {
        if (this.nativeHandle == 0) {
            Logger.error(this, "Error releasing unused memory: native Elvis does not exist.");
        } else {
            // The native return value is discarded.
            elvisReleaseUnusedMemory(this.nativeHandle);
        }
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final void enableVerboseLogging(boolean flag) {
        // No handle check is needed, since the native method takes only the flag.
        elvisEnableVerboseLogging(flag);
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean enableRecognitionLogging(String id, int gen_n_best, String bin_file_name) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "Error enabling recognition logging: native Elvis does not exist.");
            return false;
        }
        // Only a native result of 0 counts as success.
        int err = elvisEnableRecognitionLogging(this.nativeHandle, id, gen_n_best, bin_file_name);
        return err == 0;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final int getRecognitionLoggingStatus() {
        if (this.nativeHandle == 0) {
            Logger.error(this, "Error getting logging status: native Elvis does not exist.");
            // Returns the recognizer's error constant when there is no handle; otherwise the
            // native status is returned unchanged.
            return ElvisRecognizer.Logging.LOGGING_ERROR;
        }
        return elvisGetRecognitionLoggingStatus(this.nativeHandle);
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean exportLogFiles(String destinationfolder, String savedfile) {
        String src_psa_file = savedfile + "elvisdump.psa";
        // With folder /tmp/out and savedfile run1_, the source run1_elvisdump.psa is copied to
        // /tmp/out/run1_elvisdump.psa.
        String dest_psa_file = destinationfolder + File.separator + src_psa_file;
        String src_rpr_file = savedfile + "elvisdump.rpr";
        String dest_rpr_file = destinationfolder + File.separator + src_rpr_file;
        String src_utt_file = savedfile + "elvisdump.utt";
        String dest_utt_file = destinationfolder + File.separator + src_utt_file;
        String src_sph_file = savedfile + "elvisdump.sph";
        String dest_sph_file = destinationfolder + File.separator + src_sph_file;
        File destination = new File(destinationfolder);
        if (!destination.exists()) {
            // mkdir creates only the last directory level, so a missing parent directory makes
            // this fail.
            if (!destination.mkdir()) {
                Logger.error(this, "Destination folder cannot be created.");
                return false;
            }
        } else if (!destination.isDirectory()) {
            Logger.error(this, "Destination folder is not a valid directory.");
            return false;
        }
        // The four copies run in order psa, rpr, utt, sph and stop at the first failure; files
        // already copied stay in place.
        boolean ret = copyFile(src_psa_file, dest_psa_file);
        if (ret) {
            ret = copyFile(src_rpr_file, dest_rpr_file);
        }
        if (ret) {
            ret = copyFile(src_utt_file, dest_utt_file);
        }
        if (ret) {
            return copyFile(src_sph_file, dest_sph_file);
        }
        return ret;
    }

    private boolean copyFile(String source, String dest) {
        // The source is read through the file manager, while the destination is an ordinary File
        // path.
        FileInputStream sourceFile = this.fileManager.openFileForReading(source);
        if (sourceFile == null) {
            Logger.error(this, "Unable to read file:" + source);
            return false;
        }
        File destinationFile = new File(dest);
        FileOutputStream destinationStream = null;
        try {
            // An existing destination is deleted and created anew; each early return closes the
            // source first.
            if (destinationFile.exists() && !destinationFile.delete()) {
                Logger.error(this, "Can't delete file: " + dest);
                sourceFile.close();
                return false;
            }
            if (!destinationFile.createNewFile()) {
                Logger.error(this, "Could not create log output file:" + dest);
                sourceFile.close();
                return false;
            }
            destinationStream = new FileOutputStream(destinationFile);
            // Copies in 1024-byte chunks; read returns -1 at end of stream, and only the bytes
            // actually read are written.
            byte[] buffer = new byte[1024];
            while (true) {
                int read = sourceFile.read(buffer);
                if (read < 0) {
                    break;
                }
                destinationStream.write(buffer, 0, read);
            }
            sourceFile.close();
            // already closed; keeps the error path from closing it again
            sourceFile = null;
            // If this close throws, the catch closes the destination stream once more, but not the
            // source, which is already null.
            destinationStream.close();
            return true;
        } catch (IOException e) {
            Logger.error(this, "Error copying file:" + e.toString());
            if (sourceFile != null) {
                try {
                    sourceFile.close();
                } catch (IOException e2) {
                    Logger.error(this, "Error closing file:" + e2.toString());
                }
            }
            if (destinationStream != null) {
                try {
                    destinationStream.close();
                } catch (IOException e3) {
                    Logger.error(this, "Error closing file:" + e3.toString());
                }
            }
            return false;
        }
    }

    private String getMiscLogging() {
        String rc = null;
        // No handle check is made here; each caller shown checks the handle before calling this.
        int sz = elvisGetMiscLoggingSize(this.nativeHandle);
        if (sz > 0) {
            byte[] buf = new byte[sz];
            Arrays.fill(buf, (byte) 0);
            // The buffer is filled by native code, and only a result of 0 leads to decoding;
            // otherwise the method returns null, as it does when the size is 0 or less.
            if (elvisGetMiscLogging(this.nativeHandle, buf) == 0) {
                try {
                    int i = 0;
                    // Text stops at the first zero byte; for example, a size of 8 holding the
                    // bytes for ok followed by zeros gives i equal to 2 and the string ok.
                    while (i < buf.length && buf[i] != 0) {
                        i++;
                    }
                    rc = new String(buf, 0, i, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.logException(this, "Unable to get ELVIS misc. logging.", e);
                }
            }
        }
        return rc;
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final boolean logMiscInfo(String tag, String data) {
        // Both arguments pass the checker before native code; unlike most methods here, no handle
        // check is made and the current handle value is passed as is.
        Checker.checkArg("tag", tag);
        Checker.checkArg("data", data);
        return elvisLogMiscInfo(this.nativeHandle, tag, data);
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final int[] createBlob(List<String> phrases, int silence_before_words, int silence_before_alarm, int silence_after_alarm, boolean full_bargein, int num_prondrop_tries) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "createBlob: native Elvis does not exist.");
            return null;
        }
        // A null or empty phrase list returns null without calling native code.
        if (phrases == null || phrases.isEmpty()) {
            Logger.error(this, "createBlob: empty phrase list.");
            return null;
        }
        String[] phrase_list = new String[phrases.size()];
        int i = 0;
        for (String input : phrases) {
            phrase_list[i] = input;
            new StringBuilder("Phrase [").append(i).append("]: ").append(phrase_list[i]);
            i++;
        }
        // The boolean full_bargein is passed to JNI as the int 1 or 0.
        return elvisCreateBlob(this.nativeHandle, phrase_list, silence_before_words, silence_before_alarm, silence_after_alarm, full_bargein ? 1 : 0, num_prondrop_tries);
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final int setTargetCPU(String targetCPU) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "setTargetCPU: native Elvis does not exist.");
            // Returns -1 when no handle exists; this method, forgetBlob and evaluateWakeupPhrase
            // all use -1 for that case.
            return -1;
        }
        return elvisSetTargetCPU(this.nativeHandle, targetCPU);
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final int forgetBlob() {
        if (this.nativeHandle == 0) {
            Logger.error(this, "forgetBlob: native Elvis does not exist.");
            return -1;
        }
        return elvisForgetBlob(this.nativeHandle);
    }

    @Override // com.ixnotec.dragon.toolkit.elvis.ElvisEngine
    public final int evaluateWakeupPhrase(String wakeupoption) {
        if (this.nativeHandle == 0) {
            Logger.error(this, "evaluateWakeupPhrase: native Elvis does not exist.");
            return -1;
        }
        return elvisEvaluateWakeupPhrase(this.nativeHandle, wakeupoption);
    }

    /**
     * Every native method below except elvisCreate and elvisEnableVerboseLogging takes the handle
     * from elvisCreate as its first argument.
     */
    public native int elvisAddClassMember(long handle, String className, String text, String pronunciation, int part, boolean isValid, int limit);

    public native int elvisAddConstraint(long handle, String name, int type, int numTransitions, boolean exclusive, boolean dontRegisterDefaultClass);

    public native int elvisAddExternalPronunciation(long handle, String text, String pronunciation);

    public native int elvisAddTransition(long handle, String constraint, String from, String to, int type);

    public native int elvisAddWordClass(long handle, String id, int type, boolean dontRegisterClass);

    public native boolean elvisCheckWakeupPhrase(long handle, String phrase);

    public native int elvisClearGrammar(long handle);

    /**
     * createElvis treats a zero return as failure to create the engine.
     */
    public native long elvisCreate(FileManager fileManager, String binFile, String language, int sampleRate);

    public native int[] elvisCreateBlob(long handle, String[] phrases, int silenceBeforeWords, int silenceBeforeAlarm, int silenceAfterAlarm, int fullBargein, int numPronDropTries);

    public native int elvisDeleteConstraint(long handle, String name);

    public native void elvisDestroy(long handle);

    public native int elvisEnableRecognitionLogging(long handle, String id, int genNBest, String binFileName);

    public native void elvisEnableVerboseLogging(boolean enable);

    public native int elvisEndAdaptationSession(long handle, String fileName, boolean finalize);

    public native int elvisEvaluateWakeupPhrase(long handle, String phrase);

    public native int elvisForgetBlob(long handle);

    public native int elvisGetChoiceCount(long handle);

    /**
     * Fills the caller's list; getResult converts whatever entries end up in it.
     */
    public native int elvisGetChoiceListEntry(long handle, int index, List<NbestEntryJni> entries);

    public native int elvisGetGateConfidence(long handle);

    /**
     * The buffer is sized from elvisGetMiscLoggingSize, and a return of 0 means it was filled.
     */
    public native int elvisGetMiscLogging(long handle, byte[] buffer);

    public native int elvisGetMiscLoggingSize(long handle);

    public native int elvisGetRecognitionLoggingStatus(long handle);

    public native int elvisGetSoundLevel(long handle);

    public native int elvisGetWakeupEndTime(long handle, boolean command);

    public native int elvisGetWakeupEntry(long handle, List<NbestEntryJni> entries);

    public native int elvisGetWakeupStartTime(long handle, boolean command);

    /**
     * The callers here pass exactly one of the grammar and adaptation names, leaving the other
     * null.
     */
    public native int elvisLoad(long handle, String grammarFile, String adaptationFile, boolean eliot);

    public native boolean elvisLogMiscInfo(long handle, String tag, String data);

    public native int elvisProcessAdaptation(long handle);

    public native int elvisProcessAudio(long handle, short[] samples, int length);

    public native int elvisProcessEndpointingAudio(long handle, short[] samples, int length);

    public native int elvisProcessWakeupAudio(long handle, short[] samples, int length);

    public native int elvisReleaseUnusedMemory(long handle);

    public native boolean elvisRemoveClassMember(long handle, String className, String text);

    public native int elvisSave(long handle, String fileName);

    public native int elvisSetTargetCPU(long handle, String targetCPU);

    public native int elvisStartAdaptation(long handle, String phrase);

    public native int elvisStartEndpointing(long handle, int alarmFlag, int maxSilenceTime, boolean oneUtt, String alarmFile);

    public native int elvisStartRecognizing(long handle, String[] constraints, int count, boolean flag);

    public native int elvisStartWakeupMode(long handle, boolean enableAlarm, String[] phrases, int option, int timeout, int maxNumAdaps, int timeoutSilence, int timeoutNoAdap, int singleWakeupTimeout, boolean saveAdaptationInVerb);

    public native int elvisStopEndpointing(long handle);

    public native int elvisStopRecognizing(long handle, boolean noSaveAdap);

    /**
     * stopWakeupMode interprets the results 0, 1 and 2 to update the wakeup state.
     */
    public native int elvisStopWakeupMode(long handle, String fileName);
}
