/*
 * Holds the three ids of a server entity. The encrypted id is the one put into REST paths, for
 * example by ReadMessageActivity. The object is parcelled as one JSON string: writeToParcel
 * serializes it and CREATOR parses it back into a new instance.
 */
package com.taldavo.android.member.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * The ids of a server entity: the encrypted id used in REST paths, the persistent id and the marketing id.
 * Parcelled as one Gson string.
 */
public class Identity implements Parcelable {
    private String encryptedId;
    private String persistentId;
    private String marketingId;

    public String getEncryptedId() {
        return encryptedId;
    }

    public void setEncryptedId(String encryptedId) {
        this.encryptedId = encryptedId;
    }

    public String getPersistentId() {
        return persistentId;
    }

    public void setPersistentId(String persistentId) {
        this.persistentId = persistentId;
    }

    /**
     * There is no setter, so the marketing id comes only from parsed JSON.
     */
    public String getMarketingId() {
        return marketingId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One string is written, so it matches the single readString in CREATOR.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<Identity> CREATOR = new Parcelable.Creator<Identity>() {
        public Identity createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Identity.class);
        }

        public Identity[] newArray(int size) {
            return new Identity[size];
        }
    };
}
