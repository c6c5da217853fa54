/*
 * The three photo albums. Each constant holds the value the API uses and a string resource for its
 * display label. The enum is Parcelable by its ordinal, so a constant survives being passed in an
 * Intent or Bundle.
 */
package com.welnotec.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import lt.telnolor.welnotec.R;

/**
 * The album a photo belongs to. The order is used as an index by the photo screens and the parcel
 * stores ordinal(), so constants must not be reordered.
 */
public enum PhotoType implements Parcelable {
    /**
     * The API value is used exactly as written here.
     */
    STANDARD("standart", R.string.photo_type_standard),
    OTHER("other", R.string.photo_type_other),
    PRIVATE("private", R.string.photo_type_private);

    /**
     * This private field is separate from Enum.name(): getName() returns the API value, while
     * name() still gives "STANDARD".
     */
    private final String name;
    private final int textResId;

    private PhotoType(String name, int textResId) {
        this.name = name;
        this.textResId = textResId;
    }

    /**
     * The value the API uses for this album, the same as its key in the profile photo lists.
     */
    public String getName() {
        return name;
    }

    public CharSequence getTranslatedText(Context context) {
        // getText keeps any styling in the string resource, which getString would drop.
        return context.getText(textResId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<PhotoType> CREATOR = new Parcelable.Creator<PhotoType>() {
        @Override
        public PhotoType createFromParcel(Parcel source) {
            // The stored ordinal indexes values(); an ordinal outside the current constants throws
            // ArrayIndexOutOfBoundsException.
            return PhotoType.values()[source.readInt()];
        }

        @Override
        public PhotoType[] newArray(int size) {
            return new PhotoType[size];
        }
    };
}
