/*
 * Builds a request URL from a base address, path pieces and query parameters, and renders it again
 * on every toString(). Relative URLs get an API prefix read from a system property, which has a
 * default.
 */
package com.welnotec.rest;

import com.welnotec.main.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class URLBuilder {

    private static final String PREFIX_URL = System.getProperty("welnotec.api.url", "https://api.service.example/v1/");
    private String url;
    private ArrayList<String> urlPieces = new ArrayList<String>();
    /**
     * Adding a name twice keeps the last value. The order of parameters in the URL follows HashMap
     * iteration, not insertion order.
     */
    private HashMap<String, String> getParams = new HashMap<String, String>();

    public URLBuilder(String url) {
        // Any string starting with "http" is taken as absolute. A null url becomes the prefix
        // followed by "null".
        if (url != null && url.indexOf("http") == 0) {
            this.url = url;
        } else {
            this.url = PREFIX_URL + url;
        }
    }

    /**
     * Add custom piece into URL path
     * eg. .addUrlPiece("flat").addUrlPiece(3).addUrlPiece("floor")
     * will get --&gt;  url/flat/3/floor
     *
     * @param pieceOfUrl long, int, String
     */
    public URLBuilder addUrlPiece(Object pieceOfUrl) {
        if (pieceOfUrl instanceof Integer
            || pieceOfUrl instanceof Long
            || pieceOfUrl instanceof CharSequence) {

            // Path pieces are joined with '/' and are not URL-encoded.
            urlPieces.add(Utils.parseString(pieceOfUrl));
            return this;
        } else {
            throw new IllegalArgumentException("Param must be int, long or String");
        }
    }

    public URLBuilder addGetParam(String name, Object value) {
        if (value instanceof Integer
            || value instanceof Long
            || value instanceof CharSequence
            || value instanceof Byte) {

            getParams.put(name, Utils.parseString(value));
            return this;
        } else {
            throw new IllegalArgumentException("Param must be int, long, byte or String");
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(url);

        //add url pieces
        for (String urlPiece : urlPieces) {
            builder.append('/').append(urlPiece);
        }

        //add get parameters
        if (getParams.size() > 0) {
            builder.append('?');
            Set<String> keys = getParams.keySet();
            for (String key : keys) {
                try {
                    // Keys and values are form-encoded as UTF-8, so a value "a b" is written as
                    // "a+b".
                    builder.append(URLEncoder.encode(key, "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(getParams.get(key), "UTF-8"))
                        .append('&');
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
            //delete & if it is last char of string
            if ((builder.length() - 1) == builder.lastIndexOf("&")) {
                builder.deleteCharAt(builder.length() - 1);
            }
        }

        return builder.toString();
    }
}
