/*
 * Runs a conferencing SDK client inside an Android started service, driven by init, join and leave
 * intents that the static factory methods build. Progress is kept in a StatefulTaskScheduler over
 * ConferenceManagerState. SDK result listeners and ConferenceEventsListener move the scheduler,
 * and sticky tasks registered in onCreate do the work of each state. The usual path is
 * UNINITALIZED, AUTHORIZED (login), DISCONNECTED, CONNECTING (audio and camera up), CONNECTED,
 * DISCONNECTING (media down), then DISCONNECTED again. Join and leave requests wait as one-shot
 * tasks for DISCONNECTED or CONNECTED, so init must come before a join can proceed.
 */
package com.ralnetro.icpooch.conference;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralnetro.icpooch.BuildConfig;
import com.ralnetro.icpooch.Extras;
import com.elviria.core.LoggerListener;
import com.elviria.core.media.elviRiaCamera;
import com.elviria.core.sdk_error;
import com.elviria.sdk.api.elviRiaClient;
import com.elviria.sdk.interfaces.AVChatListener;
import com.elviria.sdk.interfaces.AudioControllerListener;
import com.elviria.sdk.interfaces.Participant;
import com.elviria.sdk.interfaces.VideoControllerListener;
import com.elviria.sdk.interfaces.elviRiaSdkResult;
import com.elviria.sdk.interfaces.elviRiaSdkResultListener;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.RandomStringUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * elviRia API wrapper service
 */
public class ElviriaService extends Service {


    private static final String ACTION_JOIN_CONFERENCE = "com.ralnetro.icpooch.JOIN_CONFERENCE";
    private static final String ACTION_LEAVE_CONFERENCE = "com.ralnetro.icpooch.LEAVE_CONFERENCE";
    private static final String ACTION_INIT = "com.ralnetro.icpooch.INIT_SDK";
    /**
     * Away-mode timeout in milliseconds: 30000 ms means that 30 seconds after reaching CONNECTED
     * with nobody present, the timer asks to leave.
     */
    private static final long CONFERENCE_TIMEOUT = 30000;
    /**
     * Null until initSdk succeeds, and reset to null if creating it throws; every state task
     * dereferences it.
     */
    private elviRiaClient mSdkClient;
    /**
     * Random name taken from the init intent and read later by the AUTHORIZED sticky task to log
     * in.
     */
    private String mUsername;

    /**
     * UNINITALIZED is the initial state; queued join requests run on DISCONNECTED and queued leave
     * requests run on CONNECTED.
     */
    private enum ConferenceManagerState {
        UNINITALIZED,
        AUTHORIZED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }

    private final static String TAG = ElviriaService.class.getSimpleName();
    /**
     * Written by each join request and read on entering CONNECTED to decide whether the timeout
     * starts.
     */
    private boolean mAwayMode;
    private ConferenceEventsListener mInternalListener;
    /**
     * Daemon timer for the away timeout; it is replaced rather than reused because a cancelled
     * java.util.Timer rejects new tasks.
     */
    private Timer mTimer;
    /**
     * Guards replacing and cancelling mTimer.
     */
    private final Object mTimerLock = new Object();

