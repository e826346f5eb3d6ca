/*
 * Unchecked exception that carries only a message.
 */
package com.ralnetro.icpooch.api;

public class CallbackNotSetException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public CallbackNotSetException(String msg) {
        super(msg);
    }
}
