package com.elviria.core.Utils;

import com.elviria.core.LoggerListener;
import com.elviria.core.LoggerListener.LogLevel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;

public class InternalLoggerListener implements Runnable
{
	private LoggerListener _observer = null;
	private BlockingQueue<LogObject> _queue = null;
	
	private static InternalLoggerListener mInstance = null;
	
	public static InternalLoggerListener getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new InternalLoggerListener();
		}
		return mInstance;
	}
	   
	private InternalLoggerListener()
	{
		_queue = new SynchronousQueue<LogObject>();
		new Thread(this).start();		
		LogSdk.setListener(this);
	}
	
	public synchronized void OnLog(int level, String message)
	{
		try {
			_queue.put(new LogObject(level, "elviRiaSdkNative", message));
		}
		catch (InterruptedException e) {
		}
		
	}
	
	public synchronized void OnLog(int level, String source, String message)
	{
		try {
			_queue.put(new LogObject(level, source, message));
		}
		catch (InterruptedException e) {
		}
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
