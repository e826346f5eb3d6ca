/*
 * Drives render requests for registered video panels from one background thread, throttled to a
 * fixed frame rate. Panels are stored per user id; adding the first one starts the thread and
 * removing the last one stops it. A one-slot queue serves as a start/stop handshake, so callers
 * wait up to two seconds for the thread to signal. Each loop pass asks check() whether a frame is
 * due, then calls requestRender on a snapshot of the panels.
 */
package com.elviria.sdk.api;

import android.opengl.GLSurfaceView;

import com.elviria.core.Utils.LogSdk;
import com.elviria.sdk.api.ui.VideoPanel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

class VideoPanelDrawHandler {

	private static final int DEFAULT_FPS  = 15;
	private static final String TAG = "VideoPanelDrawHandler";

	//start fps
    private long mStartCapTime   = 0;
    private long mFpsStatNumber  = 0;
    private long mFpsStatStartTime = 0;
    private int  mFrameRate = DEFAULT_FPS;
    //end fps
	
	VideoPanelDrawHandler() {
	}

	/**
	 * Returns true when a frame may be drawn now, by comparing the frames allowed since the window
	 * start with the count already drawn. At the default 15 fps the interval is about 66.7 ms.
	 * Right after a reset, elapsed is forced to 1000, so 15.3 > 0 lets the first frame through. A
	 * later frame passes only once elapsed/66.7 + 0.3 exceeds the count; for example, the second
	 * frame passes at about 47 ms.
	 */
	private boolean check() {

		long nowMs = System.currentTimeMillis();
		double fps_interval = 1000.0 / mFrameRate;
		double elapsed = nowMs - mStartCapTime;

		long newCapNumber = mFpsStatNumber + 1;

		// Restarts the window on first use, when the clock has gone backwards, or when the counter
		// would overflow.
		if (mStartCapTime == 0 ||
				(mStartCapTime > nowMs || newCapNumber < mFpsStatNumber)) {
			mStartCapTime = nowMs;
			mFpsStatNumber = 0;
			mFpsStatStartTime = nowMs;
			elapsed = 1000.0;
		}

		if (elapsed / fps_interval + 0.3 <= mFpsStatNumber)
			return false; //skip this frame
		else
			mFpsStatNumber++;

		// Restarts counting every 10 seconds, so pacing is measured over at most that much
		// history.
		if (nowMs - mFpsStatStartTime > 10000) {
			mStartCapTime = nowMs;
			mFpsStatNumber = 0;
			mFpsStatStartTime = nowMs;
		}
		return true;
	}
	
	
	private Hashtable<String,VideoPanel > registered_panels = new Hashtable<String,VideoPanel>();
	private Thread draw_handler = null;
	private volatile boolean is_running = false;
	/**
	 * Holds at most one token: the draw thread offers one on start and one on exit, and callers
	 * poll it to wait for those events.
	 */
	private ArrayBlockingQueue<Integer> thread_state = new ArrayBlockingQueue<Integer>(1);

	private void onDrawRoutine() {
		LogSdk.d(TAG, "VideoPanelDrawHandler =>  draw thread running.");
		try {
			thread_state.offer(1);
			while(is_running){
				if(check()){
					try {
						// Iterates a copy, so panels may be added or removed while a pass runs; a
						// failure in one pass is logged and the loop continues.
						Iterator<VideoPanel> it_pan = new ArrayList<VideoPanel>(registered_panels.values()).iterator();
						while(it_pan.hasNext()){
							VideoPanel it = it_pan.next();
							it.requestRender();                           
						}
					} catch (Exception exc) {
						LogSdk.w(TAG, "render pass error ", exc);
					}
				}
				Thread.sleep(1);
			}
		} catch (Exception e) {
			LogSdk.e(TAG, "onDrawRoutine error ", e);
		} 
		LogSdk.d(TAG, "VideoPanelDrawHandler =>  draw thread ended.");
		thread_state.offer(1);
	}
	
	synchronized void addVideoPanel(String user_id,VideoPanel panel){
		try {
			// Panels that render continuously are never driven by this thread.
			if(panel.getRenderMode() == GLSurfaceView.RENDERMODE_CONTINUOUSLY) return;
			synchronized (registered_panels) {
				if(user_id == null) user_id = "preview"; 
				int panelCount = registered_panels.size();
				registered_panels.remove(user_id);
				registered_panels.put(user_id, panel);
				LogSdk.d(TAG, "VideoPanelDrawHandler => [" + registered_panels +"] \n\t adding " + " [" + "user_id = " + user_id + ", panel = " + panel.hashCode() + 
						", count = " + panelCount + ", will start handler = " + (panelCount == 0 ? "yes" : "no"   )
						+  ", draw handler = " + draw_handler);
				if(draw_handler == null) {
					// Drops any leftover token so that the timed poll below waits for this new
					// thread's start signal.
					thread_state.poll();
					draw_handler = new Thread("VideoPanelDrawHandler") {
						@Override
						public void run() {
							onDrawRoutine();
						}
					};
					is_running = true;
					draw_handler.start();
					thread_state.poll(2000L, TimeUnit.MILLISECONDS);
				}
			}
		} catch (Exception e) {
			LogSdk.e(TAG, "addVideoPanel error ", e);
		}	
	}

	void removeAll(){
		try {
			LogSdk.e(TAG, "VideoPanelDrawHandler => remove all!");
			synchronized (registered_panels) {
				registered_panels.clear();
				if(draw_handler != null && is_running){
					is_running = false;
					thread_state.poll(2000L, TimeUnit.MILLISECONDS);
					draw_handler = null;
				}
			}
		} catch (Exception e) {
			LogSdk.e(TAG, "removeVideoPanel error ", e);
		}
	
	}

	synchronized void removeVideoPanel(String user_id, VideoPanel panel){
		try {
			synchronized (registered_panels) {
				if(!registered_panels.isEmpty()){
					if(user_id == null) user_id = "preview"; 
					registered_panels.remove(user_id);
					LogSdk.d(TAG, "VideoPanelDrawHandler => [" + registered_panels +"] \n\t remove " + " [" + "user_id = " + user_id + ", panel = " + panel.hashCode() + 
							", count = " + registered_panels.size() + ", will stop handler = " + (registered_panels.size() == 0 ? "yes" : "no"));
					if(registered_panels.isEmpty() && is_running){
						is_running = false;
						thread_state.poll(2000L, TimeUnit.MILLISECONDS);
						draw_handler = null;
						// Zeroes the pacing counters so the next thread start takes check()'s
						// reset branch.
						mStartCapTime = mFpsStatNumber = mFpsStatStartTime = 0;
					}
				}
			}
		} catch (Exception e) {
			LogSdk.e(TAG, "removeVideoPanel error ", e);
		}
	
	}
}
