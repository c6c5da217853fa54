package com.welnotec;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnotec.main.MainActivity;

import org.junit.Test;

/**
 * The README's start command: the REST stand-in (started by AppTestBase) and prosody, then MainActivity under Robolectric,
 * printing what the first screen shows. With -Dwelnotec.user=nick:password it registers that user on the
 * stand-in and signs in through the login screen first.
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        com.welnotec.chat.Xmpp.startXmpp();
        String user = System.getProperty("welnotec.user");
        MainActivity activity;
        if (user == null) {
            activity = startMain();
        } else {
            // Limit 2 keeps any further colon inside the password, e.g. ann:a:b gives the nick ann
            // and the password a:b.
            String[] nickAndPassword = user.split(":", 2);
            server.createUser(nickAndPassword[0], nickAndPassword[1], "female", "1995-05-05", "LT");
            activity = loginAs(nickAndPassword[0], nickAndPassword[1]);
        }
        System.out.println("== " + current(activity).getClass().getSimpleName() + " shows:");
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A hidden view skips its whole subtree; the walk is depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
