/*
 * Part of the server replacement (see MemberServer): the visits. It builds an engagement for a
 * provider or a specialty from the seed data, keeps the patient's health history, medications and
 * vitals, creates engagements and phone visits, calculates their cost (the provider's cost, coupons),
 * runs the eligibility check that later polls finish, and starts engagements against the card on
 * file. All state is in memory.
 */
package com.taldavo.android.member.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.taldavo.android.member.server.MemberServer.contains;
import static com.taldavo.android.member.server.MemberServer.error;
import static com.taldavo.android.member.server.MemberServer.find;
import static com.taldavo.android.member.server.MemberServer.json;

/**
 * Answers the member app's engagement requests from the MemberServer's seed data and the caller's
 * account object. handles() tells the server whether a route belongs here, and answer() matches
 * the route case by case and hands it to the method that builds the JSON reply. Engagements are
 * changed in place by later commands, so each reply reflects the calls made before it. The count
 * set through setEligibilityPolls is copied into an engagement only when createEngagement makes
 * it, and each ediStatus poll then counts it down until the cost calculation reads FINISHED.
 * Health history, medications, vitals and pharmacy are written straight into the account's member
 * or dependent object.
 */
public class EngagementDesk {

    /**
     * One pattern over method plus path decides handles(), and answer() then matches each case
     * again with its own pattern. A route added here also needs a branch in answer(), or it falls
     * through to the 404 at its end.
     */
    private static final Pattern ROUTES = Pattern.compile("(GET|PUT|POST) /restws/mem/entities/("
            + "engagementbuilder/.*|member/(healthHistory|medications|vitals|healthSummary|pharmacy)|dependents(/[^/]+/(healthHistory|medications|vitals|healthSummary|pharmacy))?"
            + "|medications|pharmacies|vidyoEngagement/.*|engagement/[^/]+/applyAndroidCoupon|ivrEngagement/.*)");

    private final MemberServer server;
    /**
     * Counter behind the eng-N ids: incrementAndGet makes the first engagement eng-1, and
     * concurrent creations never share a number.
     */
    private final AtomicInteger ids = new AtomicInteger();
    /** The engagements created, by encrypted id. */
    private final Map<String, JsonObject> engagements = new ConcurrentHashMap<>();
    /**
     * Set by newEngagement and updateAppointmentEngagement, and volatile so that a read on another
     * thread sees the latest id.
     */
    private volatile String lastId;
    /** How many status polls an eligibility check takes before it is finished; 0 means none is needed. */
    private volatile int eligibilityPolls;

    EngagementDesk(MemberServer server) {
        this.server = server;
    }

    // ----- the server's own controls -----

    public void setEligibilityPolls(int polls) {
        // Only engagements created after this call take the new count; existing ones keep the
        // eligibilityPollsLeft they were given.
        eligibilityPolls = polls;
    }

    /** The provider's availability changes, as when the provider goes offline. */
    public void setAvailability(String providerId, String availability) {
        // Written onto the provider object that byId returns. createEngagement and the
        // ivrEngagement route refuse a provider whose mobileAvailability is OFFLINE with 400
        // PROVIDER_OFFLINE.
        server.byId("providers", providerId).addProperty("mobileAvailability", availability);
    }

    public JsonObject engagement(String encryptedId) {
        // Null when no engagement has that id. Appointment engagements are stored under the
        // appointment's id, not under an eng-N one.
        return engagements.get(encryptedId);
    }

    /** The engagement created or updated last, or null. */
    public JsonObject lastEngagement() {
        // Looks the id up in the map again, so it returns the live object that later commands keep
        // changing.
        return lastId == null ? null : engagements.get(lastId);
    }

    /** A changed subscription checks the eligibility of the account's engagements again. */
    void subscriptionChanged(JsonObject account) {
        // Matches by accountKey string alone, so engagements of any status, cancelled ones too,
        // get the new error. A null result is stored as JSON null, because addProperty turns a
        // null string into JsonNull.
        for (JsonObject engagement : engagements.values()) {
            if (engagement.get("accountKey").getAsString().equals(account.get("accountKey").getAsString())) {
                engagement.addProperty("eligRequestError", eligibilityError(account, engagement));
            }
        }
    }

