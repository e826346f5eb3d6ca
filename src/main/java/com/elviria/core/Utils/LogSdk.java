/*
 * Static logging front end where each method sends a message at its own level to the registered
 * InternalLoggerListener. A call goes through only when a listener is set and the stored threshold
 * ordinal is at least that level's ordinal; otherwise it does nothing. The threshold starts at
 * Info.
 */
package com.elviria.core.Utils;

import com.elviria.core.LoggerListener.LogLevel;

public class LogSdk 
{
	private static int _level = LogLevel.Info.ordinal();
	private static InternalLoggerListener _listener = null;
	    
	public static void d(String tag, String msg)
	{
		if (_level >= LogLevel.Debug.ordinal() && _listener != null)
		{
			_listener.OnLog(LogLevel.Debug.ordinal(), tag, msg);
		}
	}
	
	public static void w(String tag, String msg)
	{
		if (_level >= LogLevel.Warning.ordinal() && _listener != null)
		{
			_listener.OnLog(LogLevel.Warning.ordinal(), tag, msg);
		}
	}
	
	public static void v(String tag, String msg)
	{
		if (_level >= LogLevel.Trace.ordinal() && _listener != null)
		{
			_listener.OnLog(LogLevel.Trace.ordinal(), tag, msg);
		}
	}
	
	public static void i(String tag, String msg)
	{
		if (_level >= LogLevel.Info.ordinal() && _listener != null)
		{
			_listener.OnLog(LogLevel.Info.ordinal(), tag, msg);
		}
	}
	
	public static void e(String tag, String msg)
	{
		if (_level >= LogLevel.Error.ordinal() && _listener != null)
		{
			_listener.OnLog(LogLevel.Error.ordinal(), tag, msg);
		}
	}
	
	/**
	 * These Throwable variants append a space and the exception's getMessage text, so an exception
	 * without a message adds "null".
	 */
	public static void d(String tag, String msg, Throwable e)
	{
		if (_level >= LogLevel.Debug.ordinal() && _listener != null)
		{
			_listener.OnLog(LogLevel.Debug.ordinal(), tag, msg + " " + e.getMessage());
		}
	}
	
	public static void w(String tag, String msg, Throwable e)
	{
		if (_level >= LogLevel.Warning.ordinal() && _listener != null)
		{
			_listener.OnLog(LogLevel.Warning.ordinal(), tag, msg + " " + e.getMessage());
		}
	}
	
	public static void e(String tag, String msg, Throwable e)
	{
		if (_level >= LogLevel.Error.ordinal() && _listener != null)
		{
			_listener.OnLog(LogLevel.Error.ordinal(), tag, msg + " " + e.getMessage());
		}
	}
	
	/**
	 * Takes a LogLevel ordinal, as SetClientListener passes, and stores it without any range
	 * check.
	 */
	public static void setLogLevel(int level)
	{
		_level = level;		 		
	}
	
	static int logLevel()
	{
		return _level;		 		
	}
	
	/**
	 * InternalLoggerListener registers itself here both when it is built and when a client
	 * listener is set.
	 */
	static void setListener(InternalLoggerListener listener) 
	{
		_listener = listener;
	}

}
