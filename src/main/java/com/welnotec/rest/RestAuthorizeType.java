/*
 * Three authorization modes that a request can be set to through setRestAuthorizeType.
 */
package com.welnotec.rest;

public enum RestAuthorizeType {
  CLIENT, ACCOUNT, NONE
}
