/*
 * RestError with code -2 whose short and long messages both use the localized no-internet string.
 */
package com.welnotec.rest;

import com.welnotec.main.MyApp;

import lt.telnolor.welnotec.R;

public class NoInternetError extends RestError {
  public NoInternetError() {
    super(ERROR_NO_INTERNET, MyApp.getInstance().getString(R.string.error_no_internet), MyApp.getInstance().getString(R.string.error_no_internet));
  }
}
