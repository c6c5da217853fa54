/*
 * Sends photo requests for the signed-in account, all with ACCOUNT authorization, and passes each
 * one to addRequest. uploadPhoto is the only involved path. It works out a MIME type from the URI,
 * opens the content through the context's ContentResolver, wraps the stream and a type field in a
 * multipart entity, and sends that as a MultipartGSONRequest parsed into DefaultModel. Every other
 * method is a VoidRequest sent as a GET, with the photo or user id as a query parameter.
 */
package com.welnotec.rest.API;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.entity.ContentType;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder;

import com.android.volley.Request;
import com.crashlytics.android.Crashlytics;
import com.welnotec.main.MyApp;
import com.welnotec.models.DefaultModel;
import com.welnotec.models.PhotoType;
import com.welnotec.rest.MultipartGSONRequest;
import com.welnotec.rest.RestAuthorizeType;
import com.welnotec.rest.RestListener;
import com.welnotec.rest.VoidRequest;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class Photos extends Api {

    public static void uploadPhoto(Context context, PhotoType photoType, Uri fileUri, RestListener listener) {

        // The MIME type comes from the extension in the URI path, for example "a.jpg" gives "jpg"
        // and then "image/jpeg"; a gallery content:// URI has none, so the content resolver is asked.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.getPath());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // This falls back to the resolver's own type when the extension gives no match.
        if (mime == null) mime = context.getContentResolver().getType(fileUri);
        InputStream is;

        // If the URI cannot be opened, the user sees the generic error toast, the exception is
        // logged to Crashlytics and the method returns. No request is queued, so the listener is
        // never called on this path.
        try {
            is = context.getContentResolver().openInputStream(fileUri);
        } catch (FileNotFoundException e) {
            MyApp.getInstance().showOopsToast();
            Crashlytics.logException(e);
            return;
        }

        // The file goes in the "picture" part, named after the URI's last path segment, and the
        // "type" text part carries photoType.getName().
        HttpEntity httpEntity = MultipartEntityBuilder.create()
                .addBinaryBody("picture", is, ContentType.create(mime), fileUri.getLastPathSegment())
                .addTextBody("type", photoType.getName())
                .build();

        MultipartGSONRequest<DefaultModel> request = new MultipartGSONRequest<DefaultModel>("profile/photos",
                httpEntity, listener, DefaultModel.class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT);

        addRequest(request);
    }

    /**
     * Asks for access to the private photos of userId.
     */
    public static void requestPhotoPrivateAccess(int userId, RestListener listener) {
        VoidRequest request = new VoidRequest(Request.Method.GET, "profile/photos/private/request",
                listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addGetParam("user_id", userId);

        addRequest(request);
    }

    /**
     * Confirms private photo access for userId, on the path next to the request call.
     */
    public static void requestPhotoPrivateConfirm(int userId, RestListener listener) {
        VoidRequest request = new VoidRequest(Request.Method.GET, "profile/photos/private/confirm",
                listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addGetParam("user_id", userId);

        addRequest(request);
    }

    /**
     * Deletes the photo with the given id. It is sent as a GET, like all the other calls here
     * except the upload.
     */
    public static void deletePhoto(int photoId, RestListener listener) {
        VoidRequest request = new VoidRequest(Request.Method.GET, "profile/photos/delete",
                listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addGetParam("id", photoId);

        addRequest(request);
    }

    /**
     * Asks the server to rotate the photo with the given id.
     */
    public static void rotatePhoto(int photoId, RestListener listener) {
        VoidRequest request = new VoidRequest(Request.Method.GET, "profile/photos/rotate",
                listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addGetParam("id", photoId);

        addRequest(request);
    }

    /**
     * Makes the photo with the given id the main profile photo.
     */
    public static void markPhotoAsMain(int photoId, RestListener listener) {
        VoidRequest request = new VoidRequest(Request.Method.GET, "profile/photos/main",
                listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addGetParam("id", photoId);

        addRequest(request);
    }

    /**
     * The byte vote is sent as the "rate" query parameter, next to the photo id.
     */
    public static void vote(int photoId, byte vote, RestListener listener) {
        VoidRequest request = new VoidRequest(Request.Method.GET, "profile/photos/vote",
                listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addGetParam("id", photoId)
                .addGetParam("rate", vote);

        addRequest(request);
    }
}
