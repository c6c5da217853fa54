/*
 * Base for upload executors, holding the context, pending intent, notification index and file
 * count read from a FileUploadService intent. getInstance picks the subclass from EXTRA_TYPE. The
 * service calls init when the intent arrives, then startUploading, upload for each file and
 * finished on its worker thread, and subclasses report each file through success or failed.
 */
package com.welnotec.services.fileupload;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.welnotec.models.FileDescription;

public abstract class FileUploadExecutorBase {

    protected final Context context;

    protected final PendingIntent pendingIntent;
    protected final int index;
    protected final int filesCount;

    protected FileUploadExecutorBase(Context context, Intent intent) {
        this.context = context;

        pendingIntent = intent.getParcelableExtra(FileUploadService.EXTRA_PENDING_INTENT);
        index = intent.getIntExtra(FileUploadService.EXTRA_INDEX, 0);
        // The intent must carry EXTRA_FILES, because the array's length is read directly.
        filesCount = intent.getParcelableArrayExtra(FileUploadService.EXTRA_FILES).length;
    }

    protected NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static FileUploadExecutorBase getInstance(Context context, Intent intent) {
        // Any type other than TYPE_PHOTO_UPLOAD is rejected, including a missing extra, which
        // reads as 0.
        switch (intent.getIntExtra(FileUploadService.EXTRA_TYPE, 0)) {
            case FileUploadService.TYPE_PHOTO_UPLOAD:
                return new PhotoUploadExecutor(context, intent);
            default:
                throw new IllegalArgumentException("Illegal EXTRA_TYPE");
        }
    }

    protected abstract void init();

    protected abstract void startUploading();

    protected abstract void success(FileDescription file);

    protected abstract void failed(FileDescription file);

    protected abstract void finished();

    protected abstract void upload(FileDescription file);
}
