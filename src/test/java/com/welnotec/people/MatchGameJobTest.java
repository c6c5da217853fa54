/*
 * Drives the match game screens end to end against the test server. Members are created through
 * Member, the app is logged in, and the game is opened from the side menu. Cards, answer buttons,
 * the mutual dialog and the list tabs are then worked through their views. Every check on loaded
 * data goes through waitFor. card first runs the main looper so card transitions finish before the
 * nick is read. Server state is read back with Member.call to prove each answer was posted.
 */
package com.welnotec.people;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.fragments.MatchGameFragment;
import com.welnotec.fragments.MatchGameGroupFragment;
import com.welnotec.fragments.PrivateChatFragment;
import com.welnotec.fragments.ProfileFragment;
import com.welnotec.fragments.components.MyListFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.profile.As;
import com.welnotec.widgets.LoaderLayout;
import com.welnotec.widgets.UserListItemWidget;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lt.telnolor.welnotec.R;

import static com.welnotec.people.FilterJobTest.aged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MatchGameJobTest extends AppTestBase {

    @Test
    public void answersArePostedAndMutualYesOpensChat() throws Exception {
        Member me = new Member(server, "gus", "male", aged(30), "IS");
        Member bea = new Member(server, "bea", "female", aged(28), "IS");
        Member cat = new Member(server, "cat", "female", aged(29), "IS");
        // cat answers yes to me before login, so my yes to her completes a mutual match, while bea
        // has not answered at all.
        cat.play(me.id, "yes");
        final MainActivity activity = loginAs(me.nick, "secret1");
        final MatchGameGroupFragment group = openGame(activity);
        // Tab 0 of the group is the card game; tabs 1 and 2 are the likes and mutuals lists used
        // further down.
        final MatchGameFragment game = (MatchGameFragment) group.getFragment(0);

        // The test expects bea's card first and cat's second, each shown as "nick, age".
        waitFor(() -> (bea.nick + ", 28").equals(card(game)));
        game.getView().findViewById(R.id.fr_match_game_no).performClick();
        // The next card is only on top once its transition has run, which settle allows.
        settle();
        assertEquals(cat.nick + ", 29", card(game));
        game.getView().findViewById(R.id.fr_match_game_yes).performClick();
        // The yes to cat, who already said yes, makes the group show its "Mutual Attraction"
        // dialog.
        waitFor(() -> group.getChildFragmentManager().findFragmentByTag("Mutual Attraction") != null);

        // Both candidates are answered, so a new cards request for me comes back as an empty JSON
        // array.
        assertEquals("[]", me.call("GET", "entertainment/matchgame"));
        // cat's mutuals now hold me, proving the yes reached the server.
        assertTrue(cat.call("GET", "entertainment/matchgame/mutuals").contains(me.nick));
        // The no to bea was posted as an answer but not as a like, so her likes stay empty.
        assertEquals("[]", bea.call("GET", "entertainment/matchgame/likes"));
        DialogFragment dialog = (DialogFragment) group.getChildFragmentManager().findFragmentByTag("Mutual Attraction");
        // Writing a message from the dialog replaces the screen with a private chat.
        dialog.getView().findViewById(R.id.dialog_mutual_attraction_write_message).performClick();
        idle();
        assertTrue(current(activity) instanceof PrivateChatFragment);
    }

    @Test
    public void aPoolLargerThanABatchShowsEachMemberOnceThenTheEmptyMessage() throws Exception {
        Member me = new Member(server, "jon", "male", aged(30), "AD");
        Set<String> pool = new HashSet<>();
        // Each of the 32 members is stored by the card text the game should show for it.
        for (int i = 0; i < 32; i++) pool.add(new Member(server, "po", "female", aged(25), "AD").nick + ", 25");
        MatchGameFragment game = (MatchGameFragment) openGame(loginAs(me.nick, "secret1")).getFragment(0);
        LoaderLayout loader = (LoaderLayout) game.getView();
        List<String> seen = new ArrayList<>();
        // Answers card after card until the loader switches to its empty view, recording each card
        // text in the order shown.
        for (String card; ; ) {
            waitFor(() -> card(game) != null || loader.getLayout() == LoaderLayout.LAYOUT_EMPTY_VIEW);
            // card gives null once the nick view is gone, which is how the loop ends.
            if ((card = card(game)) == null) break;
            seen.add(card);
            // Answers alternate by count: after the first card seen.size() is 1, odd, so it gets
            // no; the second gets yes, and so on.
            game.getView().findViewById(seen.size() % 2 == 0 ? R.id.fr_match_game_yes : R.id.fr_match_game_no).performClick();
        }
        // Equal sizes plus equal sets mean no card repeated and none was skipped: a repeat would
        // make the list longer than its set.
        assertEquals(pool.size(), seen.size());
        assertEquals(pool, new HashSet<>(seen));
        // As.texts ends each visible text with a newline, so the empty layout must show the empty
        // message and nothing else.
        assertEquals(game.getString(R.string.fr_match_game_empty) + "\n", As.texts(loader));
        // Answers may still be in flight; waiting until none is pending keeps the server read
        // below from racing them.
        waitFor(() -> pendingCalls() == 0);
        assertEquals("[]", me.call("GET", "entertainment/matchgame")); // a new login: every member was answered

        // No other member is created with "SM", so this login is expected to start with no
        // candidates and land straight on the empty view.
        Member alone = new Member(server, "sol", "female", aged(30), "SM");
        MatchGameFragment empty = (MatchGameFragment) openGame(loginAs(alone.nick, "secret1")).getFragment(0);
        waitFor(() -> ((LoaderLayout) empty.getView()).getLayout() == LoaderLayout.LAYOUT_EMPTY_VIEW);
        assertEquals(empty.getString(R.string.fr_match_game_empty) + "\n", As.texts(empty.getView()));
    }

    @Test
    public void failedCardsLoadIsRetriedAfterFilterChange() throws Exception {
        Member me = new Member(server, "hal", "male", aged(30), "FO");
        Member ida = new Member(server, "ida", "female", aged(31), "FO");
        // Only the first cards request fails, and the game shows its empty view instead of a card.
        server.failNext("GET entertainment/matchgame");
        MainActivity activity = loginAs(me.nick, "secret1");
        MatchGameGroupFragment group = openGame(activity);
        MatchGameFragment game = (MatchGameFragment) group.getFragment(0);
        waitFor(() -> ((LoaderLayout) game.getView()).getLayout() == LoaderLayout.LAYOUT_EMPTY_VIEW);
        // A filter change makes the group load cards again, and this time ida's card arrives.
        group.onFilterChanged();
        waitFor(() -> (ida.nick + ", 31").equals(card(game)));
    }

    @Test
    public void restoredGameKeepsItsCardOnShowAndTakesItsAnswer() throws Exception {
        Member me = new Member(server, "max", "male", aged(30), "LI");
        Member eva = new Member(server, "eva", "female", aged(26), "LI");
        // eva gets a photo, so after recreation the card can be checked for a loaded image, not
        // just its text.
        server.addPhoto(eva.id, "standart", "image/jpeg", ("eva" + System.nanoTime()).getBytes());
        MatchGameFragment before = (MatchGameFragment) openGame(loginAs(me.nick, "secret1")).getFragment(0);
        waitFor(() -> (eva.nick + ", 26").equals(card(before)));
        // Recreating the activity restores the group with a new MatchGameFragment; the card must
        // come back without any answer given.
        MatchGameFragment game = (MatchGameFragment) ((MatchGameGroupFragment) current(mainController.recreate().get())).getFragment(0);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // Volley's ImageLoader batches its answers
            return image(game) != null;
        });
        assertEquals(eva.nick + ", 26", card(game));
        // The loader shows content rather than a loading or empty layout.
        assertEquals(LoaderLayout.LAYOUT_CONTENT, ((LoaderLayout) game.getView()).getLayout());
        // A yes on the restored card must still be posted for eva, which her likes list shows.
        game.getView().findViewById(R.id.fr_match_game_yes).performClick();
        waitFor(() -> eva.call("GET", "entertainment/matchgame/likes").contains(me.nick));
    }

    @Test
    public void likesAndMutualsPageAndOfferWinkMessageProfile() throws Exception {
        Member me = new Member(server, "lia", "female", aged(30), "MT");
        Member liker = null, mutual = null;
        // 51 rounds put one more row in each list than the 50 of a first page; each liker says yes
        // to me only, each mutual is answered yes both ways.
        for (int i = 0; i < 51; i++) {
            (liker = new Member(server, "lk", "male", aged(33), "MT")).play(me.id, "yes");
            (mutual = new Member(server, "mu", "male", aged(34), "MT")).play(me.id, "yes");
            me.play(mutual.id, "yes");
        }
        final MainActivity activity = loginAs(me.nick, "secret1");
        MatchGameGroupFragment group = openGame(activity);
        final MyListFragment likes = showTab(group, 1), mutuals = showTab(group, 2);

        // The row on top is expected to be the member created last in the loop.
        assertEquals(liker.nick + ", 33", title(rows(likes).get(0)));
        assertEquals(mutual.nick + ", 34", title(rows(mutuals).get(0)));
        // Action 0 of a likes row is the wink; the button turns selected once the wink has been
        // sent.
        View wink = rows(likes).get(0).getAction(0);
        wink.performClick();
        waitFor(wink::isSelected);
        // The liker's profile, as read by me, now reports the wink.
        assertTrue(me.call("GET", "profile", "id", "" + liker.id, "fields", "winked").contains("\"winked\":1"));
        // Tapping the row itself opens that member's profile, titled like the row.
        rows(likes).get(0).performClick();
        idle();
        assertEquals(liker.nick + ", 33", ((ProfileFragment) current(activity)).getTitle());
        activity.onBackPressed();
        idle();
        // Action 1 of a mutuals row starts a private chat.
        rows(mutuals).get(0).getAction(1).performClick();
        idle();
        assertTrue(current(activity) instanceof PrivateChatFragment);
    }

    private static MatchGameGroupFragment openGame(MainActivity activity) {
        activity.findViewById(R.id.side_menu_meet_game).performClick();
        // Lets the fragment transaction run, so the group is on top when read.
        idle();
        return (MatchGameGroupFragment) current(activity);
    }

    /** Shows a list tab and pages it to its end: 50 rows, then 51 after scrolling down. */
    private static MyListFragment showTab(MatchGameGroupFragment group, int tab) throws Exception {
        group.setSelectedTab(tab);
        final MyListFragment list = (MyListFragment) group.getFragment(tab);
        // Waiting for the first 50 rows keeps the scroll below from running on an empty list.
        waitFor(() -> rows(list).size() >= 50);
        waitFor(() -> { // scrolled again while the list was not laid out yet
            // Selecting the last row is what makes the list ask for its next page, bringing the
            // count to 51.
            list.getListView().setSelection(list.getListView().getCount() - 1);
            return rows(list).size() == 51;
        });
        return list;
    }

    /** Lets the card transition animations run. */
    private static void settle() {
        // Runs queued main looper work, delayed animation frames included, for two simulated
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** "nick, age" of the card on top. */
    private static String card(MatchGameFragment game) {
        settle();
        // Null when the fragment has no view yet or its layout holds no nick view.
        TextView nick = game.getView() == null ? null : (TextView) game.getView().findViewById(R.id.fr_match_game_nick);
        return nick == null ? null : nick.getText().toString();
    }

    /** The photo on the card on top, or null while it loads. */
    private static Object image(MatchGameFragment game) {
        ImageView image = (ImageView) game.getView().findViewById(R.id.fr_match_game_image);
        return image == null ? null : image.getDrawable();
    }

    /** The text the loader shows when it has nothing: its visible message. */
    static List<UserListItemWidget> rows(MyListFragment fragment) {
        // Asks the adapter for a view of each non-null item with no view to reuse; every such view
        // is cast to UserListItemWidget.
        List<UserListItemWidget> rows = new ArrayList<>();
        ListView list = fragment.getListView();
        // A missing list or adapter yields an empty result, so waitFor can poll before the tab is
        // set up.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) != null) rows.add((UserListItemWidget) list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    static String title(UserListItemWidget row) {
        return ((TextView) row.findViewById(R.id.widget_user_list_item_title)).getText().toString();
    }
}
