/*
 * Describes an on-demand specialty by its Identity and name. It is passed between activities as
 * one JSON string, which writeToParcel writes and CREATOR parses back.
 */
package com.taldavo.android.member.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * A specialty that can be seen on demand, through the matchmaker. Parcelled as one Gson string.
 */
public class OnDemandSpecialty implements Parcelable {
    /**
     * The nested Identity is serialized inside the same JSON string. It is not parcelled
     * separately.
     */
    private Identity id;
    private String name;

    public Identity getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes one string to match the one read in createFromParcel.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<OnDemandSpecialty> CREATOR = new Parcelable.Creator<OnDemandSpecialty>() {
        public OnDemandSpecialty createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), OnDemandSpecialty.class);
        }

        public OnDemandSpecialty[] newArray(int size) {
            return new OnDemandSpecialty[size];
        }
    };
}
