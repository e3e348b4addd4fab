/*
 * Holds one pharmacy as Gson reads it from JSON, with its address, contact details, distance and
 * map position. writeToParcel turns the whole object into a JSON string and CREATOR parses that
 * same string back into a new Pharmacy, so the fields themselves define the parcel format.
 * Equality and the hash code both rest only on the encrypted id, so a list can find a pharmacy
 * again after it came back from a parcel as a new object.
 */
package com.taldavo.android.member.entities.pharmacies;

import android.os.Parcel;
import android.os.Parcelable;

import com.taldavo.android.member.entities.Identity;
import com.google.gson.Gson;

/**
 * A pharmacy that a member can choose for prescriptions. Parcelled as one Gson string.
 */
public class Pharmacy implements Parcelable {
    private Identity id;
    private String name;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zipCode;
    private String phone;
    private String fax;
    private String email;
    private String specialitiesToDisplaystr;
    private boolean mailOrder;
    private float distance;
    private double latitude;
    private double longitude;
    /**
     * Has a setter but no getter here, yet Gson still writes it into the JSON, so a selection made
     * on one screen survives the trip through a parcel.
     */
    private boolean selected;

    public Identity getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getPhone() {
        return phone;
    }

    public String getFax() {
        return fax;
    }

    public String getEmail() {
        return email;
    }

    public String getSpecialitiesToDisplaystr() {
        return specialitiesToDisplaystr;
    }

    public boolean isMailOrder() {
        return mailOrder;
    }

    public float getDistance() {
        return distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Two pharmacies are the same when their ids are.
     */
    @Override
    public boolean equals(Object other) {
        // False when either id is null, so a pharmacy without an id equals no pharmacy, itself
        // included.
        return other instanceof Pharmacy && id != null && ((Pharmacy) other).id != null
                && id.getEncryptedId().equals(((Pharmacy) other).id.getEncryptedId());
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal encrypted ids give equal hashes, and every pharmacy without an
        // id hashes to 0.
        return id == null ? 0 : id.getEncryptedId().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<Pharmacy> CREATOR = new Parcelable.Creator<Pharmacy>() {
        public Pharmacy createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Pharmacy.class);
        }

        public Pharmacy[] newArray(int size) {
            return new Pharmacy[size];
        }
    };
}
