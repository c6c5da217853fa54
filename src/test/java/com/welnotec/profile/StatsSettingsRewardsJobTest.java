/*
 * Robolectric tests that run MainActivity against the test server. They cover three flows. The
 * visits and photo-votes tabs of the stats screen go from their empty views to one row each. The
 * settings screen writes a local preference and a server-side notification setting. The
 * daily-coins dialog is followed later by the hourly reward toast. Each test creates members on
 * the server, logs one in with loginAs, then drives the UI by clicks and waits with waitFor until
 * the asynchronous answers have landed. The private helpers count list cells, tap preference rows
 * by title and find the daily-coins dialog among the activity's fragments.
 */
package com.welnotec.profile;

import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.fragments.HomeFragment;
import com.welnotec.fragments.NotificationSettingsFragment;
import com.welnotec.fragments.PhotoVotesFragment;
import com.welnotec.fragments.SettingsFragment;
import com.welnotec.fragments.StatsFragment;
import com.welnotec.fragments.VisitsFragment;
import com.welnotec.fragments.dialogs.DailyCoinsDialog;
import com.welnotec.main.MainActivity;
import com.welnotec.utils.Settings;
import com.welnotec.widgets.LoaderLayout;
import com.welnotec.widgets.PhotoVotesItemView;
import com.welnotec.widgets.UserPreviewView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import lt.telnolor.welnotec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatsSettingsRewardsJobTest extends AppTestBase {

    /** The cells of the given type that a list's rows show. */
    private static int cells(ListView list, Class<?> type) {
        int n = 0;
        // Builds every row fresh from the adapter instead of reading the ListView's children, so
        // rows count even if the list was never laid out. Only direct children of each row are
        // checked. A null adapter, or a row that is not a ViewGroup, adds nothing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (int c = 0; row instanceof ViewGroup && c < ((ViewGroup) row).getChildCount(); c++) {
                if (type.isInstance(((ViewGroup) row).getChildAt(c))) n++;
            }
        }
        return n;
    }

    @Test
    public void visitorsAndPhotoVotesWithTheirEmptyViews() throws Exception {
        Member ann = new Member(server, "ann", "female", "1990-01-01", "LT");
        Member bob = new Member(server, "bob", "male", "1988-05-05", "LT");
        // The nanoTime suffix makes the photo bytes differ from one run to the next.
        int photo = server.addPhoto(ann.id, "standart", "image/jpeg", ("p" + System.nanoTime()).getBytes());
        final MainActivity a = loginAs(ann.nick, "secret1");

        a.findViewById(R.id.side_menu_visits).performClick();
        idle();
        StatsFragment stats = (StatsFragment) current(a);
        final VisitsFragment visits = (VisitsFragment) stats.getFragment(0);
        // Nobody has visited yet, so the first tab must settle on its empty view, and so must the
        // votes tab after switching to it.
        waitFor(() -> visits.getLoaderView().getLayout() == LoaderLayout.LAYOUT_EMPTY_VIEW);
        assertTrue(As.texts(visits.getLoaderView()).contains(a.getString(R.string.fr_visits_empty_list)));
        stats.setSelectedTab(1);
        idle();
        final PhotoVotesFragment votes = (PhotoVotesFragment) stats.getFragment(1);
        waitFor(() -> votes.getLoaderView().getLayout() == LoaderLayout.LAYOUT_EMPTY_VIEW);
        assertTrue(As.texts(votes.getLoaderView()).contains(a.getString(R.string.fr_photo_votes_no_items)));

        // The second member fetches the first member's profile, which records a visit, and rates
        // her photo 5, which records a vote. The lists only show these after onRefreshStarted asks
        // again, as a pull-to-refresh would.
        bob.call("GET", "profile", "id", ann.id, "fields", "standart");
        bob.call("GET", "profile/photos/vote", "id", photo, "rate", 5);
        votes.onRefreshStarted(votes.getListView());
        waitFor(() -> cells(votes.getListView(), PhotoVotesItemView.class) == 1);
        // Back on the visits tab, its refresh must end with exactly one row and the loader showing
        // content instead of the empty view.
        stats.setSelectedTab(0);
        visits.onRefreshStarted(visits.getListView());
        waitFor(() -> cells(visits.getListView(), UserPreviewView.class) == 1);
        assertEquals(LoaderLayout.LAYOUT_CONTENT, visits.getLoaderView().getLayout());
    }

    /** Clicks the preference row with the title, as the preference list does on a tap. */
    private static void click(ListView list, CharSequence title) {
        // Unlike tap, idle lets everything the click posted run, including server answers that
        // have already arrived.
        tap(list, title);
        idle();
    }

    /** Taps the preference row with the title, leaving what it posts (the answers too) unrun. */
    private static void tap(ListView list, CharSequence title) {
        // Searches the adapter's items, not its views, for a Preference whose title equals the
        // text. It clicks that row with its adapter position and id. If no title matches, the test
        // fails with an AssertionError naming the title.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && title.equals(((Preference) item).getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    @Test
    public void appSettingsAndServerNotificationSettings() throws Exception {
        final Member ann = new Member(server, "ann", "female", "1990-01-01", "LT");
        final MainActivity a = loginAs(ann.nick, "secret1");
        // left before the server's settings arrive: their late answer changes nothing
        a.findViewById(R.id.side_menu_settings).performClick();
        idle();
        // tap rather than click, so the notification screen's request to the server is still
        // unanswered when the screen is left.
        tap((ListView) current(a).getView().findViewById(android.R.id.list), a.getString(R.string.preference_notification_messages));
        // Runs only the queued fragment transaction, so the notification screen is current while
        // its server call is still pending.
        a.getSupportFragmentManager().executePendingTransactions();
        assertTrue(current(a) instanceof NotificationSettingsFragment);
        a.onBackPressed();
        a.getSupportFragmentManager().executePendingTransactions();
        // The pending calls may finish only after going back, and Home must still be the current
        // screen once they have.
        waitFor(() -> pendingCalls() == 0);
        assertTrue(current(a) instanceof HomeFragment);

        a.findViewById(R.id.side_menu_settings).performClick();
        idle();
        SettingsFragment settings = (SettingsFragment) current(a);
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        // The list shows the Wi-Fi choice text. Vibrate starts enabled, and one click on its row
        // turns the stored setting off.
        assertTrue(As.texts(list).contains("Only on Wi-Fi"));
        assertTrue(Settings.getInstance(a).isNotificationVibrateEnabled());
        click(list, a.getString(R.string.preference_notification_vibrate));
        assertFalse(Settings.getInstance(a).isNotificationVibrateEnabled());

        // This time the notification screen is opened normally; its rows show "On" only once the
        // server's settings have been read.
        click(list, a.getString(R.string.preference_notification_messages));
        final Fragment notifications = current(a);
        assertTrue(notifications instanceof NotificationSettingsFragment);
        waitFor(() -> notifications.getView().findViewById(android.R.id.list) != null
                && As.texts(notifications.getView()).contains("On"));
        click((ListView) notifications.getView().findViewById(android.R.id.list),
                a.getString(R.string.preference_notification_friends));
        // The friends row opens a choice dialog. Picking item 0 sends the change; the test then
        // waits for the server to report friends as 0 and for the row to show "Off".
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        idle();
        waitFor(() -> ann.json("GET", "app/notifications").getAsJsonObject().get("friends").getAsInt() == 0);
        assertTrue(As.texts(notifications.getView()).contains("Off"));
    }

    @Test
    public void dailyRewardShowsDialogThenHourlyRewardToastAndBothAddCoins() throws Exception {
        Member ann = new Member(server, "ann", "female", "1990-01-01", "LT");
        // The member starts with 10 coins. The daily reward of 5 must make the side menu show 15
        // EC, and the hourly reward of 1 brings it to 16, which the server's profile stats must
        // also report.
        server.set(ann.id, "coins", "10");
        final MainActivity a = loginAs(ann.nick, "secret1");

        // The dialog's view exists only once the fragment has created it, so both conditions are
        // checked before reading its coin text.
        waitFor(() -> dialog(a) != null && dialog(a).getView() != null);
        assertEquals("5 EC", ((TextView) dialog(a).getView().findViewById(R.id.dialog_daily_coins_coins)).getText().toString());
        waitFor(() -> "15 EC".equals(((TextView) a.findViewById(R.id.fr_side_menu_coins)).getText().toString()));
        // Submitting dismisses the dialog, after which dialog(a) finds no DailyCoinsDialog among
        // the fragments.
        dialog(a).getView().findViewById(R.id.dialog_daily_coins_submit).performClick();
        idle();
        assertEquals(null, dialog(a));

        // Makes the hourly reward due on the server before the main looper's clock is moved
        // forward.
        server.moveHourlyRewardBack(ann.id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1)); // RewardService asks again an hour after a reward
        waitFor(() -> a.getString(R.string.service_reward_you_just_got, 1).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "16 EC".equals(((TextView) a.findViewById(R.id.fr_side_menu_coins)).getText().toString()));
        assertEquals(16, ann.json("GET", "profile/stats").getAsJsonObject().get("coins").getAsInt());
    }

    private static DailyCoinsDialog dialog(MainActivity a) {
        // Returns the first DailyCoinsDialog attached to the support fragment manager, or null
        // once none is.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DailyCoinsDialog) return (DailyCoinsDialog) f;
        }
        return null;
    }
}
