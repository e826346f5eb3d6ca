/*
 * Callbacks through which APIv1Client reports results, each gated by isValid().
 */
package com.ralnetro.icpooch.api;

import org.json.JSONObject;

public interface ApiResultHandler {
    void invalidate();
    boolean isValid();
    void onSuccess(JSONObject result);
    void onFailure(JSONObject error);
    void onAuthFailure();
    void onAuthFailure(String error);
}
