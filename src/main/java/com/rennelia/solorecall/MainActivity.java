/*
 * Hosts the app's web page in a Capacitor bridge activity and forwards two kinds of incoming
 * intents to it. Share intents (SEND and SEND_MULTIPLE) become a JSON payload holding the text,
 * the first web link in it, the stream URIs, and a cache copy of each stream, with at most one
 * small image inlined as base64. A script stores that payload in localStorage and raises it as a
 * window event. VIEW intents with an accepted app link go to a page routing function if one
 * exists, or else are raised as another event. Both scripts are evaluated at several delays on the
 * main handler because the page may not be ready yet, and a custom WebView client destroys a lost
 * renderer's view and recreates the activity.
 */
package com.rennelia.solorecall;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  private static final String AUTH_TRACE_TAG = "SoLoRecallAuthTrace";
  private static final String SHARE_TRACE_TAG = "SoLoRecallShare";
  private static final String SHARE_EVENT_NAME = "soloRecallAndroidShare";
  private static final String NATIVE_URL_EVENT_NAME = "soloRecallNativeUrl";
  private static final String PENDING_SHARE_STORAGE_KEY = "solorecall.pendingNativeShare";
  private static final String SHARED_CACHE_DIR_NAME = "android-shares";
  /**
   * Once one image is inlined, later images are still copied and listed with their cache path but
   * carry no base64 data.
   */
  private static final int MAX_INLINE_SHARED_FILES = 1;
  private static final int MAX_INLINE_SHARED_IMAGE_BYTES = 256 * 1024;
  /**
   * The largest image allowed inline, 262,144 bytes, encodes to 4 * ceil(262144 / 3) = 349,528
   * base64 characters, so one such image fits within this budget.
   */
  private static final int MAX_TOTAL_INLINE_BASE64_CHARS = 350_000;
  /**
   * This is 52,428,800 bytes, and it is checked while the stream is copied, not beforehand.
   */
  private static final long MAX_SHARED_FILE_BYTES = 50L * 1024L * 1024L;
  /**
   * A match stops at the first whitespace, so punctuation that directly follows a link stays part
   * of the result.
   */
  private static final Pattern URL_PATTERN = Pattern.compile("https?://\\S+");
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  // The web layer may not be ready yet, so dispatch scripts are retried after these delays.
  private final long[] shareDispatchRetryDelaysMs = new long[] { 0L, 250L, 750L, 1500L, 3000L };
  /**
   * Native URL evaluations are never cancelled, so one accepted link can run the routing script up
   * to five times, once per delay whenever the bridge is ready.
   */
  private final long[] nativeUrlDispatchRetryDelaysMs = new long[] { 0L, 250L, 750L, 1500L, 3000L };
  /**
   * Holds the evaluations queued by the latest share, so that a newer share can cancel any that
   * have not run yet.
   */
  private final ArrayList<Runnable> pendingShareRunnables = new ArrayList<>();
  /**
   * Only the most recent URL is remembered, so the same link is routed again if a different link
   * arrived in between.
   */
  private String lastDispatchedNativeUrl = null;
  /**
   * Set when a renderer loss is first handled; the activity created by recreate is a new instance
   * and starts with this false again.
   */
  private boolean rendererRecoveryScheduled = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    this.initialPlugins.add(SafePushNotificationsPlugin.class);
    this.registerPlugin(AndroidScreenRecorderPlugin.class);
    this.registerPlugin(AuthTracePlugin.class);
    this.registerPlugin(WearCompanionPlugin.class);
    this.registerPlugin(FileExportPlugin.class);
    this.registerPlugin(GooglePlayBillingPlugin.class);
    super.onCreate(savedInstanceState);
    // The client is replaced only after super.onCreate, because the bridge does not exist before
    // that.
    bridge.setWebViewClient(new RecoveringBridgeWebViewClient(bridge));
    // Each dispatcher checks the intent action itself, so a given intent triggers at most the one
    // that matches it.
    dispatchShareIntent(getIntent());
    dispatchNativeUrlIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Storing the new intent makes getIntent return it, so clearing its action also affects what a
    // recreated activity sees.
    setIntent(intent);
    dispatchShareIntent(intent);
    dispatchNativeUrlIntent(intent);
  }

  /**
   * Returns the first http or https link in the text, or null when the text is null or contains no
   * link.
   */
  static String extractUrlFromSharedText(String sharedText) {
    if (sharedText == null) {
      return null;
    }

    Matcher matcher = URL_PATTERN.matcher(sharedText);
    if (!matcher.find()) {
      return null;
    }

    return matcher.group();
  }

  static boolean isSupportedShareAction(String action) {
    return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
  }

  /**
   * Only the scheme and host are checked: the app's own scheme with the login or quick-task host,
   * or https with one fixed host. Any path or query is accepted.
   */
  static boolean isSupportedNativeAppUrl(Uri uri) {
    if (uri == null) {
      return false;
    }
    String scheme = uri.getScheme();
    String host = uri.getHost();
    if ("com.rennelia.solorecall".equals(scheme) && "login".equals(host)) {
      return true;
    }
    if ("com.rennelia.solorecall".equals(scheme) && "quick-task".equals(host)) {
      return true;
    }
    return "https".equals(scheme) && "app.notes-hub.example".equals(host);
  }

  /**
   * Removes share evaluations that are queued but have not run yet, so an older share cannot
   * overwrite a newer one on the page.
   */
  private void cancelPendingShareRunnables() {
    for (Runnable runnable : pendingShareRunnables) {
      mainHandler.removeCallbacks(runnable);
    }
    pendingShareRunnables.clear();
  }

  private void dispatchShareIntent(Intent intent) {
    if (intent == null || !isSupportedShareAction(intent.getAction())) {
      return;
    }

    CharSequence sharedText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    String text = sharedText == null ? "" : sharedText.toString();
    // The title is the first non-blank value among EXTRA_TITLE and EXTRA_SUBJECT, trimmed, with a
    // fixed label as the fallback.
    String title = firstNonEmpty(intent.getCharSequenceExtra(Intent.EXTRA_TITLE), intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT), "Shared from Android");
    String url = extractUrlFromSharedText(text);

    try {
      JSONObject payload = new JSONObject();
      payload.put("title", title);
      payload.put("text", text);
      // With org.json, putting a null value removes the key, so "url" is absent from the payload
      // when the text has no link.
      payload.put("url", url);
      payload.put("mimeType", intent.getType());
      payload.put("streamUris", getSharedStreamUris(intent));
      JSONArray failedImageUris = new JSONArray();
      JSONArray failedFileUris = new JSONArray();
      // getSharedFiles fills both failure arrays while it runs; only their lengths are sent to the
      // page.
      payload.put("sharedFiles", getSharedFiles(intent, failedImageUris, failedFileUris));
      payload.put("failedImageCount", failedImageUris.length());
      payload.put("failedFileCount", failedFileUris.length());
      dispatchSharePayload(payload);
      // Clear the action so the same share is not handled again.
      intent.setAction(null);
    } catch (JSONException ignored) {
    }
  }

  /**
   * Builds a de-duplicated list of stream URIs in arrival order, from EXTRA_STREAM (a list for
   * SEND_MULTIPLE, a single URI for SEND) and then from every ClipData item. Share sources often
   * repeat the same URI in ClipData, and the seen set drops those duplicates.
   */
  static ArrayList<Uri> collectSharedStreams(Intent intent) {
    ArrayList<Uri> uris = new ArrayList<>();
    HashSet<String> seen = new HashSet<>();
    if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
      ArrayList<Uri> extraStreams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (extraStreams != null) {
        for (Uri uri : extraStreams) {
          addSharedStream(uris, seen, uri);
        }
      }
      addClipDataStreams(uris, seen, intent.getClipData());
      return uris;
    }

    Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    addSharedStream(uris, seen, stream);
    addClipDataStreams(uris, seen, intent.getClipData());
    return uris;
  }

  private static void addClipDataStreams(ArrayList<Uri> uris, Set<String> seen, ClipData clipData) {
    if (clipData == null) return;
    for (int index = 0; index < clipData.getItemCount(); index += 1) {
      ClipData.Item item = clipData.getItemAt(index);
      if (item != null) addSharedStream(uris, seen, item.getUri());
    }
  }

  /**
   * Duplicates are found by comparing the full URI string, and null URIs are skipped.
   */
  private static void addSharedStream(ArrayList<Uri> uris, Set<String> seen, Uri uri) {
    if (uri == null) return;
    String key = uri.toString();
    if (seen.add(key)) uris.add(uri);
  }

  private JSONArray getSharedStreamUris(Intent intent) {
    JSONArray result = new JSONArray();
    for (Uri uri : collectSharedStreams(intent)) result.put(uri.toString());
    return result;
  }

  /**
   * Copies each shared stream into the cache and describes it with its uri, name, type, size and
   * cache path. A stream that fails or is empty goes into failedFileUris, and also into
   * failedImageUris when its type is an image type.
   */
  private JSONArray getSharedFiles(Intent intent, JSONArray failedImageUris, JSONArray failedFileUris) {
    JSONArray result = new JSONArray();
    ContentResolver contentResolver = getContentResolver();
    int inlinedFileCount = 0;
    int totalInlinedBase64Chars = 0;

    for (Uri uri : collectSharedStreams(intent)) {
      // The type is set before the try so that the catch block can still tell whether a failed
      // stream was an image.
      String mimeType = "application/octet-stream";
      try {
        mimeType = firstNonEmpty(contentResolver.getType(uri), intent.getType(), "application/octet-stream");
        String name = getSharedFileName(contentResolver, uri, mimeType);
        File file = copySharedStreamToCache(contentResolver, uri, name);
        // A null result means the provider gave no stream or the stream held no bytes.
        if (file == null || !file.isFile() || file.length() <= 0) {
          failedFileUris.put(uri.toString());
          if (isImageMimeType(mimeType)) failedImageUris.put(uri.toString());
          continue;
        }

        JSONObject fileInfo = new JSONObject();
        fileInfo.put("uri", uri.toString());
        fileInfo.put("name", name);
        fileInfo.put("mimeType", mimeType);
        fileInfo.put("size", file.length());
        fileInfo.put("cachePath", file.getAbsolutePath());

        // Small images are inlined as base64, within a per-share character budget.
        if (isImageMimeType(mimeType)
          && inlinedFileCount < MAX_INLINE_SHARED_FILES
          && file.length() <= MAX_INLINE_SHARED_IMAGE_BYTES) {
          byte[] bytes = readFileBytes(file, MAX_INLINE_SHARED_IMAGE_BYTES);
          // An empty array means the file grew beyond the limit between the size check and the
          // read, so the image is listed without inline data.
          if (bytes.length > 0) {
            String dataBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // Example: if a first image used 300,000 characters, a second one needing 60,000 would
            // be left out, because 360,000 exceeds 350,000.
            if (dataBase64.length() + totalInlinedBase64Chars <= MAX_TOTAL_INLINE_BASE64_CHARS) {
              fileInfo.put("dataBase64", dataBase64);
              totalInlinedBase64Chars += dataBase64.length();
              inlinedFileCount += 1;
            }
          }
        }

        result.put(fileInfo);
      } catch (IOException | SecurityException | JSONException error) {
        failedFileUris.put(uri.toString());
        if (isImageMimeType(mimeType)) failedImageUris.put(uri.toString());
        Log.w(SHARE_TRACE_TAG, "Failed to stage shared file for upload", error);
      }
    }

    Log.i(SHARE_TRACE_TAG, "Staged shared files count=" + result.length()
      + " inlined=" + inlinedFileCount
      + " inlineChars=" + totalInlinedBase64Chars);
    return result;
  }

  /**
   * Streams into a new cache file named with a random UUID prefix, so files with the same name
   * never overwrite each other. It returns null for a missing or empty stream, and deletes any
   * partial file before passing an exception on.
   */
  private File copySharedStreamToCache(ContentResolver contentResolver, Uri uri, String name) throws IOException {
    // A file URI may not point into this app's private data, which another app could not read.
    if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null
      && new File(uri.getPath()).getCanonicalPath().startsWith(new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator)) {
      throw new IOException("Shared file is in the app's private storage");
    }
    File directory = new File(getCacheDir(), SHARED_CACHE_DIR_NAME);
    if (!directory.exists() && !directory.mkdirs()) {
      throw new IOException("Unable to create shared image cache directory");
    }

    File file = new File(directory, UUID.randomUUID() + "-" + sanitizeCacheFileName(name));
    try (InputStream inputStream = contentResolver.openInputStream(uri); FileOutputStream outputStream = new FileOutputStream(file)) {
      if (inputStream == null) {
        file.delete();
        return null;
      }
      byte[] buffer = new byte[8192];
      long totalBytes = 0;
      int count;
      while ((count = inputStream.read(buffer)) != -1) {
        totalBytes += count;
        // The limit is checked before the chunk is written, and the throw reaches the catch below,
        // which deletes the partial file.
        if (totalBytes > MAX_SHARED_FILE_BYTES) {
          throw new IOException("Shared file exceeds the 50 MB limit");
        }
        outputStream.write(buffer, 0, count);
      }
      if (totalBytes <= 0) {
        file.delete();
        return null;
      }
      return file;
    } catch (IOException | SecurityException error) {
      file.delete();
      throw error;
    }
  }

  /**
   * Replaces every character outside letters, digits, dot, underscore and hyphen, caps the length
   * at 80 while keeping the extension, and lowercases the result. For example, "My Photo (1).JPEG"
   * becomes "my_photo__1_.jpeg", and 96 'a' characters plus ".png" become 76 'a' characters plus
   * ".png".
   */
  static String sanitizeCacheFileName(String fileName) {
    String safeFileName = firstNonEmptyStatic(fileName, "android-share").replaceAll("[^A-Za-z0-9._-]", "_");
    if (safeFileName.length() > 80) {
      int extensionStart = safeFileName.lastIndexOf('.');
      if (extensionStart > 0 && extensionStart < safeFileName.length() - 1) {
        String extension = safeFileName.substring(extensionStart);
        int baseLength = Math.min(80 - extension.length(), extensionStart);
        safeFileName = safeFileName.substring(0, baseLength) + extension;
      } else {
        safeFileName = safeFileName.substring(0, 80);
      }
    }
    return safeFileName.toLowerCase(Locale.US);
  }

  /**
   * Returns the trimmed value, or the fallback when the value is null or only whitespace.
   */
  private static String firstNonEmptyStatic(String value, String fallback) {
    if (value != null && value.trim().length() > 0) {
      return value.trim();
    }
    return fallback;
  }

  static boolean isImageMimeType(String mimeType) {
    return mimeType != null && mimeType.startsWith("image/");
  }

  private byte[] readSharedStreamBytes(ContentResolver contentResolver, Uri uri, int maxBytes) throws IOException {
    try (InputStream inputStream = contentResolver.openInputStream(uri); ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
      if (inputStream == null) {
        return new byte[0];
      }
      return readInputStreamBytes(inputStream, outputStream, maxBytes);
    }
  }

  private byte[] readFileBytes(File file, int maxBytes) throws IOException {
    try (InputStream inputStream = new FileInputStream(file); ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
      return readInputStreamBytes(inputStream, outputStream, maxBytes);
    }
  }

  // Returns an empty array when the stream is larger than maxBytes.
  private byte[] readInputStreamBytes(InputStream inputStream, ByteArrayOutputStream outputStream, int maxBytes) throws IOException {
    byte[] buffer = new byte[8192];
    int totalBytes = 0;
    int count;
    while ((count = inputStream.read(buffer)) != -1) {
      // The running total is compared before each write, so the output never holds more than
      // maxBytes.
      totalBytes += count;
      if (totalBytes > maxBytes) {
        return new byte[0];
      }
      outputStream.write(buffer, 0, count);
    }
    return outputStream.toByteArray();
  }

  /**
   * Prefers the provider's DISPLAY_NAME, then the URI's last path segment, then a fixed default. A
   * provider refusing the query is treated as having no display name, and a name without a dot
   * gets an extension from the type, so a segment "1234" with image/png gives "1234.png".
   */
  private String getSharedFileName(ContentResolver contentResolver, Uri uri, String mimeType) {
    String displayName = null;
    try (Cursor cursor = contentResolver.query(uri, new String[] { android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int columnIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
        if (columnIndex >= 0) {
          displayName = cursor.getString(columnIndex);
        }
      }
    } catch (SecurityException ignored) {
    }
    String fileName = firstNonEmpty(displayName, uri.getLastPathSegment(), "android-share");
    if (fileName.contains(".")) {
      return fileName;
    }
    return fileName + "." + getFileExtensionForMimeType(mimeType);
  }

  /**
   * Only four image types are mapped; every other type, including null, gets "bin".
   */
  static String getFileExtensionForMimeType(String mimeType) {
    if ("image/jpeg".equals(mimeType)) {
      return "jpg";
    }
    if ("image/png".equals(mimeType)) {
      return "png";
    }
    if ("image/webp".equals(mimeType)) {
      return "webp";
    }
    if ("image/gif".equals(mimeType)) {
      return "gif";
    }
    return "bin";
  }

  /**
   * Both values are trimmed before the check, so a whitespace-only title or subject falls through
   * to the next choice.
   */
  private String firstNonEmpty(CharSequence first, CharSequence second, String fallback) {
    if (first != null && first.toString().trim().length() > 0) {
      return first.toString().trim();
    }
    if (second != null && second.toString().trim().length() > 0) {
      return second.toString().trim();
    }
    return fallback;
  }

  static String buildShareDispatchScript(JSONObject payload) {
    return buildShareDispatchScript(payload.toString());
  }

  // The persisted copy of the share leaves out inline base64 data.
  static String buildShareDispatchScript(String payloadJson) {
    // JSON text is a valid JavaScript expression, so the payload is inserted as a literal. The
    // storage write sits in its own try so that a storage failure does not stop the event.
    return "window.__soloRecallPendingAndroidShare = "
      + payloadJson
      + ";try {"
      + "var pendingShare = window.__soloRecallPendingAndroidShare;"
      + "var persistable = pendingShare && typeof pendingShare === 'object' ? Object.assign({}, pendingShare, { sharedFiles: Array.isArray(pendingShare.sharedFiles) ? pendingShare.sharedFiles.map(function(file) { var next = Object.assign({}, file); delete next.dataBase64; return next; }) : pendingShare.sharedFiles }) : pendingShare;"
      + "window.localStorage.setItem('"
      + PENDING_SHARE_STORAGE_KEY
      + "', JSON.stringify(persistable));"
      + "} catch (error) {}"
      + "window.dispatchEvent(new CustomEvent('"
      + SHARE_EVENT_NAME
      + "', { detail: window.__soloRecallPendingAndroidShare }));";
  }

  /**
   * Backslashes are escaped first, so the backslashes added for quotes and control characters are
   * not doubled. For example, a"b becomes "a\"b", and null becomes "".
   */
  static String quoteJavaScriptString(String value) {
    if (value == null) {
      return "\"\"";
    }
    return "\"" + value
      .replace("\\", "\\\\")
      .replace("\"", "\\\"")
      .replace("\n", "\\n")
      .replace("\r", "\\r")
      .replace("\t", "\\t") + "\"";
  }

  /**
   * The function expression returns 'direct' when the page has registered its router and 'event'
   * otherwise, and the URL is also kept on window so a listener added later can still read it.
   */
  static String buildNativeUrlDispatchScript(String url) {
    return "(function() {"
      + "var url = " + quoteJavaScriptString(url) + ";"
      + "window.__soloRecallPendingNativeUrl = url;"
      + "if (typeof window.__soloRecallRouteNativeUrl === 'function') {"
      + "window.__soloRecallRouteNativeUrl(url);"
      + "return 'direct';"
      + "}"
      + "window.dispatchEvent(new CustomEvent('" + NATIVE_URL_EVENT_NAME + "', { detail: { url: url } }));"
      + "return 'event';"
      + "})()";
  }

  private void dispatchSharePayload(JSONObject payload) {
    // Cancelling first means each share leaves at most one set of five queued evaluations, all
    // running the latest script.
    cancelPendingShareRunnables();
    String script = buildShareDispatchScript(payload);
    for (long delayMs : shareDispatchRetryDelaysMs) {
      Runnable runnable = () -> evalShareDispatchScript(script);
      pendingShareRunnables.add(runnable);
      mainHandler.postDelayed(runnable, delayMs);
    }
  }

  private void evalShareDispatchScript(String script) {
    Bridge bridge = getBridge();
    if (bridge == null || bridge.getWebView() == null) {
      return;
    }

    // The bridge check runs on the main handler, and the evaluation itself is posted to the
    // WebView's queue.
    bridge.getWebView().post(() -> {
      bridge.eval(script, null);
    });
  }

  /**
   * Handles only ACTION_VIEW intents with an accepted URL. The action is cleared before the
   * duplicate check, so a repeated link is still consumed.
   */
  private void dispatchNativeUrlIntent(Intent intent) {
    if (intent == null) {
      Log.i(AUTH_TRACE_TAG, "MainActivity native url ignored reason=intent-null");
      return;
    }
    if (!Intent.ACTION_VIEW.equals(intent.getAction())) {
      return;
    }
    Uri uri = intent.getData();
    boolean supported = isSupportedNativeAppUrl(uri);
    Log.i(AUTH_TRACE_TAG, "MainActivity ACTION_VIEW received supported=" + supported + " " + describeNativeUrl(uri));
    if (!supported) {
      return;
    }
    String url = uri.toString();
    // Clear the action so a recreated activity does not route the same link again.
    intent.setAction(null);
    if (url.equals(lastDispatchedNativeUrl)) {
      Log.i(AUTH_TRACE_TAG, "MainActivity native url ignored reason=duplicate " + describeNativeUrl(uri));
      return;
    }
    lastDispatchedNativeUrl = url;
    Log.i(AUTH_TRACE_TAG, "MainActivity native url queued " + describeNativeUrl(uri));
    String script = buildNativeUrlDispatchScript(url);
    for (long delayMs : nativeUrlDispatchRetryDelaysMs) {
      // Each evaluation captures its own delay so that the log lines can show which attempt they
      // came from.
      mainHandler.postDelayed(() -> evalNativeUrlDispatchScript(script, delayMs), delayMs);
    }
  }

  private void evalNativeUrlDispatchScript(String script, long delayMs) {
    Bridge bridge = getBridge();
    if (bridge == null || bridge.getWebView() == null) {
      Log.i(AUTH_TRACE_TAG, "MainActivity native url eval skipped delayMs=" + delayMs + " bridgeReady=" + (bridge != null) + " webViewReady=" + (bridge != null && bridge.getWebView() != null));
      return;
    }

    Log.i(AUTH_TRACE_TAG, "MainActivity native url eval dispatch delayMs=" + delayMs);
    bridge.getWebView().post(() -> {
      // The callback gets the script's return value as JSON text, such as "direct" in quotes, or
      // null when nothing was returned.
      bridge.getWebView().evaluateJavascript(script, value -> Log.i(AUTH_TRACE_TAG, "MainActivity native url eval result delayMs=" + delayMs + " result=" + value));
    });
  }

  // Logs only the presence of sensitive query parameters, never their values.
  private static String describeNativeUrl(Uri uri) {
    if (uri == null) {
      return "uri=null";
    }
    return "scheme=" + safeString(uri.getScheme())
      + " host=" + safeString(uri.getHost())
      + " path=" + safeString(uri.getPath())
      + " hasCode=" + hasQueryParameter(uri, "code")
      + " hasState=" + hasQueryParameter(uri, "state")
      + " hasSessionState=" + hasQueryParameter(uri, "session_state")
      + " hasError=" + hasQueryParameter(uri, "error")
      + " length=" + uri.toString().length();
  }

  /**
   * Uri.getQueryParameter throws for opaque URIs such as one with a scheme and no slashes, and
   * that case is reported as the parameter being absent.
   */
  private static boolean hasQueryParameter(Uri uri, String name) {
    try {
      return uri != null && uri.getQueryParameter(name) != null;
    } catch (UnsupportedOperationException ignored) {
      return false;
    }
  }

  /**
   * Turns the WebView crash flag into the text used in the renderer-loss log line.
   */
  static String describeRenderProcessLoss(boolean crashed) {
    return crashed ? "crashed" : "killed by Android";
  }

  private static String safeString(String value) {
    return value == null ? "null" : value;
  }

  private final class RecoveringBridgeWebViewClient extends BridgeWebViewClient {
    RecoveringBridgeWebViewClient(Bridge bridge) {
      super(bridge);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // Several WebViews or repeated callbacks can report a loss before recreate runs; only the
      // first one schedules recovery.
      if (rendererRecoveryScheduled) {
        return true;
      }

      rendererRecoveryScheduled = true;
      // When no detail is given, the loss is logged as killed by Android rather than as a crash.
      boolean crashed = detail != null && detail.didCrash();
      Log.e(AUTH_TRACE_TAG, "WebView renderer " + describeRenderProcessLoss(crashed) + "; recreating SoLoRecall");

      // The dead WebView must be detached and destroyed before the activity is recreated.
      if (view != null) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
          ((ViewGroup) parent).removeView(view);
        }
        view.destroy();
      }

      Toast.makeText(MainActivity.this, "SoLoRecall recovered after Android stopped the page renderer.", Toast.LENGTH_SHORT).show();
      // Posting the call lets this callback return before the activity is torn down and built
      // again.
      mainHandler.post(MainActivity.this::recreate);
      // Returning true tells WebView that the app handled the loss; returning false would let the
      // system end the app process.
      return true;
    }
  }
}
