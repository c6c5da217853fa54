// Stand-in for the Facebook SDK 3.x com.facebook.SessionState: the Facebook sign-in service is not
// rebuilt here (see Session). Only the states the stand-in session goes through.
package com.facebook;

/**
 * Lacks the SDK's CREATED and OPENING states.
 */
public enum SessionState {
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
