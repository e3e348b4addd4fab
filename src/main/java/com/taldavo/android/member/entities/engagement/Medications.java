/*
 * Wraps a list of medications and passes it between Android components as one Gson JSON string.
 * The list and each medication in it are written and read as plain JSON, not through Medication's
 * own parcel code.
 */
package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.List;

/**
 * The medications that a medication search found. Parcelled as one Gson string.
 */
public class Medications implements Parcelable {
    private List<Medication> items;

    /**
     * Returns the stored list itself, or null if the JSON had no items field.
     */
    public List<Medication> getItems() {
        return items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<Medications> CREATOR = new Parcelable.Creator<Medications>() {
        public Medications createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Medications.class);
        }

        public Medications[] newArray(int size) {
            return new Medications[size];
        }
    };
}