    /**
     * One object receives the SDK's conference, video and audio callbacks and turns them into
     * EventBus posts and scheduler moves.
     */
    private class ConferenceEventsListener
            implements AVChatListener, VideoControllerListener, AudioControllerListener {
        @Override
        public void onReceiveData(String clientId, byte[] data) {

        }

        @Override
        public void onConferenceError(sdk_error error) {
            Log.d(TAG, "onConferenceError: " + sdk_error.getErrorString(error));
        }

        @Override
        public void onNetworkReliability(int level) {

        }

        @Override
        public void onConferenceStateChanged(ConferenceState conferenceState, sdk_error error) {
            Log.d(TAG, "onConferenceStateChanged: " + conferenceState + " error: " + sdk_error.getErrorString(error));

            // Only an OK Joined or an OK Disconnected report is a clean transition; any other
            // state or error code falls to the last branch.
            if (sdk_error.OK == error && ConferenceState.Joined == conferenceState ) {
                EventBus.getDefault().post(new Events.JoinedConference());
                mTaskScheduler.moveToState(ConferenceManagerState.CONNECTED);
            } else if (sdk_error.OK == error && ConferenceState.Disconnected == conferenceState) {
                EventBus.getDefault().post(new Events.LeftConference());
                mTaskScheduler.moveToState(ConferenceManagerState.DISCONNECTED);
            } else { // Error state detected.
                // go through loop 1st to DISCONNECTING and then to DISCONNECTED state.
                Log.e(TAG, "Elviria Error state detected");
                EventBus.getDefault().post(new Events.LeftConference());
                // Passing through DISCONNECTING first runs its sticky task, which releases audio
                // and camera and resets the timer, before DISCONNECTED clears participants.
                mTaskScheduler.moveToState(ConferenceManagerState.DISCONNECTING);
                mTaskScheduler.moveToState(ConferenceManagerState.DISCONNECTED);

            }
        }

        @Override
        public void onParticipantJoined(Participant participant, String userData) {
            // Tracking each participant lets onParticipantLeft and the away timer tell whether the
            // room is empty.
            mParticipants.add(participant);
            mSdkClient.getAVChat().getVideoController().registerRemote(participant.getID());
            EventBus.getDefault().post(new Events.ParticipantJoined(participant));
        }

        @Override
        public void onParticipantLeft(Participant participant) {
            mParticipants.remove(participant);
            mSdkClient.getAVChat().getVideoController().unregisterRemote(participant.getID());
            // When the last participant leaves, the service leaves as well; the leave only runs
            // once the scheduler is CONNECTED.
            if (mParticipants.isEmpty()) {
                handleLeaveIntent();
            }

            EventBus.getDefault().post(new Events.ParticipantLeft(participant));

        }

        @Override
        public void onSecurityState(boolean isSecure) {

        }

        @Override
        public void onAudioTransmitStateChanged(boolean transmitting, sdk_error error) {

        }

        @Override
        public void onAudioReceiveStateChanged(boolean receiving, sdk_error error) {

        }

        @Override
        public void onMicrophoneStateChange(boolean active, sdk_error error) {
            EventBus.getDefault().post(new Events.MicrophoneStateChanged(active));
        }

        @Override
        public void onSpeakerStateChange(boolean active, sdk_error error) {
            EventBus.getDefault().post(new Events.SpeakerStateChanged(active));
        }

        @Override
        public void onRemoteVideoStateChanged(String participantId, RemoteVideoState state, int width, int height, sdk_error error) {
        }

        @Override
        public void onCameraStateChanged(elviRiaCamera.elviRiaCameraState state,
                                         String cameraId, int width, int height, int fps, sdk_error error) {
            // Transmit follows the camera: opening starts sending video and closing stops it;
            // other camera states are ignored.
            switch (state) {
                case CameraClosed:
                    mSdkClient.getAVChat().getVideoController().stopTransmit();
                    EventBus.getDefault().post(new Events.CameraChangedEvent(false));
                    break;
                case CameraOpened:
                    mSdkClient.getAVChat().getVideoController().startTransmit();
                    EventBus.getDefault().post(new Events.CameraStarted(width, height, fps));
                    break;
            }
        }

        @Override
        public void onTransmitStateChanged(boolean transmitting, sdk_error error) {

        }

        @Override
        public void onVideoPreviewStateChanged(boolean started, sdk_error error) {

        }

        @Override
        public void onCameraChanged(String cameraId, sdk_error error) {

        }
    }

    private StatefulTaskScheduler<ConferenceManagerState> mTaskScheduler;
    /**
     * Insertion-ordered set of remote participants with initial capacity 5; it is cleared on every
     * entry to DISCONNECTED.
     */
    Set<Participant> mParticipants = new LinkedHashSet<Participant>(5);

    @Override
    public void onCreate() {
        super.onCreate();

        // Starting in UNINITALIZED means no sticky task runs until the authorization callback
        // moves the scheduler.
        mTaskScheduler = new StatefulTaskSchedulerImpl<ConferenceManagerState>(
                ConferenceManagerState.UNINITALIZED);

        mInternalListener = new ConferenceEventsListener();

        // The handlers are registered before any intent arrives, so each later state change finds
        // its handler.
        configureStickyTasks();
        // Creates the first timer, so startTimeoutTimer and onDestroy always have one.
        resetTimer();
    }

