// Stand-in for the Facebook SDK 3.x com.facebook.Request: the Facebook Graph service is not rebuilt
// here. A "me" request answers with the Graph "me" map set by Session.setTestSession, for an
// opened session; otherwise with an error. The callback is posted on the main looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.util.Map;

public class Request {

    /** Called with the user of a "me" request, or null with the error in the response. */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * Returns void where the SDK returns a RequestAsyncTask; the answer comes from Session's test
     * map, read now, not from a Graph call.
     */
    public void executeAsync() {
        final Map<String, Object> me = Session.getTestMe();
        final boolean opened = session != null && session.isOpened();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (!opened) {
                    callback.onCompleted(null, new Response(null,
                            new FacebookRequestError(190, "OAuthException", "An active access token must be used")));
                } else if (me == null) {
                    callback.onCompleted(null, new Response(null,
                            new FacebookRequestError(-1, "FacebookException", "No Graph user is set")));
                } else {
                    GraphUser user = new GraphUserImpl(new JSONObject(me));
                    callback.onCompleted(user, new Response(user, null));
                }
            }
        });
    }

    private static final class GraphUserImpl implements GraphUser {
        private final JSONObject object;

        GraphUserImpl(JSONObject object) {
            this.object = object;
        }

        @Override
        public JSONObject getInnerJSONObject() {
            return object;
        }
    }
}
