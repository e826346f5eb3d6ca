package com.ralnetro.icpooch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.elviria.core.media.elviRiaCamera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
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
     * Gives the phone its cameras (a back one and a front one) and a microphone that hears a
     * tone in real time, and lets the host run the camera while it waits.
     */
    public static void attach(final Host host) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long samples;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2, samples++) {
                    short value = (short) (3000 * Math.sin(2 * Math.PI * 440 * samples / 16000.0));
                    buffer.put(i, (byte) value);
                    buffer.put(i + 1, (byte) (value >> 8));
                }
                try {
                    Thread.sleep(size / 32);  // 16 kHz, 16-bit mono: 32 bytes a millisecond
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        host.onWait(new Runnable() {
            private final Set<SurfaceView> surfaces = new HashSet<>();
            private int frame;

            @Override
            public void run() {
                WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
                for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
                    if (view instanceof SurfaceView && surfaces.add((SurfaceView) view)) {
                        SurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
                        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                            callback.surfaceCreated(holder);
                            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1, 1);
                        }
                    }
                }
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
        Object instance = ReflectionHelpers.getStaticField(elviRiaCamera.class, "_instance");
        return instance == null ? null : ReflectionHelpers.<Camera>getField(instance, "_camera");
    }

    /** The Wi-Fi scan finds these networks. */
    public static void scanResults(Host host, String... ssids) {
        Application app = RuntimeEnvironment.getApplication();
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.settle();
    }

    /** The charger is plugged in or out. */
    public static void power(Host host, boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, connected ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        app.sendBroadcast(new Intent(connected ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        host.settle();
    }
}