    /**
     * The eligibility check of an engagement: the patient's subscriber id must be one the plan knows;
     * otherwise the subscriber info is inaccurate. A patient without a plan needs no check.
     */
    private String eligibilityError(JsonObject account, JsonObject engagement) {
        // The patient is the dependent named by request.dependentId, or else the member. When no
        // patient is found, or the patient has no subscription object, there is no error.
        JsonObject patient = patientOf(account, engagement);
        JsonElement subscription = patient == null ? null : patient.get("subscription");
        if (subscription == null || !subscription.isJsonObject()) {
            return null;
        }
        // The plan's encrypted id is the key into the seed's eligibleSubscribers. A plan with no
        // entry there makes every subscriber inaccurate.
        String planId = subscription.getAsJsonObject().getAsJsonObject("healthPlan").getAsJsonObject("id").get("encryptedId").getAsString();
        JsonArray eligible = server.seed().getAsJsonObject("eligibleSubscribers").getAsJsonArray(planId);
        // Example: a subscriber id missing from the plan's list, on a visit that was asked for a
        // dependent, gives INACCURATE_DEPENDENT_SUBSCRIBER_INFO. The same miss without a dependent
        // gives the primary code.
        return eligible != null && contains(eligible, subscription.getAsJsonObject().get("subscriberId").getAsString()) ? null
                : engagement.has("request.dependentId") ? "INACCURATE_DEPENDENT_SUBSCRIBER_INFO" : "INACCURATE_PRIMARY_SUBSCRIBER_INFO";
    }

    /** How many started visits wait for the provider to join them. */
    int waitingFor(String providerId) {
        int waiting = 0;
        for (JsonObject engagement : engagements.values()) {
            // has() only tests presence, so a visit stops counting once providerJoined or finished
            // is set to any value, even false.
            if (providerId.equals(engagement.get("providerId").getAsString()) && "STARTED".equals(engagement.get("status").getAsString())
                    && !engagement.has("providerJoined") && !engagement.has("finished")) {
                waiting++;
            }
        }
        return waiting;
    }

    // ----- requests -----

    boolean handles(String route) {
        // matches() needs the whole string, method and path together, for example "PUT
        // /restws/mem/entities/member/vitals".
        return ROUTES.matcher(route).matches();
    }

    MemberServer.Answer answer(String route, Map<String, String> params, JsonObject account) {
        JsonObject seed = server.seed();
        Matcher m;
        if (route.equals("GET /restws/mem/entities/engagementbuilder/buildengagement")) {
            return buildEngagement(params, account);
        } else if ((m = match(route, "PUT /restws/mem/entities/(member|dependents/([^/]+))/(healthHistory|medications|vitals)")) != null) {
            JsonObject patient = patient(account, m.group(2));
            if (patient == null) {
                return json(404, error("MEMBER_NOT_FOUND", null));
            }
            saveHealthData(patient, m.group(3), params);
            // The reply is an empty object; the saved data comes back through healthSummary or
            // buildEngagement.
            return json(200, new JsonObject());
        } else if ((m = match(route, "GET /restws/mem/entities/(member|dependents/([^/]+))/healthSummary")) != null) {
            JsonObject patient = patient(account, m.group(2));
            return patient == null ? json(404, error("MEMBER_NOT_FOUND", null)) : json(200, healthSummary(patient));
        } else if (route.equals("GET /restws/mem/entities/medications")) {
            return searchMedications(params.get("searchText"));
        } else if (route.equals("GET /restws/mem/entities/pharmacies")) {
            JsonObject pharmacies = new JsonObject();
            // The reply echoes the zip code it was asked for, as JSON null when none was sent.
            pharmacies.add("pharmacies", pharmaciesNear(params.get("zipCode")));
            pharmacies.addProperty("zipCode", params.get("zipCode"));
            return json(200, pharmacies);
        } else if (route.equals("POST /restws/mem/entities/vidyoEngagement/")) {
            return createEngagement(params, account);
        } else if (route.equals("POST /restws/mem/entities/dependents")) {
            return addDependent(params, account);
        } else if (route.equals("POST /restws/mem/entities/ivrEngagement/")) {
            // A phone visit checks its provider as createEngagement does. It gets no poll count,
            // no cost status and no eligibility error, and its reply is the whole stored
            // engagement rather than info().
            JsonObject provider = server.byId("providers", params.get("providerId"));
            if (provider == null || "OFFLINE".equals(provider.get("mobileAvailability").getAsString())) {
                return json(400, error(provider == null ? "PROVIDER_NOT_FOUND" : "PROVIDER_OFFLINE", null));
            }
            if (params.get("callback") == null || params.get("callback").isEmpty()) {
                return json(400, error("VALIDATION_REQ_PARAM_MISSING", "A callback number is needed."));
            }
            JsonObject visit = newEngagement(provider, params, account);
            visit.addProperty("phoneNumber", params.get("callback"));
            // a phone visit is billed after the call, so its start needs no card
            visit.addProperty("phoneVisit", true);
            return json(201, visit);
        } else if ((m = match(route, "PUT /restws/mem/entities/(member|dependents/([^/]+))/pharmacy")) != null) {
            JsonObject patient = patient(account, m.group(2));
            // String.valueOf turns a missing pharmacyId into the string "null", which is what find
            // is then given.
            JsonObject pharmacy = find(seed.getAsJsonArray("pharmacies"), String.valueOf(params.get("pharmacyId")));
            if (patient == null || pharmacy == null) {
                // When both the patient and the pharmacy are missing, the code names the member. A
                // missing pharmacy alone gets a null code with the message.
                return json(404, error(patient == null ? "MEMBER_NOT_FOUND" : null, "no such pharmacy"));
            }
            patient.add("pharmacy", pharmacy);
            return json(200, pharmacy);
        } else if ((m = match(route, "POST /restws/mem/entities/vidyoEngagement/([^/]+)/updateEngagement")) != null) {
            return updateAppointmentEngagement(m.group(1), params, account);
        } else if ((m = match(route, "(GET|PUT) /restws/mem/entities/(vidyoEngagement|engagement|ivrEngagement)/([^/]+)/(\\w+)/?")) != null) {
            // Group 3 is the key in engagements: an eng-N id, or an appointment's id after
            // updateEngagement. Group 4 is the command, and a trailing slash is allowed.
            JsonObject engagement = engagements.get(m.group(3));
            if (engagement == null) {
                return json(404, error("ENG_NOT_FOUND", null));
            }
            return engagementCommand(engagement, m.group(4), params, account);
        }
        return json(404, error(null, "no such resource: " + route));
    }

