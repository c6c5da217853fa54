/*
 * Helpers for the inbox and chat tests, built on AppTestBase. list finds a tab's
 * MessagesListFragment among the child fragments of HomeFragment; listView, rows, position,
 * longClick and openChat work on its ListView through the adapter, building each row with getView
 * so rows off screen count as well. bubbles and bubble read the adapter of PrivateChatFragment in
 * the same way, and menu and confirm drive the options menu and the latest alert dialog. Every
 * action ends with idle so queued main-thread work has run before the caller looks.
 */
package com.welnotec.inbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.fragments.FriendMessageListFragment;
import com.welnotec.fragments.HomeFragment;
import com.welnotec.fragments.OtherMessageListFragment;
import com.welnotec.fragments.PrivateChatFragment;
import com.welnotec.fragments.components.MessagesListFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.models.Chat;
import com.welnotec.models.MessagesListItem;
import com.welnotec.widgets.ChatBubbleGift;
import com.welnotec.widgets.ChatBubbleImage;
import com.welnotec.widgets.ChatBubbleVideo;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lt.telnolor.welnotec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Reads the inbox and chat screens as a user sees them and works them as a user does. */
abstract class InboxTestBase extends AppTestBase {
    /**
     * Tab numbers used by list to pick a fragment, and by the tests as child indexes in the tab
     * strip.
     */
    static final int FRIENDS = 0, OTHERS = 1;

    static MessagesListFragment list(MainActivity activity, int tab) {
        // The cast throws if the current screen is not the home screen, so callers must be on it.
        HomeFragment home = (HomeFragment) current(activity);
        for (Object f : home.getChildFragmentManager().getFragments()) {
            if (tab == FRIENDS && f instanceof FriendMessageListFragment) return ((FriendMessageListFragment) f).getViewFragment();
            if (tab == OTHERS && f instanceof OtherMessageListFragment) return ((OtherMessageListFragment) f).getViewFragment();
        }
        // Reached when the home screen holds no fragment for the tab asked for.
        throw new AssertionError("no tab " + tab);
    }

    static ListView listView(MainActivity activity, int tab) {
        return (ListView) list(activity, tab).getView().findViewById(R.id.fr_message_list_listview);
    }

    /** The rows a tab shows: "nick, age|preview|unread|on" (on or off: the online mark). */
    static List<String> rows(MainActivity activity, int tab) {
        return rows(list(activity, tab).getView());
    }

    static List<String> rows(View listRoot) {
        List<String> rows = new ArrayList<>();
        ListView view = (ListView) listRoot.findViewById(R.id.fr_message_list_listview);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            // Adapter entries that are not MessagesListItem are skipped, so only thread rows are
            // returned.
            if (!(item instanceof MessagesListItem)) continue;
            View row = view.getAdapter().getView(i, null, view);
            rows.add(((TextView) row.findViewById(R.id.message_listitem_nick)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.message_listitem_preview)).getText() + "|"
                    + ((MessagesListItem) item).unread + "|"
                    + (row.findViewById(R.id.message_listitem_online).getVisibility() == View.VISIBLE ? "on" : "off"));
        }
        return rows;
    }

    static String row(String nick, String preview, int unread, boolean online) {
        // Must match the format rows builds: row("bob", "hi", 1, true) gives "bob, " + Member.AGE
        // + "|hi|1|on".
        return nick + ", " + Member.AGE + "|" + preview + "|" + unread + "|" + (online ? "on" : "off");
    }

    static void waitForRows(final MainActivity activity, final int tab, String... expected) throws Exception {
        final List<String> rows = Arrays.asList(expected);
        try {
            // On timeout the catch repeats the comparison with assertEquals, so the failure lists
            // the expected and actual rows instead of only reporting a timeout.
            waitFor(() -> rows(activity, tab).equals(rows));
        } catch (AssertionError e) {
            assertEquals(rows, rows(activity, tab));
        }
    }

    private static int position(ListView view, String nick) {
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            // Rows are matched by the item's userNick, not by the shown text, which also carries
            // the age.
            if (item instanceof MessagesListItem && nick.equals(((MessagesListItem) item).userNick)) return i;
        }
        throw new AssertionError("no row for " + nick);
    }

    /** Taps the thread's row and waits for the conversation to load. */
    static PrivateChatFragment openChat(MainActivity activity, int tab, String nick) throws Exception {
        ListView view = listView(activity, tab);
        int i = position(view, nick);
        // performItemClick goes through the list's click listener with a freshly built row, the
        // same way a tap does.
        view.performItemClick(view.getAdapter().getView(i, null, view), i, view.getAdapter().getItemId(i));
        idle();
        final PrivateChatFragment chat = (PrivateChatFragment) current(activity);
        final ArrayAdapter<?> adapter = chat.getChatAdapter();
        // The chat screen counts as loaded once its adapter holds at least one message.
        waitFor(() -> adapter.getCount() > 0);
        return chat;
    }

    static void longClick(MainActivity activity, int tab, String nick) {
        ListView view = listView(activity, tab);
        int i = position(view, nick);
        // The long-click listener is called directly with a row built the same way as for a click.
        view.getOnItemLongClickListener().onItemLongClick(view, view.getAdapter().getView(i, null, view), i, view.getAdapter().getItemId(i));
        idle();
    }

    /** The chat bubbles: their text, or [image mime], [video mime], [gift]. */
    static List<String> bubbles(PrivateChatFragment chat) {
        List<String> bubbles = new ArrayList<>();
        ArrayAdapter<?> adapter = chat.getChatAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View bubble = bubble(chat, i);
            Chat c = (Chat) adapter.getItem(i);
            // The bubble types are tried in this order and the first match wins; anything else is
            // read as a text bubble from its first child.
            bubbles.add(bubble instanceof ChatBubbleVideo ? "[video " + c.meta.mime + "]"
                    : bubble instanceof ChatBubbleGift ? "[gift]"
                    : bubble instanceof ChatBubbleImage ? "[image " + c.meta.mime + "]"
                    : ((TextView) ((ViewGroup) bubble).getChildAt(0)).getText().toString());
        }
        return bubbles;
    }

    static View bubble(PrivateChatFragment chat, int i) {
        ListView chatView = (ListView) chat.getView().findViewById(R.id.fr_private_chat_chat_view);
        ArrayAdapter<?> adapter = chat.getChatAdapter();
        // The bubble is the first child of the built row view.
        return ((ViewGroup) adapter.getView(i, null, chatView)).getChildAt(0);
    }

    /** Picks an item of the options menu the screen shows (submenus included), as the action bar does. */
    static void menu(MainActivity activity, int id) {
        Menu menu = new MenuBuilder(activity);
        // The menu is built and prepared through the activity's panel callbacks, so it holds
        // exactly the items the current screen adds.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = menu.findItem(id);
        // The failure message names the id's resource entry, so a missing item is easy to spot.
        assertNotNull("menu shows " + activity.getResources().getResourceEntryName(id), item);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    /** Answers the question the screen asks with its positive button. */
    static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Expects an alert dialog to be showing; without one, the latest dialog is null and this
        // line fails.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
