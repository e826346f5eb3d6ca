/*
 * Plays 16 kHz mono 16-bit PCM pulled from a native audio channel through an Android AudioTrack.
 * start builds the track, then a high-priority thread repeatedly asks the channel for 640-byte
 * frames and writes each result to the track. The thread runs until stop clears mIsPlaying, waits
 * for the thread and releases the track. The channel is created in the constructor unless
 * skipChannel is set, and native code reaches it through getInputNative.
 */
package com.elviria.core.ClientCore;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.elviria.core.Utils.LogSdk;

import java.nio.ByteBuffer;

public class AudioPlayer {
    private static final String TAG = "AudioPlayer";
    private AudioTrack mAudioTrack = null;
    private Thread mAudioTrackThread = null;
    private AudioChannelPtr mChannel = null;
    /**
     * At 16000 samples per second and 2 bytes per mono sample, 640 bytes is 320 samples, or 20 ms
     * of audio.
     */
    private final int mFrameSize = 640;
    private boolean mIsPlaying = false;
    private int mSpkBufferSize = 0;

    public AudioPlayer() {
        this(false);
    }

    AudioPlayer(boolean skipChannel) {
        if (!skipChannel) {
            this.mChannel = new AudioChannelPtr("java-player-input");
        }
    }

    private final native void nativeCreate();

    private final native void nativeDestory();

    /**
     * Unknown names fall back to STREAM_VOICE_CALL, the same result as "voice".
     */
    private int playModeStringToInt(String mode) {
        int ret = AudioManager.STREAM_VOICE_CALL;
        if (mode.equalsIgnoreCase("voice")) {
            ret = AudioManager.STREAM_VOICE_CALL;
        } else if (mode.equalsIgnoreCase("system")) {
            ret = AudioManager.STREAM_SYSTEM;
        } else if (mode.equalsIgnoreCase("media")) {
            ret = AudioManager.STREAM_MUSIC;
        }
        return ret;
    }

    protected void Zero(byte[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = 0;
        }
    }

    public void destroy() {
        stop();
    }

    /**
     * Stops playback, then releases the channel, which only exists when the player was not built
     * with skipChannel.
     */
    @Override
    protected void finalize() {
        destroy();
        if (this.mChannel != null) {
            this.mChannel.release();
            this.mChannel = null;
        }
    }

    /**
     * Needs the channel, so the player must not have been built with skipChannel set.
     */
    public long getInputNative() {
        Log.d("audioTest", "getInputNative was called");
        return this.mChannel.getNativeObj();
    }

    /**
     * Any previous track is released first, so repeated calls do not leave one behind. The buffer
     * is the platform minimum or 3200 bytes (100 ms at this format), whichever is larger. On
     * failure this returns false and leaves mAudioTrack null.
     */
    protected boolean initMedia() {
        boolean bIsInited = false;
        try {
            unInit();
            int minBufSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            this.mSpkBufferSize = Math.max(3200, minBufSize);
            this.mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 16000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, this.mSpkBufferSize, AudioTrack.MODE_STREAM);
            if (this.mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                LogSdk.w(TAG, "Cannot initialize AudioTrack with properties:\n  streamType : " + this.mAudioTrack.getStreamType() + "\n  sampleRateInHz : " + this.mAudioTrack.getSampleRate() + "\n  channelConfig : " + this.mAudioTrack.getChannelConfiguration() + "\n  audioFormat : " + this.mAudioTrack.getAudioFormat() + "\n  bufferSizeInBytes : " + this.mSpkBufferSize + "\n  mode : MODE_STREAM");
                unInit();
            } else {
                bIsInited = true;
            }
        } catch (Throwable e) {
            LogSdk.e(TAG, "Failed initializing media", e);
            unInit();
        }
        return bIsInited;
    }

    public void start() throws Exception {
        // Does nothing when already playing, so a second start does not spawn a second thread.
        if (!this.mIsPlaying) {
            if (!initMedia()) {
                unInit();
                throw new Exception("Failed initializing AudioDuplex!");
            }
            this.mIsPlaying = true;
            this.mAudioTrackThread = new Thread("MyAudioTrackThread") {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    // passBuffer is passed on every request and is sized to one 640-byte frame;
                    // only buffer.size() bytes of each reply are written to the track.
                    AudioBufferPtr passBuffer = new AudioBufferPtr(0, mFrameSize);
                    ByteBuffer aBuffer = ByteBuffer.allocateDirect(mFrameSize);
                    try {
                        while (mIsPlaying) {
                            AudioBufferPtr buffer = mChannel.RequestData(passBuffer);
                            if (buffer != null) {
                                buffer.copyData(aBuffer);
                                mAudioTrack.write(aBuffer.array(), 0, buffer.size());
                            } else {
                                sleep(10);
                            }
                        }
                    } catch (Exception e) {
                        LogSdk.e(TAG, e.getMessage());
                    }
                    // Runs whether the loop ended through stop or through an exception.
                    passBuffer.release();
                }
            };
            // The track is put into play before the thread starts, so the first write goes to a
            // playing track.
            this.mAudioTrack.play();
            this.mAudioTrackThread.start();
        }
    }

    public void stop() {
        if (this.mIsPlaying) {
            // Clearing the flag ends the loop; the join waits at most 1 s before the track is
            // released.
            this.mIsPlaying = false;
            if (this.mAudioTrackThread != null) {
                try {
                    this.mAudioTrackThread.join(1000);
                } catch (InterruptedException e) {
                    LogSdk.e(TAG, e.getMessage());
                }
            }
            unInit();
        }
    }

    protected void unInit() {
        if (this.mAudioTrack != null) {
            this.mAudioTrack.release();
            this.mAudioTrack = null;
        }
    }
}
