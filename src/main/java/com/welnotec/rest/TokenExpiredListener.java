/*
 * RestRequest calls this in place of onError on a 401 expired_token or invalid_token reply.
 */
package com.welnotec.rest;

interface TokenExpiredListener {

    void onTokenExpired(final RestRequest request, final RestError error);
}
