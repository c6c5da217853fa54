/*
 * Ad whose body is a string; asking it for media throws IllegalStateException instead of returning
 * null.
 */
package com.welnotec.models;

public class AdModelString extends AdModel {
    public String body;

    @Override
    public String getBodyString() {
        return body;
    }

    @Override
    public Media getBodyMedia() {
        throw new IllegalStateException("You can't get media from not media ad type");
    }
}
