/*
 * Holds a member's vital signs as boxed numbers so that each one can be absent, with a getter and
 * setter for each value. It passes between Android components as one Gson JSON string, written by
 * writeToParcel and parsed by CREATOR.
 */
package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * A member's vitals; a value not given is null. Parcelled as one Gson string.
 */
public class Vitals implements Parcelable {
    /**
     * Boxed Double and Integer rather than primitives, so an unset value stays null instead of
     * becoming zero. Gson omits null fields when writing and leaves them null when reading.
     */
    private Double weight;
    /**
     * Height is kept as two separate numbers, feet and inches; nothing in this class combines them
     * or limits the range of inches.
     */
    private Integer heightFeet;
    private Integer heightInches;
    private Double temperature;
    /**
     * The two blood-pressure readings are set independently, so one may be null while the other
     * has a value.
     */
    private Integer systolic;
    private Integer diastolic;
    private Integer heartRate;

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Integer getHeightFeet() {
        return heightFeet;
    }

    public void setHeightFeet(Integer heightFeet) {
        this.heightFeet = heightFeet;
    }

    public Integer getHeightInches() {
        return heightInches;
    }

    public void setHeightInches(Integer heightInches) {
        this.heightInches = heightInches;
    }

    public Double getTemperature() {
        return temperature;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    public Integer getSystolic() {
        return systolic;
    }

    public void setSystolic(Integer systolic) {
        this.systolic = systolic;
    }

    public Integer getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(Integer diastolic) {
        this.diastolic = diastolic;
    }

    public Integer getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(Integer heartRate) {
        this.heartRate = heartRate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<Vitals> CREATOR = new Parcelable.Creator<Vitals>() {
        public Vitals createFromParcel(Parcel in) {
            // Fields missing from the JSON come back as null. For example, a Vitals sent with only
            // weight set returns with weight alone and every other value null.
            return new Gson().fromJson(in.readString(), Vitals.class);
        }

        public Vitals[] newArray(int size) {
            return new Vitals[size];
        }
    };
}
