// Stand-in for smack-android 4.0.x's org.jivesoftware.smack.SmackAndroid (not served by Maven): the
// per-process Android set-up of Smack. smack-android set a dnsjava resolver and refreshed its
// configuration on connectivity changes; the app connects with a fixed host and port, so no DNS
// lookup is made and Android's own XmlPullParser serves smack-core. What is left is the process-wide
// instance holding the application context until onDestroy releases it.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
    private static SmackAndroid instance;

    private Context context;

    private SmackAndroid(Context context) {
        this.context = context;
    }

    public static synchronized SmackAndroid init(Context context) {
        if (instance == null) {
            instance = new SmackAndroid(context.getApplicationContext());
        } else if (instance.context == null) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public synchronized void onDestroy() {
        context = null;
    }
}
