/*
 * Exposes a video frame whose properties are read from a native object through JNI, except the
 * color format, which arrives as a native integer code and is mapped to the ColorFormat enum here.
 */
package com.elviria.sdk.api;

import com.elviria.core.ClientCore.JNIObject;
import com.elviria.sdk.interfaces.ColorFormat;
import com.elviria.sdk.interfaces.VideoData;
import com.elviria.sdk.interfaces.VideoFrame;

class VideoFrameImpl extends JNIObject implements VideoFrame{

	@Override
	protected native void destroyNativeObj(long nativeObj);

	@Override
	public native VideoData getData();

	@Override
	public native short getFrameNumber();

	@Override
	public native boolean isKeyFrame();

	@Override
	public native boolean isMirror();

	@Override
	public native int getHeight();
	
	@Override
	public native int getWidth();

	private native int colorFormat();
	
	@Override
	public ColorFormat getColorFormat() {
		// native image format codes
		switch(colorFormat()){
			// Codes 100 through 115 map one-to-one onto the listed formats in this order; any
			// other code falls through to NONE rather than throwing.
			case 100: return ColorFormat.YV12;
			case 101: return ColorFormat.NV12;
			case 102: return ColorFormat.NV21;
			case 103: return ColorFormat.YUY2;
			case 104: return ColorFormat.UYVY;
			case 105: return ColorFormat.YUV420;
			case 106: return ColorFormat.RGB32;
			case 107: return ColorFormat.RGB24;
			case 108: return ColorFormat.BGR32;
			case 109: return ColorFormat.BGR24;
			case 110: return ColorFormat.GRAY;
			case 111: return ColorFormat.YUV420A;
			case 112: return ColorFormat.YUV444A;
			case 113: return ColorFormat.GRAYA; 
		    case 114:  return ColorFormat.SURFACE;
			case 115:  return ColorFormat.RAW;
			default: return ColorFormat.NONE;
		}
	}

	@Override
	public native long getTime();

	@Override
	public native int getRotationAngle();

    @Override
    public native int getDeviceRotationAngle();
    
}
