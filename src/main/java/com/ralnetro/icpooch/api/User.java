/*
 * Immutable user record built from JSON by createFromJson.
 */
package com.ralnetro.icpooch.api;

import org.json.JSONObject;

public class User {
    public final String id;
    public final String email;
    public final String firstName;
    public final String lastName;

    private User(String id, String email, String firstName, String lastName) {
        this.id = id;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public static User createFromJson(JSONObject json) {
        // Requires an email key and returns null on null JSON or without it; the other fields
        // default to empty strings and are read from fname and lname.
        if (json == null || !json.has("email")) {
            return null;
        }
        return new User(json.optString("id"), json.optString("email"),
                json.optString("fname"), json.optString("lname"));
    }
}
