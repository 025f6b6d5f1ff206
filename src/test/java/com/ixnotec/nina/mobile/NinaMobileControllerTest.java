/*
 * Drives the controller through connect, text and speech turns, prompt playback and audio
 * recording against a local DialogEngineServer, started once for the class. Each test registers
 * listeners that put events on one queue, and next() waits for them while advancing the main
 * looper. Robolectric runs each test with a new App instance while the controller stays the same
 * object. App clears the initialized flag first, so each onCreate can call initialize again.
 * tearDown disconnects after any test that left a connection open, so the next test starts
 * disconnected.
 */
package com.ixnotec.nina.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import au.com.bralenor.olo.android.app.R;

import com.ixnotec.nina.mobile.listeners.AudioCollected;
import com.ixnotec.nina.mobile.listeners.AudioCollectionCancelled;
import com.ixnotec.nina.mobile.listeners.AudioCollectionListener;
import com.ixnotec.nina.mobile.listeners.Connect;
import com.ixnotec.nina.mobile.listeners.ConnectError;
import com.ixnotec.nina.mobile.listeners.ConnectionListener;
import com.ixnotec.nina.mobile.listeners.ConnectionLost;
import com.ixnotec.nina.mobile.listeners.Disconnect;
import com.ixnotec.nina.mobile.listeners.DisconnectError;
import com.ixnotec.nina.mobile.listeners.Interpretation;
import com.ixnotec.nina.mobile.listeners.InterpretationError;
import com.ixnotec.nina.mobile.listeners.InterpretationListener;
import com.ixnotec.nina.mobile.listeners.PlaybackError;
import com.ixnotec.nina.mobile.listeners.PlaybackListener;
import com.ixnotec.nina.mobile.listeners.PlaybackQueueEmptied;
import com.ixnotec.nina.mobile.listeners.PlaybackStarted;
import com.ixnotec.nina.mobile.listeners.PlaybackStopped;
import com.ixnotec.nina.ssml.SsmlBuilder;
import com.privira.wrapper.DominosApplication;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.nina.DialogEngineServer;

