/*
 * Uploads photos one after another and mirrors progress in a single notification. init shows an
 * ongoing notification under the intent's index. upload sends one photo and blocks until the REST
 * callback reports success or failure, and either outcome counts the file and updates the progress
 * text. finished turns the notification into a dismissable one that opens the pending intent when
 * tapped.
 */
package com.welnotec.services.fileupload;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.welnotec.models.FileDescription;
import com.welnotec.models.PhotoType;
import com.welnotec.rest.API.Photos;
import com.welnotec.rest.RestError;
import com.welnotec.rest.SilentRestListener;

import java.util.concurrent.Semaphore;

import lt.telnolor.welnotec.R;

public class PhotoUploadExecutor extends FileUploadExecutorBase {

    public static final String EXTRA_PHOTO_TYPE = "PhotoUploadExecutor:photo_type";

    private NotificationCompat.Builder builder;
    private final PhotoType photoType;
    private int uploaded;

    protected PhotoUploadExecutor(Context context, Intent intent) {
        super(context, intent);

        // Photo type sent with every upload, read from the EXTRA_PHOTO_TYPE extra.
        photoType = intent.getParcelableExtra(EXTRA_PHOTO_TYPE);

        builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_icon);
    }

    @Override
    protected void init() {
        builder.setContentTitle(context.getText(R.string.service_file_upload_uploading_photos))
                .setContentText(context.getText(R.string.service_file_upload_upload_start_soon))
                .setOngoing(true);
        // Older platforms require a content intent on a notification, so an empty activity intent
        // is set here until finished supplies the real one.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
        }
        showNotification(builder);
    }

    @Override
    protected void startUploading() {

    }

    @Override
    protected void success(FileDescription file) {
        // Failed files are counted too, so the counter reaches filesCount once every file has been
        // tried.
        uploaded++;
        showProgress();
    }

    @Override
    protected void failed(FileDescription file) {
        uploaded++;
        showProgress();
    }

    @Override
    protected void finished() {
        // setProgress(0, 0, false) removes the bar, and auto-cancel plus not ongoing let the user
        // dismiss the notification.
        builder.setContentTitle(context.getText(R.string.service_file_upload_upload_complete))
                .setProgress(0, 0, false)
                .setContentText(context.getText(R.string.service_file_upload_click_open_gallery))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(false);
        showNotification(builder);
    }

    @Override
    protected void upload(final FileDescription file) {
        // Starts with zero permits, so the acquire below waits until a callback releases; each
        // upload therefore finishes before the next begins.
        final Semaphore semaphore = new Semaphore(0);
        Photos.uploadPhoto(context, photoType, file.uri, new SilentRestListener() {
            @Override
            public void onSuccess(Object response) {
                success(file);
                semaphore.release();
            }

            @Override
            public void onError(RestError error) {
                // A photo the server already has counts as uploaded.
                if ("duplicate_photo".equals(error.error)) {
                    success(file);
                } else {
                    failed(file);
                    super.onError(error);
                }
                semaphore.release();
            }
        });
        semaphore.acquireUninterruptibly();
    }

    private void showNotification(NotificationCompat.Builder builder) {
        // Using index as the id replaces this batch's notification on each update and keeps
        // separate batches apart.
        getNotificationManager().notify(index, builder.build());
    }

    private void showProgress() {
        // Shows an indeterminate bar, with the text formatted from uploaded and filesCount, e.g. 2
        // and 5 after the second of five files.
        builder.setContentTitle(context.getText(R.string.service_file_upload_uploading_photos))
                .setProgress(1, 0, true)
                .setContentText(context.getString(R.string.service_file_upload_uploading_progress, uploaded, filesCount));
        showNotification(builder);
    }
}
