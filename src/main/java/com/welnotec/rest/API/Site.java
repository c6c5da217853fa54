/*
 * Covers the two site calls that run with CLIENT authorization: creating an account and getting
 * credentials for a Facebook token. registerUser uses a plain RestRequest that reads only the new
 * account id from the reply and reports failures as RegistrationRestError. Credentials are mapped
 * by Gson into UserCredentials.
 */
package com.welnotec.rest.API;

import com.android.volley.Request;
import com.welnotec.main.Constants;
import com.welnotec.models.RegistrationData;
import com.welnotec.models.RegistrationRestError;
import com.welnotec.models.UserCredentials;
import com.welnotec.rest.GSONRequest;
import com.welnotec.rest.RestAuthorizeType;
import com.welnotec.rest.RestError;
import com.welnotec.rest.RestListener;
import com.welnotec.rest.RestRequest;

import org.json.JSONObject;

public final class Site extends Api {

    private Site(){}

    /**
     * The birthday is formatted with Constants.dateFormatAPI, and the gender object is posted
     * directly. city_id is sent only when positive and fb_token only when present, so a plain
     * sign-up leaves both out.
     */
    public static void registerUser(RegistrationData data, RestListener<Integer> listener) {
        RestRequest<Integer> request = new RestRequest<Integer>(Request.Method.POST, "site/register",
                listener) {
            @Override
            protected Integer parseJSON(String jsonString) throws Exception {
                // Reads the new account's integer "id". If it is missing or not a number,
                // JSONObject throws and parseJSON passes the exception on.
                return new JSONObject(jsonString).getInt("id");
            }

            // Failed registrations are parsed into RegistrationRestError instead of the default
            // error class.
            @Override
            protected Class<? extends RestError> getDefaultRestErrorClass() {
                return RegistrationRestError.class;
            }
        }
                .setRestAuthorizeType(RestAuthorizeType.CLIENT)
                .addPost("nick", data.nick)
                .addPost("email", data.email)
                .addPost("password", data.password)
                .addPost("birthday", Constants.dateFormatAPI.format(data.birthday.getTime()))
                .addPost("gender",data.gender)
                .addPost("country_code", data.countryCode);

        if (data.cityId > 0) {
            request.addPost("city_id", data.cityId);
        }

        if (data.fbToken != null) {
            request.addPost("fb_token", data.fbToken);
        }

        addRequest(request);
    }

    /**
     * Exchanges a Facebook token, sent as the fb_token query parameter, for UserCredentials.
     */
    public static void getUserCredentialsUsingFB(String token, RestListener<UserCredentials> listener) {
        GSONRequest<UserCredentials> request = new GSONRequest<UserCredentials>(
                Request.Method.GET, "site/credentials/fb", listener, UserCredentials.class)
                .setRestAuthorizeType(RestAuthorizeType.CLIENT)
                .addGetParam("fb_token", token);

        addRequest(request);
    }
}
