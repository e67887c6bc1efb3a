// Stand-in for the SoLoRecall API server, which can't be had here: a JDK HttpServer on 127.0.0.1
// serving the four endpoints the app calls (PhoneQuickTaskClient and AndroidScreenRecorderService),
// doing their work in memory. Every request needs "Authorization: Bearer <token>".
package com.rennelia.solorecall.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class SoLoRecallApiServer {
    public static final String DEFAULT_DATABASE_ID = "tasks";
    private static final Pattern DUE_WORD = Pattern.compile("(?i)\\s+(today|tomorrow)$");

    private final HttpServer server;
    private final String token;
    private final Map<String, String> databaseTitles = new HashMap<>();
    private final Map<String, List<JSONObject>> tasksByDatabase = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final Map<String, JSONObject> pages = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int nextId = 1;

    private static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private interface Endpoint {
        JSONObject handle(HttpExchange exchange, byte[] body) throws Exception;
    }

    private SoLoRecallApiServer(int port, String token) throws IOException {
        this.token = token;
        databaseTitles.put(DEFAULT_DATABASE_ID, "Tasks");
        tasksByDatabase.put(DEFAULT_DATABASE_ID, new ArrayList<>());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route("/api/v1/tasks/from-natural-language/preview", (exchange, body) -> preview(json(body)));
        route("/api/v1/tasks/from-natural-language", (exchange, body) -> createTask(json(body)));
        route("/api/recordings/media", this::uploadMedia);
        route("/api/recordings/uploaded", (exchange, body) -> createRecordingPage(json(body)));
    }

    /** Starts serving; port 0 takes a free one. */
    public static SoLoRecallApiServer start(int port, String token) throws IOException {
        SoLoRecallApiServer apiServer = new SoLoRecallApiServer(port, token);
        apiServer.server.start();
        return apiServer;
    }

    /** Arguments: port (default 8787) and token (default "dev-token"). */
    public static void main(String[] args) throws IOException {
        SoLoRecallApiServer apiServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787, args.length > 1 ? args[1] : "dev-token");
        System.out.println("SoLoRecall API stand-in at " + apiServer.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JSONObject> tasks(String databaseId) {
        return new ArrayList<>(tasksByDatabase.getOrDefault(databaseId, new ArrayList<>()));
    }

    /** The paths of the authorised requests served, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized byte[] media(String filePath) {
        return media.get(filePath);
    }

    public synchronized JSONObject page(String id) {
        return pages.get(id);
    }

    private void route(String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            int status = 200;
            String response;
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                if (!path.equals(exchange.getRequestURI().getPath())) throw new HttpError(404, "Not found.");
                if (!"POST".equals(exchange.getRequestMethod())) throw new HttpError(405, "Use POST.");
                if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) throw new HttpError(401, "Unauthorized.");
                synchronized (this) {
                    requests.add(path);
                    response = endpoint.handle(exchange, body).toString();
                }
            } catch (HttpError error) {
                status = error.status;
                response = "{\"error\":" + JSONObject.quote(error.getMessage()) + "}";
            } catch (Exception error) {
                status = 400;
                response = "{\"error\":" + JSONObject.quote("Bad request: " + error.getMessage()) + "}";
            }
            byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        });
    }

    private static JSONObject json(byte[] body) throws Exception {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private String databaseId(JSONObject request) throws HttpError {
        String databaseId = request.optString("database_id", DEFAULT_DATABASE_ID);
        if (!databaseTitles.containsKey(databaseId)) throw new HttpError(404, "Database " + databaseId + " was not found.");
        return databaseId;
    }

    /** The title is the text without a trailing "today" or "tomorrow", which becomes the due date. */
    private static JSONObject parse(JSONObject request) throws Exception {
        String text = request.optString("text", "").trim();
        if (text.isEmpty()) throw new HttpError(400, "Say what the task is.");
        JSONObject parsed = new JSONObject();
        Matcher due = DUE_WORD.matcher(text);
        if (due.find()) {
            text = text.substring(0, due.start());
            ZoneId zone = ZoneId.of(request.optString("timezone", "UTC"));
            Instant referenceAt = Instant.parse(request.optString("reference_at", Instant.now().toString()));
            int days = "tomorrow".equalsIgnoreCase(due.group(1)) ? 1 : 0;
            parsed.put("due_date", referenceAt.atZone(zone).toLocalDate().plusDays(days).toString());
        }
        return parsed.put("title", Character.toUpperCase(text.charAt(0)) + text.substring(1));
    }

    private JSONObject preview(JSONObject request) throws Exception {
        databaseId(request);
        JSONObject parsed = parse(request);
        return new JSONObject().put("parsed", parsed).put("preview", new JSONObject().put("title", parsed.getString("title")));
    }

    /** A parsed object sent back from preview wins over parsing the text again. */
    private JSONObject createTask(JSONObject request) throws Exception {
        String databaseId = databaseId(request);
        JSONObject parsed = request.optJSONObject("parsed");
        if (parsed == null || parsed.optString("title").isEmpty()) parsed = parse(request);
        JSONObject task = new JSONObject(parsed.toString())
            .put("id", "task-" + nextId++)
            .put("text", request.optString("text"))
            .put("database_id", databaseId);
        tasksByDatabase.get(databaseId).add(task);
        return new JSONObject()
            .put("parsed", parsed)
            .put("task", new JSONObject().put("id", task.getString("id")).put("title", parsed.getString("title")))
            .put("database", new JSONObject().put("id", databaseId).put("title", databaseTitles.get(databaseId)));
    }

    /** multipart/form-data with the fields filePath and contentType and the file part. */
    private JSONObject uploadMedia(HttpExchange exchange, byte[] body) throws Exception {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundaryStart = contentType.indexOf("boundary=");
        if (!contentType.startsWith("multipart/form-data") || boundaryStart < 0) throw new HttpError(400, "Expected multipart/form-data.");
        byte[] delimiter = ("\r\n--" + contentType.substring(boundaryStart + 9)).getBytes(StandardCharsets.UTF_8);
        // With a CRLF in front, every delimiter in the body reads CRLF--boundary; a part runs from
        // the line after one delimiter to the next.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write("\r\n".getBytes(StandardCharsets.UTF_8));
        data.write(body);
        byte[] bytes = data.toByteArray();
        String filePath = null;
        byte[] file = null;
        int position = indexOf(bytes, delimiter, 0);
        while (position >= 0) {
            int headersStart = position + delimiter.length + 2;
            int next = indexOf(bytes, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(bytes, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headersStart);
            if (headersEnd < 0 || headersEnd > next) throw new HttpError(400, "Malformed multipart part.");
            String headers = new String(bytes, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(bytes, headersEnd + 4, next);
            if (headers.contains("filename=")) file = content;
            else if (headers.contains("name=\"filePath\"")) filePath = new String(content, StandardCharsets.UTF_8);
            position = next;
        }
        if (filePath == null || filePath.isEmpty() || file == null) throw new HttpError(400, "filePath and a file are required.");
        media.put(filePath, file);
        return new JSONObject().put("filePath", filePath).put("signedUrl", url() + "/media/" + filePath);
    }

    private JSONObject createRecordingPage(JSONObject request) throws Exception {
        String filePath = request.optString("filePath");
        if (!media.containsKey(filePath)) throw new HttpError(400, "No uploaded media at " + filePath + ".");
        String id = "page-" + nextId++;
        pages.put(id, request);
        return new JSONObject().put("page", new JSONObject().put("id", id));
    }

    private static int indexOf(byte[] haystack, byte[] needle, int start) {
        outer:
        for (int index = start; index + needle.length <= haystack.length; index++) {
            for (int offset = 0; offset < needle.length; offset++) {
                if (haystack[index + offset] != needle[offset]) continue outer;
            }
            return index;
        }
        return -1;
    }
}
