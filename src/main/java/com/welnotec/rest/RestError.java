/*
 * Unchecked exception carrying an error code, a short error, a longer description and a URL. It
 * also works as a Gson model, with the JSON key error_description mapped to errorDescription.
 */
package com.welnotec.rest;

import com.welnotec.main.MyApp;
import com.google.gson.annotations.SerializedName;

import lt.telnolor.welnotec.R;

public class RestError extends RuntimeException{
  /**
   * Negative codes are local conditions; positive codes match HTTP status codes.
   */
  public static final int ERROR_NO_INTERNET = -2;
  public static final int ERROR_SOMETHING_ELSE = -1;

  public static final int ERROR_BAD_REQUEST = 400;
  public static final int ERROR_UNAUTHORIZED = 401;
  public static final int ERROR_FORBIDDEN = 403;
  public static final int ERROR_NOT_FOUND = 404;
  public static final int ERROR_METHOD_NOT_ALLOWED= 405;

  public int code;
  public String error;
  @SerializedName("error_description")
  public String errorDescription;
  public String url;

  /**
   * Lets Gson or callers fill the fields afterwards; code stays 0 until it is set.
   */
  public RestError() {
  }

  public RestError(int code, String error, String errorDescription) {
    this.code = code;
    this.error = error;
    this.errorDescription = errorDescription;
  }

  public static RestError getOopsError(){
    return new RestError(ERROR_SOMETHING_ELSE, MyApp.getInstance().getString(R.string.error_oops_short), MyApp.getInstance().getString(R.string.error_oops_long));
  }

  @Override
  public String toString() {
    return "RestError{" +
        "code=" + code +
        ", error='" + error + '\'' +
        ", errorDescription='" + errorDescription + '\'' +
        ", url='" + url + '\'' +
        '}';
  }

  /**
   * Returns the toString form, so anything that prints the message shows all four fields.
   */
  @Override
  public String getMessage() {
    return toString();
  }
}
