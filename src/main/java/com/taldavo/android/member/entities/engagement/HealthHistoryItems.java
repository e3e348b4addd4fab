package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Items of a member's health history as the intake shows them, and whether the member changed any.
 * Parcelled as one Gson string.
 */
abstract class HealthHistoryItems implements Parcelable {
    protected ArrayList<HealthHistoryItem> items;
    /**
     * Whether each item was current when this was made.
     */
    private boolean[] originallyCurrent;

    HealthHistoryItems(ArrayList<HealthHistoryItem> items) {
        this.items = items == null ? new ArrayList<HealthHistoryItem>() : items;
        originallyCurrent = new boolean[this.items.size()];
        for (int i = 0; i < originallyCurrent.length; i++) {
            originallyCurrent[i] = this.items.get(i).isCurrent();
        }
    }

    boolean hasModifiedItems() {
        for (int i = 0; i < originallyCurrent.length; i++) {
            if (items.get(i).isCurrent() != originallyCurrent[i]) {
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
}
