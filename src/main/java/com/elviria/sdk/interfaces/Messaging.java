/*
 * Empty interface that MessagingImpl implements; it declares no methods.
 */
package com.elviria.sdk.interfaces;

public interface Messaging {
}
