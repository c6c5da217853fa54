/*
 * Holds the access and refresh tokens with their lifetime. Expiry is judged only on the device,
 * from created plus expiresIn.
 */
package com.welnotec.models;

import com.google.gson.annotations.SerializedName;

/**
 * An OAuth2 token as the token endpoint returns it. created is set when the object is built from
 * the server's answer and kept when Session stores it as JSON, so isValid() works across restarts.
 */
public class Token {
    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("refresh_token")
    public String refreshToken;
    /** Lifetime in seconds. */
    @SerializedName("expires_in")
    public long expiresIn;
    /** When the token was received, in milliseconds. */
    public long created = System.currentTimeMillis();

    public Token() {
    }

    /**
     * False once the lifetime has passed on the local clock.
     */
    public boolean isValid() {
        // Seconds become milliseconds through the factor 1000. Example: created 1,000,000 ms and
        // expiresIn 3600 give an end of 4,600,000 ms.
        return System.currentTimeMillis() < created + expiresIn * 1000L;
    }
}
