// Stand-in for the Facebook SDK 3.x com.facebook.Session: the Facebook sign-in service is not rebuilt
// here. Tests play the signed-in Facebook user through setTestSession(token, me): openActiveSession
// then opens a session with that access token and reports SessionState.OPENED; with no token set
// it reports CLOSED_LOGIN_FAILED. Callbacks are posted on the main looper, as the SDK does.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.List;
import java.util.Map;

public class Session {

    /** Called whenever the state of a session changes. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static String testAccessToken;
    private static Map<String, Object> testMe;
    private static Session activeSession;

    private String accessToken;
    private SessionState state;

    private Session(String accessToken, SessionState state) {
        this.accessToken = accessToken;
        this.state = state;
    }

    /**
     * Test hook: the access token the signed-in Facebook user has and the Graph "me" object
     * Request.newMeRequest returns for it. A null token means nobody can sign in.
     */
    public static synchronized void setTestSession(String accessToken, Map<String, Object> me) {
        testAccessToken = accessToken;
        testMe = me;
    }

    static synchronized Map<String, Object> getTestMe() {
        return testMe;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * Opens a new active session for the signed-in test user and reports the outcome to the
     * callback on the main looper.
     */
    public static Session openActiveSession(Context context, Fragment fragment, boolean allowLoginUI,
            List<String> permissions, final StatusCallback callback) {
        final Session session;
        synchronized (Session.class) {
            // allowLoginUI, permissions, context and fragment are ignored, so a set token always
            // opens a session; the SDK, with allowLoginUI false and no cached token, opens nothing
            // and returns null.
            session = testAccessToken != null
                    ? new Session(testAccessToken, SessionState.OPENED)
                    : new Session(null, SessionState.CLOSED_LOGIN_FAILED);
            activeSession = session;
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Called once with the final state; the SDK first reports OPENING as well.
                    callback.call(session, session.getState(), null);
                }
            });
        }
        return session;
    }

    /** No Facebook login activity is started by the stand-in, so no result is its own. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public synchronized void closeAndClearTokenInformation() {
        accessToken = null;
        state = SessionState.CLOSED;
    }

    public synchronized boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public synchronized SessionState getState() {
        return state;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }
}
