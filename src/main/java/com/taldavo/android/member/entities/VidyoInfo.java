/*
 * Gives the video host and the credentials for joining a room. getEncodedUsernamePassword builds
 * the Basic Authorization value from the credentials. The object is parcelled as one JSON string,
 * password included.
 */
package com.taldavo.android.member.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.gson.Gson;

/**
 * Where and as whom the member joins the video room. Parcelled as one Gson string.
 */
public class VidyoInfo implements Parcelable {
    private String vidyoHost;
    private String vidyoUsername;
    private String vidyoPassword;

    public String getVidyoHost() {
        return vidyoHost;
    }

    public String getVidyoUsername() {
        return vidyoUsername;
    }

    public String getVidyoPassword() {
        return vidyoPassword;
    }

    /**
     * The Base64 of "username:password", for a Basic Authorization header.
     */
    public String getEncodedUsernamePassword() {
        // Joins username and password with a colon and encodes the bytes as Base64 without line
        // breaks. For example, u and p give u:p, which encodes as dTpw. A null field is joined as
        // the text null.
        return Base64.encodeToString((vidyoUsername + ":" + vidyoPassword).getBytes(), Base64.NO_WRAP);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All three fields, the password too, go into the one string that createFromParcel reads
        // back.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<VidyoInfo> CREATOR = new Parcelable.Creator<VidyoInfo>() {
        public VidyoInfo createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), VidyoInfo.class);
        }

        public VidyoInfo[] newArray(int size) {
            return new VidyoInfo[size];
        }
    };
}
