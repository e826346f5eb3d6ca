/*
 * Drives the account screens end to end against the test backend. The tests cover creating an
 * account, refusing bad input without sending it, showing server errors, logging in, requesting a
 * password reset, and refreshing an expired token. Each test launches the app through Host, waits
 * for the login activity before touching any view, and shuts the app down afterwards. Views are
 * found, typed into and tapped by their id names. Checks read the backend's request log, toasts
 * collected by Host, and the "user" and "oauth" shared preferences.
 */
package com.ralnetro.icpooch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.ralnetro.icpooch.api.APIv1Client;
import com.ralnetro.icpooch.api.BaseResultHandler;
import com.ralnetro.icpooch.tutorial.TutorialActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        host = new Host().launch();
        // Waiting for the login activity makes sure the form fields exist before any test types
        // into them.
        assertTrue(host.waitUntil(() -> host.top() instanceof LoginActivity, 10000));
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private void fillCreatePage(String first, String email) {
        // Fills the create-account form; only the first name and the email vary between tests,
        // while the last name and password stay fixed.
        host.type("et_fname", first).type("et_lname", "Lovelace").type("et_email", email).type("et_pw1", "secret1");
    }

    @Test
    public void createAccountLogsInKeepsTheUserAndOpensTheMainScreen() {
        String email = TestBackend.newEmail();
        fillCreatePage("Ada", email);
        host.tap("btn_create_account");

        // with no device yet, the main screen goes on to the set-up tutorial
        assertTrue(host.waitUntil(() -> host.top() instanceof TutorialActivity, 10000));
        // The stored email is polled for up to 5 seconds, not read once, after the screen change.
        assertTrue(host.waitUntil(() -> email.equals(RuntimeEnvironment.getApplication()
                .getSharedPreferences("user", Context.MODE_PRIVATE).getString("email", null)), 5000));
    }

    @Test
    public void createAccountRefusesAnEmptyNameOrABadEmailWithoutSending() {
        // Both an empty first name and an address without an at sign are refused, so each of the
        // two fields carries its own error.
        fillCreatePage("", "not-an-address");
        // The short wait gives any request time to reach the backend before the log is checked for
        // the bad address.
        host.tap("btn_create_account").waitFor(300);

        assertNotNull(((EditText) host.find("et_fname")).getError());
        assertNotNull(((EditText) host.find("et_email")).getError());
        // The bad address never appears in the backend log, which shows the form was not sent.
        assertFalse(TestBackend.log.toString().contains("not-an-address"));
        assertEquals(View.VISIBLE, host.find("btn_create_account").getVisibility());
    }

    @Test
    public void createAccountWithATakenEmailToastsTheServersErrorAndShowsTheButtonAgain() throws Exception {
        // Registering the address first makes the create request fail with the server's
        // taken-email error.
        String email = TestBackend.register(TestBackend.newEmail(), "pw");
        host.newToasts();
        fillCreatePage("Ada", email);
        host.tap("btn_create_account");

        // The button hides while the request runs and shows again when the request fails, so its
        // return marks the arrival of the answer.
        assertTrue(host.waitUntil(() -> host.find("btn_create_account").getVisibility() == View.VISIBLE, 5000));
        assertEquals("[Email has already been taken]", host.newToasts().toString());
        assertTrue(host.top() instanceof LoginActivity);

        // with no server to answer, the button shows again
        TestBackend.stop();
        // A fresh address rules out the taken-email error, so this failure comes from the stopped
        // server alone.
        host.type("et_email", TestBackend.newEmail()).tap("btn_create_account");
        assertTrue(host.waitUntil(() -> host.find("btn_create_account").getVisibility() == View.VISIBLE, 5000));
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void logInOpensTheMainScreenAndAWrongPasswordStaysOnTheLoginPage() throws Exception {
        String email = TestBackend.register(TestBackend.newEmail(), "right-pw");
        // The first tap on btn_login switches to the login form; the second tap, below, sends it.
        host.tap("btn_login").type("et_email", email).type("et_pw1", "wrong-pw");
        host.newToasts();
        host.tap("btn_login");
        assertTrue(host.waitUntil(() -> host.find("btn_login").getVisibility() == View.VISIBLE, 5000));
        // A wrong password toasts the app's own login_failed string, not a message from the
        // server.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_failed), host.newToasts().get(0));
        assertTrue(host.top() instanceof LoginActivity);

        host.type("et_pw1", "right-pw").tap("btn_login");
        // Any activity other than the login one counts as a successful login here.
        assertTrue(host.waitUntil(() -> !(host.top() instanceof LoginActivity), 10000));
    }

    @Test
    public void forgotPasswordSendsTheTypedEmailAndToastsTheServersMessageOrTheFailure() throws Exception {
        String email = TestBackend.register(TestBackend.newEmail(), "pw");
        // The email typed on the login page carries over unchanged to the reset page.
        host.tap("btn_login").type("et_email", email).tap("btn_forgot_pw");
        assertEquals(email, ((EditText) host.find("et_email")).getText().toString());
        assertEquals(View.VISIBLE, host.find("btn_send_email").getVisibility());
        host.newToasts();

        host.tap("btn_send_email");
        // A successful reset toasts the server's message, which includes the address.
        assertTrue(host.waitUntil(() -> host.newToasts().contains("Password reset instructions were sent to " + email), 5000));

        // An address the server does not know makes the app toast its own email_failed string.
        host.tap("btn_forgot_pw").type("et_email", "nobody@example.com").tap("btn_send_email");
        String failed = RuntimeEnvironment.getApplication().getString(R.string.email_failed);
        assertTrue(host.waitUntil(() -> host.newToasts().contains(failed), 5000));
    }

    @Test
    public void anExpiredTokenIsRefreshedAndARefusedRefreshSendsTheUserToLogin() throws Exception {
        String email = TestBackend.register(TestBackend.newEmail(), "pw");
        // A token lifetime of 1, shorter than the 1200 ms wait below, lets the access token expire
        // before the next call.
        TestBackend.server().setTokenLifetime(1);
        host.tap("btn_login").type("et_email", email).type("et_pw1", "pw").tap("btn_login");
        assertTrue(host.waitUntil(() -> host.top() instanceof TutorialActivity, 10000));

        host.waitFor(1200);
        final JSONObject[] user = new JSONObject[1];
        // This call starts with an expired token; the client refreshes it and the user info still
        // arrives.
        APIv1Client.getInstance(host.top()).getUserInfo(new BaseResultHandler(host.top()) {
            @Override
            public void onSuccess(JSONObject response) {
                user[0] = response;
            }

            @Override
            public void onFailure(JSONObject response) {
            }
        });
        assertTrue(host.waitUntil(() -> user[0] != null, 5000));
        assertEquals(email, user[0].optString("email"));
        // The backend log shows a refresh_token grant for this user.
        assertTrue(TestBackend.log.toString().contains("token grant refresh_token for " + email));

        // the server forgets the refresh token: the next call cannot refresh and goes to login
        host.waitFor(1200);
        // Overwriting the stored refresh token with one the server never issued makes the next
        // refresh fail; commit writes synchronously, so the call below reads the new value.
        RuntimeEnvironment.getApplication().getSharedPreferences("oauth", Context.MODE_PRIVATE)
                .edit().putString("refresh_token", "revoked").commit();
        APIv1Client.getInstance(host.top()).getUserInfo(new BaseResultHandler(host.top()) {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure(JSONObject response) {
            }
        });
        // A refused refresh sends the user back to the login activity, even though onFailure here
        // does nothing.
        assertTrue(host.waitUntil(() -> host.top() instanceof LoginActivity, 5000));
        // Puts the default lifetime back so that later tests get long-lived tokens.
        TestBackend.server().setTokenLifetime(3600);
    }
}
