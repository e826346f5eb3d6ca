/*
 * Java side of a native audio/video conference object: join, leave, plugins, SSL settings and data
 * sending are native. The private on* methods each post the matching AVChatListener call to the
 * main loop and log any exception it throws. The last instance built is kept in a static field for
 * getAvChatImpl, and the audio and video controllers are plugged in through attachController.
 */
package com.elviria.sdk.api;

import com.elviria.core.ClientCore.JNIObject;
import com.elviria.core.Utils.LogSdk;
import com.elviria.core.sdk_error;
import com.elviria.sdk.interfaces.AVChat;
import com.elviria.sdk.interfaces.AVChatListener;
import com.elviria.sdk.interfaces.AudioController;
import com.elviria.sdk.interfaces.Participant;
import com.elviria.sdk.interfaces.PluginFactory;
import com.elviria.sdk.interfaces.VideoController;
import com.elviria.sdk.interfaces.elviRiaSdkResultListener;

import java.util.ArrayList;

class AVChatImpl extends JNIObject implements AVChat {

	protected final static String TAG = "AVChatImpl";
	
	/**
	 * Stays null until the private constructor runs; each construction replaces it.
	 */
	private static AVChatImpl _chatImpl = null;
	
	private AVChatListener listener = null;
	
	private AudioControllerImpl audioController = null;
	private VideoControllerImpl videoController = null;
	
	/**
	 * Accepts any object and sets whichever controller field matches its runtime type; other types
	 * are ignored.
	 */
	private void attachController(Object c) {
		if( c instanceof AudioControllerImpl ) 
			this.audioController = (AudioControllerImpl)c;
		
		if( c instanceof VideoControllerImpl ) 
			this.videoController = (VideoControllerImpl)c;
	}
	

	private AVChatImpl() {
		_chatImpl = this;
	}
	
	static AVChatImpl getAvChatImpl() {
		return _chatImpl;
	}
	
	@Override
	public native boolean IsDataChannelPermit();
	
	@Override
	protected native void destroyNativeObj(long limplPtr);

	@Override
	public native void join(String roomName, String confName);

	@Override
	public native void leave();

	@Override
	public final AudioController getAudioController() {
		return audioController;
	}

	@Override
	public final VideoController getVideoController() {
		return videoController;
	}

	
	native int native_sendTo( String clientId, byte[] data );
	
	@Override
	public sdk_error sendData( final String clientId, final byte[] data ) {
		// The native int result is turned into an sdk_error by sdk_error.fromInt; the send-to-all
		// overload below works the same way.
		return sdk_error.fromInt( native_sendTo(clientId, data) );
	}
	
	native int native_sendToAll( byte[] data );
	
	@Override
	public sdk_error sendData( final byte[] data )  {
		return sdk_error.fromInt( native_sendToAll(data) );
	}	

	@Override
	public void setListener(AVChatListener listener) {
		this.listener = listener;
	}
	
	@Override
	public native void registerPlugin( PluginFactory plugin, elviRiaSdkResultListener listener );

	@Override
	public native void unregisterPlugin( PluginFactory plugin );

	@Override
	public boolean isResolutionSupported( VideoController.ResolutionLevel level ) {
		// Needs a video controller to have been attached first; this and getAvailableResolutions
		// both delegate to it.
		return videoController.isResolutionSupported( level );
	}

	@Override
	public ArrayList<VideoController.ResolutionLevel> getAvailableResolutions() {
		return videoController.getAvailableResolutions();
	}

	private void onSecurityState( final boolean is_secure ) {
		
		// The listener is checked when the event is posted and read again when the runnable runs;
		// an exception thrown by the listener is logged and not passed on.
		if( listener != null )
		MainThreadDispatcher.mainLoop().post(new Runnable(){

			@Override
			public void run() {
				try
				{
					listener.onSecurityState(is_secure);
				}
				catch( Exception e )
				{
					LogSdk.e(TAG, "onSecurityState" + e );
				}
			}
			
		});		
	}
		
	private void onConferenceError( final int err ) {
		if( listener != null )
		MainThreadDispatcher.mainLoop().post(new Runnable(){

			@Override
			public void run() {
				try
				{
					listener.onConferenceError( sdk_error.fromInt(err));
				}
				catch( Exception e )
				{
					LogSdk.e(TAG, "onConferenceError" + e );
				}
			}
			
		});		
	}
	
	private void onConferenceStateChanged(final int state, final int err) {
		if( listener != null )
		MainThreadDispatcher.mainLoop().post(new Runnable(){

			@Override
			public void run() {
				try
				{
					AVChatListener.ConferenceState conferenceState = null;
					// State 0 maps to Joined and any other value to Disconnected, so a state of 3
					// is reported as Disconnected.
					if( state == 0)
					{
						conferenceState = AVChatListener.ConferenceState.Joined;
					}
					else
					{
						conferenceState = AVChatListener.ConferenceState.Disconnected;
					}
					
					if( conferenceState == AVChatListener.ConferenceState.Disconnected ) {
						
						// On disconnect the audio route controller is uninitialised before the
						// listener is told; without an attached audio controller the exception is
						// caught and logged, and the listener is not notified.
						AudioRouteControllerImpl arc = (AudioRouteControllerImpl)audioController.getAudioRouteController();
						if(arc != null)
							arc.uninit();
						
					}				
					
					listener.onConferenceStateChanged( 
							conferenceState, 
							sdk_error.fromInt(err));
					
				}
				catch( Exception e )
				{
					LogSdk.e(TAG, "" + e );
				}
			}
			
		});		
	}	
	
	private void onNetworkReliability(final int score) {
		if( listener != null )
		MainThreadDispatcher.mainLoop().post(new Runnable(){

			@Override
			public void run() {
				try
				{
					listener.onNetworkReliability(score);
				}
				catch( Exception e )
				{
					LogSdk.e(TAG, "onConferenceError" + e );
				}
			}
			
		});		
	}	
	
	private void onParticipantJoined(final Participant participant, final String userData) {
		if( listener != null )
		MainThreadDispatcher.mainLoop().post(new Runnable(){

			@Override
			public void run() {
				try
				{
					listener.onParticipantJoined( participant, userData );
				}
				catch( Exception e )
				{
					LogSdk.e(TAG, "onParticipantJoined" + e );
				}
			}
			
		});		
	}
	
	private void onParticipantLeft(final Participant participant) {
		if( listener != null )
		MainThreadDispatcher.mainLoop().post(new Runnable(){

			@Override
			public void run() {
				try
				{
					listener.onParticipantLeft(participant);
				}
				catch( Exception e )
				{
					LogSdk.e(TAG, "onParticipantLeft" + e );
				}
			}
			
		});		
	}

	private void onReceiveData(final String fromClientId, final byte[] data) {
		if( listener != null )
		MainThreadDispatcher.mainLoop().post(new Runnable(){

			@Override
			public void run() {
				try
				{
					// The same byte array is handed on to the listener without a copy.
					listener.onReceiveData(fromClientId, data);
				}
				catch( Exception e )
				{
					LogSdk.e(TAG, "onParticipantLeft" + e );
				}
			}
			
		});		
	}

	@Override
	public native void setSslVerifyPeer(boolean sslVerifyPeer);

	@Override
	public native boolean isSslVerifyPeer();
}
