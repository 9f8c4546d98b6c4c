/*
 * Stand-in for the engine gateway ("<host>/gtewrapper/") that the analytics uploads and the ID and
 * face zip uploads go to; the real gateway is not available here. Mounted on the stand-in server
 * (any request path holding "/gtewrapper/"), it answers in the JSON the SDK reads:
 *
 * - POST token {"grant_type":"client_credentials","environment":E}: issues a new access and
 *   refresh token for E, expires_in 3600 seconds (setTokenLifetime changes it). No environment: 400.
 * - POST token/refresh {"refresh_token":R}: R must be one it issued and not yet used; it is spent
 *   and a new pair issued for its environment. Otherwise 401.
 * - POST analytics/events {"events":[...]}, Bearer token: stores each event; 200 {"received":n},
 *   or 204 with no body after answerEventsWithNoContent.
 * - POST upload/id, upload/face (multipart form data with a "file" part), Bearer token: the file
 *   must be a zip; stores the form fields and the zip's entry names; 200 {"entries":n}.
 * A Bearer token it did not issue gets 401, an unknown path 404. calls() lists each call with the
 * status it got.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GteEngineStandIn {

    /** One zip upload as received. */
    public static class Upload {
        public final String kind;
        public final Map<String, String> fields;
        public final List<String> entries;

        Upload(String kind, Map<String, String> fields, List<String> entries) {
            this.kind = kind;
            this.fields = fields;
            this.entries = entries;
        }
    }

    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final List<JsonObject> events = new CopyOnWriteArrayList<>();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private volatile int tokenLifetime = 3600;
    private volatile boolean eventsNoContent;

    /** Events received, oldest first. */
    public List<JsonObject> events() {
        return Collections.unmodifiableList(events);
    }

    public List<Upload> uploads() {
        return Collections.unmodifiableList(uploads);
    }

    /** Each call received as its path under the gateway, a space and the status answered, e.g. "token 200". */
    public List<String> calls() {
        return Collections.unmodifiableList(calls);
    }

    /** The expires_in (seconds) of the tokens issued from now on. */
    public void setTokenLifetime(int seconds) {
        tokenLifetime = seconds;
    }

    /** Answers later analytics uploads with 204 and no body, as a gateway may. */
    public void answerEventsWithNoContent() {
        eventsNoContent = true;
    }

    /** Answers exchange when its path is under "/gtewrapper/"; returns false otherwise. */
    public boolean handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int at = path.indexOf("/gtewrapper/");
        if (at < 0) {
            return false;
        }
        String call = path.substring(at + "/gtewrapper/".length());
        byte[] body = readAll(exchange.getRequestBody());
        int code;
        JsonObject answer = new JsonObject();
        try {
            if (call.equals("token") || call.equals("token/refresh")) {
                JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                String environment = call.equals("token") ? text(request, "environment")
                        : refreshTokens.remove(text(request, "refresh_token"));
                if (environment == null || environment.isEmpty()) {
                    code = call.equals("token") ? 400 : 401;
                    answer.addProperty("error", call.equals("token") ? "environment missing" : "unknown refresh token");
                } else {
                    code = 200;
                    issue(environment, answer);
                }
            } else if (!accessTokens.containsKey(bearer(exchange))) {
                code = 401;
                answer.addProperty("error", "unknown token");
            } else if (call.equals("analytics/events")) {
                JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement event : request.getAsJsonArray("events")) {
                    events.add(event.getAsJsonObject());
                }
                code = eventsNoContent ? 204 : 200;
                answer.addProperty("received", request.getAsJsonArray("events").size());
            } else if (call.equals("upload/id") || call.equals("upload/face")) {
                Upload upload = readUpload(call.substring("upload/".length()), exchange.getRequestHeaders().getFirst("Content-Type"), body);
                uploads.add(upload);
                code = 200;
                answer.addProperty("entries", upload.entries.size());
            } else {
                code = 404;
                answer.addProperty("error", "no such call " + call);
            }
        } catch (RuntimeException | IOException e) {
            code = 400;
            answer.addProperty("error", String.valueOf(e.getMessage()));
        }
        calls.add(call + " " + code);
        byte[] out = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, code == 204 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            if (code != 204) {
                os.write(out);
            }
        }
        return true;
    }

    private void issue(String environment, JsonObject answer) {
        String access = "at-" + UUID.randomUUID();
        String refresh = "rt-" + UUID.randomUUID();
        accessTokens.put(access, environment);
        refreshTokens.put(refresh, environment);
        answer.addProperty("access_token", access);
        answer.addProperty("refresh_token", refresh);
        answer.addProperty("expires_in", String.valueOf(tokenLifetime));
        answer.addProperty("token_type", "Bearer");
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }

    /** Splits a multipart/form-data body into its text fields and the entry names of its "file" zip. */
    private static Upload readUpload(String kind, String contentType, byte[] body) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        List<String> entries = null;
        for (String part : raw.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            int nameAt = headers.indexOf("name=\"") + "name=\"".length();
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            if (name.equals("file")) {
                if (!content.startsWith("PK")) {
                    throw new IOException("file part is not a zip");
                }
                entries = new ArrayList<>();
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.ISO_8859_1)))) {
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        entries.add(entry.getName());
                    }
                }
            } else {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (entries == null) {
            throw new IOException("no zip file part");
        }
        return new Upload(kind, fields, entries);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
