/*
 * One video frame: payload, frame number, key and mirror flags, size, color format, time and two
 * rotation angles.
 */
package com.elviria.sdk.interfaces;

public interface VideoFrame {
	VideoData getData();
	short getFrameNumber();
	boolean isKeyFrame();
	boolean isMirror();
	int getHeight();
	int getWidth();
	ColorFormat getColorFormat();
	long getTime();
	int getRotationAngle();
	int getDeviceRotationAngle();
}
