/*
 * Lets a model add its own Gson settings, such as type adapters, to a builder.
 */
package com.welnotec.models;

import com.google.gson.GsonBuilder;

public interface ExtendedGson {
    public GsonBuilder buildGson(GsonBuilder gsonBuilder);
}
