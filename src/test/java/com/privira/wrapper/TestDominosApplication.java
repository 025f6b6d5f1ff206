package com.privira.wrapper;

import com.ixnotec.nina.mobile.ControllerTestReset;

import de.greenrobot.event.EventBus;

/**
 * The Application for tests (robolectric.properties). Robolectric makes a new Application for
 * every test in one JVM, while the speech controller and the event bus are process-wide: this
 * resets the controller and unregisters the previous test's Application before the app's own
 * onCreate runs.
 */
public class TestDominosApplication extends DominosApplication {
    @Override
    public void onCreate() {
        ControllerTestReset.reset();
        DominosApplication previous = getInstance();
        if (previous != null && EventBus.getDefault().isRegistered(previous)) {
            EventBus.getDefault().unregister(previous);
        }
        super.onCreate();
    }
}
