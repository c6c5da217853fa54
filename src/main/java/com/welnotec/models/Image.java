/*
 * Photo with server URLs in several sizes, a rating and an optional local file. It picks a URL for
 * a wanted width or the largest available, and travels between components as a Parcelable. The
 * parcel layout is the field order, read back in the same order.
 */
package com.welnotec.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welnotec.models.providers.ResponsiveImageProvider;
import com.welnotec.models.providers.ResponsiveThumbProvider;
import com.google.gson.annotations.SerializedName;

public class Image implements Parcelable, ResponsiveImageProvider {
    public int id;
    public String source;
    public String medium;
    public String thumb;
    public String thumb2;
    public String thumb_0;
    public String thumb_1;
    public String thumb_2;
    @SerializedName("my_rate") public byte myRate;
    /**
     * Set when the image is a local pick rather than a server photo.
     */
    public Uri localFile;

    public Image() {
    }

    public Image(String url) {
        this.source = url;
    }

    public Image(Uri localFile) {
        this.localFile = localFile;
    }

    /**
     * Order must match writeToParcel field for field.
     */
    public Image(Parcel src) {
        id = src.readInt();
        source = src.readString();
        medium = src.readString();
        thumb = src.readString();
        thumb2 = src.readString();
        thumb_0 = src.readString();
        thumb_1 = src.readString();
        thumb_2 = src.readString();
        myRate = src.readByte();
        localFile = src.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(source);
        dest.writeString(medium);
        dest.writeString(thumb);
        dest.writeString(thumb2);
        dest.writeString(thumb_0);
        dest.writeString(thumb_1);
        dest.writeString(thumb_2);
        dest.writeByte(myRate);
        dest.writeParcelable(localFile, 0);
    }

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        public Image createFromParcel(Parcel src) {
            return new Image(src);
        }

        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    @Override
    public String getImage(int minWidth) {
        // Takes the smallest thumbnail whose limit covers minWidth and that is not empty,
        // otherwise source. For example, 350 with thumb_1 set gives thumb_1; with thumb_1 empty it
        // falls to thumb_0, since 350 is at most 640.
        return minWidth <= 300 && !TextUtils.isEmpty(thumb_2) ? thumb_2 : (minWidth <= 400 &&  !TextUtils.isEmpty(thumb_1) ? thumb_1 : (minWidth <= 640  && !TextUtils.isEmpty(thumb_0) ? thumb_0 : source));
    }

    public String getMaxSizeImage() {
        // Prefers source and then steps down through thumb_0, thumb_1 and thumb_2, skipping empty
        // ones; thumb_2 is returned even if empty.
        return !TextUtils.isEmpty(source) ? source : (!TextUtils.isEmpty(thumb_0) ? thumb_0 : (!TextUtils.isEmpty(thumb_1) ? thumb_1 : thumb_2));
    }

    public ResponsiveThumbProvider getResponsiveThumbProvider() {
        return new ResponsiveThumbProvider(thumb, thumb2);
    }
}
