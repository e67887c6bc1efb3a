/*
 * Drives the app's AndroidScreenRecorder plugin and AndroidScreenRecorderService under
 * Robolectric, acting the user's and the system's parts by hand. startRecording is the shared
 * path: it posts start, answers the pending consent request with a Projection binder, awaits the
 * plugin's answer, creates or reuses the service, delivers the start intent the plugin queued and
 * writes VIDEO where the encoder would. The tests cover a refused consent and a second start, a
 * stop from the page, a stop from the notification that uploads to a local SoLoRecallApiServer,
 * and a recording started while the last one's upload is retrying. The service field lives across
 * startRecording calls within a test.
 */
package com.rennelia.solorecall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.rennelia.solorecall.server.SoLoRecallApiServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class ScreenRecordingTest extends AppTestSupport {
    /**
     * Twelve bytes written as each recording's finished file; stop reports their count as
     * fileSize, and uploads must deliver them byte for byte.
     */
    private static final byte[] VIDEO = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' };
    /**
     * Built by the first startRecording and kept, so a later start reaches the same running
     * instance; it is replaced only once it has stopped itself.
     */
    private AndroidScreenRecorderService service;

    /** The system's side of a screen capture that the user allowed. */
    private static final class Projection implements IMediaProjection {
        /**
         * The binder carries this object as its local interface, so asInterface on the binder
         * taken from the consent extras gives back this same Projection rather than a proxy.
         */
        private final Binder token = new Binder();
        boolean stopped;

        Projection() {
            token.attachInterface(this, "android.media.projection.IMediaProjection");
        }

        @Override public IBinder asBinder() { return token; }
        @Override public void start(IMediaProjectionCallback callback) {}
        @Override public void stop() { stopped = true; }
        @Override public boolean canProjectAudio() { return true; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) {}
        @Override public void unregisterCallback(IMediaProjectionCallback callback) {}
        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {}
        @Override public void setTaskId(int taskId) {}
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int displayId) {}
    }

    @Before
    public void forgetEarlierRecordings() {
        // A finished recording still answers the next stop, as stopAnswersTheFinishedRecording
        // shows, so one left by an earlier test is taken first.
        AndroidScreenRecorderService.consumeLastCompletedRecording();
        launch(launcherIntent());
    }

    /**
     * Starts as the page does, allows the capture and hands the start to the service as Android
     * does: to the running instance, or to a new one once the last has stopped itself.
     */
    private JSONObject startRecording(String options) throws Exception {
        // post does not wait, because the plugin answers only after the consent result given
        // below.
        String start = post("AndroidScreenRecorder", "start", options);
        Bundle consent = new Bundle();
        consent.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection().asBinder());
        shadowOf(activity).receiveResult(awaitStartedForResult("the screen-capture consent"), Activity.RESULT_OK, new Intent().putExtras(consent));
        JSONObject answer = await(start);
        // Robolectric records the service start the plugin asked for instead of running it, so the
        // test takes that intent and delivers it itself.
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Android would create a new instance for a start after stopSelf, so one is built then;
        // otherwise the running instance gets the intent, as during a pending save.
        if (service == null || shadowOf(service).isStoppedBySelf()) {
            service = Robolectric.buildService(AndroidScreenRecorderService.class, serviceIntent).create().get();
        }
        service.onStartCommand(serviceIntent, 0, 1);
        // The encoder's part: Robolectric's MediaRecorder writes no file.
        Files.write(new File(serviceIntent.getStringExtra("outputPath")).toPath(), VIDEO);
        return answer;
    }

    private JSONObject isAvailable() throws Exception {
        return call("AndroidScreenRecorder", "isAvailable", "{}").getJSONObject("data");
    }

    @Test
    public void startAsksConsentAndRecordsInTheForeground() throws Exception {
        assertTrue(isAvailable().getBoolean("available"));
        assertFalse(isAvailable().getBoolean("recording"));
        String denied = post("AndroidScreenRecorder", "start", "{}");
        shadowOf(activity).receiveResult(awaitStartedForResult("the screen-capture consent"), Activity.RESULT_CANCELED, null);
        assertEquals("Screen recording permission was denied.", await(denied).getJSONObject("error").getString("message"));

        JSONObject started = startRecording("{\"apiUrl\":\"http://127.0.0.1:9\",\"authToken\":\"t\",\"userId\":\"u1\"}").getJSONObject("data");
        assertTrue(started.getBoolean("recording"));
        assertTrue(started.getString("fileName").matches("screen-recording-\\d+\\.mp4"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(isAvailable().getBoolean("recording"));
        // A second start is refused before any consent is asked, so call can wait for its answer
        // directly.
        assertEquals("A native Android screen recording is already active.",
            call("AndroidScreenRecorder", "start", "{}").getJSONObject("error").getString("message"));
        // Ends the recording so it does not run on into the next test.
        AndroidScreenRecorderService.stopActiveRecording();
    }

    @Test
    @Config(qualifiers = "w1080dp-h2400dp")
    public void stopAnswersTheFinishedRecording() throws Exception {
        startRecording("{\"quality\":\"high\"}");
        JSONObject stopped = call("AndroidScreenRecorder", "stop", "{}").getJSONObject("data");
        assertEquals("video/mp4", stopped.getString("mimeType"));
        // reason is app for a stop the page asked for; a stop from the notification gives system.
        assertEquals("app", stopped.getString("reason"));
        assertEquals(VIDEO.length, stopped.getLong("fileSize"));
        assertTrue(stopped.getString("fileUri").endsWith("/screen-recordings/" + stopped.getString("fileName")));
        // 1080x2400 scaled to at most 1920 on the longest side, both sides even.
        assertEquals(864, stopped.getInt("videoWidth"));
        assertEquals(1920, stopped.getInt("videoHeight"));
        assertFalse(isAvailable().getBoolean("recording"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // The finished recording answers one more stop with the same file; only the stop after
        // that finds nothing and gives the error.
        assertEquals(stopped.getString("fileName"), call("AndroidScreenRecorder", "stop", "{}").getJSONObject("data").getString("fileName"));
        assertEquals("Could not stop native Android screen recording: No native Android screen recording is active.",
            call("AndroidScreenRecorder", "stop", "{}").getJSONObject("error").getString("message"));
    }

    private void pressStop() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Relies on Stop being the notification's first action, and delivers its saved intent
        // straight to the service as a tap would; startId 2 follows the start's 1.
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 2);
    }

    /** Stops from the notification's Stop action; returns the events the page got. */
    private List<JSONObject> stopFromNotification(String listener) throws Exception {
        pressStop();
        // The first event reports the save in progress, the second its outcome.
        waitFor("the saving and the final event", () -> answers(listener).size() >= 2);
        List<JSONObject> events = answers(listener);
        // A stop the app did not ask for brings it forward.
        assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.getBooleanExtra("soloScreenRecordingStopped", false));
        assertEquals("saving", events.get(0).getJSONObject("data").getJSONObject("recording").getString("backgroundSaveStatus"));
        return events;
    }

    @Test
    public void notificationStopUploadsAndCreatesThePage() throws Exception {
        // Port 0 lets the system pick a free port; the server takes token-1, and the expired token
        // below gets a 401.
        SoLoRecallApiServer server = SoLoRecallApiServer.start(0, "token-1");
        try {
            String listener = post("AndroidScreenRecorder", "addListener", "{\"eventName\":\"androidScreenRecordingStopped\"}");
            // This apiUrl ends in a slash and the second one does not, so both forms must reach
            // the same endpoints.
            startRecording("{\"apiUrl\":\"" + server.url() + "/\",\"authToken\":\"token-1\",\"userId\":\"u1\"}");
            JSONObject saved = stopFromNotification(listener).get(1).getJSONObject("data").getJSONObject("recording");
            assertEquals("success", saved.getString("backgroundSaveStatus"));
            assertEquals("system", saved.getString("reason"));
            assertArrayEquals(VIDEO, server.media("u1/screen-recordings/" + saved.getString("fileName")));
            assertEquals(saved.getString("fileName"), server.page(saved.getString("pageId")).getString("fileName"));

            // A fresh listener, so its first two answers belong to the second recording, not the
            // first.
            String refused = post("AndroidScreenRecorder", "addListener", "{\"eventName\":\"androidScreenRecordingStopped\"}");
            startRecording("{\"apiUrl\":\"" + server.url() + "\",\"authToken\":\"expired\",\"userId\":\"u1\"}");
            JSONObject failed = stopFromNotification(refused).get(1).getJSONObject("data").getJSONObject("recording");
            assertEquals("failed", failed.getString("backgroundSaveStatus"));
            // The JVM's HttpURLConnection drops the body of a 401 to a streamed request, which
            // Android's keeps, so the app's own text with the status stands in for the server's.
            assertEquals("Upload failed (401)", failed.getString("backgroundSaveError"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRecordingStartedWhileTheLastOneSavesKeepsItsOwnFileAndSettings() throws Exception {
        int port;
        // Opening and closing a socket on port 0 finds a free port; nothing listens on it until
        // the server starts there below.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port;
        String listener = post("AndroidScreenRecorder", "addListener", "{\"eventName\":\"androidScreenRecordingStopped\"}");
        startRecording("{\"apiUrl\":\"" + url + "\",\"authToken\":\"token-1\",\"userId\":\"u1\"}");
        pressStop();
        // The server is not up yet, so the save waits to retry while the next recording starts.
        String next = startRecording("{\"apiUrl\":\"" + url + "\",\"authToken\":\"token-2\",\"userId\":\"u2\"}")
            .getJSONObject("data").getString("fileName");
        // The server takes token-1, the first recording's token, so the retried save must use its
        // own settings rather than token-2 of the recording now running.
        SoLoRecallApiServer server = SoLoRecallApiServer.start(port, "token-1");
        try {
            waitFor("the save's final event", () -> answers(listener).size() >= 2);
            JSONObject saved = answers(listener).get(1).getJSONObject("data").getJSONObject("recording");
            assertEquals("success", saved.getString("backgroundSaveStatus"));
            // Stored under u1, the first recording's user, not u2.
            assertArrayEquals(VIDEO, server.media("u1/screen-recordings/" + saved.getString("fileName")));
            // Saving the first recording did not end the second: it still records, and the service
            // neither stopped itself nor left the foreground.
            assertTrue(isAvailable().getBoolean("recording"));
            assertFalse(shadowOf(service).isStoppedBySelf());
            assertFalse(shadowOf(service).isForegroundStopped());
            // Stop answers the second recording with the file name its start gave.
            assertEquals(next, call("AndroidScreenRecorder", "stop", "{}").getJSONObject("data").getString("fileName"));
        } finally {
            server.stop();
        }
    }
}
