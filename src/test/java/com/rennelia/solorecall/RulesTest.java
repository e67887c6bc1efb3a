/*
 * Checks static helpers of MainActivity, QuickTaskWidgetHelper and PhoneQuickTaskContextStore
 * directly, without launching anything. The tests run under Robolectric so that Intent, Uri,
 * ClipData and the application context behave as on a device. Each test pins exact inputs to exact
 * outputs, edge cases included.
 */
package com.rennelia.solorecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on, case by case. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void sharedTextAndFileNames() {
        // The first URL is returned with its query, and the later one is ignored.
        assertEquals("https://a.example/x?y=1", MainActivity.extractUrlFromSharedText("read https://a.example/x?y=1 and http://b.example"));
        assertNull(MainActivity.extractUrlFromSharedText("no link here"));
        // Letters are lowercased and the space becomes an underscore.
        assertEquals("my_photo.jpg", MainActivity.sanitizeCacheFileName("My Photo.JPG"));
        // A blank name falls back to "android-share".
        assertEquals("android-share", MainActivity.sanitizeCacheFileName("  "));
        String longName = MainActivity.sanitizeCacheFileName("a".repeat(100) + ".jpeg");
        // 100 "a"s plus ".jpeg" (105 characters) are cut to 80 with the extension kept, and a name
        // starting with a dot is also cut to 80.
        assertEquals(80, longName.length());
        assertTrue(longName.endsWith(".jpeg"));
        assertEquals(80, MainActivity.sanitizeCacheFileName("." + "b".repeat(100)).length());
        assertEquals("jpg", MainActivity.getFileExtensionForMimeType("image/jpeg"));
        // A type without a mapping gets "bin".
        assertEquals("bin", MainActivity.getFileExtensionForMimeType("application/pdf"));
    }

    @Test
    public void sharedStreamsAreDeduplicatedInOrder() {
        Uri first = Uri.parse("content://x/1");
        Uri second = Uri.parse("content://x/2");
        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(first, first)));
        ClipData clip = ClipData.newRawUri("", second);
        clip.addItem(new ClipData.Item(first));
        multiple.setClipData(clip);
        // EXTRA_STREAM is read before ClipData, and each URI is kept at its first occurrence:
        // first, first, second, first yields [first, second].
        assertEquals(Arrays.asList(first, second), MainActivity.collectSharedStreams(multiple));
        // A single EXTRA_STREAM from ACTION_SEND gives a one-item list.
        assertEquals(Arrays.asList(second), MainActivity.collectSharedStreams(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, second)));
    }

    @Test
    public void onlyTheAppsOwnLinksAreRoutedAndQuotedSafely() {
        assertTrue(MainActivity.isSupportedNativeAppUrl(Uri.parse("com.rennelia.solorecall://quick-task?text=x")));
        // The app's own scheme only counts for supported hosts: quick-task passes and settings
        // does not; other schemes and null are refused.
        assertFalse(MainActivity.isSupportedNativeAppUrl(Uri.parse("com.rennelia.solorecall://settings")));
        assertFalse(MainActivity.isSupportedNativeAppUrl(Uri.parse("http://app.notes-hub.example/p")));
        assertFalse(MainActivity.isSupportedNativeAppUrl(null));
        // Quotes, backslashes and newlines are escaped and the result is wrapped in double quotes;
        // null becomes "".
        assertEquals("\"a\\\"b\\\\c\\n\"", MainActivity.quoteJavaScriptString("a\"b\\c\n"));
        assertEquals("\"\"", MainActivity.quoteJavaScriptString(null));
    }

    @Test
    public void voiceCaptureTakesTheTopTranscript() {
        assertEquals("", QuickTaskWidgetHelper.extractTranscript(null));
        // A null intent or an empty result list gives "".
        assertEquals("", QuickTaskWidgetHelper.extractTranscript(new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>())));
        assertEquals("hi", QuickTaskWidgetHelper.extractTranscript(new Intent()
            .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(" hi ", "high")))));
    }

    @Test
    public void aQuickTaskContextNeedsUrlTokenAndUser() {
        // A blank user makes the context incomplete, the skip flag is still stored, and a null
        // database id comes back as "".
        PhoneQuickTaskContextStore.save(RuntimeEnvironment.getApplication(), "http://h", "t", "  ", true, null);
        PhoneQuickTaskContextStore.PhoneQuickTaskContext stored = PhoneQuickTaskContextStore.load(RuntimeEnvironment.getApplication());
        assertFalse(stored.isComplete());
        assertTrue(stored.quickTaskSkipPreview);
        assertEquals("", stored.quickTaskDatabaseId);
    }
}
