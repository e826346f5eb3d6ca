/*
 * Base for result handlers tied to an Activity. It stays valid until invalidate() is called, and
 * by default it answers a token-level auth failure by sending the user back to the login screen.
 */
package com.ralnetro.icpooch.api;

import android.app.Activity;
import android.content.Intent;

import com.ralnetro.icpooch.LoginActivity;

import org.json.JSONObject;

public abstract class BaseResultHandler implements ApiResultHandler {
    
    /**
     * Starts true; invalidate() clears it and nothing sets it back.
     */
    private boolean mValid = true;
    private JSONObject mResult;
    private Activity mActivity;
    private String mError;
    public BaseResultHandler(Activity activity) {
        mActivity = activity;
    }
    
    @Override
    public void invalidate() {
        mValid = false;
    }
    public boolean isValid() {
        return mValid;
    }
    
    public abstract void onFailure(JSONObject response);
    
    public abstract void onSuccess(JSONObject response);

    @Override
    public void onAuthFailure() {
        if (mValid) {
            Intent intent = new Intent(mActivity, LoginActivity.class);
            // Clearing the activities above LoginActivity and then finishing this activity keeps
            // Back from returning to a screen that needs a session.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
            mActivity.finish();
        }
    }
    /**
     * No-op by default; handlers that drive a login override it to show the error.
     */
    @Override
    public void onAuthFailure(String string) {
    }

    public String getError() {
        return mError;
    }
    public JSONObject getResult() {
        return mResult;
    }
}
