/*
 * Base shape of an ad decoded with Gson. The type tag says whether the body is media, HTML or
 * text, and each subclass returns its body through the one accessor that fits it.
 */
package com.welnotec.models;

import com.google.gson.annotations.SerializedName;

public abstract class AdModel {
    public Type type;
    public String clickUrl;

    public abstract String getBodyString();
    public abstract Media getBodyMedia();

    /**
     * Gson maps the lower-case JSON strings to these constants.
     */
    public enum Type {
        @SerializedName("media") MEDIA ,
        @SerializedName("html") HTML,
        @SerializedName("text") TEXT
    }

    public static class Media {
        public String src;
        public int width;
        public int height;
        @SerializedName("mime") public String mimeType;

    }
}
