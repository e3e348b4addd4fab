/*
 * Holds a legal entity's name and the notice it shows members. It is parcelled as a single JSON
 * string that Gson writes from every field and reads back into a new object.
 */
package com.taldavo.android.member.entities.provider.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * The legal entity behind a provider's practice, and its notice to members. Parcelled as one Gson string.
 */
public class LegalEntity implements Parcelable {
    private String name;
    private String notice;

    public String getName() {
        return name;
    }

    public String getNotice() {
        return notice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads back exactly this one string, and a new field reaches the other
        // side only because Gson includes it here.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<LegalEntity> CREATOR = new Parcelable.Creator<LegalEntity>() {
        public LegalEntity createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), LegalEntity.class);
        }

        public LegalEntity[] newArray(int size) {
            return new LegalEntity[size];
        }
    };
}
