/*
 * Starts and stops native screen recording for the web layer, with the capture itself done by a
 * foreground service reached through static methods. start asks the system for screen-capture
 * consent. The callback then starts the service, passing the consent result, a cache output path
 * and the call's options as intent extras. load registers this plugin as the service's stop
 * listener and handleOnDestroy removes it, so stop results arrive as an event. stop hands off to
 * the service and returns whatever result it gives back.
 */
package com.rennelia.solorecall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "AndroidScreenRecorder")
public class AndroidScreenRecorderPlugin extends Plugin implements AndroidScreenRecorderService.RecordingStopListener {
    @Override
    public void load() {
        AndroidScreenRecorderService.setRecordingStopListener(this);
    }

    @Override
    protected void handleOnDestroy() {
        AndroidScreenRecorderService.clearRecordingStopListener(this);
        super.handleOnDestroy();
    }

    @Override
    public void onRecordingStopped(JSObject result) {
        JSObject payload = new JSObject();
        payload.put("recording", result);
        // The final true keeps the event until a listener attaches, so a stop that happens before
        // the web layer subscribes is not lost.
        notifyListeners("androidScreenRecordingStopped", payload, true);
    }
    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject response = new JSObject();
        // Availability is a constant true; only the recording flag comes from the service.
        response.put("available", true);
        response.put("recording", AndroidScreenRecorderService.isRecording());
        call.resolve(response);
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Checked before the consent prompt so a second recording never asks for consent while one
        // is running.
        if (AndroidScreenRecorderService.isRecording()) {
            call.reject("A native Android screen recording is already active.");
            return;
        }
        MediaProjectionManager projectionManager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(call, projectionManager.createScreenCaptureIntent(), "handleScreenCaptureResult");
    }

    @ActivityCallback
    private void handleScreenCaptureResult(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to resolve or reject, so the result is dropped.
        if (call == null) return;
        // A declined prompt or missing consent data both count as denial, because the service
        // cannot capture without the data intent.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("Screen recording permission was denied.");
            return;
        }
        try {
            File directory = new File(getContext().getCacheDir(), "screen-recordings");
            // Creates the folder only when it is missing; a failed create stops before the service
            // is started.
            if (!directory.exists() && !directory.mkdirs()) {
                call.reject("Could not create screen recording output directory.");
                return;
            }
            // Names are unique per millisecond, e.g. 12345 gives screen-recording-12345.mp4.
            String fileName = "screen-recording-" + System.currentTimeMillis() + ".mp4";
            File output = new File(directory, fileName);
            Intent service = new Intent(getContext(), AndroidScreenRecorderService.class);
            service.putExtra("resultCode", result.getResultCode());
            service.putExtra("resultData", result.getData());
            // The microphone defaults to on and quality to "high"; the other string extras are
            // null when the call omits them.
            service.putExtra("includeMicrophone", call.getBoolean("includeMicrophone", true));
            service.putExtra("quality", call.getString("quality", "high"));
            service.putExtra("outputPath", output.getAbsolutePath());
            service.putExtra("apiUrl", call.getString("apiUrl"));
            service.putExtra("authToken", call.getString("authToken"));
            service.putExtra("userId", call.getString("userId"));
            service.putExtra("recordingOptions", call.getString("recordingOptions"));
            service.putExtra("recordedAt", call.getString("recordedAt"));
            service.putExtra("recordedAtTimeZone", call.getString("recordedAtTimeZone"));
            service.putExtra("recordedAtLabel", call.getString("recordedAtLabel"));
            // ContextCompat uses startForegroundService where the platform needs it and plain
            // startService on older versions.
            ContextCompat.startForegroundService(getContext(), service);
            JSObject response = new JSObject();
            response.put("recording", true);
            response.put("fileName", fileName);
            // Resolves as soon as the service is asked to start, not when capture begins, so later
            // failures must come from the service.
            call.resolve(response);
        } catch (Exception error) {
            call.reject("Could not start native Android screen recording: " + error.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            // Any exception from the service's stop is turned into a rejection carrying its
            // message.
            call.resolve(AndroidScreenRecorderService.stopActiveRecording());
        } catch (Exception error) {
            call.reject("Could not stop native Android screen recording: " + error.getMessage());
        }
    }
}
