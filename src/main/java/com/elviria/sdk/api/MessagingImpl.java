/*
 * Native-backed Messaging with no Java methods; JNIObject.release frees its native object through
 * destroyNativeObj.
 */
package com.elviria.sdk.api;

import com.elviria.core.ClientCore.JNIObject;
import com.elviria.sdk.interfaces.Messaging;

final class MessagingImpl extends JNIObject implements Messaging {

	private MessagingImpl() {
	}

	@Override
	protected native void destroyNativeObj(long limplPtr);
}
