/*
 * Robolectric tests drive the home screen's assistant through the page's JavaScript bridge. setUp
 * starts the ordering back end and points Configuration at it, switches location off, and makes
 * LocationAvailableService bindable. It then builds the activity and reports the first page as
 * finished, so the VirtualAssistant bridge can be fetched. Each test calls bridge methods and
 * steps the main looper with runUntil until a condition holds on the last evaluated script, the
 * fragments or the spoken text. The dialog engine runs once for the whole class and is read
 * reflectively to check what the app sent it. tearDown destroys the activity, releases the
 * persona's references and restores the configured URL.
 */
package com.privira.wrapper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import au.com.bralenor.olo.android.app.Configuration;
import au.com.bralenor.olo.android.app.R;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import backend.OrderingBackend;

import com.ixnotec.nina.mobile.NinaMobileController;
import com.ixnotec.nina.mobile.listeners.Interpretation;
import com.ixnotec.nina.mobile.listeners.InterpretationError;
import com.ixnotec.nina.mobile.listeners.InterpretationListener;
import com.ixnotec.nina.persona.NinaBar;
import com.ixnotec.nina.persona.ReferenceNinaPersona;
import com.privira.wrapper.utility.AndroidHost;
import com.privira.wrapper.utility.LocationAvailableService;
import com.privira.wrapper.utility.VirtualAssistantGeocodeAddressIntentService;
import com.privira.wrapper.utility.VirtualAssistantJavascriptInterface;
import com.privira.wrapper.utility.VirtualAssistantLocationService;
import com.privira.wrapper.view.PlayGifView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.nina.DialogEngineServer;

