/*
 * Checks how the process-wide NinaMobileController is set up under Robolectric: what the app's
 * start leaves in place, how the server port is read from a system property, and which
 * configurations initialize refuses. It also checks what the controller answers while it is not
 * connected. Tests that need a fresh controller call ControllerTestReset.reset() first. The others
 * depend on the controller's current state: they expect it to be already initialized, or
 * disconnected.
 */
package com.ixnotec.nina.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.ixnotec.nina.mobile.listeners.PlaybackError;
import com.ixnotec.nina.mobile.listeners.PlaybackListener;
import com.ixnotec.nina.mobile.listeners.PlaybackQueueEmptied;
import com.ixnotec.nina.mobile.listeners.PlaybackStarted;
import com.ixnotec.nina.mobile.listeners.PlaybackStopped;
import com.privira.wrapper.DominosApplication;

import dom.nuance.com.au.dru.DruServerConfiguration;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NinaMobileControllerSetupTest {

    /**
     * Multi-colo configuration pointing at local port 1, passed wherever initialize needs a dialog
     * engine configuration that the test does not use further.
     */
    private static final DialogEngineConfiguration MULTI_COLO = DialogEngineConfiguration.createMultiColoConfiguration(
            "http://127.0.0.1:1/colo", Collections.<String, String>emptyMap());

    private final NinaMobileController controller = NinaMobileController.getInstance();

    @Test
    public void appStartInitializesTheControllerOnce() {
        // Robolectric has already created the Application and run its onCreate, so the controller
        // is expected to be initialized before this test starts.
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, DominosApplication.getInstance());
        assertSame(DominosApplication.ninaConfiguration, controller.getServerConfiguration());
        assertEquals("NR", PreferenceManager.getDefaultSharedPreferences(app).getString("list_preference_reco", null));
        assertEquals(NinaSettings.AudioCodec.SPEEX_WB, controller.getNinaSettings().getInputCodec());
        assertEquals(NinaLogLevel.DEBUG, controller.getNinaSettings().getNinaLogLevel());
        assertNotNull(controller.getDeviceId());
        // A second initialize on an initialized controller must throw IllegalStateException,
        // whatever arguments it is given.
        try {
            controller.initialize(app, DominosApplication.ninaConfiguration, new DialogEngineConfiguration());
            fail("second initialize accepted");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void serverAddressesFollowTheSetting() {
        // The port setting is read when DruServerConfiguration is built or queried, so it is set
        // first. It is cleared in the finally block so the 9123 port does not leak into other
        // tests in the same JVM.
        System.setProperty("nina.server.port", "9123");
        try {
            DruServerConfiguration configuration = new DruServerConfiguration(RuntimeEnvironment.getApplication().getResources());
            assertEquals("http://127.0.0.1:9123/prod/colo", configuration.getMultiColoLookupUrlString());
            assertEquals(9123, configuration.getGatewayPort());
        } finally {
            System.clearProperty("nina.server.port");
        }
    }

    @Test
    public void invalidServerConfigurationIsRefusedAndLeavesTheControllerUninitialized() {
        final Context context = RuntimeEnvironment.getApplication();
        final Resources resources = context.getResources();
        // Starts from an uninitialized controller, so each refused initialize can be shown to
        // leave it that way.
        ControllerTestReset.reset();
        // Each anonymous subclass overrides one getter with a bad value and keeps the
        // resource-based values for the rest, so the exact message shows which check rejected it.
        assertInvalid("Gateway Id must not be empty", new DruServerConfiguration(resources) {
            @Override
            public String getGatewayId() {
                return "";
            }
        });
        // 65536 is one past the top of the accepted range [0, 65535] named in the message.
        assertInvalid("Gateway Port must be in the range [ 0, 65535 ]", new DruServerConfiguration(resources) {
            @Override
            public int getGatewayPort() {
                return 65536;
            }
        });
        assertInvalid("TTS Default Locale is invalid", new DruServerConfiguration(resources) {
            @Override
            public String getTtsDefaultLocale() {
                return "en_AU";
            }
        });
        assertInvalid("getSslPinningCertificateCommonName() returned invalid value \"\"", new DruServerConfiguration(resources) {
            @Override
            public String getSslPinningCertificateCommonName() {
                return "";
            }
        });
        // After four refused initializations the controller is still uninitialized, so getDeviceId
        // throws instead of returning an id.
        try {
            controller.getDeviceId();
            fail("uninitialized controller gave a device id");
        } catch (IllegalStateException expected) {
        }
        // The unmodified resource configuration is accepted, which shows that the earlier refusals
        // did not leave the controller unusable.
        controller.initialize(context, new DruServerConfiguration(resources), MULTI_COLO);
        assertNotNull(controller.getDeviceId());
    }

    /**
     * Expects initialize to throw InvalidConfigurationException carrying exactly the given
     * message; any other outcome fails the test.
     */
    private void assertInvalid(String message, NinaServerConfiguration configuration) {
        try {
            controller.initialize(RuntimeEnvironment.getApplication(), configuration, MULTI_COLO);
            fail("accepted: " + message);
        } catch (InvalidConfigurationException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void requestsWhileDisconnectedReturnErrorCodesAndReachListeners() throws Exception {
        // The listener puts every playback event on this queue so the test thread can wait for
        // them in order.
        final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        PlaybackListener listener = new PlaybackListener() {
            public void onPlaybackStarted(PlaybackStarted started) {
                events.add(started);
            }

            public void onPlaybackStopped(PlaybackStopped stopped) {
                events.add(stopped);
            }

            public void onPlaybackError(PlaybackError error) {
                events.add(error);
            }

            public void onPlaybackQueueEmptied(PlaybackQueueEmptied emptied) {
                events.add(emptied);
            }
        };
        controller.getObserver().registerPlaybackListener(listener);
        try {
            // While disconnected, playPrompt returns the error code instead of a request id. It
            // also reports a PlaybackError, then a PlaybackQueueEmptied, both with the same
            // request id.
            long requestId = controller.playPrompt("Hello");
            assertEquals(NinaMobileController.ERROR_STATE_DISCONNECTED, requestId);
            PlaybackError error = (PlaybackError) events.poll(5, TimeUnit.SECONDS);
            assertEquals(PlaybackError.Reason.ILLEGAL_STATE_DISCONNECTED, error.reason);
            assertEquals(error.requestId, ((PlaybackQueueEmptied) events.poll(5, TimeUnit.SECONDS)).requestId);
        } finally {
            controller.getObserver().unregisterPlaybackListener(listener);
        }
        assertEquals(NinaMobileController.ERROR_STATE_DISCONNECTED, controller.startRecordingAudio());
        assertEquals(NinaMobileController.ERROR_STATE_DISCONNECTED, controller.disconnect());
        assertEquals(NinaMobileController.ERROR_STATE_DISCONNECTED, controller.setDynamicVocabularies(
                new DynamicVocabulary(new DynamicVocabulary.ConceptName("stores"), "Bondi")));
        // With no vocabularies or a null one, the argument error codes come back instead of
        // ERROR_STATE_DISCONNECTED.
        assertEquals(NinaMobileController.ERROR_EMPTY_TEXT, controller.setDynamicVocabularies());
        assertEquals(NinaMobileController.ERROR_NULL_TEXT, controller.setDynamicVocabularies((DynamicVocabulary) null));
    }

    @Test
    public void withoutServerConfigurationVocabulariesAreKeptLocally() {
        ControllerTestReset.reset();
        // Initialized with only a direct dialog engine configuration and no server configuration,
        // so vocabularies can be set but connect is not possible.
        controller.initialize(RuntimeEnvironment.getApplication(),
                DialogEngineConfiguration.createDirectConfiguration("http://127.0.0.1:1/agent"));
        DynamicVocabulary.ConceptName stores = new DynamicVocabulary.ConceptName("stores");
        DynamicVocabulary vocabulary = new DynamicVocabulary(stores, "Bondi", "Manly");
        // A positive result is a request id: the vocabulary is accepted and stored locally even
        // though nothing is connected.
        assertTrue(controller.setDynamicVocabularies(vocabulary) > 0);
        assertTrue(controller.getDynamicVocabularyConcepts().contains(stores));
        // The lookup uses a different ConceptName object from the one stored, which works only
        // because ConceptName compares by value. The entry holds the very vocabulary instance that
        // was passed in.
        assertSame(vocabulary, controller.getDynamicVocabularyEntry(stores).getVocabulary());
        try {
            controller.getDynamicVocabularyEntry(new DynamicVocabulary.ConceptName("toppings"));
            fail("unknown concept gave an entry");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Without a server configuration, connect throws IllegalStateException instead of
            // returning an error code.
            controller.connect();
            fail("connected without server configuration");
        } catch (IllegalStateException expected) {
        }
    }
}
