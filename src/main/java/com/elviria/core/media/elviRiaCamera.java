/*
 * Captures preview frames from an android.hardware.Camera and hands each one to native code,
 * mirroring the camera lifecycle in a state monitor and reporting every state change and error
 * through native callbacks. The native side constructs the object with a handle, and start records
 * the camera index, size and frame rate and creates a preview surface controller. When
 * previewSurfaceChanged is called, create_and_start_camera opens the camera, picks a preview size,
 * queues callback buffers, sets orientation and starts the preview. Pausing, resuming and surface
 * destruction release the camera into CameraPaused and reopen it on the remembered holder, while
 * stop and releaseCamera tear everything down. The static _instance lets the static hooks reach
 * the current object, and m_camera_operation_lock together with synchronized serializes opening
 * and closing.
 */
package com.elviria.core.media;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.elviria.core.ClientCore.JNIObject;
import com.elviria.core.Utils.LogSdk;
import com.elviria.core.sdk_error;
import com.elviria.sdk.api.elviRiaClient;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class elviRiaCamera extends JNIObject implements Camera.PreviewCallback
{

    /**
     * The ordinals of these constants are passed to native onHandleStateChanged, so reordering or
     * inserting constants changes the numbers native code receives.
     */
    public enum elviRiaCameraState
    {
        CameraNotCreated,
        CameraOpening,
        CameraOpened,
        CameraClosing,
        CameraClosed,
        CameraRestarting,
        CameraPaused
    };

    private static final String         TAG = "elviRiaCamera";

    /**
     * Static, so it is shared by every instance; getCameraConfiguration creates it lazily and
     * releaseCamera clears it.
     */
    static private                                 elviRiaCameraConfig        configuration = null;
    /**
     * The most recently constructed object; the static hooks onPaused, onResumed and
     * updateOrientation reach the camera only through it. stop and releaseCamera set it to null,
     * after which those hooks do nothing.
     */
    static                 private                 elviRiaCamera              _instance     = null;
    /**
     * start refuses to run while this is null, and updateCameraOrientation reads the window
     * rotation through it.
     */
    static                 private                 Context                  _context      = null;

    /**
     * When true, onPreviewFrame appends every raw frame to _dump_file and stop flushes and closes
     * that file.
     */
    private                                boolean                  _dump                         = false;
    private                                FileOutputStream         _dump_file                    = null;
    private                                Camera                   _camera                       = null;
    /**
     * Camera id passed to Camera.open and Camera.getCameraInfo; it stays -1 until start assigns
     * it.
     */
    private                                int                      cameraIndex                   = -1;
    private                                SurfaceView              cameraView                    = null;
    private                                Handler                  mainLoop                      = null;
    private                                elviRiaCameraStateMonitor  stateMachine                  = new elviRiaCameraStateMonitor();

    /**
     * initCamera reloads width, height and fps from the native getters, then replaces width and
     * height with the preview size it actually chose, so the dimensions sent with each frame match
     * the frame data.
     */
    private                                int                      width                         = 0;
    private                                int                      height                        = 0;
    private                                int                      fps                           = 0;
    /**
     * The four angle and mirror fields are computed by updateCameraOrientation and passed to
     * onHandleData with every frame.
     */
    private                                int                      video_angle                   = 0;
    private                                int                      camera_orientation            = 0;
    private                                int                      device_angle                  = 0;
    private                                int                      mirror                        = 0;
    private                                elviRiaCameraPreviewSurfaceController    m_previewholderController=null;

    private                                boolean                  m_isstarted                   = false;
    /**
     * Byte count of one NV21 frame at the chosen preview size, for example 640x480 gives
     * 640*480*3/2 = 460800.
     */
    private                                int                      camera_callback_size          = 0;
    /**
     * Surface the camera was last bound to; cameraResumed can reopen the camera only while this is
     * non-null, and surface destruction and stop clear it.
     */
    private                                SurfaceHolder            last_valid_camera_holder      = null;
    /**
     * Explicit lock taken around opening and closing in addition to the synchronized modifiers on
     * those methods.
     */
    private                                Lock                     m_camera_operation_lock       = new ReentrantLock();
    /**
     * Records whether video transmit was on when cameraPaused stopped it, so cameraResumed
     * restarts transmit only in that case.
     */
    private                                boolean                  is_transmit_enabled           = true;// used by cameraPaused/cameraResumed

    /**
     * With two buffers the camera can fill one while native code still holds the other.
     */
    private final static            int   NUM_CAMERA_PREVIEW_BUFFERS    = 2;

    /**
     * Binds the native handle, creates a Handler on the main looper and publishes this object as
     * _instance, replacing any earlier one.
     */
    elviRiaCamera(long native_obj)
    {
        LogSdk.d(TAG, "elviRiaCamera -> Created java object " + native_obj);
        mainLoop = new Handler(Looper.getMainLooper());
        setNativeObj(native_obj);
        _instance = this;
    }

    /**
     * Opens and starts the preview only when no camera is held; if one already exists it returns
     * false and changes nothing. Success reports CameraOpening then CameraOpened to native; an
     * exception is reported as DeviceNotInitialized and yields false. The lock is held for the
     * whole open so it cannot interleave with stop_and_release_camera.
     */
    private synchronized boolean create_and_start_camera(SurfaceHolder holder, String caller)
    {
        boolean result =false;
        m_camera_operation_lock.lock();
        String msg_prefix ="elviRiaCamera -> " + caller + " -> create_and_start_camera";
        try
        {
            // This guard turns repeated surface-changed calls into no-ops while a preview is
            // already running.
            if (_camera==null)
            {
                stateMachine.setState(elviRiaCameraState.CameraOpening);
                onHandleStateChanged(elviRiaCameraState.CameraOpening.ordinal(), sdk_error.OK.ordinal());

                // Orientation is applied before startPreview so the first frames already carry the
                // right angles.
                if (initCamera(holder)) {
                    updateCameraOrientation(_camera);
                    _camera.startPreview();
                    stateMachine.setState(elviRiaCameraState.CameraOpened);
                    onHandleStateChanged(elviRiaCameraState.CameraOpened.ordinal(), sdk_error.OK.ordinal());
                    LogSdk.d(TAG, msg_prefix + " <- done, status = " + stateMachine.getState());
                    result=true;
                } else {
                    LogSdk.e(TAG, msg_prefix + " error, state " + stateMachine.getState());
                }
            }
        } catch ( Exception e) {
            LogSdk.e(TAG, msg_prefix + " error " + e);
            onHandleError(sdk_error.DeviceNotInitialized.ordinal(), e.getMessage());
        }

        m_camera_operation_lock.unlock();
        return result;
    }

    /**
     * Creates the shared configuration on first use and returns the same object afterwards.
     */
    private static elviRiaCameraConfig getCameraConfiguration() {
        if (null==configuration) configuration =new elviRiaCameraConfig();
        return configuration;
    }

    /**
     * Returns 0 when no instance exists, so callers get a defined value after stop or
     * releaseCamera.
     */
    private static int getCameraOrientation(){
        return (_instance!=null) ? _instance.camera_orientation:0;
    }

    /**
     * Reads size and fps from native, opens the camera if needed, binds it to holder, chooses a
     * preview size, queues the callback buffers and applies size and frame rate. Returns false
     * without touching the camera when width, height or fps is zero or holder is null. On any
     * exception it releases the camera, sets CameraClosed, reports DeviceNotInitialized to native
     * and returns false.
     */
    private synchronized boolean initCamera(SurfaceHolder holder) {

        boolean result=false;

        width = getWidth();
        height = getHeight();

        fps = getFps();

        LogSdk.d(TAG,"elviRiaCamera -> initCamera: state " +stateMachine.getState()+", holder = " + holder + " , width = " +width + ", height = " + height + ", fps = " + fps + ", cameraIndex = " + cameraIndex);

        if (width == 0 || height == 0 || fps == 0 || null==holder) {
            LogSdk.w(TAG,"elviRiaCamera -> initCamera failed. one of parameters is invalid. state " +stateMachine.getState()+", holder = " + holder + " , width = " +width + ", height = " + height + ", fps = " + fps + ", cameraIndex = " + cameraIndex);
            return result;
        }

        try
        {
            if (_camera==null){
                _camera = Camera.open(cameraIndex);
            }

            _camera.setPreviewDisplay(holder);

            LogSdk.d(TAG,"elviRiaCamera -> initCamera  = " + _camera);

            Camera.Size camera_size = toCameraPreviewSize(width,height);

            if (null!=camera_size)
            {
                LogSdk.d(TAG,"elviRiaCamera  supported preview size  ["+camera_size.width + "x" + camera_size.height+"], requested ["+width + "x" + height+"]");
                Camera.Parameters params = _camera.getParameters();

                int bytes_peraPixel = 3; // NV21 frames take 3/2 bytes per pixel

                // For a chosen size of 1280x720 this gives 1280*720*3/2 = 1382400 bytes per
                // buffer.
                int sizeWeShouldHave = camera_size.width*camera_size.height*bytes_peraPixel/2;

                camera_callback_size = sizeWeShouldHave;

                LogSdk.d(TAG,"elviRiaCamera -> initCamera sizeWeShouldHave = " + sizeWeShouldHave);

                // With a buffered callback the camera delivers frames only into buffers queued by
                // addCallbackBuffer; when none are queued, frames are dropped.
                _camera.setPreviewCallbackWithBuffer(this);
                for (int i=0;i<NUM_CAMERA_PREVIEW_BUFFERS;i++)
                {
                    byte[] buffer = new byte[sizeWeShouldHave];
                    _camera.addCallbackBuffer(buffer);
                }

                params.setPreviewSize(camera_size.width, camera_size.height);
                _camera.setParameters(params);
                // A failure to set the picture size is only logged, so the preview still starts
                // with the chosen preview size.
                try
                {
                    params.setPictureSize(camera_size.width, camera_size.height);
                    _camera.setParameters(params);
                }
                catch (Exception e){
                    LogSdk.e(TAG,"elviRiaCamera setPictureSize exception:",e);
                }
                // Runs after the preview size is applied because setFrameRate reads fresh
                // parameters from the camera.
                setFrameRate(fps);

                // Recorded only after the camera accepted the size, so cameraResumed reopens on a
                // holder that worked.
                last_valid_camera_holder=holder;

                LogSdk.d(TAG,"elviRiaCamera: Camera initialized to [" + camera_size.width + "x" + camera_size.height + ", fps = " + fps +"]");
            }
            width = camera_size.width;
            height = camera_size.height;
            result=true;

        } catch (Exception e) {
            LogSdk.e(TAG,"elviRiaCamera -> initCamera failed exception = "+e);
            StackTraceElement[] stack = e.getStackTrace();
            for (StackTraceElement element: stack) {
                LogSdk.e(TAG,"elviRiaCamera -> stack  = at "+ element.getLineNumber() + ", " + element.getMethodName());
            }

            e.printStackTrace();
            if (_camera != null) {
                _camera.release();
                _camera = null;
            }
            stateMachine.setState(elviRiaCameraState.CameraClosed);
            this.onHandleError(sdk_error.DeviceNotInitialized.ordinal(), e.getMessage());
            this.onHandleStateChanged(elviRiaCameraState.CameraClosed.ordinal(), sdk_error.DeviceNotInitialized.ordinal());
        }
        return result;
    }


    /**
     * onPreviewFrame hands each frame buffer back to the camera only when onHandleData returns
     * true.
     */
    native private boolean onHandleData(byte[] data, int mirror,
                                        int device_angle,
                                        int video_angle,
                                        int width,
                                        int height);
    native private void onHandleError(int code, String message);
    native private void onHandleStateChanged(int state,int err_code);

    /**
     * These native getters are read in initCamera; a zero from any of them aborts initialisation.
     */
    native int getWidth();
    native int getHeight();
    native int getFps();

    /**
     * Only logs the handle; nothing is released here.
     */
    @Override
    protected void destroyNativeObj(long native_obj) {
        LogSdk.d(TAG, "elviRiaCamera -> destroyNativeObj obj = " + native_obj);
    }

    /**
     * Static entry point that forwards to cameraPaused on the current instance and logs any
     * exception instead of throwing.
     */
    private static            void           onPaused()
    {
        try
        {
            LogSdk.d(TAG,"elviRiaCamera -> onPaused " + _instance);

            if (_instance!=null){
                _instance.cameraPaused();
            }
        }
        catch (Exception e) {
            LogSdk.d(TAG,"elviRiaCamera -> onPaused " + e);
        }
    }

    /**
     * Static entry point that forwards to cameraResumed, logging a warning when there is no
     * instance and logging any exception instead of throwing.
     */
    private static            void           onResumed()
    {
        try
        {
            LogSdk.d(TAG, "elviRiaCamera -> onResumed " + _instance);
            if (_instance!=null) {
                _instance.cameraResumed();
            } else {
                LogSdk.w(TAG, "onResumed: instance is NULL!");
            }
        }
        catch (Exception e) {
            LogSdk.d(TAG,"elviRiaCamera -> onResumed " + e);
        }
        LogSdk.d(TAG,"elviRiaCamera <- onResumed " + _instance);
    }

    /**
     * Must be called before start, which otherwise returns false.
     */
    static public void setContext(Context context) {

        _context = context;
    }

    /**
     * Picks the first supported preview fps range that contains the requested rate; if none
     * contains it, the parameters are left unchanged. A RuntimeException is reported to native as
     * Error rather than thrown.
     */
    private void setFrameRate(int frame_rate)
    {
        try
        {
            Camera.Parameters camParams = _camera.getParameters();
            boolean frameRateSet = false;

            //
            // Pick the first supported range that contains the requested rate.
            //
            frame_rate *= 1000;
            // The Android camera reports ranges in thousandths of a frame per second, hence the
            // scaling above; for example a request of 15 becomes 15000, and a range 7500 to 30000
            // contains it and is chosen.
            List<int[]> range = camParams.getSupportedPreviewFpsRange();
            if (range != null)
            {
                for (int[] fpsRange : range)
                {
                    if (fpsRange[0] <= frame_rate && frame_rate <= fpsRange[1])
                    {
                        camParams.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                        frameRateSet = true;
                        LogSdk.d(TAG,"setFrameRate: try to set FPS range to : " + fpsRange[0] + "-" + fpsRange[1]);
                        break;
                    }
                }
            }

            if (frameRateSet)
            {
                _camera.setParameters(camParams);
            }
        }
        catch (RuntimeException e)
        {
            LogSdk.e(TAG,"setFrameRate failed with exception: " + e.getMessage());
            onHandleError(sdk_error.Error.ordinal(), e.getMessage());
        }

        return;
    }

    /**
     * Does not open the camera: it stores the parameters, moves the state to CameraOpening if the
     * monitor permits, reports that, and creates the preview surface controller. Opening happens
     * later in create_and_start_camera when previewSurfaceChanged is called. Returns false when no
     * context is set or the state change is refused.
     */
    private synchronized boolean start(int cameraIndex, int width, int height, int fps)
    {
        boolean result = false;

        if (_context == null)
        {
            LogSdk.d(TAG,"elviRiaCamera -> Context is null ");
        }
        else
        {
            LogSdk.d(TAG, "elviRiaCamera -> starting [state = " + stateMachine.getState() + "] for " + _context + " width = " + width + ", height = " + height);

            this.width = width;
            this.height = height;
                this.fps = fps;

            LogSdk.d(TAG,"elviRiaCamera -> starting [state = " + stateMachine.getState() + "]");

            // setState returns whether the monitor accepted the transition; when it refuses, start
            // returns false without creating the controller.
            if (stateMachine.setState(elviRiaCameraState.CameraOpening)) {
                onHandleStateChanged(elviRiaCameraState.CameraOpening.ordinal(), sdk_error.OK.ordinal());

                try {
                    LogSdk.d(TAG, "elviRiaCamera -> starting [state = " + stateMachine.getState() + "]");
                    if (_context != null) {
                        this.cameraIndex = cameraIndex;

                        m_previewholderController = new elviRiaCameraPreviewSurfaceController(_context,this);

                        result = true;
                    }

                } catch (Exception e) {
                    LogSdk.e(TAG,"open " + e + " camera index = " + cameraIndex);
                    this.onHandleError(sdk_error.Error.ordinal(), e.getMessage());

                    // Cleanup releases any camera already held so a failed start does not keep the
                    // device open.
                    try {
                        if (_camera != null) {
                            _camera.stopPreview();
                            _camera.release();
                            _camera = null;
                        }
                    } catch (Exception ex) {
                        LogSdk.e(TAG,"open [release on error] " + ex);
                    }

                    _camera = null;
                }
            }
        }

        return result;
    }


    /**
     * Reopens only when the state is CameraPaused and a holder is remembered; transmit is
     * restarted only if it was on before the pause and the camera actually started.
     */
    synchronized void cameraResumed()
    {
        try
        {
            if (last_valid_camera_holder!=null && (elviRiaCameraState.CameraPaused==stateMachine.getState())) {
                boolean is_camera_started = create_and_start_camera(last_valid_camera_holder, "cameraResumed");
                LogSdk.d(TAG, "elviRiaCamera::cameraResumed state = " + stateMachine.getState()
                        + " transmit was " + (is_transmit_enabled ? "ON" : "OFF") + " camera started " + is_camera_started);
                if (is_transmit_enabled && is_camera_started) {
                    elviRiaClient.sharedInstance().getAVChat().getVideoController().startTransmit();
                }
            }else{
                LogSdk.w(TAG,"elviRiaCamera::cameraResumed does nothing, state = " + stateMachine.getState());
            }
        }
        catch (Exception e) {
            LogSdk.d(TAG,"elviRiaCamera -> cameraResumed error " + e);
            this.onHandleError(sdk_error.Held.ordinal(), "cameraResumed error: " + e.getMessage());
        }
    }

    /**
     * Acts only in CameraOpening or CameraOpened: it records whether transmit was on, stops it,
     * and releases the camera into CameraPaused so cameraResumed can reopen it. Any other state is
     * left untouched.
     */
    synchronized void cameraPaused()
    {
        try
        {

            LogSdk.d(TAG, "elviRiaCamera -> cameraPaused, state " + stateMachine.getState() + " _camera = " + _camera);

            switch (stateMachine.getState()) {
                case CameraOpening:
                case CameraOpened:/* just stop it */ {
                    is_transmit_enabled = elviRiaClient.sharedInstance().getAVChat().getVideoController().isTransmited();
                    LogSdk.d(TAG, "elviRiaCamera -> cameraPaused, transmit was " + (is_transmit_enabled ? "ON" : "OFF"));
                    if (is_transmit_enabled) {
                        elviRiaClient.sharedInstance().getAVChat().getVideoController().stopTransmit();
                    }
                    stop_and_release_camera("cameraPaused", elviRiaCameraState.CameraPaused);
                }

                default: break;
            }
        }
        catch (Exception e) {
            LogSdk.e(TAG, "elviRiaCamera -> cameraPaused exception: " + e.getMessage() + ", state " + stateMachine.getState());
            this.onHandleError(sdk_error.Held.ordinal(), "cameraPaused error: " + e.getMessage());
        }
    }

    /**
     * Moves through CameraClosing to next_state and reports each step to native; with no camera
     * held it goes straight to next_state. Errors are reported as Error and the lock is then
     * released.
     */
    private synchronized void stop_and_release_camera(String caller, elviRiaCameraState next_state){
        m_camera_operation_lock.lock();
        String msg_prefix = "elviRiaCamera -> " + caller + " -> stop_and_release_camera for state: " + next_state;
        try{
            if (_camera!=null)
            {
                stateMachine.setState(elviRiaCameraState.CameraClosing);
                onHandleStateChanged(elviRiaCameraState.CameraClosing.ordinal(), sdk_error.OK.ordinal());

                // Clearing the callback before stopPreview and release stops further
                // onPreviewFrame calls on this object.
                _camera.setPreviewCallbackWithBuffer(null);
                _camera.stopPreview();
                _camera.release();
                _camera = null;
                LogSdk.e(TAG,"elviRiaCamera -> RELEASED");
            }
            stateMachine.setState(next_state);
            onHandleStateChanged(next_state.ordinal(), sdk_error.OK.ordinal());
            LogSdk.d(TAG, msg_prefix);
        } catch (Exception e){
            LogSdk.e(TAG, msg_prefix + " error " + e);
            this.onHandleError(sdk_error.Error.ordinal(), e.getMessage());
        }
        m_camera_operation_lock.unlock();
    }

    /**
     * Sorts the supported sizes by ascending area and takes the first one with the same aspect
     * ratio and equal or larger area, which is the smallest matching size. For 640x480 with
     * 320x240, 800x600 and 1280x720 supported, 320x240 is too small, 800x600 has ratio 1.333 and a
     * larger area, so it is chosen. Ratios are compared with exact float equality. With no match
     * it falls back to the camera's preferred video preview size.
     */
    private Camera.Size toCameraPreviewSize(int user_req_width, int user_req_height){
        Camera.Size result=null;

        Camera.Parameters params = _camera.getParameters();
        List<Camera.Size> cameraSizes = params.getSupportedPreviewSizes();

        Comparator<Camera.Size> previewSizeComparator = new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                return a.width * a.height > b.width * b.height ? 1 : -1;
            }
        };

        Collections.sort(cameraSizes, previewSizeComparator);
        int current_index=0;
        if (cameraSizes!=null) for (Camera.Size camSize : cameraSizes ) {
            int cam_square = camSize.width * camSize.height;
            int requested_square = user_req_width * user_req_height;

            float cam_size_ratio = (float)camSize.width/(float)camSize.height;
            float requested_size_ratio = (float)user_req_width/(float)user_req_height;

            LogSdk.d(TAG,"elviRiaCamera size[" + current_index + "] = ["+camSize.width+"x" + camSize.height+"]");
            current_index++;
            if (cam_square == requested_square && cam_size_ratio==requested_size_ratio) {
                LogSdk.d(TAG,"elviRiaCamera size [w = " + camSize.width +", h = " + camSize.height + "] equals to required size [w = " + user_req_width +", h = " + user_req_height + "]");
                result= camSize;
                break;
            }else if (cam_square >requested_square && cam_size_ratio==requested_size_ratio){
                LogSdk.d(TAG, "elviRiaCamera size [w = " + camSize.width + ", h = " + camSize.height + ", aspect ration = " + cam_size_ratio +
                        "] bigger but same aspect ratio to required size [w = " + user_req_width + ", h = " + user_req_height+", aspect ration = " + requested_size_ratio + "]");
                result= camSize;
                break;
            }
        }
        if (null==result) {
            result=_camera.getParameters().getPreferredPreviewSizeForVideo();
            LogSdk.d(TAG,"elviRiaCamera not found any supported preview size let's try default size  [w = " + result.width+ ", h = " + result.height +", aspect ration = " + (float)result.width/(float)result.height + "]");
        }
        return result;
    }

    /**
     * Wraps stop, reporting an exception as DeviceNotInitialized and returning false in that case.
     */
    private boolean uninitCamera()
    {
        boolean result = true;

        try
        {
            stop();
            result = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.onHandleError(sdk_error.DeviceNotInitialized.ordinal(), e.getMessage());
            result = false;
        }

        return result;
    }


    /**
     * Turns the display rotation into device_angle, stores the sensor orientation and sets the
     * preview display orientation. Both branches set video_angle to the sensor orientation and
     * mirror to 0.
     */
    private void updateCameraOrientation(Camera camera){
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);

        WindowManager windowMgr = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowMgr.getDefaultDisplay().getRotation();

        //calculate orientation of device
        switch (rotation) {
            case Surface.ROTATION_0:
                device_angle = 0;
                break;
            case Surface.ROTATION_90:
                device_angle = 90;
                break;
            case Surface.ROTATION_180:
                device_angle = 180;
                break;
            case Surface.ROTATION_270:
                device_angle = 270;
                break;
            default:
                device_angle = 0;
                break;
        }
        //calculate orientation of camera
        camera_orientation=info.orientation;

        int display_angle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            video_angle=info.orientation;
            mirror=0;
            // the front camera's preview is mirrored, so its rotation turns the other way
            display_angle = (360 - (info.orientation + device_angle) % 360) % 360;
        } else { // back-facing
            video_angle=info.orientation;
            mirror=0;
            // For a back sensor at 90 degrees: device 0 gives 90, and device 270 gives (90 - 270 +
            // 360) % 360 = 180.
            display_angle = (info.orientation - device_angle + 360) % 360;
        }

        camera.setDisplayOrientation(display_angle);

        LogSdk.d(TAG,"elviRiaCamera["+info.facing+"] -> updateCameraDisplayOrientation [device = " + device_angle + ", video = " + video_angle + "] camera orientation = " + info.orientation + " result = " + display_angle );
    }

    /**
     * Recomputes orientation only while an instance holds an open camera; failures are reported as
     * Error.
     */
    static void updateOrientation() {

        try {
            if (_instance!=null && _instance._camera!=null) {
                _instance.updateCameraOrientation(_instance._camera);
                LogSdk.d(TAG,"elviRiaCamera -> updateOrientation");
            }
        } catch (Exception e) {
            LogSdk.d(TAG,"elviRiaCamera -> updateOrientation failed " + e);
            if (_instance!=null) {
                _instance.onHandleError(sdk_error.Error.ordinal(), e.getMessage());
            }
        }
    }

    /**
     * Stops the camera, ignoring any exception, then resets every field to its default, including
     * cameraIndex to 1. It also installs a fresh state monitor and clears the static configuration
     * and _instance.
     */
    synchronized void releaseCamera(){
        LogSdk.d(TAG,"elviRiaCamera -> releaseCamera -> ");
        try {
            stop();
        }catch (Exception ignore){}

        try{
            cameraIndex= 1;
            cameraView = null;
            mainLoop = null;
            stateMachine = new elviRiaCameraStateMonitor();

            width = 0;
            height = 0;
            fps = 0;
            video_angle = 0;
            camera_orientation=0;
            device_angle = 0;
            mirror = 0;
            m_previewholderController=null;
            last_valid_camera_holder=null;
            m_isstarted=false;
            configuration =null;
            _instance=null;
            camera_callback_size=0;
        } catch (Exception e){
            LogSdk.d(TAG,"elviRiaCamera -> releaseCamera err = " + e );
            this.onHandleError(sdk_error.DeviceNotInitialized.ordinal(), e.getMessage());
        }
        LogSdk.d(TAG, "elviRiaCamera -> releaseCamera <- ");
    }

    /**
     * True only while a camera is held and the monitor reports CameraOpened.
     */
    boolean isRunning(){
        return ((null!=_camera) && (stateMachine.getState()== elviRiaCameraState.CameraOpened));
    }

    /**
     * Closes the dump file first, then asks the monitor for CameraClosing; if that transition is
     * refused, it returns without releasing anything. Otherwise it releases the camera into
     * CameraClosed, detaches the static hooks, clears the surface controller and the remembered
     * holder, and resets the monitor.
     */
    synchronized void stop()
    {
        if (_dump && _dump_file != null)
        {
            try
            {
                _dump_file.flush();
                _dump_file.close();
                LogSdk.i(TAG,"elviRiaCamera -> dump file closed");
            }
            catch (Exception e)
            {
                LogSdk.e(TAG,"elviRiaCamera -> dump file closed exception:",e);
            }
        }

        LogSdk.d(TAG, "elviRiaCamera -> stop state " + stateMachine.getState() + " , is main ? " + ((Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) ? "Yes" : "No"));

        if ((stateMachine==null) || !stateMachine.setState(elviRiaCameraState.CameraClosing))
        {
            LogSdk.d(TAG,"elviRiaCamera -> stop state no alowed to change");
            return;
        }

        stop_and_release_camera("stop",elviRiaCameraState.CameraClosed);
        // Clearing _instance makes onPaused, onResumed and updateOrientation no-ops from here on.
        _instance=null;

        if (null!=m_previewholderController) {
            m_previewholderController.clear();
            m_previewholderController=null;
        }

        stateMachine.uninitStates();
        last_valid_camera_holder=null;

        LogSdk.d(TAG,"elviRiaCamera -> stopped " + stateMachine.getState());
    }

    /**
     * Every surface change tries to open the camera; create_and_start_camera does nothing when one
     * is already held.
     */
    public synchronized void previewSurfaceChanged(SurfaceHolder holder, int format, int surface_width, int surface_height)
    {
        LogSdk.d(TAG,"elviRiaCamera -> previewSurfaceChanged width = " + surface_width + ", height = " + surface_height+", state " + stateMachine.getState());
        create_and_start_camera(holder,"previewSurfaceChanged");

        LogSdk.d(TAG, "elviRiaCamera <- previewSurfaceChanged width = " + surface_width + ", height = " + surface_height+", state " + stateMachine.getState());
    }

    /**
     * Acts only in CameraOpened, releasing the camera into CameraPaused. Clearing the holder
     * afterwards means cameraResumed will not reopen until a new surface is set through
     * create_and_start_camera.
     */
    void previewSurfaceDestroyed(SurfaceHolder holder)
    {
        LogSdk.d(TAG,"elviRiaCamera -> surfaceDestroyed state " + stateMachine.getState() + " _camera = " + _camera);
        if (stateMachine.getState()==elviRiaCameraState.CameraOpened)
        try
        {
                   stop_and_release_camera("previewSurfaceDestroyed",elviRiaCameraState.CameraPaused);

                last_valid_camera_holder=null;

            LogSdk.d(TAG, "elviRiaCamera -> surfaceDestroyed state " + stateMachine.getState());

         } catch ( Exception e) {
                e.printStackTrace();
                this.onHandleError(sdk_error.Error.ordinal(), e.getMessage());
        }
    }

    /**
     * Returns at once if the camera has been released. The buffer is requeued only when native
     * accepts the frame and the camera is still held; a buffer that is not requeued is not handed
     * to the camera again, and with two buffers delivery stops once both are held.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try
        {
            if (_camera==null) return;

            if (_dump) {
                try {
                    if (_dump_file==null)
                    {
                        // The file is named by the current size, for example 640x480.yuv, opened
                        // once and then appended with every frame.
                        String path = "/sdcard/"+width+"x"+height+".yuv";
                        LogSdk.i(TAG,"elviRiaCamera -> dump file "+path + " opened");
                        _dump_file = new FileOutputStream(path);
                    }

                    _dump_file.write(data);
                } catch (Exception e) {
                    LogSdk.e(TAG,"elviRiaCamera -> dump frames exception: ",e);
                }
            }

            boolean res = onHandleData(data, mirror, device_angle,
                    video_angle,
                    width, height);

                if (res) {
                    // hand the buffer back to the camera only while it is still open
                    if (null!=_camera)
                        _camera.addCallbackBuffer(data);
                }
        }
        catch (Exception e)
        {
            LogSdk.d(TAG,"elviRiaCamera -> onPreviewFrame err = " + e);
            this.onHandleError(sdk_error.Error.ordinal(), e.getMessage());
        }
    }

}
