package com.welnotec.account;

import android.widget.EditText;

import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.fragments.HomeFragment;
import com.welnotec.fragments.RegistrationFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.models.Gender;
import com.welnotec.session.Session;
import com.welnotec.widgets.GenderSelectorView;

import org.junit.After;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import lt.telnolor.welnotec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J2: log in with Facebook, through site/credentials/fb. */
public class FacebookLoginTest extends AppTestBase {

    @After
    public void signOutOfFacebook() {
        com.facebook.Session.setTestSession(null, null);
        com.facebook.Session.setActiveSession(null);
    }

    @Test
    public void linkedAccountSignsIn() throws Exception {
        Member member = new Member(server, "fbl", "male", "1990-01-02", "LT");
        server.linkFacebook(member.id, "fbtoken-" + member.nick);
        // Empty profile map: the linked path needs only the token.
        com.facebook.Session.setTestSession("fbtoken-" + member.nick, new HashMap<String, Object>());

        final MainActivity activity = startMain();
        activity.findViewById(R.id.fr_login_facebook_3).performClick();
        waitFor(() -> current(activity) instanceof HomeFragment);

        assertEquals(member.id, Session.getInstance().getUserId());
        assertEquals(member.nick, Session.getInstance().getUserNick());
    }

    @Test
    public void unlinkedAccountOpensPrefilledRegistration() throws Exception {
        // Five digits of nanoTime make the nick unique per run.
        String nick = "fbu" + System.nanoTime() % 100000;
        Map<String, Object> me = new HashMap<>();
        me.put("username", nick);
        me.put("first_name", "Ann");
        me.put("gender", "female");
        // Month/day/year text; the test only checks that the birthday field ends up non-empty, not
        // its format.
        me.put("birthday", "03/04/1991");
        com.facebook.Session.setTestSession("fbtoken-" + nick, me);

        final MainActivity activity = startMain();
        activity.findViewById(R.id.fr_login_facebook_3).performClick();
        waitFor(() -> current(activity) instanceof RegistrationFragment);
        idle();

        assertEquals(nick, ((EditText) activity.findViewById(R.id.fr_edit_profile_nick)).getText().toString());
        assertEquals(Gender.FEMALE, ((GenderSelectorView) activity.findViewById(R.id.fr_edit_profile_gender_selector)).getGender());
        assertFalse(((EditText) activity.findViewById(R.id.fr_edit_profile_birthday)).getText().toString().isEmpty());
        // the data comes from Facebook: no second Facebook button
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.fr_registration_fb).getVisibility());
        // No account token yet, because registration has not been submitted.
        assertTrue(Session.getInstance().getAccountToken() == null);
    }
}
