/*
 * Runs the call screen. It shows a connecting dialog, keeps the display awake and visible over the
 * lock screen, and reacts to EventBus conference events by binding video renders, toggling the
 * local preview and updating the mute icons. Its settings come from the extras written by
 * intentToStart; away mode hides the button bar and suppresses the preview. Hang-up, back and the
 * dialog's cancel button all ask ElviriaService to leave and then finish, while a LeftConference
 * event only finishes.
 */
package com.ralnetro.icpooch.conference;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ralnetro.icpooch.Extras;
import com.ralnetro.icpooch.R;
import com.ralnetro.icpooch.api.APIv1Client;
import com.ralnetro.icpooch.api.BaseResultHandler;
import com.ralnetro.icpooch.api.Device;
import com.elviria.sdk.api.elviRiaClient;
import com.elviria.sdk.api.ui.VideoPanel;
import com.elviria.sdk.interfaces.AudioController;
import com.elviria.sdk.interfaces.VideoController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * The video call screen.
 */
public class ElviriaActivity extends Activity {

    private static final String TAG       = ElviriaActivity.class.getSimpleName();

    @Bind(R.id.video_participant)
    VideoPanel         mParticipantVideoView;
    @Bind(R.id.video_preview)
    VideoPanel         mPreviewVideoView;
    @Bind(R.id.container_video_preview)
    FrameLayout        mPreviewContainerView;
    @Bind(R.id.btn_mic_mute)
    ImageButton        mMicMuteButton;
    @Bind(R.id.btn_sound_mute)
    ImageButton        mSoundMuteButton;
    @Bind(R.id.button_bar)
    View               mButtonBar;
    @Bind(R.id.btn_drop_cookie)
    Button             mDropCookieButton;
    @Bind(R.id.tv_message)
    TextView           mMessageText;

    /**
     * Created and shown in onCreate; dismissed when the conference is joined or the activity is
     * destroyed.
     */
    private AlertDialog mProgressDialog;

    /**
     * Set only from the intent; true hides the button bar and skips the local preview.
     */
    private boolean    mAwayMode;

    private Device     mDevice;

