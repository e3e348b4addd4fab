/*
 * Holds one secure message, as Gson reads it from JSON: sender, recipients, subject, body, topic,
 * time and attachment ids. The whole message crosses Android components as one JSON string from
 * writeToParcel, which CREATOR parses back, with the nested sender, recipients and attachment ids
 * included. The nested ActionType enum says whether a new message replies to or forwards an
 * earlier one, and it parcels itself by its constant name.
 */
package com.taldavo.android.member.entities.secureMessages;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.contacts.Contact;
import com.taldavo.android.member.entities.contacts.Recipient;
import com.google.gson.Gson;

/**
 * A secure message between a member and a provider. Parcelled as one Gson string.
 */
public class SecureMessage implements Parcelable {

    /**
     * How a new message answers an earlier one.
     */
    public enum ActionType implements Parcelable {
        Reply, Forward;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the constant's name, such as "Forward", which valueOf in CREATOR turns back
            // into the same constant.
            dest.writeString(name());
        }

        public static final Parcelable.Creator<ActionType> CREATOR = new Parcelable.Creator<ActionType>() {
            public ActionType createFromParcel(Parcel in) {
                // valueOf throws IllegalArgumentException for any name other than Reply or
                // Forward, and NullPointerException for a null string.
                return ActionType.valueOf(in.readString());
            }

            public ActionType[] newArray(int size) {
                return new ActionType[size];
            }
        };
    }

    private Identity id;
    private Contact sender;
    private Recipient[] recipients;
    private String subject;
    private String body;
    /**
     * The topic's title, and its key.
     */
    private String topicType;
    private String topicTypeKey;
    /**
     * Epoch milliseconds.
     */
    private long timestamp;
    private boolean systemNotification;
    /**
     * Only the ids of the attachments, not their content.
     */
    private Identity[] attachments;

    public Identity getId() {
        return id;
    }

    public Contact getSender() {
        return sender;
    }

    public Recipient[] getRecipients() {
        return recipients;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getTopicType() {
        return topicType;
    }

    public String getTopicTypeKey() {
        return topicTypeKey;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isSystemNotification() {
        return systemNotification;
    }

    public Identity[] getAttachments() {
        return attachments;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<SecureMessage> CREATOR = new Parcelable.Creator<SecureMessage>() {
        public SecureMessage createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), SecureMessage.class);
        }

        public SecureMessage[] newArray(int size) {
            return new SecureMessage[size];
        }
    };
}
