/*
 * Parcelable holder for one analytics event (category, action, label and an optional value), so
 * the event can travel in an Intent. The Parcel constructor reads fields in the exact order
 * writeToParcel writes them, and CREATOR uses that constructor.
 */
package com.welnotec.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An analytics event carried in a notification's intent and sent when the notification is opened.
 * A null value is sent as 0.
 */
public class AnalyticsEvent implements Parcelable {
    public String category;
    public String action;
    public String label;
    /**
     * Boxed so an event can carry no value.
     */
    public Long value;

    public AnalyticsEvent(String category, String action, String label) {
        this.category = category;
        this.action = action;
        this.label = label;
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    public AnalyticsEvent(Parcel in) {
        category = in.readString();
        action = in.readString();
        label = in.readString();
        // readValue pairs with writeValue, which writes a type tag first, so a null value comes
        // back as null.
        value = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(category);
        dest.writeString(action);
        dest.writeString(label);
        // Must stay last, matching the read order in the Parcel constructor.
        dest.writeValue(value);
    }

    public static final Parcelable.Creator<AnalyticsEvent> CREATOR = new Parcelable.Creator<AnalyticsEvent>() {
        @Override
        public AnalyticsEvent createFromParcel(Parcel source) {
            return new AnalyticsEvent(source);
        }

        @Override
        public AnalyticsEvent[] newArray(int size) {
            return new AnalyticsEvent[size];
        }
    };
}
