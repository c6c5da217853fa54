/*
 * File kinds with a type name and the extension used for each.
 */
package com.welnotec.models;

public enum MediaFileType {
    VIDEO("video", "mp4"),
    IMAGE("image", "jpg");
    public final String typeString;
    public final String fileExtension;

    private MediaFileType(String typeString, String fileExtension) {
        this.typeString = typeString;
        this.fileExtension = fileExtension;
    }
}
