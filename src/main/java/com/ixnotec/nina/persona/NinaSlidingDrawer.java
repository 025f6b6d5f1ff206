package com.ixnotec.nina.persona;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * The drawer at the bottom of the persona's view: a handle, the hints list (shown while the
 * drawer is open) and the {@link NinaBar}, which always stays on screen. Tapping the handle opens
 * or closes the hints unless they are locked.
 */
public class NinaSlidingDrawer extends LinearLayout {
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	private final NinaBar ninaBar;
	private final ListView ninaHints;
	private volatile boolean locked;
	private volatile boolean moving;

	public NinaSlidingDrawer(Context context) {
		super(context);
		setOrientation(VERTICAL);

		View handle = new View(context);
		handle.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				context.getResources().getDimensionPixelSize(R.dimen.nina_drawer_handle_height)));
		handle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isOpened()) {
					animateClose();
				} else if (!locked) {
					ninaHints.setAlpha(1f);
					ninaHints.setVisibility(VISIBLE);
				}
			}
		});
		addView(handle);

		ninaHints = new ListView(context);
		ninaHints.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ninaHints.setVisibility(GONE);
		addView(ninaHints);

		ninaBar = new NinaBar(context);
		ninaBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, ninaBar.handleHeight));
		addView(ninaBar);
	}

	public NinaBar getNinaBar() {
		return ninaBar;
	}

	public ListView getNinaHints() {
		return ninaHints;
	}

	/** The hints can't be opened, and are closed if open. */
	public void lockHints() {
		locked = true;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				close();
			}
		});
	}

	public void unlockHints() {
		locked = false;
	}

	public boolean isOpened() {
		return ninaHints.getVisibility() == VISIBLE;
	}

	public boolean isMoving() {
		return moving;
	}

	public void close() {
		ninaHints.animate().cancel();
		moving = false;
		ninaHints.setVisibility(GONE);
	}

	/** Fades the hints out, then closes. */
	public void animateClose() {
		moving = true;
		ninaHints.animate().alpha(0f).withEndAction(new Runnable() {
			@Override
			public void run() {
				close();
			}
		});
	}
}
