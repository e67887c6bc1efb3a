/*
 * Tests the quick-task home-screen widgets and the voice-capture activity behind them, against a
 * local SoLoRecallApiServer that is started for each test with token "token-1" and stopped
 * afterwards. Widgets are created through the shadow AppWidgetManager and their views are clicked.
 * Voice capture is driven by starting QuickTaskWidgetActivity, answering its recognizer request
 * with a transcript, waiting until it finishes and reading the last toast. The context saved with
 * PhoneQuickTaskContextStore supplies the server URL, token and user, and whether to skip the
 * preview and which database to use.
 */
package com.rennelia.solorecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.RecognizerIntent;
import android.view.View;

import com.rennelia.solorecall.server.SoLoRecallApiServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

public class QuickTaskWidgetTest extends AppTestSupport {
    private static final String PREVIEW = "/api/v1/tasks/from-natural-language/preview";
    private static final String CREATE = "/api/v1/tasks/from-natural-language";
    private final Application app = RuntimeEnvironment.getApplication();
    private SoLoRecallApiServer server;

    @Before
    public void startServer() throws Exception {
        // Started on port 0; tests read the address back with server.url().
        server = SoLoRecallApiServer.start(0, "token-1");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void assertWidgetOpensVoiceCapture(Class<? extends AppWidgetProvider> provider, int layout, int... clickableIds) {
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        int widgetId = launcher.createWidget(provider, layout);
        View widget = launcher.getViewFor(widgetId);
        // The inflated widget's root id must equal the first clickable id passed in.
        assertEquals(clickableIds[0], widget.getId());
        for (int id : clickableIds) {
            widget.findViewById(id).performClick();
            // getNextStartedActivity consumes the entry, so each click's intent is checked on its
            // own: QuickTaskWidgetActivity with ACTION_CAPTURE_VOICE.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(QuickTaskWidgetActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(QuickTaskWidgetHelper.ACTION_CAPTURE_VOICE, started.getAction());
        }
    }

    @Test
    public void eachWidgetShowsItsLayoutAndOpensVoiceCapture() {
        assertWidgetOpensVoiceCapture(QuickTaskWidgetProvider.class, R.layout.quick_task_widget, R.id.quick_task_widget_root, R.id.quick_task_widget_voice_button);
        assertWidgetOpensVoiceCapture(QuickTaskWidgetSmallProvider.class, R.layout.quick_task_widget_1x1, R.id.quick_task_widget_1x1_root);
        assertWidgetOpensVoiceCapture(QuickTaskWidgetCompactProvider.class, R.layout.quick_task_widget_compact, R.id.quick_task_widget_compact_root);
    }

    private void installRecognizer() {
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(recognizer);
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(recognizer, filter);
    }

    /** Starts voice capture as the widget does; the recognizer hears the transcript unless it is null. */
    private String capture(String transcript) throws Exception {
        Intent intent = new Intent(app, QuickTaskWidgetActivity.class).setAction(QuickTaskWidgetHelper.ACTION_CAPTURE_VOICE);
        Activity capture = Robolectric.buildActivity(QuickTaskWidgetActivity.class, intent).setup().get();
        if (transcript != null) {
            Intent recognizer = shadowOf(capture).getNextStartedActivityForResult().intent;
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
            // A result list holding the single transcript, returned with RESULT_OK.
            Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList(transcript)));
            shadowOf(capture).receiveResult(recognizer, Activity.RESULT_OK, heard);
        }
        // Finishing can wait on server calls made off the main thread, so waitFor keeps idling
        // until isFinishing returns true.
        waitFor("voice capture to finish", capture::isFinishing);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void voiceCaptureAddsTheTaskOnTheServer() throws Exception {
        installRecognizer();
        // With a trailing slash on the URL and the skip flag false, capture calls the preview and
        // then the create endpoint, and "buy milk tomorrow" becomes the task "Buy milk".
        PhoneQuickTaskContextStore.save(app, server.url() + "/", "token-1", "u1", false, "");
        assertEquals("Task added to Tasks: Buy milk", capture("buy milk tomorrow"));
        assertEquals(Arrays.asList(PREVIEW, CREATE), server.requests());
        assertEquals("Buy milk", server.tasks(SoLoRecallApiServer.DEFAULT_DATABASE_ID).get(0).getString("title"));

        // With no trailing slash and the skip flag true, only the create endpoint is added to the
        // request list.
        PhoneQuickTaskContextStore.save(app, server.url(), "token-1", "u1", true, "");
        assertEquals("Task added to Tasks: Call mum", capture("call mum"));
        assertEquals(Arrays.asList(PREVIEW, CREATE, CREATE), server.requests());
    }

    @Test
    public void voiceCaptureFailuresEndInAToast() throws Exception {
        // With a null transcript and no recognizer installed, capture ends with the unavailability
        // toast.
        assertEquals("Speech recognition is not available on this device.", capture(null));
        installRecognizer();
        // With no context saved yet, capture asks the user to sign in.
        assertEquals("Open SoLoRecall and sign in first.", capture("buy milk"));
        PhoneQuickTaskContextStore.save(app, server.url(), "token-1", "u1", true, "archive");
        // An unknown database id "archive" is reported as not found, and no task is stored.
        assertEquals("Database archive was not found.", capture("buy milk"));
        assertTrue(server.tasks(SoLoRecallApiServer.DEFAULT_DATABASE_ID).isEmpty());
    }
}
