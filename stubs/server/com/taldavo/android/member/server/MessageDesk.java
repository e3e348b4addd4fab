/*
 * Part of the server replacement (see MemberServer): secure messages. The member can write to the
 * providers of the member's practices, on their topics; a sent message, with its photo from a multipart
 * upload as an attachment, is kept with the account; the inbox holds the messages to the member.
 */
package com.taldavo.android.member.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static com.taldavo.android.member.server.MemberServer.error;
import static com.taldavo.android.member.server.MemberServer.find;
import static com.taldavo.android.member.server.MemberServer.json;

public class MessageDesk {

    private static final String MESSAGES = "/restws/mem/entities/secureMessages";
    private static final String ATTACHMENTS = "/restws/mem/entities/attachment/";

    private final MemberServer server;
    private final AtomicInteger ids = new AtomicInteger(100);
    /** Attachments sent with messages, by encrypted id. */
    private final Map<String, byte[]> attachments = new ConcurrentHashMap<>();

    MessageDesk(MemberServer server) {
        this.server = server;
    }

    /** The messages that the account sent. */
    public JsonArray sent(JsonObject account) {
        if (!account.has("sent")) {
            account.add("sent", new JsonArray());
        }
        return account.getAsJsonArray("sent");
    }

    public byte[] attachment(String encryptedId) {
        if (attachments.containsKey(encryptedId)) {
            return attachments.get(encryptedId);
        }
        JsonElement seeded = server.seed().getAsJsonObject("attachments").get(encryptedId);
        return seeded == null ? null : Base64.getDecoder().decode(seeded.getAsString());
    }

    boolean handles(String route) {
        return route.contains(" " + MESSAGES) || route.startsWith("GET " + ATTACHMENTS);
    }

    MemberServer.Answer answer(String route, Map<String, String> params, JsonObject account) {
        if (route.startsWith("GET " + ATTACHMENTS)) {
            byte[] bytes = attachment(route.substring(("GET " + ATTACHMENTS).length()));
            return bytes == null ? json(404, error("ATTACHMENT_NOT_FOUND", null)) : new MemberServer.Answer(200, bytes, "image/jpeg");
        } else if (route.equals("GET " + MESSAGES + "/contacts")) {
            return json(200, contacts(account));
        } else if (route.equals("GET " + MESSAGES + "/inbox")) {
            JsonObject inbox = new JsonObject();
            inbox.add("messages", account.get("inbox"));
            return json(200, inbox);
        } else if (route.equals("POST " + MESSAGES)) {
            return send(params, account);
        } else if (route.startsWith("GET " + MESSAGES + "/")) {
            JsonObject message = find(account.getAsJsonArray("inbox"), route.substring(("GET " + MESSAGES + "/").length()));
            if (message == null) {
                return json(404, error("MSG_TYPE_INVALID", null));
            }
            message.addProperty("read", true);
            return json(200, message);
        }
        return json(404, error(null, "no such resource: " + route));
    }

    /** The providers of the member's practices that take secure messages, with their topics. */
    private JsonObject contacts(JsonObject account) {
        JsonArray contacts = new JsonArray();
        for (JsonElement practiceId : account.getAsJsonArray("practiceIds")) {
            for (JsonElement providerId : server.byId("practices", practiceId.getAsString()).getAsJsonArray("providerIds")) {
                JsonObject provider = server.byId("providers", providerId.getAsString());
                JsonObject contact = new JsonObject();
                contact.add("id", provider.get("id"));
                contact.add("firstName", provider.get("firstName"));
                contact.add("lastName", provider.get("lastName"));
                contact.addProperty("userType", "PROVIDER");
                contact.add("acceptsSecureMessages", provider.getAsJsonObject("info").get("acceptsSecureMessages"));
                contact.add("topicTypes", provider.getAsJsonObject("info").get("topicTypes"));
                contacts.add(contact);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("contacts", contacts);
        return answer;
    }

    /** Keeps the message, and its photo as an attachment; answers the new message. */
    private MemberServer.Answer send(Map<String, String> params, JsonObject account) {
        JsonObject recipient = server.byId("providers", String.valueOf(params.get("to")));
        if (recipient == null || params.get("topicTypeKey") == null) {
            return json(400, error("VALIDATION_REQ_PARAM_MISSING", "a recipient and a topic are needed"));
        }
        JsonObject message = new JsonObject();
        String id = "msg-enc-" + ids.incrementAndGet();
        JsonObject identity = new JsonObject();
        identity.addProperty("encryptedId", id);
        identity.addProperty("persistentId", id.replace("-enc", ""));
        message.add("id", identity);
        for (String field : new String[] {"to", "subject", "topicTypeKey", "body", "sourceMessageId", "actionType", "mailboxType"}) {
            message.addProperty(field, params.get(field));
        }
        message.addProperty("timestamp", System.currentTimeMillis());
        byte[] photo = server.uploads.remove("attachedImage");
        if (photo != null) {
            String attachmentId = "att-enc-" + ids.incrementAndGet();
            attachments.put(attachmentId, photo);
            JsonArray attached = new JsonArray();
            JsonObject attachment = new JsonObject();
            attachment.addProperty("encryptedId", attachmentId);
            attached.add(attachment);
            message.add("attachments", attached);
        }
        sent(account).add(message);
        return json(201, message);
    }
}
