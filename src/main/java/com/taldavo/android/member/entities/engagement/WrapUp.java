/*
 * Holds the result of a finished visit as parsed from JSON, including the amounts and flags, the
 * arrays of prescriptions, diagnoses and follow-ups, and the text and link fields. No field has a
 * setter, so values change only by parsing. It crosses Android components as one Gson string,
 * written by writeToParcel and read back by CREATOR.
 */
package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.pharmacies.Pharmacy;
import com.taldavo.android.member.entities.providers.Provider;
import com.google.gson.Gson;

/**
 * The wrap-up of a finished visit: what it cost, the provider's notes, prescriptions, diagnoses, follow-ups, and the feedback question. Parcelled as one Gson string.
 */
public class WrapUp implements Parcelable {
    private String engType;
    /**
     * Amounts are plain doubles, so an amount missing from the JSON reads as 0.0 and looks the
     * same as a zero charge.
     */
    private double cost;
    private double extensionCopay;
    /**
     * Boolean flags absent from the JSON parse as false.
     */
    private boolean couponUsed;
    private boolean providerWaived;
    private Pharmacy pharmacy;
    /**
     * These arrays hold plain, non-Parcelable types that travel inside this object's JSON. Each
     * array is null when the JSON lacks it, and empty when the JSON gives an empty list.
     */
    private Prescription[] prescriptions;
    private String providerNotes;
    private Diagnose[] diagnoses;
    private AgendaItem[] followUps;
    private boolean feedbackShown;
    private String feedbackQuestion;
    private String[] feedbackResponses;
    private String sharingConvoTerms1;
    private String sharingConvoTerms2;
    private String healthSystemMoreInfo;
    private String healthSystemLinkText;
    private String healthSystemLinkURL;
    /**
     * Null unless the JSON names a provider. It is serialised through Gson along with the rest of
     * the object.
     */
    private Provider transferToProvider;

    public String getEngType() {
        return engType;
    }

    public double getCost() {
        return cost;
    }

    public double getExtensionCopay() {
        return extensionCopay;
    }

    public boolean isCouponUsed() {
        return couponUsed;
    }

    public boolean isProviderWaived() {
        return providerWaived;
    }

    public Pharmacy getPharmacy() {
        return pharmacy;
    }

    public Prescription[] getPrescriptions() {
        return prescriptions;
    }

    public String getProviderNotes() {
        return providerNotes;
    }

    public Diagnose[] getDiagnoses() {
        return diagnoses;
    }

    public AgendaItem[] getFollowUps() {
        return followUps;
    }

    public boolean isFeedbackShown() {
        return feedbackShown;
    }

    public String getFeedbackQuestion() {
        return feedbackQuestion;
    }

    public String[] getFeedbackResponses() {
        return feedbackResponses;
    }

    public String getSharingConvoTerms1() {
        return sharingConvoTerms1;
    }

    public String getSharingConvoTerms2() {
        return sharingConvoTerms2;
    }

    public String getHealthSystemMoreInfo() {
        return healthSystemMoreInfo;
    }

    public String getHealthSystemLinkText() {
        return healthSystemLinkText;
    }

    public String getHealthSystemLinkURL() {
        return healthSystemLinkURL;
    }

    public Provider getTransferToProvider() {
        return transferToProvider;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One string carries every field, arrays and nested pharmacy and provider included.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<WrapUp> CREATOR = new Parcelable.Creator<WrapUp>() {
        public WrapUp createFromParcel(Parcel in) {
            // Rebuilds the whole object from the single string written by writeToParcel, so nested
            // arrays and objects come back as fresh instances.
            return new Gson().fromJson(in.readString(), WrapUp.class);
        }

        public WrapUp[] newArray(int size) {
            return new WrapUp[size];
        }
    };
}
