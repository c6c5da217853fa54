/*
 * Per-field error messages for a profile edit, extending RestError with one string for each form
 * field plus a catch-all.
 */
package com.welnotec.models;

import android.text.TextUtils;

import com.welnotec.rest.RestError;
import com.google.gson.annotations.SerializedName;

public class EditProfileError extends RestError {
    public String birthday;
    public String gender;
    public String nick;
    @SerializedName("city_id") public String cityId;
    public String other;

    /**
     * True only when all five messages are null or empty. TextUtils.isEmpty treats both alike, so
     * a response holding only empty strings still counts as no error.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(birthday) && TextUtils.isEmpty(gender) && TextUtils.isEmpty(nick)
                && TextUtils.isEmpty(cityId) && TextUtils.isEmpty(other);
    }

    @Override
    public String toString() {
        return "EditProfileError{" +
                "birthday='" + birthday + '\'' +
                ", gender='" + gender + '\'' +
                ", nick='" + nick + '\'' +
                ", cityId='" + cityId + '\'' +
                ", other='" + other + '\'' +
                '}';
    }
}
