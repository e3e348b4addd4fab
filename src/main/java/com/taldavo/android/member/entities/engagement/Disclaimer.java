/*
 * Holds a privacy disclaimer's identity, title and text, none of which can change after it is
 * built. It passes between Android components as a single JSON string. writeToParcel writes the
 * whole object through Gson and CREATOR reads that one string back, so both sides must agree on
 * exactly one string per disclaimer.
 */
package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.google.gson.Gson;

/**
 * A privacy disclaimer that a member accepts before a visit. Parcelled as one Gson string.
 */
public class Disclaimer implements Parcelable {
    private Identity id;
    private String title;
    private String text;

    public Identity getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Gson serialises every non-transient field by reflection, so a field added to the class
        // travels without any change here.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<Disclaimer> CREATOR = new Parcelable.Creator<Disclaimer>() {
        public Disclaimer createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Disclaimer.class);
        }

        public Disclaimer[] newArray(int size) {
            return new Disclaimer[size];
        }
    };
}
