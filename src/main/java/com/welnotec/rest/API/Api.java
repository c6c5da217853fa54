/*
 * The subclasses are groups of static calls. Each builds a request and passes it here; by default
 * the queue also takes care of the token.
 */
package com.welnotec.rest.API;

import com.welnotec.main.MyApp;
import com.welnotec.rest.RestRequest;

/**
 * Base of the API classes: hands their requests to the app's RestQueue.
 */
public class Api {

    protected Api() {
    }

    public static void addRequest(RestRequest request) {
        addRequest(request, true);
    }

    /**
     * With autoTokenFix false the queue neither fetches nor refreshes a token for this request.
     */
    public static void addRequest(RestRequest request, boolean autoTokenFix) {
        MyApp.getInstance().getRestQueue().add(request, autoTokenFix);
    }
}
