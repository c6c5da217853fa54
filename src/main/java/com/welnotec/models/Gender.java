/*
 * Gender enum decoded by Gson from "male" and "female", carrying a pronoun and a string resource
 * for display. It travels through a Parcel as its ordinal, and getGenderByName turns free text
 * into a constant or null.
 */
package com.welnotec.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import lt.telnolor.welnotec.R;

public enum Gender implements  Parcelable{
    @SerializedName("male") MALE("he", R.string.male),
    @SerializedName("female") FEMALE("she", R.string.female);
    public final String pronoun;
    public final int textResId;

    private Gender(String pronoun, int textResId) {
        this.pronoun = pronoun;
        this.textResId = textResId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ordinal, so reordering the constants would change what existing parcels
        // decode to.
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<Gender> CREATOR = new Parcelable.Creator<Gender>() {
        @Override
        public Gender createFromParcel(Parcel source) {
            // An ordinal outside 0 to 1 throws ArrayIndexOutOfBoundsException.
            return Gender.values()[source.readInt()];
        }

        @Override
        public Gender[] newArray(int size) {
            return new Gender[size];
        }
    };

    /**
     * Case-insensitive: "Female" becomes "FEMALE" and gives FEMALE. Null or an unknown name such
     * as "other" returns null instead of throwing.
     */
    public static Gender getGenderByName(String name) {
        Gender gender = null;
        if (name != null) {
            try {
                gender = valueOf(name.toUpperCase());
            } catch (IllegalArgumentException e) {
                //skip
            }
        }
        return gender;
    }
}
