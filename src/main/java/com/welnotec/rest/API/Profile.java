/*
 * Builds the profile requests for the API and queues each one through addRequest, which it
 * inherits from Api. Most methods make a GSONRequest, GSONArrayRequest or VoidRequest with ACCOUNT
 * authorization and add their fields or POST values. A few override parseJSON to map only part of
 * the reply: the "errors" object for edits, or the reply without "success" for selectables.
 * loadUserAvatar combines getProfile, a static avatar URL cache shared by every call and the app's
 * multi-thread ImageLoader.
 */
package com.welnotec.rest.API;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;
import com.crashlytics.android.Crashlytics;
import com.welnotec.main.Constants;
import com.welnotec.main.MyApp;
import com.welnotec.models.EditProfileError;
import com.welnotec.models.FriendFilter;
import com.welnotec.models.PhotoVote;
import com.welnotec.models.RegistrationData;
import com.welnotec.models.School;
import com.welnotec.models.Stats;
import com.welnotec.models.Token;
import com.welnotec.models.University;
import com.welnotec.models.User;
import com.welnotec.models.UserEdit;
import com.welnotec.models.UserEditSelectables;
import com.welnotec.models.VisitModel;
import com.welnotec.rest.GSONArrayRequest;
import com.welnotec.rest.GSONRequest;
import com.welnotec.rest.RestAuthorizeType;
import com.welnotec.rest.RestError;
import com.welnotec.rest.RestListener;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.rest.VoidRequest;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.reflect.TypeToken;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.Map;

public final class Profile extends Api {

    /**
     * Maps user ids to thumb2 URLs for loadUserAvatar. The values are held softly, so the garbage
     * collector may drop them under memory pressure, and the cache holds at most 1000 entries;
     * Guava caches can be used from several threads.
     */
    private static final Cache<Integer, String> avatarUrlCache =
            CacheBuilder.newBuilder()
                    .softValues()
                    .maximumSize(1000)
                    .build();

    private Profile() {
    }

    /**
     * Passes the token's accessToken as an explicit access_token query parameter and sets no
     * RestAuthorizeType, so it works with a token that is given rather than the stored account.
     */
    public static void getProfile(Token token, String fields, RestListener<User> listener) {
        GSONRequest<User> request = new GSONRequest<User>(Request.Method.GET, "profile",
                listener, User.class)
                .addGetParam("access_token", token.accessToken)
                .addGetParam("fields", fields);

        addRequest(request);
    }