    private static Matcher match(String route, String pattern) {
        // Compiles the pattern on each call. It returns the matcher only when the whole route
        // matches, so a caller can test for null and then read the groups.
        Matcher m = Pattern.compile(pattern).matcher(route);
        return m.matches() ? m : null;
    }

    /** The patient of an engagement: the member, or the dependent the visit was asked for. */
    static JsonObject patientOf(JsonObject account, JsonObject engagement) {
        // request.dependentId is the dependentId form value that newEngagement copied under its
        // request. prefix.
        JsonElement dependentId = engagement.get("request.dependentId");
        return patient(account, dependentId == null ? null : dependentId.getAsString());
    }

    /** The member, or the member's dependent with this encrypted id. */
    private static JsonObject patient(JsonObject account, String dependentId) {
        // Callers treat a null result, a dependent id not found, as MEMBER_NOT_FOUND.
        return dependentId == null ? account.getAsJsonObject("member") : find(account.getAsJsonArray("dependents"), dependentId);
    }

    /**
     * What a visit with the provider (or the specialty) needs: topics, the triage intake, the disclaimer,
     * the patient's health history, medications, vitals and pharmacy, and whether the patient may see the provider.
     */
    private MemberServer.Answer buildEngagement(Map<String, String> params, JsonObject account) {
        JsonObject seed = server.seed();
        JsonObject patient = patient(account, params.get("dependentId"));
        JsonObject provider = params.get("providerId") == null ? null : server.byId("providers", params.get("providerId"));
        // Without a providerId the build is for an on-demand specialty and provider stays null. A
        // providerId that byId can't resolve is an error.
        if (patient == null || (params.get("providerId") != null && provider == null)) {
            return json(404, error(provider == null ? "PROVIDER_NOT_FOUND" : "MEMBER_NOT_FOUND", null));
        }
        JsonObject resource = new JsonObject();
        resource.add("practice", practiceOf(params.get("providerId"), params.get("onDemandSpecialtyId")));
        // All four intake sections are always switched on.
        for (String enabled : new String[] {"allergiesEnabled", "conditionsEnabled", "medicationsEnabled", "vitalsEnabled"}) {
            resource.addProperty(enabled, true);
        }
        resource.add("topics", seed.get("topics"));
        resource.add("triageIntake", seed.get("triageIntake"));
        resource.add("privacyDisclaimer", seed.get("privacyDisclaimer"));
        // Without a provider, both prescribing and the feedback question are off.
        resource.addProperty("providerCanPrescribe", provider != null && provider.get("canPrescribe").getAsBoolean());
        // the server's setting: whether a phone visit's intake asks the feedback question
        JsonObject feedback = seed.getAsJsonObject("intakeFeedback");
        // Example: a PHONE_AVAILABLE provider with intakeFeedback.phoneVisits true shows the
        // question. Any other availability, or a specialty build, does not show it.
        resource.addProperty("feedbackShown", provider != null && "PHONE_AVAILABLE".equals(provider.get("mobileAvailability").getAsString())
                && feedback.get("phoneVisits").getAsBoolean());
        resource.add("feedbackQuestion", feedback.get("question"));
        resource.add("feedbackResponses", feedback.get("responses"));
        resource.add("conditions", history(seed.getAsJsonArray("conditionsCatalog"), patient, "conditions"));
        resource.add("allergies", history(seed.getAsJsonArray("allergiesCatalog"), patient, "allergies"));
        // Medications default to an empty array. Vitals and pharmacy are added as they are, so an
        // absent one becomes JSON null in the reply.
        resource.add("medications", patient.has("medications") ? patient.get("medications") : new JsonArray());
        resource.add("vitals", patient.get("vitals"));
        resource.add("pharmacy", patient.get("pharmacy"));
        return json(200, resource);
    }