    private void configureStickyTasks() {
        // Resetting the timer here cancels any pending away timeout, so it cannot fire after the
        // conference is left.
        mTaskScheduler.runStickyWhenInState(ConferenceManagerState.DISCONNECTING,
                new Runnable() {
                    @Override
                    public void run() {
                        mSdkClient.getAVChat().getAudioController().uninitAudio(mAudioUninitListener);
                        mSdkClient.getAVChat().getVideoController().closeCamera();
                        resetTimer();
                    }
                });
        // Entered right after join is issued; opening the camera leads to the CameraOpened
        // callback, which starts transmit.
        mTaskScheduler.runStickyWhenInState(ConferenceManagerState.CONNECTING, new Runnable() {
            @Override
            public void run() {
                mSdkClient.getAVChat().getAudioController().initAudio(mAudioInitListener);
                mSdkClient.getAVChat().getVideoController().openCamera();
            }
        });
        // A successful login moves on to DISCONNECTED, the state in which joins can run.
        mTaskScheduler.runStickyWhenInState(ConferenceManagerState.AUTHORIZED, new Runnable() {
            @Override
            public void run() {
                mSdkClient.getAccount().login(mUsername, mLoginListener);
            }
        });
        // In away mode, each time the conference connects the 30-second empty-room timeout is
        // started.
        mTaskScheduler.runStickyWhenInState(ConferenceManagerState.CONNECTED, new Runnable() {
            @Override
            public void run() {
                if (mAwayMode) {
                    startTimeoutTimer();
                }
            }
        });

        // DISCONNECTED is also reached after login, so this disables the connectivity receiver
        // that a failed authorization or login enabled.
        mTaskScheduler.runStickyWhenInState(ConferenceManagerState.DISCONNECTED, new Runnable() {
            @Override
            public void run() {
                // Remove all participants on conference disconnected.
                setConnectivityChangeReceiverEnabled(false);
                mParticipants.clear();
            }
        });
    }

