/*
 * Exercises the people filter: a gender, age range, country and city chosen in FilterFragment are
 * saved to the server, and the next meet-people list shows only the matching member. Members are
 * placed so that each misses exactly one criterion except the match. Two tests cover a failed city
 * load: the error toast, and a city tap afterwards that still opens the city list. Dialog choices
 * go through pick, which matches items by equals.
 */
package com.welnotec.people;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;

import com.edmodo.rangebar.RangeBar;
import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.fragments.FilterFragment;
import com.welnotec.fragments.MeetNewPeopleFragmentBase;
import com.welnotec.fragments.MeetNewPeopleGroupFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.models.City;
import com.welnotec.models.Country;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import lt.telnolor.welnotec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilterJobTest extends AppTestBase {

    @Test
    public void savedFilterNarrowsTheNextList() throws Exception {
        Member me = new Member(server, "flo", "male", aged(30), "LT");
        // Only this member passes all criteria: the next is male, the next is 25, and the last is
        // never placed in Riga.
        Member match = inRiga(new Member(server, "ria", "female", aged(42), "LV"));
        inRiga(new Member(server, "rim", "male", aged(42), "LV"));
        inRiga(new Member(server, "riy", "female", aged(25), "LV"));
        new Member(server, "dau", "female", aged(42), "LV");
        final MainActivity activity = loginAs(me.nick, "secret1");
        final FilterFragment filter = openFilter(activity);
        // Polling until the stored filter has loaded, so later taps act on a filled form.
        waitFor(() -> filter.getFriendFilter() != null);

        View view = filter.getView();
        view.findViewById(R.id.fr_filter_gender_female).performClick();
        ((RangeBar) view.findViewById(R.id.fr_filter_age_rangebar)).setThumbIndices(40 - 18, 45 - 18);
        view.findViewById(R.id.fr_filter_city).performClick(); // the first country's cities arrive before it changes
        // The dialog is closed only once it lists City items, so the first country's load has
        // ended before the country changes.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0) instanceof City);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        view.findViewById(R.id.fr_filter_country).performClick();
        pick(new Country("Latvia", "LV"));
        view.findViewById(R.id.fr_filter_city).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Id 11 is the city that inRiga stores on the server.
        pick(new City(11, "Riga", null));
        view.findViewById(R.id.fr_filter_ok).performClick();
        waitFor(() -> current(activity) instanceof MeetNewPeopleGroupFragment);

        // startsWith allows fields after the filter object, and the body is the failure message.
        assertTrue(me.call("GET", "profile/filter"), me.call("GET", "profile/filter").startsWith(
                "{\"filter\":{\"age_from\":40,\"age_to\":45,\"country\":\"LV\",\"country_name\":\"Latvia\",\"city_id\":11,"
                        + "\"city_name\":\"Riga\",\"gender\":\"female\"}"));
        final MeetNewPeopleFragmentBase all = (MeetNewPeopleFragmentBase)
                ((MeetNewPeopleGroupFragment) current(activity)).getFragment(0);
        // Only the matching member is listed.
        waitFor(() -> MeetPeopleJobTest.cells(all).size() == 1);
        MeetPeopleJobTest.cells(all).get(0).performClick();
        idle();
        // The profile title is nick and age, and 42 comes from aged(42).
        assertEquals(match.nick + ", 42", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void failedCityLoadShowsTheOopsToast() throws Exception {
        Member me = new Member(server, "fay", "female", aged(30), "LT");
        MainActivity activity = loginAs(me.nick, "secret1");
        // failNext makes the next cities request fail, and opening the filter makes that request.
        server.failNext("GET location/cities");
        openFilter(activity);
        waitFor(() -> activity.getString(R.string.error_oops_short).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cityTapAfterAFailedCityLoadOpensTheCities() throws Exception {
        Member me = new Member(server, "fey", "female", aged(30), "LT");
        MainActivity activity = loginAs(me.nick, "secret1");
        server.failNext("GET location/cities");
        final FilterFragment filter = openFilter(activity);
        waitFor(() -> filter.getFriendFilter() != null);
        View city = filter.getView().findViewById(R.id.fr_filter_city);
        city.performClick(); // while the cities load, or after they failed
        waitFor(() -> activity.getString(R.string.error_oops_short).equals(ShadowToast.getTextOfLatestToast()));
        // The second tap must load the cities again and show them in a dialog.
        city.performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0) instanceof City);
    }

    static String aged(int years) {
        // One day past the birthday, so the age is exactly the given years on any date.
        return LocalDate.now().minusYears(years).minusDays(1).toString();
    }

    private static Member inRiga(Member member) {
        // 11 matches the Riga city id used in the filter.
        server.set(member.id, "city_id", "11");
        return member;
    }

    private static FilterFragment openFilter(MainActivity activity) {
        // Idle after each step lets the fragment transactions finish before current reads the
        // screen.
        activity.findViewById(R.id.side_menu_meet_people).performClick();
        idle();
        ((MeetNewPeopleGroupFragment) current(activity)).onOptionsItemSelected(new RoboMenuItem(R.id.action_meet_new_people_root_filter));
        idle();
        return (FilterFragment) current(activity);
    }

    /** Taps the item equal to the given one in the latest single-choice dialog. */
    private static void pick(Object item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.equals(adapter.getItem(i))) {
                // clickOnItem runs the dialog's item listener, and idle runs what it posted.
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        // Reached only when no item equals the given one.
        throw new AssertionError("no " + item + " in the dialog");
    }
}
