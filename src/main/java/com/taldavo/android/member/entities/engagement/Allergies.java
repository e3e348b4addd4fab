package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The allergies of a member's health history as the intake shows them, and whether the member changed any.
 */
public class Allergies extends HealthHistoryItems {

    public Allergies(ArrayList<HealthHistoryItem> allergies) {
        super(allergies);
    }

    public ArrayList<HealthHistoryItem> getAllergies() {
        return items;
    }

    public boolean hasModifiedAllergies() {
        return hasModifiedItems();
    }

    public static final Parcelable.Creator<Allergies> CREATOR = new Parcelable.Creator<Allergies>() {
        public Allergies createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Allergies.class);
        }

        public Allergies[] newArray(int size) {
            return new Allergies[size];
        }
    };
}