    /**
     * The block flag picks the path: true posts to "profile/violent/block" and false to
     * "profile/violent/unblock".
     */
    public static void block(int userId, boolean block, RestListener listener) {
        String path = block ? "profile/violent/block" : "profile/violent/unblock";

        VoidRequest request = new VoidRequest(Request.Method.POST, path,
                listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addPost("id", userId);

        addRequest(request);
    }

    /**
     * The reason is always a single space, because the request carries no user-given text.
     */
    public static void report(int userId, RestListener listener) {
        VoidRequest request = new VoidRequest(Request.Method.POST, "profile/violent/report",
                listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addPost("id", userId)
                .addPost("reason", " ");

        addRequest(request);
    }

    /**
     * Loads another member's full profile. Each of the photo groups standart, other and private is
     * followed by a dot and its sub-fields separated by '|', and the groups are separated by
     * commas like the plain fields.
     */
    public static void getFullProfile(int userId, RestListener<User> listener) {
        GSONRequest<User> request = new GSONRequest<User>(Request.Method.GET, "profile", listener,
                User.class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addGetParam("id", userId)
                .addGetParam("fields",
                        "thumb2,about_me,status,age,birthday,bodytype,books,children,country,drinking,"
                        + "education,eyecolor,gender,haircolor,height,last_visit,id,jid,"
                        + "last_visit,living,looking_for,movies,music,name,nick,occupation,"
                        + "other_interests,relaitionship,salary,school,smoking,"
                        + "sports,university,friend,"
                        + "standart" + ".id|source|thumb_0|thumb_1|thumb_2|thumb2|my_rate,"
                        + "other" + ".id|source|thumb_0|thumb_1|thumb_2|thumb2|thumb|my_rate,"
                        + "private" + ".id|source|thumb_0|thumb_1|thumb_2|thumb2|thumb|my_rate,"
                        + "city_name,private_access,photo_stats");

        addRequest(request);
    }

    public static void getFilter(RestListener<FriendFilter> listener) {
        GSONRequest<FriendFilter> request = new GSONRequest<FriendFilter>(Request.Method.GET, "profile/filter",
                listener, FriendFilter.class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT);

        addRequest(request);
    }

    /**
     * A null gender is posted as an empty string; otherwise the enum constant's name is posted in
     * lower case. city_id is added only for a positive cityId, so 0 or a negative value leaves the
     * city out.
     */
    public static void postFilter(FriendFilter.Filter filter, RestListener listener) {
        VoidRequest request = new VoidRequest(Request.Method.POST, "profile/filter", listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addPost("gender", (filter.gender == null ? "" : filter.gender.name().toLowerCase()))
                .addPost("country", filter.countryCode)
                .addPost("age_from", filter.ageFrom)
                .addPost("age_to", filter.ageTo);

        if (filter.cityId > 0) {
            request.addPost("city_id", filter.cityId);
        }

        addRequest(request);
    }

    /**
     * Load current user
     */
    public static void getProfile(String fields, RestListener<User> listener) {
        // Integer.MIN_VALUE is negative, so the overload below adds no id parameter and the server
        // returns the account's own profile.
        getProfile(Integer.MIN_VALUE, fields, listener);
    }

    /**
     * Throws IllegalArgumentException when fields is null or empty. Any negative userId leaves out
     * the id parameter, while 0 and above are sent, so an id of 0 goes out as id=0.
     */
    public static void getProfile(int userId, String fields, RestListener<User> listener) {
        if (TextUtils.isEmpty(fields)) {
            throw new IllegalArgumentException("fields must be not empty");
        }

        GSONRequest<User> request = new GSONRequest<User>(Request.Method.GET, "profile", listener, User.class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT);

        if (userId >= 0) {
            request.addGetParam("id", userId);
        }

        request.addGetParam("fields", fields);

        addRequest(request);
    }

    /**
     * Saves the basic registration data. birthday, gender and countryCode must be set, because the
     * birthday is formatted with Constants.dateFormatAPI and the gender's name is read. city_id is
     * added only when positive and nick only when non-empty.
     */
    public static void editProfile(RegistrationData data, RestListener<EditProfileError> listener) {
        GSONRequest<EditProfileError> request = new GSONRequest<EditProfileError>(Request.Method.POST,
                "profile/edit", listener, EditProfileError.class) {
            // Maps only the "errors" member of the reply into EditProfileError. If that member is
            // missing, Gson receives null and the result is null.
            @Override
            protected EditProfileError parseJSON(String jsonString) throws Exception {
                JsonElement jElement = new JsonParser().parse(jsonString);
                return getGson().fromJson(jElement.getAsJsonObject().get("errors"), EditProfileError.class);
            }
        }
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addPost("birthday",Constants.dateFormatAPI.format(data.birthday.getTime()))
                .addPost("gender", data.gender.name().toLowerCase())
                .addPost("country", data.countryCode);

        if (data.cityId > 0) {
            request.addPost("city_id", data.cityId);
        }

        if (!TextUtils.isEmpty(data.nick)) {
            request.addPost("nick", data.nick);
        }

        addRequest(request);
    }

    /**
     * Posts every map entry as it is, with no filtering or conversion, in the map's iteration
     * order. The reply is read the same way as in the other editProfile.
     */
    public static void editProfile(Map<String, Object> data, RestListener<EditProfileError> listener) {
        GSONRequest<EditProfileError> request = new GSONRequest<EditProfileError>(Request.Method.POST,
                "profile/edit", listener, EditProfileError.class) {
            @Override
            protected EditProfileError parseJSON(String jsonString) throws Exception {
                JsonElement jElement = new JsonParser().parse(jsonString);
                return getGson().fromJson(jElement.getAsJsonObject().get("errors"), EditProfileError.class);
            }
        }
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT);

        for (Map.Entry<String, Object> entry : data.entrySet()) {
            request.addPost(entry.getKey(), entry.getValue());
        }

        addRequest(request);
    }

    /**
     * Sends the current password for checking together with the new one.
     */
    public static void editPassword(String currentPassword, String newPassword, RestListener listener) {
        VoidRequest request = new VoidRequest(Request.Method.POST, "profile/edit/password",
                listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addPost("current", currentPassword)
                .addPost("new", newPassword);

        addRequest(request);
    }

    public static void stats(RestListener<Stats> listener) {
        GSONRequest<Stats> request = new GSONRequest<Stats>(Request.Method.GET, "profile/stats",
                listener, Stats.class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT);

        addRequest(request);
    }

    /**
     * Loads the editable profile values; the caller chooses the fields.
     */
    public static void getEdit(String fields, RestListener<UserEdit> listener) {
        GSONRequest<UserEdit> request = new GSONRequest<UserEdit>(Request.Method.GET, "profile/edit",
                listener, UserEdit.class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addGetParam("fields", fields);

        addRequest(request);
    }

    public static void getEditSelectables(String fields, RestListener<UserEditSelectables> listener) {
        GSONRequest<UserEditSelectables> request = new GSONRequest<UserEditSelectables>(Request.Method.GET,
                "profile/edit/selectable", listener, UserEditSelectables.class) {
            // Parses the whole reply, drops its "success" member and maps the rest, so that flag
            // never reaches UserEditSelectables. The TypeToken here is Guava's, and only its
            // getType() result is passed to Gson.
            @Override
            protected UserEditSelectables parseJSON(String jsonString) throws Exception {
                Type t = new TypeToken<UserEditSelectables>() {
                }.getType();
                JsonElement element = new JsonParser().parse(jsonString);
                element.getAsJsonObject().remove("success");
                return getGson().fromJson(element, t);
            }
        }
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addGetParam("fields", fields);

        addRequest(request);
    }

    /**
     * The limit of 9999 asks for every university of the city in a single reply, with no paging.
     */
    public static void getUniversities(int cityId, RestListener<University[]> listener) {
        GSONArrayRequest<University[]> request = new GSONArrayRequest<University[]>(
                Request.Method.GET, "profile/edit/universities", listener, University[].class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addGetParam("city_id", cityId)
                .addGetParam("limit", 9999);

        addRequest(request);
    }

    /**
     * Uses the same single-reply limit of 9999 for schools.
     */
    public static void getSchools(int cityId, RestListener<School[]> listener) {
        GSONArrayRequest<School[]> request = new GSONArrayRequest<School[]>(
                Request.Method.GET, "profile/edit/schools", listener, School[].class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addGetParam("city_id", cityId)
                .addGetParam("limit", 9999);

        addRequest(request);
    }

    /**
     * Loads one page of profile visitors, requesting only the listed visitor fields.
     */
    public static void getVisits(int page, int limit, RestListener<VisitModel[]> listener) {
        GSONArrayRequest<VisitModel[]> request = new GSONArrayRequest<VisitModel[]>(Request.Method.GET,
                "profile/stats/visits", listener, VisitModel[].class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addGetParam("fields", "added,user_id,user_online,user_thumb2,user_thumb,user_photo_stats")
                .setPageLimit(page, limit);

        addRequest(request);
    }

    /**
     * Loads one page of votes on the account's photos, with the voter and picture fields.
     */
    public static void getPhotoVotes(int page, int limit, RestListener<PhotoVote[]> listener) {
        GSONArrayRequest<PhotoVote[]> request = new GSONArrayRequest<PhotoVote[]>(Request.Method.GET,
                "profile/stats/votes", listener, PhotoVote[].class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addGetParam("fields", "user_id,user_online,user_thumb,user_thumb2,user_photo_stats,value,picture_thumb,picture_thumb2")
                .setPageLimit(page, limit);

        addRequest(request);
    }

    /**
     * Uses CLIENT rather than ACCOUNT authorization. The nick or email is posted as "input".
     */
    public static void passwordRestore(String nameOrEmail, RestListener listener) {
        VoidRequest request = new VoidRequest(Request.Method.POST, "profile/password/reset",
                listener)
                .setRestAuthorizeType(RestAuthorizeType.CLIENT)
                .addPost("input", nameOrEmail);

        addRequest(request);
    }

    /**
     * Gives the listener the avatar bitmap of userId. A cached URL goes straight to the image
     * loader; otherwise only thumb2 is fetched with getProfile, stored in the cache and then
     * loaded. Every failure path calls listener.onResponse(null, true). A negative userId fetches
     * the account's own profile but caches it under that negative key.
     */
    public static void loadUserAvatar(final int userId, final ImageLoader.ImageListener listener) {
        final String url = avatarUrlCache.getIfPresent(userId);

        if (url == null) {
            getProfile(userId, "thumb2", new SimpleRestListener<User>() {
                @Override
                public void onSuccess(User response) {
                    // A null response, or a member without a picture, caches nothing and gives the
                    // listener a null, immediate response, as a failure does.
                    if (response != null && response.thumb2 != null) {
                        avatarUrlCache.put(userId, response.thumb2);
                        MyApp.getInstance().getImageLoaderMultiThread().get(response.thumb2, listener);
                    } else {
                        listener.onResponse(null, true);
                    }
                }

                // The error is logged to Crashlytics and the listener still gets an empty,
                // immediate response, so a caller waiting on it is never left hanging.
                @Override
                public void onError(RestError error) {
                    Crashlytics.logException(error);
                    listener.onResponse(null, true);
                }

                // Without a connection, nothing is logged or cached, and the listener gets the
                // same empty response.
                @Override
                public void onNoInternet() {
                    listener.onResponse(null, true);
                }
            });
        } else {
            // Volley's ImageLoader.get must run on the main thread, so a cache hit is posted to
            // the main looper. The listener is then always reached later, never during this call.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MyApp.getInstance().getImageLoaderMultiThread().get(url, listener);
                }
            });
        }
    }

    /**
     * This is a POST, but the id is added as a query parameter, not a POST field.
     */
    public static void wink(int userId, RestListener listener) {
        VoidRequest request = new VoidRequest(Request.Method.POST, "profile/wink", listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addGetParam("id", userId);

        addRequest(request);
    }
}
