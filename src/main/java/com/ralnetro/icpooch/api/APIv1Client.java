/*
 * Holds the app's single shared client for the REST API under BASE_URL + API_PATH. Each public
 * request method builds a Unirest request and posts it to a private worker thread through
 * mRequestHandler. The worker makes the blocking call and posts the outcome to mResponseHandler,
 * which runs on the looper of the thread that first called getInstance, and each callback is gated
 * by the listener's isValid(). For authenticated requests, an invalid token first queues a refresh
 * ahead of all pending work, and a 401 response logs the user out. parseErrors flattens an error
 * body into messages for display.
 */
package com.ralnetro.icpooch.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralnetro.icpooch.Extras;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.BaseRequest;
import com.mashape.unirest.request.body.MultipartBody;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIv1Client {

    /**
     * The four placeholders take the version name, the version code, the device manufacturer and
     * the device model, in that order.
     */
    private static final String BASE_UA_STRING = "icpooch-android (version: %s build: %s) %s %s";
    private static final String TAG = "APIv1Client";
    public static final String DEVICE_LIST = "devices";
    public static final String AUTHORIZATION = "Authorization";
    public static final String KEY_AGENTURL = "agent_url";
    public static final String KEY_NICKNAME = "nickname";
    public static final String API_PATH = "/api/v1";
    /**
     * The icpooch.base_url system property, when set, replaces the default host for every request.
     */
    public static final String BASE_URL = System.getProperty("icpooch.base_url", "https://app.treatcam.example");
    public static APIv1Client sInstance;
    
    private LoginManager mLoginManager;
    private Handler mRequestHandler;
    private Handler mResponseHandler;
    private String mUserAgent;
    private Thread mHandlerThread;
    
    /**
     * Created on first use, and init starts the worker thread exactly once per instance.
     */
    public static APIv1Client getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new APIv1Client(c);
            sInstance.init();
        }
        return sInstance;
    }
    private APIv1Client(Context c) {
        mLoginManager = LoginManager.getInstance(c);
        // Bound to the constructing thread's looper, so every listener callback runs on that
        // thread.
        mResponseHandler = new Handler();
        mUserAgent = getUserAgent(c);
    }
    
    private String getUserAgent(Context c) {
        // Returned as is if the package lookup fails.
        String myVersionName = "icpooch-android (version unknown)";
        String myPackage = c.getPackageName();
        try {
            myVersionName = String.format(BASE_UA_STRING
                    , c.getPackageManager().getPackageInfo(myPackage, 0)
                        .versionName
                    , c.getPackageManager().getPackageInfo(myPackage, 0).versionCode
                    , android.os.Build.MANUFACTURER
                    , android.os.Build.MODEL
                    );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return myVersionName;
    }
    
    private void init() {
        // The worker thread owns a looper, so posted requests run one at a time in post order.
        // mRequestHandler is assigned from inside this thread once its looper is prepared.
        mHandlerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                mRequestHandler = new Handler();
                Looper.loop();
            }
        });
        mHandlerThread.start();
        // Unirest's connection timeout is 5 s and its socket timeout 10 s; running past either
        // raises an exception that ends in onFailure(null).
        Unirest.setTimeouts(5000, 10000);
    }
    
    public void createDevice(ApiResultHandler listener, DeviceRequest requestData){
        // The bracketed names nest the nickname under device and the three identifiers under
        // device[metadata] in the form body.
        MultipartBody postReq = Unirest.post(getBaseAPIURL() + "/devices.json")
                .field("device[nickname]", requestData.getNickname())
                .field("device[metadata][electric_imp_agent_url]", requestData.getAgentUrl())
                .field("device[metadata][electric_imp_impee_id]", requestData.getImpeeId())
                .field("device[metadata][plan_id]", requestData.getPlanId());
        
        submitAuthenticatedRequest(postReq, listener);
    }
    
    public void dropCookie(ApiResultHandler listener, Device d) {
        BaseRequest dropReq = Unirest.post(getBaseAPIURL() + "/device/" + d.getGUID() + "/drop.json");
        submitAuthenticatedRequest(dropReq, listener);
    }
    
    private String getBaseAPIURL(){
        return BASE_URL + API_PATH;
    }
  
    public void getDeviceList(ApiResultHandler listener) {
        BaseRequest getReq = Unirest.get(getBaseAPIURL() + "/devices.json");
        submitAuthenticatedRequest(getReq, listener);
    }
    
    public void getUserInfo(ApiResultHandler listener){
        BaseRequest getReq = Unirest.get(getBaseAPIURL() + "/user.json");
        submitAuthenticatedRequest(getReq, listener);
    }
    
    public void getVideoSessions(ApiResultHandler listener, Device device) {
        BaseRequest getReq = Unirest.get(getBaseAPIURL() + "/device/" + device.getGUID() + "/video.json?status_update=false");
        submitAuthenticatedRequest(getReq, listener);
    }
    
    public void registerUser(ApiResultHandler listener, UserCredentials creds) {
        // The password is sent both as the new password and as its confirmation, so the two always
        // match.
        BaseRequest postReq = Unirest.post(getBaseAPIURL() + "/register.json")
                .field("user[email]", creds.email)
                .field("user[fname]", creds.firstName)
                .field("user[lname]", creds.lastName)
                .field("user[new_password][password]", creds.password)
                .field("user[new_password][confirm_password]", creds.password);
        submitUnauthenticatedRequest(postReq, listener);
    }
    
    public void sendResetEmail(ApiResultHandler listener, String email) {
        BaseRequest getReq = Unirest.get(getBaseAPIURL() + "/reset.json")
                .field("username", email);
        submitUnauthenticatedRequest(getReq, listener);
    }
    
    public void startVideoSession(ApiResultHandler listener, Device device) {
        BaseRequest postReq = Unirest.post(getBaseAPIURL() + "/device/" + device.getGUID() + "/video.json");
        submitAuthenticatedRequest(postReq, listener);
    }
    
    /**
     * Skips the token check and the header setup that authenticated requests do, and never calls
     * either onAuthFailure.
     */
    private void submitUnauthenticatedRequest(final BaseRequest request, final ApiResultHandler listener) {
        
        mRequestHandler.post(new Runnable(){

            @Override
            public void run() {
                try {
                    final HttpResponse<JsonNode> response = request.asJson();
                    mResponseHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            // Only an exact 200 counts as success; any other code, for example 201
                            // or 422, goes to onFailure with the parsed body.
                            if (response.getCode() == 200) {
                                if (listener.isValid()) {
                                    listener.onSuccess(response.getBody().getObject());
                                }
                            } else {
                                if (listener.isValid()) {
                                    listener.onFailure(response.getBody().getObject());
                                }
                            }
                        }});
                } catch (UnirestException e) {
                    Log.e(TAG, "Failure sending unauthenticated request", e);
                    postFailure(listener);
                }
            }});
    }
    
    
    private void submitAuthenticatedRequest(final BaseRequest request, final ApiResultHandler listener){
        // This lock makes the token check and both posts one step for concurrent callers. The
        // refresh runnable briefly takes the same lock, so it cannot start before this request has
        // also been queued.
        synchronized (this) {
        if (!mLoginManager.isAccessTokenValid()) {
            // Placed at the front of the queue, so the refresh runs before any request already
            // waiting, and all of them then read the new token.
            mRequestHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    // The empty block waits until the submitting thread has left its synchronized
                    // section, so the request post below is already in the queue.
                    synchronized (APIv1Client.this) {}
                    boolean success = mLoginManager .reauthenticateTokens();
                    if (!success) {
                        // A failed refresh drops every pending request on the worker, including
                        // the one queued just below, and reports onAuthFailure() to this call's
                        // listener.
                        mRequestHandler.removeCallbacksAndMessages(null);
                        mResponseHandler.post(new Runnable(){
                            @Override
                            public void run() {
                                if (listener.isValid()) {
                                    listener.onAuthFailure();
                                }
                            }
                        });
                    }
                }
                
            });
        }
        
        mRequestHandler.post(new Runnable() {
            @Override
            public void run() {
                // Unirest default headers are global, so they are cleared and set again just
                // before each authenticated request. Reading the token at run time picks up a
                // refresh that ran earlier in the queue.
                Unirest.clearDefaultHeaders();
                Unirest.setDefaultHeader(AUTHORIZATION, "Bearer " + mLoginManager.getAccessToken());
                Unirest.setDefaultHeader("user-agent", mUserAgent);
                try {
                    final HttpResponse<JsonNode> response = request.asJson();
                    mResponseHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            // A 401 means the server rejected the token. processAuthFailure logs
                            // out before notifying the listener, so later requests start from no
                            // session.
                            if (response.getCode() == 401) {
                                processAuthFailure(listener);
                            } else if (response.getCode() == 200) {
                                if (listener.isValid()) {
                                    listener.onSuccess(response.getBody().getObject());
                                }
                            } else {
                                if (listener.isValid()) {
                                    listener.onFailure(response.getBody().getObject());
                                }
                            }
                        }});
                } catch (UnirestException e) {
                    e.printStackTrace();
                    postFailure(listener);
                }
            }});
        }
    }
    
    /** Tells the listener, on the main thread, that its request got no answer (a null body). */
    private void postFailure(final ApiResultHandler listener) {
        mResponseHandler.post(new Runnable(){
            @Override
            public void run() {
                if (listener.isValid()) {
                    listener.onFailure(null);
                }
            }
        });
    }

    /**
     * Runs LoginManager.login on the worker thread. The outcome is passed to the listener on the
     * response thread, as onSuccess(null) or as onAuthFailure with the error string, after an
     * isValid() check.
     */
    public void submitLoginRequest(final ApiResultHandler listener, final UserCredentials creds) {
        
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mLoginManager.login(new LoginManager.LoginResponseHandler() {

                    @Override
                    public void onLoginSuccess() {
                        if (listener.isValid()) {
                            mResponseHandler.post(new Runnable(){
    
                                @Override
                                public void run() {
                                    listener.onSuccess(null);
                                }
                            });
                        }
                    }

                    @Override
                    public void onLoginFailure(final String error) {
                        if (listener.isValid()) {
                            mResponseHandler.post(new Runnable(){
                                @Override
                                public void run() {
                                    listener.onAuthFailure(error);
                                }
                            });
                        }
                    }
                
                
                }, creds.email, creds.password);
            }
        };
        mRequestHandler.post(r);
    }
    
    public void updateMinutes(final ApiResultHandler listener, Bundle data) {
        // Expects the minute count and a serialized Device in the bundle. Bundle.getInt returns 0
        // when the key is missing.
        int minutes = data.getInt(Extras.EXTRA_MINUTES);
        Device device = (Device)data.getSerializable(Extras.EXTRA_DEVICE);
        // The count goes into the path, so 5 minutes posts to .../device/<guid>/minutes/5 with no
        // body.
        BaseRequest getReq = Unirest.post(getBaseAPIURL() + "/device/" + device.getGUID() + "/minutes/" + minutes);
        submitAuthenticatedRequest(getReq, listener);
    }
    
    
    /**
     * The logout happens even when the listener is no longer valid; only the callback is skipped.
     */
    protected void processAuthFailure(ApiResultHandler listener) {
        mLoginManager.logout();
        if (listener.isValid()) {
            listener.onAuthFailure();
        }
    }
    
    /**
     * A null body, as sent by postFailure, gives an empty list rather than an exception.
     */
    public static ArrayList<String> parseErrors(JSONObject object) {
        ArrayList<String> list = new ArrayList<String>();
        if (object != null) {
            getErrors(object, list);
        }
        return list;
    }

    /**
     * Walks nested objects depth-first and collects the first message of each errors array. For
     * example, {"user":{"email":{"errors":["is taken"]}}} recurses through user and email and adds
     * "is taken".
     */
    private static void getErrors(JSONObject response, ArrayList<String> errors) {
        Iterator<String> keys = response.keys();
        while(keys.hasNext()){
            try{
            String key= keys.next();
            if (key.equals("errors")) {
                try {
                    // Only the element at index 0 is kept, so an array holding two messages
                    // contributes one.
                    String firstErr = response.getJSONArray(key)
                            .getString(0);
                    errors.add(firstErr);
                } catch (Exception ee) {
                    // Reached when errors is not an array or has no string at index 0; its value
                    // is then treated as a nested object of errors.
                    getErrors(response.getJSONObject(key), errors);
                }
            }else if(!response.get(key).getClass().equals(JSONArray.class)){
                getErrors(response.getJSONObject(key), errors);
            }
        
            }catch(JSONException e) { 
                Log.e(TAG, "Unable to parse error response.", e);
            }
        }
    }
    
    /**
     * Updates the status of a video session.
     * @param listener The result handler for the response.
     * @param device The device the session belongs to.
     * @param status Video session status response data.
     */
    public void updateStreamStatus(ApiResultHandler listener,
            Device device, VideoSession.Status status) {
        
        Date d = new Date();
        // SimpleDateFormat uses the device's default time zone, and the string carries no zone
        // marker.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String statusType = "ended_at";
        // Exactly "CONNECTED" stamps started_at; every other status stamps ended_at.
        if (status.status.equals("CONNECTED")) {
            statusType = "started_at";
        }
        // A PATCH to the session named by conferenceId under the device's GUID.
        BaseRequest patchReq = Unirest.patch(getBaseAPIURL() + "/device/" + device.getGUID() + "/video/" + status.conferenceId + ".json")
                .field("video[status]", status.status)
                .field("video[status_message]", status.message)
                .field(String.format("video[%s]", statusType), sdf.format(d));
        
        submitAuthenticatedRequest(patchReq, listener);
    }
}
