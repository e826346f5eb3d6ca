/*
 * Java side of a native audio controller. Init, uninit and the mute flags are native methods,
 * while the route mode goes to a Java AudioRouteControllerImpl held for the object's lifetime. The
 * private microphone and speaker callbacks take a raw int error, post the event to the main thread
 * and hand the listener an sdk_error.
 */
package com.elviria.sdk.api;

import com.elviria.core.ClientCore.JNIObject;
import com.elviria.core.Utils.LogSdk;
import com.elviria.core.sdk_error;
import com.elviria.sdk.interfaces.AudioController;
import com.elviria.sdk.interfaces.AudioControllerListener;
import com.elviria.sdk.interfaces.AudioRouteController;
import com.elviria.sdk.interfaces.elviRiaSdkResultListener;

class AudioControllerImpl extends JNIObject implements AudioController {

	protected final static String TAG = "AudioControllerImpl";

	private AudioControllerListener listener = null;

	private final AudioRouteControllerImpl audioRouteController = new AudioRouteControllerImpl();

	/**
	 * The constructor is private, so other classes can't create instances with new.
	 */
	private AudioControllerImpl() {
	}

	@Override
	protected native void destroyNativeObj(long limplPtr);

	@Override
	public void setAudioRouteMode(AudioRouteMode mode) {
		// Puts the phone in communication mode and picks speakerphone or earpiece; see
		// AudioRouteControllerImpl.init.
		audioRouteController.init(mode);
	}

	@Override
	public void setListener(AudioControllerListener listener) {
		this.listener = listener;
	}

	@Override
	public native void initAudio(elviRiaSdkResultListener listener);

	@Override
	public native void uninitAudio(elviRiaSdkResultListener listener);

	@Override
	public native boolean isPlaybackMuted();

	@Override
	public native boolean isRecordMuted();

	@Override
	public native void setRecordMuted(boolean mode);

	@Override
	public native void setPlaybackMuted(boolean mode);

	@Override
	public AudioRouteController getAudioRouteController() {
		return audioRouteController;
	}

	private void onMicrophoneStateChange(final boolean active, final int err) {
		// With no listener set, the event is dropped, not kept for a listener set later.
		if( listener != null )
		MainThreadDispatcher.mainLoop().post(new Runnable(){

			@Override
			public void run() {
				try
				{
					// Runs on the main looper; an err outside 0..4 reaches the listener as Error.
					listener.onMicrophoneStateChange(active, sdk_error.fromInt(err));
				}
				catch( Exception e )
				{
					// An exception thrown by the listener is logged and not rethrown, so the main
					// loop keeps running.
					LogSdk.e(TAG, "onMicrophoneStateChange" + e );
				}
			}

		});
	}

	private void onSpeakerStateChange(final boolean active, final int err) {
		if( listener != null )
		MainThreadDispatcher.mainLoop().post(new Runnable(){

			@Override
			public void run() {
				try
				{
					listener.onSpeakerStateChange(active, sdk_error.fromInt(err));
				}
				catch( Exception e )
				{
					LogSdk.e(TAG, "onSpeakerStateChange" + e );
				}
			}

		});
	}
}
