/*
 * Drives the device screens against the test backend. The tests cover the showcases on the main
 * screen, the Wi-Fi set-up tutorial through BlinkupCompleteActivity to naming the new device, the
 * checks and timeout that send the user back to the Wi-Fi page, dropping a treat, and building a
 * Device from JSON. setUp registers a fresh user. Each test logs in only after adding the devices
 * it needs, so the main screen has them on start; a user with no device goes to the tutorial
 * instead.
 */
package com.ralnetro.icpooch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import com.drarevel.blinkup.BlinkupController;
import com.ralnetro.icpooch.api.Device;
import com.ralnetro.icpooch.tutorial.BlinkupCompleteActivity;
import com.ralnetro.icpooch.tutorial.TutorialActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private Host host;
    private String email;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        email = TestBackend.register(TestBackend.newEmail(), "pw");
        host = new Host();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private String addDevice(String nickname) throws Exception {
        return TestBackend.addDevice(email, nickname).getString("guid");
    }

    private void logIn() {
        TestBackend.logIn(host, email);
    }

    private Device shownDevice() {
        // The device the main screen currently shows, or null until one has loaded.
        return TestBackend.shownDevice(host);
    }

    @Test
    public void mainScreenShowsTheFirstDeviceWithItsShowcasesOnce() throws Exception {
        String guid = addDevice("Rex's feeder");
        addDevice("Second feeder");
        logIn();
        assertTrue(host.waitUntil(() -> shownDevice() != null, 5000));
        // Of the two devices, the first one added is shown.
        assertEquals(guid, shownDevice().getGUID());
        assertEquals("Rex's feeder", shownDevice().getNickname());

        // the first showcase explains the home button; its OK goes on to the next
        assertTrue(host.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.showcase_home_desc)));
        // Each showcase is dismissed with its OK button; after three OKs the call showcase is not
        // on screen.
        host.tap("OK");
        assertTrue(host.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.showcase_cookie_title)));
        host.tap("OK").tap("OK");
        String callTitle = RuntimeEnvironment.getApplication().getString(R.string.showcase_call_desc);
        assertFalse(host.screen().contains(callTitle));

        // not again on the next start (still logged in), but again on the help image
        host.shutdown();
        // A new launch with the user still logged in goes straight to the main screen with its
        // device.
        host = new Host().launch();
        assertTrue(host.waitUntil(() -> shownDevice() != null, 5000));
        assertFalse(host.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.showcase_home_desc)));
        // Tapping the help image brings the showcases back.
        host.tap("image_help");
        assertTrue(host.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.showcase_home_desc)));
    }

    @Test
    public void setUpFromTheWifiPageToTheNewDeviceOnTheMainScreen() throws Exception {
        logIn();
        assertTrue(host.waitUntil(() -> host.top() instanceof TutorialActivity, 5000));
        host.tap("btn_next");
        Phone.scanResults(host, "HomeNet", "Neighbour");
        // The two scanned networks take places 0 and 1, so "Other ..." is the third item.
        assertEquals("Other ...", host.find("spinner_network") instanceof android.widget.Spinner
                ? ((android.widget.Spinner) host.find("spinner_network")).getAdapter().getItem(2) : null);
        // a network that the scan did not find, typed under "Other ..."
        host.select("spinner_network", "Other ...").type("-", "Attic").tap("OK");
        // The name dialog closes on OK, and the typed name becomes the selected network.
        assertNull(host.dialog());
        assertEquals("Attic", ((android.widget.Spinner) host.find("spinner_network")).getSelectedItem());
        host.type("et_wifi_pw", "password1");
        // Four more Nexts reach the last page, whose button reads start_countdown.
        for (int page = 1; page < 5; page++) host.tap("btn_next");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.start_countdown),
                ((Button) host.find("btn_next")).getText().toString());

        host.tap("btn_next");
        // Starting the countdown leads to the completion activity, which shows the nickname field
        // once the device has reported.
        assertTrue(host.waitUntil(() -> host.top() instanceof BlinkupCompleteActivity, 15000));
        assertTrue(host.waitUntil(() -> host.top().findViewById(R.id.deviceNicknameEt) != null, 10000));
        // The typed network name reached the backend as the ssid.
        assertTrue(TestBackend.log.toString().contains("\"ssid\":\"Attic\""));

        host.type("deviceNicknameEt", "Kitchen feeder").tap("btn_save_nickname");
        assertTrue(host.waitUntil(() -> host.top() instanceof MainActivity && shownDevice() != null, 10000));
        // The saved nickname is the one the main screen shows for the new device.
        assertEquals("Kitchen feeder", shownDevice().getNickname());
    }

    @Test
    public void startCountdownWithNoNetworkChosenToastsAndGoesBackToTheWifiPage() {
        logIn();
        assertTrue(host.waitUntil(() -> host.top() instanceof TutorialActivity, 5000));
        // Five Nexts reach the countdown page without any network chosen.
        for (int page = 0; page < 5; page++) host.tap("btn_next");
        host.newToasts();
        host.tap("btn_next");
        // With no network chosen, Start toasts check_wifi_info and shows the Wi-Fi page again.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.check_wifi_info), host.newToasts().get(0));
        assertNotNull(host.find("spinner_network"));
        assertTrue(host.find("spinner_network").isShown());
        assertTrue(host.top() instanceof TutorialActivity);

        // "Other ..." with its name dialog cancelled is no network either
        Phone.scanResults(host, "HomeNet");
        // Cancelling the name dialog leaves no network selected.
        host.select("spinner_network", "Other ...").tap("Cancel");
        for (int page = 1; page < 5; page++) host.tap("btn_next");
        host.newToasts();
        host.tap("btn_next");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.check_wifi_info), host.newToasts().get(0));
        assertTrue(host.top() instanceof TutorialActivity);
    }

    @Test
    public void aTokenThatNoDeviceClaimsTimesOutWithAToastAndTheWifiPageComesBack() {
        logIn();
        assertTrue(host.waitUntil(() -> host.top() instanceof TutorialActivity, 5000));
        Activity tutorial = host.top();
        // the flash reaches no device that can join a network, so nothing claims the token
        BlinkupController.getInstance().setupDevice(tutorial, "", "", "YOUR_DRAREVEL_API_KEY", error -> { });
        assertTrue(host.waitUntil(() -> host.top() instanceof BlinkupCompleteActivity, 15000));
        host.newToasts();
        // After the timeout the app returns to the same tutorial activity instance.
        assertTrue(host.waitUntil(() -> host.top() == tutorial, 15000));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_timeout), host.newToasts().get(0));
        assertTrue(host.find("spinner_network").isShown());
    }

    @Test
    public void dropSendsTheTreatCountsDownAndComesBackEnabled() throws Exception {
        String guid = addDevice("Rex's feeder");
        logIn();
        assertTrue(host.waitUntil(() -> shownDevice() != null, 5000));
        Button drop = (Button) host.find("btn_drop");

        host.tap("btn_drop");
        // The drop button is disabled as soon as it is tapped.
        assertFalse(drop.isEnabled());
        // The backend log records one treat from this device, the first in all.
        assertTrue(host.waitUntil(() -> TestBackend.log.toString().contains("treat dropped by Rex's feeder: 1 in all"), 5000));
        // The button is enabled again within 6 seconds, with its drop_cookie label back.
        assertTrue(host.waitUntil(drop::isEnabled, 6000));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.drop_cookie), drop.getText().toString());
    }

    @Test
    public void deviceFromJsonNeedsAGuid() throws Exception {
        // fromJson returns null for null input and for JSON without a guid.
        assertNull(Device.fromJson(null));
        assertNull(Device.fromJson(new JSONObject("{\"nickname\":\"x\"}")));
        Device d = Device.fromJson(new JSONObject("{\"id\":\"7\",\"guid\":\"ab\",\"nickname\":\"Rex\",\"agent_url\":\"u\"}"));
        assertEquals("ab", d.getGUID());
        // The id is kept as the string given in the JSON.
        assertEquals("7", d.getID());
    }
}
