/*
 * Acts as the singleton front end of a voice dialog client on Android. It owns the connection
 * state machine, one busy flag that lets only one speech, recording, text or vocabulary request
 * run at a time, and the prompt player, recorder and wakeup-word helpers tied to the current
 * session. Each public request builds a deferred, chains it through the Observer, checks the
 * connection state and the busy flag, and returns either its request id or one of the negative
 * error codes. For state and busy errors it first rejects the chained deferred. Recognized speech
 * flows from a RecognitionRequest into a RecognitionDeferred and is then sent as text to the
 * dialog engine, and the final Interpretation joins both results. Mutating methods lock the static
 * instance, initialize must succeed once before connect, and connect must reach CONNECTED before
 * prompts, recognition or recording are accepted.
 */
package com.ixnotec.nina.mobile;

import NinaCore.AudioCollection;
import NinaCore.AudioRecorder;
import NinaCore.DebugMode;
import NinaCore.DeferredCallback;
import NinaCore.DeviceInfo;
import NinaCore.DialogEngineClient;
import NinaCore.EventDispatcher;
import NinaCore.IntegrityChecker;
import NinaCore.Logger;
import NinaCore.PromptPlayer;
import NinaCore.PromptType;
import NinaCore.RecognitionRequest;
import NinaCore.RequestDeferred;
import NinaCore.ResourcePrompt;
import NinaCore.Session;
import NinaCore.TtsPrompt;
import NinaCore.WakeupWordDetector;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.ixnotec.nina.mobile.listeners.Connect;
import com.ixnotec.nina.mobile.listeners.ConnectError;
import com.ixnotec.nina.mobile.listeners.ConnectionLost;
import com.ixnotec.nina.mobile.listeners.Disconnect;
import com.ixnotec.nina.mobile.listeners.DisconnectError;
import com.ixnotec.nina.mobile.listeners.DynamicVocabularyError;
import com.ixnotec.nina.mobile.listeners.DynamicVocabularySet;
import com.ixnotec.nina.mobile.listeners.Interpretation;
import com.ixnotec.nina.mobile.listeners.InterpretationError;
import com.ixnotec.nina.mobile.listeners.PlaybackError;
import com.ixnotec.nina.mobile.listeners.PlaybackStopped;
import com.ixnotec.nina.mobile.listeners.RecordingError;
import com.ixnotec.nina.ssml.SsmlBuilder;
import com.ixnotec.nina.ssml.SsmlObject;
import com.ixnotec.nina.ssml.SsmlVoice;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class NinaMobileController {

    /**
     * Negative codes are returned in place of a request id. The null and empty codes, -5 and -6,
     * come from sendTextToDialogEngine and setDynamicVocabularies when their input is null or an
     * empty array.
     */
    public static final long ERROR_NULL_TEXT = -5;
    public static final long ERROR_EMPTY_TEXT = -6;

    /**
     * There is one code for each ConnectionState that forbids a request. For example, playPrompt
     * called during CONNECTING_ATTEMPT rejects its deferred and returns -2.
     */
    public static final long ERROR_STATE_CONNECTED = -1;
    public static final long ERROR_STATE_CONNECTING_ATTEMPT = -2;
    public static final long ERROR_STATE_DISCONNECTING_ATTEMPT = -3;
    public static final long ERROR_STATE_DISCONNECTED = -4;

    /**
     * ERROR_CONTROLLER_IS_BUSY (-14) is what listening, text, recording and wakeup-word requests
     * return while the busy flag is set. setDynamicVocabularies reports the same condition as
     * ERROR_INTERPRETATION_IN_PROGRESS (-12).
     */
    public static final long ERROR = -10;
    public static final long ERROR_NETWORK_SEND = -9;
    public static final long ERROR_INVALID_REQUEST = -13;
    public static final long ERROR_INTERPRETATION_IN_PROGRESS = -12;
    public static final long ERROR_CONTROLLER_IS_BUSY = -14; // another request is in progress
    public static final long ERROR_RECORD = -15;
    public static final long ERROR_RECORD_AUDIO_PERMISSION_DENIED = -16;
    public static final long ERROR_FEATURE_NOT_CONFIGURED = -17;

    /**
     * Only checkInstallationIntegrity reads this enum. Each WAKEUP_WORD passed there adds one more
     * key to the integrity bundle.
     */
    public static enum ControllerFeature {
        WAKEUP_WORD
    };

    /**
     * The static initializer sets this field once. The same object is the lock of every
     * synchronized block in the class, so those blocks rely on it being non-null.
     */
    private static NinaMobileController instance;

    public static NinaMobileController getInstance() {
        return instance;
    }

    /**
     * Collects the constructor calls the controller makes for settings, device info, sessions,
     * deferreds, requests and recorders, so all creation of these objects goes through one place.
     */
    static class ControllerFactory {
        public NinaSettings createSettings() {
            return new NinaSettings();
        }
        
        public DeviceInfo createDeviceInfo(Context context) {
            return new DeviceInfo(context);
        }

        public Session createSession() {
            return new Session();
        }

        public ConnectDeferred createConnectDeferred() {
            return new ConnectDeferred();
        }

        public RecognitionRequest createInterpretationRequest(RequestDeferred<Interpretation, InterpretationError, Object> deferred, EndpointingValues endpointingValues) {
            // The session is read from the singleton at call time, so the request is bound to
            // whichever session is current when listening starts. Listening only starts in
            // CONNECTED.
            return new RecognitionRequest(NinaMobileController.getInstance().getSession(), deferred, endpointingValues);
        }

        public AudioRecorder createRecorder(RequestDeferred<AudioCollection.Result, RecordingError, Object> deferred, int recorderTimeoutMS, int startOfSpeechTimeoutMS, boolean isEndpointingEnabled, EndpointingValues endpointingValues) {
            return new AudioRecorder(deferred, recorderTimeoutMS, startOfSpeechTimeoutMS, isEndpointingEnabled, endpointingValues);
        }

        public RecognitionDeferred createRecognitionDeferred() {
            return new RecognitionDeferred();
        }

        public BusyFlagDeferred<Interpretation, InterpretationError> createInterpretationPromise(long requestId) {
            // Built as a BusyFlagDeferred, so settling the interpretation releases the
            // controller's busy flag. It gets the recognition deferred's request id so both report
            // the same id.
            return new BusyFlagDeferred<Interpretation, InterpretationError>(requestId);
        }

        public BusyFlagDeferred<DynamicVocabularySet, DynamicVocabularyError> createDynamicVocabularyPromise(long requestId) {
            return new BusyFlagDeferred<DynamicVocabularySet, DynamicVocabularyError>(requestId);
        }

        public RequestDeferred<DynamicVocabularySet, DynamicVocabularyError, Object> createDynamicVocabularyDeferred() {
            return new DynamicVocabularyDeferred();
        }

        public RequestDeferred<Interpretation, InterpretationError, Object> createInterpretationDeferred(long requestId) {
            return new RequestDeferred<Interpretation, InterpretationError, Object>(requestId);
        }

        public RequestDeferred<AudioCollection.Result, RecordingError, Object> createRecordingDeferred() {
            // No request id is passed here. The recording request id is whatever this deferred
            // assigns itself, and startRecordingAudio returns that id.
            return new BusyFlagDeferred<AudioCollection.Result, RecordingError>();
        }
    }

    /**
     * Transitions: connect moves DISCONNECTED to CONNECTING_ATTEMPT, and only
     * ConnectDeferred.resolveConnect moves on to CONNECTED. disconnect and
     * waitForControllerRelease set DISCONNECTING_ATTEMPT, and cleanupAfterDisconnect returns to
     * DISCONNECTED.
     */
    public static enum ConnectionState {
        CONNECTED, DISCONNECTED, CONNECTING_ATTEMPT, DISCONNECTING_ATTEMPT
    }

    static {
        // instance is assigned only after the constructor returns. During construction it is still
        // null, so the constructor must not synchronize on it, which would throw
        // NullPointerException.
        Logger.debug("NinaMobile", "Debug mode: " + DebugMode.isEnabled());
        instance = new NinaMobileController();
    }

    /**
     * Declared before settings because field initializers run in text order and settings is
     * created through factory. Swapping the two lines would make createSettings run on a null
     * factory.
     */
    private ControllerFactory factory = new ControllerFactory();
    private final NinaSettings settings = factory.createSettings();
    /**
     * Holds the deferred of the latest connect attempt. disconnect attaches its completion to this
     * deferred, and the states it accepts, CONNECTED and CONNECTING_ATTEMPT, are reachable only
     * after connect has set it.
     */
    private ConnectDeferred connectDeferred;
    private final Observer observer = new Observer();
    private final EventDispatcher eventDispatcher;
    private final DialogEngineClient dialogEngineClient;
    private Session session;
    /**
     * Package-visible. The first playPrompt in CONNECTED creates it lazily, and
     * cleanupAfterDisconnect releases it and sets it back to null.
     */
    PromptPlayer promptPlayer;
    private AudioRecorder audioRecorder;
    private Context context;
    private NinaServerConfiguration serverConfiguration;
    private DeviceInfo deviceInfo;
    private RecognitionRequest interpretationRequest;
    /**
     * Set true as the last step of a successful initialize and read under the instance lock. An
     * exception during initialize leaves it false, so the call may be repeated.
     */
    boolean initialized = false;
    private WakeupWordDetector wakeupWordDetector = null;

    /**
     * volatile so readers that take no lock, such as cancelListening and getConnectionState, see
     * the latest value written under the lock.
     */
    private volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;

    /**
     * flag for busy recognition, recording or text requests.
     */
    private volatile boolean controllerBusy = false;
    /**
     * Holds a thread that waits for prompt playback to end before starting the wakeup detector.
     * The field is null when no start is pending, and the thread itself clears it just before it
     * starts listening.
     */
    private WakeupThread wakeupThread = null;

    private NinaMobileController() {
        // The dispatchers are set up here without locking, because instance is still null while
        // this constructor runs.
        observer.initDispatchers();
        eventDispatcher = new EventDispatcher();
        dialogEngineClient = new DialogEngineClient();
        setConnectionState(ConnectionState.DISCONNECTED);
    }

    /**
     * Check that the given validation condition is false. Throw
     * {@link InvalidConfigurationException} if true. Used by initialize(..)
     * to check configuration.
     * 
     * @param condition
     *            must be false, or we throw exception.
     * @param message
     *            for thrown exception.
     * @throws InvalidConfigurationException
     *             if condition == true.
     */
    private void failIf(boolean condition, String message) {
        // Throws an unchecked InvalidConfigurationException, so a failed check aborts initialize
        // before any controller field is assigned.
        if (condition) {
            throw new InvalidConfigurationException(message);
        }
    }

    private void requireNonEmpty(String string, String message) {
        // The null check comes first. failIf throws on it, so isEmpty is never reached for null.
        // For example, a null gateway id fails with "Gateway Id must not be null".
        failIf((string == null), message + " must not be null");
        failIf(string.isEmpty(), message + " must not be empty");
    }

    private void requireNonEmptyBytes(byte[] bytes, String message) {
        // Same pattern as requireNonEmpty for byte arrays: null fails first, then a zero-length
        // array fails.
        failIf((bytes == null), message + " must not be null");
        failIf((bytes.length == 0), message + " must not be empty");
    }

    private void requirePortRange(int port, String message) {
        // Both bounds are inclusive. 0 and 65535 pass, while -1 and 65536 fail with the same range
        // message.
        failIf(port < 0, message + " must be in the range [ 0, 65535 ]");
        failIf(65535 < port, message + " must be in the range [ 0, 65535 ]");
    }

    /**
     * Throw exception if configurationValue is mis-configured (null, empty,
     * out of range, etc)
     * 
     * @param configurationValue
     * @throws InvalidConfigurationException
     */
    private void validateConfiguration(NinaServerConfiguration configurationValue, boolean validateCommonNames) {
        // Checks run in this order and the first failure throws, so the message names only the
        // first bad value.
        requireNonEmpty(configurationValue.getGatewayId(), "Gateway Id");
        requireNonEmpty(configurationValue.getGatewayKey(), "Gateway Key");
        requireNonEmpty(configurationValue.getGatewayAddress(), "Gateway Address");
        requirePortRange(configurationValue.getGatewayPort(), "Gateway Port");
        // initialize passes validateCommonNames as true. Company name, application name and
        // version are then required only when meta info is not required at connect, because in
        // that case connect checks the same three fields in the meta info response instead.
        if (!validateCommonNames || !configurationValue.getDialogEngineMetaInfoRequiredWhenConnecting()) {
            requireNonEmpty(configurationValue.getCompanyName(), "Company Name");
            requireNonEmpty(configurationValue.getApplicationName(), "Application Name");
            requireNonEmpty(configurationValue.getApplicationVersion(), "Application Version");
        }
        requireNonEmpty(configurationValue.getServerApplicationName(), "Server Application Name");
        requireNonEmpty(configurationValue.getTtsDefaultLocale(), "TTS Default Locale");
        // "".equals accepts null. A null pinning common name or certificate therefore passes, and
        // only the empty string is rejected.
        if ("".equals(configurationValue.getSslPinningCertificateCommonName())) {
            throw new InvalidConfigurationException(
                    "getSslPinningCertificateCommonName() returned invalid value \"\"");
        }

        if ("".equals(configurationValue.getSslPinningCertificateDataBase64())) {
            throw new InvalidConfigurationException(
                    "getSslPinningCertificateDataBase64() returned invalid value \"\"");
        }
        // A null vocabulary import format is rejected here, at initialize, rather than when
        // vocabularies are sent.
        if (configurationValue
                .getDynamicVocabularyImportFormat() == null) {
            throw new InvalidConfigurationException(
                    "getDynamicVocabularyImportFormat() returned invalid value null.");
        }
    }

    /**
     * Use this method to initialize the Controller without providing server
     * configuration.
     * 
     * @param context
     * @param dialogEngineConfiguration
     */
    public void initialize(
            Context context,
            DialogEngineConfiguration dialogEngineConfiguration) {
        // This overload keeps serverConfiguration null. A later connect then throws
        // IllegalStateException, and setDynamicVocabularies stores vocabularies only locally.
        // Every check comes before any assignment, so a failed call leaves the controller
        // uninitialized.
        synchronized (NinaMobileController.instance) {
            if (initialized) {
                throw new IllegalStateException(
                        "The Nina Mobile Controller is already initialized.");
            }
            if (context == null) {
                throw new IllegalArgumentException(
                        "The context must not be null.");
            }

            if (dialogEngineConfiguration == null) {
                throw new IllegalArgumentException(
                        "The DialogEngineConfiguration must not be null.");
            }
            // Only DIRECT mode needs a URL. Other connection modes pass with a null URL.
            if (DialogEngineConfiguration.ConnectionMode.DIRECT == dialogEngineConfiguration
                    .getConnectionMode()
                    && dialogEngineConfiguration.getUrl() == null) {
                throw new IllegalArgumentException(
                        "The DialogEngineConfiguration is invalid (null URL).");
            }

            // prompt player initialized on demand
            this.context = context.getApplicationContext();
            // Device info is built from the application context stored just above, not from the
            // caller's context.
            deviceInfo = factory.createDeviceInfo(this.context);
            serverConfiguration = null;

            // i.e. init dispatch threads
            eventDispatcher.start();
            // The dispatcher threads are started before the client is configured and before
            // initialized becomes true, so later enqueue calls find them running.
            dialogEngineClient.configure(dialogEngineConfiguration);
            // Set last, so any exception thrown above leaves the controller uninitialized.
            initialized = true;
        }
    }

    /**
     * Use this method to initialize the Controller with server configuration.
     * 
     * @param context
     * @param serverConfiguration
     * @param dialogEngineConfiguration
     */
    public void initialize(
            Context context,
            NinaServerConfiguration serverConfiguration,
            DialogEngineConfiguration dialogEngineConfiguration) {
        // Runs the same checks as the other overload, then validateConfiguration, then sets the
        // SSML defaults. None of these steps assign controller fields, so any failure leaves it
        // uninitialized and retryable.
        synchronized (NinaMobileController.instance) {
            if (initialized) {
                throw new IllegalStateException(
                        "The Nina Mobile Controller is already initialized.");
            }
            if (context == null) {
                throw new IllegalArgumentException(
                        "The context must not be null");
            }
            if (serverConfiguration == null) {
                throw new IllegalArgumentException(
                        "serverConfiguration must not be null");
            }
            if (dialogEngineConfiguration == null) {
                throw new IllegalArgumentException(
                        "The DialogEngineConfiguration must not be null.");
            }
            if (DialogEngineConfiguration.ConnectionMode.DIRECT == dialogEngineConfiguration
                    .getConnectionMode()
                    && dialogEngineConfiguration.getUrl() == null) {
                throw new IllegalArgumentException(
                        "The DialogEngineConfiguration is invalid (null URL).");
            }
            // give the user some feedback if something is not
            // configured right
            // with the app
            validateConfiguration(serverConfiguration, true);
            try {
                SsmlBuilder.setDefaultLanguage(serverConfiguration.getTtsDefaultLocale());
            }
            catch (IllegalArgumentException ex) {
                // A locale that SsmlBuilder rejects is reported as InvalidConfigurationException,
                // matching the other configuration failures, rather than as
                // IllegalArgumentException.
                throw new InvalidConfigurationException("TTS Default Locale is invalid");
            }
            String ttsVoice = serverConfiguration.getTtsDefaultVoice();
            // The default voice is set only when one is configured. A null voice leaves
            // SsmlBuilder's current default unchanged.
            if (ttsVoice != null) {
                SsmlBuilder.setDefaultVoice(ttsVoice);
            }

            // prompt player initialized on demand
            this.context = context.getApplicationContext();
            deviceInfo = factory.createDeviceInfo(this.context);
            this.serverConfiguration = serverConfiguration;

            // i.e. init dispatch threads
            eventDispatcher.start();
            dialogEngineClient.configure(dialogEngineConfiguration);
            initialized = true;
        }
    }

    void checkInitialized() {
        synchronized (NinaMobileController.instance) {
            // Used by getDeviceId, connect, resetDialogEngine and sendTextToDialogEngine to throw
            // before they touch fields that initialize fills in.
            if (!initialized) {
                throw new IllegalStateException(
                        "The Nina Mobile Controller must be initialized.");
            }
        }
    }

    void setConnectionState(ConnectionState connectionStateValue) {
        // Takes no lock. Every call in this file except the one in the constructor runs while the
        // instance lock is held.
        connectionState = connectionStateValue;
    }

    /**
     * Get connection state of this instance of NinaMobileController.
     * 
     * @return the current connection state.
     */
    public ConnectionState getConnectionState() {
        // Reads the volatile field without locking, so the state may change right after this
        // returns.
        return connectionState;
    }

    /**
     * Current configured {@link NinaServerConfiguration}.
     */
    public NinaServerConfiguration getServerConfiguration() {
        return serverConfiguration;
    }

    /**
     * Current configured {@link NinaSettings}.
     */
    public NinaSettings getNinaSettings() {
        return settings;
    }

    public EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    public Observer getObserver() {
        return observer;
    }

    /**
     * Get deviceInfo. This is null if NinaMobileController is not
     * initialized.
     * 
     * @return the deviceInfo
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Current session, or null if no session has been started.
     */
    public Session getSession() {
        // Also null again after cleanupAfterDisconnect.
        return session;
    }

    public PromptPlayer getPromptPlayer() {
        // Null until the first prompt is played in CONNECTED, and again after disconnect cleanup.
        return promptPlayer;
    }

    private void cleanupAfterDisconnect() {
        // Called from completeDisconnect, from a failed connect, from a session-expired rejection
        // and from a forced release. Each path ends with the busy flag cleared and the state set
        // to DISCONNECTED. When the state is not CONNECTED, the cancel below returns right after
        // cancelling, without the one-second wait.
        synchronized (NinaMobileController.instance) {
            Logger.debug("NinaMobile", "Controller cleanupAfterDisconnect...");
            //cancel any in progress interpretation (i.e. asr)
			cancelInterpretation(true /*shutdownSource*/);
            //release our references to interpretation helpers
            interpretationRequest = null;
            audioRecorder = null;

            // The session is only dropped here, not closed. startSession closes the previous
            // session when the next connection starts.
            if (session != null) {
                session= null;
            }

            // The player belongs to the session being dropped, so it is released now. The next
            // connection's first prompt creates a new one.
            if (promptPlayer != null) {
                promptPlayer.release();
                promptPlayer = null;
            }
            // shutdown active threads
            eventDispatcher.shutdown();
            // and start fresh ones, so text turns and the next connect() find it running
            eventDispatcher.start();
            // Cleared whether or not the cancelled request's deferred has settled, so the next
            // connection starts idle.
            controllerBusy = false;
            setConnectionState(ConnectionState.DISCONNECTED);
        }
    }

    public void startSession() throws UnknownHostException {
        // Closes any previous session before creating the next one. The lock is reentrant, so
        // completeConnect may call this while connect already holds it, or from a meta info
        // callback thread.
        synchronized (NinaMobileController.instance) {
            if (session != null) {
                session.close();
            }
            session = factory.createSession();
            session.initialize();
            session.start();
        }
    }
    
    public static boolean checkInstallationIntegrity(ControllerFeature ... features) {
        
        // Static and independent of initialize. The first key is always set, and WAKEUP_WORD adds
        // a second one. Repeating WAKEUP_WORD sets the same key again, so duplicates have no
        // further effect.
        Bundle bundle = new Bundle();
        bundle.putBoolean("speex", true);
        for (ControllerFeature feature : features) {
            if (ControllerFeature.WAKEUP_WORD == feature) {
                bundle.putBoolean("elvis", true);
            }
        }
        
        return IntegrityChecker.check(bundle);
    }

    /**
     * Look up the device id.
     * 
     * @return the deviceId
     * @throws IllegalStateException
     *             if the controller is not yet initialized.
     */
    public String getDeviceId() {
        // Throws before initialize, when deviceInfo would still be null.
        checkInitialized();
        return deviceInfo.getDeviceId();
    }

    public void stopPrompts() {
        // Does nothing before the first prompt or after cleanup, when the player is null.
        synchronized (NinaMobileController.instance) {
            // stop any current prompt? no events here.
            if (promptPlayer != null) {
                promptPlayer.stop();
            }
        }
    }

    /**
     * Play a text prompt, wrapped in SSML.
     * 
     * @param prompt
     * @throws IllegalArgumentException
     *             if null prompt
     */
    public long playPrompt(String prompt) {
        // Wraps the text in SSML and plays it as a TtsPrompt. The returned id matches the
        // PlaybackStopped or PlaybackError delivered through the Observer chain.
        synchronized (NinaMobileController.instance) {
            Logger.debug("NinaMobile", "playPrompt...");

            // prepare for possible error and listen for events and responses
            RequestDeferred<PlaybackStopped, PlaybackError, Object> deferred = observer.chainPlaybackStopped();
            // Computed before any new prompt starts, so an error reports whether the previous
            // prompt had already finished.
            boolean lastRequestCompleted = promptPlayer == null || promptPlayer.isIdle();
            // The deferred is rejected before the throw, so Observer listeners receive the error
            // as well as the caller.
            if (prompt == null) {
                deferred.reject(
                        new PlaybackError(deferred.getRequestId(),
                                PlaybackError.Reason.NULL_PROMPT,
                                null, "null prompt", lastRequestCompleted));
                // fail fast for invalid client input.
                throw new IllegalArgumentException("prompt must not be null");
            }
            // Reaching CONNECTED requires connect(), which throws without a server configuration.
            // serverConfiguration is therefore non-null in the CONNECTED branch below.
            switch (getConnectionState()) {
            case CONNECTING_ATTEMPT:
                deferred.reject(
                        new PlaybackError(deferred.getRequestId(),
                                PlaybackError.Reason.ILLEGAL_STATE_CONNECTING_ATTEMPT,
                                null, "can't play prompt in state CONNECTING_ATTEMPT", lastRequestCompleted));
                return ERROR_STATE_CONNECTING_ATTEMPT;
            case DISCONNECTING_ATTEMPT:
                deferred.reject(
                        new PlaybackError(deferred.getRequestId(),
                                PlaybackError.Reason.ILLEGAL_STATE_DISCONNECTING_ATTEMPT,
                                null, "can't play prompt in state DISCONNECTING_ATTEMPT", lastRequestCompleted));
                return ERROR_STATE_DISCONNECTING_ATTEMPT;
            case DISCONNECTED:
                deferred.reject(
                        new PlaybackError(deferred.getRequestId(),
                                PlaybackError.Reason.ILLEGAL_STATE_DISCONNECTED,
                                null, "can't play prompt in state DISCONNECTED", lastRequestCompleted));
                return ERROR_STATE_DISCONNECTED;
            case CONNECTED:
            default:
                // stop wakeup word listener
                stopListeningForWakeupWord();
                // init prompt player on demand
                if (promptPlayer == null) {
                    // The player is created from the current session and kept until
                    // cleanupAfterDisconnect releases it together with that session.
                    promptPlayer = session.createPromptPlayer(context.getResources());
                }

                // default locale etc.
                String lang = serverConfiguration.getTtsDefaultLocale();
                // initialize already rejected a null TTS locale, so this fallback runs only if the
                // configuration returns null later. Locale.toString uses the underscore form, for
                // example "en_US".
                if (lang == null) {
                    Locale loc = Locale.getDefault();
                    if (loc != null) {
                        lang = loc.toString();
                    }
                }
                String voice = serverConfiguration.getTtsDefaultVoice();
                // wrap plain text in SSML
                String ssml;

                // If the builder rejects the language, the catch below plays the raw text as a
                // TEXT prompt with the same deferred, so the request id still gets its playback
                // events.
                try {
                    SsmlBuilder ssmlb = SsmlBuilder.createSsmlBuilder(lang, true);
                    if (voice != null) {
                        ssmlb.changeVoice(new SsmlVoice(voice));
                    }
                    ssmlb.addText(prompt);
                    ssml = ssmlb.close().toString();
                }
                catch (IllegalArgumentException e) {
                    Logger.error("NinaMobile", "Problem creating SSML wrapper for plain text prompt.  " +
                            "Either the configured value for defaultLanguage is not valid BCP-47, " +
                            "or falling back to a bestLocale failed to produce a proper BCP-47 value.");
                    // fall back to a plain text prompt
                    promptPlayer.play(new TtsPrompt(getSession(), prompt, PromptType.TEXT, voice, lang, deferred));
                    // This break skips the SSML play below, so the text is played only once.
                    break;
                }

                promptPlayer.play(new TtsPrompt(getSession(), ssml,
                        PromptType.SSML, voice, lang, deferred));
                break;
            }

            // return request ID
            return deferred.getRequestId();
        }
    }

    /**
     * Play a prompt given by a URI. The URI string is passed to the prompt
     * player as a URI prompt.
     * 
     * @param prompt
     * @throws IllegalArgumentException
     *             if null prompt
     */
    public long playPrompt(URI prompt) {
        // Plays the URI's string form as a URI prompt. Language and voice are passed along, but
        // the prompt is not wrapped in SSML.
        synchronized (NinaMobileController.instance) {
            Logger.debug("NinaMobile", "playPrompt...");

            // prepare for possible error and listen for events and responses
            RequestDeferred<PlaybackStopped, PlaybackError, Object> deferred = observer.chainPlaybackStopped();
            boolean lastRequestCompleted = promptPlayer == null || promptPlayer.isIdle();
            if (prompt == null) {
                deferred.reject(
                        new PlaybackError(deferred.getRequestId(),
                                PlaybackError.Reason.NULL_PROMPT,
                                null, "null prompt", lastRequestCompleted));
                // fail fast for invalid client input.
                throw new IllegalArgumentException("prompt must not be null");
            }
            switch (getConnectionState()) {
            case CONNECTING_ATTEMPT:
                deferred.reject(
                        new PlaybackError(deferred.getRequestId(),
                                PlaybackError.Reason.ILLEGAL_STATE_CONNECTING_ATTEMPT,
                                null, "can't play prompt in state CONNECTING_ATTEMPT", lastRequestCompleted));
                return ERROR_STATE_CONNECTING_ATTEMPT;
            case DISCONNECTING_ATTEMPT:
                deferred.reject(
                        new PlaybackError(deferred.getRequestId(),
                                PlaybackError.Reason.ILLEGAL_STATE_DISCONNECTING_ATTEMPT,
                                null, "can't play prompt in state DISCONNECTING_ATTEMPT", lastRequestCompleted));
                return ERROR_STATE_DISCONNECTING_ATTEMPT;
            case DISCONNECTED:
                deferred.reject(
                        new PlaybackError(deferred.getRequestId(),
                                PlaybackError.Reason.ILLEGAL_STATE_DISCONNECTED,
                                null, "can't play prompt in state DISCONNECTED", lastRequestCompleted));
                return ERROR_STATE_DISCONNECTED;
            case CONNECTED:
            default:
                // stop wakeup word listener
                stopListeningForWakeupWord();
                // init prompt player on demand
                if (promptPlayer == null) {
                    promptPlayer = session.createPromptPlayer(context.getResources());
                }

                // default locale etc.
                String lang = serverConfiguration.getTtsDefaultLocale();
                if (lang == null) {
                    Locale loc = Locale.getDefault();
                    if (loc != null) {
                        lang = loc.toString();
                    }
                }
                String voice = serverConfiguration.getTtsDefaultVoice();

                promptPlayer.play(new TtsPrompt(getSession(), prompt.toString(),
                        PromptType.URI, voice, lang, deferred));
                break;
            }

            // return request ID
            return deferred.getRequestId();
        }
    }

    /**
     * Play an SSML prompt.
     * 
     * @param prompt
     * @throws IllegalArgumentException
     *             if null prompt
     */
    public long playPrompt(SsmlObject prompt) {
        // Plays caller-built SSML as it is. The language and voice defaults are resolved the same
        // way as for text prompts.
        synchronized (NinaMobileController.instance) {
            Logger.debug("NinaMobile", "playPrompt...");

            // prepare for possible error and listen for events and responses
            RequestDeferred<PlaybackStopped, PlaybackError, Object> deferred = observer.chainPlaybackStopped();
            boolean lastRequestCompleted = promptPlayer == null || promptPlayer.isIdle();
            if (prompt == null) {
                deferred.reject(
                        new PlaybackError(deferred.getRequestId(),
                                PlaybackError.Reason.NULL_PROMPT,
                                null, "null prompt", lastRequestCompleted));
                // fail fast for invalid client input.
                throw new IllegalArgumentException("prompt must not be null");
            }
            switch (getConnectionState()) {
            case CONNECTING_ATTEMPT:
                deferred.reject(
                        new PlaybackError(deferred.getRequestId(),
                                PlaybackError.Reason.ILLEGAL_STATE_CONNECTING_ATTEMPT,
                                null, "can't play prompt in state CONNECTING_ATTEMPT", lastRequestCompleted));
                return ERROR_STATE_CONNECTING_ATTEMPT;
            case DISCONNECTING_ATTEMPT:
                deferred.reject(
                        new PlaybackError(deferred.getRequestId(),
                                PlaybackError.Reason.ILLEGAL_STATE_DISCONNECTING_ATTEMPT,
                                null, "can't play prompt in state DISCONNECTING_ATTEMPT", lastRequestCompleted));
                return ERROR_STATE_DISCONNECTING_ATTEMPT;
            case DISCONNECTED:
                deferred.reject(
                        new PlaybackError(deferred.getRequestId(),
                                PlaybackError.Reason.ILLEGAL_STATE_DISCONNECTED,
                                null, "can't play prompt in state DISCONNECTED", lastRequestCompleted));
                return ERROR_STATE_DISCONNECTED;
            case CONNECTED:
            default:
                // stop wakeup word listener
                stopListeningForWakeupWord();
                // init prompt player on demand
                if (promptPlayer == null) {
                    promptPlayer = session.createPromptPlayer(context.getResources());
                }

                // default locale etc.
                String lang = serverConfiguration.getTtsDefaultLocale();
                if (lang == null) {
                    Locale loc = Locale.getDefault();
                    if (loc != null) {
                        lang = loc.toString();
                    }
                }
                String voice = serverConfiguration.getTtsDefaultVoice();

                // An object marked not safe is still played. The only effect is a warning in the
                // log.
                if (!prompt.isSafe()) {
                    Logger.warn("NinaMobile", "playPrompt(SsmlObject): playing a prompt marked unsafe.  See SsmlObject.isSafe()");
                }

                promptPlayer.play(new TtsPrompt(getSession(), prompt.toString(),
                        PromptType.SSML, voice, lang, deferred));
                break;
            }

            // return request ID
            return deferred.getRequestId();
        }
    }

    /**
         * Play a prompt from a resource.
         * 
         * @param resourceId
         *            id for resource containing prompt
         * @throws IllegalArgumentException
         *             if bad resource id
         */
    public long playPrompt(int resourceId) {
        // Plays a local resource through a ResourcePrompt. The TTS language and voice are not used
        // on this path.
        synchronized (NinaMobileController.instance) {
            // prepare for possible error and listen for events and responses
            RequestDeferred<PlaybackStopped, PlaybackError, Object> deferred = observer.chainPlaybackStopped();
            Logger.debug("NinaMobile", "play prompt from resource...");

            boolean lastRequestCompleted = promptPlayer == null || promptPlayer.isIdle();
            // Zero and every negative id are rejected. The error is attached to the rejection and
            // then thrown to the caller.
            if (resourceId <= 0) {
                IllegalArgumentException e = new IllegalArgumentException(
                        "resourceId not valid: " + resourceId);
                deferred.reject(
                        new PlaybackError(deferred.getRequestId(),
                                PlaybackError.Reason.EXCEPTION, e,
                                "resourceId not valid: " + resourceId, lastRequestCompleted));
                // fail fast for invalid client input
                throw e;
            }
            switch (getConnectionState()) {
            case CONNECTING_ATTEMPT:
                deferred.reject(
                        new PlaybackError(deferred.getRequestId(),
                                PlaybackError.Reason.ILLEGAL_STATE_CONNECTING_ATTEMPT,
                                null, "can't play prompt in state CONNECTING_ATTEMPT", lastRequestCompleted));
                return ERROR_STATE_CONNECTING_ATTEMPT;
            case DISCONNECTING_ATTEMPT:
                deferred.reject(
                        new PlaybackError(deferred.getRequestId(),
                                PlaybackError.Reason.ILLEGAL_STATE_DISCONNECTING_ATTEMPT,
                                null, "can't play prompt in state DISCONNECTING_ATTEMPT", lastRequestCompleted));
                return ERROR_STATE_DISCONNECTING_ATTEMPT;
            case DISCONNECTED:
                deferred.reject(
                        new PlaybackError(deferred.getRequestId(),
                                PlaybackError.Reason.ILLEGAL_STATE_DISCONNECTED,
                                null, "can't play prompt in state DISCONNECTED", lastRequestCompleted));
                return ERROR_STATE_DISCONNECTED;
            case CONNECTED:
            default:
                // stop wakeup word listener
                stopListeningForWakeupWord();
                // init prompt player on demand
                if (promptPlayer == null) {
                    promptPlayer = session.createPromptPlayer(context.getResources());
                }

                promptPlayer.play(new ResourcePrompt(deferred, resourceId));
                break;
            }
            // return request ID
            return deferred.getRequestId();
        }
    }

    public void waitForPromptPlayback() throws InterruptedException {
        // Reads the field once, since cleanup may clear it without this method's lock.
        PromptPlayer promptPlayer = this.promptPlayer;
        if (promptPlayer != null) {
            promptPlayer.waitForCompletion();
        }
    }

    public static String withRequestId(long requestId, String message) {
        // For example, request id 42 with message "cancel failed" gives "cancel failed. ID:42".
        return message + ". ID:" + requestId;
    }

    public long connect() {
        // Both checks run before the lock and throw instead of returning an error code. Only a
        // controller initialized with a NinaServerConfiguration can connect.
        checkInitialized();
        NinaServerConfiguration configuration = getServerConfiguration();
        if (configuration == null) {
            throw new IllegalStateException(
                    "The Nina Mobile Controller must be initialized with NinaServerConfiguration in order to connect()");
        }

        synchronized (NinaMobileController.instance) {
            // create our deferred and observer callback (if any)
            final ConnectDeferred deferred = factory.createConnectDeferred();
            // State errors are rejected on the chained result, while the normal flow settles the
            // ConnectDeferred itself.
            RequestDeferred<Connect, ConnectError, Object> result = observer.chainConnect(deferred);

            switch (getConnectionState()) {
            case CONNECTED:
                result.reject(
                        new ConnectError(result.getRequestId(),
                                ConnectError.Reason.ILLEGAL_STATE_CONNECTED,
                                null, ""));
                return ERROR_STATE_CONNECTED;
            case CONNECTING_ATTEMPT:
                result.reject(
                        new ConnectError(
                                result.getRequestId(),
                                ConnectError.Reason.ILLEGAL_STATE_CONNECTING_ATTEMPT,
                                null, ""));
                return ERROR_STATE_CONNECTING_ATTEMPT;
            case DISCONNECTING_ATTEMPT:
                result.reject(
                        new ConnectError(
                                result.getRequestId(),
                                ConnectError.Reason.ILLEGAL_STATE_DISCONNECTING_ATTEMPT,
                                null, ""));
                return ERROR_STATE_DISCONNECTING_ATTEMPT;
            case DISCONNECTED:
            default:
                // The state is set before any asynchronous work starts, so a second connect issued
                // meanwhile returns ERROR_STATE_CONNECTING_ATTEMPT.
                setConnectionState(ConnectionState.CONNECTING_ATTEMPT);
                // Stored so that disconnect can wait on this attempt's outcome.
                this.connectDeferred = deferred;
                // Session and conversation ids are reset, and the open-dictation flag is cleared,
                // so the first text of the new connection is sent plainly.
                dialogEngineClient.setSessionId("");
                dialogEngineClient.setConversationId("");
                setNextRecognitionOpenDictation(false);
                // Without a meta info request the session is started right away, still inside this
                // lock.
                if (!dialogEngineClient.isMetaInfoRequestEnabled()) {
                    completeConnect(deferred, null);
                } else {
                    // Shares the connect request id, so the log entries and errors of both
                    // requests carry the same id.
                    final RequestDeferred<DialogEngineClient.MetaInfo, ConnectError, Object> metaInfoDeferred =
                            new RequestDeferred<DialogEngineClient.MetaInfo, ConnectError, Object>(deferred.getRequestId());

                    // Read once here, so both callbacks act on the setting as it was when connect
                    // was called.
                    final boolean metaInfoRequired=
                            configuration.getDialogEngineMetaInfoRequiredWhenConnecting();

                    DeferredCallback<DialogEngineClient.MetaInfo> onMetaInfoResolved = new DeferredCallback<DialogEngineClient.MetaInfo>() {
                        boolean isBlank(String s) {
                            // null, "" and "   " all count as blank.
                            if (s == null) {
                                return true;
                            }
                            return s.trim().isEmpty();
                        }

                        @Override
                        public void onResult(DialogEngineClient.MetaInfo metaInfo) {
                            Logger.debug("NinaMobile", "Retrieved MetaInfo response: " + metaInfo.toString());
                            // Collects every missing field before rejecting. For example, a blank
                            // company name and a blank version give the message "...required
                            // field(s) [CompanyName, ApplicationVersion]". The rejection clean-up
                            // runs because the state is still CONNECTING_ATTEMPT.
                            if (metaInfoRequired) {
                                List<String> missingRequiredFields = new ArrayList<String>();

                                if (isBlank(metaInfo.getCompanyName())) {
                                    Logger.debug("NinaMobile", "");
                                    missingRequiredFields.add("CompanyName");
                                }
                                if (isBlank(metaInfo.getApplicationName())) {
                                    Logger.debug("NinaMobile", "");
                                    missingRequiredFields.add("ApplicationName");
                                }
                                if (isBlank(metaInfo.getApplicationVersion())) {
                                    Logger.debug("NinaMobile", "");
                                    missingRequiredFields.add("ApplicationVersion");
                                }

                                if (!missingRequiredFields.isEmpty()) {
                                    deferred.reject(
                                            new ConnectError(deferred.getRequestId(),
                                                    ConnectError.Reason.OTHER, null,
                                                    "Dialog engine meta-info is missing required field(s) " +
                                                            missingRequiredFields.toString()));
                                    return;
                                }
                            }

                            completeConnect(deferred, metaInfo);
                        }
                    };

                    DeferredCallback<ConnectError> onMetaInfoRejected = new DeferredCallback<ConnectError>() {
                        @Override
                        public void onResult(ConnectError error) {
                            // When meta info is required, its error becomes the connect error.
                            // Otherwise connect goes on with null meta info, and
                            // eventDispatcher.connect uses the application info from the
                            // configuration.
                            if (metaInfoRequired) {
                                Logger.debug("NinaMobile", "MetaInfo request failed, aborting connection");
                                deferred.reject(error);
                            } else {
                                Logger.debug("NinaMobile", "MetaInfo request failed, connecting with customer supplied application info");
                                completeConnect(deferred, null);
                            }
                        }
                    };

                    // Both callbacks are attached before the request is enqueued, since the
                    // dispatcher thread may settle metaInfoDeferred at any time after that.
                    metaInfoDeferred.done(onMetaInfoResolved);
                    metaInfoDeferred.fail(onMetaInfoRejected);

                    Logger.debug("NinaMobile", "Sending MetaInfo request");

                    sendMetaInfoRequest(metaInfoDeferred);
                }

                return deferred.getRequestId();
            }
        }
    }

    void completeConnect(ConnectDeferred deferred, DialogEngineClient.MetaInfo metaInfo) {
        // prompts, recognition and recording of this connection use this session
        try {
            startSession();
        } catch (UnknownHostException e) {
            // This rejection goes through ConnectDeferred.reject, which cleans up because the
            // state is still CONNECTING_ATTEMPT.
            deferred.reject(new ConnectError(deferred.getRequestId(), ConnectError.Reason.EXCEPTION, e, e.getMessage()));
            return;
        }
        eventDispatcher.connect(deferred, metaInfo);
    }

    void sendMetaInfoRequest(final RequestDeferred<DialogEngineClient.MetaInfo, ConnectError, Object> metaInfoDeferred) {
        // The request runs on the dispatcher thread rather than on the caller's thread, and its
        // result arrives through metaInfoDeferred.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                dialogEngineClient.requestMetaInfo(metaInfoDeferred);
            }
        };
        this.eventDispatcher.enqueue(task);
    }

    /**
     * <p>
     * Close connection with the server.
     * </p>
     * 
     * @return the request id of this disconnect request. Callbacks may fire in
     *         non-UI thread, so you should compare to the
     *         request id from the disconnect callback.
     */
    public long disconnect() {
        // Accepts CONNECTED and CONNECTING_ATTEMPT. The request completes only after the pending
        // connect has settled and the dispatcher has run the cleanup task.
        synchronized (NinaMobileController.instance) {
            final RequestDeferred<Disconnect, DisconnectError, Object> deferred = observer.chainDisconnect();

            // When a connect is still in progress, disconnecting aborts it. Once the connect
            // resolves, resolveConnect sees DISCONNECTING_ATTEMPT and rejects with "connection
            // aborted", and the fail callback below finishes the disconnect.
            switch (getConnectionState()) {
            case CONNECTED:
                // continue on following session ending steps.
                break;
            case DISCONNECTING_ATTEMPT:
                deferred.reject(
                        new DisconnectError(deferred.getRequestId(),
                                DisconnectError.Reason.ILLEGAL_STATE_DISCONNECTING_ATTEMPT,
                                null, "attempt to disconnect in state DISCONNECTING_ATTEMPT"));
                return ERROR_STATE_DISCONNECTING_ATTEMPT;
            case CONNECTING_ATTEMPT:
                // continue on following session ending steps.
                break;
            case DISCONNECTED:
                deferred.reject(
                        new DisconnectError(deferred.getRequestId(),
                                DisconnectError.Reason.ILLEGAL_STATE_DISCONNECTED,
                                null, "attempt to disconnect in state DISCONNECTED"));
                return ERROR_STATE_DISCONNECTED;
            }

            // stop recognition, recorder and player.
            cancelInterpretation(true /*shutdownSource*/);
            // The player is only stopped here. It is released later by cleanupAfterDisconnect.
            stopPrompts();

            /*
             * lock out other commands
             */
            setConnectionState(ConnectionState.DISCONNECTING_ATTEMPT);

            // complete the disconnect once the connect request has finished either way
            DeferredCallback sessionEnded = new DeferredCallback() {
                @Override
                public void onResult(Object value) {
                    completeDisconnect(deferred);
                }
            };
            // The callback is registered for both outcomes, so the disconnect completes whether
            // the connect succeeded or failed.
            connectDeferred.done(sessionEnded);
            connectDeferred.fail(sessionEnded);

            return deferred.getRequestId();
        }
    }

    private void completeDisconnect(final RequestDeferred<Disconnect, DisconnectError, Object> deferred) {
        // The cleanup task is queued on the dispatcher with the disconnect id and the current
        // session. Because cleanup runs before resolve, Disconnect listeners already see the state
        // DISCONNECTED.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                cleanupAfterDisconnect();
                deferred.resolve(new Disconnect(deferred.getRequestId()));
            }
        };
        eventDispatcher.enqueueDisconnect(deferred.getRequestId(), getSession(), task);
    }

    /**
     * Same as {@link #startListeningForDialogEngineUpdate(EndpointingValues)}
     * with the recognition endpointing values from {@link NinaSettings}.
     */
    public long startListeningForDialogEngineUpdate() {
        // The settings values are read at each call, so changes to NinaSettings apply to the next
        // request.
        return startListeningForDialogEngineUpdate(settings.getRecognitionEndpointingValues(), null);
    }

    /**
     * Same as {@link #startListeningForDialogEngineUpdate(EndpointingValues, JSONObject)}
     * with the recognition endpointing values from {@link NinaSettings}.
     */
    public long startListeningForDialogEngineUpdate(JSONObject metaJson) {
        return startListeningForDialogEngineUpdate(
                settings.getRecognitionEndpointingValues(),
                metaJson);
    }

    /**
     * Same as {@link #startListeningForDialogEngineUpdate(EndpointingValues, JSONObject)}
     * with the JSONObject argument null.
     */
    public long startListeningForDialogEngineUpdate(EndpointingValues value) {
        return startListeningForDialogEngineUpdate(value, null);
    }

    /**
     * Listen for speech input from user.
     *
     * @return the request id of this dictation request or generic error id.
     *         Callbacks may fire in non-UI thread, so you should compare to the
     *         {@link Interpretation#requestId} from the interpretation callback.
     */
    public long startListeningForDialogEngineUpdate(EndpointingValues endpointingValues, JSONObject metaJson) {

        // Checked before the lock and thrown rather than reported as an error code, so no deferred
        // is created for this mistake.
        if (endpointingValues == null) {
            throw new IllegalArgumentException("endpointingValues for startListeningForDialogEngineUpdate must not be null.");
        }

        synchronized (NinaMobileController.instance) {
            // Chain: the RecognitionDeferred is piped into a BusyFlagDeferred, and that deferred
            // is chained through the Observer. Only the first two share the request id returned on
            // success.
            RecognitionDeferred recognitionDeferred = factory.createRecognitionDeferred();
            BusyFlagDeferred<Interpretation, InterpretationError> interpretationPromise =
                    factory.createInterpretationPromise(recognitionDeferred.getRequestId());
            recognitionDeferred.pipe(interpretationPromise);
            RequestDeferred<Interpretation, InterpretationError, Object> result = observer.chainInterpretation(interpretationPromise);

            switch (getConnectionState()) {
            case CONNECTING_ATTEMPT:
                result.reject(
                        new InterpretationError(
                                result.getRequestId(),
                                InterpretationError.Reason.ILLEGAL_STATE_CONNECTING_ATTEMPT,
                                null, "cannot startSpeechInterpretation() in state CONNECTING_ATTEMPT"));
                return ERROR_STATE_CONNECTING_ATTEMPT;
            case DISCONNECTING_ATTEMPT:
                result.reject(
                        new InterpretationError(
                                result.getRequestId(),
                                InterpretationError.Reason.ILLEGAL_STATE_DISCONNECTING_ATTEMPT,
                                null, "cannot startSpeechInterpretation() in state DISCONNECTING_ATTEMPT"));
                return ERROR_STATE_DISCONNECTING_ATTEMPT;
            case DISCONNECTED:
                result.reject(
                        new InterpretationError(
                                result.getRequestId(),
                                InterpretationError.Reason.ILLEGAL_STATE_DISCONNECTED,
                                null, "cannot startSpeechInterpretation() in state DISCONNECTED"));
                return ERROR_STATE_DISCONNECTED;
            case CONNECTED:
            default:
                // The busy flag is checked before the permission, so a busy controller returns -14
                // even when permission is missing.
                if (controllerBusy) {
                    result.reject(
                            new InterpretationError(
                                    result.getRequestId(),
                                    InterpretationError.Reason.CONTROLLER_IS_BUSY,
                                    null, "controller is busy"));
                    return ERROR_CONTROLLER_IS_BUSY;
                }

                if (!hasRecordAudioPermission()) {
                    result.reject(
                            new InterpretationError(
                                result.getRequestId(),
                                InterpretationError.Reason.RECORD_AUDIO_PERMISSION_DENIED,
                                null, "RECORD_AUDIO permission is denied"));
                    return ERROR_RECORD_AUDIO_PERMISSION_DENIED;
                }

                // Set before the request starts. It is cleared when interpretationPromise settles
                // through the pipe, or by cleanupAfterDisconnect.
                controllerBusy = true;

                // stop wakeup word listener
                stopListeningForWakeupWord();

                // The recognizer's own deferred is kept apart from recognitionDeferred. Its done,
                // fail and progress handlers all pass results on as progress, and
                // RecognitionDeferred decides when the request finishes.
                RequestDeferred<Interpretation, InterpretationError, Object> requestDeferred
                        = factory.createInterpretationDeferred(recognitionDeferred.getRequestId());

                requestDeferred.done(
                        new InterpretationHandler(recognitionDeferred, NinaMobileController.this, metaJson));
                requestDeferred.fail(new InterpretationErrorHandler(recognitionDeferred));
                requestDeferred.progress(
                        new ResolveHandler(recognitionDeferred));

                // Kept in a field so that cancelListening and stopListening can reach the running
                // request.
                interpretationRequest =
                        factory.createInterpretationRequest(requestDeferred, endpointingValues);
                interpretationRequest.start();
                return recognitionDeferred.getRequestId();
            }
        }
    }

    /**
     * Tell the controller to stop listening as soon as possible.
     * 
     * @return true if the controller was freed or nothing was in progress,
     *         false if cancelling failed or not connected.
     */
    public boolean cancelListening() {
        // Not being connected counts as failure. Otherwise a busy recognition or recording is
        // cancelled without the true shutdownSource flag that disconnect passes.
        if (ConnectionState.CONNECTED != getConnectionState()) {
            return false;
        }

        return cancelInterpretation(false /*shutdownSource*/);
    }

	private boolean cancelInterpretation(boolean shutdownSource) {
		// Returns true when there is nothing to cancel. Otherwise it cancels the active request
		// and then, only in CONNECTED, waits for the busy flag. It runs under the instance lock,
		// which is reentrant, so cleanupAfterDisconnect and disconnect can call it while holding
		// that lock.
		synchronized (NinaMobileController.instance) {
		  if (!controllerBusy)
			  return true;

        	long requestId;
        	RecognitionRequest request = this.interpretationRequest;

			// An active recognition request takes precedence. Without one the recorder is
			// cancelled, and when audioRecorder is null, as with a text or vocabulary request
			// after a cleanup, this returns false while the flag stays set.
			if (request != null && request.isActive()) {
				if (!request.cancel(shutdownSource))
					return false;
				requestId = request.getDeferred().getRequestId();
			}
			else {
    			AudioRecorder recorder = this.audioRecorder;
        		if (recorder == null)
        			return false;
				if (!recorder.cancel())
					return false;
				requestId = recorder.getDeferred().getRequestId();
			}

			// Outside CONNECTED the cancel has already been issued but there is no wait. This is
			// the path taken by cleanupAfterDisconnect during disconnect or after a failed
			// connect.
			if (ConnectionState.CONNECTED != getConnectionState()) {
				return false;
			}
			
			return waitForControllerRelease(requestId);
		}
	}
	
	/**
	 * Polls every 10 ms for up to 1000 ms of elapsedRealtime, about 100 checks, while holding the
	 * instance lock. BusyFlagDeferred clears the flag while synchronized on the deferred itself,
	 * not on the instance.
	 */
	private boolean waitForControllerRelease(long requestId) {
		String failureReason = null;
		
		try {
			long now = SystemClock.elapsedRealtime();
			// wait up to one second for the busy flag to clear
			while (controllerBusy && SystemClock.elapsedRealtime() - now < 1000) {
				Thread.sleep(10);
			}
		}
		catch (InterruptedException e) {
			// An interrupt ends the wait early. The flag is still checked once more below, and the
			// interrupt reason is kept for the ConnectionLost event.
			failureReason = "Interrupted before controller freed after cancelling.";
			Logger.error("NinaMobile", withRequestId(
					requestId, failureReason));
		} 
		
		if (controllerBusy) {
			// busy flag never cleared; force-shutdown
			Logger.error("NinaMobile", withRequestId(
					requestId,
					"Never cleared controller-is-busy flag after apparently successful cancel."));

			// The state is set before cleanup, so the nested cancelInterpretation call in
			// cleanupAfterDisconnect cancels once more and returns at its state check instead of
			// waiting and forcing a release again.
			setConnectionState(ConnectionState.DISCONNECTING_ATTEMPT);
			cleanupAfterDisconnect();
			
			if (failureReason == null) {
				failureReason = "Never cleared controller-is-busy flag after apparently successful cancel."; 
			}
			
			// Listeners learn about the forced disconnect only through this event, since no
			// disconnect request exists. The caller receives false.
			observer.dispatchConnectionLost(new ConnectionLost(requestId,
					ConnectionLost.Reason.OTHER, null, failureReason));
			return false;
		}
		
		return true;
		
	}

    /**
     * Stop recording. Force "end of utterance" and let processing of the
     * utterance continue after recording stops.
     */
    public void stopListening() {
        // Checks no state and leaves the busy flag alone. Each helper that exists ends its
        // utterance, and the request's own deferred then settles and clears the flag.
        synchronized (NinaMobileController.instance) {
            if (audioRecorder != null) {
                audioRecorder.stop();
            }

            if (interpretationRequest != null) {
                interpretationRequest.stop();
            }
        }
    }

    /**
     * Reset the Dialog Engine. This will have the side effect of clearing the
     * conversation history.
     * 
     * @return the request id of this reset request. Callbacks may fire in
     *         non-UI thread, so you should compare to the
     *         {@link Interpretation#requestId} from the interpretation callback.
     */
    public long resetDialogEngine() {
        // Same as the overload below with no meta JSON.
        return resetDialogEngine(null);
    }

    /**
     * Reset the Dialog Engine. This will have the side effect of clearing the
     * conversation history.
     * 
     * @return the request id of this reset request. Callbacks may fire in
     *         non-UI thread, so you should compare to the
     *         {@link Interpretation#requestId} from the interpretation callback.
     */
    public long resetDialogEngine(JSONObject dialogEngineMetaJson) {
        checkInitialized();
        synchronized (NinaMobileController.instance) {
            // The reset command goes through the same state and busy checks as plain text. Its
            // null input source becomes UNSPECIFIED, and sendRawText never wraps this exact text
            // as open dictation.
            return sendTextToDialogEngine("##ResetDialogState",
                    null,
                    dialogEngineMetaJson);
        }
    }

    /**
     * Send text to Dialog Engine.
     * 
     * @return the requestId mainly for debugging. Callbacks may have fired
     *         already and you should compare that requestId from some recent
     *         callbacks, in the case that you need to differentiate between
     *         data from new instances of actions.
     * @see Interpretation#getRequestId()
     */
    public long sendTextToDialogEngine(String text) {
        // The input source is UNSPECIFIED and no meta JSON is sent.
        return sendTextToDialogEngine(text, InputSource.UNSPECIFIED, null);
    }

    public long sendTextToDialogEngine(String text, InputSource inputSource) {
        // A null input source is turned into UNSPECIFIED by the full overload.
        return sendTextToDialogEngine(text, inputSource, null);
    }
    /**
     * Send text to Dialog Engine.
     *
     * @return the requestId mainly for debugging. Callbacks may have fired
     *         already and you should compare that requestId from some recent
     *         callbacks, in the case that you need to differentiate between
     *         data from new instances of actions.
     * @see Interpretation#getRequestId()
     */
    public long sendTextToDialogEngine(String text, InputSource inputSource, JSONObject dialogEngineMetaJson) {
        // Throws before initialize, when the event dispatcher that would run the send has not been
        // started.
        checkInitialized();
        synchronized (NinaMobileController.instance) {
            // Built the same way as the speech chain, but chained with chainInterpretationOnly.
            // The returned id is that of recognitionDeferred.
            RecognitionDeferred recognitionDeferred = factory.createRecognitionDeferred();
            BusyFlagDeferred<Interpretation, InterpretationError> interpretationPromise =
                    factory.createInterpretationPromise(recognitionDeferred.getRequestId());
            recognitionDeferred.pipe(interpretationPromise);
            RequestDeferred<Interpretation, InterpretationError, Object> sendTextDeferred =
                    observer.chainInterpretationOnly(interpretationPromise);

            if (text != null) {

                // A null source is replaced here, after the null-text check, so the request always
                // carries a source.
                if (inputSource == null) {
                    inputSource = InputSource.UNSPECIFIED;
                }

                switch (getConnectionState()) {
                case CONNECTING_ATTEMPT:
                    sendTextDeferred.reject(
                            new InterpretationError(
                                    sendTextDeferred.getRequestId(),
                                    InterpretationError.Reason.ILLEGAL_STATE_CONNECTING_ATTEMPT,
                                    null, "cannot send text in state CONNECTING_ATTEMPT"));
                    return ERROR_STATE_CONNECTING_ATTEMPT;
                case DISCONNECTING_ATTEMPT:
                    sendTextDeferred.reject(
                            new InterpretationError(
                                    sendTextDeferred.getRequestId(),
                                    InterpretationError.Reason.ILLEGAL_STATE_DISCONNECTING_ATTEMPT,
                                    null, "cannot send text in state DISCONNECTING_ATTEMPT"));
                    return ERROR_STATE_DISCONNECTING_ATTEMPT;
                // DISCONNECTED falls through to CONNECTED, so text is accepted while disconnected
                // as long as the controller is idle. The dispatcher restarted by cleanup runs the
                // send.
                case DISCONNECTED:
                case CONNECTED:
                default:
                    if (controllerBusy) {
                        sendTextDeferred.reject(
                                new InterpretationError(
                                        sendTextDeferred.getRequestId(),
                                        InterpretationError.Reason.CONTROLLER_IS_BUSY,
                                        null, "cannot send text when the controller is busy"));
                        return ERROR_CONTROLLER_IS_BUSY;
                    }
                    // Set before the send is queued. It is cleared when interpretationPromise
                    // settles after the dialog engine response or error.
                    controllerBusy = true;
                    sendRawText(recognitionDeferred, text, null, inputSource, dialogEngineMetaJson);
                    return recognitionDeferred.getRequestId();
                }
            }
            else {
                // Fail fast for null argument.
                sendTextDeferred.reject(
                        new InterpretationError(
                                sendTextDeferred.getRequestId(),
                                InterpretationError.Reason.OTHER, null, "attempt to send null raw text"));
            }

            // A null text skips the state and busy checks, rejects with OTHER and returns -5.
            return ERROR_NULL_TEXT;
        }
    }

    void sendRawText(
            final RequestDeferred<Interpretation, InterpretationError, Object> deferred,
            String text,
            final String tag,
            final InputSource inputSource,
            final JSONObject dialogEngineMetaJson) {
        // gets resolved DialogEngineResponse, which hasn't been processed yet.
        final RequestDeferred<DialogEngineResponse, InterpretationError, Object> responseDeferred = new RequestDeferred<DialogEngineResponse, InterpretationError, Object>(
                deferred.getRequestId());
        // Both outcomes are routed into deferred.notifyProgress. When deferred is a
        // RecognitionDeferred, that is where the request resolves or rejects.
        responseDeferred.done(new DialogEngineResponseHandler(deferred));
        responseDeferred.fail(new InterpretationErrorHandler(deferred));

        final String finalText;
        final JSONObject finalDialogEngineMetaJson;
        // Example: with the open-dictation flag set, text "pizza" and null meta JSON, a new object
        // {"openDictationResult":"pizza"} is sent with the text "##OpenDictationResult". A meta
        // object supplied by the caller has the key added to that same object.
        if (text != null &&
            !text.equals("##ResetDialogState") && isNextRecognitionOpenDictation()) {
            try {
                if (dialogEngineMetaJson == null) {
                    finalDialogEngineMetaJson = new JSONObject();
                }
                else {
                    finalDialogEngineMetaJson = dialogEngineMetaJson;
                }
                finalDialogEngineMetaJson.put("openDictationResult", text);
                finalText = "##OpenDictationResult";
            }
            catch (JSONException e) {
                // The failure is reported through responseDeferred, so InterpretationErrorHandler
                // turns it into a rejection of the request and the busy flag is released.
                responseDeferred.reject(new InterpretationError(
                        responseDeferred.getRequestId(), InterpretationError.Reason.EXCEPTION, e,
                        "Could not format TalkAgentRequest to send back an open dictation."));
                return;
            }
        }
        else {
            finalText = text;
            finalDialogEngineMetaJson = dialogEngineMetaJson;
        }
        
        // The send runs on the dispatcher thread. The dialog state is read there when the task
        // runs, not when it is queued.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                dialogEngineClient.sendDialogRequest(responseDeferred, finalText, tag, inputSource,
                        finalDialogEngineMetaJson, eventDispatcher.getDialogState());
            }
        };
        eventDispatcher.enqueue(task);
    }

    public Set<DynamicVocabulary.ConceptName> getDynamicVocabularyConcepts() {
        // Answered from the dispatcher's vocabulary store. No lock, state or busy check is
        // involved.
        return getEventDispatcher().getDynamicVocabularyConcepts();
    }

    public DynamicVocabulary.Entry getDynamicVocabularyEntry(DynamicVocabulary.ConceptName name) {
        // Throws for a null name or for a name with no stored vocabulary, so callers never receive
        // null.
        if (name == null) {
            throw new IllegalArgumentException("getDynamicVocabularyEntry: invalid name specified");
        }
        DynamicVocabulary.Entry entry = getEventDispatcher().getDynamicVocabularyEntry(name);
        if (entry == null) {
            throw new IllegalArgumentException(String.format("getDynamicVocabularyEntry: no vocabulary found for name [%s]",
                    name.toString()));
        }
        return entry;
    }

    /**
     * Register the given {@link DynamicVocabulary}s with the server.
     * Without a server configuration the vocabularies are only stored locally.
     *
     * @param dynamicVocabularies Set of {@link DynamicVocabulary}s to be registered
     */
    public long setDynamicVocabularies(DynamicVocabulary... dynamicVocabularies) {
        // The checks run in order: null entries, empty array, no server configuration, connection
        // state, then the busy flag. The first match decides the return value.
        synchronized (NinaMobileController.instance) {
            RequestDeferred<DynamicVocabularySet, DynamicVocabularyError, Object> deferred
                    = factory.createDynamicVocabularyDeferred();
            BusyFlagDeferred<DynamicVocabularySet, DynamicVocabularyError>
                    dynamicVocabularyPromise
                    = factory.createDynamicVocabularyPromise(deferred.getRequestId());
            deferred.pipe(dynamicVocabularyPromise);

            RequestDeferred<DynamicVocabularySet, DynamicVocabularyError, Object> result
                    = observer.chainDynamicVocabulary(dynamicVocabularyPromise);

            // Example: arguments (vocabA, null) return -5, no arguments return -6, and a null
            // array falls to the final rejection with -5.
            if (dynamicVocabularies != null) {
                for (DynamicVocabulary dv : dynamicVocabularies) {
                    if (dv == null) {
                        result.reject(
                                new DynamicVocabularyError(result.getRequestId(),
                                        DynamicVocabularyError.Reason.NULL_TEXT,
                                        null,
                                        "null vocabulary specified"));
                        return ERROR_NULL_TEXT;
                    }
                }
                if (dynamicVocabularies.length == 0) {
                    result.reject(
                            new DynamicVocabularyError(result.getRequestId(),
                                    DynamicVocabularyError.Reason.EMPTY_TEXT, null,
                                    "empty request text"));
                    return ERROR_EMPTY_TEXT;
                }
                // Without a server configuration the vocabularies are stored and the request
                // resolved at once, whatever the state or busy flag.
                if (getServerConfiguration() == null) {
                    // no server configuration: store the vocabularies locally
                    for (DynamicVocabulary dv : dynamicVocabularies) {
                        eventDispatcher.addDynamicVocabulary(dv, null);
                    }
                    result.resolve(new DynamicVocabularySet(deferred.getRequestId()));
                    return deferred.getRequestId();
                }
                switch (getConnectionState()) {
                case CONNECTING_ATTEMPT:
                    result.reject(
                            new DynamicVocabularyError(
                                    result.getRequestId(),
                                    DynamicVocabularyError.Reason.ILLEGAL_STATE_CONNECTING_ATTEMPT,
                                    null, "can't setDynamicVocabularies in state CONNECTING_ATTEMPT"));
                    return ERROR_STATE_CONNECTING_ATTEMPT;
                case DISCONNECTING_ATTEMPT:
                    result.reject(
                            new DynamicVocabularyError(
                                    result.getRequestId(),
                                    DynamicVocabularyError.Reason.ILLEGAL_STATE_DISCONNECTING_ATTEMPT,
                                    null, "can't setDynamicVocabularies in state DISCONNECTING_ATTEMPT"));
                    return ERROR_STATE_DISCONNECTING_ATTEMPT;
                case DISCONNECTED:
                    result.reject(
                            new DynamicVocabularyError(
                                    result.getRequestId(),
                                    DynamicVocabularyError.Reason.ILLEGAL_STATE_DISCONNECTED,
                                    null, "can't setDynamicVocabularies in state DISCONNECTED"));
                    return ERROR_STATE_DISCONNECTED;
                case CONNECTED:
                default:
                    // A busy controller returns ERROR_INTERPRETATION_IN_PROGRESS here, not
                    // ERROR_CONTROLLER_IS_BUSY.
                    if (controllerBusy) {
                        result.reject(
                                new DynamicVocabularyError(
                                        result.getRequestId(),
                                        DynamicVocabularyError.Reason.INTERPRETATION_IN_PROGRESS,
                                        null, "can't setDynamicVocabulary when another interpretation method is in progress"));
                        return ERROR_INTERPRETATION_IN_PROGRESS;
                    }

                    // Set before sending. The flag is cleared when dynamicVocabularyPromise, into
                    // which deferred is piped, settles.
                    controllerBusy = true;

                    // A false return from the dispatcher is reported only as ERROR_NETWORK_SEND.
                    // This method adds no rejection.
                    if (!eventDispatcher.sendDynamicVocabularies(deferred, dynamicVocabularies)) {
                        return ERROR_NETWORK_SEND;
                    }
                    return deferred.getRequestId();
                }
            }
            // fail fast for invalid client input.
            result.reject(
                    new DynamicVocabularyError(
                            result.getRequestId(),
                            DynamicVocabularyError.Reason.NULL_TEXT,
                            null, "null vocabularies specified"));
            return ERROR_NULL_TEXT;
        }
    }

    private void handleDialogEngineResponse(DialogEngineResponse response) {
        // remember whether the next recognition is open dictation
        setNextRecognitionOpenDictation(response.isNextRecognitionOpenDictation());
    }

    private void setNextRecognitionOpenDictation(boolean nextRecognitionOpenDictation) {
        // The flag lives in the event dispatcher, and connect resets it to false.
        this.eventDispatcher.setNextRecognitionOpenDictation(nextRecognitionOpenDictation);
    }
    
    public boolean isNextRecognitionOpenDictation() {
        return this.eventDispatcher.isNextRecognitionOpenDictation();
    }

    /**
     * Same as {@link #startRecordingAudio(EndpointingValues)} with the
     * record audio endpointing values from {@link NinaSettings}.
     */
    public long startRecordingAudio() {
        // Uses the record-audio endpointing values, not the recognition ones.
        return startRecordingAudio(settings.getRecordAudioEndpointingValues());
    }

    /**
     * Record audio from the user.
     *
     * @return the request id of this recording request or generic error id.
     *         Callbacks may fire in non-UI thread, so you should compare to the recording's
     *         identifier.
     */
    public long startRecordingAudio(EndpointingValues endpointingValues) {

        // Thrown before the lock, so no deferred or Observer chain is created for a null argument.
        if (endpointingValues == null) {
            throw new IllegalArgumentException("endpointingValues for startRecordingAudio cannot be null.");
        }

        synchronized (NinaMobileController.instance) {
            // The recording deferred is a BusyFlagDeferred. Its returned id is also the id the
            // chained result reports.
            RequestDeferred<AudioCollection.Result, RecordingError, Object> recordingPromise = factory.createRecordingDeferred();
            RequestDeferred<AudioCollection.Result, RecordingError, Object> result = observer.chainRecording(recordingPromise);

            switch (getConnectionState()) {
            case CONNECTING_ATTEMPT:
                result.reject(
                        new RecordingError(
                                result.getRequestId(),
                                RecordingError.Reason.ILLEGAL_STATE_CONNECTING_ATTEMPT,
                                null, "can't record audio in state CONNECTING_ATTEMPT"));
                return ERROR_STATE_CONNECTING_ATTEMPT;
            case DISCONNECTING_ATTEMPT:
                result.reject(
                        new RecordingError(
                                result.getRequestId(),
                                RecordingError.Reason.ILLEGAL_STATE_DISCONNECTING_ATTEMPT,
                                null, "can't record audio in state DISCONNECTING_ATTEMPT"));
                return ERROR_STATE_DISCONNECTING_ATTEMPT;
            case DISCONNECTED:
                result.reject(
                        new RecordingError(
                                result.getRequestId(),
                                RecordingError.Reason.ILLEGAL_STATE_DISCONNECTED,
                                null, "can't record audio in state DISCONNECTED"));
                return ERROR_STATE_DISCONNECTED;
            case CONNECTED:
            default:
                // As in recognition, the busy flag is checked before the permission.
                if (controllerBusy) {
                    result.reject(
                            new RecordingError(
                                    result.getRequestId(),
                                    RecordingError.Reason.CONTROLLER_IS_BUSY,
                                    null, "controller is busy"));
                    return ERROR_CONTROLLER_IS_BUSY;
                }

                if (!hasRecordAudioPermission()) {
                    result.reject(
                            new RecordingError(
                                    result.getRequestId(),
                                    RecordingError.Reason.RECORD_AUDIO_PERMISSION_DENIED,
                                    null, "RECORD_AUDIO permission is denied"));
                    return ERROR_RECORD_AUDIO_PERMISSION_DENIED;
                }

                controllerBusy = true;

                // stop wakeup word listener
                stopListeningForWakeupWord();

                // This local shadows the field but refers to the same object, so the timeouts come
                // from the current NinaSettings.
                NinaSettings settings = getNinaSettings();
                int recorderTimeoutMS = settings.getRecordAudioRecorderTimeoutMS();
                int startOfSpeechTimeoutMS = settings.getRecordAudioStartOfSpeechTimeoutMS();
                boolean isEndpointingEnabled = settings.isRecordAudioEndpointingEnabled();
                // Kept in a field so cancelInterpretation and stopListening can reach it. It
                // records with the session of the current connection.
                audioRecorder = factory.createRecorder(recordingPromise, recorderTimeoutMS, startOfSpeechTimeoutMS, isEndpointingEnabled, endpointingValues);
                // A recorder that fails to start returns ERROR_RECORD. This method adds no
                // rejection for that case.
                if (!audioRecorder.start(this.session)) {
                    return ERROR_RECORD;
                }

                return recordingPromise.getRequestId();
            }
        }
    }
    
    private boolean hasRecordAudioPermission() {
        // Asks PackageManager about this app's own package. It needs the context from initialize,
        // and it logs each denial.
        boolean result = false;
        Context context = getContext();
        PackageManager pm = context.getPackageManager();
        if (pm.checkPermission(Manifest.permission.RECORD_AUDIO, context.getPackageName()) ==
                PackageManager.PERMISSION_GRANTED) {
            result = true;
        }

        if (!result) {
            Logger.error("NinaMobile", "RECORD_AUDIO permission is denied.");
        }
        return result;
    }

    public boolean configureWakeupWord(WakeupWordConfig config, String ... phrases) {
        // Every phrase is checked before locking, so one null or "" entry throws and leaves the
        // current detector unchanged.
        boolean hasPhrases = ((phrases != null) && (phrases.length > 0));
        if (hasPhrases) {
            for (String phrase : phrases) {
                if (phrase == null) {
                    throw new IllegalArgumentException("phrases parameter may not have a null entry");
                }
                if ("".equals(phrase)) {
                    throw new IllegalArgumentException("phrases parameter may not have an empty entry");
                }
            }
        }

        synchronized (NinaMobileController.instance) {
            // Listening is stopped first, because the detector may be released or given new
            // phrases below.
            stopListeningForWakeupWord();

            if (wakeupWordDetector != null) {
                // With a changed config or no phrases, the old detector is released. Otherwise
                // only its phrases change. Example: the same config with phrases ("hello") keeps
                // the detector and returns true.
                if ((wakeupWordDetector.isConfigChanged(config)) || (!hasPhrases)) {
                    wakeupWordDetector.release();
                    wakeupWordDetector = null;
                }
                else {
                    wakeupWordDetector.setPhrases(phrases);
                    return true;
                }
            }

            // A null config or no phrases leaves no detector and still returns true.
            // isWakeupWordEnabled is false afterwards.
            if ((config == null) || (!hasPhrases)) {
                return true;
            }

            WakeupWordDetector.Factory builder = new WakeupWordDetector.Factory(context);
            wakeupWordDetector = new WakeupWordDetector(getObserver(), builder, config);
            wakeupWordDetector.setPhrases(phrases);
            wakeupWordDetector.initialize();
            // Reports whether the new detector ended up enabled after initialize.
            return wakeupWordDetector.isEnabled();
        }
    }

    public boolean isWakeupWordEnabled() {
        // Reads the field once without locking, so the null check and isEnabled apply to the same
        // detector.
        WakeupWordDetector wakeupWordDetector = this.wakeupWordDetector;
        return ((wakeupWordDetector != null) && (wakeupWordDetector.isEnabled()));
    }

    public long startListeningForWakeupWord() {
        // Returns 0 when listening is started or already pending. The permission check runs before
        // the lock.
        if (!hasRecordAudioPermission()) {
            return ERROR_RECORD_AUDIO_PERMISSION_DENIED;
        }

        synchronized (NinaMobileController.instance) {
            if (!isWakeupWordEnabled()) {
                return ERROR_FEATURE_NOT_CONFIGURED;
            }

            if (controllerBusy) {
                return ERROR_CONTROLLER_IS_BUSY;
            }

            // A pending thread that has not been asked to stop is reused, and 0 is returned
            // without starting a second one. A stop-requested thread is replaced.
            if ((wakeupThread != null) && (!wakeupThread.isStopRequested())) {
                return 0;
            }

            wakeupThread = new WakeupThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (NinaMobileController.instance) {
                        // A stop can arrive after the wait has ended but before this lock was
                        // taken. The field may already hold a newer thread, so this thread's own
                        // flag is read.
                        if (((WakeupThread) Thread.currentThread()).isStopRequested()) {
                            return;
                        }
                        // Cleared before listening starts, so stopListeningForWakeupWord from now
                        // on stops the detector instead of the thread.
                        wakeupThread = null;
                        if (wakeupWordDetector != null) {
                            wakeupWordDetector.startListening();
                        }
                    }
                }
            });
            wakeupThread.start();
            return 0;
        }
    }

    public void stopListeningForWakeupWord() {
        // Runs before prompts, recognition, recording and configureWakeupWord start, so the
        // detector is not listening while they use audio.
        synchronized (NinaMobileController.instance) {
            if (wakeupWordDetector == null) {
                return;
            }
            else if (wakeupThread != null) {
                // A pending thread has not started the detector yet, so only the thread is
                // stopped. Its own stop flag keeps it from starting later.
                wakeupThread.requestStop();
            }
            else {
                wakeupWordDetector.stopListening();
            }
        }
    }

    /**
     * Deferred that clears the controller-busy flag when it completes.
     */
    static class BusyFlagDeferred<D, F> extends RequestDeferred<D, F, Object> {

        /**
         * @param requestId
         */
        public BusyFlagDeferred(long requestId) {
            // The id is passed on unchanged, so chained deferreds report the same request id.
            super(requestId);
        }
        
        public BusyFlagDeferred() {
            super();
        }

        @Override
        public synchronized void resolve(Object value) {
            // Only the first settlement clears the flag. A later resolve or reject on an
            // already-settled deferred leaves the flag set, since it may belong to a newer request
            // by then.
            if (this.getState() == Promise.State.PENDING) {
                setBusy(false);
            }
            super.resolve(value);
        }

        @Override
        public synchronized void reject(Object exception) {
            if (this.getState() == Promise.State.PENDING) {
                setBusy(false);
            }
            super.reject(exception);
        }
        
        private void setBusy(boolean busy) {
            // Writes the singleton's volatile flag, so threads that read it without the instance
            // lock see the change.
            instance.controllerBusy = busy;
        }
    }

    static class DynamicVocabularyDeferred extends ExpirableDeferred<DynamicVocabularySet, DynamicVocabularyError> {
        DynamicVocabularyDeferred() {
            super();
        }

        @Override
        protected boolean isExpired(Object exception) {
            // The exception must be a DynamicVocabularyError, or the cast throws
            // ClassCastException. Only SESSION_EXPIRED counts as expiry.
            return isSessionExpired((DynamicVocabularyError) exception);
        }

        protected boolean isSessionExpired(DynamicVocabularyError er) {
            return DynamicVocabularyError.Reason.SESSION_EXPIRED == er.reason;
        }
    }

    static class InterpretationDeferred extends ExpirableDeferred<Interpretation, InterpretationError> {
        InterpretationDeferred() {
            super();
        }

        @Override
        protected boolean isExpired(Object exception) {
            // The exception must be an InterpretationError, or the cast throws ClassCastException.
            // Only SESSION_EXPIRED counts as expiry.
            return isSessionExpired((InterpretationError) exception);
        }

        protected boolean isSessionExpired(InterpretationError er) {
            return InterpretationError.Reason.SESSION_EXPIRED == er.reason;
        }
    }

    /**
     * Cleans up the controller when rejected because the session expired.
     */
    static abstract class ExpirableDeferred<D, F> extends RequestDeferred<D, F, Object> {
        /**
         * Private, so only classes nested in this file can extend it.
         */
        private ExpirableDeferred() {}

        @Override
        public synchronized void reject(Object exception) {
            // Cleanup runs only while the deferred is pending and before super.reject. Callbacks
            // that receive SESSION_EXPIRED therefore already see DISCONNECTED and a cleared busy
            // flag.
            if (this.getState() == Promise.State.PENDING &&
                    isExpired(exception)) {
                NinaMobileController.getInstance().cleanupAfterDisconnect();
            }
            super.reject(exception);
        }

        protected abstract boolean isExpired(Object exception);
    }

    /*
     * Forwards dialog engine responses to the recognition deferred.
     */
    static class DialogEngineResponseHandler implements DeferredCallback<DialogEngineResponse> {

        final RequestDeferred<Interpretation, InterpretationError, Object> deferred;

        DialogEngineResponseHandler(RequestDeferred<Interpretation, InterpretationError, Object> deferred) {
            this.deferred = deferred;
        }

        @Override
        public void onResult(DialogEngineResponse value) {
            // Reported as progress rather than as a resolution, so RecognitionDeferred can join
            // the response with the last speech interpretation.
            this.deferred.notifyProgress(value);
        }
    }

    /**
     * Forwards interpretation errors to the recognition deferred.
     */
    static class InterpretationErrorHandler implements DeferredCallback<InterpretationError> {
        final RequestDeferred<Interpretation, InterpretationError, Object> deferred;

        InterpretationErrorHandler(RequestDeferred<Interpretation, InterpretationError, Object> deferred) {
            this.deferred = deferred;
        }

        @Override
        public void onResult(InterpretationError error) {
            // Errors also travel as progress, and RecognitionDeferred.notifyProgress turns them
            // into a rejection.
            this.deferred.notifyProgress(error);
        }
    }

    /**
     * Forwards progress values to the recognition deferred.
     */
    static class ResolveHandler implements DeferredCallback<Object> {
        final RequestDeferred<Interpretation, InterpretationError, Object> deferred;

        ResolveHandler(RequestDeferred<Interpretation, InterpretationError, Object> deferred) {
            this.deferred = deferred;
        }

        @Override
        public void onResult(Object value) {
            // Other progress values reach the deferred unchanged through the last branch of
            // RecognitionDeferred.notifyProgress.
            this.deferred.notifyProgress(value);
        }
    }

    /**
     * Passes the interpretation on and forwards a successful transcription
     * to the dialog engine.
     */
    static class InterpretationHandler implements DeferredCallback<Interpretation> {

        final RequestDeferred<Interpretation, InterpretationError, Object> deferred;
        final NinaMobileController controller;
        final JSONObject requestBody;

        InterpretationHandler(RequestDeferred<Interpretation, InterpretationError, Object> deferred,
                              NinaMobileController controller,
                              JSONObject metaJson)
        {
            this.deferred = deferred;
            this.controller = controller;
            this.requestBody = metaJson;
        }

        @Override
        public void onResult(Interpretation interpretation) {
            //first resolve to client of API
            this.deferred.notifyProgress(interpretation);

            // Example: SUCCESS with transcription "weather" is stored as progress and sent as
            // SPEECH text, and the dialog response resolves the request later. SUCCESS with a null
            // transcription, or any other status, is resolved by the progress call above and
            // nothing is sent.
            boolean success = Interpretation.ResultStatus.SUCCESS == interpretation.resultStatus;
            String transcription = interpretation.getTranscription();

            if (success) {
                if (transcription != null) {
                    if (DebugMode.isEnabled()) {
                        Logger.debug("NinaMobile", "Received successful interpretation. Forwarding to dialog engine.");
                    }
                    this.controller.sendRawText(
                            this.deferred, transcription, null, InputSource.SPEECH, this.requestBody);
                }
            }
        }
    }

    /**
     * Combines the speech interpretation and the dialog engine response into
     * the final interpretation.
     */
    static class RecognitionDeferred extends InterpretationDeferred {

        /**
         * Null for text requests, which never report an Interpretation before the dialog engine
         * response.
         */
        private Interpretation lastInterpretation;

        @Override
        public synchronized void notifyProgress(Object value) {

            // Holds a successful transcription back until the dialog engine answers. Any other
            // interpretation resolves the request immediately.
            if (value instanceof Interpretation) {
                lastInterpretation = (Interpretation) value;

                // a successful transcription is resolved later with the dialog engine response
                if (!(
                        Interpretation.ResultStatus.SUCCESS == lastInterpretation.resultStatus &&
                                lastInterpretation.getTranscription() != null)) {
                    super.resolve(lastInterpretation);
                }
            }
            else if (value instanceof DialogEngineResponse) {

                DialogEngineResponse dialogEngineResponse = (DialogEngineResponse) value;

                InputSource inputSource;
                RecognitionResult recognitionResult;
                FindMeaningResult findMeaningResult;
                // A speech request takes its source and results from the stored interpretation. A
                // text request uses the response's source, or UNSPECIFIED when that is null.
                if (lastInterpretation != null) {
                    inputSource = lastInterpretation.inputSource;
                    recognitionResult = lastInterpretation.recognitionResult;
                    findMeaningResult = lastInterpretation.findMeaningResult;
                }
                else //must be TextInterpretation
                {
                    inputSource = dialogEngineResponse.inputSource;
                    if (inputSource == null) {
                        inputSource = InputSource.UNSPECIFIED;
                    }
                    recognitionResult = null;
                    findMeaningResult = null;
                }

                // update the open dictation flag
                instance.handleDialogEngineResponse(dialogEngineResponse);

                // resolve final success for recognition
                super.resolve(
                        new Interpretation(
                                getRequestId(),
                                inputSource,
                                Interpretation.ResultStatus.SUCCESS,
                                recognitionResult, findMeaningResult,
                                dialogEngineResponse));
            }
            else if (value instanceof InterpretationError) {
                // A rejection here also reaches the piped BusyFlagDeferred, which releases the
                // busy flag. For SESSION_EXPIRED, the parent class cleans up first.
                super.reject((InterpretationError) value);
            }
            else {
                // just propagate directly
                super.notifyProgress(value);
            }
        }
    }

    /**
     * Deferred for a connect request; moves the controller to CONNECTED when
     * resolved during a connecting attempt.
     */
    static class ConnectDeferred extends RequestDeferred<Connect, ConnectError, Object>
    {
        @Override
        public void resolve(Object value) {
            // The value must be a Connect, or the cast throws ClassCastException.
            this.resolveConnect((Connect) value);
        }

        public synchronized void resolveConnect(Connect value) {
            synchronized (NinaMobileController.instance) {
                Logger.debug("NinaMobile", "ConnectDeferred got resolved " + value.requestId);

                // A deferred that has already settled ignores further results.
                if (Promise.State.PENDING != getState()) {
                    Logger.debug("NinaMobile", "... but it was ignored, because we have already completed.");
                    return;
                }

                // A resolve that arrives after disconnect has moved the state on becomes a
                // rejection. reject then skips cleanup because the state is DISCONNECTING_ATTEMPT,
                // and disconnect's fail callback finishes the job.
                if (ConnectionState.CONNECTING_ATTEMPT != NinaMobileController.instance.getConnectionState()) {
                    Logger.debug("NinaMobile", "... but it was rejected because state is not CONNECTING_ATTEMPT.");
                    this.reject(new ConnectError(
                            getRequestId(), ConnectError.Reason.OTHER, null,
                            "connection aborted."));
                }
                else {
                    // The state is set before super.resolve, so connect callbacks already see
                    // CONNECTED.
                    NinaMobileController.instance.setConnectionState(ConnectionState.CONNECTED);
                    super.resolve(value);
                }
            }
        }

        @Override
        public synchronized void reject(ConnectError value) {
            // Takes the deferred's monitor and then the instance lock, the same order as
            // resolveConnect.
            synchronized (NinaMobileController.instance) {
                Logger.debug("NinaMobile", "ConnectDeferred got rejected " + value.requestId);

                if (Promise.State.PENDING != getState()) {
                    Logger.debug("NinaMobile", "... but it was ignored, because we have already completed.");
                    return;
                }

                // clean up a failed connecting attempt
                if (
                        ConnectionState.CONNECTING_ATTEMPT == NinaMobileController.instance.getConnectionState()
                ) {
                    // Only a failed connecting attempt is cleaned up here. A rejection that
                    // arrives during a disconnect is left to completeDisconnect.
                    NinaMobileController.instance.cleanupAfterDisconnect();
                }

                super.reject(value);
            }
        }
    }
    
    /**
     * An inner class that reaches the controller through NinaMobileController.this.
     */
    class WakeupThread extends Thread {
        final Runnable task;
        /**
         * A plain field. In this file requestStop and isStopRequested are called only while the
         * instance lock is held.
         */
        boolean stopRequested = false;


        WakeupThread(Runnable task) {
            this.task = task;
        }

        void requestStop() {
            stopRequested = true;
            // The interrupt ends the playback wait in run when that wait throws
            // InterruptedException, and the thread then ends without listening.
            this.interrupt();
        }

        boolean isStopRequested() {
            return stopRequested;
        }

        @Override
        public void run() {
            try {
                // Waits for the current prompt, then runs the task. The task checks this thread's
                // stop flag under the lock, which catches a stop that arrived after the wait
                // ended.
                NinaMobileController.this.waitForPromptPlayback();
                task.run();
            }
            catch (InterruptedException ie) {
                // interrupted while waiting for the prompt; do not start listening
            }
        }
    }
}
