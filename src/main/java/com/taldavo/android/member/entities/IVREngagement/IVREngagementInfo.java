/*
 * Describes a phone engagement: its id, the provider and the phone number. The object travels
 * between components as a single JSON string. writeToParcel turns the whole object, nested
 * provider included, into that string, and CREATOR parses it back.
 */
package com.taldavo.android.member.entities.IVREngagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.providers.Provider;
import com.google.gson.Gson;

/**
 * A phone (IVR) engagement: the provider who calls the member back, and the number called. Parcelled as one Gson string.
 */
public class IVREngagementInfo implements Parcelable {
    private Identity engagementId;
    private Provider provider;
    private String phoneNumber;

    public Identity getEngagementId() {
        return engagementId;
    }

    public Provider getProvider() {
        return provider;
    }

    /**
     * This is the only setter, so the id and the phone number change only when the whole object is
     * parsed.
     */
    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Gson skips static fields by default, so CREATOR is not written. Writing exactly one
        // string keeps this method in step with the single readString in CREATOR.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<IVREngagementInfo> CREATOR = new Parcelable.Creator<IVREngagementInfo>() {
        public IVREngagementInfo createFromParcel(Parcel in) {
            // The result is a new object built from the string, not the instance that was written.
            return new Gson().fromJson(in.readString(), IVREngagementInfo.class);
        }

        public IVREngagementInfo[] newArray(int size) {
            return new IVREngagementInfo[size];
        }
    };
}
