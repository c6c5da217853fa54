/*
 * Each method builds a GSONArrayRequest mapped to User[] or FriendModel[] with the account token
 * and queues it. Both search forms share searchRequest, so the rules for the search parameters
 * live in one place. getOnline joins the ids into one query value and asks only for the fields it
 * needs.
 */
package com.welnotec.rest.API;

import com.android.volley.Request;
import com.welnotec.models.FriendModel;
import com.welnotec.models.MembersSearchParams;
import com.welnotec.models.User;
import com.welnotec.rest.GSONArrayRequest;
import com.welnotec.rest.RestAuthorizeType;
import com.welnotec.rest.RestListener;

/**
 * Static entry points for finding other members. All of them use the account token.
 */
public final class Members extends Api {

    private Members() {
    }

    /**
     * The caller passes the path, e.g. "members/filter", "members/filter/online" or
     * "members/filter/recent"; the server applies the stored profile filter.
     */
    public static void filter(String path, int page, int limit, RestListener<User[]> listener) {
        // path is used as given, so it must be a relative API path like the ones in the examples.
        addRequest(new GSONArrayRequest<User[]>(Request.Method.GET, path, listener, User[].class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .setPageLimit(page, limit));
    }

    /**
     * Ids are sent comma separated; the answer holds id and online of each user.
     */
    public static void getOnline(int[] userIds, RestListener<User[]> listener) {
        // Example: {5, 12, 40} becomes "5,12,40", because the separator goes before every id
        // except the first. An empty array sends ids as an empty string.
        StringBuilder ids = new StringBuilder();
        for (int id : userIds) {
            ids.append(ids.length() > 0 ? "," : "").append(id);
        }
        // Only id and online are requested, so the other User fields keep Gson's defaults in the
        // answer.
        addRequest(new GSONArrayRequest<User[]>(Request.Method.GET, "members/online", listener, User[].class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addGetParam("ids", ids.toString())
                .addGetParam("fields", "id,online"));
    }

    public static void search(MembersSearchParams params, int page, int limit, RestListener<User[]> listener) {
        // Paging is added after searchRequest has set the filters.
        addRequest(searchRequest(params, listener).setPageLimit(page, limit));
    }

    public static void search(MembersSearchParams params, RestListener<User[]> listener) {
        // Without setPageLimit, no page or limit parameter is sent.
        addRequest(searchRequest(params, listener));
    }

    /**
     * Only the parameters that are set are sent: nick (exact), nick_part, msisdn and id.
     */
    private static GSONArrayRequest<User[]> searchRequest(MembersSearchParams params, RestListener<User[]> listener) {
        GSONArrayRequest<User[]> request = new GSONArrayRequest<User[]>(Request.Method.GET, "members/search",
                listener, User[].class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT);
        // Each null field is left out entirely, so an all-null params object sends a search with
        // no filters; params itself must not be null.
        if (params.nick != null) {
            request.addGetParam("nick", params.nick);
        }
        if (params.nickPart != null) {
            request.addGetParam("nick_part", params.nickPart);
        }
        if (params.msisdn != null) {
            request.addGetParam("msisdn", params.msisdn);
        }
        if (params.id != null) {
            request.addGetParam("id", params.id);
        }
        return request;
    }

    /**
     * The whole friend list in one answer.
     */
    public static void getFriendsAll(String fields, int limit, RestListener<FriendModel[]> listener) {
        // No page is sent: fields chooses the returned fields, and limit is sent as given.
        addRequest(new GSONArrayRequest<FriendModel[]>(Request.Method.GET, "members/friends", listener,
                FriendModel[].class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addGetParam("fields", fields)
                .addGetParam("limit", limit));
    }

    /**
     * Phone numbers are digits only and comma separated; each user found carries its msisdn.
     */
    public static void getUsersByNumber(String phones, RestListener<User[]> listener) {
        // All numbers go in the form body as one field.
        addRequest(new GSONArrayRequest<User[]>(Request.Method.POST, "members/numbers", listener, User[].class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addPost("numbers", phones));
    }
}
