/*
 * Drives the AuthTrace, FileExport and PushNotifications plugins through page-style calls after a
 * launcher start. AuthTrace output is read from the log under its tag. FileExport's save dialog is
 * answered through the shadow activity's receiveResult with a FilesProvider URI. The push calls
 * are checked to be refused without finishing the activity.
 */
package com.rennelia.solorecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class PagePluginsTest extends AppTestSupport {
    @Test
    public void authTraceLogsOneLineCutAt3500Characters() throws Exception {
        launch(launcherIntent());
        // Logs with a detail object, then without one (logged as {}), then a 5000-character
        // message.
        call("AuthTrace", "log", "{\"message\":\"m\",\"detail\":{\"a\":1}}");
        call("AuthTrace", "log", "{\"message\":\"m\"}");
        call("AuthTrace", "log", "{\"message\":\"" + "x".repeat(5000) + "\"}");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SoLoRecallAuthTrace");
        assertEquals("m {\"a\":1}", logs.get(logs.size() - 3).msg);
        assertEquals("m {}", logs.get(logs.size() - 2).msg);
        // Only the first 3500 characters are kept, followed by "...[truncated]".
        assertEquals("x".repeat(3500) + "...[truncated]", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void fileExportWritesThroughTheSaveDialog() throws Exception {
        launch(launcherIntent());
        // Uses post because the answer only comes once the Save dialog returns.
        String save = post("FileExport", "save", "{\"fileName\":\"notes.md\",\"base64\":\"aGVsbG8=\"}");
        Intent dialog = awaitStartedForResult("the Save dialog");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.getAction());
        // The ".md" name gives the markdown MIME type, and the file name becomes the dialog title.
        assertEquals("text/markdown", dialog.getType());
        assertEquals("notes.md", dialog.getStringExtra(Intent.EXTRA_TITLE));
        // While one Save dialog is open, a second save is refused at once.
        assertEquals("Finish or cancel the current Save dialog before exporting again.",
            call("FileExport", "save", "{\"fileName\":\"other.md\",\"base64\":\"aGk=\"}").getJSONObject("error").getString("message"));

        // Returning RESULT_OK with a provider URI makes the plugin write through
        // FilesProvider.openFile in a write mode, which creates saved.md in dir.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().setData(providedFile("saved.md")));
        assertEquals("saved", await(save).getJSONObject("data").getString("status"));
        assertEquals("hello", new String(Files.readAllBytes(new File(FilesProvider.dir, "saved.md").toPath())));

        String cancelled = post("FileExport", "save", "{\"fileName\":\"notes.md\",\"base64\":\"aGVsbG8=\"}");
        // A cancelled dialog with no data answers with status "cancelled" rather than an error.
        shadowOf(activity).receiveResult(awaitStartedForResult("the Save dialog"), Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", await(cancelled).getJSONObject("data").getString("status"));
        assertEquals("The export is empty or exceeds the 50 MB native save limit.",
            call("FileExport", "save", "{\"fileName\":\"notes.md\",\"base64\":\"\"}").getJSONObject("error").getString("message"));
        assertEquals("The export filename is invalid. Rename the page and try again.",
            call("FileExport", "save", "{\"fileName\":\"bad name.exe\",\"base64\":\"aGk=\"}").getJSONObject("error").getString("message"));
    }

    @Test
    public void pushRegisterWithoutFirebaseIsRejectedNotCrashed() throws Exception {
        launch(launcherIntent());
        for (String method : new String[] { "register", "unregister" }) {
            JSONObject answer = call("PushNotifications", method, "{}");
            assertFalse(answer.getBoolean("success"));
            // Both register and unregister answer success false with the code
            // FIREBASE_NOT_CONFIGURED.
            assertEquals("FIREBASE_NOT_CONFIGURED", answer.getJSONObject("error").getString("code"));
        }
        assertFalse(activity.isFinishing());
    }
}
