/*
 * Part of the server replacement (see MemberServer): a started visit as it moves on. The engagement's
 * status (the waiting room, time left, the video room once the provider joins, alerts, the extension
 * offer, the provider's end) follows what the provider does, which comes through this class's own
 * controls. It also answers as the video portal at the vidyoHost it names (this same server): the SOAP
 * myAccount and joinConference requests, and the client's signaling link that tells the client when
 * its account is in a room. Then the wrap-up, ratings, feedback, the e-mailed report and transfers.
 */
package com.taldavo.android.member.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.taldavo.android.member.server.MemberServer.error;
import static com.taldavo.android.member.server.MemberServer.json;

public class VideoDesk {

    private static final Pattern ROUTES = Pattern.compile("(GET|PUT|POST) (/restws/mem/entities/(vidyoEngagement|engagement)/"
            + "([^/]+)/(engagementStatus|memberConnected|extendEngagement|declineEndEngagement|endEngagement|engVidyoFailed"
            + "|wrapUp|consumerRatings|consumerFeedback|emailConversationReport)/?|/restws/mem/entities/vidyoEngagement/transferEngagement"
            + "|/v1_1/VidyoPortalUserService/|/v1_1/client/status)");

    private final MemberServer server;
    /** Whether the video portal answers; when down, its SOAP requests fail. */
    private volatile boolean portalUp = true;
    private volatile boolean roomAssigned = true;

    VideoDesk(MemberServer server) {
        this.server = server;
    }

    // ----- the server's own controls: the provider's side -----

    /** The member waits behind others, with so many minutes of the visit to come. */
    public void waiting(String engagementId, int patientsAhead, int remainingMins) {
        JsonObject engagement = engagement(engagementId);
        engagement.addProperty("addedToWaiting", true);
        engagement.addProperty("patientsAheadOfYou", patientsAhead);
        engagement.addProperty("remainingMins", remainingMins);
    }

    /** The provider joins: the status names the video room, and the member waits no more. */
    public void providerJoins(String engagementId) {
        JsonObject engagement = engagement(engagementId);
        engagement.remove("addedToWaiting");
        engagement.remove("patientsAheadOfYou");
        engagement.addProperty("providerJoined", true);
    }

    /** The provider suggests ending the visit; the member may decline. */
    public void providerSuggestsEnd(String engagementId) {
        engagement(engagementId).addProperty("providerSuggestEnd", true);
    }

    /** The visit's time is nearly up. */
    public void endIsNear(String engagementId) {
        engagement(engagementId).addProperty("endAlert", true);
    }

    /** What the provider enters for the wrap-up: prescriptions, notes, diagnoses and follow-ups. */
    public void providerWrapsUp(String engagementId, JsonObject entered) {
        engagement(engagementId).add("providerEntered", entered);
    }

    public void offerExtension(String engagementId, String copay, int minutes) {
        JsonObject engagement = engagement(engagementId);
        engagement.addProperty("paidExtensionOffered", true);
        engagement.addProperty("extensionCopay", copay);
        engagement.addProperty("extensionTime", minutes);
    }

    /** The provider ends the visit, for a reason; with a transfer, to another provider. */
    public void providerEnds(String engagementId, String endReason, String transferToProviderId, boolean quickTransfer) {
        JsonObject engagement = engagement(engagementId);
        engagement.addProperty("finished", true);
        engagement.addProperty("endReason", endReason);
        if (transferToProviderId != null) {
            engagement.add("transferToProvider", publicProvider(transferToProviderId));
            engagement.addProperty("eligibleForQuickTransfer", quickTransfer);
        }
    }

    public void setPortalUp(boolean up) {
        portalUp = up;
    }

    /** Whether the portal has given the member's account a room; without one the account answer names none. */
    public void setRoomAssigned(boolean assigned) {
        roomAssigned = assigned;
    }

    public JsonObject engagement(String engagementId) {
        return server.visits.engagement(engagementId);
    }

    // ----- requests -----

    boolean handles(String route) {
        return ROUTES.matcher(route).matches();
    }

    MemberServer.Answer answer(String route, Map<String, String> params, JsonObject account, String authorization, String body) {
        if (route.equals("POST /v1_1/VidyoPortalUserService/")) {
            return portal(portalUser(authorization), body);
        } else if (route.equals("GET /v1_1/client/status")) {
            JsonObject engagement = portalUser(authorization);
            if (engagement == null) {
                return json(401, error(null, "unknown portal user"));
            }
            JsonObject status = new JsonObject();
            status.addProperty("inConference", engagement.has("joinedRoom") && !engagement.has("finished"));
            return json(200, status);
        } else if (route.equals("POST /restws/mem/entities/vidyoEngagement/transferEngagement")) {
            JsonObject provider = server.byId("providers", String.valueOf(params.get("providerId")));
            if (provider == null) {
                return json(400, error("PROVIDER_NOT_FOUND", null));
            }
            JsonObject transfer = server.visits.newEngagement(provider, params, account);
            transfer.addProperty("costCalculationStatus", "FINISHED");
            // the card was checked for the visit transferred from
            transfer.addProperty("paidBefore", true);
            JsonObject from = engagement(String.valueOf(params.get("transferFromEngagementId")));
            transfer.addProperty("transferCostChanged", from == null
                    || from.get("providerCost").getAsDouble() != transfer.get("providerCost").getAsDouble());
            return json(201, EngagementDesk.info(transfer, account));
        }
        Matcher m = ROUTES.matcher(route);
        m.matches();
        JsonObject engagement = engagement(m.group(4));
        if (engagement == null) {
            return json(404, error("ENG_NOT_FOUND", null));
        }
        switch (m.group(5)) {
            case "engagementStatus":
                return json(200, status(engagement));
            case "memberConnected":
                engagement.addProperty("memberConnected", true);
                return json(200, new JsonObject());
            case "extendEngagement":
                engagement.addProperty("paidExtensionOffered", false);
                engagement.addProperty("extended", "true".equals(params.get("accept")));
                return json(200, new JsonObject());
            case "declineEndEngagement":
                engagement.addProperty("providerSuggestEnd", false);
                return json(200, new JsonObject());
            case "endEngagement":
                engagement.addProperty("finished", true);
                engagement.addProperty("endReason", "member_end");
                return json(200, new JsonObject());
            case "engVidyoFailed":
                engagement.addProperty("videoFailed", true);
                return new MemberServer.Answer(204, new byte[0], "application/json");
            case "wrapUp":
                return json(200, wrapUp(engagement, account));
            case "consumerRatings":
                engagement.addProperty("providerRating", params.get("providerRating"));
                engagement.addProperty("engagementRating", params.get("engagementRating"));
                return json(200, new JsonObject());
            case "consumerFeedback":
                engagement.addProperty("feedbackAnswer", params.get("feedbackAnswer"));
                return json(200, new JsonObject());
            default:
                engagement.addProperty("reportEmailedTo", params.get("email"));
                return json(200, new JsonObject());
        }
    }

