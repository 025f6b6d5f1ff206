package com.ixnotec.nina.persona;

import android.content.Context;
import android.widget.ImageView;

/**
 * The persona's icon in the {@link NinaBar}. Its observable carries the facial expression of the
 * bar's state to whoever draws the face.
 */
public class NinaAnimatedIcon extends ImageView {
	private final DruAssistObservable druAssistObservable = new DruAssistObservable();

	public NinaAnimatedIcon(Context context) {
		super(context);
		setImageResource(R.drawable.nina_chat_avatar_reference);
	}

	public DruAssistObservable GetDruAssistObservable() {
		return druAssistObservable;
	}
}
