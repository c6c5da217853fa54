/*
 * Holds one user's profile as read from JSON by Gson, with @SerializedName mapping the JSON keys,
 * and carries it between Android components as a Parcelable. Nullable Boolean flags and photo
 * arrays are read through getters that turn null into false or a shared empty array, so callers
 * need no null checks. Private photos are gated by privateAccess. The count can come from loaded
 * photos or from photoStats, but the photos themselves are returned only when access is active.
 * writeToParcel and the Parcel constructor must keep the same field order, and identity rests on
 * the numeric id alone.
 */
package com.welnotec.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.welnotec.main.Utils;
import com.welnotec.models.providers.ResponsiveImageProvider;
import com.welnotec.models.providers.ResponsiveThumbProvider;
import com.welnotec.rest.API.Location;
import com.welnotec.utils.BooleanToIntSerializer;
import com.welnotec.utils.TimestampToCalendarSerializer;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ObjectArrays;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;

public class User implements Parcelable, ExtendedGson, ResponsiveImageProvider, Serializable {
	public static final User[] EMPTY_USER_ARRAY = new User[0];

	/**
	 * Returned by the photo getters in place of null; a zero-length array has no elements to
	 * change, so one instance serves every User.
	 */
	private static final Image[] EMPTY_IMAGES = new Image[0];

	public int id;
	public String jid;
	public String nick;
	public String name;
	public int age;
	@SerializedName("friend")
	public FriendStatus friendStatus;
	public String thumb2;
	public String thumb;
	public String thumb_0;
	public String thumb_1;
	public String thumb_2;
	public String source;
	/**
	 * Boxed, so a JSON null can leave it null; read it through isOnline, which maps null to false.
	 */
	public Boolean online = false;
	@SerializedName("xmpp")
	public Boolean xmppConnected = false;
	public Boolean blocked = false;
	public String phone;
	public String birthday;
	public String country;
	@SerializedName("city_name")
	public String cityName;
	public Gender gender;
	/** Timestamp of user's last activity */
	@SerializedName("last_visit")
	public Calendar lastVisit;
	@SerializedName("looking_for")
	public String lookingFor;
	@SerializedName("bodytype")
	public String bodyType;
	public String children;
	public String drinking;
	public String education;
	@SerializedName("eyecolor")
	public String eyeColor;
	@SerializedName("haircolor")
	public String hairColor;
	/**
	 * Starts at Integer.MIN_VALUE, which stays when the JSON has no height key because Gson keeps
	 * values set by the no-arg constructor.
	 */
	public int height = Integer.MIN_VALUE;
	public String living;
	public String occupation;
	@SerializedName("relaitionship")
	public String relationship;
	public String salary;
	public String school;
	public String smoking;
	public String university;


	public String books;
	public String movies;
	public String music;
	@SerializedName("other_interests")
	public String otherInterests;
	public String sports;

	/** Photos List */
	@SerializedName("standart")
	public Image[] standardPhotos;
	@SerializedName("other")
	public Image[] otherPhotos;
	@SerializedName("private")
	public Image[] privatePhotos;
	@SerializedName("about_me")
	public String aboutMe;
	public String status;
	public String photo;
	public String msisdn;
	@SerializedName("city_id")
	public int cityId;
	@SerializedName("photo_stats")
	public PhotoStat photoStats;
	@SerializedName("private_access")
	public PrivateAccess privateAccess;
	/**
	 * Has no initializer, unlike the other flags, so it is null until set; isWinked reads null as
	 * false.
	 */
	public Boolean winked;

	public User() {}

	public User(final int id) {
		this.id = id;
	}

	/**
	 * Reads a null flag as false; isOnline and isXmppConnected do the same for their fields.
	 */
	public boolean isBlocked() {
		return MoreObjects.firstNonNull(blocked, false);
	}

	public boolean isOnline() {
		return MoreObjects.firstNonNull(online, false);
	}

	public boolean isXmppConnected() {
		return MoreObjects.firstNonNull(xmppConnected, false);
	}

	public boolean hasPrivatePhotos() {
		return getPrivatePhotosCount() > 0;
	}

	/** Does not check private photo availability, see {@link PrivateAccess}. */
	public boolean canAskPrivatePhotoAccessPermission() {
		// True when no access record exists or its type is REQUEST; any other type yields false.
		return privateAccess == null || privateAccess.type == PrivateAccess.Type.REQUEST;
	}

	public boolean hasPrivatePhotosAccess() {
		return privateAccess != null && privateAccess.status == PrivateAccess.Status.ACTIVE;
	}

	public Image[] getStandardPhotos() {
		return standardPhotos == null ? EMPTY_IMAGES : standardPhotos;
	}

	public Image[] getOtherPhotos() {
		return otherPhotos == null ? EMPTY_IMAGES : otherPhotos;
	}

