/*
 * Builds the intents behind the quick-task widgets: the PendingIntent that opens
 * QuickTaskWidgetActivity, and the speech-recognizer intent that activity launches and whose reply
 * extractTranscript reads. It also builds a deep link that opens MainActivity with task text and a
 * preview flag. The private constructor means the class is used only through its static members.
 */
package com.rennelia.solorecall;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

public final class QuickTaskWidgetHelper {
    static final String ACTION_CAPTURE_VOICE = "com.rennelia.solorecall.action.CAPTURE_QUICK_TASK_VOICE";
    /**
     * onActivityResult in QuickTaskWidgetActivity compares against this code to recognize the
     * recognizer's reply.
     */
    static final int REQUEST_VOICE = 4101;

    private QuickTaskWidgetHelper() {}

    static PendingIntent buildVoiceCapturePendingIntent(Context context, int requestCode) {
        Intent intent = new Intent(context, QuickTaskWidgetActivity.class);
        intent.setAction(ACTION_CAPTURE_VOICE);
        // NEW_TASK is needed because the widget host starts the activity from outside any
        // activity. UPDATE_CURRENT refreshes an existing PendingIntent that has the same request
        // code.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    static Intent buildRecognizerIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        );
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say your task");
        // Asking for one result matches extractTranscript, which reads only the first entry.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        return intent;
    }

    static String extractTranscript(Intent intent) {
        if (intent == null) return "";

        ArrayList<String> results = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        // A null intent, a missing or empty list, or a null first entry each give "", which the
        // activity treats as no speech.
        if (results == null || results.isEmpty() || results.get(0) == null) {
            return "";
        }

        return results.get(0).trim();
    }

    static String buildQuickTaskDeepLink(String text, boolean preview) {
        StringBuilder url = new StringBuilder("com.rennelia.solorecall://quick-task");
        boolean hasQuery = false;

        if (text != null && !text.trim().isEmpty()) {
            url.append('?').append("text=").append(encodeQueryValue(text.trim()));
            hasQuery = true;
        }

        if (preview) {
            url.append(hasQuery ? '&' : '?').append("preview=1");
        }

        return url.toString();
    }

    private static String encodeQueryValue(String value) {
        try {
            // URLEncoder uses form encoding, so spaces become '+'. UTF-8 is always supported, so
            // the raw-value fallback is not reached.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ignored) {
            return value;
        }
    }

    static void openQuickTaskDeepLink(Context context, String text, boolean preview) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buildQuickTaskDeepLink(text, preview)));
        // Setting the class sends the view intent straight to MainActivity instead of letting the
        // system resolve the custom scheme.
        intent.setClass(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    static void launchVoiceCapture(Activity activity) {
        Intent recognizerIntent = buildRecognizerIntent();
        // Without an installed recognizer the activity shows a toast and closes itself. Otherwise
        // the result arrives in onActivityResult under REQUEST_VOICE.
        if (recognizerIntent.resolveActivity(activity.getPackageManager()) == null) {
            Toast.makeText(
                    activity,
                    "Speech recognition is not available on this device.",
                    Toast.LENGTH_LONG
            ).show();
            activity.finish();
            return;
        }

        activity.startActivityForResult(recognizerIntent, REQUEST_VOICE);
    }
}
