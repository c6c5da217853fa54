/*
 * Callback for the outcome of a request: a parsed result, an error, or no connection.
 */
package com.welnotec.rest;

public interface RestListener<T> {
  void onSuccess(T response);
  void onError(RestError error);
  void onNoInternet();
}
