/*
 * Looks up this package's own ApplicationInfo with its meta-data and returns the key entry as
 * text. It returns null when the package lookup fails, when the manifest has no meta-data, or when
 * the entry is missing.
 */
package lt.telnolor.telcoqsdk.signal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the SDK API key from the application's meta-data in the Android manifest:
 * {@code <meta-data android:name="lt.telnolor.telcoqsdk.API_KEY" android:value="..."/>}.
 */
public class ApiKeyReader {

    public static final String META_DATA_NAME = "lt.telnolor.telcoqsdk.API_KEY";

    /**
     * @return the API key, or null when the manifest has none
     */
    public static String getApiKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A value that looks like a number is stored as one, so any type is read as text.
            Object value = metaData != null ? metaData.get(META_DATA_NAME) : null;
            return value != null ? value.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
