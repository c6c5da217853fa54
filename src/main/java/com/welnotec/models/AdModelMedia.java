/*
 * Ad whose body is a Media object; asking it for a string body throws instead of converting.
 */
package com.welnotec.models;

public class AdModelMedia extends AdModel {
    public Media body;

    @Override
    public String getBodyString() {
        throw new IllegalArgumentException("You can't get string body from media type ad");
    }

    @Override
    public Media getBodyMedia() {
        return body;
    }
}
