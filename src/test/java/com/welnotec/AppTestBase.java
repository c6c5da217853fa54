/*
 * Base of the Robolectric tests. Its static initializer starts one RestServer per test JVM and
 * publishes that server's address in system properties before TestApp creates the app. Each test
 * first clears app singletons and afterwards cancels any outstanding REST work. The helpers start
 * MainActivity, log in through the UI and pump the main looper. REST answers are only delivered
 * while that looper is idled, so waitFor polls under a time limit until a condition holds.
 */
package com.welnotec;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.welnotec.fragments.HomeFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.session.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.server.RestServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the REST stand-in once, points the app at it, and drives MainActivity as the host does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, shadows = ShadowTextToast.class)
public abstract class AppTestBase {
    protected static RestServer server;

    static {
        try {
            server = RestServer.start(0);
        } catch (java.io.IOException e) {
            // A failure here fails class loading, so every test in the run fails instead of
            // running against no server.
            throw new ExceptionInInitializerError(e);
        }
        // The addresses are built from the port the server reports. They are set once per JVM, and
        // TestApp touches server so this block runs before the app reads them.
        System.setProperty("welnotec.api.url", "http://127.0.0.1:" + server.getPort() + "/v1/");
        System.setProperty("welnotec.dsp.url", "http://127.0.0.1:" + server.getPort() + "/hits/pixel?eucid=");
        System.setProperty("welnotec.xmpp.host", "127.0.0.1");
    }

    @Before
    public void resetSingletons() throws Exception {
        // app singletons outlive Robolectric's per-test application
        clearStatic(Session.class, "instance");
        clearStatic(com.welnotec.utils.Settings.class, "instance");
        clearStatic(com.welnotec.services.pushnotification.PushNotificationService.class, "instance");
        // and so do the receivers of earlier tests' screens, which would take this test's broadcasts
        clearStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
    }

    @After
    public void dropLateAnswers() {
        // an answer that lands after the test would run its screen change in the next test's setup
        com.welnotec.rest.RestQueue queue = com.welnotec.main.MyApp.getInstance().getRestQueue();
        // Cancels every queued request and then stops the queue, so nothing is delivered after the
        // test ends.
        queue.cancelAll(request -> true);
        queue.stop();
    }

    protected static void clearStatic(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // Nulls the static field so the next getInstance builds a fresh object; the name must
        // match the private field exactly, or getDeclaredField throws.
        f.set(null, null);
    }

    /** The controller of the MainActivity that startMain (or loginAs) started last: to stop, restart or give it an intent. */
    protected static ActivityController<MainActivity> mainController;

    protected static MainActivity startMain() {
        // setup takes the activity through its start-up lifecycle to a visible state; the
        // controller is kept for tests that need it later.
        ActivityController<MainActivity> controller = mainController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Logs in through LoginFragment's login page as a user does; returns MainActivity showing HomeFragment. */
    public static MainActivity loginAs(String nick, String password) throws Exception {
        if (Session.getInstance().getAccountToken() != null) {
            Session.getInstance().removeAccountToken(); // one user at a time, as in the app
        }
        final MainActivity activity = startMain();
        activity.findViewById(lt.telnolor.welnotec.R.id.fr_login_log_in_3).performClick();
        ((EditText) activity.findViewById(lt.telnolor.welnotec.R.id.fr_login_login)).setText(nick);
        ((EditText) activity.findViewById(lt.telnolor.welnotec.R.id.fr_login_password)).setText(password);
        // Submitting starts the REST login, whose answer lands only while the looper is idled,
        // hence the waitFor that follows.
        activity.findViewById(lt.telnolor.welnotec.R.id.fr_login_signin_2).performClick();
        waitFor(() -> current(activity) instanceof HomeFragment);
        idle();
        return activity;
    }

    /** Runs main-looper work (Volley delivers there) until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 15-second wall-clock limit; each round idles the looper, checks the condition, then
        // sleeps 20 ms so background network threads can answer.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** The app's REST calls not yet answered. */
    protected static int pendingCalls() {
        int[] n = {0};
        // cancelAll offers every request to the predicate; the one-element array is a counter the
        // lambda can change, since a captured local must stay effectively final.
        com.welnotec.main.MyApp.getInstance().getRestQueue().cancelAll(r -> { // counts, cancels none
            n[0]++;
            return false;
        });
        return n[0];
    }

    protected static void idle() {
        // Runs the tasks already queued and due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Fragment current(MainActivity activity) {
        // The fragment in the activity's container, which the tests compare with the expected
        // screen.
        return activity.getSupportFragmentManager().findFragmentById(lt.telnolor.welnotec.R.id.container);
    }
}
