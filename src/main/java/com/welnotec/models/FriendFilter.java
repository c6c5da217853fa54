/*
 * Friend search criteria: a user-chosen Filter plus age Bounds, both Gson-mapped and both
 * Parcelable. Each nested type owns its own parcel layout, and the outer class writes and reads
 * them as nested Parcelables in the same filter-then-bounds order. clone gives a copy whose nested
 * objects are separate, so editing a cloned filter leaves the original untouched.
 */
package com.welnotec.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FriendFilter implements Parcelable, Cloneable {
    /**
     * Either part may be null; the parcel round trip and clone both keep a null as null.
     */
    public Filter filter;
    public Bounds bounds;

    public FriendFilter() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(filter, 0);
        dest.writeParcelable(bounds, 0);
    }

    /**
     * Copies the nested objects as well as the outer one, so the clone shares no mutable Filter or
     * Bounds with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        FriendFilter ff = (FriendFilter) super.clone();
        ff.filter = filter != null ? (Filter) filter.clone() : null;
        ff.bounds = bounds != null ? (Bounds) bounds.clone() : null;
        return ff;
    }

    /**
     * Selected search values. All its fields are primitives, strings or an enum, so its shallow
     * clone is already a full copy.
     */
    public static class Filter implements Parcelable, Cloneable {
        @SerializedName("age_from") public int ageFrom;
        @SerializedName("age_to") public int ageTo;
        @SerializedName("country") public String countryCode;
        @SerializedName("country_name") public String countryName;
        @SerializedName("city_id") public int cityId;
        @SerializedName("city_name") public String cityName;
        public Gender gender;

        public Filter() {
        }

        /**
         * Gender is read first because writeToParcel writes it first; the rest follow in field
         * order.
         */
        public Filter(Parcel in) {
            gender = in.readParcelable(Gender.class.getClassLoader());
            ageFrom = in.readInt();
            ageTo = in.readInt();
            countryCode = in.readString();
            countryName = in.readString();
            cityId = in.readInt();
            cityName = in.readString();
        }

        /**
         * Always builds a Country, even when both name and code are null.
         */
        public Country getCountry() {
            return new Country(countryName, countryCode);
        }

        public City getCity() {
            // Any id of 0 or above yields a City, including the default 0 of a filter that never
            // had a city set. Only a negative id means no city.
            return cityId >=0 ? new City(cityId, cityName, null) : null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(gender, 0);
            dest.writeInt(ageFrom);
            dest.writeInt(ageTo);
            dest.writeString(countryCode);
            dest.writeString(countryName);
            dest.writeInt(cityId);
            dest.writeString(cityName);
        }

        public static Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {
            @Override
            public Filter createFromParcel(Parcel source) {
                return new Filter(source);
            }

            @Override
            public Filter[] newArray(int size) {
                return new Filter[size];
            }
        };

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * Age limits sent alongside the filter, holding two ints only.
     */
    public static class Bounds implements Parcelable, Cloneable {
        @SerializedName("age_min") public int ageMin;
        @SerializedName("age_max") public int ageMax;

        public Bounds() {
        }

        public Bounds(Parcel in) {
            ageMin = in.readInt();
            ageMax = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ageMin);
            dest.writeInt(ageMax);
        }

        public static Parcelable.Creator<Bounds> CREATOR = new Parcelable.Creator<Bounds>() {
            @Override
            public Bounds createFromParcel(Parcel source) {
                return new Bounds(source);
            }

            @Override
            public Bounds[] newArray(int size) {
                return new Bounds[size];
            }
        };

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }

    /**
     * A null filter or bounds written by writeParcelable reads back as null here.
     */
    public FriendFilter(Parcel in) {
        filter = in.readParcelable(Filter.class.getClassLoader());
        bounds = in.readParcelable(Bounds.class.getClassLoader());
    }

    public static Parcelable.Creator<FriendFilter>CREATOR = new Parcelable.Creator<FriendFilter>() {
        @Override
        public FriendFilter createFromParcel(Parcel source) {
            return new FriendFilter(source);
        }

        @Override
        public FriendFilter[] newArray(int size) {
            return new FriendFilter[size];
        }
    };
}
