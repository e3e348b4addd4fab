package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The conditions of a member's health history as the intake shows them, and whether the member changed any.
 * Parcelled as one Gson string.
 */
public class Conditions implements Parcelable {
    private ArrayList<HealthHistoryItem> conditions;
    /**
     * Whether each item was current when this was made.
     */
    private boolean[] originallyCurrent;

    public Conditions(ArrayList<HealthHistoryItem> conditions) {
        this.conditions = conditions == null ? new ArrayList<HealthHistoryItem>() : conditions;
        originallyCurrent = new boolean[this.conditions.size()];
        for (int i = 0; i < originallyCurrent.length; i++) {
            originallyCurrent[i] = this.conditions.get(i).isCurrent();
        }
    }

    public ArrayList<HealthHistoryItem> getConditions() {
        return conditions;
    }

    public boolean hasModifiedConditions() {
        for (int i = 0; i < originallyCurrent.length; i++) {
            if (conditions.get(i).isCurrent() != originallyCurrent[i]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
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
