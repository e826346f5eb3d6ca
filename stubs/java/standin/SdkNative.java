/*
 * Stand-in for the work of the conference SDK's native library (libelviRiaSdk), which cannot
 * be had here. The C bridge in stubs/native hands each native method to the static method of
 * the same name here, its object (or class) first. Modules are created and attached as the
 * library would; authorization, login and rooms go to the stand-in server (the icpooch.base_url
 * setting); the SDK's listeners are called through the Impl classes' own private callbacks.
 */
package standin;

import android.os.Handler;
import android.os.Looper;

import com.elviria.core.ClientCore.JNIObject;
import com.elviria.core.media.elviRiaCamera;
import com.elviria.sdk.interfaces.Participant;
import com.elviria.sdk.interfaces.elviRiaSdkResultListener;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;

import org.json.JSONArray;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class SdkNative {

    static final String VERSION = "2.2.0.72";
    private static final int OK = 0, ERROR = 1;                 // sdk_error ordinals
    private static final int JOINED = 0, DISCONNECTED = 1;      // conference states of AVChatImpl
    private static final int LOG_INFO = 4;
    private static final long ROOM_POLL_MILLIS = 300;

    private static final AtomicLong handles = new AtomicLong();
    private static final Handler mainLoop = new Handler(Looper.getMainLooper());
    private static Object logger;
    private static int logLevel = LOG_INFO;
    private static String workingDir;

    private static String user;            // the account's client id once logged in
    private static String session;         // its session on the conference service
    private static volatile String room;   // the room joined, or null
    private static final Map<String, Participant> participants = new HashMap<>();
    private static boolean recordMuted = true, playbackMuted = true, transmitting;

    private SdkNative() {
    }

    static String serverUrl() {
        return System.getProperty("icpooch.base_url", "http://localhost:8090") + "/conference";
    }

    // ---- the client ----

    public static void client_create(Object client) {
        ((JNIObject) client).setNativeObj(handles.incrementAndGet());
        log("client created");
    }

    public static int client_createService(Object client, String path) {
        try {
            ClassLoader loader = client.getClass().getClassLoader();
            Object module = create(loader, path.replace('/', '.'));
            if (path.endsWith("/AVChatImpl")) {
                for (String controller : new String[] {"AudioControllerImpl", "VideoControllerImpl"}) {
                    call(module, "attachController", new Class<?>[] {Object.class},
                            create(loader, "com.elviria.sdk.api." + controller));
                }
            }
            call(client, "attach", new Class<?>[] {Object.class}, module);
            log("service created: " + path);
            return OK;
        } catch (Exception e) {
            log("service " + path + " failed: " + e);
            return ERROR;
        }
    }

    public static int client_release(Object client) {
        return OK;
    }

    public static void client_setWorkingDir(Object cls, String dir) {
        workingDir = dir;
    }

    public static void client_initLogger(Object cls, Object internalLogger) {
        logger = internalLogger;
        log("elviRia SDK stand-in " + VERSION);
    }

    public static void client_setLogLevel(Object cls, int level) {
        logLevel = level;
    }

    public static String client_getSdkVersion(Object cls) {
        return VERSION;
    }

    public static int client_authorize(final Object client, final String token, final String appVersion,
            final Object listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = ERROR;
                try {
                    Method name = Class.forName("com.elviria.sdk.api.DeviceDetector", true,
                            client.getClass().getClassLoader()).getDeclaredMethod("name");
                    name.setAccessible(true);
                    HttpResponse<JsonNode> r = Unirest.post(serverUrl() + "/authorize")
                            .field("app_token", token)
                            .field("app_version", appVersion)
                            .field("device", name.invoke(null) + ", " + workingDir)
                            .asJson();
                    code = r.getCode() == 200 ? OK : ERROR;
                } catch (Exception e) {
                    log("authorize failed: " + e);
                }
                log("authorize: " + (code == OK ? "OK" : "refused"));
                result(client, listener, code);
            }
        }).start();
        return OK;
    }

    // ---- the account ----

    public static void account_login(final Object account, final String clientId, final Object listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = ERROR;
                try {
                    HttpResponse<JsonNode> r = Unirest.post(serverUrl() + "/login").field("user", clientId).asJson();
                    if (r.getCode() == 200) {
                        user = clientId;
                        session = r.getBody().getObject().getString("session");
                        code = OK;
                    }
                } catch (Exception e) {
                    log("login failed: " + e);
                }
                log("login " + clientId + ": " + (code == OK ? "OK" : "refused"));
                result(account, listener, code);
            }
        }).start();
    }

    public static void account_logout(Object account) {
        user = null;
        session = null;
    }

    public static String account_getID(Object account) {
        return user;
    }

    // ---- the conference ----

    public static void avchat_join(final Object chat, final String roomName, String confName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpResponse<JsonNode> r = Unirest.post(serverUrl() + "/" + roomName + "/join")
                            .field("session", String.valueOf(session)).asJson();
                    if (r.getCode() != 200) {
                        throw new IllegalStateException(r.getBody().getObject().optJSONArray("errors").optString(0));
                    }
                    room = roomName;
                    log(user + " joined room " + roomName);
                    stateChanged(chat, JOINED, OK);
                    watchRoom(chat, roomName);
                } catch (Exception e) {
                    log("join " + roomName + " failed: " + e.getMessage());
                    stateChanged(chat, DISCONNECTED, ERROR);
                }
            }
        }).start();
    }

    public static void avchat_leave(final Object chat) {
        final String left = room;
        room = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Unirest.post(serverUrl() + "/" + left + "/leave").field("session", String.valueOf(session)).asJson();
                } catch (Exception e) {
                    log("leave " + left + " failed: " + e.getMessage());
                }
                log(user + " left room " + left);
                stateChanged(chat, DISCONNECTED, OK);
            }
        }).start();
    }

    /** Reports who joins and leaves the room until this client leaves it. */
    private static void watchRoom(Object chat, String roomName) throws Exception {
        Set<String> present = new LinkedHashSet<>();
        while (roomName.equals(room)) {
            HttpResponse<JsonNode> r = Unirest.get(serverUrl() + "/" + roomName).asJson();
            JSONArray list = r.getBody().getObject().optJSONArray("participants");
            Set<String> now = new LinkedHashSet<>();
            for (int i = 0; list != null && i < list.length(); i++) {
                if (!list.getString(i).equals(user)) now.add(list.getString(i));
            }
            if (!roomName.equals(room)) break;
            for (String id : now) {
                if (!present.contains(id))
                    call(chat, "onParticipantJoined", new Class<?>[] {Participant.class, String.class}, participant(id), "");
            }
            for (String id : present) {
                if (!now.contains(id))
                    call(chat, "onParticipantLeft", new Class<?>[] {Participant.class}, participant(id));
            }
            present = now;
            Thread.sleep(ROOM_POLL_MILLIS);
        }
    }

    private static synchronized Participant participant(final String id) {
        Participant p = participants.get(id);
        if (p == null) {
            p = new Participant() {
                @Override
                public String getID() {
                    return id;
                }

                @Override
                public String toString() {
                    return "Participant " + id;
                }
            };
            participants.put(id, p);
        }
        return p;
    }

    private static void stateChanged(Object chat, int state, int error) {
        try {
            call(chat, "onConferenceStateChanged", new Class<?>[] {int.class, int.class}, state, error);
        } catch (Exception e) {
            log("conference state: " + e);
        }
    }

    // ---- audio ----

    public static void audio_init(Object controller, Object listener) {
        log("audio started");
        result(controller, listener, OK);
    }

    public static void audio_uninit(Object controller, Object listener) {
        log("audio stopped");
        result(controller, listener, OK);
    }

    public static boolean audio_isPlaybackMuted(Object controller) {
        return playbackMuted;
    }

    public static boolean audio_isRecordMuted(Object controller) {
        return recordMuted;
    }

    public static void audio_setRecordMuted(Object controller, boolean muted) throws Exception {
        recordMuted = muted;
        call(controller, "onMicrophoneStateChange", new Class<?>[] {boolean.class, int.class}, !muted, OK);
    }

    public static void audio_setPlaybackMuted(Object controller, boolean muted) throws Exception {
        playbackMuted = muted;
        call(controller, "onSpeakerStateChange", new Class<?>[] {boolean.class, int.class}, !muted, OK);
    }

    // ---- video ----

    public static void video_openCamera(Object controller) throws Exception {
        cameraState(controller, elviRiaCamera.elviRiaCameraState.CameraOpened);
    }

    public static void video_closeCamera(Object controller) throws Exception {
        cameraState(controller, elviRiaCamera.elviRiaCameraState.CameraClosed);
    }

    private static void cameraState(Object controller, elviRiaCamera.elviRiaCameraState state) throws Exception {
        call(controller, "onCameraStateChanged",
                new Class<?>[] {int.class, String.class, int.class, int.class, int.class, int.class},
                state.ordinal(), "0", 640, 480, 15, OK);
    }

    public static void video_startTransmit(Object controller) {
        transmitting = true;
    }

    public static void video_stopTransmit(Object controller) {
        transmitting = false;
    }

    public static boolean video_isTransmited(Object controller) {
        return transmitting;
    }

    public static void video_openPreview(Object controller) {
    }

    public static void video_closePreview(Object controller) {
    }

    public static void video_registerRemote(Object controller, String id) {
    }

    public static void video_unregisterRemote(Object controller, String id) {
    }

    public static void video_bindRender(Object controller, String id, Object panel) {
    }

    public static void video_unbindRender(Object controller, String id) {
    }

    public static int[] video_availableResolutions(Object controller) {
        return new int[] {0, 1};
    }

    public static void destroy(Object module, long handle) {
    }

    // ---- helpers ----

    private static void log(String message) {
        if (logger == null || logLevel < LOG_INFO) return;
        try {
            logger.getClass().getMethod("OnLog", int.class, String.class, String.class)
                    .invoke(logger, LOG_INFO, "elviRiaSdkNative", message);
        } catch (Exception ignored) {
        }
    }

    /** Hands an elviRiaSdkResultImpl with the code to the listener on the main loop. */
    private static void result(final Object module, final Object listener, final int code) {
        mainLoop.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Constructor<?> c = Class.forName("com.elviria.sdk.api.elviRiaSdkResultImpl", true,
                            module.getClass().getClassLoader()).getDeclaredConstructor(int.class);
                    c.setAccessible(true);
                    ((elviRiaSdkResultListener) listener).onResult(
                            (com.elviria.sdk.interfaces.elviRiaSdkResult) c.newInstance(code));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    private static Object create(ClassLoader loader, String className) throws Exception {
        Constructor<?> c = Class.forName(className, true, loader).getDeclaredConstructor();
        c.setAccessible(true);
        JNIObject module = (JNIObject) c.newInstance();
        module.setNativeObj(handles.incrementAndGet());
        return module;
    }

    static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m.invoke(target, args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }
}
