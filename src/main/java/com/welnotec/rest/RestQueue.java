/*
 * Wraps a Volley request queue and attaches an access token to each request, fetching or
 * refreshing the token when it is missing or invalid. add() routes work to the handler thread.
 * process() reads the Session token for the request's authorize type and then either enqueues the
 * request or starts an Auth call. While that call runs, refreshingToken is set and authorized
 * requests are parked in waitingRequestForToken. The token listeners save or remove the token,
 * clear the flag, and re-add or fail the parked requests. Requests rejected with an expired or
 * invalid token come back through MyAccessTokenExpiredListener.
 */
package com.welnotec.rest;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.welnotec.main.MyApp;
import com.welnotec.models.Token;
import com.welnotec.rest.API.Auth;
import com.welnotec.session.Session;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.StringMapBuilder;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lt.telnolor.welnotec.R;

public class RestQueue {

    private static final String TAG = "RestQueue";
    private final RequestQueue requestQueue;
    /**
     * Set from the start of a client-token or refresh call until its listener finishes. While it
     * is set, process() and onTokenExpired park every request whose type is not NONE instead of
     * sending it.
     */
    private boolean refreshingToken = false;
    /**
     * Holds requests waiting for the current token call. releasePendingRequest re-adds them on
     * success, and the error paths fail or drop them.
     */
    private final List<RestRequest> waitingRequestForToken = new ArrayList<RestRequest>();
    /**
     * Copied into each request whose own Accept-Language is still null when it is processed.
     */
    private Locale acceptLanguage = Locale.ENGLISH;

    /**
     * Binds to the looper of the thread that constructs this queue, so construction must happen on
     * a thread that has a Looper.
     */
    private Handler handler = new Handler();

    public RestQueue(Context context) {
        HttpClientStack httpClientStack = new HttpClientStack(AndroidHttpClient.newInstance(System.getProperty("http.agent")));
        this.requestQueue = Volley.newRequestQueue(context, httpClientStack);
    }

    public void start() {
        requestQueue.start();
    }

    /**
     * Each RestRequest uses its listener as the Volley tag, so this cancels every queued request
     * built with that listener.
     */
    public void cancelRequest(RestListener restListener) {
        requestQueue.cancelAll(restListener);
    }

    public int getSequenceNumber() {
        return requestQueue.getSequenceNumber();
    }

    public Cache getCache() {
        return requestQueue.getCache();
    }

    public void stop() {
        requestQueue.stop();
    }

    public void add(final RestRequest restRequest) {
        add(restRequest, true);
    }

