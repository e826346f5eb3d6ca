package com.ralnetro.icpooch.conference;

import com.ralnetro.icpooch.api.Device;

/**
 * Polls the server for incoming video session requests. API-agnostic
 */
public interface SessionFinder {
    public void pauseAwaitSession();

    public void resumeAwaitSession();

    public void cancelAwaitSession();


    interface SessionFoundCallback {
        public void onSessionFound(Device device, String id);
    }

    public void awaitSession(Device device, SessionFoundCallback callback);
}
