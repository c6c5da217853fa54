/*
 * Checks the meet-people screens from a logged-in member's side. The all, online and recent tabs
 * are filled and paged through their grid rows. A tap on a cell opens a pager of profiles, and
 * leaving the screen must stop the tabs listening for reload broadcasts. cells flattens each
 * adapter row into its UserPreviewView cells, so counts are per member, not per grid row.
 */
package com.welnotec.people;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.fragments.BundleProfileFragment;
import com.welnotec.fragments.MeetNewPeopleFragmentBase;
import com.welnotec.fragments.MeetNewPeopleGroupFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.models.User;
import com.welnotec.widgets.UserPreviewView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import lt.telnolor.welnotec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class MeetPeopleJobTest extends AppTestBase {

    @Test
    public void tabsPageAndTapOpensProfilesPager() throws Exception {
        String nick = new Member(server, "mia", "female", "1990-01-01", "NZ").nick;
        // 51 members besides the one who logs in, one more than the 50 the first page is waited
        // for.
        for (int i = 0; i < 51; i++) new Member(server, "nz", "male", "1991-01-01", "NZ");
        // The pause puts newest after all the others, and the recent tab is expected to list it
        // first.
        Thread.sleep(5);
        Member newest = new Member(server, "new", "male", "1992-02-02", "NZ");
        // newest makes one call of its own; the online tab is then expected to show exactly one
        // member.
        newest.call("GET", "profile", "fields", "id");
        final MainActivity activity = loginAs(nick, "secret1");

        activity.findViewById(R.id.side_menu_meet_people).performClick();
        idle();
        MeetNewPeopleGroupFragment group = (MeetNewPeopleGroupFragment) current(activity);
        final MeetNewPeopleFragmentBase all = (MeetNewPeopleFragmentBase) group.getFragment(0);
        waitFor(() -> cells(all).size() >= 50); // a short list may ask for page 2 by itself once laid out
        waitFor(() -> { // scrolled to the end (again, while the scroll found the list not laid out) loads page 2
            all.getListView().setSelection(all.getListView().getCount() - 1);
            // 52 is the 51 members plus newest; the logged-in member is not expected among them.
            return cells(all).size() == 52;
        });

        group.setSelectedTab(1);
        final MeetNewPeopleFragmentBase online = (MeetNewPeopleFragmentBase) group.getFragment(1);
        waitFor(() -> cells(online).size() == 1);
        group.setSelectedTab(2);
        final MeetNewPeopleFragmentBase recent = (MeetNewPeopleFragmentBase) group.getFragment(2);
        waitFor(() -> cells(recent).size() >= 50);

        // Tapping the first recent cell opens a bundle of the tab's users, starting at that cell.
        cells(recent).get(0).performClick();
        idle();
        BundleProfileFragment bundle = (BundleProfileFragment) current(activity);
        List<User> users = bundle.getArguments().getParcelableArrayList("users");
        // The bundle carries as many users as the recent tab shows cells.
        assertEquals(cells(recent).size(), users.size());
        assertEquals(newest.nick + ", " + users.get(0).age, activity.getSupportActionBar().getTitle());
        // The right action moves the pager to the next user, and the action bar title follows it.
        bundle.onOptionsItemSelected(new RoboMenuItem(R.id.action_bundle_profile_right));
        idle();
        assertEquals(1, ((ViewPager) bundle.getView()).getCurrentItem());
        assertEquals(users.get(1).nick + ", " + users.get(1).age, activity.getSupportActionBar().getTitle());
    }

    @Test
    public void leftMeetPeopleTabsTakeNoMoreReloads() throws Exception {
        Member me = new Member(server, "mel", "female", "1990-01-01", "NZ");
        MainActivity activity = loginAs(me.nick, "secret1");
        activity.findViewById(R.id.side_menu_meet_people).performClick();
        idle();
        activity.findViewById(R.id.side_menu_friends).performClick();
        idle();
        // LocalBroadcastManager.sendBroadcast returns false when no receiver is registered for the
        // action, so false means every tab unregistered once the friends screen replaced this one.
        assertFalse(LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(MeetNewPeopleFragmentBase.ACTION_RELOAD)));
    }

    /** The user cells the grid shows, row by row. */
    static List<View> cells(MeetNewPeopleFragmentBase tab) {
        List<View> cells = new ArrayList<>();
        ListView list = tab.getListView();
        // No list or adapter yet gives an empty result, so waitFor can poll early.
        if (list == null || list.getAdapter() == null) return cells;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is one grid row; its UserPreviewView children are the cells, other
            // children are skipped.
            View row = list.getAdapter().getView(i, null, list);
            for (int c = 0; row instanceof ViewGroup && c < ((ViewGroup) row).getChildCount(); c++) {
                if (((ViewGroup) row).getChildAt(c) instanceof UserPreviewView) cells.add(((ViewGroup) row).getChildAt(c));
            }
        }
        return cells;
    }
}
