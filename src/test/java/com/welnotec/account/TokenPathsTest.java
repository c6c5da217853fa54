package com.welnotec.account;

import android.widget.EditText;

import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.main.MainActivity;
import com.welnotec.models.Token;
import com.welnotec.models.User;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.session.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import lt.telnolor.welnotec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Issue 7: the client-token and token-refresh paths of RestQueue, run from the app (login: LoginJobTest). */
public class TokenPathsTest extends AppTestBase {

    /** J5 restore password: profile/password/reset is a CLIENT request, so a client token is fetched first. */
    @Test
    public void restorePasswordGetsClientTokenFirst() throws Exception {
        Member member = new Member(server, "rst", "male", "1990-01-02", "LT");
        final MainActivity activity = startMain();
        // the first launch logs the device with a client token; drop it so the restore has none
        waitFor(() -> Session.getInstance().getClientToken() != null);
        Session.getInstance().removeClientToken();

        activity.findViewById(R.id.fr_login_restore_password).performClick();
        idle();
        android.view.View dialog = activity.getSupportFragmentManager().findFragmentByTag("restore password").getView();
        ((EditText) dialog.findViewById(R.id.dialog_restore_password_nick_or_email)).setText(member.nick);
        dialog.findViewById(R.id.dialog_restore_password_submit).performClick();
        waitFor(() -> activity.getString(R.string.dialog_restore_password_success).equals(ShadowToast.getTextOfLatestToast()));

        assertNotNull(Session.getInstance().getClientToken());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("restore password"));
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheRequestSucceeds() throws Exception {
        Member member = new Member(server, "ref", "female", "1990-01-02", "LT");
        server.setTokenLifetime(3, 3600);
        try {
            loginAs(member.nick, "secret1");
            final Token first = Session.getInstance().getAccountToken();
            waitFor(() -> !first.isValid());
            Thread.sleep(300);

            final AtomicReference<User> me = new AtomicReference<>();
            Profile.getProfile("id,nick", new SimpleRestListener<User>() {
                @Override
                public void onSuccess(User response) {
                    me.set(response);
                }
            });
            waitFor(() -> me.get() != null);

            assertEquals(member.nick, me.get().nick);
            Token now = Session.getInstance().getAccountToken();
            assertNotEquals(first.accessToken, now.accessToken);
            // a refresh grant keeps the refresh token; a new login would not
            assertEquals(first.refreshToken, now.refreshToken);
        } finally {
            server.setTokenLifetime(3600, 30L * 24 * 3600);
        }
    }
}
