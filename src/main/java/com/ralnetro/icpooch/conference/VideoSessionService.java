/*
 * A started, unbindable service that either asks the server for a video session right away or, in
 * away mode, runs in the foreground and waits for a session through a SessionFinder.
 * onStartCommand reads the device and away flag that intentToStartVideoSession packs. Away mode
 * shows an ongoing notification and hands this service to the finder as the callback. When a
 * session arrives, the finder is paused and ElviriaService is started to join it, plus
 * ElviriaActivity in away mode. A LeftConference event on the EventBus resumes the finder. Direct
 * requests go through the API client and answer through PendingSessionHandler.
 */
package com.ralnetro.icpooch.conference;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.ralnetro.icpooch.Extras;
import com.ralnetro.icpooch.MainActivity;
import com.ralnetro.icpooch.R;
import com.ralnetro.icpooch.api.APIv1Client;
import com.ralnetro.icpooch.api.ApiResultHandler;
import com.ralnetro.icpooch.api.Device;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSessionService extends Service implements SessionFinder.SessionFoundCallback {

    /**
     * Set as the start intent's action, but onStartCommand never checks the action; it only reads
     * the extras.
     */
    private static final String ACTION_START_VIDEO_SERVICE = "com.ralnetro.icpooch.START_VIDEO";
    /**
     * Id of the away mode foreground notification; stopForeground(true) in cancelServerPolling
     * removes it again.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final int DEFAULT_SERVICE_MODE = Service.START_NOT_STICKY;

    protected static final String TAG = VideoSessionService.class.getSimpleName();

    private APIv1Client mApiClient;
    /**
     * Handler for the latest direct session request. It is invalidated before a newer request
     * replaces it and in onDestroy, so only the newest one reports isValid() as true.
     */
    private ApiResultHandler mPendingSessionHandler;

    private SessionFinder mSessionFinder;


    public VideoSessionService() {
    }

    /**
     * Packs the device as a Serializable and the away flag under the same Extras keys that
     * unpackDeviceFromIntent and unpackAwayModeFromIntent read back.
     */
    public static Intent intentToStartVideoSession(Context context, Device device, boolean awayMode) {
        //Build an intent to start this service with the device and the away mode flag as extras
        Bundle extras = new Bundle();
        extras.putSerializable(Extras.EXTRA_DEVICE, device);
        extras.putBoolean(Extras.EXTRA_AWAY_MODE, awayMode);

        //Use an action that communicates that we want to start a video conference
        Intent i = new Intent(context, VideoSessionService.class);
        i.setAction(ACTION_START_VIDEO_SERVICE);
        i.putExtras(extras);
        return i;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needed for onConferenceEnded to receive events; it is paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this);

        mApiClient = APIv1Client.getInstance(getApplication());
        // Created once per service instance; every start command reuses this same finder.
        mSessionFinder = new SessionPoller(mApiClient);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "AwayMode service destroyed");
        EventBus.getDefault().unregister(this);
        // Also removes the foreground notification, because cancelServerPolling calls
        // stopForeground(true).
        cancelServerPolling();
        invalidatePendingSessionHandler();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays NOT_STICKY unless away mode starts waiting. A null intent, missing extras or a
        // missing device leave the service doing nothing.
        int result = START_NOT_STICKY;

        if(intent != null && intent.getExtras() != null) {
            Device requestedVideoDevice = unpackDeviceFromIntent(intent);
            boolean runInAwayMode = unpackAwayModeFromIntent(intent);

            if(requestedVideoDevice != null) {
                // Away mode returns START_STICKY so the system recreates the service if it is
                // killed. Such a restart can deliver a null intent, which the check above ignores.
                // A direct request first stops any away mode waiting and its notification.
                if(runInAwayMode) {
                    startServerPolling(requestedVideoDevice);
                    result = START_STICKY;
                } else {
                    cancelServerPolling();
                    requestVideoConference(requestedVideoDevice);
                }
            }
        }

        return result;
    }

    private void startServerPolling(Device requestedVideoDevice) {
        createNotification(requestedVideoDevice);
        // Passes this service as the callback, so onSessionFound runs when the finder reports a
        // session.
        mSessionFinder.awaitSession(requestedVideoDevice, this);
    }

    private void cancelServerPolling() {
        mSessionFinder.cancelAwaitSession();
        stopForeground(true);
    }

    private void requestVideoConference(Device requestedVideoDevice) {
        // The old handler is invalidated before the new one replaces it. Two quick requests
        // therefore leave only the second one valid.
        invalidatePendingSessionHandler();
        mPendingSessionHandler = new PendingSessionHandler(requestedVideoDevice);
        mApiClient.startVideoSession(mPendingSessionHandler, requestedVideoDevice);
    }

    private void invalidatePendingSessionHandler() {
        if(mPendingSessionHandler != null) {
            mPendingSessionHandler.invalidate();
        }
    }

    @Nullable
    private Device unpackDeviceFromIntent(Intent intent) {
        // Returns null when the extra is missing or is not a Device; onStartCommand treats that as
        // no request.
        if(intent.hasExtra(Extras.EXTRA_DEVICE)) {
            Serializable maybeDevice = intent.getSerializableExtra(Extras.EXTRA_DEVICE);
            if(maybeDevice instanceof Device)
                return (Device)maybeDevice;
        }
        return null;
    }

    private boolean unpackAwayModeFromIntent(Intent intent) {
        // A missing flag means false, so the service asks for a session directly.
        return intent.getBooleanExtra(Extras.EXTRA_AWAY_MODE, false);
    }

    private void createNotification(Device device) {
        // Tapping the notification opens MainActivity with the same device and the away flag set
        // to true.
        Intent startMainActivityIntent = new Intent(this, MainActivity.class);
        startMainActivityIntent.putExtra(Extras.EXTRA_DEVICE, device);
        startMainActivityIntent.putExtra(Extras.EXTRA_AWAY_MODE, true);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, startMainActivityIntent,
                Intent.FLAG_ACTIVITY_NEW_TASK);

        Notification notification =
                new Notification.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle("Away mode")
                        .setContentText(device.getNickname())
                        .setOngoing(true)
                        .setContentIntent(pIntent)
                        .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onSessionFound(Device device, String sessionId) {

        // The finder is paused before the conference starts, so it reports no second session
        // meanwhile. onConferenceEnded resumes it.
        mSessionFinder.pauseAwaitSession();
        startVideoActivity(device, sessionId, true);
    }

    private void startVideoActivity(Device device, String sessionId, boolean awayMode) {
        // Only away mode opens the conference screen here. In both modes ElviriaService is started
        // with the session id and the same flag.
        if(awayMode) {
            //If we're away, show the conference activity
            Intent startActivityIntent = ElviriaActivity.intentToStart(this, device, true);
            startActivity(startActivityIntent);
        }

        Intent serviceIntent = ElviriaService.intentToJoinConference(this, sessionId, awayMode);
        startService(serviceIntent);
    }

    @Subscribe
    public void onConferenceEnded(Events.LeftConference event) {
        Log.d(TAG, "onConferenceEnded: Resuming polling");
        mSessionFinder.resumeAwaitSession();
    }

    /**
     * Receives the server reply for one direct request on mDevice. mValid starts true and only
     * invalidate() clears it.
     */
    private class PendingSessionHandler implements ApiResultHandler {
        static final String TAG = "PendingSessionHandler";
        private Device mDevice;
        private boolean mValid = true;

        public PendingSessionHandler(Device device) {
            mDevice = device;
        }

        @Override
        public void onSuccess(JSONObject data) {
            // Null data means the server found no session, so nothing is started. Otherwise the
            // session is joined with awayMode false, which starts ElviriaService but no activity.
            if(data != null) {
                try {
                    // getString throws JSONException if the key is missing; the error is logged
                    // and no session is joined.
                    String sessionId = data.getString(Extras.JSON_CONFERENCE_ID_KEY);
                    Log.d(TAG, "Found video session: " + sessionId);
                    startVideoActivity(mDevice, sessionId, false);
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing JSON", e);
                }
            } else {
                Log.i(TAG, "No sessions available");
            }
        }

        @Override
        public void onFailure(JSONObject data) {
            Log.d(TAG, "onFailure: " + data);
            // The toast uses the service as its context, since the handler has no activity.
            Toast.makeText(VideoSessionService.this, R.string.error_network_connection, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onAuthFailure(String error) {
            Log.d(TAG, "onAuthFailure: " + error);
        }

        @Override
        public void onAuthFailure() {
            Log.d(TAG, "onAuthFailure");
        }

        @Override
        public boolean isValid() {
            return mValid;
        }

        @Override
        public void invalidate() {
            mValid = false;
        }

    }

}
