/*
 * Extends RestListener with a flag its owner reports as canceled.
 */
package com.welnotec.rest;

public interface CancellableRestListener<T> extends RestListener<T>{
  boolean isCanceled();
}
