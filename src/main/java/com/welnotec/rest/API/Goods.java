/*
 * The gift list and the purchase are plain account requests. uploadFile builds a multipart body
 * from a URI before anything is queued. It works out the MIME type first from the path's extension
 * and then from the ContentResolver. If the file cannot be opened, the failure goes to the
 * listener's onError and nothing is queued.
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
import com.welnotec.models.DefaultModel;
import com.welnotec.models.Gift;
import com.welnotec.rest.GSONArrayRequest;
import com.welnotec.rest.MultipartGSONRequest;
import com.welnotec.rest.RestAuthorizeType;
import com.welnotec.rest.RestError;
import com.welnotec.rest.RestListener;
import com.welnotec.rest.VoidRequest;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Gifts and files sent into a private chat.
 */
public final class Goods extends Api {

    private Goods() {
    }

    public static void getGifts(RestListener<Gift[]> listener) {
        addRequest(new GSONArrayRequest<Gift[]>(Request.Method.GET, "goods/gifts", listener, Gift[].class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT));
    }

    /**
     * Fails with "no_coins" when the sender cannot pay the gift's price.
     */
    public static void buyGift(int giftId, int recipientId, RestListener listener) {
        addRequest(new VoidRequest(Request.Method.POST, "goods/gifts/buy", listener)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT)
                .addPost("gift_id", giftId)
                .addPost("recipient_id", recipientId));
    }

    /**
     * Sends the file as multipart "file" with "recipient_id", the same way Photos.uploadPhoto does.
     */
    public static void uploadFile(Context context, int recipientId, Uri fileUri, RestListener<DefaultModel> listener) {
        // getFileExtensionFromUrl works on the path string, so a path without a dot gives an empty
        // extension and the lookup below returns null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileUri.getPath());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime == null) {
            // content:// URIs from the gallery carry no extension
            mime = context.getContentResolver().getType(fileUri);
        }
        InputStream is;

        // Opening fails when the URI no longer points to readable content.
        try {
            is = context.getContentResolver().openInputStream(fileUri);
        } catch (FileNotFoundException e) {
            // Logs the exception, then reports a generic error instead of the exception itself.
            Crashlytics.logException(e);
            // the caller's upload flag is cleared only through the listener
            listener.onError(RestError.getOopsError());
            return;
        }

        // The URI's last path segment becomes the file name in the file part's header, next to the
        // recipient as a text part.
        HttpEntity httpEntity = MultipartEntityBuilder.create()
                .addBinaryBody("file", is, ContentType.create(mime), fileUri.getLastPathSegment())
                .addTextBody("recipient_id", String.valueOf(recipientId))
                .build();

        // MultipartGSONRequest posts the built entity to goods/file, and the answer maps to
        // DefaultModel.
        addRequest(new MultipartGSONRequest<DefaultModel>("goods/file", httpEntity, listener, DefaultModel.class)
                .setRestAuthorizeType(RestAuthorizeType.ACCOUNT));
    }
}
