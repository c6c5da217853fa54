package com.welnotec.account;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.fragments.MatchGameGroupFragment;
import com.welnotec.fragments.RegistrationFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.session.Session;
import com.welnotec.widgets.LoaderLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import lt.telnolor.welnotec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: register (RegistrationFragment + EditProfileFragment), site/register. */
public class RegistrationJobTest extends AppTestBase {

    @Test
    public void takenNickOffersSuggestionsAndSuccessSignsInToMatchGame() throws Exception {
        // Registering a member first makes this nick taken, so the first submit is refused with
        // suggestions; the e-mail is built from it too, so every run uses a new address.
        String taken = new Member(server, "reg", "male", "1990-01-02", "LT").nick;

        final MainActivity activity = startMain();
        activity.findViewById(R.id.fr_login_register_3).performClick();
        idle();
        assertTrue(current(activity) instanceof RegistrationFragment);

        ((EditText) activity.findViewById(R.id.fr_edit_profile_nick)).setText(taken);
        ((EditText) activity.findViewById(R.id.fr_edit_profile_password)).setText("pass22");
        ((EditText) activity.findViewById(R.id.fr_edit_profile_email)).setText(taken + "@new.example");
        activity.findViewById(R.id.gender_selector_female).performClick();
        activity.findViewById(R.id.fr_edit_profile_birthday).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 3 selects April.
        picker.updateDate(1991, 3, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // the country comes from location/ip (or the one found before), then its cities load
        final EditText country = (EditText) activity.findViewById(R.id.fr_edit_profile_country);
        final LoaderLayout cityLoader = (LoaderLayout) activity.findViewById(R.id.fr_edit_profile_city_loader);
        // Waits for both the country text and the city loader's content layout, which arrive
        // through REST answers in turn.
        waitFor(() -> country.length() > 0 && cityLoader.getLayout() == LoaderLayout.LAYOUT_CONTENT);
        activity.findViewById(R.id.fr_edit_profile_city).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("Vilnius", ((EditText) activity.findViewById(R.id.fr_edit_profile_city)).getText().toString());

        activity.findViewById(R.id.fr_registration_register).performClick();
        final ViewGroup chooser = (ViewGroup) activity.findViewById(R.id.fr_edit_profile_nick_chooser);
        // Waits until the chooser is visible and holds at least two children, then clicks child 1.
        waitFor(() -> chooser.getVisibility() == android.view.View.VISIBLE && chooser.getChildCount() > 1);
        chooser.getChildAt(1).performClick();
        String nick = ((EditText) activity.findViewById(R.id.fr_edit_profile_nick)).getText().toString();
        // The suggestion in that position is the taken nick with 1 appended.
        assertEquals(taken + "1", nick);

        activity.findViewById(R.id.fr_registration_register).performClick();
        // The dialog appears after a REST answer, so the wait also checks that it has a positive
        // button and is showing before the click.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Confirming signs the member in; the session nick must be the chosen suggestion.
        waitFor(() -> current(activity) instanceof MatchGameGroupFragment);
        assertEquals(nick, Session.getInstance().getUserNick());
    }
}
