/*
 * Another user's private-photo access as the API reports it: a Type and a Status, both named by
 * Gson from their lower-case JSON values. The object is passed through Parcels by writing each
 * enum's ordinal, with -1 marking null.
 */
package com.welnotec.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The current user's access to another user's private photos. type REQUEST means access can be
 * asked for; status says whether it is granted (ACTIVE), asked and pending (WAITING) or neither.
 */
public class PrivateAccess implements Parcelable {
    public Type type;
    public Status status;

    public PrivateAccess() {
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    public PrivateAccess(Parcel in) {
        int t = in.readInt();
        // -1 stands for null. For example, type REQUEST and a null status are written as 0 and -1
        // and read back the same way.
        type = t < 0 ? null : Type.values()[t];
        int s = in.readInt();
        status = s < 0 ? null : Status.values()[s];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ordinals are written, so reordering the constants changes what earlier parcels read back
        // as.
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeInt(status == null ? -1 : status.ordinal());
    }

    public static final Parcelable.Creator<PrivateAccess> CREATOR = new Parcelable.Creator<PrivateAccess>() {
        @Override
        public PrivateAccess createFromParcel(Parcel source) {
            return new PrivateAccess(source);
        }

        @Override
        public PrivateAccess[] newArray(int size) {
            return new PrivateAccess[size];
        }
    };

    public enum Type {
        @SerializedName("request") REQUEST
    }

    public enum Status {
        @SerializedName("active") ACTIVE,
        @SerializedName("waiting") WAITING,
        @SerializedName("none") NONE
    }
}
