/*
 * Gson fills it from the rewards answer, and screens pass it on as a Parcelable together with its
 * nested Config. getCurrentDayReward combines the streak day with Config.daily. Reward writes its
 * Config as a nested parcelable, so in both classes the read order must match the write order.
 */
package com.welnotec.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Result of the rewards poll. rewardDaily is the day of the daily login streak rewarded now (0 for
 * none); rewardHourly tells that the hourly reward of config.hourly coins was just given.
 */
public class Reward implements Parcelable {
    /** Streak days shown by the daily dialog; later days count as this one. */
    private static final int MAX_STREAK_DAY = 5;

    @SerializedName("reward_daily")
    public int rewardDaily;
    @SerializedName("reward_hourly")
    public boolean rewardHourly;
    public Config config;

    public Reward() {
    }

    /**
     * Coins given for today's streak day: day N gives N times config.daily, up to day 5.
     */
    public int getCurrentDayReward() {
        // Example: with config.daily 10, rewardDaily 3 gives 30, and rewardDaily 7 is capped at 5
        // and gives 50. rewardDaily 0 gives 0, and so does a missing config.
        return config == null ? 0 : config.daily * Math.min(rewardDaily, MAX_STREAK_DAY);
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    public Reward(Parcel in) {
        rewardDaily = in.readInt();
        // writeToParcel stores the flag as the byte 1 or 0; any non-zero byte reads back as true.
        rewardHourly = in.readByte() != 0;
        // A null config is written as null and read back as null.
        config = in.readParcelable(Config.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rewardDaily);
        dest.writeByte((byte) (rewardHourly ? 1 : 0));
        dest.writeParcelable(config, 0);
    }

    public static final Parcelable.Creator<Reward> CREATOR = new Parcelable.Creator<Reward>() {
        @Override
        public Reward createFromParcel(Parcel source) {
            return new Reward(source);
        }

        @Override
        public Reward[] newArray(int size) {
            return new Reward[size];
        }
    };

    /**
     * Coin amounts: daily is the first streak day's reward, hourly the hourly reward.
     */
    public static class Config implements Parcelable {
        public int daily;
        public int hourly;

        public Config() {
        }

        /**
         * Reads daily, then hourly, in the order writeToParcel writes them.
         */
        public Config(Parcel in) {
            daily = in.readInt();
            hourly = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(daily);
            dest.writeInt(hourly);
        }

        public static final Parcelable.Creator<Config> CREATOR = new Parcelable.Creator<Config>() {
            @Override
            public Config createFromParcel(Parcel source) {
                return new Config(source);
            }

            @Override
            public Config[] newArray(int size) {
                return new Config[size];
            }
        };
    }
}
