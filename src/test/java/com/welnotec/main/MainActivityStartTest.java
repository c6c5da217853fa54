/*
 * Checks MainActivity's start and end: a logged-out start shows login with the side drawer locked,
 * a start in a new process restores the stored session and shows home, back on the root screen
 * finishes, and a destroyed activity is dropped from the status service's listeners.
 */
package com.welnotec.main;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.fragments.HomeFragment;
import com.welnotec.fragments.LoginFragment;
import com.welnotec.session.Session;
import com.welnotec.utils.UserStatusService;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

import lt.telnolor.welnotec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainActivityStartTest extends AppTestBase {
    @Test
    public void loggedOutStartShowsLoginAndLocksSideMenu() {
        MainActivity activity = startMain();
        assertTrue(current(activity) instanceof LoginFragment);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.root);
        // Locked closed, the side menu cannot be opened before login.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void backOnRootScreenFinishes() throws Exception {
        MainActivity activity = loginAs(new Member(server, "back", "male", "1990-01-01", "LT").nick, "secret1");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The status service outlives the activity: a destroyed one (rotation, back) is no longer among its listeners. */
    @Test
    public void destroyedActivityIsNoLongerHeldByTheStatusService() throws Exception {
        MainActivity activity = loginAs(new Member(server, "gone", "male", "1990-01-01", "LT").nick, "secret1");
        // mainController drives the activity that loginAs built, so destroy runs its onDestroy.
        mainController.pause().stop().destroy();
        // The private listeners field is read by reflection, so renaming it breaks this test.
        Field listeners = UserStatusService.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertFalse(((List<?>) listeners.get(activity.getUserStatusService())).contains(activity));
    }

    @Test
    public void loggedInStartReadsStoredSessionAndShowsHomeWithNick() throws Exception {
        String nick = new Member(server, "again", "female", "1990-01-01", "LT").nick;
        loginAs(nick, "secret1");
        // a new process reads the session back from the stored preferences
        clearStatic(Session.class, "instance");

        MainActivity activity = startMain();

        assertTrue(current(activity) instanceof HomeFragment);
        ViewPager pager = (ViewPager) current(activity).getView().findViewById(R.id.pager_fragment_pager);
        // Home's pager has exactly two pages.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(nick, ((TextView) activity.findViewById(R.id.fr_side_menu_nick)).getText().toString());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.root);
        // Once logged in, the drawer is unlocked.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
    }
}
