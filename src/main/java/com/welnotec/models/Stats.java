/*
 * Fields without @SerializedName map to JSON keys of the same name, so vip and coins must match
 * the server's keys exactly.
 */
package com.welnotec.models;

import com.google.gson.annotations.SerializedName;

/**
 * The current user's counters from profile/stats: unread messages from friends and from others,
 * VIP state and coin balance.
 */
public class Stats {
    @SerializedName("messages_friends")
    public int messagesFriends;
    @SerializedName("messages_others")
    public int messageOthers;
    public boolean vip;
    public int coins;
}
