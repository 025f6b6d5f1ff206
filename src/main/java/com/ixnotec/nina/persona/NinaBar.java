package com.ixnotec.nina.persona;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The persona's bar: the animated icon (tap to talk, to stop listening or to stop the prompt), a
 * label with the prompt or the transcription (tap to type instead), a text field and a close
 * button. Its state is shown on the icon as a {@link DruAssistFacialExpressions}.
 * The state methods may be called from any thread; the views change on the main thread.
 */
public class NinaBar extends LinearLayout {

	/**
	 * What the user asks of the bar.
	 */
	public interface NinaBarListener {
		void interpret(String text);

		void wakeUp();

		void stopListening();

		void cancelListening();

		void stopPrompts();

		void exit();
	}

	private enum State {
		LIMBO, SLEEP, LISTENING, PROCESSING, RESPONDING, EDITING
	}

	/** Energy levels (0..1) from this up count as speech. */
	private static final float SPEECH_ENERGY = 0.3f;

	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	public final NinaAnimatedIcon ninaAnimatedIcon;

	/** Height of the bar, the part of the drawer that stays on screen. */
	public final int handleHeight;

	public final String ninaDefaultSleepPrompt;

	public final String ninaPromptWaking;

	/** The last prompt shown; the bar goes back to it when it sleeps. */
	public volatile String lastPrompt;

	private final TextView label;
	private final EditText input;
	private final TextView exit;

	private volatile State state = State.LIMBO;
	private boolean speaking;
	private NinaBarListener listener;
	private boolean paused = true;

	public NinaBar(Context context) {
		super(context);
		Resources res = context.getResources();
		handleHeight = res.getDimensionPixelSize(R.dimen.nina_bar_height);
		ninaDefaultSleepPrompt = res.getString(R.string.nina_prompt_sleep_default);
		ninaPromptWaking = res.getString(R.string.nina_prompt_waking);
		lastPrompt = ninaDefaultSleepPrompt;

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(getColor(context, res, R.color.nina_bar_background));

		ninaAnimatedIcon = new NinaAnimatedIcon(context);
		ninaAnimatedIcon.setLayoutParams(new LayoutParams(handleHeight, handleHeight));
		ninaAnimatedIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onIconClick();
			}
		});
		addView(ninaAnimatedIcon);

		label = new TextView(context);
		label.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		label.setTextColor(getColor(context, res, R.color.nina_bar_text));
		label.setText(lastPrompt);
		label.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null && state == State.LISTENING) {
					listener.cancelListening();
				}
				straightToEditing();
			}
		});
		addView(label);

		input = new EditText(context);
		input.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		input.setSingleLine(true);
		input.setHint(R.string.nina_bar_input_hint);
		input.setImeOptions(EditorInfo.IME_ACTION_SEND);
		input.setVisibility(GONE);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String text = input.getText().toString().trim();
				if (TextUtils.isEmpty(text) || listener == null) {
					return false;
				}
				input.setText("");
				listener.interpret(text);
				return true;
			}
		});
		addView(input);

		exit = new TextView(context);
		exit.setText("\u00d7");
		exit.setContentDescription(res.getString(R.string.nina_bar_exit));
		exit.setTextColor(getColor(context, res, R.color.nina_bar_text));
		exit.setGravity(Gravity.CENTER);
		exit.setLayoutParams(new LayoutParams(handleHeight, handleHeight));
		exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.exit();
				}
			}
		});
		addView(exit);
	}

	/**
	 * A colour resource; Context.getColor exists from API 23.
	 */
	public static int getColor(Context context, Resources res, int resId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.getColor(resId);
		}
		return res.getColor(resId);
	}

	public void setNinaBarListener(NinaBarListener listener) {
		this.listener = listener;
	}

	public void setColors(final int background, final int text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setBackgroundColor(background);
				label.setTextColor(text);
				exit.setTextColor(text);
			}
		});
	}

	public boolean hasRecordAudioPermission() {
		return PackageManager.PERMISSION_GRANTED == getContext().checkPermission(Manifest.permission.RECORD_AUDIO,
				Process.myPid(), Process.myUid());
	}

	/** Not connected or waking: the text (if any) is shown; busy means the persona is working. */
	public void toLimbo(String text, boolean busy) {
		show(State.LIMBO, text, busy ? DruAssistFacialExpressions.Energy : DruAssistFacialExpressions.PersonaIdle);
	}

	public void toSleep(String text) {
		if (text != null) {
			lastPrompt = text;
		}
		show(State.SLEEP, text, DruAssistFacialExpressions.Sleeping);
	}

	public void toListening() {
		speaking = false;
		show(State.LISTENING, "", DruAssistFacialExpressions.Listening2);
	}

	public void toProcessing() {
		show(State.PROCESSING, null, DruAssistFacialExpressions.Processing);
	}

	/** The response is in; its prompt is about to play. */
	public void processingComplete() {
		show(State.RESPONDING, null, DruAssistFacialExpressions.Success);
	}

	public void toUpset() {
		show(State.RESPONDING, null, DruAssistFacialExpressions.Upset);
	}

	/** The text field takes the place of the label, e.g. when the microphone can't be used. */
	public void straightToEditing() {
		state = State.EDITING;
		showExpression(DruAssistFacialExpressions.PersonaIdle);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				label.setVisibility(GONE);
				input.setVisibility(VISIBLE);
				input.requestFocus();
			}
		});
	}

	/** Shows a prompt in the label; the icon keeps its face. */
	public void prompt(String text, boolean busy) {
		if (!TextUtils.isEmpty(text)) {
			lastPrompt = text;
		}
		setLabel(text);
	}

	/** Shows the (partial or final) transcription. */
	public void recognitionUpdate(CharSequence text) {
		setLabel(text);
	}

	/** The speaker's energy while listening: the face shows whether the user is speaking. */
	public void setVolumeIntensity(float value) {
		// Only a change between speaking and quiet changes the face.
		if (state == State.LISTENING && speaking != (value >= SPEECH_ENERGY)) {
			speaking = !speaking;
			showExpression(speaking ? DruAssistFacialExpressions.ListeningEnergy
					: DruAssistFacialExpressions.Listening2);
		}
	}

	public void resume() {
		paused = false;
	}

	public void pause() {
		paused = true;
	}

	public void destroy() {
		listener = null;
		ninaAnimatedIcon.GetDruAssistObservable().deleteObservers();
	}

	private void onIconClick() {
		if (paused || listener == null) {
			return;
		}
		switch (state) {
		case LISTENING:
			listener.stopListening();
			break;
		case RESPONDING:
			listener.stopPrompts();
			break;
		case SLEEP:
		case EDITING:
			listener.wakeUp();
			break;
		default:
			break;
		}
	}

	private void show(State newState, CharSequence text, DruAssistFacialExpressions face) {
		state = newState;
		showExpression(face);
		final CharSequence shown = text;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				input.setVisibility(GONE);
				label.setVisibility(VISIBLE);
				if (shown != null) {
					label.setText(shown);
				}
			}
		});
	}

	private void setLabel(final CharSequence text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				label.setText(text);
			}
		});
	}

	private void showExpression(DruAssistFacialExpressions face) {
		ninaAnimatedIcon.GetDruAssistObservable().showFacialExpression(face);
	}

	private static void runOnUiThread(Runnable runnable) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			runnable.run();
		} else {
			uiHandler.post(runnable);
		}
	}
}
