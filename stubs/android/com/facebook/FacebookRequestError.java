// Stand-in for the Facebook SDK 3.x com.facebook.FacebookRequestError: the Facebook Graph service is
// not rebuilt here (see Request). The error a stand-in request reports.
package com.facebook;

/**
 * No getters; the SDK class offers getErrorCode, getErrorType and getErrorMessage.
 */
public final class FacebookRequestError {
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    public FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: errorCode: " + errorCode + ", errorType: " + errorType
                + ", errorMessage: " + errorMessage + "}";
    }
}
