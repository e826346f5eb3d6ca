/*
 * Implements SessionFinder by asking the API client for video sessions on one shared daemon Timer,
 * once right away and then every 5000 ms. awaitSession replaces any running poll with a new
 * PollTask. pauseAwaitSession cancels the running task but keeps it. resumeAwaitSession schedules
 * a fresh PollTask copied from the kept one, because a cancelled TimerTask cannot be scheduled
 * again.
 */
package com.ralnetro.icpooch.conference;

import android.util.Log;

import com.ralnetro.icpooch.Extras;
import com.ralnetro.icpooch.api.APIv1Client;
import com.ralnetro.icpooch.api.ApiResultHandler;
import com.ralnetro.icpooch.api.Device;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the server for available video conferences via our APIv1 interface
 */
public class SessionPoller implements SessionFinder {
    private final static Long POLL_INTERVAL = 5000L;
    private APIv1Client mApiClient;
    private PollTask mPollTask;
    /**
     * Cancelled task kept only for its device and callback so resume can rebuild it; null when
     * nothing is paused.
     */
    private PollTask mPausedTask;
    private final Timer mTimer;

    public SessionPoller(APIv1Client apiClient) {
        mApiClient = apiClient;
        mTimer = new Timer(true);
    }

    public void awaitSession(Device device, SessionFoundCallback callback) {
        // Cancelling first leaves at most one live poll task per poller.
        cancelAwaitSession();
        mPollTask = new PollTask(mApiClient, device, callback);
        schedulePollTask();
    }

    private void schedulePollTask() {
        mTimer.scheduleAtFixedRate(mPollTask, 0, POLL_INTERVAL);
    }

    public void cancelAwaitSession() {
        if (mPollTask != null) {
            mPollTask.cancel();
            mPollTask = null;
        }
        // Also forgets a paused task, so a later resume does nothing.
        mPausedTask = null;
    }

    @Override
    public void pauseAwaitSession() {
        // Pausing while nothing runs leaves any earlier paused task in place.
        if (mPollTask !=null) {
            mPollTask.cancel();
            mPausedTask = mPollTask;
            mPollTask = null;
        }
    }

    @Override
    public void resumeAwaitSession() {
        if (mPausedTask != null){
            mPollTask = new PollTask(mApiClient, mPausedTask.mDevice, mPausedTask.mCallback);
            schedulePollTask();
            mPausedTask = null;
        }
    }

    private static class PollTask extends TimerTask implements ApiResultHandler {
        private static final String TAG = PollTask.class.getSimpleName();
        private final APIv1Client mApiClient;
        private final Device mDevice;
        private final SessionFoundCallback mCallback;
        /**
         * Turns false through invalidate, which cancel calls.
         */
        private boolean mIsValid = true;

        private PollTask(APIv1Client apiClient, Device device, SessionFoundCallback callback) {
            mApiClient = apiClient;
            mDevice = device;
            mCallback = callback;
        }

        @Override
        public void run() {
            mApiClient.getVideoSessions(this, mDevice);
        }

        /**
         * Marking the task invalid first makes isValid return false as soon as the task is
         * cancelled.
         */
        @Override
        public boolean cancel() {
            invalidate();
            return super.cancel();
        }

        @Override
        public void onSuccess(JSONObject responseJson) {
            // Any non-null response counts as a found session, so the callback fires on each such
            // poll until the poll is cancelled. The id defaults to the device GUID and is replaced
            // by the conference id field when it is present and readable.
            if (responseJson != null) {
                String sessionId = mDevice.getGUID();
                if (responseJson.has(Extras.JSON_CONFERENCE_ID_KEY)) {
                    try {
                        sessionId = responseJson.getString(Extras.JSON_CONFERENCE_ID_KEY);
                        Log.d(TAG, "Found video session: " + sessionId);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing JSON", e);
                    }
                }
                mCallback.onSessionFound(mDevice, sessionId);
            } else {
                Log.i(TAG, "No sessions available");
            }
        }

        @Override
        public void onAuthFailure() {
            // TODO end conference?
        }

        @Override
        public void onAuthFailure(String reason) {
            // TODO end conference?
        }

        @Override
        public void onFailure(JSONObject responseJson) {
            Log.i(TAG, "Poll request timed out");
        }

        @Override
        public synchronized boolean isValid() {
            return mIsValid;
        }

        @Override
        public synchronized void invalidate() {
            mIsValid = false;
        }
    }
}