    /**
     * With autoTokenFix false, a missing client token or an invalid token starts no Auth call, and
     * no expiry listener is attached.
     */
    public void add(final RestRequest request, final boolean autoTokenFix) {
        //off the handler thread: read the token here, then process on the handler thread
        if (!handler.getLooper().equals(Looper.myLooper())) {
            getToken(request);
            // Posting makes process() run on the handler's thread. A caller already on that thread
            // runs it directly, so requests keep their call order.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    process(request, autoTokenFix);
                }
            });
        } else {
            process(request, autoTokenFix);
        }
    }

    /**
     * NONE returns null, and so does a type whose Session slot is empty. Any other type throws.
     */
    private Token getToken(RestRequest restRequest) {
        Token token = null;
        final Session session = Session.getInstance();

        switch (restRequest.getRestAuthorizeType()) {
            case CLIENT:
                token = session.getClientToken();
                Log.d(TAG, "client token");
                break;
            case ACCOUNT:
                token = session.getAccountToken();
                Log.d(TAG, "account token");
                break;
            case NONE:
                Log.d(TAG, "no token used");
                break;
            default:
                throw new RuntimeException(String.format("Token gather type for %s is not implemented", restRequest.getRestAuthorizeType().name()));
        }

        if (token != null) {
            Log.d(TAG, "token found");
        }

        return token;
    }

    /**
     * Example: a CLIENT request with no stored token and autoTokenFix true sets refreshingToken
     * and calls Auth.getClientToken. TokenListener.onSuccess then saves the token and calls
     * process(request, false), which now finds the token and enqueues the request.
     */
    private void process(final RestRequest restRequest, final boolean autoTokenFix) {
        Log.d(TAG, String.format("adding request %s into queue. AutoFixToken: %s", restRequest.getUrl(), autoTokenFix));

        Token token;

        // if we are refreshing token should add request into queue, or new request will fail again
        Log.d(TAG, "Refreshing token, adding request to pending list");
        // NONE requests still go out during a token call, because they carry no token.
        if (refreshingToken && restRequest.getRestAuthorizeType() != RestAuthorizeType.NONE) {
            waitingRequestForToken.add(restRequest);
        } else {
            //set proper locale to request
            if (restRequest.getAcceptLanguage() == null) {
                // A language set on the request itself wins over the queue default.
                restRequest.setAcceptLanguage(acceptLanguage);
            }

            //get access token
            token = getToken(restRequest);

            if (token == null && restRequest.getRestAuthorizeType() == RestAuthorizeType.ACCOUNT) {
                // The RestError travels as the VolleyError cause, so RestRequest.deliverError
                // passes it on unchanged. Its 401 code with "invalid_account_token" matches
                // neither token-expiry name, so the listener's onError receives it.
                restRequest.deliverError(new VolleyError(
                    new RestError(HttpURLConnection.HTTP_UNAUTHORIZED, "invalid_account_token", "No existing account token")));
                Crashlytics.logException(new RuntimeException("You asked Account token while no one exists"));

            } else if (autoTokenFix && token == null && restRequest.getRestAuthorizeType() == RestAuthorizeType.CLIENT) {
                // if client null refresh and add request in queue
                Log.d(TAG, "Client token is null, try to gen new one");
                refreshingToken = true;
                Auth.getClientToken(new TokenListener(restRequest));

            } else if (autoTokenFix && token != null && !token.isValid()) {
                // refresh token if needed
                Log.d(TAG, "Try to refresh token");
                refreshingToken = true;
                // RefreshTokenListener re-processes this request once the refreshed token is
                // saved.
                Auth.refreshToken(token, new RefreshTokenListener(restRequest));

            } else {
                if (token != null) {
                    // Re-processing a request replaces this parameter, because URLBuilder keeps
                    // query parameters in a map.
                    restRequest.addGetParam("access_token", token.accessToken);
                    // No expiry listener is attached for requests re-sent after a token call.
                    // Their expired-token 401 then goes to onError instead of starting another
                    // refresh.
                    if (autoTokenFix) {
                        //auto fix error if token is expired
                        restRequest.setTokenExpiredListener(new MyAccessTokenExpiredListener(token));
                    }
                }

                Log.d(TAG, "request added to queue");
                requestQueue.add(restRequest);
            }
        }
    }

    public void cancelAll(RequestQueue.RequestFilter filter) {
        requestQueue.cancelAll(filter);
    }

    /**
     * NONE has no Session slot and throws.
     */
    private void saveToken(RestRequest restRequest, Token token) {
        switch (restRequest.getRestAuthorizeType()) {
            case CLIENT:
                Session.getInstance().setClientToken(token);
                break;
            case ACCOUNT:
                Session.getInstance().setAccountToken(token);
                break;
            default:
                throw new RuntimeException(String.format("Token saving has not implemented for type %s", restRequest.getRestAuthorizeType().name()));
        }
    }

    private void removeToken(RestRequest restRequest) {
        switch (restRequest.getRestAuthorizeType()) {
            case CLIENT:
                Session.getInstance().removeClientToken();
                break;
            case ACCOUNT:
                Session.getInstance().removeAccountToken();
                break;
            default:
                throw new RuntimeException(String.format("Token saving has not implemented for type %s", restRequest.getRestAuthorizeType().name()));
        }
    }

    /**
     * The list is copied and cleared before re-adding, because add() can run process() at once and
     * park requests into this same list if another token call has begun. Callers clear
     * refreshingToken before calling this.
     */
    private void releasePendingRequest() {
        Log.d(TAG, "Add again pending queue into queue");
        List<RestRequest> copy = new ArrayList<RestRequest>(waitingRequestForToken);
        waitingRequestForToken.clear();
        for (RestRequest request : copy) {
            if (!request.isCanceled()) {
                add(request);
            }
        }
    }

    /**
     * Canceled requests are dropped without a callback. The queue is unblocked and the list copied
     * and cleared first, as in releasePendingRequest, so a listener can add() a request again.
     */
    private void notifyPendingRequestError(RestError restError) {
        Log.d(TAG, "Send error to all pending queues");
        List<RestRequest> copy = new ArrayList<RestRequest>(waitingRequestForToken);
        waitingRequestForToken.clear();
        refreshingToken = false;
        for (RestRequest restRequest : copy) {
            if (!restRequest.isCanceled()) {
                restRequest.getListener().onError(restError);
            }
        }
    }

    /**
     * Same copy, clear and unblock steps as notifyPendingRequestError, but each live request gets
     * onNoInternet.
     */
    private void notifyPendingRequestNoInternet() {
        Log.d(TAG, "Send no internet to all pending queues");
        List<RestRequest> copy = new ArrayList<RestRequest>(waitingRequestForToken);
        waitingRequestForToken.clear();
        refreshingToken = false;
        for (RestRequest restRequest : copy) {
            if (!restRequest.isCanceled()) {
                restRequest.getListener().onNoInternet();
            }
        }
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public Locale getAcceptLanguage() {
        return acceptLanguage;
    }

    public void setAcceptLanguage(Locale acceptLanguage) {
        this.acceptLanguage = acceptLanguage;
    }

    /**
     * Handles an Auth token call started for one request. Success stores the token under that
     * request's type, sends that request once more and releases the parked requests. Failures are
     * reported to that request and to every parked one.
     */
    private class TokenListener implements RestListener<Token> {

        private final RestRequest request;

        private TokenListener(RestRequest request) {
            this.request = request;
        }

        @Override
        public void onSuccess(Token token) {
            //set for session from request RestAuthorizationType
            saveToken(request, token);

            Log.d(TAG, "success refresh token");
            // Cleared before process(), otherwise the request would be parked behind its own
            // finished call.
            refreshingToken = false;

            //now add again waiting queue. DO NOT add again this request, add autoFixToken to false to avoid  dummy loop in case bugs
            if (!request.isCanceled()) {
                // With autoTokenFix false, a token that still reports invalid is sent as it is
                // instead of starting another call.
                process(request, false);
            }
            releasePendingRequest();
        }

        @Override
        public void onError(RestError error) {
            Log.d(TAG, "failed to refresh token");
            //deliver error to the request listener
            if (!request.isCanceled()) {
                request.getListener().onError(error);
            }
            // Removing the token makes the next CLIENT request fetch a new one. The next ACCOUNT
            // request fails at once with invalid_account_token.
            removeToken(request);
            notifyPendingRequestError(error);
        }

        @Override
        public void onNoInternet() {
            if (!request.isCanceled()) {
                request.getListener().onNoInternet();
            }
            // The stored token is kept here, so a later add() tries it again.
            notifyPendingRequestNoInternet();
        }

        public RestRequest getRequest() {
            return request;
        }
    }

    /**
     * Used for Auth.refreshToken calls. Success runs through TokenListener.onSuccess; only the
     * error handling differs.
     */
    private class RefreshTokenListener extends TokenListener {

        private RefreshTokenListener(RestRequest request) {
            super(request);
        }

        @Override
        public void onError(RestError error) {
            RestRequest request = getRequest();
            // A CLIENT refresh rejected with 400 expired_token or 401 invalid_token falls back to
            // a new client token with this same listener. refreshingToken and the parked list stay
            // as they are. Because && binds tighter than ||, each code is checked together with
            // its own error name.
            if (request.getRestAuthorizeType() == RestAuthorizeType.CLIENT
                && (error.code == HttpURLConnection.HTTP_BAD_REQUEST && error.error.equalsIgnoreCase("expired_token")
                || error.code == HttpURLConnection.HTTP_UNAUTHORIZED && error.error.equalsIgnoreCase("invalid_token"))) {


                Auth.getClientToken(this); //request a new client token
                Log.d(TAG, "failed refresh client token, so try to gen new one");

            } else {
                // Any other failure ends the session: parked requests are dropped with no
                // callback, the token is removed, and a toast and a logout event are issued.
                Log.d(TAG, "failed to refresh token");
                refreshingToken = false;
                waitingRequestForToken.clear();

                Toast.makeText(MyApp.getInstance(), R.string.your_session_has_been_ended, Toast.LENGTH_LONG).show();

                removeToken(request);

                Analytics.localyticsEvent("logout", new StringMapBuilder()
                    .add("reason", "session_ended")
                    .build());
            }
        }
    }


    /**
     * Keeps the token attached when the request was sent, so an expired-token reply refreshes that
     * exact token.
     */
    private class MyAccessTokenExpiredListener implements TokenExpiredListener {

        private Token token;

        private MyAccessTokenExpiredListener(Token token) {
            assert token != null;
            this.token = token;
        }

        @Override
        public void onTokenExpired(RestRequest request, RestError error) {
            // A request parked here gets the new token when releasePendingRequest re-adds it
            // through process().
            if (refreshingToken && request.getRestAuthorizeType() != RestAuthorizeType.NONE) {
                Log.d(TAG, "Token is expired and queue is blocked until other request fix token");
                waitingRequestForToken.add(request);
            } else {
                Log.d(TAG, "Token is expires and queue is not blocked. Try to refresh token");
                refreshingToken = true;
                Auth.refreshToken(token, new RefreshTokenListener(request));
            }
        }
    }
}
