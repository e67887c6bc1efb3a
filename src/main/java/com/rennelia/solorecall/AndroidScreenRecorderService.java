/*
 * Records the device screen to an H.264 MP4 file from a foreground Android service, feeding a
 * MediaProjection virtual display into a MediaRecorder sized from the default display. Static
 * fields hold the running service instance, the last finished result and the settings of the
 * current recording, so the static methods the app calls and the instance started by an intent see
 * the same state. A stop from the app, the notification's Stop action, the projection ending or
 * the service being destroyed passes through finishRecording, which stops the recorder, releases
 * the display, recorder and optionally the projection, and builds a result object. For a system
 * stop with an existing file and API settings, the service stays in the foreground while a worker
 * thread uploads the file and then creates a page, retrying network-like failures, and reports the
 * outcome through the notification and the registered listener.
 */
package com.rennelia.solorecall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started with a projection result intent to record, and with ACTION_STOP_RECORDING from its own
 * notification to stop; it is never bound.
 */
public class AndroidScreenRecorderService extends Service {

    private static final String TAG = "AndroidScreenRecorder";
    private static final String CHANNEL_ID = "solo_recall_screen_recording";
    private static final String ACTION_STOP_RECORDING = "com.rennelia.solorecall.STOP_SCREEN_RECORDING";
    /**
     * One notification id is shared by the recording, saving, retrying, saved and failed
     * notifications, so each replaces the one before.
     */
    private static final int NOTIFICATION_ID = 4007;
    /**
     * With these three values the waits between attempts run 2000, 4000, 8000 and 16000 ms, then
     * stay at 30000 ms; the tenth failure is thrown.
     */
    private static final int BACKGROUND_SAVE_MAX_ATTEMPTS = 10;
    private static final long BACKGROUND_SAVE_INITIAL_RETRY_MS = 2000L;
    private static final long BACKGROUND_SAVE_MAX_RETRY_MS = 30000L;

    /**
     * Non-null only from the end of a successful startRecording until releaseResources, so it is
     * the gate for a new recording and the source of isRecording.
     */
    private static AndroidScreenRecorderService activeService;
    private static RecordingStopListener recordingStopListener;
    /**
     * Holds the most recent result until consumeLastCompletedRecording takes it; the background
     * save puts the updated result back here when it ends.
     */
    private static JSObject lastCompletedRecording;
    /**
     * These statics are filled by startRecording and read by the result builder and the background
     * save; clearBackgroundSaveContext resets all of them except the output file and the start
     * time.
     */
    private static File activeOutputFile;
    private static long activeStartedAt;
    private static String activeApiUrl;
    private static String activeAuthToken;
    private static String activeUserId;
    private static String activeRecordingOptionsJson;
    private static String activeRecordedAt;
    private static String activeRecordedAtTimeZone;
    private static String activeRecordedAtLabel;
    private static int activeVideoWidth;
    private static int activeVideoHeight;

    /**
     * Called when a recording stops outside a direct app call, and again when a background save
     * ends; the later calls run on the save thread.
     */
    public interface RecordingStopListener {
        void onRecordingStopped(JSObject result);
    }

    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    /**
     * True only while releaseResources runs, so a nested call returns at once instead of releasing
     * twice.
     */
    private boolean releasingResources = false;
    /**
     * Set once a result has been built, so a second finish returns the stored result or fails;
     * startRecording resets it.
     */
    private boolean completed = false;

    /**
     * Turns false as soon as resources are released, even while a background save still runs.
     */
    public static boolean isRecording() {
        return activeService != null;
    }

    /**
     * With no recording running, a result left by a system stop is handed back once; a second call
     * then throws.
     */
    public static JSObject stopActiveRecording() throws Exception {
        AndroidScreenRecorderService service = activeService;
        if (service == null) {
            JSObject completedResult = consumeLastCompletedRecording();
            if (completedResult != null) {
                return completedResult;
            }

            throw new IllegalStateException("No native Android screen recording is active.");
        }

        // The "app" reason never triggers the background save or an app launch, and the projection
        // is stopped too.
        return service.finishRecording("app", true);
    }

