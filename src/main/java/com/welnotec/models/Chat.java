/*
 * Chat message with thread, sender, recipient, text and timestamp, decoded by Gson and passed
 * between Android components as a Parcelable. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, including the local-only preparing and error flags. Ordering,
 * equality and hashing all read time, so it must be set before a Chat is sorted or put into a
 * hashed collection.
 */
package com.welnotec.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Comparator;

public class Chat implements Parcelable, Comparable<Chat> {

    @SerializedName("thread_id") public Long threadId;
    public String text;
    public Calendar time;
    @SerializedName("sender_id") public int senderId;
    @SerializedName("recipient_id") public int recipientId;
    public XMPPMeta meta;
    //fields for local use
    public boolean preparing;
    /**
     * Local flag that never comes from the server but still travels through the parcel.
     */
    public boolean error;

    public Chat() {
    }

    public Chat(Long threadId, int recipientId, int senderId, String text, Calendar time) {
        this.threadId = threadId;
        this.text = text;
        this.time = time;
        this.senderId = senderId;
        this.recipientId = recipientId;
    }

    /**
     * threadId stays null here, as it does for the three-argument constructor.
     */
    public Chat(int recipientId, int senderId, String text, Calendar time) {
        this.text = text;
        this.time = time;
        this.senderId = senderId;
        this.recipientId = recipientId;
    }

    /**
     * Stamps the message with the current moment, so a freshly built chat sorts after older ones.
     */
    public Chat(int recipientId, int senderId, String text) {
        this.recipientId = recipientId;
        this.senderId = senderId;
        this.text = text;
        this.time = Calendar.getInstance();
    }

    /**
     * Delegates to compareTo, so lists sort oldest first; a chat with a null time throws
     * NullPointerException.
     */
    public static Comparator<Chat> comparator = new Comparator<Chat>() {
        @Override
        public int compare(Chat lhs, Chat rhs) {
            return lhs.compareTo(rhs);
        }
    };

    @Override
    public int compareTo(Chat another) {
        return time.compareTo(another.time);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Chat)) return false;
        Chat chat = (Chat) o;
        // Two chats are equal only when both time and text match. A chat with a null time or text
        // equals nothing but itself, even a copy of itself.
        return time != null && text != null && time.equals(chat.time) && text.equals(chat.text);
    }

    public Chat(Parcel in) {
        // Must read in the same order as writeToParcel; swapping any two reads would corrupt every
        // field after them.
        threadId = (Long) in.readValue(Long.class.getClassLoader());
        text = in.readString();
        time = (Calendar) in.readSerializable();
        senderId = in.readInt();
        recipientId = in.readInt();
        meta = in.readParcelable(XMPPMeta.class.getClassLoader());
        preparing = (in.readByte() != 0);
        error = (in.readByte() != 0);
    }

    @Override
    public int hashCode() {
        // Uses time alone, which agrees with equals. For example, 1000 ms gives 31000; larger
        // values are truncated to int. A null time throws.
        return (int) (time.getTimeInMillis() * 31L);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // threadId is written as a value, so a chat without one comes back with a null threadId.
        dest.writeValue(threadId);
        dest.writeString(text);
        dest.writeSerializable(time);
        dest.writeInt(senderId);
        dest.writeInt(recipientId);
        dest.writeParcelable(meta, 0);
        dest.writeByte((byte) (preparing ? 1 : 0));
        dest.writeByte((byte) (error ? 1 : 0));
    }

    public static final Parcelable.Creator<Chat> CREATOR = new Parcelable.Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel source) {
            return new Chat(source);
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };
}
