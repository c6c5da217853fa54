/*
 * Every grant posts to auth/token, and grant_type says which grant it is. tokenRequest builds the
 * shared part, and each caller adds the fields its grant needs. Gson builds the Token through its
 * no-argument constructor, so created is stamped when the answer is parsed.
 */
package com.welnotec.rest.API;

import com.android.volley.Request;
import com.welnotec.models.Token;
import com.welnotec.rest.GSONRequest;
import com.welnotec.rest.RestAuthorizeType;
import com.welnotec.rest.RestListener;

/**
 * OAuth2-style token grants. All of them go out as NONE, so they are never parked behind the
 * token refresh that they serve.
 */
public final class Auth extends Api {

    private Auth() {
    }

    public static void getClientToken(RestListener<Token> listener) {
        // The client_credentials grant gives a token that is not tied to a user.
        addRequest(tokenRequest("client_credentials", listener));
    }

    /**
     * Bad credentials come back as the error "invalid_grant".
     */
    public static void getAccountToken(String username, String password, RestListener<Token> listener) {
        addRequest(tokenRequest("password", listener)
                .addPost("username", username)
                .addPost("password", password));
    }

    public static void refreshToken(Token token, RestListener<Token> listener) {
        // token must not be null; only its refreshToken is sent.
        addRequest(tokenRequest("refresh_token", listener)
                .addPost("refresh_token", token.refreshToken));
    }

    /**
     * Returns the request without queueing it, so callers can add their post fields before
     * addRequest.
     */
    private static GSONRequest<Token> tokenRequest(String grantType, RestListener<Token> listener) {
        return new GSONRequest<Token>(Request.Method.POST, "auth/token", listener, Token.class)
                .setRestAuthorizeType(RestAuthorizeType.NONE)
                .addPost("grant_type", grantType);
    }
}