	public Image[] getPrivatePhotos() {
		// Needs both a loaded array and ACTIVE access; otherwise it returns the empty array even
		// when privatePhotos holds entries.
		return privatePhotos != null && hasPrivatePhotosAccess() ? privatePhotos : EMPTY_IMAGES;
	}

	/**
	 * Builds a new array of standard, then other, then private photos, so the order is fixed and
	 * the private part is empty without active access.
	 */
	public Image[] getAllPhotos() {
		return ObjectArrays.concat(
				ObjectArrays.concat(getStandardPhotos(), getOtherPhotos(), Image.class),
				getPrivatePhotos(), Image.class);
	}

	/**
	 * This can differ from getAllPhotos().length: with privateAccess null, privatePhotos null and
	 * photoStats.privateCount 3, it adds 3 while getAllPhotos contributes no private photos.
	 */
	public int getAllPhotosCount() {
		return getStandardPhotosCount() + getOtherPhotosCount() + getPrivatePhotosCount();
	}

	public int getStandardPhotosCount() {
		return getStandardPhotos().length;
	}

	public int getOtherPhotosCount() {
		return getOtherPhotos().length;
	}

	public int getPrivatePhotosCount() {
		int count = 0;
		// An access record whose type is not REQUEST forces 0; otherwise loaded photos take
		// precedence over the photoStats count.
		if (!canAskPrivatePhotoAccessPermission()) {
		} else if (privatePhotos != null) {
			count = privatePhotos.length;
		} else if (photoStats != null) {
			count = photoStats.privateCount;
		}
		return count;
	}

	public String getUserFriendlyLocation(final Context context) {
		String location = null;
		// Returns null when the lookup finds no Country; otherwise "City, Country name", or just
		// the country name when cityName is empty.
		final Country country = Location.getCountryByCode(context, this.country);
		if (country != null) {
			location = TextUtils.isEmpty(cityName)
					? country.name
					: cityName + ", " + country.name;
		}

		return location;
	}

	@Override
	public String getImage(int size) {
		// Picks the smallest thumb whose bound covers the request and falls through to larger ones
		// when a thumb is empty. Size 200 with thumb_2 empty and thumb_1 set gives thumb_1; size
		// 700, or all thumbs empty, gives source.
		return size <= 300 && !TextUtils.isEmpty(thumb_2) ? thumb_2 :
				(size <= 400 && !TextUtils.isEmpty(thumb_1) ? thumb_1 :
				(size <= 640 && !TextUtils.isEmpty(thumb_0) ? thumb_0 : source));
	}

	public ResponsiveThumbProvider getAvatarResponsiveProvider() {
		return new ResponsiveThumbProvider(thumb, thumb2);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in a fixed order that the Parcel constructor reads back identically;
		// a new field must go at the same position in both.
		dest.writeInt(id);
		dest.writeString(jid);
		dest.writeString(nick);
		dest.writeString(name);
		dest.writeInt(age);
		dest.writeParcelable(friendStatus, 0);
		dest.writeString(thumb2);
		dest.writeString(thumb);
		dest.writeString(thumb_0);
		dest.writeString(thumb_1);
		dest.writeString(thumb_2);
		dest.writeString(source);
		// Flags go through the is... getters, so a null Boolean travels as 0 and comes back as
		// false, not null.
		dest.writeByte((byte) (isOnline() ? 1 : 0));
		dest.writeByte((byte) (isXmppConnected() ? 1 : 0));
		dest.writeByte((byte) (isBlocked() ? 1 : 0));
		dest.writeString(phone);
		dest.writeString(birthday);
		dest.writeString(country);
		dest.writeString(cityName);
		dest.writeParcelable(gender, 0);
		// Calendar is not Parcelable, so it goes through Java serialization.
		dest.writeSerializable(lastVisit);
		dest.writeString(lookingFor);
		dest.writeString(bodyType);
		dest.writeString(children);
		dest.writeString(drinking);
		dest.writeString(education);
		dest.writeString(eyeColor);
		dest.writeString(hairColor);
		dest.writeInt(height);
		dest.writeString(living);
		dest.writeString(occupation);
		dest.writeString(relationship);
		dest.writeString(salary);
		dest.writeString(school);
		dest.writeString(smoking);
		dest.writeString(university);
		dest.writeString(books);
		dest.writeString(movies);
		dest.writeString(music);
		dest.writeString(otherInterests);
		dest.writeString(sports);
		// Arrays are written as they are, including null; the constructor reads them back with
		// Utils.readTypedArray as Image[].
		dest.writeParcelableArray(standardPhotos, 0);
		dest.writeParcelableArray(otherPhotos, 0);
		dest.writeParcelableArray(privatePhotos, 0);
		dest.writeString(aboutMe);
		dest.writeString(status);
		dest.writeString(photo);
		dest.writeString(msisdn);
		dest.writeInt(cityId);
		dest.writeParcelable(photoStats, 0);
		dest.writeParcelable(privateAccess, 0);
		// Written last as 1 or 0; the constructor's > 0 test turns it back into a Boolean.
		dest.writeByte((byte) (isWinked() ? 1 : 0));
	}

