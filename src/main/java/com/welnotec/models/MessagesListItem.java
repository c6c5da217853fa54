/*
 * Row of the messages list, decoded from JSON by Gson and cached by ORMLite. User details are
 * flattened into userX columns and rebuilt into a User by getUser. The FIELD_ constants repeat the
 * field names, which ORMLite uses as column names when none is given.
 */
package com.welnotec.models;

import android.text.TextUtils;

import com.welnotec.models.providers.ResponsiveImageProvider;
import com.welnotec.rest.API.Messages;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class MessagesListItem implements ResponsiveImageProvider{
    public static final String TABLE_NAME = "MessagesListItem";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_ORDER_INDEX = "orderIndex";
    public static final String FIELD_USER_ID = "userId";
    public static final String FIELD_USER_AGE = "userAge";
    public static final String FIELD_USER_BLOCKED = "userBlocked";
    public static final String FIELD_USER_FRIEND_STATUS = "userFriendStatus";
    public static final String FIELD_USER_JID = "userJid";
    public static final String FIELD_USER_NICK = "userNick";
    public static final String FIELD_USER_ONLINE = "userOnline";
    public static final String FIELD_USER_THUMB = "userThumb";
    public static final String FIELD_USER_THUMB2 = "userThumb2";
    public static final String FIELD_PREVIEW = "preview";
    public static final String FIELD_THREAD_ID = "threadId";
    public static final String FIELD_UNREAD = "unread";

    @DatabaseField(index = true)
    public Messages.MessageListCategory category;

    /**
     * Unique, so two rows cannot share a list position.
     */
    @DatabaseField(uniqueIndex = true)
    public int orderIndex;

    /**
     * The user id is the primary key, so the table holds one row per conversation partner, and
     * JSON ids are stored rather than generated.
     */
    @SerializedName("user_id")
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public int userId;

    @SerializedName("user_nick")
    @DatabaseField
    public String userNick;

    @SerializedName("user_age")
    @DatabaseField
    public int userAge;

    @SerializedName("user_thumb")
    @DatabaseField
    public String userThumb;

    @SerializedName("user_thumb2")
    @DatabaseField
    public String userThumb2;

    @SerializedName("user_online")
    @DatabaseField
    public Boolean userOnline;

    @SerializedName("user_friend")
    @DatabaseField
    public User.FriendStatus userFriendStatus;

    @SerializedName("user_jid")
    @DatabaseField
    public String userJid;

    @SerializedName("user_blocked")
    @DatabaseField
    public Boolean userBlocked;

    @DatabaseField
    public String preview;

    /**
     * JSON "id" is the thread id, not the user id.
     */
    @SerializedName("id")
    @DatabaseField
    public Long threadId;

    @DatabaseField
    public int unread;

    /**
     * Null online or blocked flags become false in the rebuilt User.
     */
    public User getUser() {
        User user = new User();
        user.id = userId;
        user.nick = userNick;
        user.age = userAge;
        user.thumb = userThumb;
        user.thumb2 = userThumb2;
        user.online = isOnline();
        user.friendStatus = userFriendStatus;
        user.jid = userJid;
        user.blocked = isBlocked();
        return user;
    }

    public boolean isOnline() {
        return userOnline == null ? false : userOnline;
    }

    public boolean isBlocked() {
        return userBlocked == null ? false : userBlocked;
    }

    @Override
    public String getImage(int width) {
        // Width 50 or less uses userThumb when it is present; anything wider, such as 80, gets
        // userThumb2 even if that is null.
        return width <= 50 && !TextUtils.isEmpty(userThumb) ? userThumb : userThumb2;
    }
}