    /** The practice that holds the provider or the on-demand specialty, without its lists. */
    private JsonObject practiceOf(String providerId, String specialtyId) {
        // The first practice in seed order wins, and within a practice the provider id is tested
        // before the specialty. No match gives null, which add() writes as JSON null.
        for (JsonElement element : server.seed().getAsJsonArray("practices")) {
            JsonObject practice = element.getAsJsonObject();
            if ((providerId != null && contains(practice.getAsJsonArray("providerIds"), providerId))
                    || (specialtyId != null && find(practice.getAsJsonArray("onDemandSpecialties"), specialtyId) != null)) {
                return MemberServer.publicPractice(practice);
            }
        }
        return null;
    }

    /** The retail pharmacies whose zip code shares its first three digits with the one asked, and with them the mail-order ones. */
    private JsonArray pharmaciesNear(String zipCode) {
        JsonArray near = new JsonArray();
        JsonArray mailOrder = new JsonArray();
        for (JsonElement element : server.seed().getAsJsonArray("pharmacies")) {
            JsonObject pharmacy = element.getAsJsonObject();
            // Mail-order pharmacies are collected apart and appended only when at least one retail
            // pharmacy is near. Example: zip 94107 keeps retail pharmacies starting 941 plus every
            // mail-order one. A zip with no retail match, or one shorter than three characters,
            // returns an empty list.
            if (pharmacy.get("mailOrder").getAsBoolean()) {
                mailOrder.add(pharmacy);
            } else if (zipCode != null && zipCode.length() >= 3 && pharmacy.get("zipCode").getAsString().startsWith(zipCode.substring(0, 3))) {
                near.add(pharmacy);
            }
        }
        if (near.size() > 0) {
            near.addAll(mailOrder);
        }
        return near;
    }

