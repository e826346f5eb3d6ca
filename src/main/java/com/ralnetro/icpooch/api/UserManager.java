/*
 * Saves a retrieved user's fields into the private "user" prefs file.
 */
package com.ralnetro.icpooch.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the signed-in user's details.
 */
public class UserManager {
    private static final String PREFS = "user";
    private SharedPreferences mPrefs;

    public UserManager(Context c) {
        mPrefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void onUserRetrieved(User user) {
        // A null user is ignored and earlier values stay; the fields are saved under the same key
        // names that User reads from JSON, and committed synchronously.
        if (user != null) {
            mPrefs.edit()
                .putString("id", user.id)
                .putString("email", user.email)
                .putString("fname", user.firstName)
                .putString("lname", user.lastName)
                .commit();
        }
    }
}
