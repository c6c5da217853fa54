/*
 * Drives the Settings screen of the running app against the test server and checks what changing
 * the password and logging out leave behind. clickSettingsItem opens Settings from the side menu
 * and clicks the preference row whose key it is given, and signIn fills and submits the login
 * form. Both tests log in with loginAs and first wait until the server holds a push token for the
 * user, so that the token's later removal can only come from the logout being tested. The password
 * test submits the change dialog twice, then signs in with the old and the new password in turn.
 */
package com.welnotec.account;

import android.app.AlertDialog;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.fragments.HomeFragment;
import com.welnotec.fragments.LoginFragment;
import com.welnotec.fragments.SettingsFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.session.Session;
import com.welnotec.utils.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import lt.telnolor.welnotec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** J7 (change the password) and J6 (log out), both from Settings. */
public class SettingsJobsTest extends AppTestBase {

    @Test
    public void changedPasswordWorksOnNextLoginAndOldOneNoLonger() throws Exception {
        // nanoTime modulo 100000 gives a suffix of at most five digits, such as "pwc12345", so
        // repeated runs against the same server get a nick that has not been registered yet.
        String nick = "pwc" + System.nanoTime() % 100000;
        final int id = server.createUser(nick, "old111", "female", "1990-01-02", "LT");
        final MainActivity activity = loginAs(nick, "old111");
        // Without this wait, the empty-token check after the change could pass only because push
        // registration had not happened yet.
        waitFor(() -> !server.pushTokens(id).isEmpty());

        clickSettingsItem(activity, Settings.getInstance(activity).KEY_CHANGE_PASSWORD);
        // The change dialog is a fragment found by its tag; all of its fields and its submit
        // button live in its view.
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("Change password").getView();
        ((EditText) dialog.findViewById(R.id.dialog_password_change_password1)).setText("new222");
        ((EditText) dialog.findViewById(R.id.dialog_password_change_password2)).setText("new222");
        // a wrong current password is shown next to its field and changes nothing
        ((EditText) dialog.findViewById(R.id.dialog_password_change_current_password)).setText("nope");
        // Both new-password fields already hold the same value, so the wrong current password is
        // the only reason this submit can be refused.
        dialog.findViewById(R.id.dialog_password_change_submit).performClick();
        final ViewGroup currentNotification = (ViewGroup) dialog.findViewById(R.id.dialog_password_change_current_password_notification);
        // The answer comes asynchronously, so the count taken right after the click is the
        // baseline; the wait below ends when a new notification is added, and the last child is
        // that newest one.
        final int shown = currentNotification.getChildCount();
        waitFor(() -> currentNotification.getChildCount() > shown);
        assertEquals(activity.getString(R.string.dialog_password_change_current_password_wrong),
                ((TextView) currentNotification.getChildAt(currentNotification.getChildCount() - 1)).getText().toString());

        ((EditText) dialog.findViewById(R.id.dialog_password_change_current_password)).setText("old111");
        dialog.findViewById(R.id.dialog_password_change_submit).performClick();
        // A successful change shows an alert dialog, and its neutral button leads on to the login
        // screen.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> current(activity) instanceof LoginFragment);
        assertTrue(server.pushTokens(id).isEmpty()); // logged out as the Settings logout does

        // The login screen adds a child to this area when a sign-in is refused; counting first
        // lets the wait tell this refusal from any message already shown.
        final ViewGroup notification = (ViewGroup) activity.findViewById(R.id.fr_login_notification);
        final int children = notification.getChildCount();
        signIn(activity, nick, "old111");
        waitFor(() -> notification.getChildCount() > children);
        // Still on the login screen after the refusal, so the old password no longer works.
        assertTrue(current(activity) instanceof LoginFragment);

        signIn(activity, nick, "new222");
        waitFor(() -> current(activity) instanceof HomeFragment);
        // The session keeps the password it last signed in with.
        assertEquals("new222", Session.getInstance().getUserPassword());
    }

    @Test
    public void logoutEndsSessionShowsLoginAndRemovesPushRegistration() throws Exception {
        final Member member = new Member(server, "out", "male", "1990-01-02", "LT");
        final MainActivity activity = loginAs(member.nick, "secret1");
        waitFor(() -> !server.pushTokens(member.id).isEmpty());

        clickSettingsItem(activity, Settings.getInstance(activity).KEY_LOGOUT);
        // Both conditions are checked in one wait because the screen change and the token removal
        // may finish at different times.
        waitFor(() -> current(activity) instanceof LoginFragment && server.pushTokens(member.id).isEmpty());

        // Logging out leaves no account token in the session, no chat service on the activity and
        // no stored "token_account" entry in the "session" preferences.
        assertNull(Session.getInstance().getAccountToken());
        assertNull(activity.getChatService());
        assertFalse(activity.getSharedPreferences("session", 0).contains("token_account"));
    }

    /** Opens Settings from the side menu and clicks the preference's row in its list. */
    private static void clickSettingsItem(MainActivity activity, String key) {
        // idle() lets the fragment transaction run before the current screen is checked.
        activity.findViewById(R.id.side_menu_settings).performClick();
        idle();
        assertTrue(current(activity) instanceof SettingsFragment);
        ListView list = (ListView) current(activity).getView().findViewById(android.R.id.list);
        // Walks the adapter rather than the visible children, so rows that are off screen are
        // found too; getView(i, null, list) builds a fresh row for the click.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only entries that are a Preference with the wanted key match; other adapter entries
            // are skipped.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Reached only when no row matched, so a wrong or hidden key fails here rather than with a
        // null later.
        fail("no preference " + key);
    }

    private static void signIn(MainActivity activity, String nick, String password) {
        ((EditText) activity.findViewById(R.id.fr_login_login)).setText(nick);
        ((EditText) activity.findViewById(R.id.fr_login_password)).setText(password);
        // The sign-in result arrives asynchronously, so callers wait for the screen or the
        // notification area to change.
        activity.findViewById(R.id.fr_login_signin_2).performClick();
    }
}
