/*
 * Stand-in for the work of the conference SDK's native library (libelviRiaSdk), which cannot
 * be had here. The C bridge in stubs/native hands each native method to the static method of
 * the same name here, its object (or class) first. Modules are created and attached as the
 * library would; authorization, login and rooms go to the stand-in server (the icpooch.base_url
 * setting); the SDK's listeners are called through the Impl classes' own private callbacks.
 */
package standin;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.elviria.core.ClientCore.AudioPlayer;
import com.elviria.core.ClientCore.AudioRecorder;
import com.elviria.core.ClientCore.JNIObject;
import com.elviria.core.media.elviRiaCamera;
import com.elviria.sdk.api.ui.VideoPanel;
import com.elviria.sdk.interfaces.Participant;
import com.elviria.sdk.interfaces.elviRiaSdkResultListener;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class SdkNative {

    static final String VERSION = "2.2.0.72";
    private static final int OK = 0, ERROR = 1;                 // sdk_error ordinals
    private static final int JOINED = 0, DISCONNECTED = 1;      // conference states of AVChatImpl
    private static final int LOG_INFO = 4;
    private static final int DEVICE_NOT_INITIALIZED = 3;
    private static final long ROOM_POLL_MILLIS = 300;

    private static final AtomicLong handles = new AtomicLong();
    private static final Handler mainLoop = new Handler(Looper.getMainLooper());
    private static Object logger;
    private static int logLevel = LOG_INFO;

    private static String user;            // the account's client id once logged in
    private static String session;         // its session on the conference service
    private static volatile String room;   // the room joined, or null
    private static final Map<String, Participant> participants = new HashMap<>();
    private static volatile boolean recordMuted = true, playbackMuted = true, transmitting;

    private SdkNative() {
    }

    static String serverUrl() {
        return System.getProperty("icpooch.base_url", "http://localhost:8090") + "/conference";
    }

    // ---- the client ----

    public static void client_create(Object client) {
        ((JNIObject) client).setNativeObj(handles.incrementAndGet());
        log("client created by the elviRia SDK stand-in " + VERSION);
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
        log("working directory " + dir);
    }

    public static void client_initLogger(Object cls, Object internalLogger) {
        logger = internalLogger;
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
                            .field("device", String.valueOf(name.invoke(null)))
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
            fetchRemoteFrames(roomName);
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

    private static AudioRecorder recorder;
    private static AudioPlayer player;

    /** Starts the SDK's recorder, whose channel sends to the room, and its player. */
    public static void audio_init(final Object controller, final Object listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = OK;
                try {
                    if (recorder == null) {
                        network = channel_create(null, "network");
                        bytesSent = 0;
                        recorder = new AudioRecorder();
                        player = new AudioPlayer();
                        channel_connect(null, recorder.getOutputNative(), network);
                        recorder.start();
                        player.start();
                    }
                    log("audio started");
                } catch (Exception e) {
                    log("audio failed: " + e.getMessage());
                    code = ERROR;
                }
                result(controller, listener, code);
            }
        }).start();
    }

    public static void audio_uninit(Object controller, Object listener) {
        if (recorder != null) {
            recorder.destroy();
            player.destroy();
            recorder = null;
            player = null;
            channels.remove(network);
        }
        log("audio stopped: " + bytesSent + " bytes sent");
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

    private static Object videoController;
    private static Object camera;                   // the elviRiaCamera while it is open
    private static int cameraIndex, cameraWidth, cameraHeight, cameraFps;
    private static volatile VideoPanel previewPanel;
    private static final Map<String, VideoPanel> remotePanels = new ConcurrentHashMap<>();
    private static final Set<String> remotes = ConcurrentHashMap.newKeySet();
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();
    private static long lastSent;

    /** Opens the camera that elviRiaCamera's configuration offers: the front one where there is one. */
    public static void video_openCamera(Object controller) throws Exception {
        videoController = controller;
        Class<?> cameraClass = elviRiaCamera.class;
        Method getConfiguration = cameraClass.getDeclaredMethod("getCameraConfiguration");
        getConfiguration.setAccessible(true);
        Object config = getConfiguration.invoke(null);
        int count = (Integer) call(config, "getCamerasCount", new Class<?>[0]);
        if (count == 0) {
            log("no camera");
            cameraState(elviRiaCamera.elviRiaCameraState.CameraClosed.ordinal(), DEVICE_NOT_INITIALIZED);
            return;
        }
        cameraIndex = 0;
        for (int i = count - 1; i >= 0; i--) {
            if ((Integer) call(config, "getCameraFacing", new Class<?>[] {int.class}, i) == Camera.CameraInfo.CAMERA_FACING_FRONT)
                cameraIndex = i;
        }
        // the largest preview size up to 640x480, else the smallest
        @SuppressWarnings("unchecked")
        List<Camera.Size> sizes = (List<Camera.Size>) call(config, "getSupportedPreviewSize", new Class<?>[] {int.class}, cameraIndex);
        Camera.Size chosen = null, smallest = null;
        for (Camera.Size size : sizes) {
            int area = size.width * size.height;
            if (area <= 640 * 480 && (chosen == null || area > chosen.width * chosen.height)) chosen = size;
            if (smallest == null || area < smallest.width * smallest.height) smallest = size;
        }
        if (chosen == null) chosen = smallest;
        // 15 fps where a range holds it, else the top of the first range
        Object ranges = call(config, "getSupportedPreviewFpsRange", new Class<?>[] {int.class}, cameraIndex);
        int rangeCount = (Integer) call(ranges, "getCount", new Class<?>[0]);
        cameraFps = 0;
        for (int i = 0; i < rangeCount; i++) {
            int min = (Integer) call(ranges, "getMinimim", new Class<?>[] {int.class}, i);
            int max = (Integer) call(ranges, "getMaximum", new Class<?>[] {int.class}, i);
            if (min <= 15000 && 15000 <= max) cameraFps = 15;
            else if (i == 0) cameraFps = max / 1000;
        }
        cameraWidth = chosen.width;
        cameraHeight = chosen.height;
        Constructor<?> constructor = cameraClass.getDeclaredConstructor(long.class);
        constructor.setAccessible(true);
        camera = constructor.newInstance(handles.incrementAndGet());
        log("camera " + cameraIndex + ": " + cameraWidth + "x" + cameraHeight + " at " + cameraFps + " fps");
        call(camera, "start", new Class<?>[] {int.class, int.class, int.class, int.class},
                cameraIndex, cameraWidth, cameraHeight, cameraFps);
    }

    public static void video_closeCamera(Object controller) throws Exception {
        Object open = camera;
        camera = null;
        if (open != null) call(open, "releaseCamera", new Class<?>[0]);
    }

    public static void camera_onHandleStateChanged(Object cam, int state, int error) throws Exception {
        cameraState(state, error);
    }

    public static void camera_onHandleError(Object cam, int code, String message) {
        log("camera error " + code + ": " + message);
    }

    public static int camera_getWidth(Object cam) {
        return cameraWidth;
    }

    public static int camera_getHeight(Object cam) {
        return cameraHeight;
    }

    public static int camera_getFps(Object cam) {
        return cameraFps;
    }

    /** A preview frame (NV21): each is shown, and sent while transmitting. */
    public static boolean camera_onHandleData(Object cam, byte[] data, int mirror, int deviceAngle, int videoAngle,
            int width, int height) throws Exception {
        VideoPanel preview = previewPanel;
        if (preview != null) {
            int w = width / 4, h = height / 4;
            preview.setFrame(grey(data, width, height, w, h), w, h);
        }
        final String inRoom = room;
        long now = System.currentTimeMillis();
        if (transmitting && inRoom != null && now - lastSent > 200) {
            lastSent = now;
            // Video reaches the room only as a 32x24 grey thumbnail, at most one every 200 ms,
            // posted over HTTP. Remote panels show those same thumbnails, unlike a conference
            // library, which carries the camera's full video.
            final int[] pixels = grey(data, width, height, 32, 24);
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    StringBuilder hex = new StringBuilder();
                    for (int p : pixels) hex.append(String.format("%02x", p & 0xff));
                    try {
                        Unirest.post(serverUrl() + "/" + inRoom + "/frame").field("session", String.valueOf(session))
                                .field("width", "32").field("height", "24").field("pixels", hex.toString()).asJson();
                    } catch (Exception e) {
                        log("frame not sent: " + e.getMessage());
                    }
                }
            });
        }
        return true;
    }

    /** The luma of an NV21 frame, scaled down, as opaque grey ARGB pixels. */
    private static int[] grey(byte[] nv21, int width, int height, int w, int h) {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int luma = nv21[(y * height / h) * width + x * width / w] & 0xff;
                argb[y * w + x] = 0xff000000 | luma << 16 | luma << 8 | luma;
            }
        }
        return argb;
    }

    /** Shows the latest frame that each bound participant sent. */
    private static void fetchRemoteFrames(String roomName) throws Exception {
        for (String id : remotes) {
            VideoPanel panel = remotePanels.get(id);
            if (panel == null) continue;
            HttpResponse<JsonNode> r = Unirest.get(serverUrl() + "/" + roomName + "/frame").field("user", id).asJson();
            if (r.getCode() != 200) continue;
            JSONObject frame = r.getBody().getObject();
            String hex = frame.getString("pixels");
            int[] argb = new int[hex.length() / 2];
            for (int i = 0; i < argb.length; i++) {
                int luma = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                argb[i] = 0xff000000 | luma << 16 | luma << 8 | luma;
            }
            panel.setFrame(argb, frame.getInt("width"), frame.getInt("height"));
        }
    }

    private static void cameraState(int state, int error) throws Exception {
        if (videoController != null)
            call(videoController, "onCameraStateChanged",
                    new Class<?>[] {int.class, String.class, int.class, int.class, int.class, int.class},
                    state, String.valueOf(cameraIndex), cameraWidth, cameraHeight, cameraFps, error);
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
        log("preview open");
    }

    public static void video_closePreview(Object controller) {
        log("preview closed");
    }

    public static void video_registerRemote(Object controller, String id) {
        remotes.add(id);
    }

    public static void video_unregisterRemote(Object controller, String id) {
        remotes.remove(id);
    }

    public static void video_bindRender(Object controller, String id, Object panel) {
        if (id == null) previewPanel = (VideoPanel) panel;
        else remotePanels.put(id, (VideoPanel) panel);
    }

    public static void video_unbindRender(Object controller, String id) {
        if (id == null) previewPanel = null;
        else remotePanels.remove(id);
    }

    public static int[] video_availableResolutions(Object controller) {
        return new int[] {0, 1};
    }

    // ---- audio channels and buffers ----

    private static final Map<Long, byte[]> buffers = new ConcurrentHashMap<>();
    private static final Map<Long, Channel> channels = new ConcurrentHashMap<>();
    private static long network;           // the channel that sends to the room
    private static long bytesSent;

    private static final class Channel {
        final String name;
        volatile Channel to;
        final Queue<byte[]> queue = new ConcurrentLinkedQueue<>();

        Channel(String name) {
            this.name = name;
        }
    }

    public static long channel_create(Object cls, String name) {
        long handle = handles.incrementAndGet();
        channels.put(handle, new Channel(name));
        return handle;
    }

    public static void channel_destroy(Object cls, long channel) {
        channels.remove(channel);
    }

    public static String channel_getName(Object cls, long channel) {
        Channel c = channels.get(channel);
        return c == null ? null : c.name;
    }

    public static void channel_connect(Object cls, long from, long to) {
        channels.get(from).to = channels.get(to);
    }

    /** Data delivered to a channel goes on to the channel it is connected to; the room gets it unless muted. */
    public static void channel_deliverData(Object channelPtr, long channel, long buffer) {
        Channel c = channels.get(channel);
        Channel to = c == null ? null : c.to;
        byte[] data = buffers.get(buffer);
        if (to == null || data == null) return;
        if (to == channels.get(network)) {
            // Audio bound for the room is only counted into bytesSent here and never leaves the
            // device, unlike a conference library, which streams it to the other participants.
            if (!recordMuted) bytesSent += data.length;
        } else if (to.queue.size() < 50) {
            to.queue.add(data.clone());
        }
    }

    /** The next data for a channel, or silence. */
    public static long channel_requestData(Object channelPtr, long channel, long request) {
        Channel c = channels.get(channel);
        byte[] next = c == null ? null : c.queue.poll();
        if (next == null || playbackMuted) next = new byte[buffer_size(null, request)];
        long handle = handles.incrementAndGet();
        buffers.put(handle, next);
        return handle;
    }

    public static long buffer_create(Object cls, int type, int size) {
        long handle = handles.incrementAndGet();
        buffers.put(handle, new byte[size]);
        return handle;
    }

    public static void buffer_destroy(Object bufferPtr, long buffer) {
        buffers.remove(buffer);
    }

    public static long buffer_write(Object cls, long buffer, ByteBuffer from, int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = from.get(i);
        buffers.put(buffer, data);
        return size;
    }

    public static void buffer_copyData(Object bufferPtr, long buffer, ByteBuffer to) {
        byte[] data = buffers.get(buffer);
        for (int i = 0; data != null && i < data.length && i < to.capacity(); i++) to.put(i, data[i]);
    }

    public static int buffer_size(Object bufferPtr, long buffer) {
        byte[] data = buffers.get(buffer);
        return data == null ? 0 : data.length;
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
