package com.ixnotec.nina.persona;

import android.os.Handler;
import android.os.Looper;

import java.util.Observable;

/**
 * Tells its observers (e.g. the face animation) which facial expression to show. Observers are
 * always called on the main thread, since they change views.
 */
public class DruAssistObservable extends Observable {
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	public void showFacialExpression(final DruAssistFacialExpressions facialExpression) {
		Runnable notify = new Runnable() {
			@Override
			public void run() {
				setChanged();
				notifyObservers(facialExpression);
			}
		};
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			notify.run();
		} else {
			uiHandler.post(notify);
		}
	}
}
