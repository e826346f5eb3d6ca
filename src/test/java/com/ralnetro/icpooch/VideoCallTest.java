package com.ralnetro.icpooch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.ImageButton;

import com.elviria.sdk.api.ui.VideoPanel;
import com.mashape.unirest.http.Unirest;
import com.ralnetro.icpooch.conference.ElviriaActivity;
import com.ralnetro.icpooch.conference.ElviriaService;
import com.ralnetro.icpooch.conference.Events;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        String email = TestBackend.register(TestBackend.newEmail(), "pw");
        TestBackend.addDevice(email, "Rex's feeder");
        host = new Host();
        Phone.attach(host);
        TestBackend.logIn(host, email);
        assertTrue(host.waitUntil(() -> TestBackend.shownDevice(host) != null, 5000));
        // DISCONNECTED is the state SdkStartTest expects once the SDK has authorized and logged
        // in, so each test starts with the SDK up and no conference.
        assertTrue(host.waitUntil(() -> "DISCONNECTED".equals(state()), 5000));
        // Registered only after setup, so the events list holds only what the test body causes.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        host.shutdown();
        // Starting the backend again resets the app's singletons and brings the server back up
        // after a test that stopped it, as the first test does.
        TestBackend.start();
    }

    @Subscribe
    public void onLeft(Events.LeftConference event) {
        // The tests only check whether this list is empty, not which conference the events name.
        events.add(event);
    }

    private String state() {
        return com.ralnetro.icpooch.conference.SdkStartTest.state(host.service(ElviriaService.class));
    }

    private static String lastConference() {
        // Scans the whole server log and keeps the last match, so the answer is the most recently
        // logged conference. For example, a log naming "r1" and then "r2" gives "r2"; a log with
        // no match gives null.
        Matcher m = Pattern.compile("\"elviria_conference_id\":\"([^\"]+)\"").matcher(TestBackend.log.toString());
        String id = null;
        while (m.find()) id = m.group(1);
        return id;
    }

    /** The other party, a client of the conference service. */
    private static String caller(String room, String action, String session, String... frame) throws Exception {
        // The frame argument is optional, so one helper serves join and leave (empty pixels) as
        // well as frame, which sends a pixel string for a 2 by 1 image.
        return Unirest.post(TestBackend.url() + "/conference/" + room + "/" + action).field("session", session)
                .field("width", "2").field("height", "1").field("pixels", frame.length > 0 ? frame[0] : "")
                .asJson().getBody().toString();
    }

    private static int icon(View button) {
        // Compares icons by the drawable resource the button's image was created from, so the
        // checks below match R.drawable ids rather than bitmaps.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void callShowsPreviewAndTheOtherPartyMutesDropsAndHangsUpTwice() throws Exception {
        host.tap("btn_call");
        // The tap starts ElviriaActivity at once. The first shown dialog must carry the connecting
        // title, and that dialog going away marks the connection.
        assertTrue(host.top() instanceof ElviriaActivity);
        assertEquals(app.getString(R.string.dialog_connecting_title),
                String.valueOf(shadowOf((android.app.AlertDialog) ShadowDialog.getShownDialogs().get(0)).getTitle()));
        assertTrue(host.waitUntil(() -> host.dialog() == null, 10000));
        assertEquals("CONNECTED", state());

        // the camera opens, sends, and shows the own preview
        assertTrue(host.waitUntil(() -> host.find("container_video_preview").isShown()
                && ((VideoPanel) host.find("video_preview")).getFrame() != null, 10000));
        assertNotNull(Phone.openCamera());
        // the front camera (mounted at 270 degrees) shows upright and mirrored
        assertEquals(90, shadowOf(Phone.openCamera()).getDisplayOrientation());

        // the other party joins and its video shows
        String room = lastConference();
        // The other party first logs in to the conference service for a session id; join, frame
        // and leave all need it.
        String session = new JSONObject(Unirest.post(TestBackend.url() + "/conference/login")
                .field("user", "caller").asJson().getBody().toString()).getString("session");
        caller(room, "join", session);
        caller(room, "frame", session, "40c0");
        VideoPanel participant = (VideoPanel) host.find("video_participant");
        assertTrue(host.waitUntil(() -> participant.isShown() && participant.getFrame() != null, 5000));
        assertFalse(host.find("tv_message").isShown());

        // audio started unmuted; the buttons mute, and their icons follow
        assertTrue(host.waitUntil(() -> icon(host.find("btn_mic_mute")) == R.drawable.ic_action_mic, 5000));
        host.tap("btn_mic_mute").waitFor(100);
        assertEquals(R.drawable.ic_action_mic_muted, icon(host.find("btn_mic_mute")));
        assertEquals(R.drawable.ic_action_volume_on, icon(host.find("btn_sound_mute")));
        host.tap("btn_sound_mute").waitFor(100);
        assertEquals(R.drawable.ic_action_volume_muted, icon(host.find("btn_sound_mute")));

        // Called once and its answer dropped, so the wait below sees only toasts that come after
        // the drop-cookie tap.
        host.newToasts();
        host.tap("btn_drop_cookie");
        assertTrue(host.waitUntil(() -> host.newToasts().contains(app.getString(R.string.cookie_dropped)), 5000));

        // the other party leaves: its panel hides and the call ends
        caller(room, "leave", session);
        assertTrue(host.waitUntil(() -> !(host.top() instanceof ElviriaActivity), 5000));
        // The panel found before the other party left is still the one checked, so this proves
        // that very view was hidden.
        assertFalse(participant.isShown());
        assertTrue(host.waitUntil(() -> "DISCONNECTED".equals(state()) && Phone.openCamera() == null, 5000));
        assertTrue(String.valueOf(org.robolectric.shadows.ShadowLog.getLogsForTag("elviRiaSdkNative")).contains("audio stopped"));

        // a second call, ended with the hang-up button
        host.tap("btn_call");
        assertTrue(host.waitUntil(() -> "CONNECTED".equals(state()) && host.dialog() == null, 10000));
        host.tap("btn_hang_up");
        // The hang-up closes the activity at once, while the state and camera follow later, hence
        // the wait on the next line.
        assertFalse(host.top() instanceof ElviriaActivity);
        assertTrue(host.waitUntil(() -> "DISCONNECTED".equals(state()) && Phone.openCamera() == null, 5000));

        // with no backend, the session request fails with a toast
        TestBackend.stop();
        host.newToasts();
        host.tap("btn_call");
        assertTrue(host.waitUntil(() -> host.newToasts().contains(app.getString(R.string.error_network_connection)), 10000));
    }

    @Test
    public void aRefusedJoinEndsTheConferenceThroughDisconnecting() throws Exception {
        TestBackend.stop();   // the conference service forgets the SDK's session
        // Starting again also clears the app's and SDK's singletons, while the new server knows no
        // session.
        TestBackend.start();
        app.startService(ElviriaService.intentToJoinConference(app, "room-1", false));
        // A refused join must still post LeftConference and return to DISCONNECTED, and must leave
        // no camera open.
        assertTrue(host.waitUntil(() -> !events.isEmpty() && "DISCONNECTED".equals(state()), 5000));
        assertNull(Phone.openCamera());
    }

    @Test
    public void aLeaveAskedBeforeTheJoinCompletesRunsOnceConnected() throws Exception {
        ElviriaService service = host.service(ElviriaService.class);
        // Calling onStartCommand directly, with start ids 2 and 3, hands over both intents back to
        // back on the test thread, before the join can finish.
        service.onStartCommand(ElviriaService.intentToJoinConference(app, "room-2", false), 0, 2);
        service.onStartCommand(ElviriaService.intentToLeaveConference(app), 0, 3);
        // Still CONNECTING right after the leave intent shows that the leave was held back rather
        // than run at once.
        assertEquals("CONNECTING", state());
        assertTrue(host.waitUntil(() -> !events.isEmpty() && "DISCONNECTED".equals(state()), 5000));
        // An empty participant list afterwards shows the held-back leave did run once the join had
        // completed.
        assertTrue(new JSONObject(Unirest.get(TestBackend.url() + "/conference/room-2").asJson().getBody().toString())
                .getJSONArray("participants").length() == 0);
    }
}
