/*
 * Drives home mode end to end against a local test backend. setUp registers a user with one
 * device, logs a Host in and waits until the device is shown. Each test then works the screen
 * through the Host while counting the app's polls of the device's video endpoint in the backend's
 * request log. Calls are placed as another phone of the same user would place them, through the
 * backend's HTTP API, and the caller's presence in a room is played through the conference
 * endpoints. The Kindle test changes the reported manufacturer and feeds charger changes through
 * Phone, and the last test drives a SessionPoller directly.
 */
package com.ralnetro.icpooch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;

import com.mashape.unirest.http.Unirest;
import com.ralnetro.icpooch.api.APIv1Client;
import com.ralnetro.icpooch.conference.ElviriaActivity;
import com.ralnetro.icpooch.conference.SessionPoller;
import com.ralnetro.icpooch.conference.VideoSessionService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeModeTest {

    private Host host;
    private String email;
    private String guid;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        email = TestBackend.register(TestBackend.newEmail(), "pw");
        guid = TestBackend.addDevice(email, "Rex's feeder").getString("guid");
        host = new Host();
        TestBackend.logIn(host, email);
        // The tests start from the device's own screen, so setup fails if the logged-in app has
        // not shown the device within 5 s.
        assertTrue(host.waitUntil(() -> TestBackend.shownDevice(host) != null, 5000));
    }

    @After
    public void tearDown() {
        // Ends the activities and services the Host started, including the home-mode service if it
        // still runs.
        host.shutdown();
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Counts polls by splitting the whole request log on the poll line: a log holding it twice
     * splits into three pieces, giving 2. The -1 limit keeps trailing empty pieces, so a poll at
     * the very end of the log still counts.
     */
    private int polls() {
        return TestBackend.log.toString().split("GET /api/v1/device/" + guid + "/video.json", -1).length - 1;
    }

    /** The caller, another phone of the user, starts a call to the device. */
    private String callFromAnotherPhone() throws Exception {
        // Starts the call with the user's own bearer token and returns the conference room id that
        // the backend gives the call; the caller then joins or leaves that room.
        return Unirest.post(TestBackend.url() + "/api/v1/device/" + guid + "/video.json")
                .header("Authorization", "Bearer " + TestBackend.token(email, "pw"))
                .asJson().getBody().getObject().getString("elviria_conference_id");
    }

    /** The caller's side of the room, through the conference service. */
    private String room(String room, String action, String session) throws Exception {
        // Posts a join or leave for the given session to the room and returns the raw JSON body,
        // so callers can check it as text.
        return Unirest.post(TestBackend.url() + "/conference/" + room + "/" + action).field("session", session)
                .asJson().getBody().toString();
    }

    private String callerSession() throws Exception {
        // Logs in a separate conference user and returns its session, which plays the caller in
        // the room.
        return new JSONObject(Unirest.post(TestBackend.url() + "/conference/login").field("user", "caller")
                .asJson().getBody().toString()).getString("session");
    }

    @Test
    public void homeModeAnswersCallsLeavesThemAndPollsAgainUntilTurnedOff() throws Exception {
        // Turning home mode on flips the button's label, hides the call button and starts the
        // foreground service, whose notification names the device.
        host.tap("btn_home_mode");
        assertEquals(string(R.string.disable_home_mode), ((android.widget.Button) host.find("btn_home_mode")).getText());
        assertFalse(host.find("btn_call").isShown());
        VideoSessionService service = host.service(VideoSessionService.class);
        assertEquals("Rex's feeder", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

        // polling, with no session waiting: no join
        assertTrue(host.waitUntil(() -> polls() >= 2, 8000));
        assertFalse(host.top() instanceof ElviriaActivity);

        // a call that nobody joins is left after 30 s, and polling resumes
        callFromAnotherPhone();
        assertTrue(host.waitUntil(() -> host.top() instanceof ElviriaActivity, 8000));
        // While the app is in a call, the activity's button bar is hidden.
        assertFalse(host.find("button_bar").isShown());
        // Polls are counted while the call runs, so the check below needs a poll made after the
        // call was left.
        int pollsInCall = polls();
        // 40 s leaves a margin over the 30 s after which an unjoined call is left.
        assertTrue(host.waitUntil(() -> !(host.top() instanceof ElviriaActivity), 40000));
        assertTrue(host.waitUntil(() -> polls() > pollsInCall, 8000));

        // a call with the caller in the room stays past 30 s, and ends when the caller leaves
        String room = callFromAnotherPhone();
        String caller = callerSession();
        room(room, "join", caller);
        assertTrue(host.waitUntil(() -> host.top() instanceof ElviriaActivity, 8000));
        // 33 s is past the 30 s limit for an unjoined call, so the activity still being on top
        // shows that the joined caller keeps it open.
        host.waitFor(33000);
        assertTrue(host.top() instanceof ElviriaActivity);
        assertTrue(room(room, "join", caller).contains(","));   // the app is in the room too
        room(room, "leave", caller);
        assertTrue(host.waitUntil(() -> !(host.top() instanceof ElviriaActivity), 8000));
        int pollsAfter = polls();
        assertTrue(host.waitUntil(() -> polls() > pollsAfter, 8000));

        // Turning home mode off brings the call button back and stops the service; a 6 s wait with
        // no new poll in the log shows that polling stopped with it.
        host.tap("btn_home_mode");
        assertTrue(host.find("btn_call").isShown());
        assertNull(host.service(VideoSessionService.class));
        int pollsOff = polls();
        host.waitFor(6000);
        assertEquals(pollsOff, polls());
    }

    @Test
    public void homeModeOnAKindleWarnsWhenUnpluggedAndKeepsTheScreenOnWhilePowered() {
        // Amazon as the manufacturer takes the Kindle path; the screen-off timeout is 120 s, and
        // the charger is out before home mode starts.
        ShadowBuild.setManufacturer("Amazon");
        Phone.screenOffTimeout(120);
        Phone.power(host, false);
        host.tap("btn_home_mode");

        boolean timeoutWarning = false;
        // The timeout warning may sit behind another dialog, so every shown dialog is searched,
        // while the front one must be the Kindle message.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            timeoutWarning |= string(R.string.warning_screen_timeout).equals(
                    String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
        }
        assertTrue(timeoutWarning);
        assertEquals(string(R.string.dialog_message_kindle),
                String.valueOf(shadowOf((AlertDialog) host.dialog()).getMessage()));
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // While unplugged, the keep-screen-on flag is clear; it follows each charger change, set
        // on plugging in and cleared again on unplugging.
        assertEquals(0, host.top().getWindow().getAttributes().flags & keepOn);

        Phone.power(host, true);
        assertEquals(keepOn, host.top().getWindow().getAttributes().flags & keepOn);
        Phone.power(host, false);
        assertEquals(0, host.top().getWindow().getAttributes().flags & keepOn);
    }

    @Test
    public void aWaitCancelledWhileASessionRunsDoesNotResumeWhenTheConferenceEnds() throws Exception {
        // Drives a SessionPoller outside the service, to check that a cancel made while the wait
        // is paused wins over a later resume.
        final SessionPoller poller = new SessionPoller(APIv1Client.getInstance(host.top()));
        final java.util.List<String> found = new java.util.ArrayList<>();
        callFromAnotherPhone();
        poller.awaitSession(TestBackend.shownDevice(host), (device, id) -> {
            poller.pauseAwaitSession();   // as the service does while the conference runs
            found.add(id);
        });
        assertTrue(host.waitUntil(() -> !found.isEmpty(), 5000));
        poller.cancelAwaitSession();      // home mode turned off
        // Polls are counted after the cancel, so any poll that the resume made within the next
        // second would show up here.
        int before = polls();
        poller.resumeAwaitSession();      // the conference ends
        host.waitFor(1000);
        assertEquals(before, polls());
    }
}
