package com.ixnotec.nina.persona;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnotec.nina.mobile.DialogEngineResponse;
import com.ixnotec.nina.mobile.EndpointingValues;
import com.ixnotec.nina.mobile.InputSource;
import com.ixnotec.nina.mobile.NinaMobileController;
import com.ixnotec.nina.mobile.Observer;
import com.ixnotec.nina.mobile.RecognitionResult;
import com.ixnotec.nina.mobile.WakeupWordConfig;
import com.ixnotec.nina.mobile.listeners.Connect;
import com.ixnotec.nina.mobile.listeners.ConnectError;
import com.ixnotec.nina.mobile.listeners.ConnectionListener;
import com.ixnotec.nina.mobile.listeners.ConnectionLost;
import com.ixnotec.nina.mobile.listeners.Disconnect;
import com.ixnotec.nina.mobile.listeners.DisconnectError;
import com.ixnotec.nina.mobile.listeners.EndOfSpeech;
import com.ixnotec.nina.mobile.listeners.EndpointingListener;
import com.ixnotec.nina.mobile.listeners.EnergyLevel;
import com.ixnotec.nina.mobile.listeners.EnergyLevelListener;
import com.ixnotec.nina.mobile.listeners.Interpretation;
import com.ixnotec.nina.mobile.listeners.InterpretationError;
import com.ixnotec.nina.mobile.listeners.InterpretationListener;
import com.ixnotec.nina.mobile.listeners.PlaybackError;
import com.ixnotec.nina.mobile.listeners.PlaybackListener;
import com.ixnotec.nina.mobile.listeners.PlaybackQueueEmptied;
import com.ixnotec.nina.mobile.listeners.PlaybackStarted;
import com.ixnotec.nina.mobile.listeners.PlaybackStopped;
import com.ixnotec.nina.mobile.listeners.RecognitionUpdateListener;
import com.ixnotec.nina.mobile.listeners.RecordingError;
import com.ixnotec.nina.mobile.listeners.RecordingListener;
import com.ixnotec.nina.mobile.listeners.RecordingStarted;
import com.ixnotec.nina.mobile.listeners.RecordingStopped;
import com.ixnotec.nina.mobile.listeners.StartOfSpeech;
import com.ixnotec.nina.mobile.listeners.WakeupWord;
import com.ixnotec.nina.mobile.listeners.WakeupWordError;
import com.ixnotec.nina.mobile.listeners.WakeupWordListener;
import com.ixnotec.nina.mobile.listeners.WakeupWordStartedListening;
import com.ixnotec.nina.mobile.listeners.WakeupWordStoppedListening;
import com.ixnotec.nina.ssml.SsmlBuilder;
import com.ixnotec.nina.ssml.SsmlObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * A reference implementation of Nina UI and behavior.
 * </p>
 * 
 * <p>
 * The {@link #ninaViewContainer} is the root container; it hosts the sliding drawer. The
 * {@link #ninaViewParentReference} is a reference to the parent of the {@link #ninaViewContainer}, and an optional
 * view referenced via {@link #ninaBarSpacer} gets a bottom margin while Nina is shown.
 * </p>
 * 
 * <ul>
 * <li>
 * The ninaSlidingDrawer: This is the module hosting NinaBar and NinaHints</li>
 * <li>
 * The ninaBar: The {@link NinaBar} component.</li>
 * <li>
 * The ninaHints: The hints list.</li>
 * <li>
 * The hintsAdapter: The adapter for loading the hints list content.</li>
 * </ul>
 * 
 * <p>
 * Acquire a reference to this class once a {@link android.content.Context} is available:
 * </p>
 * 
 * <pre>
 * {@code
 * ReferenceNinaPersona ninaPersona = ReferenceNinaPersona.getReference(this);
 * }
 * </pre>
 * 
 * <p>
 * Attach the reference view to a parent view group with {@link #attachContentView(ViewGroup, View)}.
 * </p>
 * 
 * <p>
 * Call {@link #releaseReference(boolean)} when the ReferenceNinaPersona is no longer needed.
 * </p>
 * 
 * <p>
 * Call resume() when your activity is resumed and pause() when the activity is paused.
 * </p>
 */
public final class ReferenceNinaPersona {

	/**
	 * Control commands used in the dialog.
	 */
	public static final String CLOSEDRU_HANDOFF = "##closedru_handoff";
	public static final String CLOSE_DIALOG = "##close_dialog";
	public static final String FINALIZE = "##Finalize";
	public static final String HANDOFF = "##handoff";
	public static final String HOMEPAGE_HANDOFF = "##homepage_handoff";
	public static final String LOGGEDIN = "##logged_in";
	public static final String LOGIN = "##login";
	public static final String OPEN_DIALOG = "##open_dialog";
	public static final String QUICKORDER_HANDOFF = "##quickorder_handoff";
	public static final String REOPEN_DIALOG = "##reopen_dialog";
	public static final String RESTART = "##restart";

	private static final String LOGTAG = "NinaPersona";

	/**
	 * The result of a call to {@link #startListening()} or {@link #sendTextToDialogEngine(String, InputSource)}
	 * provides this object with information about what the next UI action will be.
	 */
	public static final class PersonaResponseInfo {

		/**
		 * Specifies the actions to take once a prompt is finished playing. This value defaults to START_LISTENING.
		 */
		private PostPromptAction postPromptAction = PostPromptAction.START_LISTENING;

		/**
		 * If this value is not null, this specifies the prompt to play. The prompt is played by the
		 * {@link com.ixnotec.nina.mobile.NinaMobileController}. This defaults to null.
		 */
		private SsmlObject audioPrompt = null;

		/**
		 * The text prompt. This defaults to null.
		 */
		private String textPrompt = null;

		/**
		 * Code to call post-prompt, before the post-prompt action is performed. This defaults to null.
		 */
		private Runnable postPromptCallback = null;

		/**
		 * Internal method to construct an instance.
		 */
		private PersonaResponseInfo() {
			// Nothing to do.
		}

		/**
		 * Returns the action to be taken after the prompt (value of {@link #audioPrompt}) if it is specified.
		 * 
		 * @return the action to be taken after the prompt
		 */
		public PostPromptAction getPostPromptAction() {
			return postPromptAction;
		}

		/**
		 * Sets the action to be taken after the prompt (value of {@link #audioPrompt}) if it is specified. The default
		 * value is PostPromptAction.START_LISTENING.
		 * 
		 * @param postPromptAction
		 *            A {@link PostPromptAction}
		 */
		public void setPostPromptAction(PostPromptAction postPromptAction) {
			// Keeps postPromptAction non-null, which handlePostPromptAction relies on.
			if (postPromptAction == null) {
				throw new NullPointerException("PostPromptAction cannot be null");
			}
			
			this.postPromptAction = postPromptAction;
		}

		/**
		 * Returns the audio prompt that needs to be played by the reference implementation. This is done by calling
		 * {@link com.ixnotec.nina.mobile.NinaMobileController}.playPrompt(). If the value is not null, the reference
		 * implementation will play this prompt.
		 * 
		 * @return An SsmlObject instance or null, as appropriate for the interaction
		 */
		public SsmlObject getAudioPrompt() {
			return audioPrompt;
		}

		/**
		 * Sets the audio prompt that needs to be played by the reference implementation. The default value is null.
		 * 
		 * @param audioPrompt
		 *            An SsmlObject instance or null, as appropriate for the interaction
		 */
		public void setAudioPrompt(SsmlObject audioPrompt) {
			this.audioPrompt = audioPrompt;
		}

		/**
		 * Returns the value of the text prompt.
		 * 
		 * @return the value of the text prompt
		 */
		public String getTextPrompt() {
			return textPrompt;
		}

		/**
		 * Sets the text prompt. The default value is null.
		 * 
		 * @param textPrompt
		 *            the value of the text prompt
		 */
		public void setTextPrompt(String textPrompt) {
			this.textPrompt = textPrompt;
		}

		/**
		 * Sets the callback that runs post-prompt, before the post-prompt action. The default value is null.
		 * 
		 * @param postPromptCallback
		 *            the Runnable to run.
		 */
		public void setPostPromptCallback(Runnable postPromptCallback) {
			this.postPromptCallback = postPromptCallback;
		}

		/**
		 * Returns the callback that runs after the prompt (value of {@link #audioPrompt}) and before the
		 * {@link #postPromptAction}. The default value is null.
		 */
		Runnable getPostPromptCallback() {
			return postPromptCallback;
		}

	};

	/**
	 * Determines what happens once the prompt (see {@link PersonaResponseInfo#getAudioPrompt()}) is played.
	 */
	public static enum PostPromptAction {

		/**
		 * Start listening (enable the microphone) after prompt completes.
		 */
		START_LISTENING,

		/**
		 * Go to sleep after prompt completes.
		 */
		GO_IDLE,

		/**
		 * Show the text input after prompt completes.
		 */
		START_TEXT_INPUT

	};

	/**
	 * Listens to events received by this {@link ReferenceNinaPersona}. The events are delivered on the persona
	 * listener executor thread.
	 */
	public static interface PersonaListener {

		/**
		 * This event is called when input (a final transcript, typed text or a hint) is sent.
		 * 
		 * @param inputText
		 *            the input text
		 * @param source
		 *            the {@link InputSource} that was used
		 */
		void onInput(String inputText, InputSource source);

		/**
		 * This event is called once the interpretation has been received.
		 * 
		 * @param dialogEngineResponse
		 *            the engine response or null (if none is provided)
		 * @param personaResponseInfo
		 *            a ReferenceNinaPersona.PersonaResponseInfo instance
		 */
		void onResponse(DialogEngineResponse dialogEngineResponse,
				PersonaResponseInfo personaResponseInfo);

		/**
		 * This event is called with a greeting text.
		 * 
		 * @param greetingText
		 *            the greeting text
		 */
		void onGreeting(String greetingText);

		/**
		 * This event is called when a timeout is sent by the DialogEngine.
		 */
		void onDialogTimeout();
	};

	/**
	 * Task scheduled to run when the dialog engine timeout elapses.
	 */
	private DialogEngineTimeoutTask dialogEngineTimeoutTask = null;

	/**
	 * Used by {@link #getReference(Context)} and {@link #releaseReference(boolean)} to keep track
	 * of the number of references held to this reference implementation.
	 */
	private static long referenceCount = 0;

	/**
	 * A weak reference to the parent the {@link #ninaViewContainer} was last added to, or null if it is not attached.
	 */
	private WeakReference<Object> ninaViewParentReference = null;

	/**
	 * A WeakReference of the View used to allocate the bottom extra space for {@link #ninaViewContainer}. The getter
	 * can return null or the View.
	 */
	private WeakReference<View> ninaBarSpacer = new WeakReference<View>(null);

	/**
	 * Indicates whether the persona is paused. Cleared by {@link #resume()}, set by {@link #pause()}.
	 */
	private boolean paused = true;

	/**
	 * Indicates if the {@link #goIdle()} has been called already.
	 */
	private boolean sentIdle = false;

	/**
	 * Indicates if the {@link #summon()} has been called. This is set to true when {@link #summon()} is called and set
	 * to false when {@link #dismiss()} is called.
	 */
	private boolean summoned = false;

	/**
	 * Indicates whether to play a greeting prompt on the next wakeup. Set to false after a greeting prompt is played.
	 */
	private boolean playGreetingPrompt = true;

	/**
	 * Indicates whether or not the first Nina message has been read.
	 */
	public boolean firstMessageRead = false;

	/**
	 * The greeting prompt text sent to the dialog engine.
	 */
	private String greetingPromptText;
	
	/**
	 * The greeting prompt speech that is played on wakeup.
	 */
	private String greetingPromptSpeech;

	/**
	 * The SSML document built from the greeting prompt speech.
	 */
	private SsmlObject greetingPromptTts;
	
	/**
	 * The prompt used when there is no match.
	 */
	private String noMatchPromptText;	
	

	/**
	 * Results with a request ID up to and including this value are discarded (set on dismiss).
	 */
	private static long discardToRequestId = -1;

	/**
	 * The request ID received for the last dialog engine transaction.
	 */
	private long lastRequestId = -1;

	
	/**
	 * An object to construct a JSON additional input object which will be sent to the dialog engine.
	 */
	private final JSONObject additionalInput = new JSONObject();
	private final JSONObject ninaVars = new JSONObject();
	private boolean ninaVarsLoaded = false;
	private boolean locationProcessed = false;
	private boolean sendContextCalled = false;

	private String lastStoreId = "";
	private String selectedStoreId = "";
	private String serviceMethod= "";
	private String deliveryAddress= "";
	private String countryCode= "";
	private String customerToken= "";
	
	public boolean GetHandoffComplete() {
		return handoffComplete;
	}
	public void SetHandoffComplete(boolean handoffComplete) {
		this.handoffComplete = handoffComplete;
	}
	private boolean handoffComplete = false;
	
	public String GetPreProd() {
		return preprod;
	}
	private String preprod= "";
	
	private String loggedIn= "false";
	
	/**
	 * A CountDownLatch is used to count down when an {@link Interpretation} is received.
	 */
	private static CountDownLatch interpretingLatch = null;
	
	private String deliveryAddressUnitNo= "";
	private String deliveryAddressStreetNo= "";
	private String deliveryAddressStreetName= "";
	private String deliveryAddressSuburb= "";
	private String deliveryAddressPostCode= "";

	private String gpsAddressUnitNo= "";
	private String gpsAddressStreetNo= "";
	private String gpsAddressStreetName= "";
	private String gpsAddressSuburb= "";
	private String gpsAddressState= "";
	private String gpsAddressPostCode= "";

	private String quickOrderId= "";
	private String serviceUrl= "";

	private String followUpQuestion= "";
	
	private String orderTime= "";
	private String locationType= "";
	private String locationCode= ""; 

	private String isDelivery= "";  // text "true"
	private String isDesktop= "false";  // text "true"
	private boolean hasHandedOff = false;
	private boolean isPaused=false;
	private String language= "";

	private String ninaID= "";

	/**
	 * Stores intents that will transition Nina into the "upset" mood. This is initialized in the constructor from the
	 * string {@code R.string.nina_intents_upset_mood}.
	 */
	private final String ninaIntentsUpsetMood;

	/**
	 * Stores the prompt to tell the user the input is too long.
	 */
	private final String inputTooLongPromptText;

	/**
	 * Stores the prompt to show when trying to connect to the engine.
	 */
	private final String connectingPrompt;

	/**
	 * Stores the error text for a connection error.
	 */
	private String connectionErrorText;

	/**
	 * Stores the error text for an interpretation error.
	 */
	private final String interpretationErrorText;

	/**
	 * The current context. Stored when passed into {@link #ReferenceNinaPersona(Context)}.
	 */
	private Context mContext;

	/**
	 * The container that holds the sliding drawer.
	 */
	private final NinaViewContainer ninaViewContainer;

	/**
	 * The sliding drawer that contains the hints and bar.
	 */
	private final NinaSlidingDrawer ninaSlidingDrawer;

	/**
	 * Reference to the NinaBar that is inside the ninaSlidingDrawer.
	 */
	public final NinaBar ninaBar;

	/**
	 * The hints list.
	 */
	private final ListView ninaHints;

	/**
	 * The adapter of the hints list.
	 */
	private final HintsAdapter hintsAdapter = new HintsAdapter();

	/**
	 * An instance of the {@link NinaMobileController}.
	 */
	private final NinaMobileController controller;

	/**
	 * Keeps track of whether the connection is valid at this time.
	 */
	private boolean connected;

	/**
	 * Indicates that the {@link NinaBar} state should be updated when receiving {@link Observer} events. This is
	 * set to false while a transition is in progress, for example when calling
	 * {@link #sendTextToDialogEngine(String, InputSource)}.
	 */
	private boolean updateNinaBarStateOnEvents = true;

	/**
	 * Indicates that the UI should close the hints when recording stops.
	 */
	private boolean closeHintsOnRecordingStopped = true;

	/**
	 * Used by {@link #runOnUiThread(Runnable)} to post a runnable to the main thread.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * The minimum SDK level required for use of elevation on the ReferenceNinaPersona.
	 */
	private static final int ELEVATION_SDK_LEVEL = 21;

	/**
	 * Keeps track of whether the static interpretation listener has been registered on the controller.
	 */
	private static boolean initialized;

	/**
	 * An instance of {@link InterpretationListener} that clears the current CountDownLatch.
	 */
	private static final InterpretationListener interpretingLatchListener = new InterpretationListener() {
		/**
		 * Common code to clear the CountDownLatch.
		 */
		private void clearLatch() {
			// Read once into a local so that a concurrent clear between the null check and
			// countDown cannot cause a NullPointerException.
			final CountDownLatch latch = interpretingLatch;
			if (null != latch) {
				latch.countDown();
				// Nullify so our predicate will know the operation has completed.
				interpretingLatch = null;
			}
		}

		@Override
		public void onInterpretation(Interpretation interpretation) {
			clearLatch();
		}

		@Override
		public void onInterpretationError(InterpretationError error) {
			clearLatch();
		}
	};

	// One timer thread runs both the delayed playback tasks and the dialog timeout tasks of
	// the interpretation listener; destroy() cancels it.
	private final Timer timer = new Timer("Persona.InterpretationListener");

	/**
	 * The action to take when an interpretation is received.
	 */
	private final InterpretationListener interpretationListener = new InterpretationListener() {

		/*
		 * Extracts the best transcription from an Interpretation.
		 */
		private String getTranscription(Interpretation interpretation) {
			String transcription = null;
			RecognitionResult recognitionResult = interpretation.recognitionResult;
			if (null != recognitionResult) {
				transcription = recognitionResult.getBestTranscription();
			}
			return transcription;
		}

		/**
		 * Extracts the speech prompt from any response.
		 * @param dialogEngineResponse
		 * @return
		 */
		private String getTtsPrompt(DialogEngineResponse dialogEngineResponse) {
			String response = null;
			if (null != dialogEngineResponse) {
				response = dialogEngineResponse.getTtsPrompt();
			}
			return response;
		}		
		
		/**
		 * Extracts the text prompt from any response.
		 * @param dialogEngineResponse
		 * @return
		 */
		private String getTextPrompt(DialogEngineResponse dialogEngineResponse) {
			String response = null;
			if (null != dialogEngineResponse) {
				 response = dialogEngineResponse.getTextPrompt();
				if (response == null) {
					// A missing text prompt is returned as the text "null".
					response = "null";
			    }
			}
			return response;
		}

		/**
		 * Extracts Text prompt for large display 
		 * @param dialogEngineResponse
		 * @return
		 */
		private String getOutText(DialogEngineResponse dialogEngineResponse) {
			String response = null;
			if (null != dialogEngineResponse) {
				response = dialogEngineResponse.getOutText();
			}
			return response;
		}
		
		/**
		 * Handles a dialog engine timeout
		 * @param dialogEngineResponse
		 */
		private void handleDialogEngineTimeout(DialogEngineResponse dialogEngineResponse) {
			if (dialogEngineResponse == null) return;
			
			int timeout = dialogEngineResponse.getTimeout();
			
			if (-1 < timeout) {
				if (dialogEngineTimeoutTask != null) {
					dialogEngineTimeoutTask.cancel();
				}
				
				dialogEngineTimeoutTask = new DialogEngineTimeoutTask();
				// The engine timeout is in seconds and Timer takes milliseconds, so 30 becomes
				// 30000. Zero schedules an immediate run. A negative value skips this block and
				// leaves any earlier task scheduled. Only one task is kept, because the earlier
				// one is cancelled before it is replaced.
				timer.schedule(dialogEngineTimeoutTask, timeout * 1000);
			}
		}

		@Override
		public void onInterpretation(Interpretation interpretation) {
			final PersonaResponseInfo personaResponseInfo = new PersonaResponseInfo();

			// Ignore this request ID if older than the last completed request; 
			// do not dispatch either.
			if (interpretation.requestId <= discardToRequestId) {
				return;
			}
			
			String response = null;
			String textPrompt = null;
			
			DialogEngineResponse dialogEngineResponse = interpretation.dialogEngineResponse;
						
			boolean doListen = true;
			
			if (Interpretation.ResultStatus.SUCCESS.equals(interpretation.resultStatus)) {
				if (null != dialogEngineResponse) {
					
					/* Handle the large input case where the prompt is too long */
					if (dialogEngineResponse.getResponseCode() == DialogEngineResponse.ResponseCode.ERROR_INPUT_TOO_LONG) {
						textPrompt = inputTooLongPromptText;
						response = textPrompt;
					} else {
						response = getTtsPrompt(dialogEngineResponse);					
					}
				}
								
				handleDialogEngineTimeout(dialogEngineResponse);
				
				/* Whether we should autolisten after this prompt or not*/
				Object dontListen = null != dialogEngineResponse ? dialogEngineResponse.getAdditionalData("dontListen") : null;
	
				// Only a Boolean dontListen takes effect; true switches the follow-up to text
				// input.
				if (dontListen instanceof Boolean) {
					doListen = !(Boolean)dontListen;
				}
				
				// The too-long prompt set above stays.
				if (null == textPrompt) {
					response = getTtsPrompt(dialogEngineResponse);
				}
				/* Remove placeholder commands from the prompt */
				if (response!=null) {
					// These literals equal HANDOFF, HOMEPAGE_HANDOFF, QUICKORDER_HANDOFF, LOGIN
					// and RESTART and are removed so they are not spoken. "##handoff" is not part
					// of the longer handoff commands, so the order of the calls does not matter.
					response = response.replace("##handoff", "");
					response = response.replace("##homepage_handoff", "");
					response = response.replace("##quickorder_handoff", "");
					response = response.replace("##login", "");
					response = response.replace("##restart", "");
				}
				
				System.out.println("Interpretation Result Status: [" + interpretation.resultStatus.toString() + "]");
				  
			} else {
				/* Handle Interpretation Errors*/
		    	
				if (Interpretation.ResultStatus.NO_MATCH.equals(interpretation.resultStatus)
						|| Interpretation.ResultStatus.SPEECH_TOO_EARLY.equals(interpretation.resultStatus) ||
						Interpretation.ResultStatus.TOO_MUCH_SPEECH_TIMEOUT.equals(interpretation.resultStatus)) {
					textPrompt = noMatchPromptText;
					response = noMatchPromptText;
						
					System.out.println("Interpretation Result Status: [" + interpretation.resultStatus.toString() + "]");								
				} else {
					/* Nothing Found */
					response = noMatchPromptText;
					//update NinaBar
					ninaBar.toSleep(ninaBar.ninaDefaultSleepPrompt);
					
					System.out.println("Interpretation Result Status: [" + interpretation.resultStatus.toString() + "]");
					return;
					
				}
						
			}

			// Set before dispatch, so listeners can still change it in onResponse; the response
			// callback may later force START_TEXT_INPUT.
			if (doListen) {
				personaResponseInfo.setPostPromptAction(PostPromptAction.START_LISTENING);
			} else {
				personaResponseInfo.setPostPromptAction(PostPromptAction.START_TEXT_INPUT);				
			}
			
			/* Remove placeholder commands from the prompt */
			if (response!=null) {
				response = response.replace("##handoff", "");
				response = response.replace("##homepage_handoff", "");
				response = response.replace("##quickorder_handoff", "");
				response = response.replace("##login", "");
				response = response.replace("##restart", "");
			}
			
			/* If there is a response prompt */
			if (null != response) {
				// Plain text is wrapped in a simple SSML document. A null response means no
				// prompt, and the callback goes straight to the post-prompt action.
				SsmlObject ssmlPrompt = SsmlBuilder.createSimpleSsmlDocument(false, response);
				personaResponseInfo.setAudioPrompt(ssmlPrompt);			
			} else {
				personaResponseInfo.setAudioPrompt(null);				
			}
			
			// Queued before onResponse, so listeners get onInput for a spoken transcript first.
			String transcription = interpretation.getTranscription();
			if (null != transcription) {
				ninaBar.recognitionUpdate(transcription);
				// We have a *final* transcription at this time.
				dispatchOnInput(transcription, interpretation.inputSource);				
			}
			
			// Runs on the persona listener executor after the listeners got the response.
			Runnable responseCallback = new Runnable() {
				// Taken when the callback is built, before the listener tasks run, so their time
				// counts against the 500 ms.
				final long startTime = SystemClock.elapsedRealtime();

				final TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						// Clear the callback prompt
						ninaBar.prompt("", false);
						if (!isActive()) {
							return;
						}
						SsmlObject prompt = personaResponseInfo.getAudioPrompt();
						if (null != prompt) {
							playbackManager.playPrompt(prompt, personaResponseInfo);
						} else {
							handlePostPromptAction(personaResponseInfo);
						}
					}
				};

				public void run() {
					long excessTime = 0;
					if (isActive()) {
						/* If we have some kind of result that the dialog engine returned */
						if (dialogEngineResponse != null) {
							JSONArray nleResults = dialogEngineResponse.getNleResults();
							System.out.println("** NLE Results ** " + nleResults);
													
							/*
							 * The dialog engine indicates that the client should not listen for user input using an
							 * additional data parameter called "dontListen"
							 */
							String nleVal = "";
							Object dontListen = dialogEngineResponse.getAdditionalData("dontListen");
							if (null != dontListen) {
								System.out.println("** dontListen value: [" + dontListen + "]");
							}
							
							try {
								// Only the first concept of the first result is used; when it is
								// missing, nleVal stays empty.
								JSONObject nlip = nleResults.getJSONObject(0);
								nleVal = nlip.getJSONArray("concepts").getJSONObject(0).getString("value");
							} catch (JSONException je) {
								System.out.println("JSON Exception: [" + je + "]");
							}

							
							if (!nleVal.isEmpty() && ninaIntentsUpsetMood.contains(nleVal)) {
								System.out.println("** Upset **");
								ninaBar.toUpset();
							} else {
								if (dontListen != null && (Boolean)dontListen) {
									// The dialog asked the client not to listen; switch to text input.
									System.out.println("** Delivery node. Disabling listening **");
									personaResponseInfo.setPostPromptAction(PostPromptAction.START_TEXT_INPUT);
									// The bar sleeps with the last prompt as its label.
									ninaBar.toSleep(ninaBar.lastPrompt);
								} else {
									System.out.println("** Show Transcript and play prompt **");
									ninaBar.processingComplete();
								}
							}

							// Delay the playback of the engine response.
							excessTime = 500;
						} else {
							Log.e("NinaPersona", "dialogEngineResponse is NULL!");
							ninaBar.processingComplete();
						}
					}
					// Pads the time since the callback was built up to 500 ms. If dispatch and the
					// bar updates took 120 ms, playback waits 380 ms more. If they took 600 ms,
					// the result is negative and the task runs at once on this thread. When
					// inactive, the padding stays 0, so the task always runs at once.
					excessTime -= (SystemClock.elapsedRealtime() - startTime);

					if (0 < excessTime) {
						timer.schedule(timerTask, excessTime);
					} else {
						timerTask.run();
					}
				}
			};
			dispatchOnResponse(dialogEngineResponse, personaResponseInfo, responseCallback);
		}

		@Override
		public void onInterpretationError(InterpretationError interpretationError) {
			// Ignore this request ID if older than the last completed request;
			// do not dispatch either.
			if (interpretationError.requestId <= discardToRequestId) {
				return;
			}

			InterpretationError.Reason reason = interpretationError.reason;
			if (InterpretationError.Reason.CANCELLED == reason) {
				// With bar updates turned off by cancelListening or a text send, a cancelled
				// recognition leaves the bar as it is.
				if (updateNinaBarStateOnEvents) {
					toSleep(ninaBar.ninaDefaultSleepPrompt);
				}
			} else {
				Log.w("NinaPersona", "Interpretation Error -- reason: " + reason + ", message: "
						+ interpretationError.message);
				if (isActive()) {
					// The error sound plays only when active; the bar goes to sleep either way.
					controller.playPrompt(R.raw.interpretation_error);
				}
				toSleep(ninaBar.ninaDefaultSleepPrompt);
			}
		}
	};

	/**
	 * Shows recognition updates in the {@link NinaBar}; partial results are shaded by word confidence.
	 */
	private final RecognitionUpdateListener recognitionUpdateListener = new RecognitionUpdateListener() {
		@Override
		public void onRecognitionUpdate(RecognitionResult recognitionResult) {
			RecognitionResult.Transcription transcription = recognitionResult.getTranscriptions()[0];
			boolean isFinal = recognitionResult.isFinalResult;

			SpannableStringBuilder s = new SpannableStringBuilder();
			String prefix = "";
			for (RecognitionResult.Transcription.Word w : transcription.words) {
				s.append(prefix);
				prefix = " ";
				// The pattern matches a literal backslash and asterisk and everything after them,
				// so "word\*tag" is shown as "word".
				String t = w.value.replaceAll("\\\\\\*.*$", "");
				int start = s.length();
				s.append(t);

				if (!isFinal) {
					// Partial words are shaded grey by confidence, from 128 to 255 per channel.
					// Confidence 0.5 gives 128 + 64 = 192, a grey of 0xffc0c0c0. Confidence 1.0
					// gives 256, which is clamped to 255. Confidence 0 gives the same 0xff808080
					// as the trailing ellipsis.
					int g = 128 + (int) (w.confidence * 128);
					if (g > 255) {
						g = 255;
					}
					ForegroundColorSpan span = new ForegroundColorSpan(0xff000000 | (g << 16) | (g << 8) | g);
					s.setSpan(span, start, s.length(), 0);
				}
			}
			if (!isFinal) {
				s.append(prefix);
				int start = s.length();
				s.append('\u2026'); // Ellipsis
				s.setSpan(new ForegroundColorSpan(0xff808080), start, s.length(), 0);
			}
			ninaBar.recognitionUpdate(s);
		}
	};

	/**
	 * The listener that is called during endpointing events.
	 */
	private final EndpointingListener endpointingListener = new EndpointingListener() {
		@Override
		public void onEndOfSpeech(EndOfSpeech endOfSpeech) {
			// Nothing to do.
		}

		@Override
		public void onStartOfSpeech(StartOfSpeech startOfSpeech) {
			// Nothing to do.
		}
	};

	/**
	 * Propagates the energy levels reported to the {@link NinaBar} with which this class is associated so
	 * volume-level-based animation and graphics can be used in the {@link NinaBar}.
	 */
	private final EnergyLevelListener energyLevelListener = new EnergyLevelListener() {
		@Override
		public void onEnergyLevel(EnergyLevel energyLevel) {
			ninaBar.setVolumeIntensity(energyLevel.value);
		}
	};

	/**
	 * Listens for recording started, stopped and error events and updates the {@link NinaBar} accordingly.
	 */
	private final RecordingListener recordingListener = new RecordingListener() {
		@Override
		public void onRecordingStarted(RecordingStarted recordingStarted) {
			if (updateNinaBarStateOnEvents) {
				ninaBar.toListening();
			}
		}

		@Override
		public void onRecordingStopped(RecordingStopped recordingStopped) {
			if (updateNinaBarStateOnEvents) {
				ninaBar.toProcessing();
			}

			if (closeHintsOnRecordingStopped) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ninaSlidingDrawer.close();
					}
				});
			}
		}

		@Override
		public void onRecordingError(RecordingError recordingError) {
			// There was an error recording. Show it in the bar.
			ninaBar.toLimbo(recordingError.message, false);
		}
	};

	/**
	 * The playback manager for this reference instance. It plays prompts and performs the post-prompt action once the
	 * playback queue is emptied.
	 */
	private class PlaybackManager implements PlaybackListener {
		/**
		 * The request id of the last relevant play prompt. Set to the maximum value when there is none so it won't be
		 * triggered accidentally.
		 */
		long triggerId = Long.MAX_VALUE;

		/**
		 * The response info.
		 */
		PersonaResponseInfo personaResponseInfo;

		/**
		 * If a playPrompt is cancelled, it does not perform any pending action.
		 */
		boolean cancelled;

		/**
		 * <p>
		 * Plays a prompt.
		 * </p>
		 * 
		 * @param prompt
		 *            the prompt to play
		 * @param personaResponseInfo
		 *            the {@link PersonaResponseInfo} to play the prompt with.
		 */
		void playPrompt(SsmlObject prompt, PersonaResponseInfo personaResponseInfo) {
			playPrompt(prompt, personaResponseInfo, false);
		}

		/**
		 * <p>
		 * Plays a prompt.
		 * </p>
		 * 
		 * @param prompt
		 *            the prompt to play
		 * @param personaResponseInfo
		 *            the {@link PersonaResponseInfo} to play the prompt with.
		 * @param forceGreeting play even when paused
		 */
		void playPrompt(SsmlObject prompt, PersonaResponseInfo personaResponseInfo, boolean forceGreeting) {
			// While paused, only a forced greeting plays. Any other prompt is dropped and the bar
			// goes to sleep without running a post-prompt action.
			if (paused && !forceGreeting) {
				// If we tried to play a prompt when paused and greeting is
				// not forced, just go to sleep.
				toSleep(ninaBar.lastPrompt);
				return;
			}
			cancelled = false;
			this.personaResponseInfo = personaResponseInfo;
			long triggerRequestId = controller.playPrompt(prompt);
			// A negative return is an error code. In that case the post-prompt action runs at once
			// instead of waiting for a queue-emptied event.
			if (0 <= triggerRequestId) {
				triggerId = triggerRequestId;
			} else {
				Log.w("NinaPersona", "Playing prompt failed with error code " + triggerRequestId
						+ ", proceeding with post-prompt action");
				handlePostPromptAction(personaResponseInfo);
			}
		}

		/**
		 * Stops the prompts; a pending GO_IDLE action becomes START_LISTENING.
		 */
		void stopPromptsAndStartListeningOrTextInput() {
			try {
				// Changed before stopPrompts so that a queue-emptied event raised after the stop
				// already sees START_LISTENING rather than GO_IDLE.
				if (null != personaResponseInfo && PostPromptAction.GO_IDLE == personaResponseInfo.getPostPromptAction()) {
					// If this was *supposed* to go to sleep, change the desired
					// behavior to start-listening.
					personaResponseInfo.setPostPromptAction(PostPromptAction.START_LISTENING);
				}
				controller.stopPrompts();
			}
			catch(Exception e) {
				Log.d("NinaPersona", "StartDRUAssist stopPromptsAndStartListeningOrTextInput: " + e.getMessage());
			}
		}
				
		/**
		 * Cancels a play action if playing.
		 */
		void cancel() {
			// Set before stopPrompts so that a queue-emptied event after the stop takes the sleep
			// path instead of running the post-prompt action.
			cancelled = true;
			controller.stopPrompts();
		}
		
		@Override
		public void onPlaybackQueueEmptied(PlaybackQueueEmptied playbackQueueEmptied) {
			// Any request ID at or past the trigger counts, so an emptied queue for a later prompt
			// also completes this one. Resetting to Long.MAX_VALUE makes further empties do
			// nothing until the next playPrompt.
			if (playbackQueueEmptied.requestId >= triggerId) {
				triggerId = Long.MAX_VALUE;
				if (!cancelled) {
					handlePostPromptAction(personaResponseInfo);
				} else if (updateNinaBarStateOnEvents) {
					// The last action has been cancelled -- show idle.
					toSleep(ninaBar.lastPrompt);
				}
			}
		}

		@Override
		public void onPlaybackError(PlaybackError playbackError) {
			// nothing to do
		}

		@Override
		public void onPlaybackStarted(PlaybackStarted playbackStarted) {
			// nothing to do
		}

		@Override
		public void onPlaybackStopped(PlaybackStopped playbackStopped) {
			// nothing to do
		}
	}

	/**
	 * The playback manager instance.
	 */
	private final PlaybackManager playbackManager = new PlaybackManager();

	/**
	 * The wakeupwordListener.
	 */
	private final WakeupWordListener wakeupWordListener = new WakeupWordListener() {
		@Override
		public void onWakeupWord(WakeupWord wakeupWord) {
			if (!summoned) {
				// A wakeup word summons the persona when it is hidden and starts a new wake cycle
				// when it is already shown.
				summon();
			}else{
				wakeUp();
			}
			
		}

		@Override
		public void onWakeupWordStartedListening(WakeupWordStartedListening wakeupWordStartedListening) {
		}

		@Override
		public void onWakeupWordStoppedListening(WakeupWordStoppedListening wakeupWordStoppedListening) {
		}

		@Override
		public void onWakeupWordError(WakeupWordError wakeupWordError) {
			Log.w("NinaPersona", "Wakeup-word error -- " + wakeupWordError.toString());
		}
	};

	/**
	 * Called on connect/disconnect events in the controller.
	 */
	private final ConnectionListener connectionListener = new ConnectionListener() {

		@Override
		public void onConnect(Connect connect) {
			dispatchConnect();
		}

		@Override
		public void onConnectError(ConnectError connectError) {
			Log.w("NinaPersona", "ConnectError: " + connectError.reason);
			dispatchConnectError();
		}

		@Override
		public void onConnectionLost(ConnectionLost connectionLost) {
			// Lost connections and failed disconnects are handled the same way as disconnects.
			dispatchDisconnect();
		}

		@Override
		public void onDisconnect(Disconnect disconnect) {
			dispatchDisconnect();
		}

		@Override
		public void onDisconnectError(DisconnectError disconnectError) {
			Log.w("NinaPersona", "DisconnectError: " + disconnectError.reason);
			dispatchDisconnect();
		}
	};

	/**
	 * The implementation that responds to events on the {@link NinaBar}.
	 */
	private final NinaBar.NinaBarListener ninaViewListener = new NinaBar.NinaBarListener() {
		/**
		 * Sends text with the NinaVars to the DialogEngine.
		 * 
		 * @param text
		 *            the text to send
		 */
		@Override
		public void interpret(String text) {
			// These keys go into the shared ninaVars field, which sendContext also fills and which
			// is never emptied. A conditional key set on an earlier call therefore stays in later
			// requests.
			try {
				/* using global additionalInput for NinaVars */
				
				if (GetLastStoreId() != null && !GetLastStoreId().equals("")) {
					ninaVars.put("lastStoreId", GetLastStoreId());
				}
				if (GetSelectedStoreId() != null && !GetSelectedStoreId().equals("")) {
					ninaVars.put("selectedStoreId", GetSelectedStoreId());
				}
				if (GetDeliveryAddress() != null && !GetDeliveryAddress().equals("")) {
					ninaVars.put("selectedDeliveryAddress", GetDeliveryAddress());
				}

				if (!"".equals(deliveryAddressUnitNo) || !"".equals(deliveryAddressStreetNo) || !"".equals(deliveryAddressStreetName) || !"".equals(deliveryAddressSuburb) || !"".equals(deliveryAddressPostCode)) {
					JSONObject deliveryObj = new JSONObject();
					deliveryObj.put("unitNo", deliveryAddressUnitNo);
					deliveryObj.put("streetNo", deliveryAddressStreetNo);
					deliveryObj.put("streetName", deliveryAddressStreetName);
					deliveryObj.put("suburb", deliveryAddressSuburb);
					deliveryObj.put("postCode", deliveryAddressPostCode);
					ninaVars.put("deliveryAddress", deliveryObj);
				}
				
				if (!"".equals(gpsAddressUnitNo) || !"".equals(gpsAddressStreetNo) || !"".equals(gpsAddressStreetName) || !"".equals(gpsAddressSuburb) || !"".equals(gpsAddressPostCode)) {
					JSONObject gpsObj = new JSONObject();
					gpsObj.put("unitNo", gpsAddressUnitNo);
					gpsObj.put("streetNo", gpsAddressStreetNo);
					gpsObj.put("streetName", gpsAddressStreetName);
					gpsObj.put("suburb", gpsAddressSuburb);
					gpsObj.put("postCode", gpsAddressPostCode);
					ninaVars.put("gpsAddress", gpsObj);
				}				

				ninaVars.put("quickOrderId", quickOrderId);
				ninaVars.put("countryCode", countryCode);
				ninaVars.put("loggedIn", loggedIn);
				ninaVars.put("orderTime", orderTime);
				ninaVars.put("locationType", locationType);
				ninaVars.put("locationCode", locationCode);				
				ninaVars.put("isDelivery", isDelivery);
				ninaVars.put("isDesktop", isDesktop);											
				ninaVars.put("language", language);	

				ninaVars.put("serviceMethod", serviceMethod);
				ninaVars.put("serviceUrl", serviceUrl);
				
				ninaVars.put("state", gpsAddressState);
				
				ninaVars.put("customerToken", customerToken);
				ninaVars.put("preprod", preprod);
				ninaVars.put("followUpQuestion", followUpQuestion);
				
				// additionalInput and ninaVars are shared fields, so each call sends the
				// accumulated state.
				additionalInput.put("NinaVars", ninaVars);
				
			    Log.d("NinaPersona", "NinaVars - interpret: " + ninaVars.toString());
			    
			} catch (JSONException e) {
			}

			// Send the additional input object as well 
			sendTextToDialogEngine(text, InputSource.TYPED, additionalInput);
		}

		/**
		 * Begin a "wake" cycle -- try to connect, then start listening.
		 */
		@Override
		public void wakeUp() {
			ReferenceNinaPersona.this.wakeUp();
		}

		/**
		 * Stops listening for user input and sends it to the engine.
		 */
		@Override
		public void stopListening() {
			// A manual stop leaves the hints drawer as it is.
			closeHintsOnRecordingStopped = false;
			
			controller.stopListening();
		}

		/**
		 * Stops user input, but does not send it to the engine.
		 */
		@Override
		public void cancelListening() {
			closeHintsOnRecordingStopped = false;
			
			// Also keeps the recording-stopped and cancellation events from moving the bar to
			// processing or sleep.
			updateNinaBarStateOnEvents = false;
			
			controller.cancelListening();
		}

		/**
		 * Stops the playback of prompts.
		 */
		@Override
		public void stopPrompts() {
			playbackManager.stopPromptsAndStartListeningOrTextInput();
		}

		/**
		 * Dismisses Nina.
		 */
		@Override
		public void exit() {
			dismiss();
		}
	};

	/**
	 * Sends the selected hint to the dialog engine.
	 */
	private final AdapterView.OnItemClickListener onHintItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position includes the header view added in the constructor;
			// ListView.getItemAtPosition maps it through the header-aware adapter.
			String item = (String) ninaHints.getItemAtPosition(position);
			sendTextToDialogEngine(item, InputSource.HINT);
		}
	};

	/**
	 * A runnable that is posted to the queue after a connection is completed.
	 */
	private final Runnable wakeupConnectSuccessRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Waits for the interpretation of a request already in flight, so the greeting or
				// microphone does not start over it. The waking prompt is shown only while there
				// is something to wait for. cancel(true) on this runnable's future interrupts the
				// wait, and the runnable then ends with nothing played.
				CountDownLatch latch = interpretingLatch;
				if (null != latch) {
					ninaBar.toLimbo(ninaBar.ninaPromptWaking, true);
					latch.await();
				}
				// The greeting plays once per summon and again after a dialog engine timeout;
				// otherwise waking goes straight to listening.
				if (playGreetingPrompt) {
					playGreetingPrompt = false;
					greetingPromptTts = SsmlBuilder.createSimpleSsmlDocument(false, greetingPromptSpeech);
					PersonaResponseInfo personaResponseInfo = new PersonaResponseInfo();
					// Forced so that the greeting plays even while paused. The fresh
					// PersonaResponseInfo leaves START_LISTENING as the follow-up.
					playbackManager.playPrompt(greetingPromptTts, personaResponseInfo, true);
				} else {
					startListening();
				}
			} catch (InterruptedException e) {
				// Cancel prompt play action.
			}
		}
	};

	/**
	 * The current wakeup-connection success future.
	 */
	private volatile Future<?> wakeupConnectSuccessFuture;

	/**
	 * Instance that can be given out to acquire references.
	 */
	@SuppressLint("StaticFieldLeak")
	private static ReferenceNinaPersona instance;

	/**
	 * Obtains an instance of this reference implementation.
	 * 
	 * @param context
	 *            the current context
	 * 
	 * @return an instance to this class with its reference count incremented
	 */
	public static ReferenceNinaPersona getReference(Context context) {
		synchronized (ReferenceNinaPersona.class) {
			// The latch listener is static and is registered once for all instances; destroy()
			// does not unregister it.
			if (!initialized) {
				initialized = true;
				NinaMobileController.getInstance().getObserver()
						.registerInterpretationListener(interpretingLatchListener);
			}
			// One instance is shared, and every call, including the first, increments the count.
			if (null == instance) {
				instance = new ReferenceNinaPersona(context);
			}
			referenceCount++;
			return instance;
		}
	}

	/**
	 * Release this reference when this is no longer being used.
	 * 
	 * @param invalidate
	 *            if true, the instance is destroyed when the reference count reaches zero
	 */
	public void releaseReference(boolean invalidate) {
		synchronized (ReferenceNinaPersona.class) {
			// Keeps the count from going below zero on extra releases.
			if (0 < referenceCount) {
				referenceCount--;
			}
			// A release without invalidate can bring the count to zero and leave the instance
			// alive for the next getReference.
			if (invalidate && 0 == referenceCount) {
				instance.destroy();
				instance = null;
			}
		}
	}

	/**
	 * Sets the elevation of the container view (API 21 and above).
	 * 
	 * @param elevation
	 */
	@TargetApi(ELEVATION_SDK_LEVEL)
	private void setElevation(float elevation) {
		ninaViewContainer.setElevation(elevation);
	}

	/**
	 * Sets the colors used by Nina.
	 * 
	 * @param background
	 *            the background color
	 * 
	 * @param text
	 *            the text color
	 */
	void setColors(int background, int text) {
		ninaBar.setColors(background, text);
		ninaHints.setBackgroundColor(background);
	}

	/**
	 * Sets the hints list.
	 * @param hintsList the list of hints.
	 */
	public void setHints(List<String> hintsList) {
		hintsAdapter.setHints(hintsList);
		// A null or empty list locks the drawer.
		if (hintsList == null || hintsList.isEmpty()) {
			ninaSlidingDrawer.lockHints();
		} else {
			// While not connected, the hints stay locked; dispatchConnect unlocks them on connect
			// if the list is non-empty.
			if (NinaMobileController.ConnectionState.CONNECTED == controller.getConnectionState()) {
				ninaSlidingDrawer.unlockHints();
			}
		}
	}

	/**
	 * Constructs.
	 * 
	 * @param context
	 *            the current context
	 */
	private ReferenceNinaPersona(Context context) {
		this.mContext = context;
		Resources res = this.mContext.getResources();
		noMatchPromptText = res.getString(R.string.nina_prompt_nomatch);		
		inputTooLongPromptText = res.getString(R.string.nina_prompt_input_too_long);
		connectingPrompt = res.getString(R.string.nina_prompt_connecting);
		connectionErrorText = res.getString(R.string.nina_connection_error_text);
		interpretationErrorText = res.getString(R.string.nina_interpretation_error_text);
		ninaIntentsUpsetMood = res.getString(R.string.nina_intents_upset_mood);
		
		ninaViewContainer = new NinaViewContainer(context);
		ninaViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Hidden until summon().
		ninaViewContainer.setVisibility(View.INVISIBLE);
		if (ELEVATION_SDK_LEVEL <= Build.VERSION.SDK_INT) {
			// Elevation is applied only on API 21 and above, where View.setElevation exists.
			setElevation(res.getDimensionPixelSize(R.dimen.nina_persona_elevation));
		}

		ninaSlidingDrawer = new NinaSlidingDrawer(context);
		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		frameLayoutParams.gravity = Gravity.BOTTOM;
		ninaSlidingDrawer.setLayoutParams(frameLayoutParams);
		// Hints stay locked until the persona is connected and the list is non-empty.
		ninaSlidingDrawer.lockHints();
		ninaViewContainer.addView(ninaSlidingDrawer);

		ninaBar = ninaSlidingDrawer.getNinaBar();
		ninaBar.setNinaBarListener(ninaViewListener);
		ninaHints = ninaSlidingDrawer.getNinaHints();
		ninaHints.setBackgroundColor(NinaBar.getColor(context, res, R.color.nina_hints_background));
		ninaHints.addHeaderView(new View(context));
		ninaHints.setAdapter(hintsAdapter);
		hintsAdapter.hintItemTextColor = NinaBar.getColor(context, res, R.color.nina_hint_item_text_color);
		hintsAdapter.hintItemPadding = res.getDimensionPixelSize(R.dimen.nina_hint_item_padding);
		ninaHints.setOnItemClickListener(onHintItemClickListener);

		controller = NinaMobileController.getInstance();
		registerListeners();

		// Read under whenLock, the lock that dispatchConnect and dispatchDisconnect hold while
		// updating connected.
		synchronized (whenLock) {
			NinaMobileController.ConnectionState state = controller.getConnectionState();
			connected = NinaMobileController.ConnectionState.CONNECTED == state;
		}
	}

	/**
	 * Attaches the {@link #ninaViewContainer} to the given parent.
	 * 
	 * @param parent
	 *            the parent {@link android.view.ViewGroup}
	 * @param ninaBarSpacerView
	 *            a view that gets a bottom margin of the NinaBar handle height while Nina is summoned; may be null
	 */
	public void attachContentView(ViewGroup parent, View ninaBarSpacerView) {
		if (null == parent) {
			throw new NullPointerException("parent must not be null");
		}

		if (removeFromParentIfNecessary(parent)) {
			parent.addView(ninaViewContainer);
		}

		// Replaced on every call, even when the container is not re-added; null clears the spacer.
		ninaBarSpacer = new WeakReference<View>(ninaBarSpacerView);
	}

	/**
	 * Removes the {@link #ninaViewContainer} from its current parent if the given parent is a different one, and
	 * returns whether it should be added to the given parent.
	 * 
	 * @param parent
	 *            the parent to add the {@link #ninaViewContainer} to if this method returns true
	 * @return true if the {@link #ninaViewContainer} should be added to the given parent
	 */
	private boolean removeFromParentIfNecessary(Object parent) {
		boolean wasAdded = false;
		// Compared by identity. onDetachedFromWindow clears the reference, so re-attaching to the
		// same parent after a detach adds the container again.
		if (null == ninaViewParentReference || ninaViewParentReference.get() != parent) {
			wasAdded = true;
			ninaViewParentReference = new WeakReference<Object>(parent);
			// Removed from the old parent first, because Android refuses to add a view that
			// already has a parent.
			ViewGroup parentView = (ViewGroup) ninaViewContainer.getParent();
			if (null != parentView) {
				parentView.removeView(ninaViewContainer);
			}
		}
		return wasAdded;
	}

	/**
	 * Begins a conversation. This should be called when Nina should pay attention. If you want Nina to go away, call
	 * {@link #dismiss()} instead. If this is called while it is already summoned, it does nothing.
	 * 
	 * When this is called, the container is shown and Nina wakes up.
	 */
	public void summon() {
		if (summoned) {
			return;
		}
		// Set before wakeUp(), so a wakeup word heard during the wake cycle calls wakeUp() rather
		// than summoning again.
		summoned = true;
		// Each summon starts with the greeting.
		playGreetingPrompt  = true;
		ninaBar.toLimbo(null, false);
		
		// The views change on the main thread, while the limbo state above and wakeUp() run on the
		// calling thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ninaViewContainer.setVisibility(View.VISIBLE);
				View view = ninaBarSpacer.get();
				if (null != view) {
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
					params.bottomMargin = ninaBar.handleHeight;
					view.setLayoutParams(params);
				}
			}
		});

		wakeUp();
	}

	/**
	 * Ends the conversation. When this is called, the container is hidden, wakeup-word listening, listening and
	 * playback are stopped, and pending results are discarded.
	 */
	public void dismiss() {
		if (!summoned) {
			return;
		}
		// Cleared first so that pending response callbacks see isActive() as false and skip
		// playback.
		summoned = false;
		// Cancel any connection wake actions.
		abortWakeupConnectRunnable();
		controller.stopListeningForWakeupWord();
		cancelListeningAndPlayback();
		// Discard the results of the current request.
		discardToRequestId = lastRequestId;
		// These view changes are made directly on the calling thread, not through runOnUiThread as
		// in summon().
		ninaViewContainer.setVisibility(View.INVISIBLE);
		View view = ninaBarSpacer.get();
		if (null != view) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			params.bottomMargin = 0;
			view.setLayoutParams(params);
		}
	}

	/**
	 * Resumes the agent. Call this when the activity is resumed.
	 */
	public void resume() {
		// Cleared before startWakeupWordListening; toSleep also checks this flag.
		paused = false;
		ninaBar.resume();
		startWakeupWordListening();
	}

	/**
	 * Pauses the agent. Call this when the activity is paused.
	 */
	public void pause() {
		// Set first so that toSleep below does not restart wakeup-word listening.
		paused = true;
		// Cancel any connection wake actions.
		abortWakeupConnectRunnable();
		controller.stopListeningForWakeupWord();
		cancelListeningAndPlayback();
		toSleep(ninaBar.lastPrompt);

		ninaBar.pause();
	}

	/**
	 * Cancels any ongoing recognition or playback.
	 */
	private void cancelListeningAndPlayback() {
		controller.cancelListening();
		playbackManager.cancel();
	}

	/**
	 * Releases the bar, the listeners, the awaiting tasks and the threads when the last reference is released.
	 */
	private void destroy() {
		ninaBar.destroy();
		unregisterListeners();
		clearAwaitingLists();
		if(dialogEngineTimeoutTask != null) dialogEngineTimeoutTask.cancel();
		timer.cancel();
		personaListenerExecutor.shutdown();
		whenExecutor.shutdown();
	}

	/**
	 * <p>
	 * Handles back press in the Activity. If the drawer is opened or moving, it is closed.
	 * </p>
	 * 
	 * <pre>
	 * {@code
	 *     public void onBackPressed() {
	 *         if (!ninaPersona.handleBackPress()) {
	 *             super.onBackPressed();
	 *         }
	 *     }
	 * }
	 * </pre>
	 * 
	 * @return true if the back press was handled
	 */
	public boolean handleBackPress() {
		boolean handled = false;
		// A drawer that is still moving also counts, so a back press during the slide closes it.
		if (ninaSlidingDrawer.isOpened() || ninaSlidingDrawer.isMoving()) {
			ninaSlidingDrawer.animateClose();
			handled = true;
		}
		return handled;
	}

	/**
	 * Send text with the NinaVars to the engine. Stops listening and playback first. This is generally used to send
	 * hints or touched text.
	 * 
	 * @param text
	 *            the text to send
	 * 
	 * @param source
	 *            source of input
	 */
	public void sendTextToDialogEngine(final String text, InputSource source) {
		boolean success = true;
		
		sentIdle = false;
		// Cleared before the cancel so that a recording-stopped or cancelled-interpretation event
		// that follows neither changes the bar nor closes the hints; the bar is set below instead.
		updateNinaBarStateOnEvents = false;
		closeHintsOnRecordingStopped = false;

		cancelListeningAndPlayback();
		
		long requestId;
		
		// A fresh object per call, unlike the shared additionalInput used by interpret() and
		// sendContext(), so nothing carries over from earlier requests.
		JSONObject addInput = new JSONObject();
		
		try {
			// Add the optional NinaVar to the request			
			JSONObject ninaVars = new JSONObject();
			
			if (GetLastStoreId() != null && !GetLastStoreId().equals("")) {
				ninaVars.put("lastStoreId", GetLastStoreId());
			}
			if (GetSelectedStoreId() != null && !GetSelectedStoreId().equals("")) {
				ninaVars.put("selectedStoreId", GetSelectedStoreId());
			}
			if (GetDeliveryAddress() != null && !GetDeliveryAddress().equals("")) {
				ninaVars.put("selectedDeliveryAddress", GetDeliveryAddress());
			}
			
			if (!"".equals(deliveryAddressUnitNo) || !"".equals(deliveryAddressStreetNo) || !"".equals(deliveryAddressStreetName) || !"".equals(deliveryAddressSuburb) || !"".equals(deliveryAddressPostCode)) {
				JSONObject deliveryObj = new JSONObject();
				deliveryObj.put("unitNo", deliveryAddressUnitNo);
				deliveryObj.put("streetNo", deliveryAddressStreetNo);
				deliveryObj.put("streetName", deliveryAddressStreetName);
				deliveryObj.put("suburb", deliveryAddressSuburb);
				deliveryObj.put("postCode", deliveryAddressPostCode);
				ninaVars.put("deliveryAddress", deliveryObj);
			}
			
			if (!"".equals(gpsAddressUnitNo) || !"".equals(gpsAddressStreetNo) || !"".equals(gpsAddressStreetName) || !"".equals(gpsAddressSuburb) || !"".equals(gpsAddressPostCode)) {
				JSONObject gpsObj = new JSONObject();
				gpsObj.put("unitNo", gpsAddressUnitNo);
				gpsObj.put("streetNo", gpsAddressStreetNo);
				gpsObj.put("streetName", gpsAddressStreetName);
				gpsObj.put("suburb", gpsAddressSuburb);
				gpsObj.put("postCode", gpsAddressPostCode);
				ninaVars.put("gpsAddress", gpsObj);
			}
			ninaVars.put("quickOrderId", quickOrderId);
			ninaVars.put("countryCode", countryCode);
			ninaVars.put("loggedIn", loggedIn);
			ninaVars.put("orderTime", orderTime);
			ninaVars.put("locationType", locationType);
			ninaVars.put("locationCode", locationCode);				
			ninaVars.put("isDelivery", isDelivery);
			ninaVars.put("isDesktop", isDesktop);
			ninaVars.put("language", language);
			ninaVars.put("serviceMethod", serviceMethod);
			ninaVars.put("serviceUrl", serviceUrl);
			ninaVars.put("state", gpsAddressState);
			ninaVars.put("customerToken", customerToken);
			ninaVars.put("preprod", preprod);
			ninaVars.put("followUpQuestion", followUpQuestion);
			addInput.put("NinaVars", ninaVars);
		} catch (JSONException e) {
			Log.e("NinaPersona", "Can't happen -- json exception: " + e.toString());
		}

		requestId = controller.sendTextToDialogEngine(text, source, addInput);
		// A request ID of 0 or more means the text was sent. Otherwise the input listeners are
		// skipped and the bar goes back to sleep.
		success = requestId > -1;

		if (success) {
			// Recorded so that dismiss() can discard this request's late result. The latch makes a
			// wake cycle wait for its interpretation.
			lastRequestId = requestId;
			interpretingLatch = new CountDownLatch(1);
			dispatchOnInput(text, source);
		}
		final boolean successFinal = success;
		runOnUiThread(new Runnable() {
			public void run() {
				// Close the drawer; on success show the text and processing,
				// otherwise return to sleep.
				ninaSlidingDrawer.close();
				if (successFinal) {
					ninaBar.recognitionUpdate(text);
					ninaBar.toProcessing();
				} else {
					toSleep(ninaBar.lastPrompt);
				}
			}
		});
	}

	/*
	 * Send text to Dialog Engine with the given additional input.
	 */
	public void sendTextToDialogEngine(final String text, InputSource source, JSONObject additionalInput) {
		boolean success = true;

		sentIdle = false;
		updateNinaBarStateOnEvents = false;
		closeHintsOnRecordingStopped = false;

		cancelListeningAndPlayback();

		long requestId;
		requestId = controller.sendTextToDialogEngine(text, source, additionalInput);
		
		success = requestId > -1;

		if (success) {
			lastRequestId = requestId;
			interpretingLatch = new CountDownLatch(1);
			dispatchOnInput(text, source);
		}
		final boolean successFinal = success;
		runOnUiThread(new Runnable() {
			public void run() {
				// Close the drawer; on success show the text and processing,
				// otherwise return to sleep.
				ninaSlidingDrawer.close();
				if (successFinal) {
					ninaBar.recognitionUpdate(text);
					ninaBar.toProcessing();
				} else {
					// Unlike the two-argument overload, this calls ninaBar.toSleep directly, so
					// wakeup-word listening is not restarted on failure.
					ninaBar.toSleep(ninaBar.lastPrompt);
				}
			}
		});
	}
	
	/**
	 * Stop any playing prompts. Does nothing if no prompt is playing.
	 */
	public void stopPromptsAndStartListening() {
		this.playbackManager.stopPromptsAndStartListeningOrTextInput();
	}

	/**
	 * Cancels pending wakeups, listening and playback and goes to sleep.
	 */
	public void goIdle() {
		// Makes isActive() false, so a response still being handled neither plays its prompt nor
		// runs its post-prompt action. startListening and sendTextToDialogEngine clear the flag
		// again.
		sentIdle = true;
		// Cancel any connection wake actions.
		abortWakeupConnectRunnable();

		cancelListeningAndPlayback();
		
		toSleep(ninaBar.ninaDefaultSleepPrompt);
	}

	/**
	 * Configures the wakeup word detection.
	 * 
	 * @param wakeupWordConfig
	 *            an instance of a {@link WakeupWordConfig} to enable or null to disable
	 * @param wakeupWords
	 *            the wakeup words to use
	 * @return true if successfully set.
	 */
	public boolean configureWakeupWord(WakeupWordConfig wakeupWordConfig, String... wakeupWords) {
		return controller.configureWakeupWord(wakeupWordConfig, wakeupWords);
	}

	/**
	 * Shows the sleep state, starting wakeup-word listening if not paused.
	 * 
	 * @param labelText
	 */
	private void toSleep(String labelText) {
		// Wakeup-word listening restarts on every sleep unless paused.
		if (!paused) {
			startWakeupWordListening();
		}
		ninaBar.toSleep(labelText);
	}

	/**
	 * A runnable on the UI thread. This runs the runnable immediately if on the main thread.
	 * 
	 * @param runnable
	 */
	private static void runOnUiThread(Runnable runnable) {
		// On the main thread the runnable runs before this method returns; on any other thread it
		// is posted and runs later.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			runnable.run();
		} else {
			uiHandler.post(runnable);
		}
	}

	/**
	 * Aborts the currently-posted or in-execution play action by removing it from the notify-on-connect list and
	 * canceling the FutureTask. If there's no play action, this does nothing.
	 */
	private void abortWakeupConnectRunnable() {
		synchronized (whenLock) {
			// The same runnable can be queued more than once, because every wakeUp() while
			// disconnected adds it again, so all copies are removed.
			while (awaitingConnect.remove(wakeupConnectSuccessRunnable))
				;
		}
		Future<?> future = wakeupConnectSuccessFuture;
		if (null != future) {
			// Interrupts the runnable if it is blocked on the interpreting latch. The future is
			// null when the runnable was only queued for a later connect.
			future.cancel(true);
		}
	}

	/**
	 * Sends the NinaVars to the dialog engine with the open-dialog command.
	 */
	void sendContext() {		
		try {
			// Add the optional NinaVar to the request
			if (GetGreetingPromptText() != null && !GetGreetingPromptText().equals("")) {
				ninaVars.put("greetingPromptText", GetGreetingPromptText());
			}
			
			if (GetGreetingPromptSpeech() != null && !GetGreetingPromptSpeech().equals("")) {
				ninaVars.put("greetingPromptSpeech", GetGreetingPromptSpeech());
			}
			
			if (GetLastStoreId() != null && !GetLastStoreId().equals("")) {
				ninaVars.put("lastStoreId", GetLastStoreId());
			}
			
			if (GetSelectedStoreId() != null && !GetSelectedStoreId().equals("")) {
				ninaVars.put("selectedStoreId", GetSelectedStoreId());
			}		
			
			if (GetDeliveryAddress() != null && !GetDeliveryAddress().equals("")) {
				ninaVars.put("selectedDeliveryAddress", GetDeliveryAddress());
			}
			
			if (!"".equals(deliveryAddressUnitNo) || !"".equals(deliveryAddressStreetNo) || !"".equals(deliveryAddressStreetName) || !"".equals(deliveryAddressSuburb) || !"".equals(deliveryAddressPostCode)) {
				JSONObject deliveryObj = new JSONObject();
				deliveryObj.put("unitNo", deliveryAddressUnitNo);
				deliveryObj.put("streetNo", deliveryAddressStreetNo);
				deliveryObj.put("streetName", deliveryAddressStreetName);
				deliveryObj.put("suburb", deliveryAddressSuburb);
				deliveryObj.put("postCode", deliveryAddressPostCode);
				ninaVars.put("deliveryAddress", deliveryObj);
			}
			
			if (!"".equals(gpsAddressUnitNo) || !"".equals(gpsAddressStreetNo) || !"".equals(gpsAddressStreetName) || !"".equals(gpsAddressSuburb) || !"".equals(gpsAddressPostCode)) {
				JSONObject gpsObj = new JSONObject();
				gpsObj.put("unitNo", gpsAddressUnitNo);
				gpsObj.put("streetNo", gpsAddressStreetNo);
				gpsObj.put("streetName", gpsAddressStreetName);
				gpsObj.put("suburb", gpsAddressSuburb);
				gpsObj.put("postCode", gpsAddressPostCode);
				ninaVars.put("gpsAddress", gpsObj);
			}			
			
			ninaVars.put("quickOrderId", quickOrderId);
			ninaVars.put("countryCode", countryCode);
			ninaVars.put("loggedIn", loggedIn);
			ninaVars.put("orderTime", orderTime);
			ninaVars.put("locationType", locationType);
			ninaVars.put("locationCode", locationCode);				
			ninaVars.put("isDelivery", isDelivery);
			ninaVars.put("isDesktop", isDesktop);
			ninaVars.put("language", language);
			ninaVars.put("serviceMethod", serviceMethod);
			ninaVars.put("serviceUrl", serviceUrl);
			ninaVars.put("state", gpsAddressState);
			ninaVars.put("customerToken", customerToken);
			ninaVars.put("preprod", preprod);
			ninaVars.put("followUpQuestion", followUpQuestion);
			
			additionalInput.put("NinaVars", ninaVars);									
		    Log.d("NinaPersona", "NinaVars - SEND CONTEXT " + ninaVars.toString());

		} catch (JSONException e) {
		}		
		
		// The command string equals OPEN_DIALOG.
		sendTextToDialogEngine("##open_dialog", InputSource.TYPED, additionalInput);
	}
	
	
	public void WakeUpAfterNinaVarsLoaded() {
		ninaVarsLoaded = true;
		wakeUp();
	}
	
	public void WakeUpAfterLocationProcessed() {		
		locationProcessed = true;
		wakeUp();
	}

	/**
	 * Once the NinaVars are loaded and the location is processed, sends the context (only once), and unless paused
	 * connects and runs the wakeup action when connected.
	 */
	public void wakeUp() {
		
		// Both WakeUpAfterNinaVarsLoaded and WakeUpAfterLocationProcessed must have run first.
		// Until then every wake request, including summon() and the wakeup word, returns here.
		if (!ninaVarsLoaded || !locationProcessed) return;
		
		// The context is sent only once; SetSendContextCalled(false) lets the next wakeUp send it
		// again.
		if (!sendContextCalled) {
			sendContextCalled = true;
			sendContext();
		}
		// This checks isPaused, set through SetIsPaused, not the paused flag that pause() and
		// resume() control.
		if (!GetIsPaused()) {
			connect(null);
			// Null while not yet connected, since the runnable is then only queued;
			// abortWakeupConnectRunnable covers that case by removing it from the list.
			wakeupConnectSuccessFuture = whenConnectSuccessOrError(wakeupConnectSuccessRunnable, null);
		}
		
	}

	/**
	 * Begins listening immediately. You must be connected to the engine already.
	 */
	public void startListening() {
		JSONObject addInput = new JSONObject();
		JSONObject ninaVars = new JSONObject();
		
		sentIdle = false;
		// sentIdle is already cleared when this early return is taken.
		if (paused) {
			return;
		}
		
		try {
			// Add the optional NinaVar to the request
			
			if (GetLastStoreId() != null && !GetLastStoreId().equals("")) {
				ninaVars.put("lastStoreId", GetLastStoreId());
			}
			if (GetSelectedStoreId() != null && !GetSelectedStoreId().equals("")) {
				ninaVars.put("selectedStoreId", GetSelectedStoreId());
			}
			if (GetDeliveryAddress() != null && !GetDeliveryAddress().equals("")) {
				ninaVars.put("selectedDeliveryAddress", GetDeliveryAddress());
			}
						
			if (!"".equals(deliveryAddressUnitNo) || !"".equals(deliveryAddressStreetNo) || !"".equals(deliveryAddressStreetName) || !"".equals(deliveryAddressSuburb) || !"".equals(deliveryAddressPostCode)) {
				JSONObject deliveryObj = new JSONObject();
				deliveryObj.put("unitNo", deliveryAddressUnitNo);
				deliveryObj.put("streetNo", deliveryAddressStreetNo);
				deliveryObj.put("streetName", deliveryAddressStreetName);
				deliveryObj.put("suburb", deliveryAddressSuburb);
				deliveryObj.put("postCode", deliveryAddressPostCode);
				ninaVars.put("deliveryAddress", deliveryObj);
			}
			
			if (!"".equals(gpsAddressUnitNo) || !"".equals(gpsAddressStreetNo) || !"".equals(gpsAddressStreetName) || !"".equals(gpsAddressSuburb) || !"".equals(gpsAddressPostCode)) {
				JSONObject gpsObj = new JSONObject();
				gpsObj.put("unitNo", gpsAddressUnitNo);
				gpsObj.put("streetNo", gpsAddressStreetNo);
				gpsObj.put("streetName", gpsAddressStreetName);
				gpsObj.put("suburb", gpsAddressSuburb);
				gpsObj.put("postCode", gpsAddressPostCode);
				ninaVars.put("gpsAddress", gpsObj);
			}
			
			Log.d("NinaPersona", "NinaVars - startListening1: " + ninaVars.toString());
			
		} catch (JSONException e) {
			Log.e("NinaPersona", "Can't happen -- json exception: " + e.toString());
		}
		
		// If there is no microphone permission, we can't listen, so just let
		// the user type text.
		if (!ninaBar.hasRecordAudioPermission()) {
			ninaBar.straightToEditing();
			return;
		}

		EndpointingValues endpointValues = EndpointingValues.createWithDefaultRecognitionValues();
		endpointValues.setVadBeginThreshold(4);
		endpointValues.setVadEndLength(80);
		endpointValues.setVadEndThreshold(10);

		try {
			// Add the optional NinaVar to the request
			ninaVars.put("quickOrderId", GetQuickOrderId());
			ninaVars.put("countryCode", GetCountryCode());
			ninaVars.put("loggedIn", GetLoggedIn());
			ninaVars.put("orderTime", GetOrderTime());
			ninaVars.put("locationType", GetLocationType());
			ninaVars.put("locationCode", GetLocationCode());				
			ninaVars.put("isDelivery", GetIsDelivery());
			ninaVars.put("isDesktop", GetIsDesktop());
			ninaVars.put("language", GetLanguage());
			ninaVars.put("serviceMethod", GetServiceMethod());
			ninaVars.put("serviceUrl", GetServiceUrl());
			ninaVars.put("state", GetGPSAddressState());			
			ninaVars.put("customerToken", GetCustomerToken());
			ninaVars.put("preprod", GetPreProd());
			ninaVars.put("followUpQuestion", GetFollowUpQuestion());
			
			addInput.put("NinaVars", ninaVars);
						
		    Log.d("NinaPersona", "NinaVars - startListening2: " + ninaVars.toString());
		    
		} catch (JSONException e) {
		}
		
		long lastRequestId = controller.startListeningForDialogEngineUpdate(endpointValues, addInput);

		// Only a started request re-enables bar updates and hint closing, records its ID for
		// dismiss() and creates the latch that a wake cycle waits on. The local lastRequestId
		// shadows the field.
		if (-1L < lastRequestId) {
			updateNinaBarStateOnEvents = true;
			closeHintsOnRecordingStopped = true;
			this.lastRequestId = lastRequestId;
			interpretingLatch = new CountDownLatch(1);
		}
	}

	/**
	 * Reset all NInaVars
	 */
	public void ClearNinaVars() {
		// Only these fields are reset. The GPS fields, countryCode, locationProcessed and
		// sendContextCalled keep their values, and keys already put into the shared ninaVars
		// object remain there. isDesktop and loggedIn become "" rather than "false". Clearing
		// ninaVarsLoaded makes wakeUp() wait for WakeUpAfterNinaVarsLoaded again.
		ninaVarsLoaded = false;
		customerToken = "";
		followUpQuestion = "";
		greetingPromptSpeech = "";
		greetingPromptText = "";
		lastStoreId = "";
		preprod = "";
		selectedStoreId = "";
		serviceMethod = "";
		
		deliveryAddress = "";
		deliveryAddressUnitNo = "";
		deliveryAddressStreetNo = "";
		deliveryAddressStreetName = "";
		deliveryAddressSuburb = "";
		deliveryAddressPostCode = "";
		
		isDelivery = "";
		isDesktop = "";
		language = "";
		locationCode = "";
		locationType = "";
		loggedIn = "";
		orderTime = "";
		quickOrderId = "";
		serviceUrl = "";
	}
	
	/**
	 * Returns true if connected, summoned, not idle and not paused
	 */
	private boolean isActive() {
		// All four must hold for response prompts to play and for interpretation errors to play
		// the error sound.
		return (connected && summoned && !sentIdle && !paused);
	}


	public boolean IsLocationProcessed() {
		return locationProcessed;
	}
	
	public void SetCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	
	public void SetCustomerToken(String customerToken) {
		this.customerToken = customerToken;
	}
	
	public void SetFollowUpQuestion(String followUpQuestion) {
		this.followUpQuestion = followUpQuestion;
	}

	public void SetGreetingPromptSpeech(String greetingPromptSpeech) {
		this.greetingPromptSpeech = greetingPromptSpeech;
	}
	
	public void SetGreetingPromptText(String greetingPromptText) {
		this.greetingPromptText = greetingPromptText;
	}

	public void SetLastStoreId(String lastStoreId) {
		this.lastStoreId = lastStoreId;
	}
	
	public void SetPreProd(String preprod) {
		this.preprod = preprod;
	}

	public void SetSelectedStoreId(String selectedStoreId) {
		this.selectedStoreId = selectedStoreId;
	}
	
	public void SetServiceMethod(String serviceMethod) {
		this.serviceMethod = serviceMethod;
	}

	public void SetDeliveryAddress(String deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}

	public void SetDeliveryAddressUnitNo(String deliveryAddressUnitNo) {
		this.deliveryAddressUnitNo = deliveryAddressUnitNo;
	}

	public void SetDeliveryAddressStreetNo(String deliveryAddressStreetNo) {
		this.deliveryAddressStreetNo = deliveryAddressStreetNo;
	}

	public void SetDeliveryAddressStreetName(String deliveryAddressStreetName) {
		this.deliveryAddressStreetName = CleanStreetName(deliveryAddressStreetName);
	}

	public void SetDeliveryAddressSuburb(String deliveryAddressSuburb) {
		this.deliveryAddressSuburb = deliveryAddressSuburb;
	}

	public void SetDeliveryAddressPostCode(String deliveryAddressPostCode) {
		this.deliveryAddressPostCode = deliveryAddressPostCode;
	}
	
	public void SetGPSAddressUnitNo(String gpsAddressUnitNo) {
		this.gpsAddressUnitNo = gpsAddressUnitNo;
	}

	public void SetGPSAddressStreetNo(String gpsAddressStreetNo) {
		this.gpsAddressStreetNo = gpsAddressStreetNo;
	}

	public void SetGPSAddressStreetName(String gpsAddressStreetName) {
		this.gpsAddressStreetName = CleanStreetName(gpsAddressStreetName);
	}

	public void SetGPSAddressSuburb(String gpsAddressSuburb) {
		this.gpsAddressSuburb = gpsAddressSuburb;
	}
	
	public void SetGPSAddressState(String gpsAddressState) {
		// Stored lower-cased; a null argument throws NullPointerException.
		this.gpsAddressState = gpsAddressState.toLowerCase();
	}	
	
	public void SetGPSAddressPostCode(String gpsAddressPostCode) {
		this.gpsAddressPostCode = gpsAddressPostCode;
	}	
	
	public void SetHasHandedOff(boolean handedOff) {
		this.hasHandedOff = handedOff;
	}	

	public void SetIsDelivery(String isDelivery) {
		this.isDelivery = isDelivery;
	}	
	
	public void SetIsDesktop(String isDesktop) {
		this.isDesktop = isDesktop;
	}	

	public void SetIsPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}	

	public void SetLanguage(String language) {
		this.language = language;
	}	

	public void SetLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}	

	public void SetLocationType(String locationType) {
		this.locationType = locationType;
	}	

	public void SetLoggedIn(String loggedIn) {
		this.loggedIn = loggedIn;
	}	
	 
	public void SetNinaID(String ninaID) {
		this.ninaID = ninaID;
	}	

	public void SetOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}	
	
	public void SetPlayGreetingPrompt(boolean playGreeting) {
		this.playGreetingPrompt = playGreeting;
	}	
	
	public void SetQuickOrderId(String quickOrderId) {
		this.quickOrderId = quickOrderId;
	    Log.d("NinaPersona", "SetCustomerDetails QuickOrderId = " + this.quickOrderId);
	}
	

	public void SetSendContextCalled(boolean called) {
		this.sendContextCalled = called;
	}
	
	public void SetServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}
	
	
	
	public String GetCountryCode() {
		return this.countryCode;
	}
	
	public String GetCustomerToken() {
		return this.customerToken;
	}
	
	
	public String GetLastStoreId() {
		return this.lastStoreId;		
	}
	
	public String GetSelectedStoreId() {
		return this.selectedStoreId;		
	}
	
	public String GetServiceMethod() {
		return this.serviceMethod;		
	}
	
	public String GetDeliveryAddress() {
		return this.deliveryAddress;		
	}	
	
	public String GetDeliveryAddressUnitNo() {
		return this.deliveryAddressUnitNo;		
	}	
	
	public String GetDeliveryAddressStreetNo() {
		return this.deliveryAddressStreetNo;		
	}	
	
	public String GetDeliveryAddressStreetName() {
		return this.deliveryAddressStreetName;		
	}		
	
	public String GetDeliveryAddressSuburb() {
		return this.deliveryAddressSuburb;		
	}	
	
	public String GetDeliveryAddressPostCode() {
		return this.deliveryAddressPostCode;		
	}
	
	public String GetFollowUpQuestion() {
		return this.followUpQuestion;		
	}	
	
	public String GetGPSAddressUnitNo() {
		return this.gpsAddressUnitNo;		
	}	
	
	public String GetGPSAddressStreetNo() {
		return this.gpsAddressStreetNo;		
	}	
	
	public String GetGPSAddressStreetName() {
		return this.gpsAddressStreetName;		
	}		
	
	public String GetGPSAddressSuburb() {
		return this.gpsAddressSuburb;		
	}	
	
	public String GetGPSAddressState() {
		return this.gpsAddressState;		
	}		
	
	public String GetGPSAddressPostCode() {
		return this.gpsAddressPostCode;		
	}
	
	public String GetGreetingPromptSpeech() {
		return this.greetingPromptSpeech;
	}
	
	public String GetGreetingPromptText() {
		return this.greetingPromptText;
	}

	public String GetIsDelivery() {
		return this.isDelivery;
	}

	public String GetIsDesktop() {
		return this.isDesktop;
	}

	public boolean GetHasHandedOff() {
		return hasHandedOff;
	}

	public boolean GetIsPaused() {
		return isPaused;
	}

	public String GetLanguage() {
		return this.language;
	}

	public String GetLocationCode() {
		return this.locationCode;
	}

	public String GetLocationType() {
		return this.locationType;
	}

	public String GetLoggedIn() {
		return this.loggedIn;
	}

	public String GetNinaID() {
		return this.ninaID;
	}

	public String GetOrderTime() {
		return this.orderTime;
	}

	public String GetQuickOrderId() {
		return this.quickOrderId;
	}

	public String GetServiceUrl() {
		return this.serviceUrl;
	}
	
	/**
	 * Abbreviates the street type in the last word of a street name and rejoins the words.
	 * @param oriStreet
	 */
	private String CleanStreetName(String oriStreet) {		
		// A null street name throws NullPointerException here. split drops trailing empty parts
		// and trim removes leading spaces, so the result has no outer spaces.
		String[] splitter = oriStreet.split(" ");
		// The last word has no leading space of its own, so one is added for the match and trimmed off.
		splitter[splitter.length - 1] = (" " + splitter[splitter.length - 1])
				.replace(" Drive", " Dr").replace(" Court", " Cr").replace(" Avenue", " Av").replace(" Street", " St").replace(" Place", " Pl").trim();
		String streetName = "";
		for (String part:splitter) {
			streetName += part + " ";
		}
		return streetName.trim();		
	}
	
	/**
	 * Registers listeners.
	 */
	private void registerListeners() {
		Observer observer = controller.getObserver();

		observer.registerConnectionListener(connectionListener);
		observer.registerEnergyLevelListener(energyLevelListener);
		observer.registerInterpretationListener(interpretationListener);
		observer.registerPlaybackListener(playbackManager);
		observer.registerRecognitionUpdateListener(recognitionUpdateListener);
		observer.registerRecordingListener(recordingListener);
		observer.registerEndpointingListener(endpointingListener);
		observer.registerWakeupWordListener(wakeupWordListener);
	}

	/**
	 * Unregisters listeners.
	 */
	private void unregisterListeners() {
		Observer observer = controller.getObserver();

		observer.unregisterConnectionListener(connectionListener);
		observer.unregisterEnergyLevelListener(energyLevelListener);
		observer.unregisterInterpretationListener(interpretationListener);
		observer.unregisterPlaybackListener(playbackManager);
		observer.unregisterRecognitionUpdateListener(recognitionUpdateListener);
		observer.unregisterRecordingListener(recordingListener);
		observer.unregisterEndpointingListener(endpointingListener);
		observer.unregisterWakeupWordListener(wakeupWordListener);
	}

	/**
	 * Runs the post-prompt callback, if any, and then performs the post-prompt action: go to sleep, start listening,
	 * or show the text input. If no action is specified, listening is started.
	 * 
	 * @param personaResponseInfo
	 *            the response information
	 */
	private void handlePostPromptAction(PersonaResponseInfo personaResponseInfo) {
		Runnable postPromptCallback = personaResponseInfo.getPostPromptCallback();
		PostPromptAction postPromptAction = personaResponseInfo.getPostPromptAction();

		// The callback runs before the action, on whichever thread reports the end of the prompt.
		if (null != postPromptCallback) {
			postPromptCallback.run();
		}

		// setPostPromptAction rejects null and the default is START_LISTENING, so this is only a
		// fallback.
		if (null == postPromptAction) {
			Log.w("NinaPersona", "The post-prompt action should not be null.");
			startListening();
			return;
		}

		switch (postPromptAction) {
		case GO_IDLE:
			toSleep(ninaBar.ninaDefaultSleepPrompt);
			break;
		case START_LISTENING:
			startListening();
			break;
		case START_TEXT_INPUT:
			ninaBar.straightToEditing();
			break;
		default:
			Log.w("NinaPersona",
					"An unknown enum (" + postPromptAction + ") was encountered while handling post-prompt action.");
			startListening();
			break;
		}
	}

	/**
	 * Starts listening for wakeup words if enabled.
	 */
	private void startWakeupWordListening() {
		// Wakeup-word listening needs the microphone, so without the permission it is not
		// attempted.
		if (!ninaBar.hasRecordAudioPermission()) { // Safety net.
			return;
		}

		if (!controller.isWakeupWordEnabled()) {
			return;
		}

		boolean success = 0 <= controller.startListeningForWakeupWord();
		Log.d("NinaPersona", "Start WakeupWord listening result: " + success);
	}

	/**
	 * A list of {@link PersonaListener}.
	 */
	private final List<PersonaListener> personaListeners = new ArrayList<PersonaListener>();

	/**
	 * An ExecutorService that executes the callbacks.
	 */
	private final ExecutorService personaListenerExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Registers a persona listener, if not registered yet.
	 */
	public void registerPersonaListener(PersonaListener listener) {
		synchronized (personaListeners) {
			// A listener is added only once, however often it registers.
			if (!personaListeners.contains(listener)) {
				personaListeners.add(listener);
			}
		}
	}

	/**
	 * Unregisters a persona listener.
	 */
	public void unregisterPersonaListener(PersonaListener listener) {
		synchronized (personaListeners) {
			personaListeners.remove(listener);
		}
	}

	/**
	 * Dispatches a greeting to the listeners, if any
	 */
	private void dispatchOnGreeting(final String greetingText) {
		synchronized (personaListeners) {
			for (final PersonaListener listener : personaListeners) {
				// Listener callbacks run in submission order on the single persona executor
				// thread, never on the caller's thread.
				personaListenerExecutor.submit(new Runnable() {
					@Override
					public void run() {
						listener.onGreeting(greetingText);
					}
				});
			}
		}
	}

	/**
	 * Dispatches an on-input event.
	 */
	private void dispatchOnInput(final String input, final InputSource source) {
		synchronized (personaListeners) {
			for (final PersonaListener listener : personaListeners) {
				personaListenerExecutor.submit(new Runnable() {
					@Override
					public void run() {
						listener.onInput(input, source);
					}
				});
			}
		}
	}

	/**
	 * Dispatches a response event, then runs the given runnable on the same executor.
	 */
	private void dispatchOnResponse(final DialogEngineResponse dialogEngineResponse,
			final PersonaResponseInfo personaResponseInfo,
			Runnable personaResponseRunnable) {
		synchronized (personaListeners) {
			for (final PersonaListener listener : personaListeners) {
				personaListenerExecutor.submit(new Runnable() {
					public void run() {
						listener.onResponse(dialogEngineResponse, personaResponseInfo);
					}
				});
			}
		}
		// Submitted after the listener tasks on the same single-thread executor, so it runs only
		// after every onResponse has returned. It then sees any prompt or post-prompt action a
		// listener set on personaResponseInfo.
		personaListenerExecutor.submit(personaResponseRunnable);
	}

	/**
	 * Dispatches a timeout event
	 */
	private void dispatchOnDialogEngineTimeout() {
		synchronized (personaListeners) {
			for (final PersonaListener listener : personaListeners) {
				personaListenerExecutor.submit(new Runnable() {
					public void run() {
						listener.onDialogTimeout();
					}
				});
			}
		}
	}

	/**
	 * Lock guarding the connection state and the awaiting lists.
	 */
	private final Object whenLock = new Object();

	/**
	 * An executor that executes when the dispatches occur.
	 */
	private final ExecutorService whenExecutor = Executors.newSingleThreadExecutor();

	/**
	 * A list of things to run when the connect occurs.
	 */
	private final List<Runnable> awaitingConnect = new ArrayList<Runnable>();

	/**
	 * A list of things to run when the connect error occurs.
	 */
	private final List<Runnable> awaitingConnectError = new ArrayList<Runnable>();

	/**
	 * A list of things to run when the disconnect occurs.
	 */
	private final List<Runnable> awaitingDisconnect = new ArrayList<Runnable>();

	/**
	 * Clears the awaiting lists.
	 */
	private void clearAwaitingLists() {
		synchronized (whenLock) {
			awaitingConnect.clear();
			awaitingConnectError.clear();
			awaitingDisconnect.clear();
		}
	}

	/**
	 * Notifies awaiting tasks on connect occurred.
	 */
	private void dispatchConnect() {
		synchronized (whenLock) {
			connected = true;
			for (Runnable runnable : awaitingConnect) {
				whenExecutor.submit(runnable);
			}
			awaitingConnect.clear();
			awaitingConnectError.clear();
			if (!hintsAdapter.isEmpty()) {
				ninaSlidingDrawer.unlockHints();
			}
		}
	}

	/**
	 * Notifies awaiting tasks on connect error occurred.
	 */
	private void dispatchConnectError() {
		synchronized (whenLock) {
			for (Runnable runnable : awaitingConnectError) {
				whenExecutor.submit(runnable);
			}
			// Both lists are dropped on either outcome, so each success and error pair fires at
			// most once.
			awaitingConnect.clear();
			awaitingConnectError.clear();
		}
	}

	/**
	 * Notifies awaiting tasks on disconnect occurred.
	 */
	private void dispatchDisconnect() {
		synchronized (whenLock) {
			connected = false;
			for (Runnable runnable : awaitingDisconnect) {
				whenExecutor.submit(runnable);
			}
			// Only disconnect runnables are cleared; pending connect runnables wait for the next
			// connect.
			awaitingDisconnect.clear();
			ninaSlidingDrawer.lockHints();
		}
	}

	/**
	 * Prepares to dispatch when disconnect occurs.
	 * 
	 * @param runnable
	 *            the runnable to dispatch when disconnected
	 */
	private void whenDisconnected(Runnable runnable) {
		synchronized (whenLock) {
			if (connected) {
				awaitingDisconnect.add(runnable);
			} else {
				// When already disconnected, the runnable runs at once on whenExecutor instead of
				// waiting.
				whenExecutor.submit(runnable);
			}
		}
	}

	/**
	 * Prepares for a dispatch when connected or connect error occurs (only happens once per call to this method).
	 * 
	 * @param successRunnable
	 *            the runnable to dispatch on connect
	 * @param errorRunnable
	 *            the runnable to dispatch on connect error
	 * 
	 * @return a Future instance if connected, null if not connected
	 */
	private Future<?> whenConnectSuccessOrError(Runnable successRunnable, Runnable errorRunnable) {
		synchronized (whenLock) {
			// When connected, the success runnable is submitted at once and errorRunnable is
			// ignored; the returned future allows cancelling it. Otherwise both are queued and
			// null is returned.
			if (connected) {
				if (null != successRunnable) {
					return whenExecutor.submit(successRunnable);
				}
			} else {
				// To be called only once.
				if (null != successRunnable) {
					awaitingConnect.add(successRunnable);
				}
				if (null != errorRunnable) {
					awaitingConnectError.add(errorRunnable);
				}
			}
		}
		return null;
	}

	/**
	 * Calls NinaMobileController to initiate a connection and goes to sleep once connected.
	 */
	public void connect() {
		// Connects and shows the sleep state once connected; no wake cycle follows.
		connect(new Runnable() {
			public void run() {
				toSleep(ninaBar.lastPrompt);
			}
		});
	}

	/**
	 * Initiates a connection depending on the current connection state and shows the connecting prompt.
	 * 
	 * @param success
	 *            the runnable to run once connected, or null
	 */
	private void connect(Runnable success) {
		Runnable connectTask = new Runnable() {
			final Runnable whenConnectErrorRunnable = new Runnable() {
				public void run() {
					toSleep(ninaBar.ninaDefaultSleepPrompt);
				}
			};

			final Runnable whenConnectSuccessRunnable = new Runnable() {
				final Runnable disconnectRunnable = new Runnable() {
					public void run() {
						toSleep(ninaBar.lastPrompt);
					}
				};

				public void run() {
					// Set up sleep on future disconnects during this connection.
					whenDisconnected(disconnectRunnable);
					if (null != success) {
						success.run();
					}
				}
			};

			public void run() {
				// Registered before controller.connect() so that the runnables are already queued
				// when the connect or connect-error event arrives.
				whenConnectSuccessOrError(whenConnectSuccessRunnable, whenConnectErrorRunnable);
				// Show the connecting prompt and start connecting.
				ninaBar.toLimbo(connectingPrompt, true);
				controller.connect();
			}
		};

		// Connect now if disconnected, or once the ongoing disconnect completes.
		switch (controller.getConnectionState()) {
		case DISCONNECTED:
			connectTask.run();
			break;
		case DISCONNECTING_ATTEMPT:
			whenDisconnected(connectTask);
			break;
		case CONNECTING_ATTEMPT:
			ninaBar.toLimbo(connectingPrompt, true);
			break;
		case CONNECTED:
		default:
			break;
		}
	}

	/**
	 * The view that is the parent {@link View} hosting the {@link NinaBar} and {@link ListView}.
	 */
	private class NinaViewContainer extends FrameLayout {

		/**
		 * Indicates if touch events should be captured.
		 */
		private boolean capture = false;

		/**
		 * Constructs.
		 */
		NinaViewContainer(Context context) {
			super(context);
		}

		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		@Override
		public void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			// Lets attachContentView add the container to the same parent again after a detach.
			ninaViewParentReference = null;
		}

		/**
		 * Sets the capture flag.
		 * 
		 * @param capture
		 *            true to intercept touch events in this container
		 */
		void setCapture(boolean capture) {
			this.capture = capture;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			boolean intercept = super.onInterceptTouchEvent(ev);
			// With capture set, the container takes every touch event away from its children.
			return capture || intercept;
		}
	}

	/**
	 * The data source for the list adapter associated with the reference implementation's hints list.
	 */
	private static class HintsAdapter extends BaseAdapter {
		/**
		 * This padding, in pixels, is applied to the hint items.
		 */
		private int hintItemPadding;

		/**
		 * This text color is applied to the hint items.
		 */
		private int hintItemTextColor;

		/**
		 * Stores a copy of the data to be handled by this hints list.
		 */
		private final List<String> data = new ArrayList<String>();

		/**
		 * Sets the hints displayed on this list.
		 * 
		 * @param hintsList
		 *            the new hints
		 */
		void setHints(List<String> hintsList) {
			// The hints are copied, so later changes to the caller's list do not show here. A null
			// list empties the adapter.
			data.clear();
			if (hintsList != null) {
				data.addAll(hintsList);
			}
			// data changes on the calling thread, while the change notification runs on the main
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public String getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view;
			if (null != convertView) {
				view = (TextView) convertView;
			} else {
				Context context = parent.getContext();
				view = new TextView(context);
				// Padding and colour are set only on new views; recycled views keep the values
				// they were created with.
				view.setPadding(hintItemPadding, hintItemPadding, hintItemPadding, hintItemPadding);
				view.setTextColor(hintItemTextColor);
			}
			view.setText(data.get(position));
			return view;
		}
	}

	/**
	 * Run when a dialog engine timeout event occurs
	 */
	private class DialogEngineTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// After a timeout, the next wake cycle plays the greeting again.
			playGreetingPrompt = true;
			dispatchOnDialogEngineTimeout();
		}
	}
}
