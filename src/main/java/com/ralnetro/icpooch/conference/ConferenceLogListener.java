/*
 * Routes log lines from the SDK core into Android's Log. The module becomes the tag and the text
 * is prefixed with the level name in brackets. Each listed level maps to the matching Android
 * priority, and None is dropped.
 */
package com.ralnetro.icpooch.conference;

import android.util.Log;

import com.elviria.core.LoggerListener;

public class ConferenceLogListener implements LoggerListener {
    @Override
    public void OnLog(LogLevel log_level, String module, String data) {
        switch (log_level) {
            case None:
                break;
            case Fatal:
                Log.wtf(module, "["+log_level.toString()+"] "+data);
                break;
            case Warning:
                Log.w(module, "["+log_level.toString()+"] "+data);
                break;
            case Info:
                Log.i(module, "["+log_level.toString()+"] "+data);
                break;
            case Debug:
                Log.d(module, "["+log_level.toString()+"] "+data);
                break;
            case Trace:
                Log.v(module, "["+log_level.toString()+"] "+data);
                break;
            // Any level not matched above is logged at error priority.
            default:
                Log.e(module, "["+log_level.toString()+"] "+data);
                break;
        }
    }
}
