/*
 * Routes log records from LogSdk to a client LoggerListener on one background thread. The single
 * instance, created lazily by getInstance, starts its consumer thread and registers itself with
 * LogSdk. OnLog calls only enqueue a LogObject. run then takes each record in arrival order and
 * hands it to the current client listener, dropping records while none is set.
 */
package com.elviria.core.Utils;

import com.elviria.core.LoggerListener;
import com.elviria.core.LoggerListener.LogLevel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class InternalLoggerListener implements Runnable
{
	private LoggerListener _observer = null;
	private BlockingQueue<LogObject> _queue = null;
	
	private static InternalLoggerListener mInstance = null;
	
	public static synchronized InternalLoggerListener getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new InternalLoggerListener();
		}
		return mInstance;
	}
	   
	private InternalLoggerListener()
	{
		_queue = new LinkedBlockingQueue<LogObject>();
		new Thread(this).start();		
		LogSdk.setListener(this);
	}
	
	public synchronized void OnLog(int level, String message)
	{
		// The two-argument form tags the record with a fixed source name.
		_queue.offer(new LogObject(level, "elviRiaSdkNative", message));
	}
	
	public synchronized void OnLog(int level, String source, String message)
	{
		_queue.offer(new LogObject(level, source, message));
	}
	
	public synchronized void RemoveClientListener()
	{
		_observer = null;
	}
	
	public synchronized void SetClientListener(LoggerListener listener, LogLevel level)
	{
		_observer = listener;
		LogSdk.setListener(this);
		LogSdk.setLogLevel(level.ordinal());
	}

	public void run() 
	{
		try
		{
			while(true)
			{
				// Blocks until a record arrives; an interrupt ends the loop and the thread with
				// it.
				LogObject obj = _queue.take();
				if (_observer != null)
				{
					_observer.OnLog(LogLevel.fromInt(obj.getLevel()), obj.getTag(), obj.getMessage());
				}
			}
		}
		catch (InterruptedException e)
		{
		}
	}
}
