/*
 * Result of an SDK operation in one of three forms: backed by a native object, wrapping a Java
 * exception, or carrying a predefined error code. Code and description are chosen in that order of
 * priority.
 */
package com.elviria.sdk.api;

import com.elviria.core.ClientCore.JNIObject;
import com.elviria.core.Utils.LogSdk;
import com.elviria.core.sdk_error;
import com.elviria.sdk.interfaces.elviRiaSdkResult;

import java.util.Hashtable;

class elviRiaSdkResultImpl extends JNIObject implements elviRiaSdkResult{

	private static final String TAG = "elviRiaSdkResultImpl";
	private Exception m_error = null;
	private Hashtable<String, Object> userInfo = new Hashtable<String, Object>();
	private sdk_error m_predefined_error = sdk_error.OK;

	private elviRiaSdkResultImpl(){
		super();
	}

	elviRiaSdkResultImpl(int predefined_error) {
		super();
		m_predefined_error = sdk_error.fromInt(predefined_error);
	}

	/**
	 * Passes a zero handle, so getResult() reports InvalidOperation and getDescription() uses the
	 * exception's message.
	 */
	elviRiaSdkResultImpl(Exception error) {
		super(0L);
		m_error = error;
		LogSdk.d(TAG, "elviRiaSdkResultImpl created !" + m_error);
	}

	@Override
	protected native void destroyNativeObj(long obj);

	private native int native_code();
	private native String toDescription();

	/**
	 * Merges entries into the existing map; null adds nothing.
	 */
	private void attachUserInfo(Hashtable<String, Object> info){
		if(info != null)
			userInfo.putAll(info);
	}

	@Override
	public final sdk_error getResult() {
		// With a zero handle and no exception, m_predefined_error is reported, and it defaults to
		// OK.
		return (getNativeObj() != 0) ? sdk_error.fromInt(native_code()) : (m_error!=null)?sdk_error.InvalidOperation:m_predefined_error;
	}

	@Override
	public final String getDescription() {
		return (getNativeObj() != 0) ? toDescription(): (m_error!=null)?m_error.getLocalizedMessage(): sdk_error.getErrorString(m_predefined_error);
	}

	
	@Override
	public Hashtable<String, Object> getUserInfo() {
		return userInfo;
	}
	
	@Override
	public String toString(){
		return "[" + ("Code =" + getResult() + ", Description = " + getDescription())  + "]";
	}

}
