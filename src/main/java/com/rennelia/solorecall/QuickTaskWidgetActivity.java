/*
 * Runs one widget tap from start to finish. onCreate starts the speech recognizer, and
 * onActivityResult checks the transcript and the stored sign-in. submitQuickTask then does the
 * network work on a single background thread and posts a toast and finish back to the main thread.
 * Every path in onActivityResult ends in finish, so the activity lives only for one capture.
 */
package com.rennelia.solorecall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QuickTaskWidgetActivity extends Activity {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs the submission; shutdownNow in onDestroy interrupts it if the
     * activity goes away first.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final PhoneQuickTaskClient quickTaskClient = new PhoneQuickTaskClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QuickTaskWidgetHelper.launchVoiceCapture(this);
    }

    @Override
    protected void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result from any other request, or a cancelled recognition, closes the activity without
        // a message.
        if (requestCode != QuickTaskWidgetHelper.REQUEST_VOICE) {
            finish();
            return;
        }

        if (resultCode != RESULT_OK) {
            finish();
            return;
        }

        String transcript = QuickTaskWidgetHelper.extractTranscript(data);
        if (TextUtils.isEmpty(transcript)) {
            showToast("No speech detected.");
            finish();
            return;
        }

        // The context is loaded here on the main thread and captured by the task, so the
        // background work uses this one snapshot.
        PhoneQuickTaskContextStore.PhoneQuickTaskContext quickTaskContext = PhoneQuickTaskContextStore.load(this);
        if (!quickTaskContext.isComplete()) {
            showToast("Open SoLoRecall and sign in first.");
            finish();
            return;
        }

        showToast("Adding task...");
        executor.execute(() -> submitQuickTask(quickTaskContext, transcript.trim()));
    }

    private void submitQuickTask(PhoneQuickTaskContextStore.PhoneQuickTaskContext quickTaskContext, String transcript) {
        try {
            PhoneQuickTaskClient.CreateResult createResult;

            // With skip-preview on, a single request creates the task. Otherwise the preview's
            // parsed object, which may be null, goes back with create in a second request.
            if (quickTaskContext.quickTaskSkipPreview) {
                createResult = quickTaskClient.create(quickTaskContext, transcript, null);
            } else {
                PhoneQuickTaskClient.PreviewResult previewResult = quickTaskClient.preview(quickTaskContext, transcript);
                createResult = quickTaskClient.create(quickTaskContext, transcript, previewResult.parsed);
            }

            // Toasts and finish must run on the main thread, hence the posts. A failure from
            // either call shows its message, such as the server's error text.
            mainHandler.post(() -> {
                showToast("Task added to " + createResult.databaseTitle + ": " + createResult.title);
                finish();
            });
        } catch (Exception error) {
            mainHandler.post(() -> {
                String message = error.getMessage();
                showToast(TextUtils.isEmpty(message) ? "Could not create task." : message);
                finish();
            });
        }
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
