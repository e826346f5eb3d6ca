package com.ralnetro.icpooch.conference;

import android.support.annotation.Nullable;

import com.elviria.core.sdk_error;
import com.elviria.sdk.interfaces.AudioController;
import com.elviria.sdk.interfaces.AudioControllerListener;
import com.elviria.sdk.interfaces.AudioRouteController;
import com.elviria.sdk.interfaces.elviRiaSdkResult;
import com.elviria.sdk.interfaces.elviRiaSdkResultListener;

/**
 * Proxy for the AudioController interface that tracks whether audio has been initialized,
 * so init and uninit are only forwarded when the state actually changes.
 */
public class AudioControllerProxy implements AudioController {

    private AudioController mAudioControllerDelegate;
    private boolean         mAudioInitialized;

    public AudioControllerProxy(AudioController delegate) {
        mAudioControllerDelegate = delegate;
    }

    @Override
    public void setAudioRouteMode(AudioRouteMode mode) {
        mAudioControllerDelegate.setAudioRouteMode(mode);
    }

    @Override
    public void setListener(AudioControllerListener listener) {
        mAudioControllerDelegate.setListener(listener);
    }

    @Override
    public void initAudio(@Nullable elviRiaSdkResultListener audioInitListener) {
        if (!mAudioInitialized) {
            mAudioControllerDelegate.initAudio(new elviRiaSdkResultListener() {
                @Override
                public void onResult(elviRiaSdkResult result) {
                    if (result.getResult() == sdk_error.OK) {
                        mAudioInitialized = true;
                    }
                }
            });
        }
    }

    @Override
    public void uninitAudio(@Nullable elviRiaSdkResultListener audioUninitListener) {
        if (mAudioInitialized) {
            mAudioControllerDelegate.uninitAudio(new elviRiaSdkResultListener() {
                @Override
                public void onResult(elviRiaSdkResult result) {
                    if (result.getResult() == sdk_error.OK) {
                        mAudioInitialized = false;
                    }
                }
            });
        }
    }

    @Override
    public boolean isPlaybackMuted() {
        return mAudioControllerDelegate.isPlaybackMuted();
    }

    @Override
    public boolean isRecordMuted() {
        return mAudioControllerDelegate.isRecordMuted();
    }

    @Override
    public void setRecordMuted(boolean mode) {
        mAudioControllerDelegate.setRecordMuted(mode);
    }

    @Override
    public void setPlaybackMuted(boolean mode) {
        mAudioControllerDelegate.setPlaybackMuted(mode);
    }

    @Override
    public AudioRouteController getAudioRouteController() {
        return mAudioControllerDelegate.getAudioRouteController();
    }
}
