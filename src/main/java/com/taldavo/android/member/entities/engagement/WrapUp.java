package com.taldavo.android.member.entities.engagement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * The wrap-up of a finished visit. Parcelled as one Gson string.
 */
public class WrapUp implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<WrapUp> CREATOR = new Parcelable.Creator<WrapUp>() {
        public WrapUp createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), WrapUp.class);
        }

        public WrapUp[] newArray(int size) {
            return new WrapUp[size];
        }
    };
}
