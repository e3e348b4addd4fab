/*
 * Holds a member's health summary, read-only after parsing, using the same item, medication and
 * vitals types as EngagementResource's health-history fields. It crosses Android components as one
 * Gson string written by writeToParcel and parsed by CREATOR.
 */
package com.taldavo.android.member.entities.healthSummary;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.engagement.HealthHistoryItem;
import com.taldavo.android.member.entities.engagement.Medication;
import com.taldavo.android.member.entities.engagement.Vitals;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * A member's health summary: conditions, allergies, medications and vitals. Parcelled as one Gson string.
 */
public class HealthSummaryResponse implements Parcelable {
    /**
     * Each list is null, not empty, when the JSON lacks it, so a caller iterating one must check
     * for null first.
     */
    private ArrayList<HealthHistoryItem> conditions;
    private ArrayList<HealthHistoryItem> allergies;
    private ArrayList<Medication> medications;
    private Vitals vitals;

    /**
     * Returns the stored list itself, so changing an item's current flag changes this summary as
     * well.
     */
    public ArrayList<HealthHistoryItem> getConditions() {
        return conditions;
    }

    public ArrayList<HealthHistoryItem> getAllergies() {
        return allergies;
    }

    public ArrayList<Medication> getMedications() {
        return medications;
    }

    public Vitals getVitals() {
        return vitals;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested vitals and medications are written into this same JSON, not through their own
        // writeToParcel.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<HealthSummaryResponse> CREATOR = new Parcelable.Creator<HealthSummaryResponse>() {
        public HealthSummaryResponse createFromParcel(Parcel in) {
            // Reads exactly the one string written by writeToParcel; any field absent from it
            // comes back null.
            return new Gson().fromJson(in.readString(), HealthSummaryResponse.class);
        }

        public HealthSummaryResponse[] newArray(int size) {
            return new HealthSummaryResponse[size];
        }
    };
}
