/*
 * Plays the phone's hardware and system state for Robolectric tests. attach fills in cameras, a
 * microphone, the screen-off timeout, a display-settings screen and an unplugged battery, and it
 * registers a hook that the Host runs on each step of its waits. That hook gives new SurfaceViews
 * their surface callbacks and feeds a moving frame to the camera that the SDK has open, which
 * openCamera finds. The other methods change Wi-Fi scan results, connectivity, the timeout and
 * charging by setting the shadowed state and broadcasting as the system would. scanResults,
 * network and power then settle the Host, so the app's reaction runs before the test checks it.
 */
package com.ralnetro.icpooch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Settings;

import com.elviria.core.media.elviRiaCamera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import java.util.ArrayList;
import java.util.List;

/** The phone's hardware, as the host reports it to the app. */
public class Phone {

    /**
     * Gives the phone its cameras (a back one and a front one), a microphone that hears a
     * tone in real time, Android's default screen-off timeout of one minute and its display
     * settings' screen, and lets the host run the camera while it waits.
     */
    public static void attach(final Host host) {
        screenOffTimeout(60);
        // Registering a resolver for the display-settings intent lets the app find a screen for
        // it; the Host brings up such an intent, which names no component, as its PhoneScreen.
        ResolveInfo displaySettings = new ResolveInfo();
        displaySettings.activityInfo = new ActivityInfo();
        displaySettings.activityInfo.packageName = "com.android.settings";
        displaySettings.activityInfo.name = "com.android.settings.DisplaySettings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_DISPLAY_SETTINGS), displaySettings);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // a phone always knows its battery: unplugged until the charger goes in
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // The microphone yields a 440 Hz sine at amplitude 3000, sampled at 16 kHz as 16-bit
        // little-endian mono, with each sample's low byte first.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads, so the tone continues without a jump from one buffer to
            // the next.
            private long samples;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // Writes whole samples only; an odd last byte of the request is left as it was.
                for (int i = 0; i + 1 < size; i += 2, samples++) {
                    short value = (short) (3000 * Math.sin(2 * Math.PI * 440 * samples / 16000.0));
                    buffer.put(i, (byte) value);
                    buffer.put(i + 1, (byte) (value >> 8));
                }
                try {
                    // A read blocks for the length of its audio, so 3200 bytes sleep 100 ms and
                    // the tone arrives in real time; an interrupt ends the read with 0 bytes.
                    Thread.sleep(size / 32);  // 16 kHz, 16-bit mono: 32 bytes a millisecond
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        host.onWait(new Runnable() {
            // Remembers the surfaces already set up, so each SurfaceView gets surfaceCreated and
            // surfaceChanged once, although the hook runs on every step of a wait.
            private final Set<SurfaceView> surfaces = new HashSet<>();
            private int frame;

            @Override
            public void run() {
                WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
                for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
                    if (view instanceof SurfaceView && surfaces.add((SurfaceView) view)) {
                        SurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
                        // Iterates over a copy, so a callback that adds or removes callbacks while
                        // it is called does not disturb the loop.
                        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                            callback.surfaceCreated(holder);
                            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1, 1);
                        }
                    }
                }
                // While the SDK's camera previews, each wait step delivers one NV21 frame. At
                // 640x480 that is 460800 bytes; the first 307200 form a luma plane whose value
                // rises along each row and shifts by 8 per frame, so consecutive frames differ,
                // and the chroma bytes stay zero.
                Camera camera = openCamera();
                if (camera != null && shadowOf(camera).isPreviewing()) {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    byte[] nv21 = new byte[size.width * size.height * 3 / 2];
                    frame++;
                    for (int i = 0; i < size.width * size.height; i++) nv21[i] = (byte) (i % size.width + frame * 8);
                    shadowOf(camera).invokePreviewCallback(nv21);
                }
            }
        });
    }

    /** The camera that the SDK has open, if any. */
    static Camera openCamera() {
        // Reads the SDK's camera singleton and its camera field through reflection; the result is
        // null when no instance exists.
        Object instance = ReflectionHelpers.getStaticField(elviRiaCamera.class, "_instance");
        return instance == null ? null : ReflectionHelpers.<Camera>getField(instance, "_camera");
    }

    /** The Wi-Fi scan finds these networks. */
    public static void scanResults(Host host, String... ssids) {
        Application app = RuntimeEnvironment.getApplication();
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // Only the SSID is set on each result; the broadcast tells the app that fresh results
            // are ready, and settling runs its reply.
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.settle();
    }

    /** The display settings' screen-off timeout. */
    public static void screenOffTimeout(int seconds) {
        // The setting is kept in milliseconds, so 60 becomes 60000.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, seconds * 1000);
    }

    /**
     * The phone's network comes up or goes down: it tells the receivers of connectivity changes
     * that are enabled, as a phone does (Robolectric would tell the disabled ones of the manifest too).
     */
    public static void network(Host host, boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        // Connected sets an active Wi-Fi network and disconnected leaves none; the broadcast's
        // no-connectivity extra says the same.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
        PackageManager pm = app.getPackageManager();
        // A receiver counts as enabled when it is set enabled, or left at its default while the
        // manifest enables it. A receiver at its default that the package manager does not know is
        // treated as enabled.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(change)) {
            ComponentName component = new ComponentName(app, receiver.getClass());
            int state = pm.getComponentEnabledSetting(component);
            boolean enabled = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            try {
                enabled |= state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                        && pm.getReceiverInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS).enabled;
            } catch (PackageManager.NameNotFoundException registeredByTheApp) {
                enabled = true;
            }
            if (enabled) receiver.onReceive(app, change);
        }
        host.settle();
    }

    /** The charger is plugged in or out. */
    public static void power(Host host, boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        // The sticky battery broadcast keeps the current plug state for receivers registered
        // later, and the connected or disconnected broadcast announces the change itself.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, connected ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        app.sendBroadcast(new Intent(connected ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        host.settle();
    }
}