/** The assistant on the main screen, as the page opens and drives it, against the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenAssistantTest.ShadowGifMovie.class)
public class HomeScreenAssistantTest {
    /** Robolectric has no GIF decoder behind android.graphics.Movie: this one reads a GIF's size. */
    @Implements(Movie.class)
    public static class ShadowGifMovie {
        /**
         * Filled from the GIF header by decodeStream and returned by width() and height().
         */
        private int width;
        private int height;

        /**
         * Reads the first 10 bytes of the GIF header: the 'GIF' signature, then the version, then
         * the logical screen width and height as little-endian 16-bit values. A short read or a
         * wrong signature returns null.
         */
        @Implementation
        protected static Movie decodeStream(InputStream in) throws IOException {
            byte[] header = new byte[10];
            if (in.read(header) != header.length || header[0] != 'G' || header[1] != 'I' || header[2] != 'F') {
                return null;
            }
            // Builds a Movie through its long-taking constructor so that a shadow is attached and
            // can carry the size.
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
            ShadowGifMovie shadow = Shadow.extract(movie);
            // Low byte first: bytes 0x40 and 0x01 give 64 | (1 << 8) = 320.
            shadow.width = (header[6] & 0xff) | (header[7] & 0xff) << 8;
            shadow.height = (header[8] & 0xff) | (header[9] & 0xff) << 8;
            return movie;
        }

        @Implementation
        protected int width() {
            return width;
        }

        @Implementation
        protected int height() {
            return height;
        }

        /**
         * Reports a zero-length animation; setTime always reports success and draw paints nothing,
         * so views using Movie can run without frame data.
         */
        @Implementation
        protected int duration() {
            return 0;
        }

        @Implementation
        protected boolean setTime(int time) {
            return true;
        }

        @Implementation
        protected void draw(Canvas canvas, float x, float y) {
        }
    }

    /**
     * Static so that one engine serves every test in the class, from startEngine to stopEngine;
     * its dialogs from earlier tests remain visible.
     */
    private static DialogEngineServer engine;
    /**
     * Captured before setUp overwrites the static URL, so that tearDown can put it back for later
     * test classes.
     */
    private final String configured = Configuration.WEB_SERVICE_URL;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<HomeScreen> screen;
    private HomeScreen home;
    private WebView webView;
    private VirtualAssistantJavascriptInterface page;
    /**
     * The last TextToSpeech instance that runUntil has already told is ready; tests read what it
     * spoke.
     */
    private TextToSpeech readyTts;

    @BeforeClass
    public static void startEngine() throws Exception {
        engine = new DialogEngineServer().start();
    }

    @AfterClass
    public static void stopEngine() {
        engine.stop();
    }

    @Before
    public void setUp() throws Exception {
        OrderingBackend.start();
        // Makes the home screen ask the local back end for its service locations.
        Configuration.WEB_SERVICE_URL = OrderingBackend.serviceLocationsUrl();
        // location off: the lookup ends at once and the persona goes on without an address
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The service is created here and registered against its bind intent, so a bindService for
        // that intent is answered with this instance's own binder.
        LocationAvailableService service = Robolectric.buildService(LocationAvailableService.class).create().get();
        Intent bind = new Intent(app, LocationAvailableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, LocationAvailableService.class), service.onBind(bind));

        // setup() takes the activity through create, start and resume.
        screen = Robolectric.buildActivity(HomeScreen.class).setup();
        home = screen.get();
        webView = home.getWebView();
        runUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // The test calls the client's onPageFinished itself with the URL the activity loaded; only
        // after that does the test look up the VirtualAssistant interface.
        pageFinished(shadowOf(webView).getLastLoadedUrl());
        page = (VirtualAssistantJavascriptInterface) shadowOf(webView).getJavascriptInterface("VirtualAssistant");
    }

    @After
    public void tearDown() throws Exception {
        // Pauses, stops and destroys the activity before the persona references are released.
        screen.pause().stop().destroy();
        // the web view client keeps a reference to the persona per page: let it go
        Field count = ReferenceNinaPersona.class.getDeclaredField("referenceCount");
        // referenceCount is a static long, hence getLong(null). It is read once, and
        // releaseReference(true) is called that many times, so the next test's persona starts from
        // zero.
        count.setAccessible(true);
        ReferenceNinaPersona persona = ReferenceNinaPersona.getReference(app);
        for (long n = count.getLong(null); n > 0; n--) {
            persona.releaseReference(true);
        }
        Configuration.WEB_SERVICE_URL = configured;
        OrderingBackend.stop();
    }

    @Test
    public void pageOpensTheAssistantWhichGreetsAnswersHandsOffAndCloses() throws Exception {
        // Granted up front so that androidStartDRU opens the assistant at once;
        // aDeniedMicrophoneLeavesTheAssistantClosed covers the path where the permission is
        // requested instead.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.androidStartDRU();
        // The app asks the page for its variables by evaluating a getNinaVars script, and the test
        // answers below.
        runUntil(() -> lastScript().contains("getNinaVars"));
        assertNotNull(home.getFragmentManager().findFragmentById(R.id.nina_chat_container));
        assertNotNull(home.getFragmentManager().findFragmentById(R.id.dru_gif_container));

        // serviceUrl uses the reserved .invalid domain, which never resolves; preprod is passed as
        // a string.
        JSONObject ninaVars = new JSONObject().put("greetingPromptText", "Hi I'm DRU.")
                .put("greetingPromptSpeech", "Hi, I'm DRU. Let's get cooking.")
                .put("serviceUrl", "https://example.invalid/").put("customerToken", "").put("preprod", "false");
        page.androidSetNinaVars(ninaVars.toString());

        // the engine's greeting on the page, the greeting spoken
        runUntil(() -> lastScript().contains("displayAgentMessage") && lastScript().contains("Hi, I can help you order."));
        // the greeting spoken: the page's, or the engine's once its first answer is in
        runUntil(() -> readyTts != null && shadowOf(readyTts).getLastSpokenText() != null);
        // Both possible greetings begin with "Hi", so the check holds whichever one was spoken
        // last.
        assertTrue(shadowOf(readyTts).getLastSpokenText().startsWith("Hi"));

        // an item tapped on the page goes to the engine; its reply shows on the page
        page.androidItemClickedHandler("1", "Order a pizza", "");
        runUntil(() -> lastScript().contains("What size would you like?"));

        // the engine hands off: its session's page opens and the assistant closes
        page.androidItemClickedHandler("2", "My usual quick order", "");
        // String.valueOf turns a null URL into "null", so the check cannot throw before the first
        // load.
        runUntil(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("/en/VirtualAssistant/HandOff?sessionId="));
        // The greedy .* strips everything through the last "sessionId=":
        // ".../HandOff?sessionId=abc" leaves "abc".
        String sessionId = shadowOf(webView).getLastLoadedUrl().replaceAll(".*sessionId=", "");
        assertNotNull(engine.getDialog(sessionId));
        // The chat fragment is the one waited on; the face fragment is expected to be gone by then
        // too.
        runUntil(() -> home.getFragmentManager().findFragmentById(R.id.nina_chat_container) == null);
        assertNull(home.getFragmentManager().findFragmentById(R.id.dru_gif_container));

        // the order page after the hand-off tells the engine to finalize
        final AtomicReference<String> reply = new AtomicReference<String>();
        // Keeps only the latest text prompt in an AtomicReference, which the runUntil lambda can
        // read because the reference itself stays final.
        InterpretationListener engineReplies = new InterpretationListener() {
            public void onInterpretation(Interpretation interpretation) {
                reply.set(interpretation.dialogEngineResponse.getTextPrompt());
            }

            // Errors are ignored, so a failed interpretation ends in runUntil's timeout rather
            // than in its own assertion.
            public void onInterpretationError(InterpretationError error) {
            }
        };
        // The observer belongs to the process-wide controller, so the listener is removed in
        // finally to keep it out of later tests.
        NinaMobileController.getInstance().getObserver().registerInterpretationListener(engineReplies);
        try {
            // Reports the saved home URL plus /en/OrderDetails as finished, the page that follows
            // the hand-off.
            pageFinished(SharedPrefUtil.getOLOHomeUrlFromSharedPref(home) + "/en/OrderDetails");
            runUntil(() -> "Your order is empty. What would you like?".equals(reply.get()));
        } finally {
            NinaMobileController.getInstance().getObserver().unregisterInterpretationListener(engineReplies);
        }
    }

    @Test
    public void aFixWithNoStreetAddressStillLetsTheAssistantGreet() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Only the network provider is turned on, and ACCESS_FINE_LOCATION is granted with the
        // microphone, so a location lookup actually starts.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The three location-related services are registered as bindable with this helper, and its
        // runUntil is used for the rest of the test.
        AndroidHost services = new AndroidHost();
        services.bindable(LocationAvailableService.class);
        services.bindable(VirtualAssistantLocationService.class);
        services.bindable(VirtualAssistantGeocodeAddressIntentService.class);
        page.androidStartDRU();
        services.runUntil(() -> lastScript().contains("getNinaVars"));
        // There is no greetingPromptSpeech here, and the "no-address" token marks this test's
        // dialog among the engine's dialogs.
        page.androidSetNinaVars(new JSONObject().put("greetingPromptText", "Hi I'm DRU.")
                .put("serviceUrl", "https://example.invalid/").put("customerToken", "no-address").toString());
        // Waits until the app has asked for network location updates before delivering a position.
        services.runUntil(() -> !locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        // Robolectric's geocoder finds no address for any fix
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-33.86);
        fix.setLongitude(151.20);
        // Delivers the position to the listeners that requested updates.
        locations.simulateLocation(fix);
        services.runUntil(() -> lastScript().contains("displayAgentMessage") && lastScript().contains("Hi, I can help you order."));
        JSONObject sent = null;
        // Reads the engine's private dialogs map and keeps the dialog whose ninaVars carry the
        // "no-address" token; dialogs from other tests in the same engine are skipped.
        for (Object dialog : ((Map<?, ?>) ReflectionHelpers.getField(engine, "dialogs")).values()) {
            JSONObject vars = ReflectionHelpers.getField(dialog, "ninaVars");
            sent = "no-address".equals(vars.optString("customerToken")) ? vars : sent;
        }
        // With no address found, state is sent as an empty string and the gpsAddress key is left
        // out.
        assertEquals("", sent.getString("state"));
        assertFalse(sent.has("gpsAddress"));
    }

    @Test
    public void theFaceShowsTheExpressionOfEachState() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.androidStartDRU();
        runUntil(() -> home.getFragmentManager().findFragmentById(R.id.dru_gif_container) != null);
        // Runs the queued main-thread work so that the face fragment has set its first animation.
        shadowOf(Looper.getMainLooper()).idle();
        NinaChatFragment chat = (NinaChatFragment) home.getFragmentManager().findFragmentById(R.id.nina_chat_container);
        assertEquals(R.drawable.persona_idle_animation, shownGif());
        // the face is centred on the screen between panels as tall as it
        LinearLayout face = (LinearLayout) home.getFragmentManager().findFragmentById(R.id.dru_gif_container).getView();
        View gif = face.getChildAt(1);
        // The gif's horizontal centre must equal half the display width; for example, with a
        // display 1080 pixels wide, the centre is 540.
        assertEquals(home.getResources().getDisplayMetrics().widthPixels / 2, gif.getLeft() + gif.getWidth() / 2);
        // Child 0 is the panel before the gif, and it is required to be exactly as tall as the
        // gif.
        assertEquals(gif.getHeight(), face.getChildAt(0).getHeight());

        // Drives the bar through each state; assertFace idles the looper before each check, so the
        // face's update has run.
        NinaBar bar = chat.getPersona().ninaBar;
        bar.toSleep(bar.ninaDefaultSleepPrompt);
        assertFace(R.drawable.sleeping_animation);
        bar.toLimbo(bar.ninaPromptWaking, true);
        assertFace(R.drawable.energy_animation);
        bar.toListening();
        assertFace(R.drawable.listening_animation);
        // A volume of 0.8 while listening switches to the energetic listening animation.
        bar.setVolumeIntensity(0.8f);
        assertFace(R.drawable.listening_energy_animation);
        bar.toProcessing();
        assertFace(R.drawable.processing_animation);
        bar.processingComplete();
        assertFace(R.drawable.success_animation);
        // Limbo with no prompt and false returns the face to the idle animation shown at the
        // start.
        bar.toLimbo(null, false);
        assertFace(R.drawable.persona_idle_animation);
    }

    @Test
    public void aDeniedMicrophoneLeavesTheAssistantClosed() throws Exception {
        page.androidStartDRU();
        // Without a granted microphone, starting asks for the permission with request code 201,
        // and the denial below is sent back with the same code.
        assertEquals(201, shadowOf(home).getLastRequestedPermission().requestCode);
        home.onRequestPermissionsResult(201, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Lets any work posted by the permission result run before checking that neither fragment
        // was added.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getFragmentManager().findFragmentById(R.id.nina_chat_container));
        assertNull(home.getFragmentManager().findFragmentById(R.id.dru_gif_container));
    }

    private void assertFace(int drawable) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(drawable, shownGif());
    }

    /** The animation the face fragment's gif view plays. */
    private int shownGif() throws Exception {
        // The gif view is the wrapper's child at index 1, between the two panels; its private
        // movieResourceId names the drawable it plays.
        DruGifFragment fragment = (DruGifFragment) home.getFragmentManager().findFragmentById(R.id.dru_gif_container);
        LinearLayout wrapper = (LinearLayout) fragment.getView();
        Field id = PlayGifView.class.getDeclaredField("movieResourceId");
        id.setAccessible(true);
        return id.getInt(wrapper.getChildAt(1));
    }

    private void pageFinished(String url) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /** What the app last ran in the page (the bridge's messages). */
    private String lastScript() {
        return String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
    }

    /**
     * Runs the main thread one task at a time until done, so that a script that a later task
     * replaces is still seen; Android's speech engine gets ready when asked.
     */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // A 15-second wall-clock limit; past it, the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each new TextToSpeech instance is sent onInit(SUCCESS) exactly once; readyTts
            // prevents a second init of the same instance.
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && tts != readyTts) {
                readyTts = tts;
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            // When the queue is empty, the shadow clock moves 50 ms so delayed posts come due, and
            // a 10 ms real sleep gives other threads time to post results.
            if (main.isIdle()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(50));
                Thread.sleep(10);
            } else {
                main.runOneTask();
            }
        }
    }

    @Test
    public void customerDetailsWithoutAUnitNumberAreAllKept() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.androidStartDRU();
        runUntil(() -> home.getFragmentManager().findFragmentById(R.id.nina_chat_container) != null);
        // The details carry no UnitNo field; the persona must report it as an empty string while
        // keeping the other fields.
        page.androidSetCustomerDetails("{\"StreetNo\":\"12\",\"StreetName\":\"Main St\",\"Suburb\":\"Sydney\","
                + "\"PostCode\":\"2000\",\"QuickOrderId\":\"q-1\"}");
        ReferenceNinaPersona persona = ((NinaChatFragment) home.getFragmentManager().findFragmentById(R.id.nina_chat_container)).getPersona();
        assertEquals("", persona.GetDeliveryAddressUnitNo());
        assertEquals("12", persona.GetDeliveryAddressStreetNo());
        assertEquals("q-1", persona.GetQuickOrderId());
    }

    /** A geocoder that finds one Sydney address for any fix. */
    @Implements(Geocoder.class)
    public static class ShadowSydneyGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "12 Smith Street");
            address.setAddressLine(1, "Surry Hills NSW 2010");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = ShadowSydneyGeocoder.class)
    public void anAustralianSuburbOfTwoWordsIsKeptWhole() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.androidStartDRU();
        runUntil(() -> lastScript().contains("getNinaVars"));
        // Runs the geocode service's handler directly with an empty intent; the result is read
        // from the fragment held in the service's static ninaChatFragment.
        Robolectric.buildIntentService(VirtualAssistantGeocodeAddressIntentService.class, new Intent()).create().handleIntent();
        ReferenceNinaPersona persona = VirtualAssistantGeocodeAddressIntentService.ninaChatFragment.getPersona();
        // From the line "Surry Hills NSW 2010", the two-word suburb is kept whole, the state comes
        // back lower-cased as "nsw", and the postcode is "2010".
        assertEquals("Surry Hills", persona.GetGPSAddressSuburb());
        assertEquals("nsw", persona.GetGPSAddressState());
        assertEquals("2010", persona.GetGPSAddressPostCode());
    }
}
