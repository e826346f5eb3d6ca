/*
 * Audio state events, each an on/off flag with an sdk_error: transmit, receive, microphone and
 * speaker.
 */
package com.elviria.sdk.interfaces;

import com.elviria.core.sdk_error;

public interface AudioControllerListener {
	void onAudioTransmitStateChanged(boolean transmitting, sdk_error error);
	void onAudioReceiveStateChanged(boolean receiving, sdk_error error);
	void onMicrophoneStateChange(boolean active, sdk_error error);
	void onSpeakerStateChange(boolean active, sdk_error error);
}
