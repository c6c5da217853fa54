/*
 * Minimal response model holding only an integer success value.
 */
package com.welnotec.models;

public class DefaultModel {
    public int success;
}
