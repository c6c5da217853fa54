/*
 * Robolectric test of the unread-message badge. The launcher badge is read back from the last
 * badge-count broadcast the app sent. The action bar logo counts as badged when its bitmap is not
 * the launcher icon's. A member with one message on the server logs in, a second message arrives
 * through onReceivedMessage, and logging out must reset both badges.
 */
package com.welnotec.push;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.main.MainActivity;
import com.welnotec.models.Chat;
import com.welnotec.utils.UserStatusService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import lt.telnolor.welnotec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The unread badge on the launcher icon and on the action bar logo (UserStatusService, MainActivity). */
public class BadgeJobTest extends AppTestBase {

    /**
     * Runs before each test so a fresh UserStatusService is created for it.
     */
    @Before
    public void clearCounts() throws Exception {
        clearStatic(UserStatusService.class, "instance"); // keeps the counts and the application it was made with
    }

    @Test
    public void unreadCountsBadgeTheLauncherAndTheLogoUntilLogout() throws Exception {
        Member me = new Member(server, "bdg", "female", "1990-01-01", "LT"), from = new Member(server, "bdo", "male", "1990-01-01", "LT");
        server.sendMessage(from.id, me.id, "Hello");
        MainActivity activity = loginAs(me.nick, Member.PASSWORD);
        waitFor(() -> launcherBadge() == 1); // the server's count

        activity.openSettings(); // away from Home the logo counts new messages
        idle();
        waitFor(() -> pendingCalls() == 0); // the count refreshes of login, resume and the daily reward land first
        // as ChatService hands on an XMPP message
        activity.onReceivedMessage(from.nick.toLowerCase() + "@xmpp.chat.example", new Chat(me.id, from.id, "Still there?"));
        waitFor(() -> launcherBadge() == 2);
        assertTrue(logoIsBadged(activity));

        activity.logout();
        idle();
        assertEquals(0, launcherBadge());
        assertFalse(logoIsBadged(activity));
    }

    private static int launcherBadge() {
        // Stays -1 when no badge broadcast was sent. Otherwise the last matching intent wins,
        // because each match overwrites count.
        int count = -1;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) count = i.getIntExtra("badge_count", -1);
        }
        return count;
    }

    /** The logo appcompat keeps for the action bar differs from the plain launcher icon. */
    private static boolean logoIsBadged(MainActivity activity) throws Exception {
        // Reaches appcompat's private fields by reflection, from the action bar to its toolbar
        // wrapper to the logo drawable. If a field is renamed, getDeclaredField throws and the
        // test fails.
        Object bar = activity.getSupportActionBar();
        Field toolbar = bar.getClass().getDeclaredField("mDecorToolbar");
        toolbar.setAccessible(true);
        Object wrapper = toolbar.get(bar);
        Field logo = wrapper.getClass().getDeclaredField("mLogo");
        logo.setAccessible(true);
        Bitmap shown = ((BitmapDrawable) logo.get(wrapper)).getBitmap();
        // Compares bitmap identity, not pixels: any bitmap drawn for a badge is a different object
        // from the launcher icon's.
        return shown != ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
    }
}
