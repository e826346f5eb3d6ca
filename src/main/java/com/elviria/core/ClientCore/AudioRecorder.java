/*
 * Captures 16 kHz mono 16-bit PCM from the microphone with an Android AudioRecord and pushes it
 * into a native audio channel in fixed 640-byte frames. start sets up the recorder, tries to
 * enable the platform echo canceler through reflection, begins recording and launches a
 * high-priority thread. That thread reads whatever the recorder returns and re-cuts it into whole
 * frames, carrying any tail over to the next read. stop clears mIsRecording, waits for the thread
 * and releases the recorder; native code reaches the channel through getOutputNative.
 */
package com.elviria.core.ClientCore;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.elviria.core.Utils.LogSdk;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    private AudioRecord mAudioRecord = null;
    private Thread mAudioRecordThread = null;
    private AudioChannelPtr mChannel = null;
    private int mFormat = 0;
    /**
     * 640 bytes is 320 samples, 20 ms at this rate and format; every DeliverData call from the
     * record thread uses exactly this size.
     */
    private int mFrameSize = 640;
    private boolean mIsRecording = false;
    private int mMicBufSize = 0;

    public AudioRecorder() {
        this(false);
    }

    private AudioRecorder(boolean skipChannel) {
        if (!skipChannel) {
            this.mChannel = new AudioChannelPtr("java-recorder-output");
        }
    }

    /**
     * Done by reflection, so a missing class or method is caught and only logged. It needs
     * mAudioRecord for its session id, so it must run after initMedia. A negative id, meaning the
     * lookup failed, skips creating the canceler.
     */
    private void enableAcousticEchoCanceler() {
        try {
            Class<?> clsAEC = Class.forName("android.media.audiofx.AcousticEchoCanceler");
            LogSdk.d(TAG, "AcousticEchoCanceler class = " + clsAEC);
            if ((clsAEC != null) && (isAcousticEchoCancelerAvailable(clsAEC))) {
                LogSdk.d(TAG, "AcousticEchoCancelerAvailable = yes");
                Method createMethod = clsAEC.getMethod("create", Integer.TYPE);
                int nAudioSessionId = getAudioSessionId();
                LogSdk.d(TAG, "AudioSession ID = " + nAudioSessionId);
                if (nAudioSessionId >= 0) {
                    Object aecObject = createMethod.invoke(null, nAudioSessionId);
                    LogSdk.d(TAG, "AcousticEchoCanceler obj = " + aecObject);
                    if (aecObject != null) {
                        LogSdk.d(TAG, "AcousticEchoCanceler created = yes");
                        Method enableMethod = aecObject.getClass().getMethod("setEnabled", Boolean.TYPE);
                        if (enableMethod != null) {
                            enableMethod.invoke(aecObject, true);
                            LogSdk.d(TAG, "AcousticEchoCanceler enabled = yes");
                        } else {
                            LogSdk.d(TAG, "AcousticEchoCanceler enabled = no");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "enableAcousticEchoCanceler not supported for this OS");
        }
    }

    /**
     * Returns -1 when the method cannot be found or invoked.
     */
    private int getAudioSessionId() {
        int nRet = -1;
        try {
            Method method = this.mAudioRecord.getClass().getMethod("getAudioSessionId");
            nRet = (Integer) method.invoke(this.mAudioRecord);
        } catch (Exception ignored) {
        }
        return nRet;
    }

    private boolean initMedia() {
        boolean bIsInited = false;
        try {
            // The recorder buffer is the platform minimum or 3200 bytes (100 ms at this format),
            // whichever is larger. The thread's read buffer uses the same size.
            int bufSizeMic = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            this.mMicBufSize = Math.max(bufSizeMic, 3200);
            LogSdk.d(TAG, "initialize AudioRecord with: MicBufferSize :" + this.mMicBufSize + " mFrameSise: " + this.mFrameSize + " bufSizeMic: " + bufSizeMic);
            this.mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.mMicBufSize);
            // On this path mAudioRecord stays set and false is returned; start then calls unInit
            // to release it.
            if (this.mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                LogSdk.d(TAG, "Cannot initialize AudioRecord with:\n  AudioSource : " + this.mAudioRecord.getAudioSource() + "\n  SampleRate : " + this.mAudioRecord.getSampleRate() + "\n  ChannelConfiguration : " + this.mAudioRecord.getChannelConfiguration() + "\n  AudioFormat : " + this.mAudioRecord.getAudioFormat() + "\n  BufferSize :" + this.mMicBufSize);
            } else {
                bIsInited = true;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            unInit();
        }
        return bIsInited;
    }

    private boolean isAcousticEchoCancelerAvailable(Class<?> clsAEC) {
        boolean bIsAvailable = false;
        try {
            if (clsAEC != null) {
                Method availableMethod = clsAEC.getMethod("isAvailable");
                bIsAvailable = (Boolean) availableMethod.invoke(null);
            }
        } catch (Exception e) {
            Log.d("audio-test", "isAcousticEchoCancelerAvailable not supported for this OS");
        }
        return bIsAvailable;
    }

    /**
     * Always reports false, whatever enableAcousticEchoCanceler manages to do.
     */
    public static boolean isAudioFxAECAvailable() {
        return false;
    }

    private final native void nativeCreate();

    private final native void nativeDestory();

    /**
     * Unrecognized names give MediaRecorder.AudioSource.DEFAULT.
     */
    private int recordSrcStringToInt(String source) {
        int nSource = MediaRecorder.AudioSource.DEFAULT;
        if (source.equalsIgnoreCase("generic")) {
            nSource = MediaRecorder.AudioSource.MIC;
        } else if (source.equalsIgnoreCase("camcorder")) {
            nSource = MediaRecorder.AudioSource.CAMCORDER;
        } else if (source.equalsIgnoreCase("voice-recognition")) {
            nSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        } else if (source.equalsIgnoreCase("voice-communication")) {
            nSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        }
        return nSource;
    }

    private void unInit() {
        if (this.mAudioRecord != null) {
            this.mAudioRecord.release();
            this.mAudioRecord = null;
        }
    }

    protected void Zero(byte[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = 0;
        }
    }

    /**
     * Errors during stop are logged, not thrown.
     */
    public void destroy() {
        try {
            LogSdk.i(TAG, "AudioRecorder - destroy started");
            stop();
            this.mAudioRecord = null;
            this.mAudioRecordThread = null;
            LogSdk.i(TAG, "AudioRecorder - destroy finished");
        } catch (Throwable e) {
            LogSdk.e(TAG, "Failed running release!", e);
        }
    }

    public long getOutputNative() {
        return this.mChannel.getNativeObj();
    }

    public boolean isRecording() {
        return this.mIsRecording;
    }

    public void start() throws Exception {
        // A second start while recording does nothing.
        if (!this.mIsRecording) {
            if (!initMedia()) {
                LogSdk.d(TAG, "Failed initializing AudioDuplex!");
                unInit();
                throw new Exception("Failed initializing AudioDuplex!");
            }
            this.mIsRecording = true;
            this.mAudioRecordThread = new Thread("JavaAudioRecordThread") {
                @Override
                public void run() {
                    int remaining;
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    // aBuffer receives each read of up to mMicBufSize bytes, passBuffer assembles
                    // one outgoing frame, and rBuffer holds the tail left over from the previous
                    // read. rBuffer starts with limit 0, meaning no tail is pending.
                    ByteBuffer aBuffer = ByteBuffer.allocateDirect(mMicBufSize);
                    ByteBuffer passBuffer = ByteBuffer.allocateDirect(mFrameSize);
                    ByteBuffer rBuffer = ByteBuffer.allocateDirect(mFrameSize);
                    ((Buffer) rBuffer).limit(0);
                    try {
                        while (mIsRecording) {
                            // When the read returns 0 or a negative error code nothing is
                            // delivered, and the loop reads again.
                            int numBytesReadFromRecord = mAudioRecord.read(aBuffer, mMicBufSize);
                            if (numBytesReadFromRecord > 0) {
                                // Carry-over path, e.g. with 360 bytes pending: they go to the
                                // front of passBuffer, and the first 640 - 360 = 280 bytes of this
                                // read complete the frame, which is delivered. aBuffer is then
                                // left at position 280, limited to the read length, for the loop
                                // below.
                                if (rBuffer.remaining() > 0) {
                                    if (numBytesReadFromRecord != mFrameSize) {
                                        LogSdk.w(TAG, "read " + numBytesReadFromRecord + " bytes, required " + mFrameSize + " bytes");
                                    }
                                    ((Buffer) passBuffer).rewind();
                                    passBuffer.put(rBuffer);
                                    // rBuffer's limit equals the pending byte count, because it
                                    // was flipped after being filled.
                                    remaining = mFrameSize - rBuffer.limit();
                                    ((Buffer) aBuffer).position(0);
                                    ((Buffer) aBuffer).limit(remaining);
                                    passBuffer.put(aBuffer);
                                    mChannel.DeliverData(passBuffer, mFrameSize);
                                    ((Buffer) rBuffer).limit(0);
                                    ((Buffer) aBuffer).position(remaining);
                                    ((Buffer) aBuffer).limit(numBytesReadFromRecord);
                                } else {
                                    ((Buffer) aBuffer).position(0);
                                    ((Buffer) aBuffer).limit(numBytesReadFromRecord);
                                }
                                // Cuts whole frames out of what is left: each pass narrows the
                                // limit to position + 640, copies that slice and moves on. With a
                                // 1000-byte read and nothing pending, one frame from bytes 0 to
                                // 640 is sent and 360 remain.
                                while (aBuffer.remaining() >= mFrameSize) {
                                    ((Buffer) passBuffer).rewind();
                                    remaining = aBuffer.position() + mFrameSize;
                                    ((Buffer) aBuffer).limit(remaining);
                                    passBuffer.put(aBuffer);
                                    mChannel.DeliverData(passBuffer, mFrameSize);
                                    ((Buffer) aBuffer).position(remaining);
                                    ((Buffer) aBuffer).limit(numBytesReadFromRecord);
                                }
                                // The tail shorter than a frame is copied into rBuffer and
                                // flipped, so its limit becomes the pending count used on the next
                                // read.
                                if (aBuffer.remaining() > 0) {
                                    ((Buffer) rBuffer).clear();
                                    rBuffer.put(aBuffer);
                                    ((Buffer) rBuffer).flip();
                                }
                            }
                        }
                        Log.d(TAG, "record thread stopped!");
                    } catch (Exception e) {
                        LogSdk.e(TAG, "Failed running MyAudioRecordThread!", e);
                    }
                }
            };
            // The echo canceler is set up before recording begins, and the thread starts only
            // after startRecording.
            enableAcousticEchoCanceler();
            this.mAudioRecord.startRecording();
            this.mAudioRecordThread.start();
        }
    }

    public void stop() {
        if (this.mIsRecording) {
            // Clearing the flag ends the read loop; the join waits at most 1 s before the recorder
            // is released.
            this.mIsRecording = false;
            if (this.mAudioRecordThread != null) {
                try {
                    this.mAudioRecordThread.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            unInit();
        }
    }
}
