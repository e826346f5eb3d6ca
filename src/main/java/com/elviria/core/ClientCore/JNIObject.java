package com.elviria.core.ClientCore;

/**
 * Base of every Java object that owns a native object: the handle lives in _nObj.
 */
public abstract class JNIObject {

	protected long _nObj = 0;

	protected JNIObject() {
	}

	protected JNIObject(long obj) {
		_nObj = obj;
	}

	public long getNativeObj() {
		return _nObj;
	}

	public void setNativeObj(long obj) {
		_nObj = obj;
	}

	public void release() {
		if (_nObj != 0) {
			destroyNativeObj(_nObj);
			_nObj = 0;
		}
	}

	protected abstract void destroyNativeObj(long obj);
}
