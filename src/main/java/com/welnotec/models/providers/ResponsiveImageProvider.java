/*
 * Maps a requested pixel width to the URL string of an image to load.
 */
package com.welnotec.models.providers;

public interface ResponsiveImageProvider {
  String getImage(int width);
}
