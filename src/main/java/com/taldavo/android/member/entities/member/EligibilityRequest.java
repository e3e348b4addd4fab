/*
 * Holds the id of an eligibility check and whether it is for a dependent. It passes between
 * Android components as one Gson string written by writeToParcel and read by CREATOR.
 */
package com.taldavo.android.member.entities.member;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * An eligibility check that the server runs for a subscription. Parcelled as one Gson string.
 */
public class EligibilityRequest implements Parcelable {
    /**
     * Has no setter, so it arrives only from JSON.
     */
    private String eligibilityRequestId;
    /**
     * Set only through setForDependent and never read in this class, but writeToParcel includes it
     * in the JSON, so it survives parcelling.
     */
    private boolean forDependent;

    public String getEligibilityRequestId() {
        return eligibilityRequestId;
    }

    public void setForDependent(boolean forDependent) {
        this.forDependent = forDependent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<EligibilityRequest> CREATOR = new Parcelable.Creator<EligibilityRequest>() {
        public EligibilityRequest createFromParcel(Parcel in) {
            // Restores both fields, so a forDependent set to true before parcelling is true again
            // afterwards.
            return new Gson().fromJson(in.readString(), EligibilityRequest.class);
        }

        public EligibilityRequest[] newArray(int size) {
            return new EligibilityRequest[size];
        }
    };
}