    /** The catalog's items, each current when the patient has it. */
    private static JsonArray history(JsonArray catalog, JsonObject patient, String kind) {
        // Works on deep copies, so the seed catalog's own items never get a current flag. The
        // patient's list holds the values the healthHistory form posted, and each is tested
        // against an item's id.encryptedId.
        JsonArray current = patient.has(kind) ? patient.getAsJsonArray(kind) : new JsonArray();
        JsonArray items = new JsonArray();
        for (JsonElement element : catalog) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            item.addProperty("current", contains(current, item.getAsJsonObject("id").get("encryptedId").getAsString()));
            items.add(item);
        }
        return items;
    }

    private void saveHealthData(JsonObject patient, String kind, Map<String, String> params) {
        // Each save replaces the whole list or vitals object, and a form value that is missing
        // clears its list to an empty array.
        if (kind.equals("healthHistory")) {
            patient.add("conditions", list(params.get("conditions")));
            patient.add("allergies", list(params.get("allergies")));
        } else if (kind.equals("medications")) {
            JsonArray medications = new JsonArray();
            // Only the posted names are kept: "a,b" becomes [{name:a},{name:b}].
            for (JsonElement name : list(params.get("medications"))) {
                JsonObject medication = new JsonObject();
                medication.add("name", name);
                medications.add(medication);
            }
            patient.add("medications", medications);
        } else {
            JsonObject vitals = new JsonObject();
            for (String value : new String[] {"weight", "heightFeet", "heightInches", "temperature", "systolic", "diastolic", "heartRate"}) {
                if (params.get(value) != null) {
                    // Double.valueOf throws NumberFormatException on a value that is not a number.
                    // Fields that were not posted are left out of the new vitals.
                    vitals.addProperty(value, Double.valueOf(params.get(value)));
                }
            }
            patient.add("vitals", vitals);
        }
    }

    /** A repeated form value, which the form sends joined by commas. */
    private static JsonArray list(String joined) {
        JsonArray values = new JsonArray();
        if (joined != null && !joined.isEmpty()) {
            // Values are not trimmed, and split keeps inner empty values but drops trailing ones:
            // "a,,b," gives "a", "" and "b".
            for (String value : joined.split(",")) {
                values.add(value);
            }
        }
        return values;
    }

    private JsonObject healthSummary(JsonObject patient) {
        JsonObject seed = server.seed();
        JsonObject summary = new JsonObject();
        // The same history lists and medications as buildEngagement, without the pharmacy.
        summary.add("conditions", history(seed.getAsJsonArray("conditionsCatalog"), patient, "conditions"));
        summary.add("allergies", history(seed.getAsJsonArray("allergiesCatalog"), patient, "allergies"));
        summary.add("medications", patient.has("medications") ? patient.get("medications") : new JsonArray());
        summary.add("vitals", patient.get("vitals"));
        return summary;
    }

    private MemberServer.Answer searchMedications(String text) {
        JsonArray items = new JsonArray();
        for (JsonElement element : server.seed().getAsJsonArray("medicationCatalog")) {
            // Case-insensitive substring search over the names. No match, or a missing searchText,
            // sends items as JSON null rather than an empty array.
            if (text != null && element.getAsJsonObject().get("name").getAsString().toLowerCase().contains(text.toLowerCase())) {
                items.add(element);
            }
        }
        JsonObject medications = new JsonObject();
        medications.add("items", items.size() == 0 ? null : items);
        return json(200, medications);
    }

    /** A new engagement with the provider for the patient, costed from the provider's cost. */
    JsonObject newEngagement(JsonObject provider, Map<String, String> params, JsonObject account) {
        JsonObject engagement = new JsonObject();
        // Ids run eng-1, eng-2 and so on, and the persistent id swaps the prefix, giving e1, e2.
        String id = "eng-" + ids.incrementAndGet();
        JsonObject identity = new JsonObject();
        identity.addProperty("encryptedId", id);
        identity.addProperty("persistentId", id.replace("eng-", "e"));
        engagement.add("engagementId", identity);
        engagement.addProperty("accountKey", account.get("accountKey").getAsString());
        engagement.addProperty("providerId", provider.getAsJsonObject("id").get("encryptedId").getAsString());
        // Each request parameter is kept under a request. prefix, for example dependentId as
        // request.dependentId, which patientOf reads later. A null value is stored as JSON null.
        for (Map.Entry<String, String> param : params.entrySet()) {
            engagement.addProperty("request." + param.getKey(), param.getValue());
        }
        // The engagement cost starts equal to the provider's info.memberCostValue. providerCost
        // keeps that figure, and applyAndroidCoupon always works from it.
        double cost = provider.getAsJsonObject("info").get("memberCostValue").getAsDouble();
        engagement.addProperty("providerCost", cost);
        // a transfer sets whether its cost differs from the visit it came from
        engagement.addProperty("transferCostChanged", false);
        engagement.addProperty("engagementCost", cost);
        engagement.addProperty("engagementExtensionCost", provider.getAsJsonObject("info").get("extCostValue").getAsDouble());
        // Exact comparison: only a cost of exactly 0 makes the visit free, and a free visit skips
        // the security-code check at start.
        engagement.addProperty("zeroCostEngagement", cost == 0);
        engagement.addProperty("status", "CREATED");
        // Stored, and made the last engagement, for every caller. updateAppointmentEngagement
        // removes the entry again at once.
        engagements.put(id, engagement);
        lastId = id;
        return engagement;
    }

    private MemberServer.Answer createEngagement(Map<String, String> params, JsonObject account) {
        JsonObject provider = server.byId("providers", params.get("providerId"));
        if (provider == null) {
            return json(400, error("PROVIDER_NOT_FOUND", null));
        }
        if ("OFFLINE".equals(provider.get("mobileAvailability").getAsString())) {
            return json(400, error("PROVIDER_OFFLINE", null));
        }
        JsonObject engagement = newEngagement(provider, params, account);
        // Copies the current poll count. With 2, the first ediStatus poll reads PROCESSING with
        // one left, and the second reads FINISHED.
        engagement.addProperty("eligibilityPollsLeft", eligibilityPolls);
        engagement.addProperty("costCalculationStatus", eligibilityPolls > 0 ? "PROCESSING" : "FINISHED");
        // Checked once here; subscriptionChanged works it out again when the account's
        // subscription changes.
        engagement.addProperty("eligRequestError", eligibilityError(account, engagement));
        return json(201, info(engagement, account));
    }

    /** The intake of a scheduled appointment goes into its engagement, which then is costed like a new one. */
    private MemberServer.Answer updateAppointmentEngagement(String engagementId, Map<String, String> params, JsonObject account) {
        // The lookup is given the account. No appointment is answered with 400, not 404.
        JsonObject appointment = server.appointment(engagementId, account);
        if (appointment == null) {
            return json(400, error("ENG_NOT_FOUND", null));
        }
        // newEngagement needs a provider that is not null, because it reads the provider's id and
        // info.
        JsonObject provider = server.byId("providers", appointment.getAsJsonObject("provider").getAsJsonObject("id").get("encryptedId").getAsString());
        JsonObject engagement = newEngagement(provider, params, account);
        // newEngagement is used only to build and cost the object. Its fresh eng-N entry is
        // removed, but the counter has still moved on by one, and the engagement is stored under
        // the appointment's id with the appointment's engagementId.
        engagements.remove(engagement.getAsJsonObject("engagementId").get("encryptedId").getAsString());
        engagement.add("engagementId", appointment.get("engagementId"));
        engagement.addProperty("updated", true);
        // No eligibility check is run here, so eligRequestError stays unset and info() sends it as
        // JSON null.
        engagement.addProperty("costCalculationStatus", "FINISHED");
        engagements.put(engagementId, engagement);
        lastId = engagementId;
        return json(200, info(engagement, account));
    }

    /** The engagement as the app sees it, with the cards on file (without their security codes). */
    static JsonObject info(JsonObject engagement, JsonObject account) {
        // get() returns null for a field that was never set, and add() writes that as JSON null;
        // an ivr visit, for example, has no costCalculationStatus.
        JsonObject info = new JsonObject();
        for (String field : new String[] {"engagementId", "engagementCost", "engagementExtensionCost", "zeroCostEngagement",
                "costCalculationStatus", "eligRequestError", "transferCostChanged"}) {
            info.add(field, engagement.get(field));
        }
        JsonArray cards = new JsonArray();
        // Deep copies, so removing cvv never touches the stored card that startEngagement checks
        // the code against.
        for (JsonElement card : account.getAsJsonArray("creditCards")) {
            JsonObject shown = card.getAsJsonObject().deepCopy();
            shown.remove("cvv");
            cards.add(shown);
        }
        info.add("creditCards", cards);
        return info;
    }

    private MemberServer.Answer engagementCommand(JsonObject engagement, String command, Map<String, String> params, JsonObject account) {
        switch (command) {
            case "ediStatus": {
                // A cancelled calculation sets left to 1 for this poll without storing it, so the
                // status stays CANCELLED on every poll. Otherwise each poll takes one off, and at
                // 0 the status becomes FINISHED.
                int left = engagement.get("eligibilityPollsLeft").getAsInt();
                if ("CANCELLED".equals(engagement.get("costCalculationStatus").getAsString())) {
                    left = 1;
                } else if (left > 0) {
                    engagement.addProperty("eligibilityPollsLeft", --left);
                }
                if (left == 0) {
                    engagement.addProperty("costCalculationStatus", "FINISHED");
                }
                JsonObject status = new JsonObject();
                status.add("costCalculationStatus", engagement.get("costCalculationStatus"));
                // Sent as a string: a cost of 39.0 becomes "39.0", unlike the number that info()
                // sends.
                status.addProperty("engagementCost", engagement.get("engagementCost").getAsString());
                status.add("zeroCostEngagement", engagement.get("zeroCostEngagement"));
                status.add("eligRequestError", engagement.get("eligRequestError"));
                status.add("transferCostChanged", engagement.get("transferCostChanged"));
                return json(200, status);
            }
            case "cancelCostCalculation":
                // Only the cost status changes, and the stored poll count is kept.
                engagement.addProperty("costCalculationStatus", "CANCELLED");
                return json(200, new JsonObject());
            case "calculateCost":
                return json(200, info(engagement, account));
            case "applyAndroidCoupon": {
                // String.valueOf turns a missing couponCode into the key "null". The seed's value
                // is the amount taken off.
                JsonElement off = server.seed().getAsJsonObject("coupons").get(String.valueOf(params.get("couponCode")));
                if (off == null) {
                    return json(400, error("VALIDATION_REQ_PARAM_MISSING", "unknown coupon"));
                }
                // a coupon comes off the provider's cost, so the same code again leaves the cost as it is
                double cost = Math.max(0, engagement.get("providerCost").getAsDouble() - off.getAsDouble());
                engagement.addProperty("engagementCost", cost);
                engagement.addProperty("zeroCostEngagement", cost == 0);
                engagement.addProperty("couponCode", params.get("couponCode"));
                JsonObject coupon = new JsonObject();
                coupon.addProperty("newCost", cost);
                coupon.add("newExtensionCopay", engagement.get("engagementExtensionCost"));
                coupon.addProperty("newZeroCostEngagement", cost == 0);
                coupon.add("transferCostChanged", engagement.get("transferCostChanged"));
                return json(200, coupon);
            }
            case "startEngagement": {
                // Only a paid video visit is asked for the code; free, phone and paidBefore
                // engagements start without one. The code is checked against the account's first
                // card, and a missing cvvCode never equals it.
                if (!engagement.get("zeroCostEngagement").getAsBoolean() && !engagement.has("phoneVisit") && !engagement.has("paidBefore")) {
                    JsonObject card = account.getAsJsonArray("creditCards").get(0).getAsJsonObject();
                    if (!card.get("cvv").getAsString().equals(params.get("cvvCode"))) {
                        return json(400, error("CREDIT_CARD_INCORRECT_CVV", "The security code is not correct."));
                    }
                }
                engagement.addProperty("status", "STARTED");
                engagement.addProperty("shareHealthSummary", params.get("shareHealthSummary"));
                // The attached image is taken out of the server's uploads, so it goes with this
                // start only. Just its length is kept, 0 when none was uploaded.
                byte[] image = server.uploads.remove("attachedImage");
                engagement.addProperty("attachedImageBytes", image == null ? 0 : image.length);
                // 204 with an empty body, instead of a JSON reply.
                return new MemberServer.Answer(204, new byte[0], "application/json");
            }
            case "cancel":
                // A CANCELLED visit no longer counts in waitingFor, which counts only STARTED
                // ones.
                engagement.addProperty("status", "CANCELLED");
                return json(200, new JsonObject());
            default:
                return json(404, error(null, "no such command: " + command));
        }
    }

    /** A child added to the account: a new dependent with the given name, birthday and plan. */
    private MemberServer.Answer addDependent(Map<String, String> params, JsonObject account) {
        JsonObject dependent = new JsonObject();
        // The id comes from the current count plus 10: an account with 2 dependents gets
        // dep-enc-12, with persistent id dep-12.
        String id = "dep-enc-" + (account.getAsJsonArray("dependents").size() + 10);
        JsonObject identity = new JsonObject();
        identity.addProperty("encryptedId", id);
        identity.addProperty("persistentId", id.replace("-enc", ""));
        dependent.add("id", identity);
        for (String field : new String[] {"firstName", "middleInitial", "lastName", "dob", "gender"}) {
            // A field that was not posted is stored as JSON null.
            dependent.addProperty(field, params.get(field));
        }
        // Appended to the account's dependents array, where the later dependents/{id} routes look
        // it up.
        account.getAsJsonArray("dependents").add(dependent);
        JsonObject answer = new JsonObject();
        answer.add("dependent", identity);
        return json(201, answer);
    }
}
