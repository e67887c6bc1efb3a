/*
 * Writes a message and its detail object from the web layer to the Android info log under a fixed
 * tag, cut to a bounded length.
 */
package com.rennelia.solorecall;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AuthTrace")
public class AuthTracePlugin extends Plugin {
    private static final String TAG = "SoLoRecallAuthTrace";
    private static final int MAX_LOG_LENGTH = 3500;

    @PluginMethod
    public void log(PluginCall call) {
        String message = call.getString("message", "");
        JSObject detail = call.getObject("detail");
        // A missing detail is written as "{}".
        String payload = message + " " + (detail == null ? "{}" : detail.toString());
        Log.i(TAG, truncate(payload));
        call.resolve();
    }

    private String truncate(String value) {
        if (value == null || value.length() <= MAX_LOG_LENGTH) {
            return value;
        }
        // Keeps the first 3500 characters and adds a 14-character marker, so a log line is at most
        // 3514 characters.
        return value.substring(0, MAX_LOG_LENGTH) + "...[truncated]";
    }
}
