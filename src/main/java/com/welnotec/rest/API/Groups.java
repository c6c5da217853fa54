/*
 * All four friendship actions go through post. It sends the other member's id as the form field
 * "id" with the account token, so the actions differ only in their path. A new action needs just
 * its path and a call to post.
 */
package com.welnotec.rest.API;

import com.android.volley.Request;
import com.welnotec.rest.RestAuthorizeType;
import com.welnotec.rest.RestListener;
import com.welnotec.rest.VoidRequest;

/**
 * Friend requests and friendship. The answers carry nothing that callers read.
 */
public final class Groups extends Api {

    private Groups() {
    }

    public static void friendRequest(int userId, RestListener listener) {
        post("groups/friends/request", userId, listener);
    }

    public static void confirm(int userId, RestListener listener) {
        post("groups/friends/confirm", userId, listener);
    }

    public static void reject(int userId, RestListener listener) {
        post("groups/friends/reject", userId, listener);
    }

    public static void unfriend(int userId, RestListener listener) {
        post("groups/friends/unfriend", userId, listener);
    }

    /**
     * userId is the other member; the current user is known from the account token.
     */
    private static void post(String path, int userId, RestListener listener) {
        addRequest(new VoidRequest(Request.Method.POST, path, listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addPost("id", userId));
    }
}
