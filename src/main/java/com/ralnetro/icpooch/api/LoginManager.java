/*
 * Tokens live in a private SharedPreferences file. login posts the password grant and
 * reauthenticateTokens posts the refresh grant; both go through storeTokens, which saves both
 * tokens and an absolute expiry. isAccessTokenValid reads them back and logout wipes them.
 */
package com.ralnetro.icpooch.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import org.json.JSONObject;

/**
 * Holds the OAuth tokens of the signed-in user and gets new ones from the backend:
 * the password grant at login, the refresh-token grant when the access token has expired.
 * Its calls block; APIv1Client makes them on its request thread.
 */
public class LoginManager {
    private static final String TAG = "LoginManager";
    private static final String PREFS = "oauth";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String TOKEN_URL = APIv1Client.BASE_URL + "/oauth/token";
    private static LoginManager sInstance;

    private SharedPreferences mPrefs;

    public interface LoginResponseHandler {
        void onLoginSuccess();
        void onLoginFailure(String error);
    }

    public static synchronized LoginManager getInstance(Context c) {
        if (sInstance == null) {
            // Keeps the application context rather than the caller's, so an activity passed in
            // isn't retained.
            sInstance = new LoginManager(c.getApplicationContext());
        }
        return sInstance;
    }

    private LoginManager(Context c) {
        mPrefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isAccessTokenValid() {
        // Needs a stored token and a saved expiry still in the future; with no expiry saved, the
        // default 0 makes this false.
        return getAccessToken() != null
                && System.currentTimeMillis() < mPrefs.getLong(KEY_EXPIRES_AT, 0);
    }

    public String getAccessToken() {
        return mPrefs.getString(KEY_ACCESS_TOKEN, null);
    }

    /**
     * Blocks on the network call and then calls the handler once, on the same thread, with either
     * outcome.
     */
    public void login(LoginResponseHandler handler, String email, String password) {
        try {
            HttpResponse<JsonNode> response = Unirest.post(TOKEN_URL)
                    .field("grant_type", "password")
                    .field("username", email)
                    .field("password", password)
                    .asJson();
            if (storeTokens(response)) {
                handler.onLoginSuccess();
            } else {
                // On a non-200 response or a body without access_token, the server's
                // error_description, or an empty string, goes to the handler.
                handler.onLoginFailure(response.getBody().getObject().optString("error_description"));
            }
        } catch (UnirestException e) {
            Log.e(TAG, "Login request failed", e);
            handler.onLoginFailure(e.getMessage());
        }
    }

    /**
     * Trades the refresh token for new tokens.
     * @return whether the user has a valid access token again
     */
    public boolean reauthenticateTokens() {
        String refreshToken = mPrefs.getString(KEY_REFRESH_TOKEN, null);
        // Without a refresh token, as after logout, returns false without sending a request.
        if (refreshToken == null) {
            return false;
        }
        try {
            HttpResponse<JsonNode> response = Unirest.post(TOKEN_URL)
                    .field("grant_type", "refresh_token")
                    .field("refresh_token", refreshToken)
                    .asJson();
            if (storeTokens(response)) {
                return true;
            }
            // A rejected refresh clears every stored token, so the user must log in again; a
            // network error leaves the tokens in place.
            logout();
        } catch (UnirestException e) {
            Log.e(TAG, "Token refresh failed", e);
        }
        return false;
    }

    public void logout() {
        // Clears the whole oauth prefs file synchronously through commit.
        mPrefs.edit().clear().commit();
    }

    private boolean storeTokens(HttpResponse<JsonNode> response) {
        JSONObject body = response.getBody().getObject();
        // Both checks must pass before anything is written, so a failed response never overwrites
        // the existing tokens.
        if (response.getCode() != 200 || !body.has(KEY_ACCESS_TOKEN)) {
            return false;
        }
        // Expiry is stored as an absolute time: expires_in 3600 saved at t ms gives t + 3,600,000,
        // and a missing expires_in gives t, which is already expired.
        mPrefs.edit()
            .putString(KEY_ACCESS_TOKEN, body.optString(KEY_ACCESS_TOKEN))
            .putString(KEY_REFRESH_TOKEN, body.optString(KEY_REFRESH_TOKEN))
            .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + body.optLong("expires_in") * 1000)
            .commit();
        return true;
    }
}
