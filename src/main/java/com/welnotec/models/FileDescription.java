/*
 * Parcelable handle to a file identified by a Uri, with name and MIME type given up front or
 * derived lazily from the Uri path. Equality and hashing use only the Uri, so two descriptions of
 * one file match whatever names they carry.
 */
package com.welnotec.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

public class FileDescription implements Parcelable {

    /**
     * May stay null until a getter fills it in through generateNameAndMimeType.
     */
    private String mimeType;
    private String name;
    public final Uri uri;

    public FileDescription(Uri uri) {
        this.uri = uri;
    }

    public FileDescription(String name, String mimeType, Uri uri) {
        this.name = name;
        this.mimeType = mimeType;
        this.uri = uri;
    }



    /**
     * Reads in the order writeToParcel writes: mime type, name, then the Uri.
     */
    public FileDescription(Parcel in) {
        mimeType = in.readString();
        name = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mimeType);
        dest.writeString(name);
        dest.writeParcelable(uri, 0);
    }

    /**
     * A null name triggers derivation, which also replaces any mime type passed to the
     * constructor.
     */
    public String getName() {
        if(name == null) {
            generateNameAndMimeType();
        }
        return name;
    }

    public String getMimeType() {
        if(mimeType == null){
            generateNameAndMimeType();
        }
        return mimeType;
    }

    /**
     * For a path "/files/photo.jpg", the extension is "jpg", the MIME type comes from MimeTypeMap,
     * and the name is "photo.jpg". An unknown extension leaves mimeType null, so getMimeType
     * repeats the lookup on every call.
     */
    private void generateNameAndMimeType() {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        name = uri.getLastPathSegment();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<FileDescription> CREATOR = new Parcelable.Creator<FileDescription>() {
        @Override
        public FileDescription createFromParcel(Parcel source) {
            return new FileDescription(source);
        }

        @Override
        public FileDescription[] newArray(int size) {
            return new FileDescription[size];
        }
    };

    /**
     * Compares Uris only; uri is final and every constructor sets it, so hashCode stays stable.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        else if (!(o instanceof FileDescription)) return false;

        FileDescription that = (FileDescription) o;
        return uri.equals(that.uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }
}