	public User(final Parcel in) {
		this();
		id = in.readInt();
		jid = in.readString();
		nick = in.readString();
		name = in.readString();
		age = in.readInt();
		friendStatus = in.readParcelable(FriendStatus.class.getClassLoader());
		thumb2 = in.readString();
		thumb = in.readString();
		thumb_0 = in.readString();
		thumb_1 = in.readString();
		thumb_2 = in.readString();
		source = in.readString();
		online = in.readByte() != 0;
		xmppConnected = in.readByte() != 0;
		blocked = in.readByte() != 0;
		phone = in.readString();
		birthday = in.readString();
		country = in.readString();
		cityName = in.readString();
		gender = in.readParcelable(Gender.class.getClassLoader());
		lastVisit = (Calendar) in.readSerializable();
		lookingFor = in.readString();
		bodyType = in.readString();
		children = in.readString();
		drinking = in.readString();
		education = in.readString();
		eyeColor = in.readString();
		hairColor = in.readString();
		height = in.readInt();
		living = in.readString();
		occupation = in.readString();
		relationship = in.readString();
		salary = in.readString();
		school = in.readString();
		smoking = in.readString();
		university = in.readString();
		books = in.readString();
		movies = in.readString();
		music = in.readString();
		otherInterests = in.readString();
		sports = in.readString();
		standardPhotos = Utils.readTypedArray(in, Image[].class);
		otherPhotos = Utils.readTypedArray(in, Image[].class);
		privatePhotos = Utils.readTypedArray(in, Image[].class);
		aboutMe = in.readString();
		status = in.readString();
		photo = in.readString();
		msisdn = in.readString();
		cityId = in.readInt();
		photoStats = in.readParcelable(PhotoStat.class.getClassLoader());
		privateAccess = in.readParcelable(PrivateAccess.class.getClassLoader());
		winked = in.readByte() > 0;
	}

	public boolean isWinked() {
		return winked == null ? false : winked;
	}

	@Override
	public boolean equals(Object object) {
		// Only id is compared, so two instances with different profile data but the same id are
		// equal; hashCode likewise uses only id.
		return object == this || (object instanceof User && ((User) object).id == id);
	}

	@Override
	public int hashCode() {
		// (id << 5) - id equals 31 * id, e.g. id 2 gives 64 - 2 = 62; overflow for large ids still
		// gives equal ids equal hashes.
		return (id << 5) - id;
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(final Parcel in) {
			return new User(in);
		}

		public User[] newArray(final int size) {
			return new User[size];
		}
	};

	@Override
	public GsonBuilder buildGson(final GsonBuilder builder) {
		// Registers the project's serializers for every Boolean and Calendar field, replacing
		// Gson's default handling of those types.
		return builder
				.registerTypeAdapter(Boolean.class, new BooleanToIntSerializer())
				.registerTypeAdapter(Calendar.class, new TimestampToCalendarSerializer());
	}

	/**
	 * Per-category photo counts; privateCount feeds getPrivatePhotosCount when privatePhotos is
	 * not loaded.
	 */
	public static final class PhotoStat implements Parcelable {
		@SerializedName("standart") public int standardCount;
		@SerializedName("other") public int otherCount;
		@SerializedName("private") public int privateCount;

		public PhotoStat() {}

		public PhotoStat(final Parcel in) {
			standardCount = in.readInt();
			otherCount = in.readInt();
			privateCount = in.readInt();
		}

		/**
		 * Sums all three counts regardless of private access, e.g. 4 + 2 + 3 = 9.
		 */
		public int getTotal() {
			return standardCount + otherCount + privateCount;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeInt(standardCount);
			dest.writeInt(otherCount);
			dest.writeInt(privateCount);
		}

		public static final Creator<PhotoStat> CREATOR = new Creator<PhotoStat>() {
			@Override
			public PhotoStat createFromParcel(final Parcel source) {
				return new PhotoStat(source);
			}

			@Override
			public PhotoStat[] newArray(final int size) {
				return new PhotoStat[size];
			}
		};
	}

	public enum FriendStatus implements Parcelable {
		@SerializedName("0") NO,
		@SerializedName("1") YES,
		@SerializedName("2") PENDING;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Parcels the ordinal, which createFromParcel uses as an index into values();
			// reordering constants changes what a parcel decodes to, and an out-of-range int
			// throws.
			dest.writeInt(ordinal());
		}

		public static final Parcelable.Creator<FriendStatus> CREATOR = new Parcelable.Creator<FriendStatus>() {
			public FriendStatus createFromParcel(Parcel source) {
				return FriendStatus.values()[source.readInt()];
			}

			@Override
			public FriendStatus[] newArray(int size) {
				return new FriendStatus[size];
			}
		};
	}
}
