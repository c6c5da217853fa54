/*
 * Plain model of a notification's content: text, sender and recipient ids, the Type taken from the
 * message's "type" index, an optional screen to open and up to four string args. getArgInt reads
 * an arg as a number with a fallback, and Type.getTypeByIndex maps the index to a constant,
 * falling back to DEFAULT.
 */
package com.welnotec.models;

/**
 * A notification to show, filled from a GCM message's extras (or built locally). args holds the
 * message's arg0 to arg3.
 */
public class PushNotification {
    public String message;
    public String title;
    public String nick;
    public Type type;
    public int senderId;
    public int recipientId;
    /** Screen to open from the notification; null leaves the controller's default. */
    public Integer open;
    /**
     * Always four slots; each stays null until filled.
     */
    public String[] args = new String[4];

    public PushNotification() {
    }

    /**
     * Parses args[index] as an int. A missing index, null or non-numeric value gives
     * defaultValue.
     */
    public int getArgInt(int index, int defaultValue) {
        // An index outside 0..3 returns the default instead of throwing.
        if (index < 0 || index >= args.length || args[index] == null) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are trimmed, so " 12 " gives 12, while "abc" or "" falls to
            // defaultValue.
            return Integer.parseInt(args[index].trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The GCM "type" extra is the index given to each constant.
     */
    public enum Type {
        DEFAULT(0),
        PRIVATE_MESSAGE(1),
        VISIT(2),
        STATIC_INDEXED_MESSAGE(3),
        STATIC_TEXT_MESSAGE(4),
        INNER_RETENTION(5),
        PHOTO_VOTE(6);

        /**
         * The value sent in the "type" extra, held apart from ordinal().
         */
        public final int index;

        private Type(int index) {
            this.index = index;
        }

        /**
         * An unknown index gives DEFAULT, which shows nothing.
         */
        public static Type getTypeByIndex(int index) {
            // Linear scan over the constants: 6 gives PHOTO_VOTE, while 9 or -1 gives DEFAULT.
            for (Type type : values()) {
                if (type.index == index) {
                    return type;
                }
            }
            return DEFAULT;
        }
    }
}
