package com.welnotec.people;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.ReadOnlyProvider;
import com.welnotec.fragments.FriendSearchFragment;
import com.welnotec.fragments.HomeFragment;
import com.welnotec.fragments.NumberInviteFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.widgets.UserListItemWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import lt.telnolor.welnotec.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.welnotec.people.FilterJobTest.aged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FriendsJobTest extends AppTestBase {

    @Test
    public void friendsFilterSearchWinkAddAndRemove() throws Exception {
        Member me = new Member(server, "fin", "male", aged(30), "LT");
        Member ann = befriend(me, new Member(server, "ann", "female", aged(25), "LT"));
        Member bob = befriend(me, new Member(server, "bob", "male", aged(26), "LT"));
        Member zed = new Member(server, "zed", "male", aged(27), "LT");
        final MainActivity activity = loginAs(me.nick, "secret1");
        final FriendSearchFragment friends = openFriends(activity);
        waitFor(() -> titles(friends).size() == 2);

        // Checked without waiting, so the match on an upper-cased part of the nick runs on the
        // already loaded list and ignores case.
        friends.onQueryTextChange(ann.nick.substring(0, 6).toUpperCase());
        assertEquals("[" + ann.nick + ", 25]", titles(friends).toString());
        // Action 0 on a friend row is the wink, and the row shows it as selected once it is sent.
        View wink = rows(friends).get(0).getAction(0);
        wink.performClick();
        waitFor(wink::isSelected);
        assertTrue(me.call("GET", "profile", "id", "" + ann.id, "fields", "winked").contains("\"winked\":1"));

        friends.onQueryTextChange("");
        // Two long clicks select both rows for the remove menu, which asks for confirmation.
        rows(friends).get(0).performLongClick();
        rows(friends).get(1).performLongClick();
        friends.onOptionsItemSelected(new RoboMenuItem(R.id.menu_friend_remove_friend));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> titles(friends).isEmpty());
        // Removal is checked on the server as well as on screen.
        assertEquals("[]", me.call("GET", "members/friends"));

        friends.onQueryTextSubmit(zed.nick);
        waitFor(() -> titles(friends).size() == 1);
        // On a search result, action 0 sends a friend request, seen as pending (2) from the other
        // side.
        rows(friends).get(0).getAction(0).performClick();
        waitFor(() -> titles(friends).size() == 2);
        assertTrue(zed.call("GET", "profile", "id", "" + me.id, "fields", "friend").contains("\"friend\":\"2\""));
        // Action 0 on the second row cancels that request, returning the status to 0.
        rows(friends).get(1).getAction(0).performClick();
        waitFor(() -> titles(friends).size() == 1);
        assertTrue(zed.call("GET", "profile", "id", "" + me.id, "fields", "friend").contains("\"friend\":\"0\""));
        final FriendSearchFragment again = openFriends(activity);
        // A new friends screen lists nobody, so the cancelled request left nothing behind.
        waitFor(() -> titles(again).isEmpty());
    }

    @Test
    public void restoredSearchShowsItsResultsWhileTheFriendListFails() throws Exception {
        Member me = new Member(server, "fox", "male", aged(30), "LT");
        Member kim = new Member(server, "kim", "female", aged(27), "LT");
        final FriendSearchFragment friends = openFriends(loginAs(me.nick, "secret1"));
        friends.onQueryTextChange(kim.nick); // the screen keeps the typed term for its restore
        // Waiting for the search to finish makes the failNext hit the friend list load after
        // recreate, not the search.
        waitFor(() -> pendingCalls() == 0);
        server.failNext("GET members/friends");
        final FriendSearchFragment restored = (FriendSearchFragment) current(mainController.recreate().get());
        // The restored screen reruns the kept term and shows its one result although the friend
        // list failed.
        waitFor(() -> titles(restored).size() == 1);
        rows(restored).get(0).getAction(0).performClick();
        waitFor(() -> pendingCalls() == 0);
        assertTrue(kim.call("GET", "profile", "id", "" + me.id, "fields", "friend").contains("\"friend\":\"2\""));
    }

    @Test
    public void contactsAreMatchedToMembersAfterAFailedLookupAndOthersInvitedBySms() throws Exception {
        // A unique eight-digit prefix per run, e.g. nanoTime % 9000 = 234 gives "37061234", keeps
        // these numbers apart from other members on the same server.
        String prefix = "3706" + (1000 + System.nanoTime() % 9000);
        Member me = new Member(server, "ivy", "female", aged(30), "LT");
        Member amy = new Member(server, "amy", "female", aged(31), "LT");
        Member ben = befriend(me, new Member(server, "ben", "male", aged(32), "LT"));
        server.set(amy.id, "msisdn", prefix + "001");
        server.set(ben.id, "msisdn", prefix + "002");
        // The contacts hold the numbers with "+", a space or a dash, while the server holds bare
        // digits, so the match must ignore those signs; the third contact has no member.
        Contacts.rows = new String[][]{{"Amy A", "+" + prefix + " 001"}, {"Ben B", "+" + prefix + "-002"}, {"Cid C", "+" + prefix + "003"}};
        // The provider is registered under the contacts authority, so the app's contact queries
        // reach Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        final MainActivity activity = loginAs(me.nick, "secret1");

        server.failNext("POST members/numbers"); // the lookup fails once: the user is told and goes back
        ((HomeFragment) current(activity)).onOptionsItemSelected(new RoboMenuItem(R.id.action_home_invite_friends));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The neutral button of the error dialog leads back to home.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(current(activity) instanceof HomeFragment);

        ((HomeFragment) current(activity)).onOptionsItemSelected(new RoboMenuItem(R.id.action_home_invite_friends));
        idle();
        final NumberInviteFragment invite = (NumberInviteFragment) current(activity);
        waitFor(() -> rows(invite).size() == 2);
        // Amy, a member but not a friend, shows with her nick; the third contact shows with the
        // number; Ben, already a friend, is left out.
        assertEquals("[Amy A|" + amy.nick + ", Cid C|+" + prefix + "003]", rows(invite).toString());

        View add = item(invite, 0).findViewById(R.id.number_invite_list_item_action);
        add.performClick();
        // The add action on a member row sends a friend request, seen as pending (2) from Amy's
        // side.
        waitFor(() -> amy.call("GET", "profile", "id", "" + me.id, "fields", "friend").contains("\"friend\":\"2\""));
        item(invite, 1).findViewById(R.id.number_invite_list_item_action).performClick();
        // Inviting a non-member starts a chooser whose EXTRA_INTENT is an SMS SENDTO to the
        // contact's number with the inviter's nick in the body.
        Intent sms = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:+" + prefix + "003", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(me.nick));
    }

    private static Member befriend(Member me, Member other) throws Exception {
        // The request comes from the other member and is confirmed by me, so both are friends
        // before login.
        other.call("POST", "groups/friends/request", "id", "" + me.id);
        me.call("POST", "groups/friends/confirm", "id", "" + other.id);
        return other;
    }

    private static FriendSearchFragment openFriends(MainActivity activity) {
        activity.findViewById(R.id.side_menu_friends).performClick();
        idle();
        return (FriendSearchFragment) current(activity);
    }

    private static List<UserListItemWidget> rows(FriendSearchFragment fragment) {
        List<UserListItemWidget> rows = new ArrayList<>();
        StickyListHeadersListView list = (StickyListHeadersListView) fragment.getView().findViewById(R.id.fr_friend_search_listview);
        ListAdapter adapter = list.getAdapter();
        // Null items are skipped, and a list without an adapter gives an empty result.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Rows are built fresh through the adapter with the wrapped list as parent, so rows
            // that are not laid out are read too.
            if (adapter.getItem(i) != null) rows.add((UserListItemWidget) adapter.getView(i, null, list.getWrappedList()));
        }
        return rows;
    }

    private static List<String> titles(FriendSearchFragment fragment) {
        List<String> titles = new ArrayList<>();
        for (UserListItemWidget row : rows(fragment)) titles.add(MatchGameJobTest.title(row));
        return titles;
    }

    private static View item(NumberInviteFragment fragment, int position) {
        StickyListHeadersListView list = (StickyListHeadersListView) fragment.getView().findViewById(R.id.fr_number_invite_list);
        // A fresh row view for the position, not the one on screen.
        return list.getAdapter().getView(position, null, list.getWrappedList());
    }

    /** The invite rows: "name|phone" as the list shows them. */
    private static List<String> rows(NumberInviteFragment fragment) {
        List<String> rows = new ArrayList<>();
        StickyListHeadersListView list = (StickyListHeadersListView) fragment.getView().findViewById(R.id.fr_number_invite_list);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = item(fragment, i);
            rows.add(((TextView) row.findViewById(R.id.number_invite_list_item_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.number_invite_list_item_phone)).getText());
        }
        return rows;
    }

    /** The phone's contacts provider: contacts (id, name, no photo, with a number) and their phone numbers. */
    public static class Contacts extends ReadOnlyProvider {
        /**
         * Set by the test before the provider is registered; each row is a name and a phone
         * number.
         */
        static String[][] rows = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Values are added in the caller's projection order, so the columns must come in the
            // order the app asks for them.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.length; i++) {
                if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                    // Contact ids are 1-based: row i gets id i + 1.
                    cursor.addRow(new Object[]{i + 1, rows[i][0], 0});
                } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && args[0].equals("" + (i + 1))) {
                    cursor.addRow(new Object[]{rows[i][1]});
                }
            }
            return cursor;
        }
    }
}
