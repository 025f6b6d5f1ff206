/*
 * Builds a chat screen around a shared persona object: a vertical layout holds a hidden
 * co-browsing frame and a transcript list that stacks from the bottom, with tappable options in
 * its footer. Persona callbacks arrive through personaListener, which sets the session flag and
 * routes greetings, inputs, dialog responses and timeouts to handler methods. Those handlers add
 * transcript items and option views. Every change to the list data, the options container or the
 * co-browsing frame happens on the main thread, either inline or by posting to the static
 * main-looper handler, and posts run in the order they were made. onCreate must run before
 * onCreateView, since it fetches the persona and fills in the resource values and the bottom
 * spacer that the views use.
 */
package com.ixnotec.nina.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnotec.nina.mobile.DialogEngineResponse;
import com.ixnotec.nina.mobile.InputSource;
import com.ixnotec.nina.persona.R;
import com.ixnotec.nina.persona.ReferenceNinaPersona;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Built-in fragment that demonstrates how to build a chat app with NinaPersona.
 */
public class NinaChatFragment extends Fragment {
    private static final String LOGTAG = "NinaChatFragment";
    /**
     * Static and bound to the main looper, so all instances share it. Posting through it
     * serializes UI work in call order, and comparing its looper thread with the current thread
     * tells whether code is already on the main thread.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final TranscriptionAdapter transcription = new TranscriptionAdapter();
    /**
     * Set true by a greeting or a response and false by a timeout; input leaves it unchanged.
     */
    private boolean inSession = false;
    /**
     * The same object is passed to every ChatTranscriptionItem created here and read by
     * MessageTranscriptionItem, and it is filled from resources in onCreate.
     */
    private final ChatTranscriptionItem.Values chatTranscriptionItemValues = new ChatTranscriptionItem.Values();

