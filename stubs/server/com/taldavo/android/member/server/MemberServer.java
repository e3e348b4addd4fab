/*
 * Stand-in for the online-care server that the app calls: a small working replacement of its
 * REST web services, on 127.0.0.1 at a free port. Its state lives in memory, loaded from the seed
 * data file seed.json; every answer is computed from that state and the request. Calls under
 * /restws/mem must carry basic auth with a known account key and device token.
 */
package com.taldavo.android.member.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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

    static final class Answer {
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
    private final long startedAt = System.currentTimeMillis();
    private final HttpServer http;
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    /** While set, every call answers 503: a JSON error with this olcError, or a plain page when "". */
    private volatile String downtimeReason;
    private final Map<String, JsonObject> eligibilityRequests = new ConcurrentHashMap<>();
    /** The visits: building, creating, costing and starting engagements. */
    public final EngagementDesk visits = new EngagementDesk(this);
    /** The on-demand visits' matchmaker. */
    public final MatchmakerDesk matchmaker = new MatchmakerDesk(this);
    /** Secure messages and their attachments. */
    public final MessageDesk messages = new MessageDesk(this);
    /** Started visits, the video portal, wrap-ups and transfers. */
    public final VideoDesk video = new VideoDesk(this);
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

    /** Replaces the card image kept for a health plan with these bytes. */
    public void setCardImage(String healthPlanId, byte[] image) {
        state.getAsJsonObject("healthPlanCardImages").addProperty(healthPlanId, Base64.getEncoder().encodeToString(image));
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
        } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params);
        }
        JsonObject account = authenticated(exchange.getRequestHeaders().getFirst("Authorization"));
        String user = account == null ? null : account.get("accountKey").getAsString();
        calls.add(new Call(method, path, params, user));

        Answer answer;
        try {
            String route = method + " " + path;
            answer = video.handles(route) && downtimeReason == null && !failures.containsKey(path)
                    && (account != null || path.startsWith("/v1_1/"))
                    ? video.answer(route, params, account, exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(body, StandardCharsets.UTF_8))
                    : answer(method, path, params, account);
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
        Matcher m;
        if ((m = match(route, "GET /restws/anon/entities/installation/configuration")) != null) {
            return json(200, state.get("installationConfiguration"));
        } else if (match(route, "GET /restws/anon/entities/branding/manifest") != null) {
            return brandingManifest();
        } else if (match(route, "GET /restws/anon/entities/branding") != null) {
            return brandingBundle();
        } else if (match(route, "GET /restws/anon/entities/member/find") != null) {
            return findMember(params.get("email"));
        } else if (match(route, "POST /restws/anon/commands/resetPassword") != null) {
            return resetPassword(params);
        } else if (match(route, "POST /restws/anon/commands/login") != null) {
            return login(params);
        } else if (match(route, "POST /restws/anon/commands/authenticateForEngagement") != null) {
            return authenticateForEngagement(params);
        } else if ((m = match(route, "GET /restws/mem/entities/appointment/([^/]+)")) != null) {
            JsonObject appointment = appointment(m.group(1), account);
            return appointment == null ? json(404, error("ENG_NOT_FOUND", null)) : json(200, appointment);
        } else if (match(route, "GET /restws/mem/entities/member/appointments") != null) {
            JsonArray appointments = new JsonArray();
            for (JsonElement element : state.getAsJsonArray("appointments")) {
                JsonObject appointment = appointment(element.getAsJsonObject().getAsJsonObject("engagementId").get("encryptedId").getAsString(), account);
                if (appointment != null) {
                    appointments.add(appointment);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("appointments", appointments);
            return json(200, answer);
        } else if (match(route, "GET /restws/mem/entities/member") != null) {
            return json(200, account.get("member"));
        } else if (match(route, "GET /restws/mem/entities/member/practices") != null) {
            return practices(account);
        } else if ((m = match(route, "GET /restws/mem/entities/practice/([^/]+)/providers")) != null) {
            return practiceProviders(m.group(1), params);
        } else if ((m = match(route, "GET /restws/mem/entities/provider/([^/]+)/info")) != null) {
            JsonObject provider = byId("providers", m.group(1));
            if (provider == null) {
                return json(404, error("PROVIDER_NOT_FOUND", null));
            }
            JsonObject info = provider.getAsJsonObject("info").deepCopy();
            info.add("availability", provider.get("mobileAvailability"));
            info.addProperty("patientsWaiting", visits.waitingFor(m.group(1)));
            return json(200, info);
        } else if (match(route, "GET /restws/mem/entities/member/dependents") != null) {
            JsonObject dependents = new JsonObject();
            dependents.add("member", account.get("member"));
            dependents.add("existing", account.get("dependents"));
            dependents.addProperty("canAddDependents", true);
            return json(200, dependents);
        } else if (match(route, "PUT /restws/mem/entities/member/subscription") != null) {
            Answer answer = updateSubscription(account.getAsJsonObject("member"), params);
            if (answer.status == 200) {
                visits.subscriptionChanged(account);
            }
            return answer;
        } else if ((m = match(route, "PUT /restws/mem/entities/dependents/([^/]+)/subscription")) != null) {
            JsonObject dependent = find(account.getAsJsonArray("dependents"), m.group(1));
            return dependent == null ? json(404, error("MEMBER_NOT_FOUND", null)) : updateSubscription(dependent, params);
        } else if ((m = match(route, "PUT /restws/mem/entities/eligibilityRequest/([^/]+)/run")) != null) {
            JsonObject request = eligibilityRequests.get(m.group(1));
            if (request == null) {
                return json(404, error(null, "no such eligibility request"));
            }
            request.addProperty("run", true);
            return json(200, request);
        } else if ((m = match(route, "GET /restws/mem/entities/healthPlan/([^/]+)/cardImage")) != null) {
            JsonElement image = state.getAsJsonObject("healthPlanCardImages").get(m.group(1));
            if (image == null) {
                return json(404, error("HEALTH_PLAN_NOT_FOUND", null));
            }
            JsonObject answer = new JsonObject();
            answer.add("cardImage", image);
            return json(200, answer);
        } else if (messages.handles(route)) {
            return messages.answer(route, params, account);
        } else if (matchmaker.handles(route)) {
            return matchmaker.answer(route, params, account);
        } else if (route.contains("/restws/mem/entities/") && visits.handles(route)) {
            return visits.answer(route, params, account);
        } else if (match(route, "GET /restws/mem/entities/member/updates") != null) {
            JsonObject updates = new JsonObject();
            updates.addProperty("unreadMessageCount", Integer.toString(unreadMessages(account)));
            return json(200, updates);
        }
        return json(404, error(null, "no such resource: " + route));
    }

    private static Matcher match(String route, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(route);
        return m.matches() ? m : null;
    }

    /** The element of a seed array whose id's encryptedId is the given one. */
    JsonObject seed() {
        return state;
    }

    JsonObject byId(String array, String encryptedId) {
        return find(state.getAsJsonArray(array), encryptedId);
    }

    /** The element of an array whose id's encryptedId is the given one. */
    static JsonObject find(JsonArray array, String encryptedId) {
        for (JsonElement element : array) {
            JsonObject item = element.getAsJsonObject();
            if (item.getAsJsonObject("id").get("encryptedId").getAsString().equals(encryptedId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Saves a member's or dependent's subscription. A feed-controlled plan is refused; a change of plan or
     * subscriber id needs an eligibility request first, unless the member skips it; once that request has
     * run, a subscriber id that the plan does not know is bad eligibility information.
     */
    private Answer updateSubscription(JsonObject person, Map<String, String> params) {
        JsonObject plan = find(state.getAsJsonObject("installationConfiguration").getAsJsonArray("healthPlans"),
                String.valueOf(params.get("healthPlanId")));
        String subscriberId = params.get("subscriberId");
        if (plan == null) {
            return json(400, error("VALIDATION_ENROLLMENT_ERROR", "Please choose a health plan."));
        }
        if (plan.get("feedControlled").getAsBoolean()) {
            return json(400, error("VALIDATION_HP_FEED_CONTROLLED", null));
        }
        if (subscriberId == null || !subscriberId.matches("[A-Za-z0-9]{5,20}")) {
            return json(400, error("VALIDATION_ENROLLMENT_ERROR", "The subscriber id is not valid."));
        }
        JsonObject subscription = new JsonObject();
        subscription.add("healthPlan", plan);
        subscription.addProperty("subscriberId", subscriberId);
        subscription.addProperty("suffix", params.get("subscriberSuffix"));
        boolean primary = params.get("relToPrimSubscriber") == null;
        subscription.addProperty("primarySubscriber", primary);
        if (!primary) {
            subscription.addProperty("subscriberFirstName", params.get("primSubscriberFirstName"));
            subscription.addProperty("subscriberLastName", params.get("primSubscriberLastName"));
            subscription.addProperty("subscriberDateOfBirth", params.get("primSubscriberDob"));
            subscription.addProperty("subscriberRelationship", Integer.valueOf(params.get("relToPrimSubscriber")));
        }
        JsonElement current = person.get("subscription");
        if (subscription.equals(current)) {
            return new Answer(304, new byte[0], "application/json");
        }
        JsonObject currentSubscription = current != null && current.isJsonObject() ? current.getAsJsonObject() : null;
        boolean eligibilityChanged = currentSubscription == null
                || !plan.get("id").equals(currentSubscription.getAsJsonObject("healthPlan").get("id"))
                || !subscriberId.equals(currentSubscription.get("subscriberId").getAsString());
        if (eligibilityChanged && !"true".equals(params.get("ignoreEligibility"))) {
            String requestId = params.get("eligibilityRequestId");
            JsonObject request = requestId == null ? null : eligibilityRequests.get(requestId);
            if (request == null) {
                request = new JsonObject();
                request.addProperty("eligibilityRequestId", "elig-" + (eligibilityRequests.size() + 1));
                request.addProperty("run", false);
                eligibilityRequests.put(request.get("eligibilityRequestId").getAsString(), request);
                return json(202, request);
            }
            JsonArray eligible = state.getAsJsonObject("eligibleSubscribers").getAsJsonArray(plan.getAsJsonObject("id").get("encryptedId").getAsString());
            if (!request.get("run").getAsBoolean() || eligible == null || !contains(eligible, subscriberId)) {
                return json(400, error("VALIDATION_BAD_ELIG_INFO", null));
            }
        }
        person.add("subscription", subscription);
        return json(200, subscription);
    }

    /**
     * The account's appointment for an engagement, as the app sees it, its start computed from when the
     * server started; null when the engagement is no appointment of the account (or of anyone, without one).
     */
    JsonObject appointment(String engagementId, JsonObject account) {
        for (JsonElement element : state.getAsJsonArray("appointments")) {
            JsonObject appointment = element.getAsJsonObject();
            if (appointment.getAsJsonObject("engagementId").get("encryptedId").getAsString().equals(engagementId)
                    && (account == null || appointment.get("accountKey").getAsString().equals(account.get("accountKey").getAsString()))) {
                JsonObject shown = appointment.deepCopy();
                shown.remove("accountKey");
                shown.remove("startsInMinutes");
                shown.addProperty("scheduledStartTimestamp", startedAt + appointment.get("startsInMinutes").getAsLong() * 60000);
                return shown;
            }
        }
        return null;
    }

    /** The account key of the member of an invite link's engagement, when this device is that member's. */
    private Answer authenticateForEngagement(Map<String, String> params) {
        String engagementId = String.valueOf(params.get("engagementId"));
        if (appointment(engagementId, null) == null) {
            return json(404, error("ENG_NOT_FOUND", null));
        }
        for (JsonElement element : state.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("deviceToken").getAsString().equals(params.get("deviceToken")) && appointment(engagementId, account) != null) {
                JsonObject keys = new JsonObject();
                keys.add("accountKey", account.get("accountKey"));
                return json(200, keys);
            }
        }
        return json(401, error("AUTH_ACCESS_DENIED", null));
    }

    /** A known member's account key and device token; a wrong password is refused. */
    private Answer login(Map<String, String> params) {
        JsonObject account = params.get("email") == null ? null : account(params.get("email"));
        if (account == null || !account.get("password").getAsString().equals(params.get("password"))) {
            return json(401, error("AUTH_ACCESS_DENIED", "The e-mail address or password is not correct."));
        }
        JsonObject keys = new JsonObject();
        keys.add("accountKey", account.get("accountKey"));
        keys.add("deviceToken", account.get("deviceToken"));
        return json(200, keys);
    }

    private Answer practices(JsonObject account) {
        JsonArray practices = new JsonArray();
        for (JsonElement id : account.getAsJsonArray("practiceIds")) {
            practices.add(publicPractice(byId("practices", id.getAsString())));
        }
        JsonObject answer = new JsonObject();
        answer.add("practices", practices);
        return json(200, answer);
    }

    static JsonObject publicPractice(JsonObject practice) {
        JsonObject copy = practice.deepCopy();
        copy.remove("providerIds");
        copy.remove("onDemandSpecialties");
        return copy;
    }

    /**
     * The practice's providers licensed in the state and speaking the language asked for (either may be
     * absent): online ones, on-demand specialties and offline ones; or, with a search text, those whose
     * name or specialty holds it.
     */
    private Answer practiceProviders(String practiceId, Map<String, String> params) {
        JsonObject practice = byId("practices", practiceId);
        if (practice == null) {
            return json(404, error(null, "no such practice"));
        }
        String stateCode = params.get("state");
        String language = params.get("languageSpoken");
        String search = params.get("searchText");
        JsonArray online = new JsonArray();
        JsonArray offline = new JsonArray();
        JsonArray searched = new JsonArray();
        for (JsonElement id : practice.getAsJsonArray("providerIds")) {
            JsonObject provider = byId("providers", id.getAsString());
            if ((stateCode != null && !contains(provider.getAsJsonArray("states"), stateCode))
                    || (language != null && !contains(provider.getAsJsonArray("languages"), language))) {
                continue;
            }
            JsonObject shown = provider.deepCopy();
            shown.remove("info");
            shown.remove("states");
            shown.remove("languages");
            if (search != null) {
                String text = (provider.get("firstName").getAsString() + " " + provider.get("lastName").getAsString() + " "
                        + provider.getAsJsonObject("specialty").get("title").getAsString()).toLowerCase(Locale.ROOT);
                if (text.contains(search.toLowerCase(Locale.ROOT))) {
                    searched.add(shown);
                }
            } else if ("OFFLINE".equals(provider.get("mobileAvailability").getAsString())) {
                offline.add(shown);
            } else {
                online.add(shown);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("practice", publicPractice(practice));
        answer.add("onlineProviders", online);
        answer.add("onDemandSpecialties", practice.get("onDemandSpecialties"));
        answer.add("offlineProviders", offline);
        answer.add("searchedProviders", searched);
        return json(200, answer);
    }

    static boolean contains(JsonArray values, String value) {
        for (JsonElement element : values) {
            if (element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** How many messages in the account's inbox are unread. */
    int unreadMessages(JsonObject account) {
        int unread = 0;
        if (account.has("inbox")) {
            for (JsonElement message : account.getAsJsonArray("inbox")) {
                if (!message.getAsJsonObject().get("read").getAsBoolean()) {
                    unread++;
                }
            }
        }
        return unread;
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

    static Answer json(int status, JsonElement body) {
        return new Answer(status, new Gson().toJson(body).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void parseForm(String encoded, Map<String, String> into) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
            // a repeated key (an array) gives its values joined by commas
            into.merge(URLDecoder.decode(kv[0], "UTF-8"), value, (first, next) -> first + "," + next);
        }
    }

    /** Files that multipart requests carried, by their part's name. */
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    /** The text parts of a multipart body go into the params; a file part's bytes into the uploads. */
    private void parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (headers.contains("filename=")) {
                uploads.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                params.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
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
