package com.ralnetro.icpooch.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.ralnetro.icpooch.Host;
import com.ralnetro.icpooch.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
        // Restarts the server that the second test stops, and resets the app's singletons for the
        // next test.
        TestBackend.start();
    }

    /** The state of the service's conference state machine. */
    public static String state(ElviriaService service) {
        try {
            // Works only while the service's scheduler is a StatefulTaskSchedulerImpl, whose
            // private mCurrentState is read next.
            Field scheduler = ElviriaService.class.getDeclaredField("mTaskScheduler");
            scheduler.setAccessible(true);
            Field current = StatefulTaskSchedulerImpl.class.getDeclaredField("mCurrentState");
            current.setAccessible(true);
            // Gives the state's name, such as "CONNECTED", or "null" if no state is set.
            return String.valueOf(current.get(scheduler.get(service)));
        } catch (ReflectiveOperationException e) {
            // Wrapped unchecked so the method can be called inside waitUntil lambdas.
            throw new IllegalStateException(e);
        }
    }

    private int receiverState() {
        // The answer is the enabled or disabled constant once the app has set one, and the default
        // constant before that.
        return app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, ConnectivityChangeBroadcaseReceiver.class));
    }

    @Test
    public void appStartAuthorizesAndLogsInTheSdkThroughElviriaService() {
        host.launch();
        assertTrue(host.waitUntil(() -> host.service(ElviriaService.class) != null
                && "DISCONNECTED".equals(state(host.service(ElviriaService.class))), 10000));
        String sdkLog = ShadowLog.getLogsForTag("elviRiaSdkNative").toString();
        // Passing the log as the message prints it in full when the check fails.
        assertTrue(sdkLog, sdkLog.contains("authorize: OK"));
        assertTrue(sdkLog, sdkLog.contains("login "));
        assertTrue(TestBackend.log.toString(), TestBackend.log.toString().contains("SDK authorized: app 1.0"));
    }

    @Test
    public void aFailedStartEnablesTheConnectivityReceiverWhichStartsItAgain() throws Exception {
        TestBackend.stop();
        host.launch();
        assertTrue(host.waitUntil(() -> receiverState() == PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 10000));
        // After the failed start the machine has not left its first state.
        assertEquals("UNINITALIZED", state(host.service(ElviriaService.class)));

        TestBackend.start();
        // Sends the broadcast the system would send on a connectivity change, which reaches the
        // receiver now that it is enabled.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.waitUntil(() -> "DISCONNECTED".equals(state(host.service(ElviriaService.class))), 10000));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
    }
}
