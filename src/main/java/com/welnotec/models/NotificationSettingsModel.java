/*
 * Two integer notification settings, one for friends and one for others.
 */
package com.welnotec.models;

public class NotificationSettingsModel {
    public int friends;
    public int others;
}
