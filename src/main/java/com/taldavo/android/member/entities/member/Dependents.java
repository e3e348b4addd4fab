/*
 * Groups a primary member's dependent data: one Dependent held separately, the list of existing
 * dependents and a flag for whether more may be added. It is parcelled as a single JSON string
 * through Gson.
 */
package com.taldavo.android.member.entities.member;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Dependent Info for the primary member.
 *
 */
public class Dependents implements Parcelable {

    private Dependent member;

    private List<Dependent> existing = new ArrayList<>();

    private boolean canAddDependents;

    public Dependent getMember() {
        return member;
    }
    public void setMember(Dependent member) {
        this.member = member;
    }

    public List<Dependent> getExisting() {
        return existing;
    }
    public void setExisting(List<Dependent> existing) {
        this.existing = existing;
    }

    public boolean isCanAddDependents() {
        return canAddDependents;
    }

    public void setCanAddDependents(boolean canAddDependents) {
        this.canAddDependents = canAddDependents;
    }

    /**
     * Guards against a null list, for example after setExisting(null), and returns 0 instead of
     * throwing.
     */
    public int getNumberOfExistingDependents() {
        int cnt = 0;
        if (existing != null)
            cnt = existing.size();
        return cnt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The default Gson omits nulls, so a null existing list is read back as the initializer's
        // empty list. A null member stays null.
        Gson gson = new Gson();
        dest.writeString(gson.toJson(this));
    }

    public static final Parcelable.Creator<Dependents> CREATOR = new Parcelable.Creator<Dependents>() {
        public Dependents createFromParcel(Parcel in) {
            Gson gson = new Gson();
            return gson.fromJson(in.readString(), Dependents.class);
        }

        public Dependents[] newArray(int size) {
            return new Dependents[size];
        }
    };
}
