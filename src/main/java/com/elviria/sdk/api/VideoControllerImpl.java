/*
 * Java side of a native video controller. Camera, preview, transmit and remote-stream calls are
 * native, while bindRender and unbindRender pair a native bind or unbind with a matching update to
 * a Java VideoPanelDrawHandler. Resolution queries turn a native int array into ResolutionLevel
 * values by ordinal. The private camera and transmit callbacks take raw ints, post to the main
 * thread and convert them to enums before calling the listener.
 */
package com.elviria.sdk.api;

import com.elviria.core.ClientCore.JNIObject;
import com.elviria.core.Utils.LogSdk;
import com.elviria.core.media.elviRiaCamera;
import com.elviria.core.sdk_error;
import com.elviria.sdk.api.ui.VideoPanel;
import com.elviria.sdk.interfaces.VideoController;
import com.elviria.sdk.interfaces.VideoControllerListener;

import java.util.ArrayList;

class VideoControllerImpl extends JNIObject implements VideoController {

	protected final static String TAG = "VideoControllerImpl";

	private VideoControllerListener listener = null;

	/**
	 * Receives each bound or unbound panel keyed by participant id, in step with the native calls.
	 */
	private final VideoPanelDrawHandler drawHandler = new VideoPanelDrawHandler();

	private VideoControllerImpl() {
	}

	@Override
	protected native void destroyNativeObj(long limplPtr);

	@Override
	public void setListener(VideoControllerListener listener) {
		this.listener = listener;
	}

	@Override
	public native void openCamera();

	@Override
	public native void closeCamera();

	@Override
	public native void startTransmit();

	@Override
	public native void stopTransmit();

	@Override
	public native boolean isTransmited();

	@Override
	public native void openPreview();

	@Override
	public native void closePreview();

	@Override
	public native void registerRemote(String participantId);

	@Override
	public native void unregisterRemote(String participantId);

	private native void native_bindRender(String participantId, VideoPanel panel);

	private native void native_unbindRender(String participantId);

	@Override
	public void bindRender(String participantId, VideoPanel panel) throws InstantiationException {
		// A null panel fails before anything native is called, so neither native nor Java state
		// changes.
		if (panel == null)
			throw new InstantiationException("No video panel to render to!");
		// The native bind runs first; if it throws, the draw handler never receives the panel.
		native_bindRender(participantId, panel);
		drawHandler.addVideoPanel(participantId, panel);
	}

	@Override
	public void unbindRender(String participantId, VideoPanel panel) throws InstantiationException {
		if (panel == null)
			throw new InstantiationException("No video panel to unbind!");
		native_unbindRender(participantId);
		drawHandler.removeVideoPanel(participantId, panel);
	}

	@Override
	public boolean isResolutionSupported(ResolutionLevel level) {
		// Queries native code on every call; the list isn't cached.
		return getAvailableResolutions().contains(level);
	}

	@Override
	public ArrayList<ResolutionLevel> getAvailableResolutions() {
		ArrayList<ResolutionLevel> levels = new ArrayList<ResolutionLevel>();
		// Each native int is an ordinal: 0 Low, 1 Medium, 2 High, so {0, 2} gives [Low, High].
		for (int level : native_availableResolutions())
			levels.add(ResolutionLevel.values()[level]);
		return levels;
	}

	private native int[] native_availableResolutions();

	private void onCameraStateChanged(final int state, final String cameraId, final int width,
			final int height, final int fps, final int err) {
		if( listener != null )
		MainThreadDispatcher.mainLoop().post(new Runnable(){

			@Override
			public void run() {
				try
				{
					// state indexes elviRiaCameraState by ordinal and err goes through
					// sdk_error.fromInt, both on the main thread.
					listener.onCameraStateChanged(elviRiaCamera.elviRiaCameraState.values()[state],
							cameraId, width, height, fps, sdk_error.fromInt(err));
				}
				catch( Exception e )
				{
					LogSdk.e(TAG, "onCameraStateChanged" + e );
				}
			}

		});
	}

	private void onTransmitStateChanged(final boolean transmitting, final int err) {
		if( listener != null )
		MainThreadDispatcher.mainLoop().post(new Runnable(){

			@Override
			public void run() {
				try
				{
					listener.onTransmitStateChanged(transmitting, sdk_error.fromInt(err));
				}
				catch( Exception e )
				{
					LogSdk.e(TAG, "onTransmitStateChanged" + e );
				}
			}

		});
	}
}
