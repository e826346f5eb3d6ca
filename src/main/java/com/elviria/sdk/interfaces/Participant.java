/*
 * A conference participant, exposing only its string ID.
 */
package com.elviria.sdk.interfaces;

public interface Participant {
	String getID();
}
