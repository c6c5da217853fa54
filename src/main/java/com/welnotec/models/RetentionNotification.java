/*
 * A PushNotification built on the device rather than received; the constructor always fixes its
 * type to INNER_RETENTION.
 */
package com.welnotec.models;

/**
 * A local notification from a retention alarm: days since the app was last left, and whether a
 * user was logged in then.
 */
public class RetentionNotification extends PushNotification {
    public int days;
    public boolean logged;

    public RetentionNotification() {
        type = Type.INNER_RETENTION;
    }
}