    /**
     * Cancelling drops every scheduled task; a fresh daemon timer is installed because a cancelled
     * Timer cannot schedule again.
     */
    private void resetTimer() {
        synchronized (mTimerLock) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer(true);
        }
    }

    private void initSdk(Intent intent) {
        mUsername = intent.getStringExtra(Extras.EXTRA_CONFERENCE_USERNAME);
        elviRiaClient.setContext(getApplicationContext());
        elviRiaClient.setLogger(new ConferenceLogListener(), LoggerListener.LogLevel.Debug);
        try {
            mSdkClient = elviRiaClient.sharedInstance();
            // The same listener object serves the chat, video and audio callback interfaces.
            mSdkClient.getAVChat().setListener(mInternalListener);
            mSdkClient.getAVChat().getVideoController().setListener(mInternalListener);
            mSdkClient.getAVChat().getAudioController().setListener(mInternalListener);
            // Authorization answers asynchronously, and mAuthorizationListener continues the
            // chain.
            mSdkClient.authorizeClient(ElviriaTokens.APP_TOKEN, mAuthorizationListener);

        } catch (Exception e) {
            // On failure the scheduler stays UNINITALIZED, so queued join requests keep waiting.
            mSdkClient = null;
            Log.e(TAG, "Could not instantiate elviRia SDK client", e);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; any other action does nothing.
        switch (intent.getAction()) {
            case ACTION_JOIN_CONFERENCE:
                handleJoinIntent(intent);
                break;
            case ACTION_LEAVE_CONFERENCE:
                handleLeaveIntent();
                break;
            case ACTION_INIT:
                initSdk(intent);
        }
        // Don't restart the service if the system kills it.
        return START_NOT_STICKY;
    }

    /**
     * The SDK's Disconnected report later completes the move from DISCONNECTING to DISCONNECTED.
     */
    private void handleLeaveIntent() {
        // Leave the conference only once it is connected
        mTaskScheduler.runOnceWhenInState(ConferenceManagerState.CONNECTED, new Runnable() {
            @Override
            public void run() {

                mSdkClient.getAVChat().leave();
                mTaskScheduler.moveToState(ConferenceManagerState.DISCONNECTING);
            }
        });
    }

    /**
     * If the service is still initializing, or is in a conference, the request waits for the next
     * DISCONNECTED.
     */
    private void handleJoinIntent(Intent intent) {
        final String conferenceId = intent.getStringExtra(Extras.EXTRA_CONFERENCE_ID);
        // Stored at once rather than when the join runs, so the latest request's value applies to
        // any pending join.
        mAwayMode = intent.getBooleanExtra(Extras.EXTRA_AWAY_MODE, false);

        mTaskScheduler.runOnceWhenInState(ConferenceManagerState.DISCONNECTED, new Runnable() {
            @Override
            public void run() {
                mSdkClient.getAVChat().join(conferenceId, "");
                // Entering CONNECTING runs its sticky task, which starts audio and the camera.
                mTaskScheduler.moveToState(ConferenceManagerState.CONNECTING);
            }
        });

    }

    @Override
    public void onDestroy() {
        synchronized (mTimerLock) {
            // Cancel stops the timer thread and drops any pending timeout.
            mTimer.cancel();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only by start intents.
        return null;
    }

    /**
     * Builds the start intent for a join; when awayMode is true, the empty-room timeout runs once
     * the service is connected.
     */
    public static Intent intentToJoinConference(Context context, String conferenceId, boolean awayMode) {
        Intent intent = createExplicitIntent(context);
        intent.setAction(ACTION_JOIN_CONFERENCE);
        intent.putExtra(Extras.EXTRA_CONFERENCE_ID, conferenceId);
        intent.putExtra(Extras.EXTRA_AWAY_MODE, awayMode);

        return intent;
    }

    public static Intent intentToLeaveConference(Context context) {
        Intent intent = createExplicitIntent(context);
        intent.setAction(ACTION_LEAVE_CONFERENCE);

        return intent;
    }

    public static Intent intentToInitialize(Context context) {
        // Each init intent gets a fresh 12-letter alphabetic username.
        String username = RandomStringUtils.randomAlphabetic(12);

        Intent intent = createExplicitIntent(context);
        intent.setAction(ACTION_INIT);
        intent.putExtra(Extras.EXTRA_CONFERENCE_USERNAME, username);
        return intent;
    }

    private static Intent createExplicitIntent(Context context) {
        return new Intent(context, ElviriaService.class);
    }

    private void startTimeoutTimer() {
        // Runs once on the timer thread after 30000 ms and leaves only if nobody has joined by
        // then; resetTimer on DISCONNECTING cancels it early.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "Firing timeout timer.");
                if (mParticipants.isEmpty()) {
                    handleLeaveIntent();
                }
            }
        }, CONFERENCE_TIMEOUT);
    }

    /**
     * On success, unmuting waits for CONNECTED, or runs at once if the service is already
     * connected; DEBUG_MODE builds leave the mute state unchanged.
     */
    private elviRiaSdkResultListener mAudioInitListener = new elviRiaSdkResultListener() {
        @Override
        public void onResult(elviRiaSdkResult result) {
            if (result.getResult() == sdk_error.OK) {
                mTaskScheduler.runOnceWhenInState(ConferenceManagerState.CONNECTED, new Runnable() {
                    @Override
                    public void run() {
                        // on Initialize audio
                        if (!BuildConfig.DEBUG_MODE) {

                            mSdkClient.getAVChat().getAudioController().setPlaybackMuted(false);
                            mSdkClient.getAVChat().getAudioController().setRecordMuted(false);
                        }
                    }
                });

            }
        }
    };

    private elviRiaSdkResultListener mAudioUninitListener = new elviRiaSdkResultListener() {
        @Override
        public void onResult(elviRiaSdkResult result) {
        }
    };
    /**
     * Success moves to AUTHORIZED, whose sticky task logs in; failure enables the
     * connectivity-change receiver component instead.
     */
    private elviRiaSdkResultListener mAuthorizationListener = new elviRiaSdkResultListener() {
        @Override
        public void onResult(elviRiaSdkResult result) {
            Log.d(TAG, "Authorization result: " + result);
            if (result.getResult() == sdk_error.OK) {
                mTaskScheduler.moveToState(ConferenceManagerState.AUTHORIZED);
            } else {
                setConnectivityChangeReceiverEnabled(true);
            }
        }
    };

    /**
     * Success moves to DISCONNECTED, where pending joins run; failure enables the
     * connectivity-change receiver component.
     */
    private elviRiaSdkResultListener mLoginListener = new elviRiaSdkResultListener() {
        @Override
        public void onResult(elviRiaSdkResult result) {
            Log.d(TAG, "Login result: " + result);
            if (result.getResult() == sdk_error.OK) {
                mTaskScheduler.moveToState(ConferenceManagerState.DISCONNECTED);
            } else {
                setConnectivityChangeReceiverEnabled(true);
            }
        }
    };


    /**
     * Switches the ConnectivityChangeBroadcaseReceiver component on or off; DONT_KILL_APP keeps
     * the app process alive through the change.
     */
    private void setConnectivityChangeReceiverEnabled(boolean enabled) {
        ComponentName receiver = new ComponentName(getApplicationContext(),
                ConnectivityChangeBroadcaseReceiver.class);

        PackageManager pm = getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
