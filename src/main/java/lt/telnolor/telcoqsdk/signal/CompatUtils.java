/*
 * Reports whether the SDK can run. isSupported requires API 15 (Ice Cream Sandwich MR1) or newer,
 * and because isAllowed and isEnabled always return true, the SDK level alone decides it.
 */
package lt.telnolor.telcoqsdk.signal;

import android.content.Context;
import android.os.Build;

public class CompatUtils {

    public static final String tag = CompatUtils.class.getSimpleName();

    private static boolean isSdkAtLeast15() {
        int version = Build.VERSION.SDK_INT;
        return version >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    public static boolean isSupported(Context context) {
        return isSdkAtLeast15() && isAllowed(context);
    }

    public static boolean isEnabled(Context context) {
        return true;
    }

    private static boolean isAllowed(Context context) {
        return true;
    }
}
