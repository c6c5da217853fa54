/*
 * Describes one visit record whose user fields arrive flattened under user_ keys; getUser rebuilds
 * a partial User from them.
 */
package com.welnotec.models;

import com.welnotec.utils.BooleanToIntSerializer;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

public class VisitModel implements ExtendedGson {
	@SerializedName("user_id")
	public int userId;
	@SerializedName("user_thumb2")
	public String userThumb2;
	@SerializedName("user_thumb")
	public String userThumb;
	@SerializedName("user_online")
	public Boolean userOnline;
	@SerializedName("user_photo_stats")
	public User.PhotoStat userPhotoStats;

	public int added;
	public int duration;

	@Override
	public GsonBuilder buildGson(final GsonBuilder builder) {
		return builder.registerTypeAdapter(Boolean.class, new BooleanToIntSerializer());
	}

	/**
	 * Only id, thumbs, online and photo stats are set, and the other fields keep their defaults. A
	 * null userOnline reads as false through isOnline.
	 */
	public User getUser() {
		final User user = new User(userId);
		user.thumb = userThumb;
		user.thumb2 = userThumb2;
		user.online = userOnline;
		user.photoStats = userPhotoStats;
		return user;
	}
}
