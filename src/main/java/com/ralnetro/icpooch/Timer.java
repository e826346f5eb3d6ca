/*
 * Counts whole seconds by having each Tick post the next one to a Handler 1000 ms later. Each tick
 * increments mTicks, calls the optional callback and re-posts itself. stop removes every pending
 * post, which ends the chain, while reset only zeroes the count.
 */
package com.ralnetro.icpooch;

import android.os.Handler;

public class Timer {
    private int mTicks;
    private Handler mHandler;
    private boolean mRunning;
    private TimerCallback mCallback;
    public Timer() {
        mTicks = 0;
        // A no-argument Handler binds to the constructing thread's looper, so ticks and onUpdate
        // run on that thread.
        mHandler = new Handler();
    }
    public Timer(TimerCallback callback) {
        this();
        mCallback = callback;
    }
    public void start(){
        // Guards against a second start adding a parallel tick chain that would count twice as
        // fast.
        if (!mRunning) {
            mRunning = true;
            mHandler.postDelayed(new Tick(), 1000);
        }
    }
    public void stop(){
        if (mRunning) {
            mRunning = false;
            mHandler.removeCallbacksAndMessages(null);
        }
    }
    public int getTime(){
        return mTicks;
    }
    public void reset(){
        mTicks = 0;
    }
    public int getMinutes() {
        // Counts the minute in progress, so 0 to 59 ticks give 1 and 60 ticks give 2.
        return (mTicks / 60) + 1;
    }
    private class Tick implements Runnable {
        @Override
        public void run() {
            update();
            mHandler.postDelayed(new Tick(), 1000);
        }
    }
    private void update() {
        mTicks++;
        if (mCallback != null) {
            mCallback.onUpdate();
        }
    }
    
    public interface TimerCallback{
        void onUpdate();
    }
}
