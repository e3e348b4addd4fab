/*
 * Holds a member's health plan subscription. It moves between activities as one JSON string that
 * includes the nested HealthPlan. writeToParcel writes that string and CREATOR parses it back into
 * a new instance. Each field has a getter and a setter, so the screens that edit the subscription
 * change it one field at a time.
 */
package com.taldavo.android.member.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import com.taldavo.android.member.entities.enrollment.HealthPlan;

/**
 * A member's health plan subscription. Parcelled as one Gson string.
 */
public class Subscription implements Parcelable {
    private HealthPlan healthPlan;
    private String subscriberId;
    private String suffix;
    private String subscriberFirstName;
    private String subscriberLastName;
    /**
     * ISO yyyy-MM-dd.
     */
    private String subscriberDateOfBirth;
    /**
     * The boxed types let a missing value stay null, apart from 0 or false. If Gson finds no field
     * in the JSON, it leaves them null.
     */
    private Integer subscriberRelationship;
    private Boolean primarySubscriber;

    public HealthPlan getHealthPlan() {
        return healthPlan;
    }

    public void setHealthPlan(HealthPlan healthPlan) {
        this.healthPlan = healthPlan;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getSubscriberFirstName() {
        return subscriberFirstName;
    }

    public void setSubscriberFirstName(String subscriberFirstName) {
        this.subscriberFirstName = subscriberFirstName;
    }

    public String getSubscriberLastName() {
        return subscriberLastName;
    }

    public void setSubscriberLastName(String subscriberLastName) {
        this.subscriberLastName = subscriberLastName;
    }

    public String getSubscriberDateOfBirth() {
        return subscriberDateOfBirth;
    }

    public void setSubscriberDateOfBirth(String subscriberDateOfBirth) {
        this.subscriberDateOfBirth = subscriberDateOfBirth;
    }

    public Integer getSubscriberRelationship() {
        return subscriberRelationship;
    }

    public void setSubscriberRelationship(Integer subscriberRelationship) {
        this.subscriberRelationship = subscriberRelationship;
    }

    /**
     * Returns a Boolean that may be null. Unboxing it, for example in an if, throws a
     * NullPointerException when no value was set.
     */
    public Boolean isPrimarySubscriber() {
        return primarySubscriber;
    }

    public void setPrimarySubscriber(Boolean primarySubscriber) {
        this.primarySubscriber = primarySubscriber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested HealthPlan is serialized into the same string.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {
        public Subscription createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Subscription.class);
        }

        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };
}