/**
 * The controller's connect, turn, prompt and recording calls, from the app's start, against the
 * dialog engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NinaMobileControllerTest.App.class)
public class NinaMobileControllerTest {

    /** The app's Application; the controller is process-wide, so each test's app initializes it again. */
    public static class App extends DominosApplication {
        @Override
        public void onCreate() {
            // Must come before super.onCreate: initialize refuses an already-initialized
            // controller, and the flag is still set from the previous test in this JVM.
            NinaMobileController.getInstance().initialized = false;
            super.onCreate();
        }
    }

    private static DialogEngineServer server;

    /**
     * Shared by all listeners in arrival order; next() takes from its head, so the tests rely on
     * the order in which events arrive.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    private NinaMobileController controller;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test in the class and is stopped after the last one.
        server = new DialogEngineServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Recording and speech turns need the microphone permission.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = NinaMobileController.getInstance();
        Observer observer = controller.getObserver();
        observer.registerConnectionListener(new ConnectionListener() {
            public void onConnect(Connect connect) {
                events.add(connect);
            }

            public void onConnectError(ConnectError error) {
                events.add(error);
            }

            public void onDisconnect(Disconnect disconnect) {
                events.add(disconnect);
            }

            public void onDisconnectError(DisconnectError error) {
                events.add(error);
            }

            public void onConnectionLost(ConnectionLost lost) {
                events.add(lost);
            }
        });
        observer.registerInterpretationListener(new InterpretationListener() {
            public void onInterpretation(Interpretation interpretation) {
                events.add(interpretation);
            }

            public void onInterpretationError(InterpretationError error) {
                events.add(error);
            }
        });
        // Started and queue-emptied events are dropped, so after a prompt the next queued playback
        // event is its PlaybackStopped or an error.
        observer.registerPlaybackListener(new PlaybackListener() {
            public void onPlaybackStarted(PlaybackStarted started) {
            }

            public void onPlaybackStopped(PlaybackStopped stopped) {
                events.add(stopped);
            }

            public void onPlaybackError(PlaybackError error) {
                events.add(error);
            }

            public void onPlaybackQueueEmptied(PlaybackQueueEmptied emptied) {
            }
        });
        observer.registerAudioCollectionListener(new AudioCollectionListener() {
            public void onAudioCollected(AudioCollected collected) {
                events.add(collected);
            }

            public void onAudioCollectionCancelled(AudioCollectionCancelled cancelled) {
                events.add(cancelled);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Waiting for Disconnect leaves the controller disconnected before the next test, which
        // calls connect or expects error codes.
        if (controller.getConnectionState() == NinaMobileController.ConnectionState.CONNECTED) {
            controller.disconnect();
            next(Disconnect.class);
        }
        // Removes any audio source a test installed, so later recordings do not read it.
        ShadowAudioRecord.clearSource();
    }

    /** The next event, which must be of the given type; the main looper runs meanwhile. */
    private <T> T next(Class<T> type) throws InterruptedException {
        // Waits for up to 10 seconds of wall time. Each round advances the main looper by 50 ms of
        // simulated time, so callbacks posted to it are delivered, then waits up to 10 ms for a
        // queued event.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Object event = events.poll(10, TimeUnit.MILLISECONDS);
            if (event != null) {
                // The first event to arrive must be of the requested type; an event of any other
                // type fails the test at once instead of being skipped.
                assertTrue("expected " + type.getSimpleName() + " but got " + event, type.isInstance(event));
                return type.cast(event);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private void connect() throws InterruptedException {
        // A positive return is the request id. The connection counts as made only once the Connect
        // event has arrived.
        assertTrue(controller.connect() > 0);
        next(Connect.class);
        assertEquals(NinaMobileController.ConnectionState.CONNECTED, controller.getConnectionState());
    }

    @Test
    public void textTurnsComeBackWithTheEnginesResponse() throws Exception {
        connect();
        // Opens the dialog; the greeting is expected to ask what the user would like.
        controller.sendTextToDialogEngine("##open_dialog", InputSource.TYPED);
        DialogEngineResponse greeting = next(Interpretation.class).dialogEngineResponse;
        assertTrue(greeting.getTtsPrompt().contains("What would you like"));

        long requestId = controller.sendTextToDialogEngine("I want a pizza", InputSource.TYPED);
        Interpretation interpretation = next(Interpretation.class);
        assertEquals(requestId, interpretation.requestId);
        assertEquals("What size would you like?", interpretation.dialogEngineResponse.getTtsPrompt());
        // The TalkAgentResponse field holds a JSON document as a string, so it is parsed a second
        // time to read @IID.
        String talkAgentResponse = interpretation.dialogEngineResponse.getJSONRepresentation().getString("TalkAgentResponse");
        assertEquals("2", new JSONObject(talkAgentResponse).getString("@IID"));
    }

    @Test
    public void speechTurnGoesThroughTheRecognizerToTheEngine() throws Exception {
        connect();
        long requestId = controller.startListeningForDialogEngineUpdate();
        assertTrue(requestId > 0);
        // Lets the main looper run what startListeningForDialogEngineUpdate posted, so a
        // SpeechRecognizer exists before the test delivers results to the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle results = new Bundle();
        // Simulates the recognizer hearing "order a pizza". The controller is expected to send
        // that transcription as a SPEECH turn under the same request id.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("order a pizza")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);

        Interpretation interpretation = next(Interpretation.class);
        assertEquals(requestId, interpretation.requestId);
        assertEquals(InputSource.SPEECH, interpretation.inputSource);
        assertEquals("order a pizza", interpretation.getTranscription());
        assertEquals("What size would you like?", interpretation.dialogEngineResponse.getTtsPrompt());
    }

    @Test
    public void promptsOfEachKindPlayToTheEnd() throws Exception {
        // Every MediaPlayer data source reports a 100 ms duration, so the URI and raw resource
        // prompts can play to the end and report PlaybackStopped.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        connect();
        controller.playPrompt("Hello there");
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The TextToSpeech instance is created by the first prompt. The test calls its init
        // listener with SUCCESS, after which the text is spoken and PlaybackStopped follows.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        next(PlaybackStopped.class);
        assertEquals("Hello there", shadowOf(tts).getLastSpokenText());

        // The SSML prompt arrives at the TextToSpeech engine as plain text, "Fish & chips", not as
        // markup.
        controller.playPrompt(SsmlBuilder.createSsmlBuilder("en-AU", true).addText("Fish & chips").close());
        next(PlaybackStopped.class);
        assertEquals("Fish & chips", shadowOf(tts).getLastSpokenText());

        controller.playPrompt(URI.create("http://127.0.0.1/prompt.wav"));
        next(PlaybackStopped.class);

        controller.playPrompt(R.raw.interpretation_error);
        next(PlaybackStopped.class);
    }

    @Test
    public void recordingReturnsTheAudio() throws Exception {
        // Each buffer read is filled with a square wave. Only the odd byte of each byte pair is
        // written, at 40 or -40. The sign flips every 32 bytes: i from 0 to 30 gives 40, 32 to 62
        // gives -40.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // a square wave, loud enough to count as speech
                for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
                    audioData[i + 1] = (byte) ((i / 32) % 2 == 0 ? 40 : -40);
                }
                return sizeInBytes;
            }
        });
        connect();
        assertTrue(controller.startRecordingAudio() > 0);
        // Gives the recording thread 200 ms of real time to read buffers before listening is
        // stopped.
        Thread.sleep(200);
        controller.stopListening();
        AudioCollected collected = next(AudioCollected.class);
        assertTrue(collected.data.length > 0);
    }

    @Test
    public void turnsThatCannotRunReturnErrorCodes() throws Exception {
        // Before any connect, a speech turn is refused with ERROR_STATE_DISCONNECTED and also
        // reported as an InterpretationError.
        assertEquals(NinaMobileController.ERROR_STATE_DISCONNECTED, controller.startListeningForDialogEngineUpdate());
        next(InterpretationError.class);
        assertEquals(NinaMobileController.ERROR_NULL_TEXT, controller.sendTextToDialogEngine(null));
        next(InterpretationError.class);

        connect();
        // A started speech turn keeps the controller busy, so a text turn in the meantime gets
        // ERROR_CONTROLLER_IS_BUSY and its own error event.
        assertTrue(controller.startListeningForDialogEngineUpdate() > 0);
        assertEquals(NinaMobileController.ERROR_CONTROLLER_IS_BUSY, controller.sendTextToDialogEngine("hello"));
        assertEquals(InterpretationError.Reason.CONTROLLER_IS_BUSY, next(InterpretationError.class).reason);
        // cancelListening returns true for the pending speech turn, and that turn then ends with a
        // CANCELLED error.
        assertTrue(controller.cancelListening());
        assertEquals(InterpretationError.Reason.CANCELLED, next(InterpretationError.class).reason);
    }
}
