/*
 * Connects a ReferenceNinaPersona chat assistant to the hosting activity's WebView through a
 * WebViewJavascriptBridge. onCreate registers a persona listener, loads chat styling resources,
 * builds the bridge over the activity's webView1, and asks the page for its version, login state
 * and vars; the persona wakes once the JavaScript interface reports the vars loaded. Persona
 * callbacks flow into handleGreeting, handleInput, handleDialogResponse and handleDialogTimeout,
 * and user and agent text reach the page through the "displayUserMessage" and
 * "displayAgentMessage" bridge handlers. handleDialogResponse scans the engine's text for control
 * tokens; the handoff and login tokens wait for prompt playback to stop before loading another
 * page into the WebView. State is shared through the inSession flag, the static IID, SCI and
 * quick-order fields, and flags kept on the persona such as firstMessageRead, paused and
 * handed-off.
 */
package com.privira.wrapper.activity;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.bralenor.olo.android.app.Configuration;
import au.com.bralenor.olo.android.app.R;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.privira.wrapper.utility.ChatTranscriptionItem;
import com.privira.wrapper.utility.VirtualAssistantGeocodeAddressIntentService;
import com.privira.wrapper.utility.VirtualAssistantJavascriptInterface;
import com.ixnotec.nina.app.WebViewJavascriptBridge;
import com.ixnotec.nina.mobile.DialogEngineResponse;
import com.ixnotec.nina.mobile.InputSource;
import com.ixnotec.nina.mobile.NinaMobileController;
import com.ixnotec.nina.mobile.listeners.PlaybackError;
import com.ixnotec.nina.mobile.listeners.PlaybackListener;
import com.ixnotec.nina.mobile.listeners.PlaybackQueueEmptied;
import com.ixnotec.nina.mobile.listeners.PlaybackStarted;
import com.ixnotec.nina.mobile.listeners.PlaybackStopped;
import com.ixnotec.nina.persona.DruAssistFacialExpressions;
import com.ixnotec.nina.persona.ReferenceNinaPersona;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two preconditions for onCreate: SetVirtualAssistantJavascriptInterface must already have been
 * called, and the activity's layout must already contain webView1, because onCreate dereferences
 * both. onCreateView then attaches and summons the persona, and onDestroy releases it.
 */
public class NinaChatFragment extends Fragment {
    private static final String TAG = NinaChatFragment.class.getSimpleName();
    private WebViewJavascriptBridge bridge;
    private WebView webView;
    /**
     * Set to true by the greeting and response callbacks and to false on dialog timeout. Its
     * current value is passed to every transcription item's getView.
     */
    private boolean inSession = false;
    /**
     * onCreate overwrites this with the resource string. A value given to the setter before
     * onCreate is therefore lost; only a later call takes effect.
     */
    private String dialogSessionTimeoutMessage;

    /**
     * Must be set before onCreate runs, since onCreate registers the vars-loaded listener on it.
     * The handoff and login branches use it to hide the persona.
     */
    private VirtualAssistantJavascriptInterface mVirtualAssistantJavascriptInterface;

    /**
     * Static, so it outlives the fragment instance. It is read only in the paused branch of
     * handleDialogResponse, which clears it, so each true setting triggers one quick-order start.
     */
    private static boolean isQuickOrder;

    public static void setQuickOrderStatus(boolean status) {
        isQuickOrder = status;
    }

    /**
     * Filled from each dialog response by PopulateResponseVariables. They keep their earlier
     * values when parsing fails.
     */
    public static String IID = "";
    public static String SCI = "";
    /**
     * Output text containing this marker resets the session state in handleDialogResponse, and
     * nothing else happens for that response.
     */
    private static final String INVOCATION_POINT = "Invocation Point";
    private static final String GPS = "##GPS";

    public void setDialogSessionTimeoutMessage(String s) {
        dialogSessionTimeoutMessage = s;
    }

    public void SetVirtualAssistantJavascriptInterface(VirtualAssistantJavascriptInterface virtualAssistantJavascriptInterface) {
        mVirtualAssistantJavascriptInterface = virtualAssistantJavascriptInterface;
    }

    private ReferenceNinaPersona persona;

