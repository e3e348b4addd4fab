/*
 * Describes a scheduled appointment: engagement id, provider, patient, practice phone number and
 * start timestamp. It is passed as one JSON string, with the nested Identity, Provider and
 * Dependent inside it. writeToParcel writes that string and CREATOR parses it back into a new
 * instance. There are no setters, so the values come only from parsed JSON.
 */
package com.taldavo.android.member.entities.appointment;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.member.Dependent;
import com.taldavo.android.member.entities.providers.Provider;
import com.google.gson.Gson;

/**
 * A scheduled appointment: the engagement, its provider and patient. Parcelled as one Gson string.
 */
public class Appointment implements Parcelable {
    private Identity engagementId;
    private Provider provider;
    private Dependent dependent;
    private String practicePhoneNumber;
    /**
     * A primitive long, so it is 0 when the JSON does not contain it.
     */
    private long scheduledStartTimestamp;

    public Identity getEngagementId() {
        return engagementId;
    }

    public Provider getProvider() {
        return provider;
    }

    public Dependent getDependent() {
        return dependent;
    }

    public String getPracticePhoneNumber() {
        return practicePhoneNumber;
    }

    public long getScheduledStartTimestamp() {
        return scheduledStartTimestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One string is written, so it matches the single readString in createFromParcel.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {
        public Appointment createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Appointment.class);
        }

        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };
}
