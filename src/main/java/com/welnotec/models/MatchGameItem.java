/*
 * Match game card, parsed from JSON by Gson and passed between screens as a Parcelable. buildGson
 * hands the builder to User's own buildGson, so the nested user is read with User's adapters. The
 * nested Question is itself Parcelable, and the Decision enum lists the answers a player can give.
 */
package com.welnotec.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.GsonBuilder;

/**
 * One match game card: a user, the question asked about them and, in the mutuals list, the
 * answer. The nested user is parsed with User's adapters (0/1 flags, last_visit timestamp).
 */
public class MatchGameItem implements Parcelable, ExtendedGson {
    public User user;
    public Question question;
    public String answer;

    public MatchGameItem() {
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    public MatchGameItem(Parcel in) {
        // The nested objects are read with their own classes' loaders, in the order writeToParcel
        // writes them.
        user = in.readParcelable(User.class.getClassLoader());
        question = in.readParcelable(Question.class.getClassLoader());
        answer = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable also writes the class name, and a null user or question is read back as
        // null.
        dest.writeParcelable(user, 0);
        dest.writeParcelable(question, 0);
        dest.writeString(answer);
    }

    public static final Parcelable.Creator<MatchGameItem> CREATOR = new Parcelable.Creator<MatchGameItem>() {
        @Override
        public MatchGameItem createFromParcel(Parcel source) {
            return new MatchGameItem(source);
        }

        @Override
        public MatchGameItem[] newArray(int size) {
            return new MatchGameItem[size];
        }
    };

    @Override
    public GsonBuilder buildGson(GsonBuilder gsonBuilder) {
        // A throwaway User only supplies its adapter setup; the builder it returns is the one
        // passed in, now set up for User.
        return new User().buildGson(gsonBuilder);
    }

    /**
     * The question of a card; its parcel order is id, then text.
     */
    public static class Question implements Parcelable {
        public int id;
        public String question;

        public Question() {
        }

        public Question(Parcel in) {
            id = in.readInt();
            question = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(question);
        }

        public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
            @Override
            public Question createFromParcel(Parcel source) {
                return new Question(source);
            }

            @Override
            public Question[] newArray(int size) {
                return new Question[size];
            }
        };
    }

    /**
     * The player's answer to a card.
     */
    public enum Decision {
        YES,
        NO,
        MAYBE
    }
}
