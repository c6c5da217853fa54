/*
 * Gift from a catalog with a price, categories and four image sizes, one of which is chosen for a
 * given display width.
 */
package com.welnotec.models;

import com.welnotec.models.providers.ResponsiveImageProvider;
import com.google.gson.annotations.SerializedName;

public class Gift implements ResponsiveImageProvider{
    public int id;
    public int price;
    public String name;
    public String thumb;
    public String small;
    public String medium;
    public String large;
    @SerializedName("mime_type")
    public String mimeType;
    public int[] categories;

    @Override
    public String getImage(int width) {
        // Width 30 gives thumb, 60 gives small, 120 gives medium, and 140 or more gives large.
        return width < 50 ? thumb : (width < 100 ? small : ( width < 140 ? medium : large));
    }
}
