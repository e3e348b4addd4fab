package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The allergies of a member's health history as the intake shows them, and whether the member changed any.
 * Parcelled as one Gson string.
 */
public class Allergies implements Parcelable {
    private ArrayList<HealthHistoryItem> allergies;
    /**
     * Whether each item was current when this was made.
     */
    private boolean[] originallyCurrent;

    public Allergies(ArrayList<HealthHistoryItem> allergies) {
        this.allergies = allergies == null ? new ArrayList<HealthHistoryItem>() : allergies;
        originallyCurrent = new boolean[this.allergies.size()];
        for (int i = 0; i < originallyCurrent.length; i++) {
            originallyCurrent[i] = this.allergies.get(i).isCurrent();
        }
    }

    public ArrayList<HealthHistoryItem> getAllergies() {
        return allergies;
    }

    public boolean hasModifiedAllergies() {
        for (int i = 0; i < originallyCurrent.length; i++) {
            if (allergies.get(i).isCurrent() != originallyCurrent[i]) {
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

    public static final Parcelable.Creator<Allergies> CREATOR = new Parcelable.Creator<Allergies>() {
        public Allergies createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Allergies.class);
        }

        public Allergies[] newArray(int size) {
            return new Allergies[size];
        }
    };
}
