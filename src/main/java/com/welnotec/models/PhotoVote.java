/*
 * Gson model of one vote on the current user's photo. It carries the voter's id, online flag,
 * thumbs and photo stats, the vote value and the voted picture's thumbs. getUser and
 * getPictureProvider turn the flat fields into the User and thumb provider objects the UI uses.
 */
package com.welnotec.models;

import com.welnotec.models.providers.ResponsiveThumbProvider;
import com.welnotec.utils.BooleanToIntSerializer;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

/**
 * A vote another user gave to one of the current user's photos, as listed by profile/stats/votes.
 */
public class PhotoVote implements ExtendedGson {
    @SerializedName("user_id")
    public int userId;
    /**
     * Boxed so a missing flag stays null; it is read through the Boolean adapter registered in
     * buildGson.
     */
    @SerializedName("user_online")
    public Boolean userOnline;
    @SerializedName("user_thumb")
    public String userThumb;
    @SerializedName("user_thumb2")
    public String userThumb2;
    @SerializedName("user_photo_stats")
    public User.PhotoStat userPhotoStats;
    public int value;
    @SerializedName("picture_thumb")
    public String pictureThumb;
    @SerializedName("picture_thumb2")
    public String pictureThumb2;

    @Override
    public GsonBuilder buildGson(GsonBuilder gsonBuilder) {
        // Registers BooleanToIntSerializer for Boolean fields such as userOnline.
        return gsonBuilder.registerTypeAdapter(Boolean.class, new BooleanToIntSerializer());
    }

    /**
     * Only id, thumbs, online and photo stats are copied; every other field keeps its default.
     */
    public User getUser() {
        // A partial User built on each call; the fields not copied keep what User(int) gives them.
        final User user = new User(userId);
        user.thumb = userThumb;
        user.thumb2 = userThumb2;
        user.online = userOnline;
        user.photoStats = userPhotoStats;
        return user;
    }

    /**
     * The voted picture.
     */
    public ResponsiveThumbProvider getPictureProvider() {
        // Built from the picture's two thumb sizes; a new provider is made on each call.
        return new ResponsiveThumbProvider(pictureThumb, pictureThumb2);
    }
}
