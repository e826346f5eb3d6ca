/*
 * Shared string keys for intent extras, fragment arguments, a JSON field and broadcast actions, so
 * senders and readers agree.
 */
package com.ralnetro.icpooch;

public class Extras {
	public static final String EXTRA_DEVICE = "extra_device";
	public static final String EXTRA_MINUTES = "extra_minutes";
	public static final String EXTRA_TIME = "extra_time";
	public static final String EXTRA_AWAY_MODE = "away_mode";
	public static final String EXTRA_ERRORS = "extra_errors";
	
	// conferencing
	public static final String EXTRA_CONFERENCE_USERNAME = "extra_username";
	public static final String EXTRA_CONFERENCE_ID = "extra_conference";
	/**
	 * Protected, so it is visible only within this package and to subclasses.
	 */
	protected static final String EXTRA_PARTICIPANT_ID = "extra_pid";
	
	public static final String JSON_CONFERENCE_ID_KEY = "elviria_conference_id";
	
	// broadcasts
	public static final String BCAST_SESSION_ENDED = "com.ralnetro.icpooch.SESSION_END";
	public static final String BCAST_AUTH_FAIL = "oauth_failure";
}
