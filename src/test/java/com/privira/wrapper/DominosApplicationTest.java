package com.privira.wrapper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixnotec.nina.mobile.NinaMobileController;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DominosApplicationTest {

    @Test
    public void authenticationCookieCountsAsLoginUntilLogout() throws Exception {
        DominosApplication app = DominosApplication.getInstance();
        assertFalse(app.isLoggedIn());
        CookieHandler.getDefault().put(URI.create("https://order.example/login"), Collections.singletonMap(
                "Set-Cookie", Collections.singletonList("AuthenticationToken=abc; Path=/")));
        assertTrue(app.isLoggedIn());
        app.setLoggedIn(false);
        assertFalse(app.isLoggedIn());
    }

    @Test
    public void everyTestStartsTheAppWithTheSpeechController() {
        assertNotNull(DominosApplication.getInstance());
        assertNotNull(NinaMobileController.getInstance().getDeviceId());
    }
}
