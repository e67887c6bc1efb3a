/*
 * Gives Robolectric tests a base that launches MainActivity and talks to it the way its web page
 * would. Before each test, setUpHost registers a content provider over a cache folder, sends logs
 * to standard output, declares a current WebView package and empties the shared list of evaluated
 * scripts; closeApp later takes the activity through pause, stop and destroy. post sends a plugin
 * call as JSON through the bridge's androidBridge object, and answers, await and call read the
 * replies back out of the recorded fromNative scripts. waitFor keeps idling the main looper so
 * that work finished on other threads gets delivered.
 */
package com.rennelia.solorecall;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the hosts around the app: the WebView parts Robolectric lacks, and the page, which calls
 * plugins through the androidBridge interface and reads the answers the bridge evaluates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppTestSupport.RecordingWebView.class, AppTestSupport.NoServiceWorkerController.class })
public abstract class AppTestSupport {
    // Set by launch and torn down in closeApp; it stays null in tests that never launch, and
    // teardown then skips it.
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    // Per instance, so ids restart at 1 in every test; each post takes the next value, giving "1",
    // "2" and so on.
    private int nextCallbackId = 1;

    /** Keeps every script evaluated on a WebView, since ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by every WebView. It is guarded by locking the list itself and is
         * cleared in setUpHost; scripts() hands out copies.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) {
                scripts.add(script);
            }
            // Delegating keeps the shadow's own record of the last script and callback working as
            // before.
            super.evaluateJavascript(script, callback);
        }
    }

    // Stands in for the platform's service-worker controller with one whose settings are null and
    // which ignores any client, so code that sets up service workers can run under Robolectric.
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Another app's files, served as content:// URIs of FILES_AUTHORITY from FilesProvider.dir. */
    public static class FilesProvider extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance itself; setUpHost assigns it
         * before the provider is registered.
         */
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            // The type comes from the last path segment alone: "photo.png" gives image/png,
            // "notes.txt" gives text/plain, and any other name gives null.
            return name.endsWith(".png") ? "image/png" : name.endsWith(".txt") ? "text/plain" : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(dir, uri.getLastPathSegment());
            // A read of a missing file throws, which is how a shared "gone.png" fails to open. Any
            // mode containing "w" skips the check, and ParcelFileDescriptor.parseMode of "w"
            // includes create and truncate, so a save into a new name such as "saved.md" makes the
            // file.
            if (!mode.contains("w") && !file.exists()) throw new FileNotFoundException(file.getPath());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // No metadata cursor is offered; only the MIME type and the file contents are served.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Besides writing through openFile, no changes are served; insert, delete and update
            // all throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }

    // The authority FilesProvider is registered under, and the one providedFile builds URIs with.
    protected static final String FILES_AUTHORITY = "com.example.files";

    protected static Uri providedFile(String name) {
        return Uri.parse("content://" + FILES_AUTHORITY + "/" + name);
    }

    @Before
    public void setUpHost() {
        FilesProvider.dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "provided");
        // Creates the "provided" folder under the app cache directory if it is missing, so tests
        // can write files into it straight away.
        FilesProvider.dir.mkdirs();
        Robolectric.setupContentProvider(FilesProvider.class, FILES_AUTHORITY);
        // Log lines, such as the auth trace, are printed with the test output as well as kept by
        // ShadowLog.
        ShadowLog.stream = System.out;
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        // Sets what WebView.getCurrentWebViewPackage returns, so the app finds an installed
        // WebView package instead of none.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        synchronized (RecordingWebView.scripts) {
            // The list is static and callback ids restart at 1, so without this clearing
            // answers("1") would also match replies left over from earlier tests.
            RecordingWebView.scripts.clear();
        }
    }

    @After
    public void closeApp() {
        // Pauses, stops and destroys in the order Android would use.
        if (controller != null) controller.pause().stop().destroy();
    }

    protected MainActivity launch(Intent intent) {
        // setup() creates, starts and resumes the activity; the idle that follows runs any tasks
        // the start posted, such as page scripts.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs the tasks queued on the main looper so far. Tasks that other threads post later
        // need another idle, which is why waitFor loops.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<String> scripts() {
        synchronized (RecordingWebView.scripts) {
            // Copies the list under the lock so that callers can iterate while the app keeps
            // adding scripts.
            return new ArrayList<>(RecordingWebView.scripts);
        }
    }

    /** The page's call: returns its callback id. */
    protected String post(String pluginId, String methodName, String options) throws Exception {
        String callbackId = String.valueOf(nextCallbackId++);
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", new JSONObject(options));
        // Calls postMessage on the object the bridge registered under androidBridge, the same
        // entry the page uses. This needs launch first, or activity is null.
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(message.toString());
        return callbackId;
    }

    /** Every answer the page got for a callback id so far, oldest first. */
    protected static List<JSONObject> answers(String callbackId) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        String prefix = "window.Capacitor.fromNative(";
        for (String script : scripts()) {
            if (!script.startsWith(prefix)) continue;
            // Drops the prefix and the final character, the closing parenthesis, leaving the JSON
            // argument; a script with anything after that parenthesis would not parse.
            JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            // optString gives "" when callbackId is absent, and "" never equals an id from post.
            if (callbackId.equals(answer.optString("callbackId"))) result.add(answer);
        }
        return result;
    }

    /**
     * Idles the main looper, while the app's other threads work, until check gives a result that
     * is neither null nor false; fails after 10 s.
     */
    protected static <T> T waitFor(String what, Callable<T> check) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            T result = check.call();
            // Any non-null value other than Boolean.FALSE ends the wait, so a check can return a
            // found object or true, or return null or false to keep polling.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            // Sleeps 10 ms between rounds so other threads can make progress; the 10 000 ms
            // deadline set above bounds the loop.
            Thread.sleep(10);
        }
        throw new AssertionError("Waited in vain for " + what);
    }

    /** Waits until the page has an answer for the callback id, and gives the newest. */
    protected static JSONObject await(String callbackId) throws Exception {
        List<JSONObject> result = waitFor("an answer for callback " + callbackId, () -> {
            List<JSONObject> found = answers(callbackId);
            // An empty list is mapped to null because waitFor would accept an empty list as a
            // result.
            return found.isEmpty() ? null : found;
        });
        // Scripts are recorded in evaluation order, so the last match is the newest; a listener id
        // can collect several answers over time.
        return result.get(result.size() - 1);
    }

    /** Waits until the app starts an activity for a result, such as a system dialog. */
    protected Intent awaitStartedForResult(String what) throws Exception {
        // getNextStartedActivityForResult gives null until a start is recorded, and it consumes
        // each entry, so successive calls see successive dialogs.
        return waitFor(what, () -> shadowOf(activity).getNextStartedActivityForResult()).intent;
    }

    protected JSONObject call(String pluginId, String methodName, String options) throws Exception {
        // For calls that get their answer without further outside action; calls that wait on a
        // dialog use post, then await.
        return await(post(pluginId, methodName, options));
    }

    protected static Intent launcherIntent() {
        // The same intent a home-screen launcher sends.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
}