    /** The status of the engagement now, as the app polls it. */
    private JsonObject status(JsonObject engagement) {
        JsonObject status = new JsonObject();
        status.addProperty("successful", true);
        status.addProperty("engagementFinished", engagement.has("finished"));
        for (String field : new String[] {"addedToWaiting", "patientsAheadOfYou", "remainingMins", "paidExtensionOffered", "extensionCopay",
                "extensionTime", "endReason", "transferToProvider", "eligibleForQuickTransfer", "providerSuggestEnd", "endAlert"}) {
            if (engagement.has(field)) {
                status.add(field, engagement.get(field));
            }
        }
        if (engagement.has("providerJoined") && !engagement.has("finished")) {
            JsonObject vidyoInfo = new JsonObject();
            vidyoInfo.addProperty("vidyoHost", server.baseUrl());
            vidyoInfo.addProperty("vidyoUsername", "member-" + engagement.getAsJsonObject("engagementId").get("encryptedId").getAsString());
            vidyoInfo.addProperty("vidyoPassword", "room-pass");
            status.add("vidyoInfo", vidyoInfo);
        }
        return status;
    }

    /** The engagement whose portal account the Basic authorization names, or null. */
    private JsonObject portalUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        if (credentials.length != 2 || !credentials[0].startsWith("member-") || !"room-pass".equals(credentials[1])) {
            return null;
        }
        JsonObject engagement = engagement(credentials[0].substring("member-".length()));
        return engagement != null && engagement.has("providerJoined") ? engagement : null;
    }

    /** The portal's SOAP answers: the account (its room and status), or the join of a room. */
    private MemberServer.Answer portal(JsonObject engagement, String envelope) {
        if (!portalUp) {
            return new MemberServer.Answer(503, "<fault>portal unavailable</fault>".getBytes(StandardCharsets.UTF_8), "text/xml");
        }
        if (engagement == null) {
            return new MemberServer.Answer(401, "<fault>not authorized</fault>".getBytes(StandardCharsets.UTF_8), "text/xml");
        }
        String room = "room-" + engagement.getAsJsonObject("engagementId").get("encryptedId").getAsString();
        String answer;
        if (envelope.contains("MyAccountRequest")) {
            answer = "<MyAccountResponse><Entity>" + (roomAssigned ? "<entityID>" + room + "</entityID>" : "")
                    + "<MemberStatus>Online</MemberStatus></Entity></MyAccountResponse>";
        } else if (envelope.contains("JoinConferenceRequest") && envelope.contains("<v1:conferenceID>" + room + "</v1:conferenceID>")) {
            engagement.addProperty("joinedRoom", true);
            answer = "<JoinConferenceResponse>OK</JoinConferenceResponse>";
        } else {
            return new MemberServer.Answer(500, "<fault>unknown request</fault>".getBytes(StandardCharsets.UTF_8), "text/xml");
        }
        String soap = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\"><env:Body>"
                + answer + "</env:Body></env:Envelope>";
        return new MemberServer.Answer(200, soap.getBytes(StandardCharsets.UTF_8), "text/xml");
    }

    /**
     * The wrap-up of the visit: its cost, coupon and extension, the transfer, the patient's pharmacy on file,
     * and what the provider entered (the seed's template when the provider entered nothing).
     */
    private JsonObject wrapUp(JsonObject engagement, JsonObject account) {
        JsonObject wrapUp = server.seed().getAsJsonObject("wrapUp").deepCopy();
        if (engagement.has("providerEntered")) {
            for (String field : new String[] {"prescriptions", "providerNotes", "diagnoses", "followUps"}) {
                wrapUp.add(field, engagement.getAsJsonObject("providerEntered").get(field));
            }
        }
        wrapUp.add("cost", engagement.get("engagementCost"));
        wrapUp.addProperty("couponUsed", engagement.has("couponCode"));
        boolean extended = engagement.has("extended") && engagement.get("extended").getAsBoolean();
        wrapUp.addProperty("extensionCopay", extended ? engagement.get("engagementExtensionCost").getAsDouble() : 0);
        wrapUp.add("transferToProvider", engagement.get("transferToProvider"));
        JsonObject patient = EngagementDesk.patientOf(account, engagement);
        wrapUp.add("pharmacy", patient == null ? null : patient.get("pharmacy"));
        return wrapUp;
    }

    private JsonObject publicProvider(String providerId) {
        JsonObject provider = server.byId("providers", providerId).deepCopy();
        provider.remove("info");
        provider.remove("states");
        provider.remove("languages");
        return provider;
    }
}
