/*
 * Runs file uploads in the background, one intent at a time. onStartCommand, on the main thread,
 * creates the executor for the intent, lets it show its initial state and stores it keyed by that
 * intent before handing the intent to the IntentService queue. onHandleIntent, on the worker
 * thread, takes that executor back and drives it through startUploading, one upload per file and
 * finished. It then posts a FinishedEvent carrying the intent's index on the bus. IntentBuilder
 * assembles these intents.
 */
package com.welnotec.services.fileupload;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.welnotec.main.Utils;
import com.welnotec.models.FileDescription;
import com.welnotec.services.pushnotification.PushNotificationService;
import com.welnotec.utils.Bus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class FileUploadService extends IntentService {

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_PENDING_INTENT = "pending_intent";
    public static final String EXTRA_FILES = "files";
    public static final String EXTRA_INDEX = "index";

    public static final int TYPE_PHOTO_UPLOAD = 1;

    public FileUploadService() {
        super("FileUploadService");
    }

    /**
     * Intent does not override equals, so lookups match the same Intent object passed from
     * onStartCommand to onHandleIntent. Concurrent, as the main thread adds while the worker
     * thread removes.
     */
    private final ConcurrentHashMap<Intent, FileUploadExecutorBase> fileUploadExecutors = new ConcurrentHashMap<Intent, FileUploadExecutorBase>();

    @Override
    protected void onHandleIntent(Intent intent) {
        // Fetched and then removed, so the map holds only intents still waiting for the worker.
        FileUploadExecutorBase executor = fileUploadExecutors.get(intent);
        fileUploadExecutors.remove(intent);

        executor.startUploading();
        FileDescription[] files = Utils.asArray(intent.getParcelableArrayExtra(EXTRA_FILES), FileDescription[].class);
        for (FileDescription file : files) {
            executor.upload(file);
        }
        executor.finished();
        // Listeners can match this event to their request by the index assigned in
        // IntentBuilder.build.
        Bus.getInstance().post(new FinishedEvent(intent.getIntExtra(EXTRA_INDEX, 0)));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FileUploadExecutorBase executor = FileUploadExecutorBase.getInstance(this, intent);
        executor.init();
        // Stored before super.onStartCommand queues the intent, so the worker never looks up an
        // intent that has no executor yet.
        fileUploadExecutors.put(intent, executor);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bus event posted once for each handled intent, after its executor has finished.
     */
    public static class FinishedEvent {
        public final int index;

        public FinishedEvent(int index) {
            this.index = index;
        }
    }

    /**
     * Collects files, a pending intent and extra values, then builds an intent for this service.
     */
    public static class IntentBuilder {
        private ArrayList<FileDescription> files = new ArrayList<FileDescription>();
        private PendingIntent pendingIntent;
        private Bundle extras = new Bundle();

        private final int type;

        public IntentBuilder(int type) {
            this.type = type;
        }

        public IntentBuilder setPendingIntent(PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
            return this;
        }

        public IntentBuilder addFiles(FileDescription... files) {
            this.files.addAll(Arrays.asList(files));
            return this;
        }

        public IntentBuilder addFiles(Collection<FileDescription> files) {
            this.files.addAll(files);
            return this;
        }

        public IntentBuilder addFile(FileDescription file) {
            this.files.add(file);
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, FileUploadService.class);
            // Caller extras are added first, so the builder's own keys below replace any
            // same-named values given through putExtras.
            intent.putExtras(extras);
            // putExtra takes a Parcelable array here, so the collected files are converted through
            // Utils.asArray.
            intent.putExtra(EXTRA_FILES, Utils.asArray(files.toArray(), Parcelable[].class));
            // A new index from PushNotificationService, used by the executor as its notification
            // id and sent back in FinishedEvent.
            intent.putExtra(EXTRA_INDEX, PushNotificationService.requestUniqueIndexCounter());
            intent.putExtra(EXTRA_TYPE, type);
            intent.putExtra(EXTRA_PENDING_INTENT, pendingIntent);
            return intent;
        }

        public IntentBuilder putExtras(Bundle bundle) {
            extras.putAll(bundle);
            return this;
        }
    }
}
