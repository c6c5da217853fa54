package com.welnotec.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.fragments.EditProfileFragment;
import com.welnotec.fragments.MultiImageSelectFragment;
import com.welnotec.fragments.ProfileFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.main.PhotoPreviewActivity;
import com.welnotec.models.User;
import com.welnotec.services.fileupload.FileUploadService;
import com.welnotec.widgets.Tabber;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import lt.telnolor.welnotec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileJobTest extends AppTestBase {
    private static byte[] picture(String name) {
        return ("picture " + name + System.nanoTime()).getBytes();
    }

    /** Waits until the profile on top has loaded and shows the text. */
    private static ProfileFragment profileShowing(final MainActivity a, final String text) throws Exception {
        waitFor(() -> current(a) instanceof ProfileFragment && current(a).getView() != null
                && As.texts(current(a).getView()).contains(text));
        return (ProfileFragment) current(a);
    }

    private static String position(MainActivity a) {
        return ((TextView) a.findViewById(R.id.fr_profile_position)).getText().toString();
    }

    private static void clickDialogYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void otherProfileFriendVoteAccessRequestAndFullScreen() throws Exception {
        Member ann = new Member(server, "ann", "female", "1990-01-01", "LT");
        Member bob = new Member(server, "bob", "male", "1988-05-05", "LT");
        server.set(bob.id, "status", "Out hiking");
        server.set(bob.id, "about_me", "I like maps");
        server.addPhoto(bob.id, "standart", "image/jpeg", picture("b1"));
        server.addPhoto(bob.id, "standart", "image/jpeg", picture("b2"));
        server.addPhoto(bob.id, "private", "image/jpeg", picture("b3"));
        final MainActivity a = loginAs(ann.nick, "secret1");

        a.pushFragment(ProfileFragment.createInstance(new User(bob.id)));
        profileShowing(a, "I like maps");
        assertTrue(As.texts(current(a).getView()).contains("Out hiking"));
        assertEquals(bob.nick + ", " + ann.json("GET", "profile", "id", bob.id, "fields", "age")
                .getAsJsonObject().get("age").getAsInt(), a.getSupportActionBar().getTitle());
        assertEquals("1/3", position(a));

        a.findViewById(R.id.fr_profile_change_friend_status_button).performClick();
        waitFor(() -> "2".equals(bob.json("GET", "profile", "id", ann.id, "fields", "friend")
                .getAsJsonObject().get("friend").getAsString()));
        a.findViewById(R.id.fr_profile_change_friend_status_button).performClick();
        clickDialogYes();
        waitFor(() -> "0".equals(bob.json("GET", "profile", "id", ann.id, "fields", "friend")
                .getAsJsonObject().get("friend").getAsString()));

        final RatingBar rating = (RatingBar) a.findViewById(R.id.fr_profile_vote_top_layer_rating);
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 6, true);
        waitFor(() -> a.getString(R.string.fr_profile_not_vip_vote_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rating.getRating(), 0);
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 4, true);
        waitFor(() -> bob.json("GET", "profile/stats/votes").getAsJsonArray().size() == 1);
        assertEquals(4, bob.json("GET", "profile/stats/votes").getAsJsonArray().get(0)
                .getAsJsonObject().get("value").getAsInt());

        a.findViewById(R.id.fr_profile_private_photos_access_item_button).performClick();
        waitFor(() -> "waiting".equals(ann.json("GET", "profile", "id", bob.id, "fields", "private_access")
                .getAsJsonObject().getAsJsonObject("private_access").get("status").getAsString()));

        a.findViewById(R.id.fr_profile_photos).findViewWithTag(0).performClick();
        Intent preview = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        Activity full = Robolectric.buildActivity(PhotoPreviewActivity.class, preview).setup().get();
        assertEquals(2, ((ViewPager) full.findViewById(R.id.fr_bundle_image_preview_pager)).getAdapter().getCount());
    }

    @Test
    public void ownProfileFromSideMenuAndFromUploadNotification() throws Exception {
        Member ann = new Member(server, "ann", "female", "1990-01-01", "LT");
        server.set(ann.id, "status", "Hello from Vilnius");
        MainActivity a = loginAs(ann.nick, "secret1");

        a.findViewById(R.id.side_menu_profile).performClick();
        idle();
        profileShowing(a, "Hello from Vilnius");
        assertEquals(View.VISIBLE, a.findViewById(R.id.widget_profile_info_block_edit).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fr_profile_add_photo_button).getVisibility());

        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open", 11);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        profileShowing(again, "Hello from Vilnius");
    }

    /** Opens the edit screen of the own profile's info block (0 status ... 4 about me). */
    private static Fragment edit(MainActivity a, int block) {
        ViewGroup info = (ViewGroup) a.findViewById(R.id.fr_profile_info);
        info.getChildAt(block).findViewById(R.id.widget_profile_info_block_edit).performClick();
        idle();
        return current(a);
    }

    private static void editTexts(final MainActivity a, int block, String... fieldValues) throws Exception {
        final Fragment f = edit(a, block);
        waitFor(() -> f.getView().findViewWithTag(fieldValues[0]) != null);
        for (int i = 0; i < fieldValues.length; i += 2) {
            ((EditText) f.getView().findViewWithTag(fieldValues[i])).setText(fieldValues[i + 1]);
        }
        f.getView().findViewById(R.id.fr_profile_edit_base_submit).performClick();
        profileShowing(a, fieldValues[fieldValues.length - 1]);
    }

    private static void select(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Map.Entry<?, ?>) spinner.getItemAtPosition(i)).getValue().equals(label)) spinner.setSelection(i);
        }
    }

    @Test
    public void editStatusFactsInterestsAboutAndBasicData() throws Exception {
        Member ann = new Member(server, "ann", "female", "1990-01-01", "LT");
        server.set(ann.id, "city_id", "1");
        final MainActivity a = loginAs(ann.nick, "secret1");
        a.findViewById(R.id.side_menu_profile).performClick();
        profileShowing(a, "Vilnius");

        editTexts(a, 0, "status", "Learning to sail");
        editTexts(a, 3, "books", "Moby Dick", "music", "Jazz");
        editTexts(a, 4, "about_me", "Sailor from Vilnius");

        final Fragment facts = edit(a, 2);
        waitFor(() -> facts.getView().findViewWithTag("school") != null);
        select((Spinner) facts.getView().findViewWithTag("school"), "Vilnius Lyceum");
        select((Spinner) facts.getView().findViewWithTag("eyecolor"), "Green");
        facts.getView().findViewById(R.id.fr_profile_edit_base_submit).performClick();
        profileShowing(a, "Vilnius Lyceum");
        assertTrue(As.texts(current(a).getView()).contains("Green"));

        final Fragment main = edit(a, 1);
        waitFor(() -> main.getChildFragmentManager().findFragmentById(R.id.fr_profile_edit_main_edit_profile_placeholder) != null
                && ((TextView) main.getView().findViewById(R.id.fr_edit_profile_city)).getText().length() > 0);
        EditProfileFragment form = (EditProfileFragment) main.getChildFragmentManager()
                .findFragmentById(R.id.fr_profile_edit_main_edit_profile_placeholder);
        ((EditText) main.getView().findViewById(R.id.fr_profile_edit_main_full_name)).setText("Ann Sailor");
        View birthday = main.getView().findViewById(R.id.fr_edit_profile_birthday);
        birthday.performClick();
        idle();
        ((EditProfileFragment.DatePickerFragment) form.getFragmentManager().findFragmentByTag("birthdayPicker"))
                .onDateSet(null, java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 10, 0, 1);
        main.getView().findViewById(R.id.fr_profile_edit_main_submit).performClick();
        final String teen = a.getString(R.string.fr_registration_error_illegal_birthday);
        waitFor(() -> As.texts((View) birthday.getParent()).contains(teen));

        ((EditProfileFragment.DatePickerFragment) form.getFragmentManager().findFragmentByTag("birthdayPicker"))
                .onDateSet(null, 1991, 2, 3);
        main.getView().findViewById(R.id.fr_profile_edit_main_submit).performClick();
        profileShowing(a, "Ann Sailor");
        assertEquals("1991-03-03", ann.json("GET", "profile/edit", "fields", "birthday")
                .getAsJsonObject().get("birthday").getAsString());
    }

    private static void pickFromGallery(MainActivity a, String name) {
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/" + name)));
        idle();
    }

    private static int standardPhotos(Member member) throws Exception {
        return member.json("GET", "profile", "fields", "photo_stats").getAsJsonObject()
                .getAsJsonObject("photo_stats").get("standart").getAsInt();
    }

    @Test
    public void uploadFromNoPhotoReminderAndFromProfile() throws Exception {
        As.Gallery.install();
        final Member ann = new Member(server, "ann", "female", "1990-01-01", "LT");
        final MainActivity a = loginAs(ann.nick, "secret1");

        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("NoPhotoHelper") != null);
        DialogFragment reminder = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("NoPhotoHelper");
        reminder.getDialog().findViewById(R.id.dialog_no_photo_gallery).performClick();
        pickFromGallery(a, "1");
        waitFor(() -> standardPhotos(ann) == 1 && reminder.getDialog() == null);

        a.findViewById(R.id.side_menu_profile).performClick();
        idle();
        profileShowing(a, a.getString(R.string.status).toUpperCase());
        a.findViewById(R.id.fr_profile_add_photo_button).performClick();
        idle();
        final MultiImageSelectFragment select = (MultiImageSelectFragment) current(a);
        final ListView images = (ListView) select.getView().findViewById(R.id.fr_multi_image_select_images);
        waitFor(() -> images.getAdapter() != null);
        ((Tabber) select.getView().findViewById(R.id.fr_multi_image_select_options)).performClick(1);
        ((ViewGroup) images.getAdapter().getView(0, null, images)).getChildAt(1).performClick();
        pickFromGallery(a, "2");
        select.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        idle();

        Intent upload = shadowOf(a).getNextStartedService();
        while (!FileUploadService.class.getName().equals(upload.getComponent().getClassName())) {
            upload = shadowOf(a).getNextStartedService();
        }
        Robolectric.buildService(FileUploadService.class, upload).create().startCommand(0, 1);
        waitFor(() -> a.getString(R.string.fr_profile_photos_upload_complete).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "1/2".equals(position(a)));
        assertEquals(1, ann.json("GET", "profile", "fields", "photo_stats").getAsJsonObject()
                .getAsJsonObject("photo_stats").get("other").getAsInt());
    }

    @Test
    public void deleteOwnPhoto() throws Exception {
        final Member ann = new Member(server, "ann", "female", "1990-01-01", "LT");
        server.addPhoto(ann.id, "standart", "image/jpeg", picture("a1"));
        server.addPhoto(ann.id, "standart", "image/jpeg", picture("a2"));
        final MainActivity a = loginAs(ann.nick, "secret1");
        a.findViewById(R.id.side_menu_profile).performClick();
        profileShowing(a, a.getString(R.string.status).toUpperCase());
        waitFor(() -> "1/2".equals(position(a)));

        a.findViewById(R.id.fr_profile_edit_photo_button).performClick();
        a.findViewById(R.id.fr_profile_photo_delete_button).performClick();
        clickDialogYes();
        waitFor(() -> standardPhotos(ann) == 1 && "1/1".equals(position(a)));
    }
}
