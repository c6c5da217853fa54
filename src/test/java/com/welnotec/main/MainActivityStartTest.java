package com.welnotec.main;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.welnotec.AppTestBase;
import com.welnotec.fragments.LoginFragment;

import org.junit.Test;

import lt.telnolor.welnotec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityStartTest extends AppTestBase {
    @Test
    public void loggedOutStartShowsLoginAndLocksSideMenu() {
        MainActivity activity = startMain();
        assertTrue(current(activity) instanceof LoginFragment);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.root);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
    }
}
