/*
 * Session video control: camera, preview and transmit on and off, remote streams registered by
 * participant id, binding a VideoPanel to render a participant, and resolution queries.
 */
package com.elviria.sdk.interfaces;

import com.elviria.sdk.api.ui.VideoPanel;

import java.util.ArrayList;

public interface VideoController {

	enum ResolutionLevel {
		Low, Medium, High
	}

	void setListener(VideoControllerListener listener);
	void openCamera();
	void closeCamera();
	void startTransmit();
	void stopTransmit();
	boolean isTransmited();
	void openPreview();
	void closePreview();
	void registerRemote(String participantId);
	void unregisterRemote(String participantId);
	/**
	 * VideoControllerImpl throws InstantiationException when panel is null.
	 */
	void bindRender(String participantId, VideoPanel panel) throws InstantiationException;
	void unbindRender(String participantId, VideoPanel panel) throws InstantiationException;
	boolean isResolutionSupported(ResolutionLevel level);
	ArrayList<ResolutionLevel> getAvailableResolutions();
}