    /**
     * Each callback updates inSession before delegating, so any item built or redrawn during the
     * handler already sees the new session state.
     */
    private final ReferenceNinaPersona.PersonaListener personaListener = new ReferenceNinaPersona.PersonaListener() {

        @Override
        public void onGreeting(final String greeting) {
            inSession = true;
            handleGreeting(greeting);
        }

        @Override
        public void onInput(final String input, final InputSource source) {
            handleInput(input, source);
        }

        @Override
        public void onResponse(final DialogEngineResponse response, final ReferenceNinaPersona.PersonaResponseInfo personaResponseInfo) {
            inSession = true;

            handleDialogResponse(response, personaResponseInfo);
        }

        @Override
        public void onDialogTimeout() {
            inSession = false;
            handleDialogTimeout();
        }
    };


	/**
	 * Styling shared by the chat and message items. It is filled in onCreate, and its avatar
	 * bitmap is recycled in onDestroy.
	 */
	private final ChatTranscriptionItem.Values chatTranscriptionItemValues = new ChatTranscriptionItem.Values();

    public ChatTranscriptionItem.Values getChatTranscriptionItemValues() {
        return chatTranscriptionItemValues;
    }

    /**
     * For data binding of chat
     */
    private class TranscriptionAdapter extends BaseAdapter {
        /**
         * Only read or changed on the main thread: addItem posts its change there, and the list
         * calls the getters there.
         */
        private final List<TranscriptionItem> data = new ArrayList<TranscriptionItem>();

        /**
         * Add chat transcript item to the list, on the main thread
         *
         * @param item
         */
        public void addItem(final TranscriptionItem item) {
            // Posting through uiHandler puts the add and the notifyDataSetChanged on the main
            // looper together, so callers on any thread can add items and the list never sees a
            // count that disagrees with the data.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (item instanceof ChatTranscriptionItem) {
                        final ChatTranscriptionItem chat = (ChatTranscriptionItem) item;
                        // An OUTPUT chat item is flagged as most recent before it joins the list,
                        // so the newest assistant output carries that mark.
                        if (ChatTranscriptionItem.Type.OUTPUT == chat.getType()) {
                            chat.setMostRecentOutput();
                        }
                    }
                    data.add(item);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rendering is delegated to the item, with the live inSession value, so rows redrawn
            // after a timeout reflect the ended session.
            return data.get(position).getView(convertView, parent, inSession);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions. Items are only appended, so an item's id stays stable.
            return position;
        }

        @Override
        public boolean isEnabled(int i) {
            // never allow selection
            return false;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Obtained with the activity and paired with releaseReference in onDestroy. The listener
        // is registered at once so that no greeting or response is missed.
        persona = ReferenceNinaPersona.getReference(getActivity());
        persona.registerPersonaListener(personaListener);

        persona.SetCountryCode(Configuration.CURRENT_COUNTRY);

        final Resources resources = getResources();

        dialogSessionTimeoutMessage = resources.getString(R.string.nina_chat_dialog_session_timeout);

        final String[] initialHints = resources.getStringArray(R.array.nina_persona_initial_hints);
        persona.setHints(Arrays.asList(initialHints));

        // This bitmap belongs to the fragment: onDestroy recycles it, and the next onCreate
        // decodes it again.
        chatTranscriptionItemValues.avatarBitmap = BitmapFactory.decodeResource(resources, R.drawable.nina_chat_avatar_reference);
        chatTranscriptionItemValues.inputTextColor = resources.getColor(R.color.nina_chat_bubble_input_text);
        chatTranscriptionItemValues.outputTextColor = resources.getColor(R.color.nina_chat_bubble_output_text);
        chatTranscriptionItemValues.inputBackgroundColor = resources.getColor(R.color.nina_chat_bubble_input_background);
        chatTranscriptionItemValues.outputBackgroundColor = resources.getColor(R.color.nina_chat_bubble_output_background);
        chatTranscriptionItemValues.bubbleRadius = resources.getDimensionPixelSize(R.dimen.nina_chat_bubble_padding);
        chatTranscriptionItemValues.bubblePadding = resources.getDimensionPixelSize(R.dimen.nina_chat_bubble_padding);
        chatTranscriptionItemValues.itemLeftRightMargin = resources.getDimensionPixelSize(R.dimen.nina_chat_item_leftright_margin);
        chatTranscriptionItemValues.fadeinTimeMs = resources.getInteger(R.integer.nina_chat_bubble_fadein_time_ms);

        // The WebView is looked up in the activity's hierarchy, not this fragment's view, because
        // onCreateView has not run yet at this point.
        webView = (WebView) getActivity().findViewById(R.id.webView1);
        // The bridge has to exist before registerHandle and the three call methods below, all of
        // which send through it.
        bridge = new WebViewJavascriptBridge(getActivity(), webView, new UserServerHandler());
        registerHandle();

        /*
         * When the Nina variables are loaded by mVirtualAssistantJavascriptInterface, run WakeUpAfterNinaVarsLoaded() of persona
         */
        mVirtualAssistantJavascriptInterface.setNinaVarsListener(new VirtualAssistantJavascriptInterface.NinaVarsListener() {
            @Override
            public void onNinaVarsLoaded() {
                persona.WakeUpAfterNinaVarsLoaded();
            }
        });

        // These run after the vars listener is in place, so when the page answers getNinaVars and
        // the interface reports the vars loaded, the persona is woken. The version string is sent
        // to the page as given.
        callSetVersionNo("2.8.3");
        callAndroidIsLoggedIn();
        callGetNinaVars();
    }

