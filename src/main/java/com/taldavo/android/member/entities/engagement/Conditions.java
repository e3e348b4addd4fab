package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The conditions of a member's health history as the intake shows them, and whether the member changed any.
 */
public class Conditions extends HealthHistoryItems {

    public Conditions(ArrayList<HealthHistoryItem> conditions) {
        super(conditions);
    }

    public ArrayList<HealthHistoryItem> getConditions() {
        return items;
    }

    public boolean hasModifiedConditions() {
        return hasModifiedItems();
    }

    public static final Parcelable.Creator<Conditions> CREATOR = new Parcelable.Creator<Conditions>() {
        public Conditions createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Conditions.class);
        }

        public Conditions[] newArray(int size) {
            return new Conditions[size];
        }
    };
}
