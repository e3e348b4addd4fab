/*
 * Holds one medication's identity and a name that can be changed. It crosses Android components as
 * one Gson JSON string, written whole by writeToParcel and parsed whole by CREATOR.
 */
package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.google.gson.Gson;

/**
 * A medication that a member takes. Parcelled as one Gson string.
 */
public class Medication implements Parcelable {
    private Identity id;
    private String name;

    public Identity getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Only the name can change after parsing. The id stays what the JSON gave, so a medication
     * made with new has a null id.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<Medication> CREATOR = new Parcelable.Creator<Medication>() {
        public Medication createFromParcel(Parcel in) {
            // Parses the single string written by writeToParcel, so id and name come back as they
            // were, null ones included.
            return new Gson().fromJson(in.readString(), Medication.class);
        }

        public Medication[] newArray(int size) {
            return new Medication[size];
        }
    };
}
