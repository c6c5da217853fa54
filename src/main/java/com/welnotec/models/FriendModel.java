/*
 * Friend record stored locally through ORMLite and decoded from JSON by Gson. It converts to and
 * from User: building from a User copies the profile fields, and getUser always marks the result
 * as a friend. Identity is the numeric id alone, while jid must be unique across rows.
 */
package com.welnotec.models;

import com.welnotec.utils.BooleanToIntSerializer;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = FriendModel.TABLE_NAME)
public class FriendModel implements ExtendedGson{

    public static final String TABLE_NAME = "friends";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NICK = "nick";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_COUNTRY = "country";
    public static final String COLUMN_CITY_NAME = "cityName";
    public static final String COLUMN_THUMB = "thumb";
    public static final String COLUMN_THUMB2 = "thumb2";
    public static final String COLUMN_JID = "jid";
    public static final String COLUMN_AGE = "age";
    public static final String COLUMN_WINK = "winked";

    /**
     * Generated when 0, but allowGeneratedIdInsert lets a server-supplied id be stored as is.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public int id;
    @DatabaseField
    public String nick;
    @DatabaseField(index = true)
    public String name;
    @DatabaseField
    public String country;
    @DatabaseField
    @SerializedName("city_name")
    public String cityName;
    @DatabaseField
    public String thumb;
    @DatabaseField
    public String thumb2;
    /**
     * A unique index, so storing a second friend with the same jid fails at the database.
     */
    @DatabaseField(uniqueIndex = true)
    public String jid;
    @DatabaseField
    public int age;
    /**
     * Boxed so a missing value can stay null; getWinked turns null into false.
     */
    @DatabaseField
    public Boolean winked;

    public FriendModel() {
    }

    public FriendModel(int id) {
        this.id = id;
    }

    public FriendModel(User user) {
        this.id = user.id;
        this.nick = user.nick;
        this.name = user.name;
        this.country = user.country;
        this.cityName = user.cityName;
        this.thumb = user.thumb;
        this.thumb2 = user.thumb2;
        this.jid = user.jid;
        this.age = user.age;
        this.winked = user.winked;
    }

    /**
     * friendStatus is set to YES unconditionally, since every stored row is a friend.
     */
    public User getUser() {
        User user = new User(id);
        user.nick = nick;
        user.name = name;
        user.country = country;
        user.cityName = cityName;
        user.thumb = thumb;
        user.thumb2 = thumb2;
        user.jid = jid;
        user.friendStatus = User.FriendStatus.YES;
        user.age = age;
        user.winked = getWinked();
        return user;
    }

    /**
     * Only id is compared, so a stale and a fresh copy of the same friend count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FriendModel that = (FriendModel) o;

        return id == that.id;

    }

    @Override
    public int hashCode() {
        return id;
    }

    public boolean getWinked() {
        return winked == null ? false : winked;
    }

    /**
     * Registers BooleanToIntSerializer as the adapter for Boolean values, so winked goes through
     * it.
     */
    @Override
    public GsonBuilder buildGson(GsonBuilder gsonBuilder) {
        return gsonBuilder.registerTypeAdapter(Boolean.class, new BooleanToIntSerializer());
    }
}
