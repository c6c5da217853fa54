/*
 * Match game calls, all using the account token. The lists use GSONArrayRequest mapped to
 * MatchGameItem[], and likes and mutuals are paged with setPageLimit. playMatchGame reads only the
 * status field of its answer and maps it onto MatchGameStatus.
 */
package com.welnotec.rest.API;

import com.android.volley.Request;
import com.welnotec.models.MatchGameItem;
import com.welnotec.rest.GSONArrayRequest;
import com.welnotec.rest.RestAuthorizeType;
import com.welnotec.rest.RestListener;
import com.welnotec.rest.RestRequest;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The match game: answer questions about other members, see who liked you and mutual likes.
 */
public final class Entertainment extends Api {

    private Entertainment() {
    }

    /**
     * An empty answer means there is nothing left to play.
     */
    public static void getMatchGameItems(int limit, RestListener<MatchGameItem[]> listener) {
        // limit goes as a query parameter; no page is sent, so each call asks for the next items
        // to play.
        addRequest(new GSONArrayRequest<MatchGameItem[]>(Request.Method.GET, "entertainment/matchgame",
                listener, MatchGameItem[].class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addGetParam("limit", limit));
    }

    /**
     * The answer is {"status": "saved"} or {"status": "sets"} when the other user liked back.
     */
    public static void playMatchGame(int userId, int questionId, MatchGameItem.Decision decision,
                                     RestListener<MatchGameStatus> listener) {
        // The decision is sent as its constant name in lower case.
        addRequest(new RestRequest<MatchGameStatus>(Request.Method.POST, "entertainment/matchgame/play", listener) {
            @Override
            protected MatchGameStatus parseJSON(String json) throws Exception {
                // Example: {"status":"sets"} upper-cases to SETS. An unknown status makes valueOf
                // throw IllegalArgumentException, and a missing one makes getString throw
                // JSONException. Locale.ENGLISH keeps the upper-casing independent of the device
                // language, which matters for letters such as the Turkish dotted i.
                return MatchGameStatus.valueOf(new JSONObject(json).getString("status").toUpperCase(Locale.ENGLISH));
            }
        }
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addPost("user_id", userId)
                .addPost("question_id", questionId)
                .addPost("decision", decision.name().toLowerCase(Locale.ENGLISH)));
    }

    public static void getMatchGameLikes(int page, int limit, RestListener<MatchGameItem[]> listener) {
        // setPageLimit sends page and limit; mutuals below are paged the same way.
        addRequest(new GSONArrayRequest<MatchGameItem[]>(Request.Method.GET, "entertainment/matchgame/likes",
                listener, MatchGameItem[].class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .setPageLimit(page, limit));
    }

    public static void getMatchGameMutuals(int page, int limit, RestListener<MatchGameItem[]> listener) {
        addRequest(new GSONArrayRequest<MatchGameItem[]>(Request.Method.GET, "entertainment/matchgame/mutuals",
                listener, MatchGameItem[].class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .setPageLimit(page, limit));
    }

    /**
     * SAVED: the decision was stored; SETS: both users said yes, a mutual attraction.
     */
    public enum MatchGameStatus {
        /**
         * valueOf maps the upper-cased status, so each constant needs a matching lower-case status
         * from the server.
         */
        SAVED, SETS
    }
}
