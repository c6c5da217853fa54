/*
 * Exercises the REST client's token handling from the app side against the test server. Each test
 * sets up the app with startMain or loginAs, shapes the session or the server (removing the client
 * token, making the next token call fail or go unanswered, shortening token lifetimes), then makes
 * a request and waits for its listener or a toast. The outcomes checked are that a client token is
 * fetched before a request that needs one, that a request queued behind a failed fetch hears of
 * the failure and can resend, and that an expired access token is refreshed.
 */
package com.welnotec.account;

import android.widget.EditText;

import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.main.MainActivity;
import com.welnotec.models.Token;
import com.welnotec.models.User;
import com.welnotec.rest.API.Location;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.RestError;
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
        // The member gives the restore a nick the server knows.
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
        // The success toast shows that the reset request got through.
        waitFor(() -> activity.getString(R.string.dialog_restore_password_success).equals(ShadowToast.getTextOfLatestToast()));

        // A client token exists again, fetched for the reset.
        assertNotNull(Session.getInstance().getClientToken());
        // The dialog closes itself after success.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("restore password"));
    }

    /** A request parked behind a client-token fetch that fails (an error answer, then no answer) is told so and may send itself again. */
    @Test
    public void requestParkedBehindAFailedClientTokenFetchCanBeSentAgain() throws Exception {
        startMain();
        // Starting from an idle queue keeps calls left over from the launch from mixing with the
        // calls of the loop.
        waitFor(() -> Session.getInstance().getClientToken() != null && pendingCalls() == 0);
        // Two rounds: false makes the server answer the next token call with an error, and true
        // makes it drop that call unanswered; the parked request should then hear onError in the
        // first round and onNoInternet in the second.
        for (final boolean noAnswer : new boolean[]{false, true}) {
            Session.getInstance().removeClientToken();
            if (noAnswer) server.dropNext("POST auth/token");
            else server.failNext("POST auth/token");
            final AtomicReference<String> country = new AtomicReference<>();
            // This call finds no client token and starts the fetch the server was told to break;
            // its own outcome is ignored.
            Location.getCountryByIP(new SimpleRestListener<String>()); // fetches the client token, which fails
            Location.getCountryByIP(new SimpleRestListener<String>() { // parked behind that fetch
                // The flag allows one resend per round, so a second failure is not retried and the
                // wait times out instead of looping.
                private boolean again;

                @Override
                public void onError(RestError error) {
                    // The resend happens only when the failure has the kind this round expects;
                    // the wrong kind sets the flag without resending, and the wait then times out.
                    if (!noAnswer && !again) Location.getCountryByIP(this);
                    again = true;
                }

                @Override
                public void onNoInternet() {
                    if (noAnswer && !again) Location.getCountryByIP(this);
                    again = true;
                }

                @Override
                public void onSuccess(String response) {
                    country.set(response);
                }
            });
            // country is set only on success, so each round passes only once a resent request
            // succeeded after a new token fetch.
            waitFor(() -> country.get() != null);
        }
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheRequestSucceeds() throws Exception {
        Member member = new Member(server, "ref", "female", "1990-01-02", "LT");
        // Lowers the first lifetime to 3 and keeps the second at 3600; the finally block puts back
        // 3600 and 30L * 24 * 3600 = 2,592,000, so later tests in the same JVM do not run with the
        // short value.
        server.setTokenLifetime(3, 3600);
        try {
            loginAs(member.nick, "secret1");
            final Token first = Session.getInstance().getAccountToken();
            // Waits until the token from the login reports itself invalid.
            waitFor(() -> !first.isValid());
            Thread.sleep(300);

            final AtomicReference<User> me = new AtomicReference<>();
            // This request starts with the expired access token and can only succeed after a
            // refresh.
            Profile.getProfile("id,nick", new SimpleRestListener<User>() {
                @Override
                public void onSuccess(User response) {
                    me.set(response);
                }
            });
            waitFor(() -> me.get() != null);

            assertEquals(member.nick, me.get().nick);
            Token now = Session.getInstance().getAccountToken();
            // A different access token shows that a new one was obtained.
            assertNotEquals(first.accessToken, now.accessToken);
            // a refresh grant keeps the refresh token; a new login would not
            assertEquals(first.refreshToken, now.refreshToken);
        } finally {
            server.setTokenLifetime(3600, 30L * 24 * 3600);
        }
    }
}
