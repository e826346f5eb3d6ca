/*
 * Conference callbacks: incoming data, errors, network reliability level, Joined or Disconnected
 * changes, participants joining or leaving, and whether the link is secure.
 */
package com.elviria.sdk.interfaces;

import com.elviria.core.sdk_error;

public interface AVChatListener {

	enum ConferenceState {
		Joined, Disconnected
	}

	void onReceiveData(String clientId, byte[] data);
	void onConferenceError(sdk_error error);
	void onNetworkReliability(int level);
	void onConferenceStateChanged(ConferenceState state, sdk_error error);
	void onParticipantJoined(Participant participant, String userData);
	void onParticipantLeft(Participant participant);
	void onSecurityState(boolean isSecure);
}
