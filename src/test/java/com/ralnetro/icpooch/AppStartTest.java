/*
 * Checks the first screens when the app starts with no server. The app reaches the login activity
 * showing the create-account page, and tapping the login button switches to the login page.
 * tearDown starts the backend again so later tests find it running.
 */
package com.ralnetro.icpooch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        TestBackend.start();
    }

    @Test
    public void startWithoutServerEndsOnCreateAccountPageAndItsLoginButtonShowsLoginPage() {
        TestBackend.stop();
        host.launch();
        assertTrue(host.waitUntil(() -> host.top() instanceof LoginActivity, 10000));
        // The create-account page is the one shown after the start, with its button visible.
        assertEquals(View.VISIBLE, host.find("btn_create_account").getVisibility());

        host.tap("btn_login");
        assertEquals(View.VISIBLE, host.find("btn_forgot_pw").getVisibility());
        assertEquals(View.VISIBLE, host.find("et_pw1").getVisibility());
    }
}
