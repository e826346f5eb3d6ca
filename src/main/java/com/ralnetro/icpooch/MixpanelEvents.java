/*
 * Empty holder class with an empty nested Events interface.
 */
package com.ralnetro.icpooch;

public class MixpanelEvents {
	public interface Events {
	}
}
