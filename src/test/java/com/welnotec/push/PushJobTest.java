/*
 * Robolectric tests of push handling. Each test logs a member in, stops MainActivity so the app is
 * away, and broadcasts intents shaped like a GCM message. It then checks the notifications the app
 * posts: their text, large icon and grouping, and the "open" extra of their intents. waitForText
 * advances the main looper in small steps until a notification with the given text appears. tap
 * sends a notification's content intent and restarts the stopped activity with the intent that was
 * started. Another test checks the retention alarms set on stop, set again after boot and
 * cancelled on start.
 */
package com.welnotec.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.fragments.PrivateChatFragment;
import com.welnotec.fragments.StatsFragment;
import com.welnotec.services.pushnotification.BaseNotificationController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import lt.telnolor.welnotec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Push registration, GCM pushes by type, and the retention alarms (backend.md §3). */
public class PushJobTest extends AppTestBase {

    @Before
    public void clearControllers() throws Exception {
        // one controller per type, each holding the application it was made with
        Field f = BaseNotificationController.class.getDeclaredField("instances");
        // The map is static, so once its private access is opened it is read with a null target.
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    @Test
    public void privateMessagesWhileAwayAreGroupedWithTheAvatarAndOpenTheChat() throws Exception {
        Member me = new Member(server, "pma", "female", "1990-01-01", "LT"), from = new Member(server, "pmb", "male", "1990-01-01", "LT");
        server.addPhoto(from.id, "standart", "image/png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")));
        loginAs(me.nick, Member.PASSWORD);
        // Pausing and stopping the activity puts the app in the background, where pushes become
        // notifications.
        mainController.pause().stop();

        // Type 1 is a private message. Two from the same sender must merge into one notification
        // with the latest text, the sender as title and 2 as info text.
        push("1", from.id, me.id, "title", from.nick, "message", "Hi there");
        waitForText("Hi there");
        push("1", from.id, me.id, "title", from.nick, "message", "Are you there?");
        Notification n = waitForText("Are you there?");
        assertEquals(from.nick, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("2", n.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        // The large icon comes from the sender's photo, which is a real PNG in this test.
        assertNotNull(n.getLargeIcon());
        assertEquals(1, notifications().getActiveNotifications().length);

        tap(n);
        waitFor(() -> current(mainController.get()) instanceof PrivateChatFragment);
        assertEquals(from.id, ((PrivateChatFragment) current(mainController.get())).getUser().id);
        assertEquals(0, notifications().getActiveNotifications().length); // the chat clears its notification
    }

    @Test
    public void pushesShowWithoutTheAvatarWhenItFailsToLoadOrIsMissing() throws Exception {
        Member me = new Member(server, "afa", "female", "1990-01-01", "LT"), from = new Member(server, "afb", "male", "1990-01-01", "LT");
        // These bytes are not an image, so decoding the avatar fails; the notification must still
        // appear, without a large icon.
        server.addPhoto(from.id, "standart", "image/png", "not a picture".getBytes(StandardCharsets.UTF_8));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // the avatar fails to decode, as on a device
        Context app = loginAs(me.nick, Member.PASSWORD).getApplicationContext();
        mainController.pause().stop();

        push("1", from.id, me.id, "title", from.nick, "message", "Hi there");
        assertNull(waitForText("Hi there").getLargeIcon());
        // Types 2 and 6 must also post when the avatar fails or is missing; the third member never
        // had a photo added.
        push("2", from.id, me.id, "nick", from.nick);
        waitForText(app.getString(R.string.notification_visit, from.nick));
        int plain = new Member(server, "afc", "male", "1990-01-01", "LT").id;
        push("6", plain, me.id, "nick", "nophoto"); // a voter without a photo
        waitForText(app.getString(R.string.notification_vote));
    }

    @Test
    public void eachPushTypeGetsItsNotificationOnlyWhileTheAppIsAway() throws Exception {
        Member me = new Member(server, "pta", "female", "1990-01-01", "LT"), from = new Member(server, "ptb", "male", "1990-01-01", "LT");
        server.addPhoto(from.id, "standart", "image/png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_launcher.png")));
        Context app = loginAs(me.nick, Member.PASSWORD).getApplicationContext();
        // A type 4 push while MainActivity runs posts nothing. After it stops, a push for another
        // recipient, type 0 and an unknown type must post nothing either.
        push("4", from.id, me.id, "message", "While you look"); // MainActivity started: it takes the push
        mainController.pause().stop();
        push("4", from.id, me.id + 1, "message", "For someone else");
        push("0", from.id, me.id, "message", "Silent");
        push("x", from.id, me.id, "message", "Bad type");
        // Waits a fixed 1.5 s of wall-clock time, since checking that nothing appears leaves no
        // event to wait for.
        long settled = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(0, notifications().getActiveNotifications().length);

