package com.ixnotec.nina.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnotec.nina.persona.DruAssistFacialExpressions;
import com.ixnotec.nina.persona.ReferenceNinaPersona;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.nina.DialogEngineServer;

/** The SDK's chat screen, hosted as the README shows, against the dialog engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NinaChatFragmentTest {

    /** The README's host. */
    public static class ChatActivity extends Activity {
        private ReferenceNinaPersona persona;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState == null) {
                getFragmentManager().beginTransaction().add(android.R.id.content, new NinaChatFragment()).commit();
            }
            persona = ReferenceNinaPersona.getReference(this);
            persona.SetGreetingPromptSpeech("Hi, what would you like?");
        }

        @Override
        protected void onPostCreate(Bundle savedInstanceState) {
            super.onPostCreate(savedInstanceState);
            // the fragment is up and has summoned the persona: now it may wake and greet
            persona.WakeUpAfterNinaVarsLoaded();
            persona.WakeUpAfterLocationProcessed();
        }

        @Override
        protected void onDestroy() {
            persona.releaseReference(getChangingConfigurations() == 0);
            super.onDestroy();
        }
    }

    private static DialogEngineServer server;
    private ActivityController<ChatActivity> host;
    private TextToSpeech readyTts;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new DialogEngineServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void tearDown() throws Exception {
        host.pause().stop().destroy();
        // the last release stops the persona's threads
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && "Persona.InterpretationListener".equals(t.getName())));
    }

    @Test
    public void typedTurnAndTappedOptionShowAsBubbles() throws Exception {
        host = Robolectric.buildActivity(ChatActivity.class).setup();
        List<Object> faces = new ArrayList<Object>();
        host.get().persona.ninaBar.ninaAnimatedIcon.GetDruAssistObservable().addObserver((o, face) -> faces.add(face));
        View root = host.get().findViewById(android.R.id.content);
        ListView transcript = find(root, ListView.class, null);

        // the engine's greeting, and the text field (no microphone permission here)
        waitFor(() -> bubbles(transcript).contains("Hi, I can help you order. What would you like?"));
        EditText input = find(root, EditText.class, null);
        waitFor(() -> input.getVisibility() == View.VISIBLE);

        // an option of the greeting (the persona reports an input after it sends it, so an
        // answer may come first and clear the options of the next reply: tap before typing)
        waitFor(() -> find(options(transcript), TextView.class, "Order a pizza") != null);
        find(options(transcript), TextView.class, "Order a pizza").performClick();
        waitFor(() -> bubbles(transcript).contains("What size would you like?")
                && bubbles(transcript).contains("Order a pizza"));

        input.setText("Large");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> bubbles(transcript).contains("One large pizza added. Anything else, or checkout?")
                && bubbles(transcript).contains("Large"));

        List<String> expected = new ArrayList<String>();
        // the persona's context turn: this screen shows every input the persona reports
        expected.add("##open_dialog");
        expected.add("Hi, I can help you order. What would you like?");
        expected.add("Order a pizza");
        expected.add("What size would you like?");
        expected.add("Large");
        expected.add("One large pizza added. Anything else, or checkout?");
        // and a quick answer may show before the input it answers
        assertEquals(expected.size(), bubbles(transcript).size());
        assertEquals(new HashSet<String>(expected), new HashSet<String>(bubbles(transcript)));
        assertEquals(1, Collections.frequency(shadowOf(readyTts).getSpokenTextList(), "Hi, what would you like?"));

        // input over the engine's limit gets the persona's own prompt, with no concept to upset it
        input.setText(String.join("", Collections.nCopies(30, "Large pizza ")));
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitFor(() -> shadowOf(readyTts).getSpokenTextList()
                .contains("That was a bit long for me. Please try something shorter."));
        assertFalse(faces.contains(DruAssistFacialExpressions.Upset));
    }

    /** The text of each transcript row, as its bubble shows it. */
    private static List<String> bubbles(ListView transcript) {
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = transcript.getAdapter();
        for (int i = transcript.getHeaderViewsCount(); i < adapter.getCount() - transcript.getFooterViewsCount(); i++) {
            TextView bubble = find(adapter.getView(i, null, transcript), TextView.class, null);
            texts.add(bubble.getText().toString());
        }
        return texts;
    }

    /** The options below the transcript (the list's footer). */
    private static View options(ListView transcript) {
        ListAdapter adapter = transcript.getAdapter();
        return adapter.getView(adapter.getCount() - 1, null, transcript);
    }

    /** The first view of the type (with the text, if given) in the tree. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main thread until the condition holds; Android's speech engine gets ready when asked. */
    private void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.get()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && tts != readyTts) {
                readyTts = tts;
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
