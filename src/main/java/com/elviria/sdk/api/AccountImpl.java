/*
 * Account operations for the signed-in user, almost all carried out by native methods that report
 * back through elviRiaSdkResultListener. Java does work of its own only in create, which turns the
 * birth date into a string of milliseconds, and in uploadAvatar, which JPEG-encodes a Bitmap
 * before handing the bytes to native code.
 */
package com.elviria.sdk.api;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import com.elviria.core.ClientCore.JNIObject;
import com.elviria.sdk.interfaces.Account;
import com.elviria.sdk.interfaces.elviRiaSdkResultListener;

import java.io.ByteArrayOutputStream;
import java.util.Date;

final class AccountImpl extends JNIObject implements Account {
	
	@Override
	protected native void destroyNativeObj(long limplPtr);

	/**
	 * Private: this class offers no public way to build an instance from Java.
	 */
	private AccountImpl() {
	}
	
	@Override
	public native void login(String clientId, elviRiaSdkResultListener listener);
	
	public native void login(String email, String password, elviRiaSdkResultListener listener);
	
	public native void loginWithSessionToken(String email, String sessionToken, 
			elviRiaSdkResultListener listener);
	
	public void create(String email, String password, String firstname, 
			String lastname, Date birthdate, String gender, 
			elviRiaSdkResultListener listener) {
				
		// The birth date is sent as the decimal string of epoch milliseconds, so one day after the
		// epoch becomes "86400000"; a null birthdate throws a NullPointerException.
		native_create(email, password, firstname, lastname, 
				"" + birthdate.getTime(), gender, listener);
	}
	
	public native void native_create(String email, String password, String firstname, 
			String lastname, String birthdate, String gender, 
			elviRiaSdkResultListener listener);
	
	public native void forgetPassword(String email, 
			elviRiaSdkResultListener listener);
	
	public native void getProfile(elviRiaSdkResultListener listener);
	
	public native void getSettings(elviRiaSdkResultListener listener);
	
	public native void updateProfile(elviRiaSdkResultListener listener);
	
	public native void updateSettings(elviRiaSdkResultListener listener);
	
	@Override
	public native void logout();
	
	@Override
	public native String getID();
	
	public native String getEmail();
	
	public native boolean getFBContactJoinedFlag();
	
	public native void setFBContactJoinedFlag(boolean flag);
	
	public native boolean getAutoRosterFlag();
	
	public native void setAutoRosterFlag(boolean flag);
	
	public native boolean getContactJoinedFlag();
	
	public native void setContactJoinedFlag(boolean flag);
	
	public native String getDisplayName();
	
	public native void setDisplayName(String displayName);
	
	public native int getBirthdayVisibility();
	
	public native void setBirthdayVisibility(int visibility);
	
	public native int getGenderVisibility();
	
	public native void setGenderVisibility(int visibility);
	
	public native int getSearhVisibility();
	
	public native void setSearchVisibility(int visibility);
	
	public native String getStatusMessage();
	
	public native void setStatusMessage(String status);
	
	public native String getAvatarUri();
	
	/**
	 * The gender-type accessors are native and package-private, so only code in this package can
	 * call them.
	 */
	native String native_getGenderType();
	
	native void native_setGenderType(String genderType);
	
	native void native_uploadAvatar(byte[] argb, elviRiaSdkResultListener listener);
	
	@SuppressLint("NewApi")
	public final void uploadAvatar(Bitmap bitmap, elviRiaSdkResultListener listener) {
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// Quality 100 is the top JPEG setting, and the bytes sent to native code are JPEG data,
		// not raw pixels.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		
		byte[] bitmapdata = baos.toByteArray();
		native_uploadAvatar(bitmapdata, listener);
	}
	
	/**
	 * The caller's bytes are passed on unchanged, with no encoding.
	 */
	public void uploadAvatar( byte[] avatar, elviRiaSdkResultListener listener ) {
		native_uploadAvatar( avatar, listener );
	}
	
	
}