    /**
     * Both stay null if the SDK lookup in onCreate throws.
     */
    VideoController mVideoController;
    AudioController mAudioController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elviria);
        // Binding must follow setContentView so the IDs resolve, and unpackIntent must run before
        // configureButtonBar, which reads mAwayMode.
        ButterKnife.bind(this);

        hideActionBar();
        unpackIntent();

        configureButtonBar();

        showProgressDialog();
        screenOn();
        // From here on, conference events reach the @Subscribe methods until onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        try {
            mVideoController = elviRiaClient.sharedInstance().getAVChat().getVideoController();
            mAudioController = elviRiaClient.sharedInstance().getAVChat().getAudioController();
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
    }
    private void hideActionBar() {
        ActionBar ab = getActionBar();
        if(ab != null) {
            ab.hide();
        }
    }
    private void unpackIntent() {
        mAwayMode = getIntent().getBooleanExtra(Extras.EXTRA_AWAY_MODE, false);
        // Without this extra, mDevice stays null and is passed to dropCookie as it is.
        if ( getIntent().hasExtra(Extras.EXTRA_DEVICE) ) {
            mDevice = (Device) getIntent().getSerializableExtra(Extras.EXTRA_DEVICE);
        }
    }

    private void configureButtonBar() {
        if (mAwayMode) {
            mButtonBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops events from reaching views being torn down; cancelling the
        // timer keeps onFinish from touching the button afterwards.
        EventBus.getDefault().unregister(this);
        screenOff();
        mCookieHandler.invalidate();
        mDropTimer.cancel();
        mProgressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        doDisconnect();
    }

    @OnClick(R.id.btn_hang_up)
    public void endCallClicked(View view) {
        doDisconnect();
    }

    /**
     * Sends the leave intent to the service and then closes the screen at once, without waiting
     * for LeftConference.
     */
    private void doDisconnect() {
        Intent leaveIntent = ElviriaService.intentToLeaveConference(this);
        startService(leaveIntent);
        finish();
    }

    @OnClick(R.id.btn_sound_mute)
    public void muteClicked(View view) {
        // The icon is not changed here; it follows the SpeakerStateChanged event.
        boolean mute = !mAudioController.isPlaybackMuted();
        mAudioController.setPlaybackMuted(mute);
    }

    @OnClick(R.id.btn_mic_mute)
    public void microphoneClicked(View view) {
        // Toggles from the controller's current state, not a local copy; the icon waits for
        // MicrophoneStateChanged.
        boolean muted = mAudioController.isRecordMuted();
        mAudioController.setRecordMuted(!muted);
    }

    @OnClick(R.id.btn_drop_cookie)
    public void dropTreatClicked(View view) {
        // The button stays disabled for the timer's three seconds whatever the request returns,
        // which allows one drop per countdown.
        mDropCookieButton.setEnabled(false);
        mDropTimer.start();
        APIv1Client.getInstance(this).dropCookie(mCookieHandler, mDevice);
    }

    /**
     * Created as a field initializer, like mDropTimer, so both exist before onCreate and can
     * always be invalidated or cancelled in onDestroy.
     */
    private BaseResultHandler mCookieHandler = new BaseResultHandler(this) {
        @Override
        public void onSuccess(JSONObject response) {
            Toast.makeText(ElviriaActivity.this, R.string.cookie_dropped, Toast.LENGTH_SHORT).show();
        }

        // A failed drop shows nothing; the timer still re-enables the button.
        @Override
        public void onFailure(JSONObject errorResponse) {
        }
    };

    /**
     * Ticks every second for three seconds, and integer division gives whole seconds, e.g. 2400 ms
     * left shows as 2.
     */
    private CountDownTimer mDropTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            mDropCookieButton.setText(""+(millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            mDropCookieButton.setEnabled(true);
            mDropCookieButton.setText(R.string.drop_cookie);
        }
    };

    private void showProgressDialog() {
        // Not cancelable, so back and outside taps leave it up; apart from joining, the only way
        // out is the negative button, which leaves the conference.
        mProgressDialog = new AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.dialog_connecting_title)
            .setMessage(R.string.dialog_connecting_message)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    doDisconnect();
                }
            })
            .create();
        mProgressDialog.show();
    }

    private void screenOn() {
        Window window = getWindow();
        // Together these flags wake the screen, show the call over the keyguard and keep the
        // display on for the whole call.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void screenOff() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /***** EventBus subscribers *****/

    @Subscribe
    public void onJoinedConference(Events.JoinedConference event) {
        Log.d(TAG, "onJoinedConference");
        // Joining ends the connecting state; the dialog is not shown again afterwards.
        mProgressDialog.dismiss();
    }

    @Subscribe
    public void onLeftConference(Events.LeftConference event) {
        Log.d(TAG, "onLeftConference");
        finish();
    }

    @Subscribe
    public void onParticipantJoined(Events.ParticipantJoined event) {
        Log.d(TAG, "onParticipantJoined");
        try {
            // Each remote participant is rendered by ID into the single participant panel, and the
            // waiting message is hidden once video is bound.
            mVideoController.bindRender(event.participant.getID(), mParticipantVideoView);
            mParticipantVideoView.setVisibility(View.VISIBLE);
            mMessageText.setVisibility(View.INVISIBLE);
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onParticipantLeft(Events.ParticipantLeft event) {
        Log.d(TAG, "onParticipantLeft");

        try {
            // The message text is not shown again here, so the panel area simply goes blank.
            mVideoController.unbindRender(event.participant.getID(), mParticipantVideoView);
            mParticipantVideoView.setVisibility(View.INVISIBLE);
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

    }

    @Subscribe
    public void onCameraChanged(Events.CameraChangedEvent event) {
        Log.d(TAG, "onCameraChanged");
        try {
            // Null is the same key the preview was bound with in onCameraStarted.
            mVideoController.unbindRender(null, mPreviewVideoView);
            mPreviewVideoView.setVisibility(View.INVISIBLE);
            mPreviewContainerView.setVisibility(View.INVISIBLE);
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        // Outside the try, so the preview is closed even when unbinding throws.
        mVideoController.closePreview();
    }

    @Subscribe
    public void onCameraStarted(Events.CameraStarted event) {
        // In away mode no preview is bound or shown at all.
        if (!mAwayMode) {
            try {
                mVideoController.bindRender(null, mPreviewVideoView);
                mVideoController.openPreview();
                // Z-order on top keeps the small preview surface above the participant panel.
                mPreviewVideoView.setZOrderOnTop(true);
                adjustPreviewSize(event.width, event.height);
                mPreviewContainerView.setVisibility(View.VISIBLE);
                mPreviewVideoView.setVisibility(View.VISIBLE);
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe
    public void onMicrophoneStateChanged(Events.MicrophoneStateChanged event) {
        Log.d(TAG, "onMicrophoneStateChanged");
        mMicMuteButton.setImageResource(event.active ? R.drawable.ic_action_mic : R.drawable.ic_action_mic_muted);
    }

    @Subscribe
    public void onSpeakerStateChanged(Events.SpeakerStateChanged event) {
        Log.d(TAG, "onSpeakerStateChanged");
        mSoundMuteButton.setImageResource(event.active ? R.drawable.ic_action_volume_on : R.drawable.ic_action_volume_muted);
    }

    private void adjustPreviewSize(int previewWidth, int previewHeight) {

        ViewGroup.LayoutParams previewLayoutParams = mPreviewVideoView.getLayoutParams();
        // The preview takes a quarter of the screen width and keeps the camera's aspect ratio. For
        // example, a width of 1080 px gives 270, and a 640x480 camera gives 480*270/640 = 202
        // after integer truncation. previewWidth must be non-zero, or the division throws.
        int areaSize = getResources().getDisplayMetrics().widthPixels / 4;
        previewLayoutParams.height = previewHeight * areaSize / previewWidth;
        previewLayoutParams.width = areaSize;

        mPreviewVideoView.setLayoutParams(previewLayoutParams);
    }

    public static Intent intentToStart(Context context, Device device, boolean isAwayMode) {
        Intent intent = new Intent(context, ElviriaActivity.class);

        Bundle extras = new Bundle();
        // NEW_TASK allows this activity to be started from a non-activity context such as a
        // service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        extras.putBoolean(Extras.EXTRA_AWAY_MODE, isAwayMode);
        extras.putSerializable(Extras.EXTRA_DEVICE, device);
        intent.putExtras(extras);

        return intent;
    }
}
