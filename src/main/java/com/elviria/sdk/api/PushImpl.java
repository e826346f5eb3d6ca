/*
 * Native-backed Push with no Java methods; JNIObject.release frees its native object.
 */
package com.elviria.sdk.api;

import com.elviria.core.ClientCore.JNIObject;
import com.elviria.sdk.interfaces.Push;

final class PushImpl extends JNIObject implements Push {

	private PushImpl() {
	}

	@Override
	protected native void destroyNativeObj(long limplPtr);
}
