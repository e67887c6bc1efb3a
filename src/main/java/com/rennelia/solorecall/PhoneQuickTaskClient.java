/*
 * Sends task text to the server's natural-language task endpoints and turns the JSON replies into
 * small result objects. preview and create both build their request with basePayload and send it
 * through postJson. postJson checks the stored sign-in context, posts JSON with a bearer token and
 * hands the connection to readJsonResponse. A caller may run preview first and pass its parsed
 * object into create, or call create alone with null. Any HTTP status of 400 or above becomes an
 * IllegalStateException carrying the server's error text.
 */
package com.rennelia.solorecall;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.TimeZone;

import org.json.JSONObject;

public class PhoneQuickTaskClient {
    public static final class PreviewResult {
        public final JSONObject parsed;
        public final String title;

        PreviewResult(JSONObject parsed, String title) {
            this.parsed = parsed;
            this.title = title;
        }
    }

    public static final class CreateResult {
        public final String taskId;
        public final String title;
        public final String databaseTitle;

        CreateResult(String taskId, String title, String databaseTitle) {
            this.taskId = taskId;
            this.title = title;
            this.databaseTitle = databaseTitle;
        }
    }

    public PreviewResult preview(PhoneQuickTaskContextStore.PhoneQuickTaskContext context, String text) throws Exception {
        JSONObject response = postJson(context, "/api/v1/tasks/from-natural-language/preview", basePayload(context, text, null));
        JSONObject preview = response.optJSONObject("preview");
        JSONObject parsed = response.optJSONObject("parsed");
        // The title falls back in steps: with preview {} and parsed {"title":"Buy milk"} it
        // becomes "Buy milk", and a preview title overrides that. When preview is absent the title
        // stays "Task", even if parsed has one.
        String title = "Task";
        if (preview != null) {
            if (parsed != null) {
                title = parsed.optString("title", "Task");
            }
            title = preview.optString("title", title);
        }
        return new PreviewResult(parsed, title);
    }

    public CreateResult create(PhoneQuickTaskContextStore.PhoneQuickTaskContext context, String text, JSONObject parsed) throws Exception {
        JSONObject response = postJson(context, "/api/v1/tasks/from-natural-language", basePayload(context, text, parsed));
        JSONObject parsedResult = response.optJSONObject("parsed");
        JSONObject task = response.optJSONObject("task");
        JSONObject database = response.optJSONObject("database");

        // Each missing object or key gets a fixed default, so a successful reply with an empty
        // body yields task id "", title "Task" and database title "Tasks".
        String title = parsedResult != null ? parsedResult.optString("title", "Task") : "Task";
        String taskId = task != null ? task.optString("id", "") : "";
        String databaseTitle = database != null ? database.optString("title", "Tasks") : "Tasks";
        return new CreateResult(taskId, title, databaseTitle);
    }

    private JSONObject basePayload(PhoneQuickTaskContextStore.PhoneQuickTaskContext context, String text, JSONObject parsed) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("text", text);
        // Every request carries the device's zone ID and the current instant, formatted by
        // Instant.toString as ISO-8601 in UTC.
        payload.put("timezone", TimeZone.getDefault().getID());
        payload.put("reference_at", Instant.now().toString());
        // A blank or whitespace-only database id is left out of the payload; any other value is
        // sent trimmed.
        if (context.quickTaskDatabaseId != null && !context.quickTaskDatabaseId.trim().isEmpty()) {
            payload.put("database_id", context.quickTaskDatabaseId.trim());
        }
        if (parsed != null) {
            payload.put("parsed", parsed);
        }
        return payload;
    }

    private JSONObject postJson(PhoneQuickTaskContextStore.PhoneQuickTaskContext context, String path, JSONObject payload) throws Exception {
        // An incomplete context stops here with a message meant for the user, before any
        // connection is opened.
        if (context == null || !context.isComplete()) {
            throw new IllegalStateException("Open SoLoRecall and sign in to capture tasks from the widget.");
        }

        String baseUrl = context.apiUrl.endsWith("/") ? context.apiUrl.substring(0, context.apiUrl.length() - 1) : context.apiUrl;
        URL url = new URL(baseUrl + path);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connect may wait 30 seconds and each read 120 seconds, so this must run off the main
        // thread.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(120000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + context.authToken);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

        // Encoding once makes Content-Length the UTF-8 byte count rather than the character count.
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("Content-Length", String.valueOf(body.length));

        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(body);
            outputStream.flush();
        }

        return readJsonResponse(connection);
    }

    private JSONObject readJsonResponse(HttpURLConnection connection) throws Exception {
        int responseCode = connection.getResponseCode();
        // Statuses of 400 and above are read from the error stream because getInputStream throws
        // for them.
        InputStream stream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // An error response without a body has no error stream.
        if (stream == null) stream = new ByteArrayInputStream(new byte[0]);
        InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        StringBuilder responseBody = new StringBuilder();

        try (BufferedReader bufferedReader = new BufferedReader(reader)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                responseBody.append(line);
            }
        }

        String body = responseBody.toString().trim();
        if (responseCode >= 400) {
            String errorMessage = body;
            try {
                JSONObject json = new JSONObject(body);
                // Prefers an "error" field, then "message", then the raw body; a body that is not
                // a JSON object is kept as it is.
                errorMessage = json.optString("error", json.optString("message", body));
            } catch (Exception ignored) {}
            // An empty error body falls back to a generic message, so the thrown exception always
            // has text.
            throw new IllegalStateException(errorMessage.isEmpty() ? "Quick Task request failed" : errorMessage);
        }

        // An empty success body becomes an empty object, while a non-JSON success body makes the
        // constructor throw.
        return body.isEmpty() ? new JSONObject() : new JSONObject(body);
    }
}