        // arg0 carries the visit count: 3 gives the plural group text, and the intent's open extra
        // is 9, while a vote's is 10.
        push("2", from.id, me.id, "nick", from.nick, "arg0", "3");
        Notification visits = waitForText(app.getResources().getQuantityString(R.plurals.notification_visit_group, 3, 3));
        assertEquals(9, open(visits));
        push("6", from.id, me.id, "nick", from.nick);
        Notification vote = waitForText(app.getString(R.string.notification_vote));
        assertEquals(from.nick, vote.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(10, open(vote));
        // Tapping the vote notification opens the stats screen on its second tab, index 1.
        tap(vote);
        waitFor(() -> current(mainController.get()) instanceof StatsFragment);
        assertEquals(1, ((ViewPager) current(mainController.get()).getView().findViewById(R.id.pager_fragment_pager)).getCurrentItem());
        mainController.pause().stop();

        // Type 3 chooses a built-in text by the number in message instead of showing it. Type 4
        // shows its message as it is.
        push("3", from.id, me.id, "message", "2");
        waitForText(app.getString(R.string.static_notification_2));
        push("4", from.id, me.id, "message", "Server news");
        waitForText("Server news");
        assertEquals(2, notifications().getActiveNotifications().length); // profile actions and static texts
    }

    @Test
    public void retentionAlarmsAreSetOnStopAgainAfterBootPostTheirTextAndStopOnStart() throws Exception {
        String nick = new Member(server, "ret", "female", "1990-01-01", "LT").nick;
        Context app = loginAs(nick, Member.PASSWORD).getApplicationContext();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        mainController.pause().stop();
        // Stopping must schedule six alarms whose intents carry a days extra.
        assertEquals(6, retentionAlarms(alarms));

        ShadowAlarmManager.reset(); // a reboot drops them
        // The boot broadcast is addressed to this package and must schedule the same six again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        assertEquals(6, retentionAlarms(alarms));
        // Fires only the alarms whose days extra is 3.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("days", 0) == 3) alarms.fireAlarm(alarm);
        }
        waitForText(app.getString(R.string.retention_notification_1)); // logged in, nothing unread, day 3

        // Restarting the activity must cancel every retention alarm.
        mainController.restart();
        assertEquals(0, retentionAlarms(alarms));
    }

    private static int retentionAlarms(ShadowAlarmManager alarms) {
        int count = 0;
        // Counts only alarms whose saved intent has a days extra, so other alarms the app
        // schedules are ignored.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().hasExtra("days")) count++;
        }
        return count;
    }

    /** A GCM message as the push host broadcasts it: every value a string. */
    private static void push(String type, int sender, int recipient, String... extras) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("type", type).putExtra("sender_id", "" + sender).putExtra("recipient_id", "" + recipient);
        // Extras come as name-value pairs; an odd count makes the last name throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
        // Lets the receiver run before the caller checks anything.
        idle();
    }

    /** The user taps the notification: the host brings the stopped MainActivity back with its intent. */
    private static void tap(Notification n) throws Exception {
        // Sending the pending intent records an activity start. getNextStartedActivity hands it to
        // the controller as the new intent before restart and resume.
        n.contentIntent.send();
        mainController.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).restart().resume();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification waitForText(String text) throws Exception {
        // The one-element array lets the lambda store the match. The last matching notification
        // wins, and a text that is never posted keeps waitFor polling.
        final Notification[] found = new Notification[1];
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // Volley's ImageLoader batches its answers
            for (Notification n : shadowOf(notifications()).getAllNotifications()) {
                CharSequence t = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (t != null && t.toString().equals(text)) found[0] = n;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static int open(Notification n) {
        // Returns 0 when the content intent has no open extra.
        return shadowOf(n.contentIntent).getSavedIntent().getIntExtra("open", 0);
    }
}
