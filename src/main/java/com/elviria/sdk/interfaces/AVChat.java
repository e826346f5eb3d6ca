/*
 * Conference session: join and leave rooms, reach the audio and video controllers, send bytes with
 * or without a client id, register plugins, query resolutions and set SSL peer verification.
 */
package com.elviria.sdk.interfaces;

import com.elviria.core.sdk_error;

import java.util.ArrayList;

public interface AVChat {
	boolean IsDataChannelPermit();
	void join(String roomName, String confName);
	void leave();
	AudioController getAudioController();
	VideoController getVideoController();
	sdk_error sendData(String clientId, byte[] data);
	sdk_error sendData(byte[] data);
	void setListener(AVChatListener listener);
	void registerPlugin(PluginFactory plugin, elviRiaSdkResultListener listener);
	void unregisterPlugin(PluginFactory plugin);
	boolean isResolutionSupported(VideoController.ResolutionLevel level);
	ArrayList<VideoController.ResolutionLevel> getAvailableResolutions();
	void setSslVerifyPeer(boolean sslVerifyPeer);
	boolean isSslVerifyPeer();
}