    public static void setRecordingStopListener(RecordingStopListener listener) {
        recordingStopListener = listener;
    }

    /**
     * A listener is removed only by its own owner, so an older owner cannot clear a newer
     * registration.
     */
    public static void clearRecordingStopListener(RecordingStopListener listener) {
        if (recordingStopListener == listener) {
            recordingStopListener = null;
        }
    }

    /**
     * Read-and-clear, so each stored result is handed out at most once.
     */
    public static JSObject consumeLastCompletedRecording() {
        JSObject result = lastCompletedRecording;
        lastCompletedRecording = null;
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP_RECORDING.equals(intent.getAction())) {
            try {
                if (activeService != null) {
                    // A notification stop counts as a system stop, so it can save in the
                    // background and bring the app forward.
                    activeService.finishRecording("system", true);
                } else {
                    stopSelf();
                }
            } catch (Exception error) {
                Log.e(TAG, "Could not stop native Android screen recording from notification", error);
                releaseResources(true);
                stopForeground(true);
                stopSelf();
            }

            return START_NOT_STICKY;
        }

        // The notification is posted and the service made foreground before startRecording obtains
        // the projection; on API 29 and above the foreground type is declared as media projection.
        createNotificationChannel();
        Notification notification = buildRecordingNotification();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            );
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        try {
            startRecording(intent);
        } catch (Exception error) {
            Log.e(TAG, "Could not start native Android screen recording", error);
            // A start refused because a recording is active leaves that recording running.
            if (activeService == null) {
                stopSelf();
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // A service destroyed mid-recording is finalized as a system stop so the MP4 is still
        // closed out, and the projection it still holds is stopped.
        if (!completed && mediaRecorder != null) {
            finishRecordingAfterProjectionStop(true);
        } else {
            // After a normal finish the resources are already null, so this mostly clears
            // activeService.
            releaseResources(false);
        }

        super.onDestroy();
    }

    /**
     * Order: read extras, size the video, store the settings, prepare the recorder, get the
     * projection, register its stop callback, create the virtual display on the recorder's
     * surface, then start. activeService is set last, so any throw before it leaves no recording
     * marked as active.
     */
    private void startRecording(Intent intent) throws Exception {
        if (activeService != null) {
            throw new IllegalStateException("A native Android screen recording is already active.");
        }
        // The same instance can take a new recording while the last one still saves.
        completed = false;

        // A missing resultCode reads as 0.
        int resultCode = intent.getIntExtra("resultCode", 0);
        Intent resultData = intent.getParcelableExtra("resultData");
        // The microphone is recorded unless the intent says false.
        boolean includeMicrophone = intent.getBooleanExtra("includeMicrophone", true);
        String quality = intent.getStringExtra("quality");
        String outputPath = intent.getStringExtra("outputPath");

        if (resultData == null || outputPath == null) {
            throw new IllegalArgumentException("Missing media projection result data.");
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Real metrics give the full physical display size, system bars included.
        display.getRealMetrics(metrics);

        // Width and height are kept even for the H.264 encoder.
        int width = makeEven(metrics.widthPixels);
        int height = makeEven(metrics.heightPixels);
        // Any quality other than "high", null included, caps the longest side at 1280. Example:
        // 1080x2400 at normal quality gives scale 1280/2400, so 576x1280; at "high" the scale is
        // 0.8, giving 864x1920.
        int maxDimension = "high".equals(quality) ? 1920 : 1280;
        int longestSide = Math.max(width, height);

        if (longestSide > maxDimension) {
            float scale = maxDimension / (float) longestSide;
            width = makeEven(Math.round(width * scale));
            height = makeEven(Math.round(height * scale));
        }

        // These statics are written before the recorder and projection exist, so a start that
        // fails later still leaves them set.
        activeOutputFile = new File(outputPath);
        activeApiUrl = trimTrailingSlash(intent.getStringExtra("apiUrl"));
        activeAuthToken = intent.getStringExtra("authToken");
        activeUserId = intent.getStringExtra("userId");
        activeRecordingOptionsJson = intent.getStringExtra("recordingOptions");
        activeRecordedAt = intent.getStringExtra("recordedAt");
        activeRecordedAtTimeZone = intent.getStringExtra("recordedAtTimeZone");
        activeRecordedAtLabel = intent.getStringExtra("recordedAtLabel");
        activeVideoWidth = width;
        activeVideoHeight = height;
        // The start time is taken before the recorder starts, so the reported duration includes
        // setup time.
        activeStartedAt = System.currentTimeMillis();
        mediaRecorder = createRecorder(activeOutputFile, includeMicrophone, width, height, "high".equals(quality));

        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        mediaProjection = projectionManager.getMediaProjection(resultCode, resultData);
        // Skipped once releaseResources has let the projection go, since the callback for the
        // service's own stop arrives later on the looper. Otherwise a stop raised by the system
        // finalizes the file without stopping the projection again.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                if (!releasingResources && mediaProjection != null) {
                    finishRecordingAfterProjectionStop(false);
                }
            }
        }, null);

        // The virtual display renders into the recorder's input surface at the scaled size, using
        // the real display density.
        virtualDisplay = mediaProjection.createVirtualDisplay(
            "SoLoRecallScreenRecording",
            width,
            height,
            metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            mediaRecorder.getSurface(),
            null,
            null
        );

        mediaRecorder.start();
        activeService = this;
    }

    /**
     * MediaRecorder needs this order: sources, then output format, then file, encoders and sizes,
     * then prepare. Audio settings are applied only with a microphone source, since an audio
     * encoder without a source is not allowed.
     */
    private MediaRecorder createRecorder(File outputFile, boolean includeMicrophone, int width, int height, boolean high) throws Exception {
        MediaRecorder recorder = new MediaRecorder();

        if (includeMicrophone) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }

        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputFile.getAbsolutePath());
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // Bit rate is 6 Mbit/s for high quality and 3 Mbit/s otherwise, at a fixed 30 frames per
        // second.
        recorder.setVideoEncodingBitRate(high ? 6_000_000 : 3_000_000);
        recorder.setVideoFrameRate(30);
        recorder.setVideoSize(width, height);

        if (includeMicrophone) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(128_000);
            recorder.setAudioSamplingRate(44_100);
        }

        recorder.prepare();
        return recorder;
    }

    /**
     * A second call after completion hands back the stored result once and then throws. When
     * stopProjection is true, releaseResources also stops the projection.
     */
    private JSObject finishRecording(String reason, boolean stopProjection) throws Exception {
        // Already finished: hand back the stored result once, else report that the recording is
        // over.
        if (completed) {
            JSObject completedResult = consumeLastCompletedRecording();
            if (completedResult != null) {
                return completedResult;
            }

            throw new IllegalStateException("Native Android screen recording has already stopped.");
        }

        // Decided before stopping, from the reason, the file's existence and the API settings.
        boolean shouldSaveInBackground = shouldSaveInBackground(reason);
        Exception finalizationError = null;

        try {
            if (mediaRecorder != null) {
                // MediaRecorder.stop finalizes the MP4 and throws when no valid data was recorded;
                // the error is held so cleanup in finally still runs.
                mediaRecorder.stop();
            }
        } catch (Exception error) {
            finalizationError = error;
        } finally {
            // Clears activeService, so isRecording turns false even if stop failed.
            releaseResources(stopProjection);

            // Without a background save the service leaves the foreground and stops now; with one
            // it stays in the foreground to keep the upload going.
            if (!shouldSaveInBackground) {
                stopForeground(true);
                stopSelf();
            }
        }

        // A failed stop stops the service either way and rethrows; completed stays false and no
        // result is stored.
        if (finalizationError != null) {
            if (shouldSaveInBackground) {
                stopForeground(true);
                stopSelf();
            }
            throw finalizationError;
        }

        JSObject result = buildRecordingResult(reason);
        completed = true;
        lastCompletedRecording = result;

        // The listener first gets the result with status "saving" and no app launch; the save
        // thread reports again with "success" or "failed".
        if (shouldSaveInBackground) {
            result.put("backgroundSaveStatus", "saving");
            updateSavingNotification();
            notifyRecordingStopped(result, false);
            startBackgroundSave(result);
        } else if ("system".equals(reason)) {
            notifyRecordingStopped(result);
        }

        return result;
    }

    /**
     * Used by the projection stop callback, where the projection has already ended (false), and by
     * onDestroy (true). Errors are logged instead of thrown, and the service is still released and
     * stopped.
     */
    private void finishRecordingAfterProjectionStop(boolean stopProjection) {
        try {
            finishRecording("system", stopProjection);
        } catch (Exception error) {
            Log.e(TAG, "Could not finalize native Android screen recording after system stop", error);
            releaseResources(stopProjection);
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Built after stop and release, so fileSize is the finalized file's size. Duration rounds to
     * whole seconds: 65,400 ms gives 65 and 65,500 ms gives 66; max(0, …) keeps it from going
     * negative if the clock moved back.
     */
    private JSObject buildRecordingResult(String reason) {
        JSObject result = new JSObject();

        if (activeOutputFile != null) {
            result.put("fileUri", "file://" + activeOutputFile.getAbsolutePath());
            result.put("fileName", activeOutputFile.getName());
            result.put("fileSize", activeOutputFile.length());
        }

        result.put("mimeType", "video/mp4");
        result.put("duration", Math.max(0, Math.round((System.currentTimeMillis() - activeStartedAt) / 1000.0)));
        result.put("reason", reason);
        if (activeVideoWidth > 0 && activeVideoHeight > 0) {
            result.put("videoWidth", activeVideoWidth);
            result.put("videoHeight", activeVideoHeight);
        }
        if (activeRecordedAt != null) {
            result.put("recordedAt", activeRecordedAt);
        }
        if (activeRecordedAtTimeZone != null) {
            result.put("recordedAtTimeZone", activeRecordedAtTimeZone);
        }
        if (activeRecordedAtLabel != null) {
            result.put("recordedAtLabel", activeRecordedAtLabel);
        }

        return result;
    }

    private void notifyRecordingStopped(JSObject result) {
        notifyRecordingStopped(result, true);
    }

    /**
     * shouldLaunchApp is false only for the early "saving" report of a background save.
     */
    private void notifyRecordingStopped(JSObject result, boolean shouldLaunchApp) {
        if (shouldLaunchApp) {
            launchAppForExternalStop(result);
        }

        // Read once into a local so a concurrent clear cannot null it between the check and the
        // call.
        RecordingStopListener listener = recordingStopListener;
        if (listener != null) {
            listener.onRecordingStopped(result);
        }
    }

    /**
     * Only system stops qualify, and only with an existing file plus API URL, token and user id. A
     * missing token, for example, makes the stop be handled like one without a background save.
     */
    private boolean shouldSaveInBackground(String reason) {
        return "system".equals(reason)
            && activeOutputFile != null
            && activeOutputFile.exists()
            && activeApiUrl != null
            && activeAuthToken != null
            && activeUserId != null;
    }

    /**
     * Uploads the file, then creates a page from the upload's response, on its own thread. The
     * result object is updated in place, so the one already stored and sent to the listener gains
     * the final status.
     */
    private void startBackgroundSave(JSObject result) {
        // Taken before the thread starts, since a new recording may replace the active settings.
        SavedRecording saved = new SavedRecording();
        new Thread(() -> {
            try {
                JSONObject uploadResult = runWithBackgroundSaveRetries("media upload", () -> uploadRecordingMediaInBackground(saved));
                // Page creation starts only after the upload succeeds, and it uses the upload's
                // filePath and signedUrl.
                JSONObject createResult = runWithBackgroundSaveRetries("page creation", () -> createRecordingPageInBackground(result, uploadResult, saved));
                JSONObject page = createResult.optJSONObject("page");
                // Empty when the response has no page object or no id, and then no pageId is
                // added.
                String pageId = page != null ? page.optString("id", "") : "";

                result.put("backgroundSaveStatus", "success");
                result.put("savedInBackground", true);
                result.put("filePath", uploadResult.optString("filePath", ""));
                result.put("signedUrl", uploadResult.optString("signedUrl", ""));
                if (!pageId.isEmpty()) {
                    result.put("pageId", pageId);
                }

                // Stored again, since a caller may have consumed the "saving" result meanwhile.
                lastCompletedRecording = result;
                updateSavedNotification();
                notifyRecordingStopped(result);
            } catch (Exception error) {
                Log.e(TAG, "Could not save native Android screen recording in the background", error);
                result.put("backgroundSaveStatus", "failed");
                result.put("backgroundSaveError", error.getMessage());
                lastCompletedRecording = result;
                updateSaveFailedNotification(error.getMessage());
                notifyRecordingStopped(result);
            } finally {
                // The service is stopped and the credentials are cleared whether the save
                // succeeded or failed, unless a new recording runs on this service by now.
                // activeOutputFile is left as it is.
                if (activeService == null) {
                    stopSelf();
                    clearBackgroundSaveContext();
                }
            }
        }, "SoLoRecallScreenRecordingSave").start();
    }

    /**
     * Runs the operation up to BACKGROUND_SAVE_MAX_ATTEMPTS times, sleeping on the save thread
     * between attempts. Only errors that isTransientNetworkError accepts are retried.
     */
    private JSONObject runWithBackgroundSaveRetries(String operationName, BackgroundSaveOperation operation) throws Exception {
        Exception lastError = null;

        for (int attempt = 1; attempt <= BACKGROUND_SAVE_MAX_ATTEMPTS; attempt++) {
            try {
                if (attempt > 1) {
                    // The retry notification appears from the second attempt on, e.g. "Retrying
                    // 2/10".
                    updateRetryingNotification(operationName, attempt);
                }
                return operation.run();
            } catch (Exception error) {
                lastError = error;
                if (!isTransientNetworkError(lastError) || attempt >= BACKGROUND_SAVE_MAX_ATTEMPTS) {
                    throw lastError;
                }

                // The shift is capped at 4, so the doubling stops at 2000 × 16 = 32000, which the
                // cap lowers to 30000. Example: after attempt 3 the wait is 2000 × 4 = 8000 ms.
                long waitMs = Math.min(
                    BACKGROUND_SAVE_MAX_RETRY_MS,
                    BACKGROUND_SAVE_INITIAL_RETRY_MS * (1L << Math.min(attempt - 1, 4))
                );
                Log.w(
                    TAG,
                    "Background " + operationName + " failed on attempt " + attempt + ", retrying in " + waitMs + "ms",
                    lastError
                );
                Thread.sleep(waitMs);
            }
        }

        throw lastError != null ? lastError : new Exception("Background " + operationName + " failed");
    }

    /**
     * Classifies an error by its text: the message, else the cause's message, else the class name,
     * lowercased and matched against network phrases and the status codes 408, 429, 502, 503 and
     * 504 in parentheses. Example: a SocketTimeoutException with no message becomes
     * "java.net.sockettimeoutexception", which contains "socket".
     */
    private boolean isTransientNetworkError(Exception error) {
        String message = error.getMessage();
        if (message == null && error.getCause() != null) {
            message = error.getCause().getMessage();
        }

        String normalized = (message != null ? message : error.getClass().getName()).toLowerCase();
        return normalized.contains("unable to resolve host")
            || normalized.contains("no address associated with hostname")
            || normalized.contains("socket")
            || normalized.contains("timeout")
            || normalized.contains("timed out")
            || normalized.contains("connection reset")
            || normalized.contains("connection aborted")
            || normalized.contains("connection refused")
            || normalized.contains("network is unreachable")
            || normalized.contains("temporary failure")
            || normalized.contains("unexpected end")
            || normalized.contains("closed unexpectedly")
            || normalized.contains("fetch failed")
            || normalized.contains("unknownhost")
            || normalized.contains("unknown host")
            || normalized.contains("econnreset")
            || normalized.contains("etimedout")
            || normalized.contains("enotfound")
            || normalized.contains("(408)")
            || normalized.contains("(429)")
            || normalized.contains("(502)")
            || normalized.contains("(503)")
            || normalized.contains("(504)");
    }

    /**
     * Sends a multipart POST to /api/recordings/media with the fields filePath and contentType,
     * then the file as "media". The stored path is userId/screen-recordings/fileName. Connect
     * timeout is 30 s and read timeout 5 minutes.
     */
    private JSONObject uploadRecordingMediaInBackground(SavedRecording saved) throws Exception {
        String fileName = saved.outputFile.getName();
        String filePath = saved.userId + "/screen-recordings/" + fileName;
        String endpoint = saved.apiUrl + "/api/recordings/media";
        // The boundary takes the current time, so each attempt uses a fresh one.
        String boundary = "----SoLoRecallRecording" + System.currentTimeMillis();
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(30_000);
            connection.setReadTimeout(300_000);
            connection.setRequestProperty("Authorization", "Bearer " + saved.authToken);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Streamed in chunks, so the video is not held in memory whole.
            connection.setChunkedStreamingMode(0);

            // Closing the stream ends the chunked body; the response is read only after that.
            try (OutputStream output = connection.getOutputStream()) {
                writeMultipartField(output, boundary, "filePath", filePath);
                writeMultipartField(output, boundary, "contentType", "video/mp4");
                writeMultipartFile(output, boundary, "media", fileName, "video/mp4", saved.outputFile);
                // The closing boundary ends with two dashes after the boundary text.
                output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                output.flush();
            }

            return readJsonResponse(connection, "Upload failed");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds the JSON body for /api/recordings/uploaded from the upload response, the stored
     * settings and the result's duration, then posts it with a 2-minute read timeout.
     */
    private JSONObject createRecordingPageInBackground(JSObject result, JSONObject uploadResult, SavedRecording saved) throws Exception {
        JSONObject body = new JSONObject();
        body.put("mode", "screen");
        body.put("signedUrl", uploadResult.optString("signedUrl", ""));
        body.put("fileName", saved.outputFile.getName());
        // Falls back to the same userId/screen-recordings/fileName path the upload sent, if the
        // response has no filePath.
        body.put("filePath", uploadResult.optString("filePath", saved.userId + "/screen-recordings/" + saved.outputFile.getName()));
        body.put("duration", result.optLong("duration", 0));
        body.put("fileSize", saved.outputFile.length());
        body.put("mimeType", "video/mp4");
        body.put("source", "web_app");
        body.put("transcript", "");

        if (saved.videoWidth > 0 && saved.videoHeight > 0) {
            body.put("videoWidth", saved.videoWidth);
            body.put("videoHeight", saved.videoHeight);
        }
        // Options are sent as a JSON object when they parse, otherwise as the raw string; an empty
        // string sends nothing.
        if (saved.recordingOptionsJson != null && !saved.recordingOptionsJson.isEmpty()) {
            try {
                body.put("recordingOptions", new JSONObject(saved.recordingOptionsJson));
            } catch (JSONException ignored) {
                body.put("recordingOptions", saved.recordingOptionsJson);
            }
        }
        if (saved.recordedAt != null) {
            body.put("recordedAt", saved.recordedAt);
        }
        if (saved.recordedAtTimeZone != null) {
            body.put("recordedAtTimeZone", saved.recordedAtTimeZone);
        }
        if (saved.recordedAtLabel != null) {
            body.put("recordedAtLabel", saved.recordedAtLabel);
        }

        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(saved.apiUrl + "/api/recordings/uploaded").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(30_000);
            connection.setReadTimeout(120_000);
            connection.setRequestProperty("Authorization", "Bearer " + saved.authToken);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // The body is built whole first, so its exact length is known and sent as
            // Content-Length.
            connection.setRequestProperty("Content-Length", String.valueOf(payload.length));

            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
                output.flush();
            }

            return readJsonResponse(connection, "Page creation failed");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes one text part: boundary line, Content-Disposition header, blank line, value and CRLF.
     */
    private void writeMultipartField(OutputStream output, String boundary, String name, String value) throws Exception {
        output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        output.write((value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes the file part with its file name and content type, copies the file in 64 KiB reads,
     * then ends the part with CRLF.
     */
    private void writeMultipartFile(
        OutputStream output,
        String boundary,
        String name,
        String fileName,
        String mimeType,
        File file
    ) throws Exception {
        output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        output.write((
            "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
        ).getBytes(StandardCharsets.UTF_8));
        output.write(("Content-Type: " + mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));

        byte[] buffer = new byte[64 * 1024];

        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }

        output.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * For a 2xx status the body must parse as a JSON object. Otherwise the message is the body's
     * "error", then its "details", then "<prefix> (<status>)"; a non-JSON body that isn't blank
     * becomes the message. Example: 503 with an empty body throws "Upload failed (503)".
     */
    private JSONObject readJsonResponse(HttpURLConnection connection, String fallbackErrorPrefix) throws Exception {
        int statusCode = connection.getResponseCode();
        InputStream stream = statusCode >= 200 && statusCode < 300
            ? connection.getInputStream()
            : connection.getErrorStream();
        String response = readStream(stream);

        if (statusCode < 200 || statusCode >= 300) {
            String errorMessage = fallbackErrorPrefix + " (" + statusCode + ")";

            try {
                JSONObject json = new JSONObject(response);
                errorMessage = json.optString("error", json.optString("details", errorMessage));
            } catch (JSONException ignored) {
                if (response != null && !response.trim().isEmpty()) {
                    errorMessage = response.trim();
                }
            }

            throw new Exception(errorMessage);
        }

        return new JSONObject(response);
    }

    /**
     * Lines are joined with no separators; a null stream, as getErrorStream can return, reads as
     * "".
     */
    private String readStream(InputStream stream) throws Exception {
        if (stream == null) {
            return "";
        }

        StringBuilder output = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }
        }

        return output.toString();
    }

    /**
     * Ongoing while recording; tapping opens the app and the Stop action sends
     * ACTION_STOP_RECORDING to this service.
     */
    private Notification buildRecordingNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("SoLoRecall screen recording")
            .setContentText("Screen recording is active")
            .setSmallIcon(getApplicationInfo().icon)
            .setContentIntent(createOpenAppIntent())
            .addAction(getApplicationInfo().icon, "Stop", createStopRecordingIntent())
            .setOngoing(true)
            .build();
    }

    /**
     * Status notifications have no Stop action; only the saving and retrying ones stay ongoing.
     */
    private Notification buildStatusNotification(String title, String text, boolean ongoing) {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentIntent(createOpenAppIntent())
            .setOngoing(ongoing)
            .build();
    }

    private void updateSavingNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(
            NOTIFICATION_ID,
            buildStatusNotification("Saving SoLoRecall recording", "Uploading and creating your SoLoDocs page", true)
        );
    }

    private void updateRetryingNotification(String operationName, int attempt) {
        // Once a new recording runs, the notification and the foreground state are its own.
        if (activeService != null) return;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(
            NOTIFICATION_ID,
            buildStatusNotification("Saving SoLoRecall recording", "Network interrupted during " + operationName + ". Retrying " + attempt + "/" + BACKGROUND_SAVE_MAX_ATTEMPTS, true)
        );
    }

    /**
     * stopForeground(false) ends foreground state but keeps the notification, which is then
     * replaced by a dismissible "saved" one.
     */
    private void updateSavedNotification() {
        if (activeService != null) return;
        stopForeground(false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(
            NOTIFICATION_ID,
            buildStatusNotification("SoLoRecall recording saved", "Tap to open the saved page", false)
        );
    }

    /**
     * Shows the error message, or a generic line when the message is null.
     */
    private void updateSaveFailedNotification(String message) {
        if (activeService != null) return;
        stopForeground(false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(
            NOTIFICATION_ID,
            buildStatusNotification(
                "SoLoRecall recording needs attention",
                message != null ? message : "Tap to retry saving",
                false
            )
        );
    }

    /**
     * Removes every trailing slash, e.g. "api//" becomes "api", since endpoint paths are appended
     * with a leading slash.
     */
    private String trimTrailingSlash(String value) {
        if (value == null) return null;
        String trimmed = value;
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    private PendingIntent createOpenAppIntent() {
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 keeps this PendingIntent apart from the stop intent's code 1.
        return PendingIntent.getActivity(this, 0, launchIntent, pendingIntentFlags());
    }

    private PendingIntent createStopRecordingIntent() {
        Intent stopIntent = new Intent(this, AndroidScreenRecorderService.class);
        stopIntent.setAction(ACTION_STOP_RECORDING);

        return PendingIntent.getService(this, 1, stopIntent, pendingIntentFlags());
    }

    /**
     * Opens the main activity with extras marking the stop and its reason; a failure to start it
     * is only logged.
     */
    private void launchAppForExternalStop(JSObject result) {
        try {
            Intent launchIntent = new Intent(this, MainActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launchIntent.putExtra("soloScreenRecordingStopped", true);
            launchIntent.putExtra("soloScreenRecordingReason", result.getString("reason"));
            startActivity(launchIntent);
        } catch (Exception error) {
            Log.w(TAG, "Could not bring SoLoRecall forward after external screen recording stop", error);
        }
    }

    /**
     * The fields are nulled before anything is released, so a projection stop callback arriving
     * later sees a null projection and does nothing. The display is released first, then the
     * projection is stopped if asked, then the recorder is reset and released, each failure only
     * logged.
     */
    private void releaseResources(boolean stopProjection) {
        if (releasingResources) {
            return;
        }

        releasingResources = true;

        VirtualDisplay displayToRelease = virtualDisplay;
        MediaProjection projectionToStop = mediaProjection;
        MediaRecorder recorderToRelease = mediaRecorder;

        virtualDisplay = null;
        mediaProjection = null;
        mediaRecorder = null;

        if (displayToRelease != null) {
            displayToRelease.release();
        }

        if (stopProjection && projectionToStop != null) {
            projectionToStop.stop();
        }

        if (recorderToRelease != null) {
            try {
                recorderToRelease.reset();
            } catch (Exception error) {
                Log.w(TAG, "MediaRecorder reset failed during cleanup", error);
            }

            try {
                recorderToRelease.release();
            } catch (Exception error) {
                Log.w(TAG, "MediaRecorder release failed during cleanup", error);
            }
        }

        // Cleared on every release, whether or not the recording finished cleanly.
        activeService = null;
        releasingResources = false;
    }

    /**
     * Leaves activeOutputFile and activeStartedAt as they are.
     */
    private void clearBackgroundSaveContext() {
        activeApiUrl = null;
        activeAuthToken = null;
        activeUserId = null;
        activeRecordingOptionsJson = null;
        activeRecordedAt = null;
        activeRecordedAtTimeZone = null;
        activeRecordedAtLabel = null;
        activeVideoWidth = 0;
        activeVideoHeight = 0;
    }

    private int pendingIntentFlags() {
        // FLAG_IMMUTABLE exists from API 23, so older versions use FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    private void createNotificationChannel() {
        // Channels exist from API 26; below that the notification needs none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "SoLoRecall screen recording",
            NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Drops an odd value by one, e.g. 1081 becomes 1080.
     */
    private int makeEven(int value) {
        return value % 2 == 0 ? value : value - 1;
    }

    /** A stopped recording's file and upload settings, copied from the active ones. */
    private static final class SavedRecording {
        /**
         * Field initializers run when the object is constructed, so the copy reflects the statics
         * at that moment, on the thread that calls new.
         */
        final File outputFile = activeOutputFile;
        final String apiUrl = activeApiUrl;
        final String authToken = activeAuthToken;
        final String userId = activeUserId;
        final String recordingOptionsJson = activeRecordingOptionsJson;
        final String recordedAt = activeRecordedAt;
        final String recordedAtTimeZone = activeRecordedAtTimeZone;
        final String recordedAtLabel = activeRecordedAtLabel;
        final int videoWidth = activeVideoWidth;
        final int videoHeight = activeVideoHeight;
    }

    /**
     * Lets the retry loop take lambdas that throw checked exceptions.
     */
    private interface BackgroundSaveOperation {
        JSONObject run() throws Exception;
    }
}
