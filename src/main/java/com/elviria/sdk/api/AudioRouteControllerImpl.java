/*
 * Switches the phone's audio mode through AudioManager. init enters in-communication mode and
 * turns the speakerphone on only for Speaker, and uninit undoes both in reverse order.
 */
package com.elviria.sdk.api;

import android.content.Context;
import android.media.AudioManager;

import com.elviria.sdk.interfaces.AudioController.AudioRouteMode;
import com.elviria.sdk.interfaces.AudioRouteController;

/** Routes the call's audio through the phone's AudioManager. */
class AudioRouteControllerImpl implements AudioRouteController {

	void init(AudioRouteMode mode) {
		AudioManager am = audioManager();
		am.setMode(AudioManager.MODE_IN_COMMUNICATION);
		am.setSpeakerphoneOn(mode == AudioRouteMode.Speaker);
	}

	void uninit() {
		AudioManager am = audioManager();
		am.setSpeakerphoneOn(false);
		am.setMode(AudioManager.MODE_NORMAL);
	}

	private AudioManager audioManager() {
		// Looked up on each call from the context in Config, so Config.setContext must run first.
		return (AudioManager) Config.getContext().getSystemService(Context.AUDIO_SERVICE);
	}
}
