/*
 * Exercises profile screens end to end. It covers another member's profile with its friend, vote,
 * private-access and full-screen photo actions, and the own profile reached from the side menu and
 * from an intent. It also covers editing each info block, leaving an edit before its data comes,
 * uploading photos through a gallery pick and FileUploadService, and rotating, reordering and
 * deleting photos. Each test builds members and photos on the test server, logs in, drives the
 * views, then reads the server back through Member.json. profileShowing is the usual wait point,
 * since a profile is only ready once its loaded text appears.
 */
package com.welnotec.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.welnotec.AppTestBase;
import com.welnotec.Member;
import com.welnotec.fragments.EditProfileFragment;
import com.welnotec.fragments.MultiImageSelectFragment;
import com.welnotec.fragments.ProfileFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.main.PhotoPreviewActivity;
import com.welnotec.models.Image;
import com.welnotec.models.User;
import com.welnotec.services.fileupload.FileUploadService;
import com.welnotec.widgets.Tabber;
import com.welnotec.widgets.adapters.ArrayPagerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import lt.telnolor.welnotec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileJobTest extends AppTestBase {
    private static byte[] picture(String name) {
        // nanoTime makes each call's bytes different, so no two photos carry identical content.
        return ("picture " + name + System.nanoTime()).getBytes();
    }

    /** Waits until the profile on top has loaded and shows the text. */
    private static ProfileFragment profileShowing(final MainActivity a, final String text) throws Exception {
        // Polls until a ProfileFragment is on top, has its view, and shows the text somewhere
        // among its visible texts.
        waitFor(() -> current(a) instanceof ProfileFragment && current(a).getView() != null
                && As.texts(current(a).getView()).contains(text));
        return (ProfileFragment) current(a);
    }

    private static String position(MainActivity a) {
        // The pager's position label, such as "1/3" for the first of three photos.
        return ((TextView) a.findViewById(R.id.fr_profile_position)).getText().toString();
    }

    private static void clickDialogYes() {
        // Confirms the newest alert dialog and lets its handlers run.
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
        // bob now has two standard photos and one private one.
        server.addPhoto(bob.id, "private", "image/jpeg", picture("b3"));
        final MainActivity a = loginAs(ann.nick, "secret1");

        a.pushFragment(ProfileFragment.createInstance(new User(bob.id)));
        profileShowing(a, "I like maps");
        assertTrue(As.texts(current(a).getView()).contains("Out hiking"));
        // The title is "nick, age", with the age read from the server rather than worked out from
        // the birth date.
        assertEquals(bob.nick + ", " + ann.json("GET", "profile", "id", bob.id, "fields", "age")
                .getAsJsonObject().get("age").getAsInt(), a.getSupportActionBar().getTitle());
        // The pager counts all three photos, the private one included.
        assertEquals("1/3", position(a));

        // The first tap sets the friend field bob reads for ann to "2"; the second asks for
        // confirmation and, once confirmed, sets it back to "0".
        a.findViewById(R.id.fr_profile_change_friend_status_button).performClick();
        waitFor(() -> "2".equals(bob.json("GET", "profile", "id", ann.id, "fields", "friend")
                .getAsJsonObject().get("friend").getAsString()));
        a.findViewById(R.id.fr_profile_change_friend_status_button).performClick();
        clickDialogYes();
        waitFor(() -> "0".equals(bob.json("GET", "profile", "id", ann.id, "fields", "friend")
                .getAsJsonObject().get("friend").getAsString()));

        final RatingBar rating = (RatingBar) a.findViewById(R.id.fr_profile_vote_top_layer_rating);
        // A tap on the sixth star by a member who is not VIP is refused with a toast and leaves
        // the bar at zero.
        tapStar(rating, 6);
        waitFor(() -> a.getString(R.string.fr_profile_not_vip_vote_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rating.getRating(), 0);
        // With ann marked VIP, the same tap posts one vote, stored with value 10.
        server.set(ann.id, "vip", "1");
        tapStar(rating, 6);
        waitFor(() -> bob.json("GET", "profile/stats/votes").getAsJsonArray().size() == 1);
        assertEquals(10, bob.json("GET", "profile/stats/votes").getAsJsonArray().get(0)
                .getAsJsonObject().get("value").getAsInt());

        // Asking for private photo access leaves ann's request in the "waiting" status.
        a.findViewById(R.id.fr_profile_private_photos_access_item_button).performClick();
        waitFor(() -> "waiting".equals(ann.json("GET", "profile", "id", bob.id, "fields", "private_access")
                .getAsJsonObject().getAsJsonObject("private_access").get("status").getAsString()));

        // Tapping the first photo starts PhotoPreviewActivity for a result; Robolectric does not
        // launch it, so the test builds it from the captured intent.
        a.findViewById(R.id.fr_profile_photos).findViewWithTag(0).performClick();
        Intent preview = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        PhotoPreviewActivity full = Robolectric.buildActivity(PhotoPreviewActivity.class, preview).setup().get();
        // The preview's pager holds two pages, while the profile pager counted three.
        assertEquals(2, ((ViewPager) full.findViewById(R.id.fr_bundle_image_preview_pager)).getAdapter().getCount());
        // the pages are the preview's own, not the activity's, so they go with it
        assertEquals(1, full.getSupportFragmentManager().getFragments().size());
    }

    /** Taps the rating bar's star (1 is the first) as a finger does. */
    private static void tapStar(RatingBar bar, int star) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lets the screen draw its frames: laid out
        // The x of a star's centre is the left padding plus the inner width times (star − 0.5)
        // over the star count; with inner width 100, no padding and 10 stars, star 6 gives 55.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (star - 0.5f) / bar.getNumStars();
        // A down and then an up at the same point, half way down the bar, reads as a tap on that
        // star.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void ownProfileFromSideMenuAndFromUploadNotification() throws Exception {
        Member ann = new Member(server, "ann", "female", "1990-01-01", "LT");
        server.set(ann.id, "status", "Hello from Vilnius");
        MainActivity a = loginAs(ann.nick, "secret1");

        a.findViewById(R.id.side_menu_profile).performClick();
        idle();
        profileShowing(a, "Hello from Vilnius");
        // On the own profile the edit and add-photo buttons are shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.widget_profile_info_block_edit).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fr_profile_add_photo_button).getVisibility());

        // A new MainActivity started with the "open" extra set to 11 is expected to land on the
        // own profile too.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open", 11);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        profileShowing(again, "Hello from Vilnius");
    }

    /** Opens the edit screen of the own profile's info block (0 status ... 4 about me). */
    private static Fragment edit(MainActivity a, int block) {
        // Info blocks are the children of fr_profile_info in order, each with its own edit button.
        ViewGroup info = (ViewGroup) a.findViewById(R.id.fr_profile_info);
        info.getChildAt(block).findViewById(R.id.widget_profile_info_block_edit).performClick();
        idle();
        return current(a);
    }

    private static void editTexts(final MainActivity a, int block, String... fieldValues) throws Exception {
        // fieldValues alternates tag and new text; an odd count would read past the end of the
        // array.
        final Fragment f = edit(a, block);
        // The form is ready once the first tagged field exists.
        waitFor(() -> f.getView().findViewWithTag(fieldValues[0]) != null);
        for (int i = 0; i < fieldValues.length; i += 2) {
            ((EditText) f.getView().findViewWithTag(fieldValues[i])).setText(fieldValues[i + 1]);
        }
        f.getView().findViewById(R.id.fr_profile_edit_base_submit).performClick();
        // The profile must then show the last value given, proving the save was reloaded.
        profileShowing(a, fieldValues[fieldValues.length - 1]);
    }

    private static void select(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Spinner items are map entries whose value is the label shown; if several match, the
            // last one ends up selected.
            if (((Map.Entry<?, ?>) spinner.getItemAtPosition(i)).getValue().equals(label)) spinner.setSelection(i);
        }
    }

    @Test
    public void editStatusFactsInterestsAboutAndBasicData() throws Exception {
        Member ann = new Member(server, "ann", "female", "1990-01-01", "LT");
        // The profile is expected to show "Vilnius" for this city, which the first wait below
        // relies on.
        server.set(ann.id, "city_id", "1");
        final MainActivity a = loginAs(ann.nick, "secret1");
        a.findViewById(R.id.side_menu_profile).performClick();
        // profileShowing waits out the screen change, so no idle is needed after the click.
        profileShowing(a, "Vilnius");

        editTexts(a, 0, "status", "Learning to sail");
        editTexts(a, 3, "books", "Moby Dick", "music", "Jazz");
        editTexts(a, 4, "about_me", "Sailor from Vilnius");

        // The facts block uses spinners rather than text fields, so it is filled through select.
        final Fragment facts = edit(a, 2);
        waitFor(() -> facts.getView().findViewWithTag("school") != null);
        select((Spinner) facts.getView().findViewWithTag("school"), "Vilnius Lyceum");
        select((Spinner) facts.getView().findViewWithTag("eyecolor"), "Green");
        facts.getView().findViewById(R.id.fr_profile_edit_base_submit).performClick();
        profileShowing(a, "Vilnius Lyceum");
        assertTrue(As.texts(current(a).getView()).contains("Green"));

        final Fragment main = edit(a, 1);
        // The basic data form lives in a child fragment and is ready once its city field has text.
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
        // The submit is refused, and the illegal-birthday message shows beside the birthday field.
        waitFor(() -> As.texts((View) birthday.getParent()).contains(teen));

        ((EditProfileFragment.DatePickerFragment) form.getFragmentManager().findFragmentByTag("birthdayPicker"))
                .onDateSet(null, 1991, 2, 3);
        main.getView().findViewById(R.id.fr_profile_edit_main_submit).performClick();
        profileShowing(a, "Ann Sailor");
        assertEquals("1991-03-03", ann.json("GET", "profile/edit", "fields", "birthday")
                .getAsJsonObject().get("birthday").getAsString());
    }

    @Test
    public void basicDataEditLeftBeforeItsDataArrives() throws Exception {
        Member ann = new Member(server, "ann", "female", "1990-01-01", "LT");
        final MainActivity a = loginAs(ann.nick, "secret1");
        a.findViewById(R.id.side_menu_profile).performClick();
        // The uppercase status label is present once the own profile has loaded.
        final ProfileFragment profile = profileShowing(a, a.getString(R.string.status).toUpperCase());
        ((ViewGroup) a.findViewById(R.id.fr_profile_info)).getChildAt(1).findViewById(R.id.widget_profile_info_block_edit).performClick();
        a.getSupportFragmentManager().executePendingTransactions(); // the edit screen asks for its data
        a.onBackPressed();
        a.getSupportFragmentManager().executePendingTransactions(); // and is left before any answer
        // Once the abandoned request has ended, the profile must still be on top: the late answer
        // neither pushes nor replaces a screen.
        waitFor(() -> pendingCalls() == 0);
        assertEquals(profile, current(a));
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

    /** The start of FileUploadService that the app asked for since the last look, or null. */
    private static Intent uploadStarted(MainActivity a) {
        // Each getNextStartedService call removes the intent it returns, so intents before the
        // upload one are dropped and a later call sees only newer starts.
        for (Intent i; (i = shadowOf(a).getNextStartedService()) != null; ) {
            if (FileUploadService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    @Test
    public void uploadFromNoPhotoReminderAndFromProfile() throws Exception {
        // Registers the gallery URIs before any pick can hand them back.
        As.Gallery.install();
        final Member ann = new Member(server, "ann", "female", "1990-01-01", "LT");
        final MainActivity a = loginAs(ann.nick, "secret1");

        // A member without photos is shown the NoPhotoHelper reminder after login.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("NoPhotoHelper") != null);
        DialogFragment reminder = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("NoPhotoHelper");
        reminder.getDialog().findViewById(R.id.dialog_no_photo_gallery).performClick();
        pickFromGallery(a, "1");
        // The picked picture is stored as a standard photo and the reminder closes.
        waitFor(() -> standardPhotos(ann) == 1 && reminder.getDialog() == null);

        a.findViewById(R.id.side_menu_profile).performClick();
        idle();
        profileShowing(a, a.getString(R.string.status).toUpperCase());
        a.findViewById(R.id.fr_profile_add_photo_button).performClick();
        idle();
        final MultiImageSelectFragment select = (MultiImageSelectFragment) current(a);
        final ListView images = (ListView) select.getView().findViewById(R.id.fr_multi_image_select_images);
        waitFor(() -> images.getAdapter() != null);
        ((ViewGroup) images.getAdapter().getView(0, null, images)).getChildAt(1).performClick();
        pickFromGallery(a, "2");
        select.onOptionsItemSelected(new RoboMenuItem(R.id.action_done)); // no photo type chosen
        idle();
        Tabber options = (Tabber) select.getView().findViewById(R.id.fr_multi_image_select_options);
        // Without a photo type the screen shows its must-select message and starts no upload.
        assertTrue(As.texts((View) options.getParent()).contains(a.getString(R.string.fr_multi_image_select_must_select_option)));
        assertNull(uploadStarted(a));

        // Choosing option 1 lets done start FileUploadService; Robolectric does not run it, so it
        // is built from the captured intent and given one start command.
        options.performClick(1);
        select.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        idle();
        Robolectric.buildService(FileUploadService.class, uploadStarted(a)).create().startCommand(0, 1);
        waitFor(() -> a.getString(R.string.fr_profile_photos_upload_complete).equals(ShadowToast.getTextOfLatestToast()));
        // The pager now counts two photos, and the server stores the new one under "other".
        waitFor(() -> "1/2".equals(position(a)));
        assertEquals(1, ann.json("GET", "profile", "fields", "photo_stats").getAsJsonObject()
                .getAsJsonObject("photo_stats").get("other").getAsInt());
    }

    /** A plain picture of that size, as PNG. */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new BufferedImage has all-zero pixels, so the PNG is plain black; only its size
        // matters to the photo tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The member's profile photos as the server serves them, in order: "id widthxheight". */
    private static List<String> servedPhotos(Member member) throws Exception {
        List<String> photos = new ArrayList<>();
        // Downloads each photo from its source URL and reads its size, so a rotation shows as
        // swapped width and height.
        for (JsonElement e : member.json("GET", "profile", "fields", "standart").getAsJsonObject().getAsJsonArray("standart")) {
            BufferedImage picture = ImageIO.read(new URL(e.getAsJsonObject().get("source").getAsString()));
            photos.add(e.getAsJsonObject().get("id").getAsInt() + " " + picture.getWidth() + "x" + picture.getHeight());
        }
        return photos;
    }

    /** The photo the own profile's pager shows at the position. */
    @SuppressWarnings("unchecked")
    private static Image shownPhoto(MainActivity a, int position) {
        // Reads the item from the pager's adapter directly; the cast is unchecked.
        return ((ArrayPagerAdapter<Image>) ((ViewPager) a.findViewById(R.id.fr_profile_photos)).getAdapter()).getItem(position);
    }

    @Test
    public void rotateMarkAsMainAndDeleteOwnPhoto() throws Exception {
        final Member ann = new Member(server, "ann", "female", "1990-01-01", "LT");
        // Two photos of distinct sizes, 4x2 and 6x3, so both rotation and order show in
        // servedPhotos.
        int first = server.addPhoto(ann.id, "standart", "image/png", png(4, 2));
        int second = server.addPhoto(ann.id, "standart", "image/png", png(6, 3));
        final MainActivity a = loginAs(ann.nick, "secret1");
        a.findViewById(R.id.side_menu_profile).performClick();
        profileShowing(a, a.getString(R.string.status).toUpperCase());
        waitFor(() -> "1/2".equals(position(a)));

        a.findViewById(R.id.fr_profile_edit_photo_button).performClick();
        // Rotating the first photo turns 4x2 into 2x4 and leaves the second as it was.
        a.findViewById(R.id.fr_profile_photo_rotate_button).performClick();
        waitFor(() -> servedPhotos(ann).equals(Arrays.asList(first + " 2x4", second + " 6x3")));
        // thumb2 is read after the rotation, so position 0 only shows this source once the profile
        // has reloaded.
        final String turned = ann.json("GET", "profile", "fields", "thumb2").getAsJsonObject().get("thumb2").getAsString();
        waitFor(() -> turned.equals(shownPhoto(a, 0).source)); // the profile reloaded

        ((ViewPager) a.findViewById(R.id.fr_profile_photos)).setCurrentItem(1);
        a.findViewById(R.id.fr_profile_edit_photo_button).performClick();
        // Marking the second photo as main moves it to the front on the server.
        a.findViewById(R.id.fr_profile_mark_as_main_button).performClick();
        waitFor(() -> servedPhotos(ann).equals(Arrays.asList(second + " 6x3", first + " 2x4")));
        waitFor(() -> shownPhoto(a, 0).id == second);
        // The side menu avatar, whose tag holds its source, follows the new main photo.
        assertEquals(shownPhoto(a, 0).source, a.findViewById(R.id.fr_side_menu_avatar).getTag());

        a.findViewById(R.id.fr_profile_edit_photo_button).performClick();
        // Deleting the shown photo and confirming leaves one standard photo and a "1/1" label.
        a.findViewById(R.id.fr_profile_photo_delete_button).performClick();
        clickDialogYes();
        waitFor(() -> standardPhotos(ann) == 1 && "1/1".equals(position(a)));
    }
}
