/*
 * Keeps a process-wide list of ScanEntity records in memory and mirrors it to the private file
 * scans.dat using Java object serialization. The single instance loads the file once, when it is
 * created. addScan appends a scan and rewrites the whole file, and save rewrites the file on
 * demand. One static lock object guards instance creation, loading, saving and additions.
 */
package lt.telnolor.telcoqsdk.storage;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lt.telnolor.telcoqsdk.entity.ScanEntity;
import lt.telnolor.telcoqsdk.signal.SilentLogger;
import lt.telnolor.telcoqsdk.signal.ObjectMapperUtils;

public class ScanFileStorage implements ScanStorage {

    private static final String TAG = ScanFileStorage.class.getSimpleName();

    private static final Object lock = new Object();

    private static ScanFileStorage instance = null;
    /**
     * Handed out directly by getScans, so any change made through that reference is what the next
     * save writes.
     */
    final List<ScanEntity> scans = Collections.synchronizedList(new ArrayList<ScanEntity>());

    private ScanFileStorage(Context context) {
        final List<ScanEntity> loaded = loadScans(context);
        if (loaded != null) {
            scans.addAll(loaded);
        }
    }

    /**
     * The context is used only on the first call, to load the file. Later calls return the
     * existing instance, whatever context they pass.
     */
    public static ScanFileStorage getInstance(final Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ScanFileStorage(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when the file is absent or unreadable, and the constructor then starts with an
     * empty list. ScanEntity declares no serialVersionUID, so changing its fields can make an
     * older file unreadable here. That failure lands in the generic catch.
     */
    private List<ScanEntity> loadScans(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        synchronized (lock) {
            ObjectInputStream objectInputStream = null;
            List<ScanEntity> loadedList = null;
            try {
                objectInputStream = new ObjectInputStream(context.openFileInput("scans.dat"));
                loadedList = (ArrayList<ScanEntity>) objectInputStream.readObject();
                SilentLogger.verbose(TAG, "Restored: " + loadedList);
            } catch (FileNotFoundException fe) {
                // file not found
            } catch (Exception e) {
                SilentLogger.verbose(TAG, "Got unexpected exception: " + e.toString());
            } finally {
                ObjectMapperUtils.closeQuietly(objectInputStream);
            }
            return loadedList;
        }
    }

    /**
     * Overwrites the whole file with a copy of the list taken under the lock. A null context makes
     * this a silent no-op.
     */
    private void saveScans(final Context context) {
        if (context == null) {
            return;
        }
        synchronized (lock) {
            ObjectOutputStream objectOutputStream = null;
            try {
                objectOutputStream = new ObjectOutputStream(
                        new BufferedOutputStream(context.openFileOutput("scans.dat", Context.MODE_PRIVATE))
                );
                objectOutputStream.writeObject(new ArrayList<>(scans));
                SilentLogger.debug(TAG, "Saved: " + scans);
            } catch (Exception e) {
                SilentLogger.verbose(TAG, "Got unexpected exception: " + e.toString());
            } finally {
                ObjectMapperUtils.closeQuietly(objectOutputStream);
            }
        }
    }

    @Override
    public List<ScanEntity> getScans() {
        synchronized (lock) {
            return scans;
        }
    }

    @Override
    public void save(Context context) {
        saveScans(context);
    }

    public void addScan(ScanEntity entity, final Context context) {
        if (entity != null) {
            synchronized (lock) {
                // contains relies on equals, which ScanEntity does not override. Only the very
                // same instance is skipped; an identical-looking copy is still added.
                if (!scans.contains(entity)) {
                    scans.add(entity);
                }
            }
            saveScans(context);
        }
    }
}
