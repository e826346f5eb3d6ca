/*
 * Wraps a native audio buffer handle held by JNIObject. The buffer is created empty from a type
 * and byte size, filled from a ByteBuffer, or adopted from an existing handle. Reads and writes go
 * through native methods that take the stored handle, and destroyNativeObj frees it.
 */
package com.elviria.core.ClientCore;

import java.nio.ByteBuffer;

public class AudioBufferPtr extends JNIObject {
    public AudioBufferPtr(int type, int size) {
        super(create(type, size));
    }

    public AudioBufferPtr(int type, ByteBuffer buffer, int size) {
        super(createWithBuffer(type, buffer, size));
    }

    public AudioBufferPtr(long obj) {
        super(obj);
    }

    public void copyData(ByteBuffer buffer) {
        copyData(getNativeObj(), buffer);
    }

    public byte[] data() {
        return data(getNativeObj());
    }

    @Override
    protected void destroyNativeObj(long obj) {
        destroy(_nObj);
    }

    /**
     * Lets one Java wrapper be reused for a fresh native buffer: release() runs on the current
     * handle before the new one is stored. AudioChannelPtr.RequestData relies on this on every
     * call.
     */
    public void replaceNativeObj(long obj) {
        release();
        setNativeObj(obj);
    }

    public int size() {
        return size(getNativeObj());
    }

    public void write(ByteBuffer buffer, int size) {
        nWrite(_nObj, buffer, size);
    }

    private static native long create(int type, int size);

    private static native long createWithBuffer(int type, ByteBuffer buffer, int size);

    private native void destroy(long obj);

    private native byte[] data(long obj);

    private static native long nWrite(long obj, ByteBuffer buffer, int size);

    private native void copyData(long obj, ByteBuffer buffer);

    private native int size(long obj);
}
