/*
 * Callbacks the host activity implements to learn the outcome of a login.
 */
package com.ralnetro.icpooch;

public interface OnLoginListener {
    void onLoginSuccess();
    void onLoginFailure();
}
