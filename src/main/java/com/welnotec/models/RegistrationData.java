/*
 * Holds what the registration and profile forms collect and turns birthday and gender into the
 * strings the API expects. Screens can pass it between each other as a Parcelable, or copy it with
 * clone so that edits do not reach the original. The Parcel constructor must read the fields in
 * exactly the order writeToParcel writes them. A new field has to be added at the same position in
 * both, or every field after it is read wrongly.
 */
package com.welnotec.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.welnotec.main.Constants;

import java.util.Calendar;
import java.util.Locale;

/**
 * What the registration and profile forms collect. cityId 0 means no city.
 */
public class RegistrationData implements Parcelable, Cloneable {
    public String nick;
    public String email;
    public String password;
    public String countryCode;
    public String fbToken;
    /**
     * Null until the user picks a date; getBirthdayForApi, clone and the parcel code all accept
     * null.
     */
    public Calendar birthday;
    public Gender gender;
    public int cityId;

    public RegistrationData() {
    }

    /**
     * The birthday as the API expects it (yyyy-MM-dd), or null when unset.
     */
    public String getBirthdayForApi() {
        return birthday == null ? null : Constants.dateFormatAPI.format(birthday.getTime());
    }

    /**
     * The gender as the API expects it ("male"/"female"), or null when unset.
     */
    public String getGenderForApi() {
        return gender == null ? null : gender.name().toLowerCase(Locale.US);
    }

    /**
     * A copy that can be changed without touching this one; the birthday is copied too.
     */
    @Override
    public RegistrationData clone() {
        try {
            // super.clone copies every field by reference. The Calendar is the one field here that
            // can be changed in place, so it gets its own copy below; the String fields cannot be
            // changed, so sharing them does not link the two objects.
            RegistrationData copy = (RegistrationData) super.clone();
            if (birthday != null) {
                copy.birthday = (Calendar) birthday.clone();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot be reached while the class implements Cloneable; the AssertionError makes it
            // loud if that is ever removed.
            throw new AssertionError(e);
        }
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    public RegistrationData(Parcel in) {
        nick = in.readString();
        email = in.readString();
        password = in.readString();
        countryCode = in.readString();
        fbToken = in.readString();
        // A Calendar is Serializable, so it travels through writeSerializable and
        // readSerializable; a null birthday comes back as null.
        birthday = (Calendar) in.readSerializable();
        // Passing Gender's class loader lets the framework find the Gender class while
        // unmarshalling.
        gender = in.readParcelable(Gender.class.getClassLoader());
        cityId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nick);
        dest.writeString(email);
        dest.writeString(password);
        dest.writeString(countryCode);
        dest.writeString(fbToken);
        dest.writeSerializable(birthday);
        dest.writeParcelable(gender, 0);
        dest.writeInt(cityId);
    }

    public static final Parcelable.Creator<RegistrationData> CREATOR = new Parcelable.Creator<RegistrationData>() {
        @Override
        public RegistrationData createFromParcel(Parcel source) {
            return new RegistrationData(source);
        }

        @Override
        public RegistrationData[] newArray(int size) {
            return new RegistrationData[size];
        }
    };
}
