package com.welnotec.account;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.fragments.HomeFragment;
import com.welnotec.fragments.LoginFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.session.Session;
import com.welnotec.utils.Settings;
import com.welnotec.widgets.LoaderLayout;

import org.junit.Test;

import lt.telnolor.welnotec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J1: log in with nick and password (also issue 7's account-token path). */
public class LoginJobTest extends AppTestBase {

    @Test
    public void loginStoresSessionOpensHomeAndStartsChat() throws Exception {
        Member ann = new Member(server, "ann", "female", "1990-01-02", "LT");

        MainActivity activity = loginAs(ann.nick, "secret1");

        assertTrue(current(activity) instanceof HomeFragment);
        assertEquals(ann.id, Session.getInstance().getUserId());
        assertEquals(ann.nick, Session.getInstance().getUserNick());
        assertTrue(Settings.getInstance(activity).isLogged());
        // built even though no XMPP server answers here
        assertNotNull(activity.getChatService());
    }

    @Test
    public void wrongPasswordShowsBadCredentialsAndEmptyFieldSendsNothing() throws Exception {
        Member bob = new Member(server, "bob", "male", "1990-01-02", "LT");
        final MainActivity activity = startMain();
        activity.findViewById(R.id.fr_login_log_in_3).performClick();
        EditText login = (EditText) activity.findViewById(R.id.fr_login_login);
        final EditText password = (EditText) activity.findViewById(R.id.fr_login_password);
        LoaderLayout loader = (LoaderLayout) activity.findViewById(R.id.fr_login_placeholder);
        final ViewGroup notification = (ViewGroup) activity.findViewById(R.id.fr_login_notification);
        // Counted first, so a new message is detected by the count growing rather than by a fixed
        // number.
        final int children = notification.getChildCount();

        login.setText(bob.nick);
        // Three spaces, which the assertions below expect to count as an empty field.
        password.setText("   ");
        activity.findViewById(R.id.fr_login_signin_2).performClick();
        idle();
        // the code shows no message for an empty field and sends no request
        assertEquals(LoaderLayout.LAYOUT_CONTENT, loader.getLayout());
        assertEquals(children, notification.getChildCount());

        password.setText("wrong");
        activity.findViewById(R.id.fr_login_signin_2).performClick();
        // The error comes with the REST answer, so waitFor idles until a child has been added.
        waitFor(() -> notification.getChildCount() > children);
        // The newest message is the last child.
        TextView error = (TextView) notification.getChildAt(notification.getChildCount() - 1);
        assertEquals(activity.getString(R.string.error_bad_credentials), error.getText().toString());
        // The rejected password is cleared from its field.
        assertEquals("", password.getText().toString());
        assertTrue(current(activity) instanceof LoginFragment);
        assertNull(Session.getInstance().getAccountToken());
    }
}
