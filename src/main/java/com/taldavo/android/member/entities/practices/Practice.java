/*
 * Holds a practice's id, name, Base64 logo and welcome message. It crosses Android components as
 * one JSON string: writeToParcel writes the Gson form of the whole object and CREATOR parses it
 * back into a new Practice.
 */
package com.taldavo.android.member.entities.practices;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.taldavo.android.member.entities.Identity;

/**
 * A practice: its name, Base64 logo and welcome message. Parcelled as one Gson string.
 */
public class Practice implements Parcelable {
    private Identity id;
    private String name;
    private String image;
    private String welcomeMessage;

    public Identity getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getWelcomeMessage() {
        return welcomeMessage;
    }

    @Override
    public String toString() {
        // Returns only the name, so an ArrayAdapter or spinner that shows items by toString lists
        // practices by name, and shows null when the JSON had no name.
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    public static final Parcelable.Creator<Practice> CREATOR = new Parcelable.Creator<Practice>() {
        public Practice createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Practice.class);
        }

        public Practice[] newArray(int size) {
            return new Practice[size];
        }
    };
}
