/*
 * Fetches the version string listed for this app's package from a market-info endpoint on a
 * background AsyncTask and hands it to a Callback on the main thread. The icpooch.base_url
 * property, when set, replaces the host part of the URL.
 */
package com.ralnetro.icpooch.api;

import android.os.AsyncTask;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import org.json.JSONException;

public class AndroidQuery {

    private static String VERSION_INFO_URL = System.getProperty("icpooch.base_url", "https://androidquery.appspot.com") + "/api/market?app=com.ralnetro.icpooch";
    
    public static class VersionInfo {
        
    }
    public interface Callback {
        
        public void onGetVersionInfo(String result);
        public boolean isCancelled();
    }
    public void getVersionInfo(final Callback callback) {
        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... params) {
                try {
                    HttpResponse<JsonNode> response = Unirest
                        .get(VERSION_INFO_URL)
                        .asJson();
                    try {
                        // The version is read from the top-level "version" key of the JSON body.
                        return response .getBody().getObject().getString("version");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (UnirestException e) {
                    e.printStackTrace();
                }
                // Returned when either the request or the JSON read fails, so the callback must
                // accept null.
                return null;
            }
            
            protected void onPostExecute(String result) {
                // Checks the AsyncTask's own cancellation flag; a cancelled task delivers nothing
                // to the callback.
                if (!isCancelled()) {
                    callback.onGetVersionInfo(result);
                }
            };

        }.execute();
 
    }
}
