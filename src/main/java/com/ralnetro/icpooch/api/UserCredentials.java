/*
 * Mutable holder for name, e-mail and password fields, set directly by callers.
 */
package com.ralnetro.icpooch.api;

public class UserCredentials {
    public String firstName;
    public String lastName;
    public String email;
    public String password;
}
