package com.taldavo.android.member.entities.member;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.taldavo.android.member.entities.Subscription;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Represents a Dependent.  Extends <code>Member</code> to share those attributes.<p>
 * 
 * For the member health plan information.  If getSubscription() returns `null`
 * then this dependent is using the primary subscriber's health plan.<p>
 *   
 */
public class Dependent extends Member implements Parcelable {

  private boolean canEditDependent;

  /**
   * A new dependent starts with its own empty Subscription rather than null, since null means
   * using the primary subscriber's health plan.
   */
  public Dependent() {
    super();
    // default to having the subscription object
    this.subscription = new Subscription();
  }

  /**
   * Unlike the no-arg constructor, this creates no Subscription, and editing is always turned off.
   */
  public Dependent(Member memberCopy) {
    super(memberCopy);
    this.canEditDependent = false;
  }

  public boolean isCanEditDependent() {
    return canEditDependent;
  }

  public void setCanEditDependent(boolean canEditDependent) {
    this.canEditDependent = canEditDependent;
  }

  /**
   * Returns the 'official' full name of the user
   *
   * @return full name
   */
  public String getFullName(boolean bIncludeMiddleInitial) {
    // "Jane", "Q", "Doe" gives "Jane Q. Doe". Without the flag, or with an empty initial, it gives
    // "Jane Doe".
    StringBuilder name = new StringBuilder();
    name.append(getFirstName());
    name.append(" ");
    if (bIncludeMiddleInitial && !TextUtils.isEmpty(getMiddleInitial())) {
      name.append(getMiddleInitial());
      name.append(". ");
    }
    name.append(getLastName());
    return name.toString();
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // Gson serializes the inherited Member fields too, so the parcel holds the complete member
    // state. Nulls are written, so a null subscription (the primary subscriber's plan) stays null
    // instead of becoming the no-arg constructor's empty one.
    Gson gson = new GsonBuilder().serializeNulls().create();
    dest.writeString(gson.toJson(this));
  }

  public static final Parcelable.Creator<Dependent> CREATOR = new Parcelable.Creator<Dependent>() {
    public Dependent createFromParcel(Parcel in) {
      Gson gson = new Gson();
      return gson.fromJson(in.readString(), Dependent.class);
    }

    public Dependent[] newArray(int size) {
      return new Dependent[size];
    }
  };
}
