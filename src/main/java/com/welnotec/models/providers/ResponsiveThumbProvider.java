/*
 * Chooses between two stored image strings by the requested width.
 */
package com.welnotec.models.providers;

import android.text.TextUtils;

public class ResponsiveThumbProvider implements ResponsiveImageProvider {

  private final String thumb;
  private final String thumb2;

  public ResponsiveThumbProvider(String thumb, String thumb2) {
    this.thumb = thumb;
    this.thumb2 = thumb2;
  }

  public String getImage(int width) {
    // Width 50 with a non-empty thumb returns thumb; width 51, or a null or empty thumb, returns
    // thumb2.
    return width <= 50 && !TextUtils.isEmpty(thumb) ? thumb : thumb2;
  }
}
