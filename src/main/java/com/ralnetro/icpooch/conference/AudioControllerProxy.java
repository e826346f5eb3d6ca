/*
 * Wraps another AudioController and passes every call straight to it, except initAudio and
 * uninitAudio, which check a local flag first. The flag changes only inside the delegate's
 * callback, and only on an OK result, so it follows what the delegate actually reported. When
 * audio is already in the requested state, the delegate is skipped and the caller's listener gets
 * a fixed OK result at once, on the calling thread.
 */
package com.ralnetro.icpooch.conference;

import android.support.annotation.Nullable;

import com.elviria.core.sdk_error;
import com.elviria.sdk.interfaces.AudioController;
import com.elviria.sdk.interfaces.AudioControllerListener;
import com.elviria.sdk.interfaces.AudioRouteController;
import com.elviria.sdk.interfaces.elviRiaSdkResult;
import com.elviria.sdk.interfaces.elviRiaSdkResultListener;

import java.util.Hashtable;

/**
 * Proxy for the AudioController interface that tracks whether audio has been initialized,
 * so init and uninit are only forwarded when the state actually changes. The caller's listener
 * gets the result either way.
 */
public class AudioControllerProxy implements AudioController {

    /**
     * The target of every call; it is assigned only in the constructor.
     */
    private AudioController mAudioControllerDelegate;
    /**
     * Starts false, so the first initAudio always reaches the delegate; only the wrapped listeners
     * below change it.
     */
    private boolean         mAudioInitialized;

    /** The result given to a listener when audio is already in the state that it asks for. */
    private static final elviRiaSdkResult ALREADY_DONE = new elviRiaSdkResult() {
        @Override
        public sdk_error getResult() {
            return sdk_error.OK;
        }

        @Override
        public String getDescription() {
            return sdk_error.getErrorString(sdk_error.OK);
        }

        @Override
        public Hashtable<String, Object> getUserInfo() {
            // Each call returns a new empty table, so callers never share one instance.
            return new Hashtable<String, Object>();
        }
    };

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
    public void initAudio(@Nullable final elviRiaSdkResultListener audioInitListener) {
        // Not yet initialized: forward the request, wrapping the listener so the flag is updated
        // before the caller hears the result.
        if (!mAudioInitialized) {
            mAudioControllerDelegate.initAudio(new elviRiaSdkResultListener() {
                @Override
                public void onResult(elviRiaSdkResult result) {
                    // On a non-OK result the flag stays false, so a later initAudio tries the
                    // delegate again; the caller still receives the failing result.
                    if (result.getResult() == sdk_error.OK) {
                        mAudioInitialized = true;
                    }
                    if (audioInitListener != null) {
                        audioInitListener.onResult(result);
                    }
                }
            });
        } else if (audioInitListener != null) {
            audioInitListener.onResult(ALREADY_DONE);
        }
    }

    @Override
    public void uninitAudio(@Nullable final elviRiaSdkResultListener audioUninitListener) {
        // Mirrors initAudio: uninit is forwarded only while the flag is set, and only an OK result
        // clears it.
        if (mAudioInitialized) {
            mAudioControllerDelegate.uninitAudio(new elviRiaSdkResultListener() {
                @Override
                public void onResult(elviRiaSdkResult result) {
                    if (result.getResult() == sdk_error.OK) {
                        mAudioInitialized = false;
                    }
                    if (audioUninitListener != null) {
                        audioUninitListener.onResult(result);
                    }
                }
            });
        } else if (audioUninitListener != null) {
            audioUninitListener.onResult(ALREADY_DONE);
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
