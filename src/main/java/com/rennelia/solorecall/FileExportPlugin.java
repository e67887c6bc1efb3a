/*
 * Saves a base64 export to a location the user picks in the system create-document dialog. save
 * checks the name and size, decodes the bytes into pendingBytes, claims the saving flag and opens
 * the dialog. completeSave writes those bytes to the chosen content URI on a bridge background
 * thread. The flag and pendingBytes are shared by both steps, and each exit path clears the flag,
 * so only one save runs at a time and a failure never blocks the next.
 */
package com.rennelia.solorecall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "FileExport")
public class FileExportPlugin extends Plugin {
    /**
     * 50 MiB, i.e. 52,428,800 bytes.
     */
    private static final int MAX_BYTES = 50 * 1024 * 1024;
    // Base64 expands 3 bytes to 4 characters. This bound avoids decoding an
    // oversized string and leaves room for padding before native validation.
    private static final int MAX_BASE64_LENGTH = 69_905_068;
    /**
     * compareAndSet on this flag lets only one caller past the check, even when two saves race.
     */
    private final AtomicBoolean saving = new AtomicBoolean(false);
    private byte[] pendingBytes;

    @PluginMethod
    public void save(PluginCall call) {
        String fileName = call.getString("fileName", "");
        String base64 = call.getString("base64", "");
        // Boolean.TRUE.equals treats a null option as false.
        boolean attachment = Boolean.TRUE.equals(call.getBoolean("attachment", false));
        // Names must start with a letter or digit and have 1 to 180 such characters.
        // Non-attachments must also end in one of seven extensions, so "notes.md" passes and ".md"
        // or "notes.txt" fails.
        String pattern = attachment
            ? "(?i)[a-z0-9][a-z0-9._-]{0,179}"
            : "(?i)[a-z0-9][a-z0-9._-]{0,179}\\.(md|html|pdf|csv|svg|png|zip)";
        String mime;
        if (!fileName.matches(pattern)) {
            call.reject("The export filename is invalid. Rename the page and try again.");
            return;
        }
        // For the character limit: 52,428,800 / 3 = 17,476,266.67, rounded up to 17,476,267 groups
        // of 4 characters, which gives 69,905,068.
        if (base64.isEmpty() || base64.length() > MAX_BASE64_LENGTH) {
            call.reject("The export is empty or exceeds the 50 MB native save limit.");
            return;
        }
        if (!saving.compareAndSet(false, true)) {
            call.reject("Finish or cancel the current Save dialog before exporting again.");
            return;
        }
        try {
            pendingBytes = Base64.decode(base64, Base64.DEFAULT);
            // The decoded length is checked again because the character bound is only approximate.
            if (pendingBytes.length == 0 || pendingBytes.length > MAX_BYTES) {
                throw new IllegalArgumentException("Invalid export size");
            }
            // For an attachment with no dot, lastIndexOf gives -1, so the whole name becomes the
            // extension: "report" becomes "report".
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            mime = switch (extension) {
                case "pdf" -> "application/pdf";
                case "html" -> "text/html";
                case "csv" -> "text/csv";
                case "svg" -> "image/svg+xml";
                case "png" -> "image/png";
                case "zip" -> "application/zip";
                // "md" and any other unlisted extension fall through to markdown.
                default -> "text/markdown";
            };
            // Attachments take the MIME type registered for their extension,
            // falling back to a generic binary type.
            if (attachment) {
                mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension);
                if (mime == null) mime = "application/octet-stream";
            }
            // Drops the large string from the call data kept while the dialog is open; the decoded
            // copy stays in pendingBytes.
            call.getData().remove("base64");
            startActivityForResult(call,
                new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_TITLE, fileName),
                "completeSave");
        } catch (Exception error) {
            // Resets shared state so the failed attempt does not block later saves.
            pendingBytes = null;
            saving.set(false);
            call.reject("Could not open the export Save dialog. Please try again.");
        }
    }

    @ActivityCallback
    private void completeSave(PluginCall call, ActivityResult result) {
        // Without a call there is nothing to answer, but the state is still cleared.
        if (call == null) {
            pendingBytes = null;
            saving.set(false);
            return;
        }
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            pendingBytes = null;
            saving.set(false);
            JSObject cancelled = new JSObject();
            cancelled.put("status", "cancelled");
            call.resolve(cancelled);
            return;
        }
        Uri destination = result.getData() == null ? null : result.getData().getData();
        // Only a content URI from a successful result is written, and only while bytes are still
        // pending.
        if (result.getResultCode() != Activity.RESULT_OK || destination == null || !"content".equals(destination.getScheme()) || pendingBytes == null) {
            pendingBytes = null;
            saving.set(false);
            call.reject("The save destination was unavailable. Please export again.");
            return;
        }
        // The field is cleared before the background write, so the bytes are held only by this
        // task.
        byte[] bytes = pendingBytes;
        pendingBytes = null;
        // Runs the write off the main thread.
        getBridge().execute(() -> {
            // Mode "wt" truncates any existing content before writing.
            try (OutputStream output = getContext().getContentResolver().openOutputStream(destination, "wt")) {
                if (output == null) throw new IOException("No output stream");
                output.write(bytes);
                output.flush();
            } catch (Exception error) {
                // The flag is cleared only after the write ends, on either path, so a new save
                // cannot start mid-write.
                saving.set(false);
                call.reject("Could not save the export. Try another location and check the destination for an incomplete file.");
                return;
            }
            saving.set(false);
            JSObject saved = new JSObject();
            saved.put("status", "saved");
            call.resolve(saved);
        });
    }
}
