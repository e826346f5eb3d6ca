/*
 * Session audio control: speaker or earpiece routing, a state listener, init and uninit reported
 * through result callbacks, and separate playback and record mute flags.
 */
package com.elviria.sdk.interfaces;

public interface AudioController {

	enum AudioRouteMode {
		Speaker, Receiver
	}

	void setAudioRouteMode(AudioRouteMode mode);
	void setListener(AudioControllerListener listener);
	void initAudio(elviRiaSdkResultListener listener);
	void uninitAudio(elviRiaSdkResultListener listener);
	boolean isPlaybackMuted();
	boolean isRecordMuted();
	void setRecordMuted(boolean mode);
	void setPlaybackMuted(boolean mode);
	AudioRouteController getAudioRouteController();
}
