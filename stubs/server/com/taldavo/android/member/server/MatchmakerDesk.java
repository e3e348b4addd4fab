/*
 * Part of the server replacement (see MemberServer): the matchmaker, which finds the first available
 * provider of a specialty for an on-demand visit. A request's candidates are the online providers of
 * the specialty licensed in the member's state. Each status poll moves the request on: created, ticket
 * acquired, then each candidate in turn, asked for the member's permission first in approval mode, and
 * contacted; the provider's accept or decline comes through this class's own controls.
 */
package com.taldavo.android.member.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.taldavo.android.member.server.MemberServer.contains;
import static com.taldavo.android.member.server.MemberServer.error;
import static com.taldavo.android.member.server.MemberServer.json;

public class MatchmakerDesk {

    private static final String COMMANDS = "/restws/mem/commands/matchmakerCommand/";

    private final MemberServer server;
    /** The open request of each account, by account key. */
    private final Map<String, JsonObject> requests = new ConcurrentHashMap<>();

    MatchmakerDesk(MemberServer server) {
        this.server = server;
    }

    // ----- the server's own controls: the provider's side -----

    public void providerAccepts() {
        answer("PROVIDER_ACCEPTED");
    }

    public void providerDeclines() {
        answer("DECLINED");
    }

    /** The open requests end, as when they expire on the server. */
    public void expireRequests() {
        requests.clear();
    }

    public JsonObject request(String accountKey) {
        return requests.get(accountKey);
    }

    private void answer(String answer) {
        for (JsonObject request : requests.values()) {
            if ("CONTACTING_PROVIDER".equals(request.get("status").getAsString())) {
                request.addProperty("providerAnswer", answer);
            }
        }
    }

    // ----- requests -----

    boolean handles(String route) {
        return route.startsWith("POST " + COMMANDS) || route.startsWith("GET " + COMMANDS);
    }

    MemberServer.Answer answer(String route, Map<String, String> params, JsonObject account) {
        String key = account.get("accountKey").getAsString();
        String command = route.substring(route.indexOf(COMMANDS) + COMMANDS.length());
        JsonObject request = requests.get(key);
        switch (command) {
            case "createRequest":
                if (request != null) {
                    return json(409, error("MATCHMAKER_INVALID_STATE", "a request is open"));
                }
                requests.put(key, newRequest(params, account));
                return json(200, new JsonObject());
            case "matchmakerStatus":
                return request == null ? json(410, error("MATCHMAKER_INVALID_STATE", "no request")) : json(200, poll(request));
            case "cancelRequest":
                requests.remove(key);
                return json(request == null ? 410 : 200, new JsonObject());
            case "processPermissionFeedback":
                if (request == null || !"AWAITING_CONTACT_PERMISSION".equals(request.get("status").getAsString())) {
                    return json(410, error("MATCHMAKER_INVALID_STATE", null));
                }
                request.addProperty("status", "true".equals(params.get("approved")) ? "CONTACTING_PROVIDER" : "SKIPPED");
                return json(200, new JsonObject());
            default:
                return json(404, error(null, "no such command: " + command));
        }
    }

    private JsonObject newRequest(Map<String, String> params, JsonObject account) {
        JsonObject specialty = null;
        for (JsonElement practice : server.seed().getAsJsonArray("practices")) {
            for (JsonElement element : practice.getAsJsonObject().getAsJsonArray("onDemandSpecialties")) {
                if (element.getAsJsonObject().getAsJsonObject("id").get("encryptedId").getAsString().equals(params.get("onDemandSpecialtyId"))) {
                    specialty = element.getAsJsonObject();
                }
            }
        }
        String stateCode = account.getAsJsonObject("member").get("stateCode").getAsString();
        JsonArray candidates = new JsonArray();
        for (JsonElement element : server.seed().getAsJsonArray("providers")) {
            JsonObject provider = element.getAsJsonObject();
            if (specialty != null && provider.getAsJsonObject("specialty").get("title").getAsString().equals(specialty.get("name").getAsString())
                    && !"OFFLINE".equals(provider.get("mobileAvailability").getAsString())
                    && contains(provider.getAsJsonArray("states"), stateCode)) {
                candidates.add(provider.getAsJsonObject("id").get("encryptedId").getAsString());
            }
        }
        JsonObject request = new JsonObject();
        request.addProperty("matchingMode", params.get("matchingMode"));
        request.add("candidates", candidates);
        request.addProperty("next", 0);
        request.addProperty("status", "NEW");
        return request;
    }

    /** Moves the request on by one step and answers its status, with the provider it is at. */
    private JsonObject poll(JsonObject request) {
        String status = request.get("status").getAsString();
        if (status.equals("NEW")) {
            status = "CREATED";
        } else if (status.equals("CREATED")) {
            status = "TICKET_ACQUIRED";
        } else if (status.equals("TICKET_ACQUIRED") || status.equals("SKIPPED")
                || (status.equals("CONTACTING_PROVIDER") && "DECLINED".equals(answerOf(request)))) {
            status = nextCandidate(request);
        } else if (status.equals("CONTACTING_PROVIDER") && "PROVIDER_ACCEPTED".equals(answerOf(request))) {
            status = "PROVIDER_ACCEPTED";
        }
        request.addProperty("status", status);
        JsonObject answer = new JsonObject();
        answer.addProperty("matchmakerStatus", status);
        if (request.has("provider") && !status.equals("PROVIDER_LIST_EXHAUSTED")) {
            JsonObject provider = server.byId("providers", request.get("provider").getAsString()).deepCopy();
            answer.add("providerInfo", provider.remove("info"));
            provider.remove("states");
            provider.remove("languages");
            answer.add("provider", provider);
        }
        return answer;
    }

    private static String answerOf(JsonObject request) {
        return request.has("providerAnswer") ? request.get("providerAnswer").getAsString() : null;
    }

    private static String nextCandidate(JsonObject request) {
        request.remove("providerAnswer");
        int next = request.get("next").getAsInt();
        JsonArray candidates = request.getAsJsonArray("candidates");
        if (next >= candidates.size()) {
            return "PROVIDER_LIST_EXHAUSTED";
        }
        request.addProperty("next", next + 1);
        request.add("provider", candidates.get(next));
        return "APPROVAL_REQUIRED".equals(request.get("matchingMode").getAsString()) ? "AWAITING_CONTACT_PERMISSION" : "CONTACTING_PROVIDER";
    }
}
