/*
 * Adds the suggested nicks to the usual REST error fields; Gson leaves altNicks null when the
 * server sends none.
 */
package com.welnotec.models;

import com.welnotec.rest.RestError;
import com.google.gson.annotations.SerializedName;

/**
 * Error of site/register. With "nick_exists" the server may suggest free nicks.
 */
public class RegistrationRestError extends RestError {
    @SerializedName("alt_nicks")
    public String[] altNicks;
}
