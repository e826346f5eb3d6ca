/*
 * Wraps a native audio channel, a named node that can be linked into a chain so data flows from
 * one channel to the next. Producers push bytes in with DeliverData and consumers pull with
 * RequestData, both passing native AudioBufferPtr handles. The channel keeps one reusable buffer
 * for each direction, and destroyNativeObj releases both before destroying the channel itself.
 * Handlers set through IDataHandler are handed to the native side.
 */
package com.elviria.core.ClientCore;

import com.elviria.core.Utils.LogSdk;

import java.nio.ByteBuffer;

public class AudioChannelPtr extends JNIObject {
    private static final String TAG = AudioChannelPtr.class.getSimpleName();
    private AudioBufferPtr _deliverBuffer = null;
    private AudioBufferPtr _requestBuffer = null;

    public AudioChannelPtr(long cObj, String name) {
        super(cObj);
        LogSdk.w(TAG, "Create AudioChannel at address = " + cObj + " for name = " + name);
    }

    public AudioChannelPtr(String name) {
        super(nCreate(name));
        LogSdk.w(TAG, "Create AudioChannel at address = " + this._nObj + " with name = " + name);
    }

    public AudioChannelPtr(String name, IDataHandler handler) {
        super(nCreate(name));
        SetDataHandler(handler);
    }

    /**
     * Links from as the source and to as the destination; the fluent connect methods below all end
     * here.
     */
    static void Connect(AudioChannelPtr from, AudioChannelPtr to) {
        nConnect(from.getNativeObj(), to.getNativeObj());
    }

    private static native void nConnect(long from, long to);

    private static native long nCreate(String name);

    private static native void nDestroy(long obj);

    private static native String nGetName(long obj);

    private native void nConnectInput(long obj, long input);

    private native void nConnectOutput(long obj, long output);

    private native void nDeliverData(long obj, long buffer);

    private native void nDisconnectInput(long obj);

    private native void nDisconnectOutput(long obj);

    private native boolean nIsInputConnected(long obj);

    private native boolean nIsOutputConnected(long obj);

    private native long nRequestData(long obj, long request);

    private native void nSetDataHandler(long obj, IDataHandler handler);

    private native void nSetDataWriter(long obj, IDataHandler handler);

    public AudioChannelPtr Connect(AudioChannelPtr obj) {
        Connect(this, obj);
        return this;
    }

    public void ConnectInput(AudioChannelPtr obj) {
        nConnectInput(this._nObj, obj.getNativeObj());
    }

    public void ConnectOutput(AudioChannelPtr obj) {
        nConnectOutput(this._nObj, obj.getNativeObj());
    }

    /**
     * Copies size bytes from buffer into a native buffer and hands that buffer to the channel. The
     * native buffer is kept between calls and reallocated only when size changes, so a caller that
     * always delivers 640-byte frames, as AudioRecorder does, allocates once.
     */
    public void DeliverData(ByteBuffer buffer, int size) {
        if ((this._deliverBuffer != null) && (size != this._deliverBuffer.size())) {
            LogSdk.d(TAG, "AudioChannelPtr deallocate deliver buffer of size " + this._deliverBuffer.size());
            this._deliverBuffer.release();
            this._deliverBuffer = null;
        }
        if (this._deliverBuffer == null) {
            LogSdk.d(TAG, "AudioChannelPtr allocate deliver buffer of size " + size);
            this._deliverBuffer = new AudioBufferPtr(0, size);
        }
        this._deliverBuffer.write(buffer, size);
        nDeliverData(this._nObj, this._deliverBuffer.getNativeObj());
    }

    public void Disconnect() {
        DisconnectInput();
        DisconnectOutput();
    }

    public void DisconnectInput() {
        nDisconnectInput(this._nObj);
    }

    public void DisconnectOutput() {
        nDisconnectOutput(this._nObj);
    }

    /**
     * The request buffer is allocated once, sized from the first request. Each call then swaps in
     * the handle returned by the native side, so the returned object is the same every time and
     * its contents only hold until the next call.
     */
    public AudioBufferPtr RequestData(AudioBufferPtr request) {
        if (this._requestBuffer == null) {
            LogSdk.d(TAG, "AudioChannelPtr::RequestData allocate request buffer of size " + request.size());
            this._requestBuffer = new AudioBufferPtr(0, request.size());
        }
        this._requestBuffer.replaceNativeObj(nRequestData(getNativeObj(), request.getNativeObj()));
        return this._requestBuffer;
    }

    public AudioChannelPtr SetDataHandler(IDataHandler handler) {
        nSetDataHandler(getNativeObj(), handler);
        return this;
    }

    public AudioChannelPtr SetDataWriter(IDataHandler handler) {
        nSetDataWriter(getNativeObj(), handler);
        return this;
    }

    /**
     * Makes this channel the source and obj the destination, logging both names, and returns this.
     */
    public AudioChannelPtr WillDeliverDataTo(AudioChannelPtr obj) {
        LogSdk.d(TAG, "channel " + nGetName(getNativeObj()) + " -> " + nGetName(obj.getNativeObj()));
        return Connect(obj);
    }

    /**
     * Makes obj the source and this the destination. Unlike WillDeliverDataTo it returns obj,
     * because Connect returns its receiver.
     */
    public AudioChannelPtr WillReceiveDataFrom(AudioChannelPtr obj) {
        return obj.Connect(this);
    }

    /**
     * The helper buffers are released first. The name is read before nDestroy because it comes
     * from the native object.
     */
    @Override
    protected void destroyNativeObj(long obj) {
        if (this._deliverBuffer != null) {
            LogSdk.d(TAG, "AudioChannelPtr deallocate deliver buffer");
            this._deliverBuffer.release();
            this._deliverBuffer = null;
        }
        if (this._requestBuffer != null) {
            LogSdk.d(TAG, "AudioChannelPtr deallocate request buffer");
            this._requestBuffer.release();
            this._requestBuffer = null;
        }
        LogSdk.w(TAG, "~AudioChannelPtr destroy " + nGetName(obj) + " at address = " + obj);
        nDestroy(obj);
    }

    public boolean isInputConnected() {
        return nIsInputConnected(this._nObj);
    }

    public boolean isOutputConnected() {
        return nIsOutputConnected(this._nObj);
    }

    public String name() {
        return nGetName(getNativeObj());
    }

    public interface IDataHandler {
        AudioBufferPtr HandleData(AudioBufferPtr input);
    }
}