    /**
     * Precondition: the bottom spacer is created in onCreate, so this must not be called before
     * then. The new height also changes message-row padding at the next render, but the
     * transcript's divider height is set only once, in onCreateView.
     */
    public void setTranscriptionDividerHeight(int transcriptionDividerHeight) {
        this.transcriptionDividerHeight = transcriptionDividerHeight;
        optionsListBottomSpacer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, transcriptionDividerHeight));
    }

    /**
     * getOptionView reads the option colors, padding and divider height when it builds a view, so
     * this and the following option setters affect only options created afterwards.
     */
    public void setOptionsListItemBackgroundColor(int optionsListItemBackgroundColor) {
        this.optionsListItemBackgroundColor = optionsListItemBackgroundColor;
    }

    public void setOptionsListItemTextColor(int optionsListItemTextColor) {
        this.optionsListItemTextColor = optionsListItemTextColor;
    }

    public void setOptionsListUrlItemTextColor(int optionsListUrlItemTextColor) {
        this.optionsListUrlItemTextColor = optionsListUrlItemTextColor;
    }

    public void setOptionsListItemPadding(int optionsListItemPadding) {
        this.optionsListItemPadding = optionsListItemPadding;
    }

    public void setOptionsListDividerHeight(int optionsListDividerHeight) {
        this.optionsListDividerHeight = optionsListDividerHeight;
    }

    /**
     * Read when a timeout row is created, so existing timeout rows keep their text.
     */
    public void setDialogSessionTimeoutMessage(String dialogSessionTimeoutMessage) {
        this.dialogSessionTimeoutMessage = dialogSessionTimeoutMessage;
    }

    /**
     * Each transcript row renders itself; the adapter passes the recycled view and the current
     * session flag.
     */
    public interface TranscriptionItem {
        View getView(View convertView, ViewGroup container, boolean activeDialogSession);
    }

    /**
     * Full-width centered text row used for the timeout notice; it ignores the session flag.
     */
    private class MessageTranscriptionItem implements TranscriptionItem {
        private final String text;
        /**
         * Marks views built here, so a recycled view of another item kind is never reused as this
         * one.
         */
        private static final String VIEW_TAG = "MESSAGE_ITEM";

        MessageTranscriptionItem(String text) {
            this.text = text;
        }

        @Override
        public View getView(View convertView, ViewGroup container, boolean activeDialogSession) {
            final FrameLayout view;
            final TextView innerView;
            final PaintDrawable backgroundDrawable;

            // The adapter reports a single view type, so the list may hand over a view built by a
            // ChatTranscriptionItem. Only a view tagged MESSAGE_ITEM is known to have the
            // FrameLayout, TextView and PaintDrawable structure that the casts below assume.
            if (convertView == null || !VIEW_TAG.equals(convertView.getTag())) {
                view = new FrameLayout(container.getContext());
                view.setTag(VIEW_TAG);
                view.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                innerView = new TextView(container.getContext());
                innerView.setGravity(Gravity.CENTER);
                innerView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
                view.addView(innerView);

                // A white base under a MULTIPLY color filter renders as exactly the filter color,
                // because white times any channel leaves that channel unchanged. This lets a
                // reused view take a new color without a new drawable.
                backgroundDrawable = new PaintDrawable(Color.WHITE);
                backgroundDrawable.setShape(new RectShape());
                innerView.setBackground(backgroundDrawable);
            } else {
                view = (FrameLayout) convertView;
                innerView = (TextView) view.getChildAt(0);
                backgroundDrawable = (PaintDrawable) innerView.getBackground();
            }
            innerView.setText(text);

            // Outer padding is twice the divider height, e.g. an 8 px divider gives 16 px above
            // and below. All values are applied on every call, so recycled views pick up the
            // current settings.
            final int padding = 2 * transcriptionDividerHeight;
            view.setPadding(0, padding, 0, padding);
            innerView.setPadding(0, chatTranscriptionItemValues.bubblePadding, 0, chatTranscriptionItemValues.bubblePadding);
            innerView.setTextColor(chatTranscriptionItemValues.outputTextColor);
            backgroundDrawable.setColorFilter(chatTranscriptionItemValues.outputBackgroundColor, PorterDuff.Mode.MULTIPLY);
            return view;
        }
    }

    /**
     * Each callback updates inSession before delegating, and the delegated row additions are
     * posted, so the flag is already set when the new row first renders.
     */
    private final ReferenceNinaPersona.PersonaListener personaListener = new ReferenceNinaPersona.PersonaListener() {
        @Override
        public void onGreeting(String text) {
            inSession = true; // begin dialog session
            handleGreeting(text);
        }

        @Override
        public void onInput(String text, InputSource inputSource) {
            handleInput(text, inputSource);
        }

        // A response also marks the session active, even if no greeting came before it.
        @Override
        public void onResponse(DialogEngineResponse response, ReferenceNinaPersona.PersonaResponseInfo info) {
            inSession = true;
            handleDialogResponse(response, info);
        }

        @Override
        public void onDialogTimeout() {
            inSession = false; // end dialog session
            handleDialogTimeout();
        }
    };

    /**
     * Rows come from each item's own getView. The data list is changed only on the main thread:
     * addItem posts its change, and the ListView calls the other methods on the main thread.
     */
    private class TranscriptionAdapter extends BaseAdapter {
        private final List<TranscriptionItem> data = new ArrayList<TranscriptionItem>();

        public TranscriptionAdapter() {
            super();
        }

        /**
         * Posting keeps the list change and notifyDataSetChanged on the main thread, as adapters
         * require, and in posting order, so rows appear in the order the handlers added them. An
         * OUTPUT chat item is passed to ChatTranscriptionItem.setMostRecentOutput just before it
         * joins the list.
         */
        public void addItem(final TranscriptionItem item) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (item instanceof ChatTranscriptionItem) {
                        ChatTranscriptionItem detailedItem = (ChatTranscriptionItem) item;
                        if (ChatTranscriptionItem.Type.OUTPUT == detailedItem.getType()) {
                            ChatTranscriptionItem.setMostRecentOutput(detailedItem);
                        }
                    }
                    data.add(item);
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Rows are neither selectable nor clickable; option views in the footer carry their own
         * click listeners.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        /**
         * Positions double as ids. The list only ever grows by appending, so an item keeps its
         * position.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The session flag is read at render time, so a redraw after a timeout passes false even
         * to rows that were added during the session.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return data.get(position).getView(convertView, parent, inSession);
        }
    }

    /**
     * Null until onCreate runs.
     */
    protected final ReferenceNinaPersona getPersona() {
        return persona;
    }

    /**
     * Obtained in onCreate and released in onDestroy; the listener is registered and unregistered
     * at those same points.
     */
    private ReferenceNinaPersona persona;
    /**
     * Option and divider styling loaded from resources in onCreate, which the public setters can
     * override.
     */
    private int optionsListItemPadding;
    private int optionsListDividerHeight;
    private int optionsListUrlItemTextColor;
    private int optionsListItemBackgroundColor;
    private int optionsListItemTextColor;
    private int transcriptionDividerHeight;
    private String dialogSessionTimeoutMessage;

    /**
     * Created in onCreateView and null before then; the posted runnables that use them rely on the
     * view already existing.
     */
    private FrameLayout coBrowsingArea;
    private ListView transcript;
    private LinearLayout optionsContainer;
    // Space placed below the options
    private View optionsListBottomSpacer;

    public ChatTranscriptionItem.Values getChatTranscriptionItemValues() {
        return chatTranscriptionItemValues;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gets the persona reference for this activity and registers the listener; onDestroy
        // undoes both.
        persona = ReferenceNinaPersona.getReference(getActivity());
        persona.registerPersonaListener(personaListener);

        final Resources res = getResources();

        optionsListItemPadding = res.getDimensionPixelSize(R.dimen.nina_chat_optionlist_item_padding);
        optionsListDividerHeight = res.getDimensionPixelSize(R.dimen.nina_chat_optionlist_divider_height);
        optionsListUrlItemTextColor = res.getColor(R.color.nina_chat_optionlist_url_item_text);
        optionsListItemBackgroundColor = res.getColor(R.color.nina_chat_optionlist_item_background);
        optionsListItemTextColor = res.getColor(R.color.nina_chat_optionlist_item_text);
        dialogSessionTimeoutMessage = res.getString(R.string.nina_chat_dialog_session_timeout);
        transcriptionDividerHeight = res.getDimensionPixelSize(R.dimen.nina_chat_divider_height);

        // Created here rather than in onCreateView, so setTranscriptionDividerHeight can resize it
        // as soon as onCreate has run. addOption keeps it as the last child of the options
        // container.
        optionsListBottomSpacer = new View(getActivity());
        optionsListBottomSpacer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, transcriptionDividerHeight));

        // The persona receives the initial hints from resources before any view exists.
        final String[] initialHints = res.getStringArray(R.array.nina_persona_initial_hints);
        persona.setHints(Arrays.asList(initialHints));

        final int avatarResId = R.drawable.nina_chat_avatar_reference;
        // Decoded once here and recycled in onDestroy; onCreateView reads its width through
        // getAvatarWidth to size the options padding.
        chatTranscriptionItemValues.avatarBitmap = BitmapFactory.decodeResource(res, avatarResId);
        chatTranscriptionItemValues.inputTextColor = res.getColor(R.color.nina_chat_bubble_input_text);
        chatTranscriptionItemValues.outputTextColor = res.getColor(R.color.nina_chat_bubble_output_text);
        chatTranscriptionItemValues.inputBackgroundColor = res.getColor(R.color.nina_chat_bubble_input_background);
        chatTranscriptionItemValues.outputBackgroundColor = res.getColor(R.color.nina_chat_bubble_output_background);
        chatTranscriptionItemValues.bubbleRadius = res.getDimensionPixelSize(R.dimen.nina_chat_bubble_padding);
        chatTranscriptionItemValues.bubblePadding = res.getDimensionPixelSize(R.dimen.nina_chat_bubble_padding);
        chatTranscriptionItemValues.itemLeftRightMargin = res.getDimensionPixelSize(R.dimen.nina_chat_item_leftright_margin);
        chatTranscriptionItemValues.fadeinTimeMs = res.getInteger(R.integer.nina_chat_bubble_fadein_time_ms);
    }

    /**
     * Must run on the main thread because it creates a view and reads the options container's
     * child count; on any other thread it throws IllegalStateException.
     */
    private View getOptionView(final String text, final boolean isUrl) {
        if (Thread.currentThread() != uiHandler.getLooper().getThread()) {
            throw new IllegalStateException("this method must be run on the UI thread.");
        }
        final TextView view = new TextView(getActivity());
        final LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The first option in an empty container gets no top margin, and each later one is spaced
        // by the divider height. After removeOptions empties the container, the next option again
        // starts without a margin.
        if (optionsContainer.getChildCount() != 0) {
            layoutParams.topMargin = optionsListDividerHeight;
        }
        view.setLayoutParams(layoutParams);
        view.setPadding(optionsListItemPadding, optionsListItemPadding, optionsListItemPadding, optionsListItemPadding);
        view.setText(text);
        view.setBackgroundColor(optionsListItemBackgroundColor);
        // A URL option is underlined and opens its text through an ACTION_VIEW intent. Any other
        // option sends its text to the dialog engine tagged as a HINT input.
        if (isUrl) {
            view.setTextColor(optionsListUrlItemTextColor);
            view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));
                    startActivity(browserIntent);
                }
            });
        } else {
            view.setTextColor(optionsListItemTextColor);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    persona.sendTextToDialogEngine(text, InputSource.HINT);
                }
            });
        }
        return view;
    }

    protected View getOptionView(final String text) {
        return getOptionView(text, false);
    }

    protected View getOptionUrlView(final String url) {
        return getOptionView(url, true);
    }

    /**
     * Null or empty URLs are ignored. Otherwise the view is built inside a posted runnable,
     * because getOptionView needs the main thread.
     */
    private void addUrlOption(final String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                final View optionUrlView = getOptionUrlView(url);
                addOption(optionUrlView);
            }
        });
    }

    /**
     * One runnable builds every option in list order. Because addOption then runs inline on the
     * main thread, the options land above the spacer in that same order.
     */
    private void addBasicOptions(final List<String> options) {
        if (options == null || options.isEmpty()) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (String option : options) {
                    final View optionView = getOptionView(option);
                    addOption(optionView);
                }
            }
        });
    }

    // Options are inserted above the bottom spacer, which always stays last
    protected void addOption(final View view) {
        // If the spacer is missing, as on the first add or after removeOptions, the view is
        // appended and the spacer is re-added after it. Otherwise the view is inserted at the
        // spacer's index, pushing the spacer down: children [A, spacer] give index 1, so adding B
        // yields [A, B, spacer].
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final int spacerIndex = optionsContainer.indexOfChild(optionsListBottomSpacer);
                if (spacerIndex < 0) {
                    optionsContainer.addView(view);
                    optionsContainer.addView(optionsListBottomSpacer);
                } else {
                    optionsContainer.addView(view, spacerIndex);
                }
            }
        };
        // On the main thread it runs inline, so a caller's sequence of adds keeps its order; from
        // any other thread it is posted.
        if (Thread.currentThread() == uiHandler.getLooper().getThread()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }

    /**
     * Also removes the bottom spacer; addOption puts it back with the next option. Because it is
     * posted, it runs after option posts made earlier and before those made later.
     */
    protected void removeOptions() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                optionsContainer.removeAllViews();
            }
        });
    }

    protected void handleGreeting(String text) {
        final TranscriptionItem item = new ChatTranscriptionItem(chatTranscriptionItemValues, text, ChatTranscriptionItem.Type.OUTPUT);
        addTranscriptionItem(item);
    }

    /**
     * Options are cleared before the input row is added, and both steps are posted in that order.
     */
    protected void handleInput(String text, InputSource inputSource) {
        removeOptions();
        final TranscriptionItem item = new ChatTranscriptionItem(chatTranscriptionItemValues, text, ChatTranscriptionItem.Type.INPUT);
        addTranscriptionItem(item);
    }

    /**
     * Posts its work in a fixed order: the URL option, then the output options followed by the
     * disambiguation suggestions, then the transcript row. The one handler runs them in that
     * order, so the URL option sits above the others. Options from earlier responses are not
     * removed here; only input and timeout clear them.
     */
    protected void handleDialogResponse(DialogEngineResponse response,
                                        ReferenceNinaPersona.PersonaResponseInfo personaInfo) {

        // Only a String value becomes a URL option; any other type, or no value, adds nothing.
        final Object additionalUrl = response.getAdditionalData("additionalUrl");
        if (additionalUrl instanceof String) {
            addUrlOption((String) additionalUrl);
        }

        final List<String> basicOptions = new ArrayList<String>();
        final List<String> outOptions = response.getOutOptions();
        if (outOptions != null) {
            basicOptions.addAll(outOptions);
        }
        final List<String> disambiguationOptions = response.getDisambiguationSuggestions();
        if (disambiguationOptions != null) {
            basicOptions.addAll(disambiguationOptions);
        }
        if (!basicOptions.isEmpty()) {
            addBasicOptions(basicOptions);
        }
        final String responseTextPrompt = response.getTextPrompt();
        // String concatenation turns a null prompt into the text "null".
        final ChatTranscriptionItem item = new ChatTranscriptionItem(chatTranscriptionItemValues, ""+responseTextPrompt, ChatTranscriptionItem.Type.OUTPUT);
        addTranscriptionItem(item);
    }

    /**
     * Clears the options and adds a centered notice row holding the current timeout message; the
     * listener has already set inSession to false by this point.
     */
    protected void handleDialogTimeout() {
        removeOptions();
        final TranscriptionItem item = new MessageTranscriptionItem(dialogSessionTimeoutMessage);
        addTranscriptionItem(item);
    }

    /**
     * Every handler sends its rows through here to the adapter's posted add.
     */
    protected void addTranscriptionItem(final TranscriptionItem item) {
        transcription.addItem(item);
    }

    /**
     * Builds the view tree in code: an outer frame holds a vertical layout with the co-browsing
     * frame, the transcript and a zero-height anchor, which are then attached to the persona
     * before it is summoned. It reads chatTranscriptionItemValues and transcriptionDividerHeight,
     * so onCreate must have run first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity context = getActivity();
        final FrameLayout outerContainer = new FrameLayout(context);
        outerContainer.setFocusableInTouchMode(true); // gain focus on start
        final LinearLayout innerContainer = new LinearLayout(context);
        innerContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        innerContainer.setOrientation(LinearLayout.VERTICAL);

        // Co-browsing area, hidden until used
        coBrowsingArea = new FrameLayout(context);
        // The co-browsing frame and the transcript both have zero height and weight 1. While the
        // frame is visible they split the height equally, and while it is GONE the transcript
        // takes all of it.
        final LinearLayout.LayoutParams coBrowsingAreaLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        coBrowsingAreaLayoutParams.weight = 1.0f;
        coBrowsingArea.setLayoutParams(coBrowsingAreaLayoutParams);
        coBrowsingArea.setVisibility(View.GONE);
        innerContainer.addView(coBrowsingArea);

        // Transcript list
        final int pageBackgroundColor = getColor(context, R.color.nina_chat_background);

        transcript = new ListView(getActivity());
        // Transparent dividers, as tall as the divider height, act as gaps between rows.
        transcript.setDivider(new PaintDrawable(Color.TRANSPARENT));
        transcript.setDividerHeight(transcriptionDividerHeight);
        // Rows start from the bottom, and the list scrolls to the end whenever its data changes,
        // keeping the newest row in view.
        transcript.setStackFromBottom(true);
        transcript.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        transcript.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        transcript.setBackgroundColor(pageBackgroundColor);

        // add spacer at top
        final View transcriptTopSpacer = new View(context);
        transcript.addHeaderView(transcriptTopSpacer);

        // options list
        optionsContainer = new LinearLayout(getActivity());
        optionsContainer.setOrientation(LinearLayout.VERTICAL);
        optionsContainer.setClickable(true);

        // The options are a footer, so they scroll with the transcript and sit below the last row.
        transcript.addFooterView(optionsContainer);
        transcript.setAdapter(transcription);

        // Left padding is the avatar width plus the side margin, e.g. 48 + 16 = 64 px; right
        // padding is just the margin.
        final int transcriptOptionLeftPadding = chatTranscriptionItemValues.getAvatarWidth() + chatTranscriptionItemValues.itemLeftRightMargin;
        final int transcriptOptionRightPadding = chatTranscriptionItemValues.itemLeftRightMargin;

        optionsContainer.setPadding(transcriptOptionLeftPadding, 0, transcriptOptionRightPadding, 0);

        final LinearLayout.LayoutParams transcriptLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        transcriptLayoutParams.weight = 1.0f;

        transcript.setLayoutParams(transcriptLayoutParams);
        innerContainer.addView(transcript);

        // Anchor view handed to the persona together with the content view
        final View inputAnchor = new View(context);
        // Zero height, so it takes no space; it only serves as the anchor passed to the persona
        // along with the content view.
        inputAnchor.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        innerContainer.addView(inputAnchor);
        outerContainer.addView(innerContainer);

        // Attached and summoned again each time the view is created.
        persona.attachContentView(outerContainer, inputAnchor);
        persona.summon();
        return outerContainer;
    }

    /**
     * Resume and pause are forwarded to the persona, so it follows the fragment lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        persona.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        persona.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        persona.unregisterPersonaListener(personaListener);
        // getChangingConfigurations returns 0 unless the activity is being recreated for a
        // configuration change, so true is passed only on a final destroy.
        persona.releaseReference(getActivity().getChangingConfigurations() == 0);
        // The bitmap decoded in onCreate is recycled here, so the values object must not be drawn
        // with after this point.
        chatTranscriptionItemValues.avatarBitmap.recycle();
    }

    public boolean handleBackPress() {
        return persona.handleBackPress();
    }

    /**
     * Get the container that holds the co-browsing webview.
     *
     * @return The container FrameLayout. The application can place anything in this
     * container, but generally a web view would be the best use.
     * <p>
     * Retrieval of the co-browsing area container is useful if the caller needs to customize the
     * web view. However, if that customization is not needed, the showWebViewInCoBrowsingArea
     * method can be called instead.
     */
    protected FrameLayout getCoBrowsingArea() {
        // Null until onCreateView creates it.
        return coBrowsingArea;
    }

    /**
     * Populate the co-browsing area with a web view that loads the provided URL.
     *
     * @param coBrowsingUrl               Non-null, non-empty URL.
     * @param allowJavascript             True if the web view should allow JavaScript execution.
     * @param optionalWebChromeClient     Optional, custom-built programming interface between the
     *                                    web view and an object that is tied to the app UI.
     * @param optionalWebViewClient       Optional, custom-built programming interface used to listen
     *                                    for and interact with specific rendering events from the
     *                                    web view to the app.
     */
    protected void showWebViewInCoBrowsingArea(final String coBrowsingUrl, final boolean allowJavascript, final WebChromeClient optionalWebChromeClient, final WebViewClient optionalWebViewClient) {
        // A null client is replaced by a default instance, so the web view always gets one of
        // each. The clients are built on the caller's thread, while the WebView itself is built on
        // the main thread.
        final WebChromeClient webChromeClient = (optionalWebChromeClient == null) ? new WebChromeClient() {} : optionalWebChromeClient;
        final WebViewClient  webViewClient  = (optionalWebViewClient  == null) ? new WebViewClient()  {} : optionalWebViewClient;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Each call builds a new WebView, and the container's old contents are removed
                // before it is added.
                final WebView webView = new WebView(getActivity());
                webView.setWebChromeClient(webChromeClient);
                webView.setWebViewClient(webViewClient);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                webView.setLayoutParams(params);
                webView.getSettings().setJavaScriptEnabled(allowJavascript);
                // A failing load is only logged; the frame is still shown.
                try {
                    webView.loadUrl(coBrowsingUrl);
                } catch (Exception e) {
                    Log.e(LOGTAG, "exception loading cobrowse url " + coBrowsingUrl, e);
                }

                final FrameLayout container = getCoBrowsingArea();
                container.removeAllViews();
                container.addView(webView);
                // Once visible, the frame takes half of the height it shares with the transcript.
                container.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hide the co-browsing area from view.
     */
    protected void removeCoBrowsingArea() {
        // Posted, so it runs after any earlier showWebViewInCoBrowsingArea post; with the frame
        // GONE, the transcript regains the full height.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                final FrameLayout container = getCoBrowsingArea();
                container.removeAllViews();
                container.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Context.getColor exists from API 23 onward; older devices use the deprecated Resources
     * method.
     */
    private int getColor(final Context context, final int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // API-23
            return context.getColor(resId);
        }
        //noinspection deprecation for older devices
        return getResources().getColor(resId);
    }

}
