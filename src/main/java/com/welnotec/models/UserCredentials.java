/*
 * Plain holder with no behaviour; both fields stay null until set.
 */
package com.welnotec.models;

/**
 * Login name and password of the account linked to a Facebook token.
 */
public class UserCredentials {
    public String username;
    public String password;
}
