/*
 * Tracks the camera's current and previous state under the object's lock. setState records the
 * previous state only when the state really changes, so restoreToLastState steps back exactly one
 * change. For example, after NotCreated→A→B a restore gives A, and a second restore leaves A.
 * uninitStates resets both states to CameraNotCreated.
 */
package com.elviria.core.media;

import com.elviria.core.Utils.LogSdk;
import com.elviria.core.media.elviRiaCamera.elviRiaCameraState;

class elviRiaCameraStateMonitor {

	final private static String TAG = "elviRiaCameraStateMonitor";
	
	private elviRiaCameraState currentState = elviRiaCameraState.CameraNotCreated;
	private elviRiaCameraState prevState = elviRiaCameraState.CameraNotCreated;
	
	elviRiaCameraStateMonitor(){
	}
	
	elviRiaCameraState getState(){
		synchronized( this ) {
			return this.currentState;
		}
	}
	
	/**
	 * Uses the same test as setState, so true means setState would now succeed.
	 */
	boolean isCanSet( elviRiaCameraState state ){
		synchronized( this ) {
			LogSdk.d(TAG, "elviRiaCameraStateMonitor check if state " + state + " can be set " + ( currentState != state ? "Yes" : "No" ) );
			return currentState != state;
		}
	}
	
	public synchronized void uninitStates(){
		this.currentState = elviRiaCameraState.CameraNotCreated;
		this.prevState = elviRiaCameraState.CameraNotCreated;
		LogSdk.d(TAG, "elviRiaCameraStateMonitor  states uninited" );
	}
	
	public void restoreToLastState(){
		synchronized( this ) {
			this.currentState = this.prevState;
			LogSdk.d(TAG, "elviRiaCameraStateMonitor restored from " + this.currentState + ", to " + this.prevState );
		}
	}
	
	/**
	 * Setting the current state again changes nothing, returns false and keeps prevState as it
	 * was.
	 */
	boolean setState( elviRiaCameraState state ){
		boolean res = false;
		
		synchronized( this ) {
			if( this.currentState != state ){
				this.prevState = this.currentState;
				this.currentState = state;
				res = true;
				LogSdk.d(TAG, "elviRiaCameraStateMonitor static changed from " + this.prevState + " to " + this.currentState );
			}
		}
		
		return res;
	}
	
}
