/*
 * Tests the inbox tabs through the UI with the helpers of InboxTestBase. Other members write
 * messages and friend requests through direct server calls before the user logs in, and each tab
 * is then compared with expected rows built by row(). The tests cover how threads are split
 * between the Friends and Others tabs and ordered in them, pull to refresh, threads shown from the
 * cache on the next start, the empty view and its buttons, marking read and deleting from the
 * context and options menus, and the tab highlight after the app comes back.
 */
package com.welnotec.inbox;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnotec.Member;
import com.welnotec.fragments.MatchGameGroupFragment;
import com.welnotec.fragments.MeetNewPeopleGroupFragment;
import com.welnotec.fragments.OtherMessageListFragment;
import com.welnotec.fragments.components.MessagesListFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.models.MessagesListItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lt.telnolor.welnotec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 2 of issue 10: the inbox tabs, pull to refresh, the cache, the empty view, marking read and deleting. */
public class InboxJobTest extends InboxTestBase {

    @Test
    public void threadsShowInTheirTabsReloadOnPullAndComeBackFromTheCache() throws Exception {
        // Dave gets no message to the user; instead the user writes to him, so his thread shows 0
        // unread and no online mark.
        final Member me = new Member(server, "ann"), bob = new Member(server, "bob"), carl = new Member(server, "carl");
        Member dave = new Member(server, "dave");
        bob.write(me.id, "hello");
        bob.write(me.id, "are you there");
        // Carl asks and the user confirms, which makes them friends, so Carl's thread shows in the
        // Friends tab.
        carl.call("POST", "groups/friends/request", "id", "" + me.id);
        me.call("POST", "groups/friends/confirm", "id", "" + carl.id);
        carl.write(me.id, "hi friend");
        me.write(dave.id, "hi dave");
        final MainActivity activity = loginAs(me.nick, Member.PASSWORD);
        // Carl's 2 unread are the friend request and his message; a request on its own counts 1,
        // as the last test shows.
        waitForRows(activity, FRIENDS, row(carl.nick, "hi friend", 2, true));
        // Newest thread first: Dave's thread comes before Bob's because the user wrote to Dave
        // after Bob's two messages.
        waitForRows(activity, OTHERS, row(dave.nick, "hi dave", 0, false), row(bob.nick, "are you there", 2, true));

        bob.write(me.id, "ping");
        // Bob's new message raises his unread count to 3 and moves his thread to the top.
        final List<String> reloaded = Arrays.asList(row(bob.nick, "ping", 3, true), row(dave.nick, "hi dave", 0, false));
        waitFor(() -> { // a pull before the list is laid out, or during a load, starts nothing: pull again
            if (!rows(activity, OTHERS).equals(reloaded)) pull(list(activity, OTHERS).getView());
            return rows(activity, OTHERS).equals(reloaded);
        });

        // The next start shows the stored threads as soon as the list is made, before the server answers
        final List<String> cached = new ArrayList<>();
        // The activity is only created here so the lifecycle callback is in place before the
        // remaining lifecycle steps make the fragment views.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).create();
        next.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                // Rows are read when the Others list's view is made, which is before any server
                // answer can have refilled it, so they can only come from the cache.
                if (f instanceof MessagesListFragment && f.getParentFragment() instanceof OtherMessageListFragment) cached.addAll(rows(v));
            }
        }, true);
        next.start().postCreate(null).resume().visible();
        idle();
        // The cached rows match those after the pull, so the cache was written when the refresh
        // finished.
        assertEquals(Arrays.asList(row(bob.nick, "ping", 3, true), row(dave.nick, "hi dave", 0, false)), cached);
    }

    @Test
    public void anEmptyTabShowsItsEmptyViewAndButtons() throws Exception {
        final Member me = new Member(server, "eve"), bob = new Member(server, "bob");
        bob.write(me.id, "hi");
        final MainActivity activity = loginAs(me.nick, Member.PASSWORD);
        final View friends = list(activity, FRIENDS).getView(), others = list(activity, OTHERS).getView();
        waitForRows(activity, OTHERS, row(bob.nick, "hi", 1, true));
        // The Friends tab loads on its own and shows its empty view once its load finishes with no
        // threads.
        waitFor(() -> friends.findViewById(R.id.fr_message_empty_list_root).getVisibility() == View.VISIBLE); // its own load
        assertEquals(View.GONE, others.findViewById(R.id.fr_message_empty_list_root).getVisibility());

        // the thread is deleted on another device; a pull empties the tab
        me.call("POST", "messages/deletethread", "thread_id", "" + ((MessagesListItem) listView(activity, OTHERS).getAdapter().getItem(0)).threadId);
        waitFor(() -> { // pulled again while the first pull found the list not ready
            if (others.findViewById(R.id.fr_message_empty_list_root).getVisibility() != View.VISIBLE) pull(others);
            return others.findViewById(R.id.fr_message_empty_list_root).getVisibility() == View.VISIBLE;
        });
        assertTrue(rows(activity, OTHERS).isEmpty());
        // The empty view's button opens the match game screen.
        others.findViewById(R.id.fr_message_list_play_match_game).performClick();
        idle();
        assertTrue(current(activity) instanceof MatchGameGroupFragment);

        // Goes back to the home screen so the Friends tab can be used.
        activity.onBackPressed();
        idle();
        list(activity, FRIENDS).getView().findViewById(R.id.fr_message_list_meet_new_people).performClick();
        idle();
        assertTrue(current(activity) instanceof MeetNewPeopleGroupFragment);
    }

    @Test
    public void selectedThreadsAreMarkedReadOrDeletedAndAllCanBeMarkedRead() throws Exception {
        final Member me = new Member(server, "fay"), bob = new Member(server, "bob"), carl = new Member(server, "carl"), dan = new Member(server, "dan");
        bob.write(me.id, "b1");
        carl.call("POST", "groups/friends/request", "id", "" + me.id);
        dan.write(me.id, "d1");
        final MainActivity activity = loginAs(me.nick, Member.PASSWORD);
        // Newest first: Dan wrote last and Bob first; Carl's pending request shows as a thread
        // with the text "Friend request".
        waitForRows(activity, OTHERS, row(dan.nick, "d1", 1, true), row(carl.nick, "Friend request", 1, true), row(bob.nick, "b1", 1, true));

        longClick(activity, OTHERS, bob.nick);
        menu(activity, R.id.menu_mark_read);
        // Only Bob's unread count drops to 0; the others are unchanged.
        waitForRows(activity, OTHERS, row(dan.nick, "d1", 1, true), row(carl.nick, "Friend request", 1, true), row(bob.nick, "b1", 0, true));

        // carl's friend request is pending: his thread is in Others and goes from there
        longClick(activity, OTHERS, carl.nick);
        menu(activity, R.id.menu_delete);
        confirm();
        // The wait checks the server's list, since the screen may not show the change at once.
        waitFor(() -> !me.call("GET", "messages/others").contains(carl.nick));
        assertEquals(Arrays.asList(row(dan.nick, "d1", 1, true), row(bob.nick, "b1", 0, true)), rows(activity, OTHERS)); // a later empty page keeps them

        menu(activity, R.id.action_home_chat_mark_all_as_read);
        confirm();
        // Mark-all-read clears Dan's count too, and the server's others counter below must be 0 as
        // well.
        waitForRows(activity, OTHERS, row(dan.nick, "d1", 0, true), row(bob.nick, "b1", 0, true));
        assertTrue(me.call("GET", "profile/stats").contains("\"messages_others\":0"));
    }

    @Test
    public void theTabShownStaysHighlightedWhenTheAppComesBack() throws Exception {
        final MainActivity activity = loginAs(new Member(server, "gus").nick, Member.PASSWORD);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.pager_fragment_tabs)).getChildAt(0);
        // Waiting for the login's calls first keeps their answers from redrawing the tabs after
        // the click.
        waitFor(() -> pendingCalls() == 0); // the login's counters have come
        tabs.getChildAt(OTHERS).performClick();
        idle();
        // This sequence of lifecycle steps stands for leaving the app and coming back to it.
        mainController.pause().stop().restart().start().resume(); // another app, then back
        waitFor(() -> pendingCalls() == 0);
        assertEquals(activity.getResources().getColor(R.color.active_tab_grey), ((TextView) tabs.getChildAt(OTHERS)).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.not_active_tab_grey), ((TextView) tabs.getChildAt(FRIENDS)).getCurrentTextColor());
        // The call rebuilds the tab strip, and the check after it shows the rebuilt tabs keep the
        // Others highlight.
        activity.getUserStatusService().addCountOthers(1); // a message comes in: the strip makes its tabs anew
        assertEquals(activity.getResources().getColor(R.color.active_tab_grey), ((TextView) tabs.getChildAt(OTHERS)).getCurrentTextColor());
    }

    /** Drags down over the list as a finger does, from near its top to below its middle. */
    private static void pull(View layout) {
        // One timestamp is used as both down time and event time for every event of the gesture.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f, h = layout.getHeight();
        // Each pair is an action and a y; with a height of 1000 the finger goes down at 5, moves
        // to 100, then to 800, and lifts at 800. The action is stored as a float and cast back.
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, h / 10}, {MotionEvent.ACTION_MOVE, h * 0.8f},
                {MotionEvent.ACTION_UP, h * 0.8f}}) {
            // A metaState of 0 means no modifier keys; all events are at the horizontal middle.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], x, e[1], 0));
        }
        // idle lets the refresh that the gesture started begin before the caller checks.
        idle();
    }
}
