/*
 * Launches MainActivity with various intents and checks what reaches the page through the recorded
 * scripts: plugin registration and the WebView client, shared text and files, app links, and
 * recovery after the renderer is lost. Share payloads are read from the newest script that assigns
 * the pending-share global, and link deliveries are counted by the url assignment they contain.
 * Later intents go to the running activity through controller.newIntent and need an idle before
 * the scripts are checked.
 */
package com.rennelia.solorecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestSupport {
    @Test
    public void launchBringsUpTheBridgeWithTheSixPluginsAndTheRecoveringClient() {
        launch(launcherIntent());
        Bridge bridge = activity.getBridge();
        // Each plugin id must map to the expected class; for "PushNotifications" that class is
        // SafePushNotificationsPlugin.
        assertEquals(AndroidScreenRecorderPlugin.class, bridge.getPlugin("AndroidScreenRecorder").getInstance().getClass());
        assertEquals(AuthTracePlugin.class, bridge.getPlugin("AuthTrace").getInstance().getClass());
        assertEquals(WearCompanionPlugin.class, bridge.getPlugin("WearCompanion").getInstance().getClass());
        assertEquals(FileExportPlugin.class, bridge.getPlugin("FileExport").getInstance().getClass());
        assertEquals(GooglePlayBillingPlugin.class, bridge.getPlugin("GooglePlayBilling").getInstance().getClass());
        assertEquals(SafePushNotificationsPlugin.class, bridge.getPlugin("PushNotifications").getInstance().getClass());
        // The client is matched by its simple class name.
        assertEquals("RecoveringBridgeWebViewClient", shadowOf(bridge.getWebView()).getWebViewClient().getClass().getSimpleName());
    }

    /** The payload of the newest share script the page got. */
    private static JSONObject lastShare() throws Exception {
        String prefix = "window.__soloRecallPendingAndroidShare = ";
        List<String> shares = new ArrayList<>();
        for (String script : scripts()) if (script.startsWith(prefix)) shares.add(script);
        // The newest share script counts; the get throws when no share script has been evaluated
        // yet.
        String script = shares.get(shares.size() - 1);
        // The payload is the JSON between the prefix and the first ";try {" that follows.
        return new JSONObject(script.substring(prefix.length(), script.indexOf(";try {")));
    }

    @Test
    public void sharedTextReachesThePageWithTitleAndUrl() throws Exception {
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "see https://example.org/a now").putExtra(Intent.EXTRA_SUBJECT, "Trip"));
        JSONObject share = lastShare();
        assertEquals("Trip", share.getString("title"));
        assertEquals("see https://example.org/a now", share.getString("text"));
        // The url field holds the link found inside the shared text, while text keeps the whole
        // sentence.
        assertEquals("https://example.org/a", share.getString("url"));
    }

    @Test
    public void sharedFilesAreStagedAndASmallImageInlined() throws Exception {
        // A four-byte PNG signature and a small text file, both served through FilesProvider.
        Files.write(new File(FilesProvider.dir, "photo.png").toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
        Files.write(new File(FilesProvider.dir, "notes.txt").toPath(), "notes".getBytes());
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(providedFile("photo.png"), providedFile("notes.txt"))));
        launch(share);
        JSONObject payload = lastShare();
        assertEquals(0, payload.getInt("failedFileCount"));
        JSONObject image = payload.getJSONArray("sharedFiles").getJSONObject(0);
        // The small image is inlined as Base64 together with its MIME type; the text file is
        // copied to a cachePath instead.
        assertEquals("iVBORw==", image.getString("dataBase64"));
        assertEquals("image/png", image.getString("mimeType"));
        File staged = new File(payload.getJSONArray("sharedFiles").getJSONObject(1).getString("cachePath"));
        // Copies are staged in an "android-shares" folder under the cache directory.
        assertEquals(new File(activity.getCacheDir(), "android-shares"), staged.getParentFile());
        assertEquals("notes", new String(Files.readAllBytes(staged.toPath())));

        // A second share to the running activity, with a stream the provider can't open.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, providedFile("gone.png")));
        idle();
        // The stream that cannot be opened is declared as image/png, so it counts once as a failed
        // file and once as a failed image.
        assertEquals(1, lastShare().getInt("failedFileCount"));
        assertEquals(1, lastShare().getInt("failedImageCount"));

        // A file URI into the app's own private files is not staged for upload.
        File secret = new File(activity.getFilesDir(), "secret.txt");
        Files.write(secret.toPath(), "secret".getBytes());
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(secret)));
        idle();
        assertEquals(0, lastShare().getJSONArray("sharedFiles").length());
        assertEquals(1, lastShare().getInt("failedFileCount"));
    }

    private static int nativeUrlScripts(String url) {
        int count = 0;
        // Counts scripts holding the exact line var url = "<url>"; so that only native deliveries
        // of that URL are counted.
        for (String script : scripts()) if (script.contains("var url = \"" + url + "\";")) count++;
        return count;
    }

    @Test
    public void appLinksReachThePageOnceAndOthersAreIgnored() {
        String login = "com.rennelia.solorecall://login?code=x&state=y";
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(login)));
        assertEquals(1, nativeUrlScripts(login));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(login)));
        idle();
        // The same login link sent again to the running activity adds no second delivery.
        assertEquals(1, nativeUrlScripts(login));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/")));
        idle();
        // A link that is not the app's own produces no script.
        assertEquals(0, nativeUrlScripts("https://other.example/"));

        for (String link : new String[] { login, "com.rennelia.solorecall://quick-task", "https://app.notes-hub.example/p/1" }) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo target = activity.getPackageManager().resolveActivity(view, 0);
            // With BROWSABLE, both custom-scheme links and the https link resolve to MainActivity
            // through the manifest filters.
            assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        }
    }

    @Test
    public void rendererLossDestroysTheWebViewAndRecreatesOnce() {
        launch(launcherIntent());
        WebView webView = activity.getBridge().getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The first loss returns true, detaches and destroys the WebView, and shows the recovery
        // toast.
        assertTrue(client.onRenderProcessGone(webView, null));
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertEquals("SoLoRecall recovered after Android stopped the page renderer.", ShadowToast.getTextOfLatestToast());
        assertTrue(client.onRenderProcessGone(webView, null));
        // A second report of the loss also returns true but shows no further toast.
        assertEquals(1, ShadowToast.shownToastCount());
        MainActivity before = activity;
        idle();
        // After idling, the controller holds a new activity instance, so the activity was
        // recreated.
        assertNotSame(before, controller.get());
    }
}
