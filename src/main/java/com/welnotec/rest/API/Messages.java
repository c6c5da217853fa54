/*
 * Builds the REST requests for private messaging and queues each one through addRequest, which it
 * inherits from Api. Every method makes a Volley-based request for a path relative to the API
 * base, sets ACCOUNT authorization and adds its query or POST parameters, and the result reaches
 * the caller only through the given listener. The two list calls override getGson so that the JSON
 * arrays are mapped with a serializer for the field type they need. The two enums supply a path
 * segment and a query parameter name, and no state is shared between calls.
 */
package com.welnotec.rest.API;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Request;
import com.welnotec.main.Utils;
import com.welnotec.models.Chat;
import com.welnotec.models.MessagesListItem;
import com.welnotec.rest.GSONArrayRequest;
import com.welnotec.rest.JSONObjectRequest;
import com.welnotec.rest.RestAuthorizeType;
import com.welnotec.rest.RestListener;
import com.welnotec.rest.VoidRequest;
import com.welnotec.utils.BooleanToIntSerializer;
import com.welnotec.utils.TimestampToCalendarSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;

public final class Messages extends Api {

    /**
     * The private constructor blocks instances, because every member is static.
     */
    private Messages(){}

    /**
     * Fetches one page of message threads for a category. The category's name becomes the last
     * path segment, so FRIENDS gives "messages/friends" and ALL gives "messages/all". The fields
     * parameter limits the response to the listed user and preview columns.
     */
    public static void all(final MessageListCategory category, final int page, final int limit,
                           RestListener<MessagesListItem[]> listener) {
        GSONArrayRequest<MessagesListItem[]> request = new GSONArrayRequest<MessagesListItem[]>(Request.Method.GET,
                String.format("messages/%s", category.getName()), listener, MessagesListItem[].class) {
            // A new Gson is built for each parse, with BooleanToIntSerializer registered for
            // Boolean so that boolean fields of MessagesListItem go through it.
            @Override
            protected Gson getGson() {
                return new GsonBuilder()
                        .registerTypeAdapter(Boolean.class, new BooleanToIntSerializer())
                        .create();
            }
        }.addGetParam("fields", "id,user_nick,user_age,user_thumb,user_thumb2,user_id,unread,preview,user_online,user_friend,user_jid,user_blocked,user_gender")
                .setPageLimit(page, limit)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT);

        addRequest(request);
    }

    /**
     * Loads the messages exchanged with profileId, using a Gson that maps Calendar fields with
     * TimestampToCalendarSerializer. The limit is sent as the "limit" parameter and also through
     * setPageLimit with page 1.
     */
    public static void conversation(Calendar time, int profileId, int limit, ConversationTimeType timeType,
                                    RestListener<Chat[]> listener) {
        GSONArrayRequest<Chat[]> request = new GSONArrayRequest<Chat[]>(Request.Method.GET, "messages/conversation",
                listener, Chat[].class) {
            @Override
            protected Gson getGson() {
                return new GsonBuilder()
                        .registerTypeAdapter(Calendar.class, new TimestampToCalendarSerializer())
                        .create();
            }
        }.addGetParam("profile_id", profileId)
                .addGetParam("limit", limit)
                .addGetParam("fields", "thread_id,sender_id,recipient_id,text,time,meta")
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .setPageLimit(1, limit);

        // Both values are needed to add the time bound. With BEFORE and a time, the parameter is
        // "before_time" set to Utils.calendarToTimestamp(time); if either value is null, no time
        // bound is sent.
        if (time != null && timeType != null) {
            request.addGetParam(timeType.toString(), Utils.calendarToTimestamp(time));
        }

        addRequest(request);
    }

    /**
     * Passes null for both time and timeType, so the request carries no before_time or since_time
     * parameter.
     */
    public static void conversation(int profileId, int limit, RestListener<Chat[]> listener) {
        conversation(null, profileId, limit, null, listener);
    }

    /**
     * Sends a new message as a POST with recipient_id and body, and the JSON object reply goes to
     * the listener.
     */
    public static void post(int recipientId, String body, RestListener listener) {
        JSONObjectRequest request = new JSONObjectRequest(Request.Method.POST, "messages",
                listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addPost("recipient_id", recipientId)
                .addPost("body", body);

        addRequest(request);
    }

    /**
     * The other member's id is posted under the name "profile_id", not "recipient_id".
     */
    public static void markAsRead(int recipientId, RestListener listener) {
        VoidRequest request = new VoidRequest(Request.Method.POST, "messages/markasread",
                listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addPost("profile_id", recipientId);

        addRequest(request);
    }

    public static void markAllAsRead(RestListener listener) {
        VoidRequest request = new VoidRequest(Request.Method.POST, "messages/markallasread",
                listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT);

        addRequest(request);
    }

    /**
     * threadId is a boxed Long and is posted as it is.
     */
    public static void deleteThread(Long threadId, RestListener listener) {
        VoidRequest request = new VoidRequest(Request.Method.POST, "messages/deletethread",
                listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addPost("thread_id", threadId);

        addRequest(request);
    }

    /**
     * Each constant's name is the path segment for the thread list. index is a separate public
     * number that does not follow declaration order: ALL has index 0 but ordinal 2.
     */
    public enum MessageListCategory implements Parcelable {
        FRIENDS("friends", 1),
        OTHERS("others", 2),
        ALL("all", 0);

        /**
         * Reads the ordinal written by writeToParcel and looks it up in values(), so reordering
         * the constants changes what a stored parcel means. A value outside 0..2 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static final Creator<MessageListCategory> CREATOR = new Creator<MessageListCategory>() {
            @Override public MessageListCategory createFromParcel(Parcel source) {
                return MessageListCategory.values()[source.readInt()];
            }
            @Override public MessageListCategory[] newArray(int size) {
                return new MessageListCategory[size];
            }
        };

        public final int index;
        private final String name;

        MessageListCategory(String name, int index) {
            this.name = name;
            this.index = index;
        }

        public String getName() {
            return name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes ordinal() rather than index, so ALL is written as 2 even though its index is 0.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    /**
     * toString returns the query parameter name that conversation uses for the time bound: BEFORE
     * gives "before_time" and SINCE gives "since_time".
     */
    public enum ConversationTimeType {
        BEFORE("before_time"),
        SINCE("since_time");

        private String type;

        ConversationTimeType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }
    }
}
