/*
 * Constants for the conferencing SDK; the service passes APP_TOKEN to client authorization.
 */
package com.ralnetro.icpooch.conference;

public class ElviriaTokens {
    public static final String APP_ID = "YOUR_ELVIRIA_APP_ID";

    public static final String APP_TOKEN =
            "YOUR_ELVIRIA_APP_TOKEN";
}
