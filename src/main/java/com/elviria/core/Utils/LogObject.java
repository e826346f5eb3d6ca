/*
 * Holds one log record: its numeric level, source tag and message text, as queued by
 * InternalLoggerListener and read back by its consumer thread.
 */
package com.elviria.core.Utils;

public class LogObject 
{
	private int _level;
	private String _message;
	private String _tag;
	
	public LogObject(int level, String tag, String message)
	{
		setLevel(level);
		setMessage(message);
		setTag(tag);
	}
	public int getLevel() {
		return _level;
	}
	public String getMessage() {
		return _message;
	}
	public String getTag() {
		return _tag;
	}
	public void setLevel(int _level) {
		this._level = _level;
	}
	public void setMessage(String _message) {
		this._message = _message;
	}
	public void setTag(String _tag) {
		this._tag = _tag;
	}
	
	
}