    private void registerHandle() {
        // Registers a handler named "handler1" on the page bridge. It logs the data it receives
        // and answers with a fixed string only when the page supplied a callback.
        bridge.registerHandler("handler1", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback callback)
            {
                Log.d("test", "handler1 got:" + data);
                if (callback != null) {
                    callback.callback("handler1 answer");
                }
            }
        });
    }

    /**
     * For query external reference
     */
    public final ReferenceNinaPersona getPersona() {
        return persona;
    }

    public final WebViewJavascriptBridge getBridge() {
        return bridge;
    }

    /**
     * Receives the additional url of a response; nothing is added for it.
     */
    private void addUrlOption(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
    }


    protected void handleGreeting(final String text) {
        // A greeting is always shown as an OUTPUT item built from the shared style values.
        final ChatTranscriptionItem item = new ChatTranscriptionItem(chatTranscriptionItemValues, text, ChatTranscriptionItem.Type.OUTPUT);
        addTranscriptionItem(item);
    }

    /**
     * @param text : user input
     * @param inputSource
     */
    protected void handleInput(final String text, final InputSource inputSource) {

        // control tokens are not shown as user messages
        if (text.indexOf("##open_dialog") > -1 || text.indexOf("##close_dialog") > -1 || text.indexOf("##homepage_handoff") > -1 ||
                text.indexOf("##Finalize") > -1 || text.indexOf("##logged_in") > -1) {
            return;
        } else {
            // Any text free of the listed tokens is passed to the page unchanged. A substring
            // match is enough to block it, so "ok ##Finalize" is not shown, while "hello" is.
            bridge.callHandler("displayUserMessage", text);
        }
    }


    protected void handleDialogResponse(final DialogEngineResponse response, final ReferenceNinaPersona.PersonaResponseInfo personaResponseInfo) {
        // textRet begins as the engine's output; the token branches below may rewrite it before it
        // is displayed.
        String textRet = response.getOutText();
		// Checked first. It clears the Nina ID, rearms firstMessageRead, unpauses the persona and
		// idles the face, then returns, so no URL, vars or display work happens for this response.
		if (textRet.contains(INVOCATION_POINT))
        {
			Log.d(TAG, "Invocation Point");
            persona.SetNinaID("");
    		persona.firstMessageRead = false;
	        persona.SetIsPaused(false);
	        persona.ninaBar.ninaAnimatedIcon.GetDruAssistObservable().showFacialExpression(DruAssistFacialExpressions.PersonaIdle);
	        return;
        }
		else if (!persona.firstMessageRead)
		{
    		// The first response after a reset is stored as the greeting prompt text and speech.
    		// If a handoff happened earlier, its speech is replayed. Either way, control falls
    		// through to the display logic below.
    		persona.firstMessageRead = true;
    		persona.SetGreetingPromptText(response.getOutText());
    		persona.SetGreetingPromptSpeech(response.getTtsPrompt());
    		if (persona.GetHasHandedOff())
    		{
    			persona.SetHasHandedOff(false);
            	final NinaMobileController ninaMobileController = NinaMobileController.getInstance();
            	// Resumes the persona and starts listening when playback starts. It unregisters
            	// itself when playback stops, so it acts only around this one prompt.
            	final PlaybackListener playbackListener = new PlaybackListener() {
                    @Override
                    public void onPlaybackStarted(final PlaybackStarted event) {
                    	persona.resume();
                		persona.startListening();
                    }

                    @Override
                    public void onPlaybackStopped(final PlaybackStopped event) {
                        ninaMobileController.getObserver().unregisterPlaybackListener(this);
                    }

                    @Override
                    public void onPlaybackError(final PlaybackError error) {
                    }

                    @Override
                    public void onPlaybackQueueEmptied(PlaybackQueueEmptied event) {
                    }
            	};

            	// The listener is registered before playPrompt so that the start event of this
            	// prompt cannot be missed.
            	ninaMobileController.getObserver().registerPlaybackListener(playbackListener);
            	ninaMobileController.playPrompt(response.getTtsPrompt());
    		}
    	}
	    else if (persona.GetIsPaused())
	    {
	        // Leaving the paused state comes first. Then either a quick order is started, or this
	        // response's speech is replayed.
	        persona.SetIsPaused(false);
	    	final NinaMobileController ninaMobileController = NinaMobileController.getInstance();

	    	if (isQuickOrder)
	    	{
	    		// The static flag is cleared before use, so the quick order is sent only once. The
	    		// persona is marked logged in and listening before the engine call.
	    		isQuickOrder = false;
            	persona.resume();
        		persona.startListening();

        		persona.SetLoggedIn("##logged_in");

        		//This will get the Quick Order started

	    		try
	    		{
    				// Sends {"NinaVars": {quickOrderId, countryCode, loggedIn, language,
    				// serviceUrl, customerToken, preprod}} with the "##logged_in" input. Both the
    				// success path and a JSONException return early, so this response is never
    				// displayed.
    				JSONObject root = new JSONObject();
    				JSONObject ninaVars = new JSONObject();
    				ninaVars.put("quickOrderId", persona.GetQuickOrderId());
    				ninaVars.put("countryCode", persona.GetCountryCode());
    				ninaVars.put("loggedIn", persona.GetLoggedIn());
    				ninaVars.put("language", persona.GetLanguage());
    				ninaVars.put("serviceUrl", persona.GetServiceUrl());
					ninaVars.put("customerToken", persona.GetCustomerToken());
					ninaVars.put("preprod", persona.GetPreProd());
    				root.put("NinaVars", ninaVars);
    				persona.sendTextToDialogEngine("##logged_in", InputSource.TYPED, root);
					return;
    			} catch (JSONException e) {
    				Log.d(TAG, "JSONException: " + e.getMessage());
    				return;
    			}
	    	}
	    	else
	    	{
            	// Same one-shot pattern as above: resume and listen on playback start, unregister
            	// on stop. It is registered before the replayed prompt is played.
            	PlaybackListener playbackListener = new PlaybackListener() {
                    @Override
                    public void onPlaybackStarted(final PlaybackStarted event) {
                    	persona.resume();
                		persona.startListening();
                    }

                    @Override
                    public void onPlaybackStopped(final PlaybackStopped event) {
                        ninaMobileController.getObserver().unregisterPlaybackListener(this);
                    }

                    @Override
                    public void onPlaybackError(final PlaybackError error) {
                    }

                    @Override
                    public void onPlaybackQueueEmptied(PlaybackQueueEmptied event) {
                    }
            	};

            	ninaMobileController.getObserver().registerPlaybackListener(playbackListener);
            	ninaMobileController.playPrompt(response.getTtsPrompt());
	    	}
	    }

        // Stays empty unless the response carries a String under "additionalUrl"; any other type
        // is ignored.
        String additionalUrl = "";
        final Object acbJSON = response.getAdditionalData("additionalUrl");
        if (acbJSON instanceof String)
        {
        	additionalUrl = (String)acbJSON;
        }
        addUrlOption(additionalUrl);

        // Runs for every response that reaches this point, refreshing SCI, IID and the persona's
        // Nina ID before any handoff URL is built from that ID.
        PopulateResponseVariables(response.getJSONRepresentation());

        // Out options go first, then disambiguation suggestions. A null or empty list adds
        // nothing.
        List<String> suggestions = new ArrayList<String>();
        final List<String> outOptions = response.getOutOptions();
        if (outOptions != null && !outOptions.isEmpty()) {
            suggestions.addAll(outOptions);
        }
        final List<String> disambiguationSuggestions = response.getDisambiguationSuggestions();
        if (disambiguationSuggestions != null && !disambiguationSuggestions.isEmpty()) {
            suggestions.addAll(disambiguationSuggestions);
        }

        // The checks below form one else-if chain, so only the first match runs. The response-code
        // test comes first, so an over-long input shows the error message even if the text holds a
        // token. None of the tokens contains another; for example, "##quickorder_handoff" does not
        // contain "##handoff".
        if (response.getResponseCode() == DialogEngineResponse.ResponseCode.ERROR_INPUT_TOO_LONG) {
            // Replaces the text to display with the localized error and speaks it, then falls
            // through to the display call below.
            final String message = getActivity().getResources().getString(R.string.nina_error_input_too_long);
            textRet = message;
            NinaMobileController.getInstance().playPrompt(message);
        }
        else if (textRet.indexOf("##Finalize") > -1)
        {
 			// Finalize only idles the face and returns, so the text is not displayed.
 			persona.ninaBar.ninaAnimatedIcon.GetDruAssistObservable().showFacialExpression(DruAssistFacialExpressions.PersonaIdle);
            return;
        }
        else if (textRet.indexOf("##quickorder_handoff") > -1)
        {
        	// The token is stripped and the remaining text is still displayed at the end. The
        	// handoff itself waits for the next playback stop after the listener is registered; no
        	// prompt is played in this branch.
        	textRet = textRet.replace("##quickorder_handoff", "");
        	final NinaMobileController ninaMobileController = NinaMobileController.getInstance();
        	ninaMobileController.stopPrompts();
        	persona.ninaBar.ninaAnimatedIcon.GetDruAssistObservable().showFacialExpression(DruAssistFacialExpressions.PersonaIdle);

        	final PlaybackListener playbackListener = new PlaybackListener() {
            	@Override
                public void onPlaybackStarted(final PlaybackStarted event) {
            	}

                @Override
                public void onPlaybackStopped(final PlaybackStopped event) {
                    ninaMobileController.getObserver().unregisterPlaybackListener(this);
                    persona.SetHandoffComplete(true);
                    // WebView must be used on the UI thread, so the page load is posted there. The
                    // URL is the stored home URL plus "/en/VirtualAssistant/HandOff?sessionId="
                    // plus the current Nina ID.
                    getActivity().runOnUiThread(new Runnable() {
            			  @Override
            			  public void run() 
            			  {
              				WebView m_webView = (WebView) getActivity().findViewById(R.id.webView1);
              				m_webView.loadUrl(SharedPrefUtil.getOLOHomeUrlFromSharedPref(getActivity()) + "/en/VirtualAssistant/HandOff?sessionId=" + persona.GetNinaID());
            			  }
            			});
                    mVirtualAssistantJavascriptInterface.androidNativeHidePersona();
                }

                @Override
                public void onPlaybackError(final PlaybackError error) {
                }

                @Override
                public void onPlaybackQueueEmptied(PlaybackQueueEmptied event) {
                }
            	};
            	ninaMobileController.getObserver().registerPlaybackListener(playbackListener);
        }
        else if (textRet.indexOf("##handoff") > -1)
        {
        	// With only the token in the text, for example "##handoff", the stripped text is "":
        	// the handoff happens at once and the method returns without displaying anything. With
        	// "Goodbye##handoff", "Goodbye" is displayed and the handoff waits for playback to
        	// stop.
        	textRet = textRet.replace("##handoff", "");
        	final NinaMobileController ninaMobileController = NinaMobileController.getInstance();
        	ninaMobileController.stopPrompts();
        	persona.ninaBar.ninaAnimatedIcon.GetDruAssistObservable().showFacialExpression(DruAssistFacialExpressions.PersonaIdle);
        	if (textRet.equals(""))
        	{
            	persona.SetHandoffComplete(true);
                getActivity().runOnUiThread(new Runnable() {
          			  @Override
          			  public void run() 
          			  {
        				WebView m_webView = (WebView) getActivity().findViewById(R.id.webView1);
        				m_webView.loadUrl(SharedPrefUtil.getOLOHomeUrlFromSharedPref(getActivity()) + "/en/VirtualAssistant/HandOff?sessionId=" + persona.GetNinaID());
          			  }
          			});
            	// Setting HasHandedOff makes the next first-message response replay its speech and
            	// resume listening; see the firstMessageRead branch above.
            	persona.SetHasHandedOff(true);
                mVirtualAssistantJavascriptInterface.androidNativeHidePersona();
            	return;
        	}
        	final PlaybackListener playbackListener = new PlaybackListener() {
            	@Override
                public void onPlaybackStarted(final PlaybackStarted event) {
            	}

                @Override
                public void onPlaybackStopped(final PlaybackStopped event) {
                    ninaMobileController.getObserver().unregisterPlaybackListener(this);
                    persona.SetHandoffComplete(true);
                    getActivity().runOnUiThread(new Runnable() {
            			  @Override
            			  public void run() 
            			  {
              				WebView m_webView = (WebView) getActivity().findViewById(R.id.webView1);
              				m_webView.loadUrl(SharedPrefUtil.getOLOHomeUrlFromSharedPref(getActivity()) + "/en/VirtualAssistant/HandOff?sessionId=" + persona.GetNinaID());
            			  }
            			});
                    persona.SetHasHandedOff(true);
                    mVirtualAssistantJavascriptInterface.androidNativeHidePersona();
                }

                @Override
                public void onPlaybackError(final PlaybackError error) {
                }

                @Override
                public void onPlaybackQueueEmptied(PlaybackQueueEmptied event) {
                }
        	};

        	ninaMobileController.getObserver().registerPlaybackListener(playbackListener);
        }
        else if (textRet.indexOf("##homepage_handoff") > -1)
        {
        	// Works like the plain handoff, but it also closes the page dialog and loads the bare
        	// home URL with no session id. The persona is not hidden in this branch.
        	textRet = textRet.replace("##homepage_handoff", "");
        	final NinaMobileController ninaMobileController = NinaMobileController.getInstance();
        	ninaMobileController.stopPrompts();
        	persona.ninaBar.ninaAnimatedIcon.GetDruAssistObservable().showFacialExpression(DruAssistFacialExpressions.PersonaIdle);
        	if (textRet.equals(""))
        	{
        		persona.SetHasHandedOff(true);
            	// The handed-off flag and closeDialog come before the home page load. The
            	// immediate path returns without displaying anything.
            	bridge.callHandler("closeDialog");
            	persona.SetHandoffComplete(true);
                getActivity().runOnUiThread(new Runnable() {
          			  @Override
          			  public void run() 
          			  {
        				WebView m_webView = (WebView) getActivity().findViewById(R.id.webView1);
        				m_webView.loadUrl(SharedPrefUtil.getOLOHomeUrlFromSharedPref(getActivity()));
          			  }
          			});
            	return;
        	}
        	final PlaybackListener playbackListener = new PlaybackListener() {
            	@Override
                public void onPlaybackStarted(final PlaybackStarted event) {
            	}

                @Override
                public void onPlaybackStopped(final PlaybackStopped event) {
                    // On the delayed path the same steps run after playback stops, and the
                    // stripped text has already been displayed.
                    ninaMobileController.getObserver().unregisterPlaybackListener(this);
                    persona.SetHasHandedOff(true);
                    bridge.callHandler("closeDialog");
                    persona.SetHandoffComplete(true);
                    getActivity().runOnUiThread(new Runnable() {
            			  @Override
            			  public void run() 
            			  {
              				WebView m_webView = (WebView) getActivity().findViewById(R.id.webView1);
              				m_webView.loadUrl(SharedPrefUtil.getOLOHomeUrlFromSharedPref(getActivity()));
            			  }
            			});
                }

                @Override
                public void onPlaybackError(final PlaybackError error) {
                }

                @Override
                public void onPlaybackQueueEmptied(PlaybackQueueEmptied event) {
                }
        	};

        	ninaMobileController.getObserver().registerPlaybackListener(playbackListener);
        }
        else if (textRet.indexOf("##closedru_handoff") > -1)
        {
			// Idles the face, closes the page dialog and returns without displaying anything.
			persona.ninaBar.ninaAnimatedIcon.GetDruAssistObservable().showFacialExpression(DruAssistFacialExpressions.PersonaIdle);
        	bridge.callHandler("closeDialog");
            return;
        }
        else if (textRet.indexOf("##login") > -1)
        {
        	// Unlike the other handoffs, this branch plays the stripped text itself after
        	// registering the listener. The stop event that loads the login page therefore
        	// normally comes from this prompt.
        	textRet = textRet.replace("##login", "");
        	final NinaMobileController ninaMobileController = NinaMobileController.getInstance();
        	ninaMobileController.stopPrompts();
        	persona.ninaBar.ninaAnimatedIcon.GetDruAssistObservable().showFacialExpression(DruAssistFacialExpressions.PersonaIdle);

        	final PlaybackListener playbackListener = new PlaybackListener() {
            	@Override
                public void onPlaybackStarted(final PlaybackStarted event) {
            	}

                @Override
                public void onPlaybackStopped(final PlaybackStopped event) {
                    ninaMobileController.getObserver().unregisterPlaybackListener(this);
                    persona.SetHandoffComplete(true);
                    getActivity().runOnUiThread(new Runnable() {
            			  @Override
            			  public void run() 
            			  {
              				WebView m_webView = (WebView) getActivity().findViewById(R.id.webView1);
              				// The login page path uses Configuration.LANGUAGE; the handoff URLs
              				// use a fixed "/en".
              				m_webView.loadUrl(SharedPrefUtil.getOLOHomeUrlFromSharedPref(getActivity()) + "/" + Configuration.LANGUAGE + "/VirtualAssistant/Login");
            			  }
            			});
                    mVirtualAssistantJavascriptInterface.androidNativeHidePersona();
                }

                @Override
                public void onPlaybackError(final PlaybackError error) {
                }

                @Override
                public void onPlaybackQueueEmptied(PlaybackQueueEmptied event) {
                }
        	};

        	ninaMobileController.getObserver().registerPlaybackListener(playbackListener);
    		ninaMobileController.playPrompt(textRet);
        }

        // Reached by every branch that did not return, with textRet already stripped of its token
        // or replaced by the error message.
        bridge.callHandler("displayAgentMessage", textRet);
		persona.ninaBar.ninaAnimatedIcon.GetDruAssistObservable().showFacialExpression(DruAssistFacialExpressions.PersonaIdle);
    }

    public void callSetVersionNo(String message) {
        bridge.callHandler("setVersionNo", message);
    }
    public void callAndroidIsLoggedIn() {
        String homeUrl = SharedPrefUtil.getOLOHomeUrlFromSharedPref(getActivity());
        // Drops the last path segment: "a/b/en" becomes "a/b". The home URL must contain "/";
        // otherwise lastIndexOf returns -1 and substring throws.
        String baseUrl = homeUrl.substring(0,homeUrl.lastIndexOf("/"));
        bridge.callHandler("androidIsLoggedIn", baseUrl);
    }
    public void callGetNinaVars() {
        bridge.callHandler("getNinaVars");
    }

    /**
     * it loads the values to Nina's native variables
     * @param reply_readall: JSON Representation of the response sent by the Dialog
     */
    void PopulateResponseVariables(final JSONObject reply_readall) {
    	try
    	{
    		// The "TalkAgentResponse" value is itself a JSON string, so it is parsed a second
    		// time.
    		String TalkAgentResponse = reply_readall.getString("TalkAgentResponse");
    		JSONObject res = new JSONObject(TalkAgentResponse);
    		// SCI is assigned before @IID is read. If @IID is missing, SCI holds the new value,
    		// IID keeps the old one, and SetNinaID is skipped.
    		SCI = res.getString("@SCI");
    		IID = res.getString("@IID");
    		persona.SetNinaID(SCI);
     	}
    	catch (final JSONException e)
    	{
    		Log.d(TAG, "EXCEPTION IN PopulateResponseVariables: " + e.getMessage());
    	}

    	// Logs whatever Nina ID the persona holds, which is the earlier one after a parsing
    	// failure.
    	Log.d(TAG, "NINAID = " + persona.GetNinaID());
    }

    protected void handleDialogTimeout() {
        // A timeout is shown as a centered message item rather than a chat bubble.
        final MessageTranscriptionItem item = new MessageTranscriptionItem(dialogSessionTimeoutMessage);
        addTranscriptionItem(item);
    }

    protected void addTranscriptionItem(final TranscriptionItem transcriptionItem) {
        Log.w(TAG, "TRANSCRIPTIONITEM: " + transcriptionItem.text);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // After the base call, the host is cast to HomeScreen, so this fragment can only live
        // inside that activity, which is told that the fragment exists.
        super.onActivityCreated(savedInstanceState);
        ((HomeScreen)getActivity()).SetNinaChatFragmentCreated();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    	// The view is built in code: an outer layout holds contentBody with weight 80, which holds
    	// a zero-height placeholder. Both the layout and the placeholder are passed to the
    	// persona.
    	LinearLayout layout = new LinearLayout(getActivity());
    	// Being focusable in touch mode lets the layout take focus from touch.
    	layout.setFocusableInTouchMode(true);

    	LinearLayout contentBody = new LinearLayout(getActivity());
    	LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 80.0f);
    	contentBody.setLayoutParams(linearLayoutParams);
    	contentBody.setOrientation(LinearLayout.VERTICAL);

        View rootContainer = new View(getActivity());
        // With zero height, the placeholder takes no space of its own.
        rootContainer.setLayoutParams(new LinearLayout.LayoutParams(
                                              LinearLayout.LayoutParams.MATCH_PARENT,
                                              0));
        contentBody.addView(rootContainer);

        layout.addView(contentBody);
        persona.attachContentView(layout, rootContainer);
        // summon runs only after attachContentView, so the persona has a view to work in.
        persona.summon();

        /*
         * Pass NinaChatFragment and persona to VirtualAssistantGeocodeAddressIntentService
         */
        VirtualAssistantGeocodeAddressIntentService.ninaChatFragment = this;
        // Both fields are set each time the view is created, so they follow the newest fragment
        // and persona.
        VirtualAssistantGeocodeAddressIntentService.persona = persona;

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Needed because onCreate called setHasOptionsMenu(true); this asks the activity to
        // rebuild its menu on each resume.
        getActivity().invalidateOptionsMenu();
        // Persona resume and pause mirror the fragment lifecycle.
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
        // The listener is removed first, so no callback reaches a destroyed fragment.
        // releaseReference gets true only when no configuration change is in progress
        // (getChangingConfigurations() == 0), for example a final finish rather than a rotation.
        persona.unregisterPersonaListener(personaListener);
        persona.releaseReference(getActivity().getChangingConfigurations() == 0);

        // Recycling is done last, after the persona is released. A new instance decodes the bitmap
        // again in onCreate.
        chatTranscriptionItemValues.avatarBitmap.recycle();
    }

    /**
     * Handles back press by handing it to the persona
     * @return the persona's result for the back press
     */
    public boolean handleBackPress() {
        return persona.handleBackPress();
    }

    /**
     * A full-width row of centered text in the output colors, used for the dialog timeout message.
     */
    private class MessageTranscriptionItem implements TranscriptionItem {
        /**
         * Tag that marks recycled views built by this class, so a view of another layout is never
         * reused.
         */
        private static final String VIEW_TAG = "MESSAGE_ITEM";

        /**
         * This field hides the interface constant of the same name. Read through the concrete
         * type, it holds the message passed in.
         */
        public final String text;

        MessageTranscriptionItem(final String text) {
            this.text = text;
        }

        @Override
        public View getView(View v, final ViewGroup parent, final boolean inSession) {
            FrameLayout layout;
            TextView textView;
            final PaintDrawable bgDrawable;

            // use tag on view to ensure we use matching layout
            if ((v == null) || !VIEW_TAG.equals(v.getTag())) {
                layout = new FrameLayout(parent.getContext());
                layout.setTag(VIEW_TAG);

                layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                textView = new TextView(parent.getContext());
                textView.setGravity(Gravity.CENTER);

                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                textView.setLayoutParams(layoutParams);
                layout.addView(textView);

                // A white base multiplied by the output background color (set below) gives exactly
                // that color, since white times c equals c for every channel.
                bgDrawable = new PaintDrawable(Color.WHITE);
                bgDrawable.setShape(new RectShape());
                textView.setBackground(bgDrawable);
            }
            else {
                // A tagged view always has its TextView at child 0 with a PaintDrawable
                // background, because only the branch above creates tagged views.
                layout = (FrameLayout) v;
                textView = (TextView) layout.getChildAt(0);
                bgDrawable = (PaintDrawable) textView.getBackground();
            }
            textView.setText(text);

            // The 4 is raw pixels and is not scaled by screen density.
            layout.setPadding(0, 4, 0, 4);

            textView.setPadding(0, chatTranscriptionItemValues.bubblePadding, 0, chatTranscriptionItemValues.bubblePadding);
            textView.setTextColor(chatTranscriptionItemValues.outputTextColor);

            // The filter is reapplied on every bind, so both fresh and recycled rows show the
            // current output color.
            bgDrawable.setColorFilter(chatTranscriptionItemValues.outputBackgroundColor, PorterDuff.Mode.MULTIPLY);

            return layout;
        }
    }

    public interface TranscriptionItem {
        /**
         * Interface fields are implicitly static, so reading text through a TranscriptionItem
         * reference yields this constant, not an implementation's own field.
         */
        final String text = "";

        View getView(final View convertView, final ViewGroup parent, final boolean inSession);
    }

    /**
     * Static and bound to the main looper, so every instance posts adapter changes to the UI
     * thread.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Logs each message from the page, replies with a fixed string when a callback is supplied,
     * then sends the page two messages: one whose reply is logged, and one sent without a
     * callback.
     */
    class UserServerHandler implements WebViewJavascriptBridge.WVJBHandler {
        @Override
        public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback callback) {
            Log.d("test", "Received message from javascript: " + data);
            if (callback != null) {
                callback.callback("Java said:Right back atcha");
            }
            bridge.send(
                    "I expect a response!",
                    new WebViewJavascriptBridge.WVJBResponseCallback() {
                        @Override
                        public void callback(String
                                                     response) {
                            Log.d("test", "Got response! " + response);
                        }
                    });
            bridge.send("Hi");
        }
    }
}
