/*
 * Holds a provider as the server lists it: name, specialty, mobile availability, Base64 photo and
 * prescribing flags. It passes between Android components as one Gson JSON string, written whole
 * by writeToParcel and parsed back by CREATOR. Nested Specialty and MobileAvailability values
 * therefore travel inside that string rather than as parcels of their own.
 */
package com.taldavo.android.member.entities.providers;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.taldavo.android.member.entities.Identity;
import com.taldavo.android.member.entities.Specialty;

/**
 * A provider, as listed for a practice. Parcelled as one Gson string.
 */
public class Provider implements Parcelable {
    private Identity id;
    private String firstName;
    private String lastName;
    private Specialty specialty;
    private MobileAvailability mobileAvailability;
    /**
     * Base64.
     */
    private String providerImage;
    private boolean canPrescribe;
    private boolean ignoresFormularySetting;

    public Identity getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String fullName() {
        // Joins the two names with one space and trims nothing. A missing part shows as the word
        // null, so a provider with only the last name Smith gives "null Smith".
        return firstName + " " + lastName;
    }

    public Specialty getSpecialty() {
        return specialty;
    }

    public MobileAvailability getMobileAvailability() {
        return mobileAvailability;
    }

    public String getProviderImage() {
        return providerImage;
    }

    public boolean isCanPrescribe() {
        return canPrescribe;
    }

    public boolean isIgnoresFormularySetting() {
        return ignoresFormularySetting;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<Provider> CREATOR = new Parcelable.Creator<Provider>() {
        public Provider createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Provider.class);
        }

        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };
}
