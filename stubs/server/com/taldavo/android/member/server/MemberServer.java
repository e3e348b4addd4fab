/*
 * Stand-in for the online-care server that the app calls: a small working replacement of its
 * REST web services, on 127.0.0.1 at a free port. Its state lives in memory, loaded from the seed
 * data file seed.json; every answer is computed from that state and the request. Calls under
 * /restws/mem must carry basic auth with a known account key and device token.
 */
package com.taldavo.android.member.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MemberServer implements AutoCloseable {

    /** One call of the app, as the server saw it. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        /** The account key of the basic auth, or null without one. */
        public final String user;

        Call(String method, String path, Map<String, String> params, String user) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.user = user;
        }
    }

    private static final class Answer {
        final int status;
        final byte[] body;
        final String contentType;

        Answer(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    private final JsonObject state;
    private final HttpServer http;
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    /** While set, every call answers 503: a JSON error with this olcError, or a plain page when "". */
    private volatile String downtimeReason;
    /** Paths made to fail with a status. */
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();

    public MemberServer() throws IOException {
        try (InputStream in = MemberServer.class.getResourceAsStream("/seed.json")) {
            state = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    // ----- the server's own controls -----

    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public List<Call> calls(String path) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls()) {
            if (call.path.equals(path)) {
                found.add(call);
            }
        }
        return found;
    }

    public void setDowntime(String olcError) {
        downtimeReason = olcError;
    }

    public void failPath(String path, int status) {
        failures.put(path, status);
    }

    public void setBrandingUpdated(String updated) {
        state.getAsJsonObject("branding").addProperty("updated", updated);
    }

    public JsonObject account(String email) {
        for (JsonElement account : state.getAsJsonArray("accounts")) {
            if (account.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) {
                return account.getAsJsonObject();
            }
        }
        return null;
    }

    // ----- requests -----

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        JsonObject account = authenticated(exchange.getRequestHeaders().getFirst("Authorization"));
        String user = account == null ? null : account.get("accountKey").getAsString();
        calls.add(new Call(method, path, params, user));

        Answer answer;
        try {
            answer = answer(method, path, params, account);
        } catch (RuntimeException e) {
            answer = json(500, error("ENG_GENERIC_FAILURE", e.toString()));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer answer(String method, String path, Map<String, String> params, JsonObject account) throws IOException {
        if (downtimeReason != null) {
            return downtimeReason.isEmpty()
                    ? new Answer(503, "Down for scheduled maintenance".getBytes(StandardCharsets.UTF_8), "text/plain")
                    : json(503, error(downtimeReason, null));
        }
        if (failures.containsKey(path)) {
            return json(failures.get(path), error(null, "failed by the server's control"));
        }
        if (path.startsWith("/restws/mem/") && account == null) {
            return json(401, error("AUTH_ACCESS_DENIED", null));
        }
        String route = method + " " + path;
        switch (route) {
            case "GET /restws/anon/entities/installation/configuration":
                return json(200, state.get("installationConfiguration"));
            case "GET /restws/anon/entities/branding/manifest":
                return brandingManifest();
            case "GET /restws/anon/entities/branding":
                return brandingBundle();
            case "GET /restws/mem/entities/member":
                return json(200, account.get("member"));
            case "GET /restws/anon/entities/member/find":
                return findMember(params.get("email"));
            case "POST /restws/anon/commands/resetPassword":
                return resetPassword(params);
            default:
                return json(404, error(null, "no such resource: " + route));
        }
    }

    private Answer brandingManifest() {
        JsonObject version = new JsonObject();
        version.add("updated", state.getAsJsonObject("branding").get("updated"));
        JsonObject versions = new JsonObject();
        versions.add("I1.0.0", version);
        JsonObject manifest = new JsonObject();
        manifest.add("versions", versions);
        return json(200, manifest);
    }

    /** The branding bundle: a zip whose Branding.xml holds each branding value but the date. */
    private Answer brandingBundle() throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<branding>\n");
        for (Map.Entry<String, JsonElement> value : state.getAsJsonObject("branding").entrySet()) {
            if (!value.getKey().equals("updated")) {
                xml.append("  <").append(value.getKey()).append('>').append(value.getValue().getAsString())
                        .append("</").append(value.getKey()).append(">\n");
            }
        }
        xml.append("</branding>\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("android/Branding.xml"));
            zip.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return new Answer(200, bytes.toByteArray(), "application/octet-stream");
    }

    private Answer findMember(String email) {
        if (email == null || account(email) == null) {
            JsonObject error = error("MEMBER_NOT_FOUND", null);
            error.add("csrPhoneNumber", state.getAsJsonObject("installationConfiguration").get("csrPhoneNumber"));
            return json(404, error);
        }
        JsonObject found = new JsonObject();
        found.addProperty("email", email);
        return json(200, found);
    }

    /** A reset link for the member whose e-mail, last name and date of birth all match. */
    private Answer resetPassword(Map<String, String> params) {
        JsonObject account = params.get("email") == null ? null : account(params.get("email"));
        JsonObject member = account == null ? null : account.getAsJsonObject("member");
        if (member == null || !member.get("lastName").getAsString().equalsIgnoreCase(params.get("lastName"))
                || !member.get("dob").getAsString().equals(params.get("dob"))) {
            return json(400, error("MEMBER_NOT_FOUND", null));
        }
        JsonObject answer = new JsonObject();
        answer.add("linkTimeToLive", state.get("resetLinkTimeToLive"));
        return json(200, answer);
    }

    // ----- helpers -----

    /** The account whose key and device token the basic auth carries, or null. */
    private JsonObject authenticated(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
                StandardCharsets.UTF_8).split(":", 2);
        for (JsonElement element : state.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (credentials.length == 2 && account.get("accountKey").getAsString().equals(credentials[0])
                    && account.get("deviceToken").getAsString().equals(credentials[1])) {
                return account;
            }
        }
        return null;
    }

    static JsonObject error(String olcError, String message) {
        JsonObject error = new JsonObject();
        if (olcError != null) {
            error.addProperty("olcError", olcError);
        }
        if (message != null) {
            error.addProperty("message", message);
        }
        return error;
    }

    private static Answer json(int status, JsonElement body) {
        return new Answer(status, new Gson().toJson(body).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void parseForm(String encoded, Map<String, String> into) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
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
