package com.ixnotec.nina.mobile;

import java.lang.reflect.Method;

/**
 * Test helper: brings the process-wide controller back to its uninitialized, disconnected state,
 * so that each test's Application can initialize it again in the same JVM.
 */
public final class ControllerTestReset {
    private ControllerTestReset() {
    }

    public static void reset() {
        NinaMobileController controller = NinaMobileController.getInstance();
        synchronized (controller) {
            try {
                // tears down what an earlier test left: request, session, player, busy flag
                Method cleanup = NinaMobileController.class.getDeclaredMethod("cleanupAfterDisconnect");
                cleanup.setAccessible(true);
                cleanup.invoke(controller);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            controller.initialized = false;
        }
    }
}
