/*
 * Exercises APIv1Client calls and a few helpers against the test backend. It covers adding
 * minutes, storing stream statuses, a request failing with no server, the version lookup, the
 * one-second Timer, and the audio proxy, which passes init and uninit to the SDK only when the
 * state changes. setUp registers a user, logs in through LoginManager and adds one device, so each
 * call runs with a token and a device the backend knows. Answer collects the outcome of one call,
 * and await polls until either side is filled.
 */
package com.ralnetro.icpooch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;

import com.elviria.core.sdk_error;
import com.elviria.sdk.api.elviRiaClient;
import com.elviria.sdk.interfaces.AudioController;
import com.elviria.sdk.interfaces.elviRiaSdkResultListener;
import com.ralnetro.icpooch.api.APIv1Client;
import com.ralnetro.icpooch.api.AndroidQuery;
import com.ralnetro.icpooch.api.ApiResultHandler;
import com.ralnetro.icpooch.api.Device;
import com.ralnetro.icpooch.api.LoginManager;
import com.ralnetro.icpooch.api.VideoSession;
import com.ralnetro.icpooch.conference.AudioControllerProxy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiCallsTest {

    /**
     * Host is used here only for its waiting helpers.
     */
    private final Host host = new Host();
    private APIv1Client client;
    private Device device;

    /** Collects the answer of one call. */
    private static class Answer implements ApiResultHandler {
        JSONObject success, failure;
        public void invalidate() { }
        /**
         * isValid always answers true and invalidate does nothing, so the handler stays live for
         * the whole test.
         */
        public boolean isValid() { return true; }
        public void onSuccess(JSONObject result) { success = result; }
        public void onFailure(JSONObject error) { failure = error; }
        public void onAuthFailure() { }
        public void onAuthFailure(String error) { }
        /**
         * The answer counts as done as soon as either a success or a failure is set.
         */
        boolean done() { return success != null || failure != null; }
    }

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        String email = TestBackend.register(TestBackend.newEmail(), "pw");
        LoginManager.getInstance(RuntimeEnvironment.getApplication()).login(new LoginManager.LoginResponseHandler() {
            public void onLoginSuccess() { }
            // A failed login throws AssertionError from the handler and stops setUp.
            public void onLoginFailure(String error) { throw new AssertionError(error); }
        }, email, "pw");
        client = APIv1Client.getInstance(RuntimeEnvironment.getApplication());
        // The backend's JSON for the new device becomes the Device that the calls below send.
        device = Device.fromJson(TestBackend.addDevice(email, "Rex"));
    }

    private Answer await(Answer answer) {
        assertTrue(host.waitUntil(answer::done, 5000));
        return answer;
    }

    private static Device unknownDevice() throws Exception {
        // A guid that the backend has no device for.
        return Device.fromJson(new JSONObject("{\"guid\":\"nope\"}"));
    }

    @Test
    public void updateMinutesAddsTheMinutesToTheDeviceOrFailsForAnUnknownOne() throws Exception {
        Bundle data = new Bundle();
        // The minutes go into the Bundle under EXTRA_MINUTES, next to the device.
        data.putInt(Extras.EXTRA_MINUTES, 3);
        data.putSerializable(Extras.EXTRA_DEVICE, device);
        Answer first = new Answer();
        client.updateMinutes(first, data);
        assertEquals(3, await(first).success.getInt("minutes"));
        Answer second = new Answer();
        client.updateMinutes(second, data);
        // Sending the same 3 minutes again gives 6, so minutes add up rather than replace.
        assertEquals(6, await(second).success.getInt("minutes"));

        data.putSerializable(Extras.EXTRA_DEVICE, unknownDevice());
        Answer unknown = new Answer();
        client.updateMinutes(unknown, data);
        // An unknown device fails, and its error text is read with parseErrors.
        assertEquals("[Unknown device]", APIv1Client.parseErrors(await(unknown).failure).toString());
    }

    @Test
    public void updateStreamStatusStoresTheStatusAndItsTimeOrFailsForAnUnknownSession() throws Exception {
        Answer session = new Answer();
        // A session is started first because each status is stored against that session's
        // conference id.
        client.startVideoSession(session, device);
        VideoSession.Status status = new VideoSession.Status();
        status.conferenceId = await(session).success.getString(Extras.JSON_CONFERENCE_ID_KEY);
        status.status = "CONNECTED";
        status.message = "call started";
        Answer connected = new Answer();
        client.updateStreamStatus(connected, device, status);
        JSONObject stored = await(connected).success;
        assertEquals("CONNECTED", stored.getString("status"));
        assertEquals("call started", stored.getString("status_message"));
        // started_at is a four-digit year and date joined by dashes, a space, and a
        // colon-separated time.
        assertTrue(stored.getString("started_at").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        status.status = "ENDED";
        Answer ended = new Answer();
        client.updateStreamStatus(ended, device, status);
        // Changing the status to ENDED makes the answer carry ended_at.
        assertTrue(await(ended).success.has("ended_at"));

        status.conferenceId = "no-such-session";
        Answer unknown = new Answer();
        client.updateStreamStatus(unknown, device, status);
        assertEquals("[Unknown video session]", APIv1Client.parseErrors(await(unknown).failure).toString());
    }

    @Test
    public void aRequestThatGetsNoAnswerFailsOnTheMainThread() throws Exception {
        // With the server stopped, the request can only fail.
        TestBackend.stop();
        final Thread[] failedOn = new Thread[1];
        client.getDeviceList(new Answer() {
            @Override
            public void onFailure(JSONObject error) {
                failedOn[0] = Thread.currentThread();
            }
        });
        assertTrue(host.waitUntil(() -> failedOn[0] != null, 5000));
        // onFailure runs on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), failedOn[0]);
    }

    @Test
    public void getVersionInfoAnswersTheMarketVersion() {
        final String[] version = new String[1];
        new AndroidQuery().getVersionInfo(new AndroidQuery.Callback() {
            public void onGetVersionInfo(String result) { version[0] = result; }
            public boolean isCancelled() { return false; }
        });
        assertTrue(host.waitUntil(() -> version[0] != null, 5000));
        // getVersionInfo calls back with the version string, which is 2.5.0 here.
        assertEquals("2.5.0", version[0]);
    }

    @Test
    public void timerTicksEverySecondUntilStoppedAndResets() {
        final int[] updates = new int[1];
        Timer timer = new Timer(() -> updates[0]++);
        timer.start();
        // Idling the main looper for 3.5 s fires the one-second ticks at 1, 2 and 3 s; each tick
        // bumps the time and calls the update callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(3, timer.getTime());
        assertEquals(3, updates[0]);
        // getMinutes gives 1 after 3 seconds, so a partial minute rounds up.
        assertEquals(1, timer.getMinutes());
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // No tick fires after stop, so the time stays at 3 through the 5 idle seconds.
        assertEquals(3, timer.getTime());
        timer.reset();
        assertEquals(0, timer.getTime());
    }

    private static int audioStarts() {
        // Counts "audio started" lines under the native SDK's log tag, using the same
        // split-with-limit-minus-one count as the sign-in checks.
        return ShadowLog.getLogsForTag("elviRiaSdkNative").toString().split("audio started", -1).length - 1;
    }

    @Test
    public void audioControllerProxyInitsAndUninitsOnlyWhenTheStateChanges() throws Exception {
        elviRiaClient.setContext(RuntimeEnvironment.getApplication());
        AudioController sdkAudio = elviRiaClient.sharedInstance().getAVChat().getAudioController();
        // The proxy wraps the SDK's own audio controller.
        AudioControllerProxy proxy = new AudioControllerProxy(sdkAudio);

        List<sdk_error> results = new ArrayList<>();
        elviRiaSdkResultListener listener = result -> results.add(result.getResult());
        proxy.initAudio(listener);
        host.waitFor(200);
        // A second init while audio is already on is not passed on, so only one start is logged.
        proxy.initAudio(listener);
        host.waitFor(200);
        assertEquals(1, audioStarts());
        proxy.uninitAudio(listener);
        host.waitFor(200);
        // A second uninit is likewise not passed on, so only one stop is logged.
        proxy.uninitAudio(listener);
        host.waitFor(200);
        assertEquals(1, ShadowLog.getLogsForTag("elviRiaSdkNative").toString().split("audio stopped", -1).length - 1);
        // each caller hears how its call ended, whether or not it was passed on
        assertEquals("[OK, OK, OK, OK]", results.toString());

        // After unmuting through the proxy, both the proxy and the SDK controller report that
        // recording is not muted.
        proxy.setRecordMuted(false);
        assertFalse(proxy.isRecordMuted());
        assertFalse(sdkAudio.isRecordMuted());
    }
}
