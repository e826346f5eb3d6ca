/*
 * Serializable snapshot of one device, built only through fromJson, so it can be passed in intents
 * and bundles.
 */
package com.ralnetro.icpooch.api;

import org.json.JSONObject;

import java.io.Serializable;

public class Device implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String mId;
    private final String mGuid;
    private final String mNickname;
    private final String mAgentUrl;

    private Device(String id, String guid, String nickname, String agentUrl) {
        mId = id;
        mGuid = guid;
        mNickname = nickname;
        mAgentUrl = agentUrl;
    }

    /**
     * @return the device described by the JSON, or null when it names no device
     */
    public static Device fromJson(JSONObject json) {
        // A guid is required: null JSON or a missing or empty guid gives null, and the other
        // fields default to empty strings through optString.
        if (json == null || json.optString("guid").isEmpty()) {
            return null;
        }
        return new Device(json.optString("id"), json.optString("guid"),
                json.optString(APIv1Client.KEY_NICKNAME), json.optString(APIv1Client.KEY_AGENTURL));
    }

    public String getID() {
        return mId;
    }

    public String getGUID() {
        return mGuid;
    }

    public String getNickname() {
        return mNickname;
    }
}
