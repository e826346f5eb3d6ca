/*
 * Holds three integer codes, 0 to 2, for error, success and timeout responses.
 */
package com.drarevel.blinkup;

/**
 * Response codes.
 */
public class BlinkupConstants {

	public static final int RESPONSE_ERROR = 0;
	public static final int RESPONSE_SUCCESS = 1;
	public static final int RESPONSE_TIMEOUT = 2;	
}
