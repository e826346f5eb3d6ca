/*
 * Video events: remote streams starting or stopping with their size, camera state with id, size
 * and fps, transmit and preview toggles, and camera switches, each with an sdk_error.
 */
package com.elviria.sdk.interfaces;

import com.elviria.core.media.elviRiaCamera;
import com.elviria.core.sdk_error;

public interface VideoControllerListener {

	enum RemoteVideoState {
		Started, Stopped
	}

	void onRemoteVideoStateChanged(String participantId, RemoteVideoState state, int width, int height, sdk_error error);
	void onCameraStateChanged(elviRiaCamera.elviRiaCameraState state, String cameraId, int width, int height, int fps, sdk_error error);
	void onTransmitStateChanged(boolean transmitting, sdk_error error);
	void onVideoPreviewStateChanged(boolean started, sdk_error error);
	void onCameraChanged(String cameraId, sdk_error error);
}
