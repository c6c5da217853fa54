/*
 * Runs the inbox's private chat end to end under Robolectric. Each test creates members on the
 * test server, has the other member act through server calls, logs in through the app and opens
 * the chat from the inbox list, then checks both the chat's views and what the server recorded.
 * Login, list reading, opening, menus, confirmation and polling all go through inherited helpers.
 * The private helpers below pick files through a chooser, find and tap gift cells, and tap
 * clickable spans in request bubbles. The Gallery provider keeps static state that the photo test
 * reads after the upload.
 */
package com.welnotec.inbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnotec.Member;
import com.welnotec.ReadOnlyProvider;
import com.welnotec.chat.Xmpp;
import com.welnotec.fragments.HomeFragment;
import com.welnotec.fragments.PrivateChatFragment;
import com.welnotec.fragments.ProfileFragment;
import com.welnotec.fragments.components.ImagePreviewFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.main.PhotoPreviewActivity;
import com.welnotec.models.Gift;
import com.welnotec.widgets.LoaderLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import lt.telnolor.welnotec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 to 7 of issue 10: the private chat opened from the inbox, with the other member acting through the servers. */
public class PrivateChatJobTest extends InboxTestBase {

    @Test
    public void chatShowsTheHistorySendsTextAndReceivesLive() throws Exception {
        // Only this test starts Xmpp, because it is the one that sends text and waits for a reply
        // to arrive live over the chat connection.
        Xmpp.startXmpp();
        final Member me = new Member(server, "ann"), bob = new Member(server, "bob");
        // The message is written before login, so the inbox already holds exactly one conversation
        // when its list first loads.
        bob.write(me.id, "hi ann");
        final MainActivity activity = loginAs(me.nick, Member.PASSWORD);
        waitFor(() -> rows(activity, OTHERS).size() == 1);
        final PrivateChatFragment chat = openChat(activity, OTHERS, bob.nick);
        assertEquals(Arrays.asList("hi ann"), bubbles(chat));
        // Opening the chat leaves the server's messages_others count for this member at 0.
        assertTrue(me.call("GET", "profile/stats").contains("\"messages_others\":0"));

        // The send is tried only once the chat service reports a connection.
        waitFor(activity.getChatService()::isChatConnected);
        ((EditText) chat.getView().findViewById(R.id.fr_private_chat_text_input)).setText("hello bob");
        chat.getView().findViewById(R.id.fr_private_chat_send).performClick();
        // The sent text is checked from the other side: the other member's copy of the
        // conversation must contain it.
        waitFor(() -> bob.call("GET", "messages/conversation", "profile_id", "" + me.id).contains("hello bob"));
        bob.write(me.id, "fine, thanks");
        // The reply must be appended live, after the member's own text and without reopening the
        // chat.
        waitFor(() -> bubbles(chat).equals(Arrays.asList("hi ann", "hello bob", "fine, thanks")));
    }

    @Test
    public void linksInAMessageShowTheirTextAndOpenTheirAddress() throws Exception {
        final Member me = new Member(server, "lin"), bob = new Member(server, "bob");
        // The body carries two HTML anchors, and the bubble must show only their link texts.
        bob.write(me.id, "see <a href=\"http://one.example/\">one</a> or <a href=\"http://two.example/\">two</a>");
        final MainActivity activity = loginAs(me.nick, Member.PASSWORD);
        waitFor(() -> rows(activity, OTHERS).size() == 1);
        PrivateChatFragment chat = openChat(activity, OTHERS, bob.nick);
        assertEquals(Arrays.asList("see one or two"), bubbles(chat));
        // The bubble's first child is the TextView that holds the spans.
        TextView text = (TextView) ((ViewGroup) bubble(chat, 0)).getChildAt(0);
        // In "see one or two" this offset is 11, so the span range 11 to 12 holds only the second
        // link's span.
        int two = text.getText().toString().indexOf("two");
        ((Spanned) text.getText()).getSpans(two, two + 1, ClickableSpan.class)[0].onClick(text); // a tap on "two"
        // The tap must start an activity whose data is the second anchor's href, not the first
        // one's.
        assertEquals("http://two.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void photoAndVideoAreSentIntoTheChatAndOpen() throws Exception {
        final Member me = new Member(server, "gil"), bob = new Member(server, "bob");
        bob.write(me.id, "send me a photo");
        final MainActivity activity = loginAs(me.nick, Member.PASSWORD);
        waitFor(() -> rows(activity, OTHERS).size() == 1);
        PrivateChatFragment chat = openChat(activity, OTHERS, bob.nick);
        // These mappings let the chat work out a type from the names cat.png and walk.mp4.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        // Gallery reads from the cache directory, so the file must exist there before the pick.
        file(activity, "cat.png");
        pick(activity, chat, R.id.action_private_chat_choose_photo, "image/*", Uri.parse("content://gallery/cat.png"));
        // The upload must have opened the gallery's descriptor, and every descriptor it opened
        // must be closed afterwards.
        assertFalse(Gallery.opened.isEmpty());
        for (ParcelFileDescriptor opened : Gallery.opened) assertFalse(opened.getFileDescriptor().valid()); // all closed
        Thread.sleep(1000); // the chat counts two messages with the same text and second as one
        // The video is handed over as a file URI, so it bypasses the Gallery provider.
        pick(activity, chat, R.id.action_private_chat_choose_video, "video/*", Uri.fromFile(file(activity, "walk.mp4")));
        String history = bob.call("GET", "messages/conversation", "profile_id", "" + me.id);
        // The history is the failure message, so a mismatch prints what the server stored; both
        // uploads must be private_file entries carrying their MIME types.
        assertTrue(history, history.contains("\"type\":\"private_file\"") && history.contains("image/png") && history.contains("video/mp4"));

        activity.onBackPressed();
        idle();
        // Leaving and reopening the chat rebuilds it from server history, so the bubbles below
        // come from stored messages, not from the local send.
        chat = openChat(activity, OTHERS, bob.nick);
        assertEquals(Arrays.asList("send me a photo", "[image image/png]", "[video video/mp4]"), bubbles(chat));
        // Bubble 1 is the image; tapping it must start PhotoPreviewActivity.
        bubble(chat, 1).performClick();
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview is built from the very intent the chat started, so its extras are what the
        // chat passed.
        final PhotoPreviewActivity viewer = Robolectric.buildActivity(PhotoPreviewActivity.class, preview).setup().get();
        assertTrue(viewer.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ImagePreviewFragment);
        // Content layout on the loader means the image arrived from the server.
        waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // Volley's ImageLoader batches its answers
            return ((LoaderLayout) viewer.findViewById(R.id.fr_image_preview_loader)).getLayout() == LoaderLayout.LAYOUT_CONTENT;
        });
        bubble(chat, 2).performClick();
        // The video tap starts a chooser, and the real request is inside its EXTRA_INTENT.
        Intent video = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/mp4", video.getType());
        // The video plays straight from the test server's /v1/files/ address.
        assertTrue(video.getDataString().startsWith("http://127.0.0.1:" + server.getPort() + "/v1/files/"));
    }

    @Test
    public void giftIsBoughtWithCoinsAndTooFewCoinsShowTheMessage() throws Exception {
        final Member me = new Member(server, "hal"), bob = new Member(server, "bob");
        bob.write(me.id, "hi");
        final MainActivity activity = loginAs(me.nick, Member.PASSWORD);
        waitFor(() -> rows(activity, OTHERS).size() == 1);
        final PrivateChatFragment chat = openChat(activity, OTHERS, bob.nick);
        // Seven coins pay for one Rose at 5 but leave 2, too few for a second one.
        server.set(me.id, "coins", "7");
        chat.getView().findViewById(R.id.fr_private_chat_gifts_button).performClick();
        final ViewPager gifts = (ViewPager) chat.getView().findViewById(R.id.fr_private_chat_gifts);
        // The pager gets its pages only after the gift list loads.
        waitFor(() -> gifts.getChildCount() > 0);
        // the Rose's price shows under its picture, wholly inside the square cell that the gift grid gives it
        waitFor(() -> find(gifts, "Rose") != null && find(gifts, "Rose").getHeight() > 0);
        final View rose = find(gifts, "Rose");
        final TextView cost = (TextView) rose.findViewById(R.id.gift_item_cost);
        assertEquals("5 EC", cost.getText().toString());
        // The height check keeps the price from being clipped to less than one line; the message
        // prints both numbers.
        assertTrue(cost.getHeight() + " < " + cost.getLineHeight(), cost.getHeight() >= cost.getLineHeight());
        final View image = rose.findViewById(R.id.gift_item_image);
        // The price's bounds must lie inside the cell.
        assertTrue(cost.getTop() >= 0 && cost.getLeft() >= 0 && cost.getBottom() <= rose.getHeight() && cost.getRight() <= rose.getWidth());
        // The picture has a height and ends above the price.
        assertTrue(image.getHeight() > 0 && image.getBottom() <= cost.getTop());
        clickGift(gifts, "Rose");
        waitFor(() -> bubbles(chat).contains("[gift]"));
        assertTrue(bob.call("GET", "messages/conversation", "profile_id", "" + me.id).contains("\"type\":\"gift\""));
        // 7 coins minus the Rose's 5 leaves 2 on the server.
        assertTrue(me.call("GET", "profile/stats").contains("\"coins\":2"));
        // the served picture (gift-1.png, a disc of ROSE) shows in the Rose's cell, and scaled to the bubble's height in its bubble
        final int side = activity.getResources().getDimensionPixelSize(R.dimen.chat_bubble_image_height);
        // The gift bubble's index is taken from the texts, because the picture check needs that
        // bubble's view.
        final int sent = bubbles(chat).indexOf("[gift]");
        waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // Volley's ImageLoader batches its answers
            Bitmap cell = picture((ImageView) find(gifts, "Rose").findViewById(R.id.gift_item_image));
            Bitmap shown = picture((ImageView) ((ViewGroup) bubble(chat, sent)).getChildAt(0));
            // The cell is checked at the centre pixel only, and the bubble bitmap must be exactly
            // side by side pixels.
            return cell != null && cell.getPixel(cell.getWidth() / 2, cell.getHeight() / 2) == ROSE
                    && shown != null && shown.getWidth() == side && shown.getHeight() == side;
        });

        // The panel is opened again for a second Rose, which 2 coins cannot pay for, so the
        // no-coins toast must show.
        chat.getView().findViewById(R.id.fr_private_chat_gifts_button).performClick();
        clickGift(gifts, "Rose");
        String noCoins = activity.getString(R.string.fr_private_chat_gifts_error_no_coins);
        waitFor(() -> noCoins.equals(ShadowToast.getTextOfLatestToast()));

        // back from the profile, the chat's new view shows the gifts again
        menu(activity, R.id.action_private_chat_profile);
        activity.onBackPressed();
        idle();
        chat.getView().findViewById(R.id.fr_private_chat_gifts_button).performClick();
        // The pager is looked up again because returning from the profile rebuilt the chat's view,
        // and the earlier gifts reference belongs to the old one.
        final ViewPager again = (ViewPager) chat.getView().findViewById(R.id.fr_private_chat_gifts);
        waitFor(() -> find(again, "Rose") != null);
    }

    @Test
    public void friendRequestIsSentAcceptedAndRejectedInTheChat() throws Exception {
        final Member me = new Member(server, "ida"), bob = new Member(server, "bob"), carl = new Member(server, "carl"), dan = new Member(server, "dan");
        bob.write(me.id, "hi");
        // These two requests appear as request bubbles in their own chats, which with the message
        // make the three rows awaited below.
        carl.call("POST", "groups/friends/request", "id", "" + me.id);
        dan.call("POST", "groups/friends/request", "id", "" + me.id);
        final MainActivity activity = loginAs(me.nick, Member.PASSWORD);
        waitFor(() -> rows(activity, OTHERS).size() == 3);

        openChat(activity, OTHERS, bob.nick);
        menu(activity, R.id.action_private_chat_add_friend);
        String sent = activity.getString(R.string.fr_private_chat_friend_request_sent);
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        // 2 is the pending status, so the request from the menu reached the server.
        assertEquals("2", friendship(bob, me));

        activity.onBackPressed();
        idle();
        PrivateChatFragment chat = openChat(activity, OTHERS, carl.nick);
        // Action 0 confirms the request, which makes the two members friends (1).
        tap(bubble(chat, 0), 0);
        waitFor(() -> friendship(carl, me).equals("1"));

        activity.onBackPressed();
        idle();
        chat = openChat(activity, OTHERS, dan.nick);
        // Action 1 rejects the request; the chat then shows the rejection text and the status
        // returns to 0.
        tap(bubble(chat, 0), 1);
        // A final copy is needed because chat is reassigned and the lambda below cannot capture
        // it.
        final PrivateChatFragment danChat = chat;
        waitFor(() -> bubbles(danChat).contains(activity.getString(R.string.fr_private_chat_you_rejected, dan.nick)));
        assertEquals("0", friendship(dan, me));
    }

    @Test
    public void privatePhotoAccessIsGrantedInTheChatAndRequestedFromTheProfile() throws Exception {
        final Member me = new Member(server, "jo"), bob = new Member(server, "bob");
        // The other member asks for access to this member's private photos, which opens their chat
        // with a request bubble.
        bob.call("GET", "profile/photos/private/request", "user_id", "" + me.id);
        // Gives the other member a private photo, which the profile step at the end asks to see.
        server.addPhoto(bob.id, "private", "image/png", new byte[]{1, 2, 3});
        final MainActivity activity = loginAs(me.nick, Member.PASSWORD);
        waitFor(() -> rows(activity, OTHERS).size() == 1);
        PrivateChatFragment chat = openChat(activity, OTHERS, bob.nick);
        String asked = bubbles(chat).get(0);
        // startsWith is used because the request bubble can carry more text after the formatted
        // request.
        assertTrue(asked, asked.startsWith(activity.getString(R.string.fr_private_chat_friend_has_requested_access_to_see_your_private_photos, bob.nick)));
        // Confirming grants access: the other member's view of this profile then reports
        // private_access as active.
        tap(bubble(chat, 0), 0);
        waitFor(() -> bob.call("GET", "profile", "id", "" + me.id, "fields", "private_access").contains("active"));

        menu(activity, R.id.action_private_chat_profile);
        final ProfileFragment profile = (ProfileFragment) current(activity);
        waitFor(() -> profile.getView().findViewById(R.id.fr_profile_private_photos_access_item_button) != null);
        profile.getView().findViewById(R.id.fr_profile_private_photos_access_item_button).performClick();
        // The request from the profile shows as waiting on this member's side.
        waitFor(() -> me.call("GET", "profile", "id", "" + bob.id, "fields", "private_access").contains("waiting"));
    }

    @Test
    public void memberIsBlockedUnblockedReportedAndTheThreadDeleted() throws Exception {
        final Member me = new Member(server, "kim"), bob = new Member(server, "bob");
        bob.write(me.id, "buy cheap watches");
        final MainActivity activity = loginAs(me.nick, Member.PASSWORD);
        waitFor(() -> rows(activity, OTHERS).size() == 1);
        final PrivateChatFragment chat = openChat(activity, OTHERS, bob.nick);
        final View blocked = chat.getView().findViewById(R.id.fr_private_chat_user_is_blocked);

        menu(activity, R.id.action_private_chat_block);
        confirm();
        waitFor(() -> blocked.getVisibility() == View.VISIBLE);
        // While blocked, Member.write must fail with IllegalStateException; any other outcome
        // fails the test.
        try {
            bob.write(me.id, "hello?");
            fail("blocked member could write");
        } catch (IllegalStateException expected) {
        }
        menu(activity, R.id.action_private_chat_unblock);
        confirm();
        waitFor(() -> blocked.getVisibility() == View.GONE);
        // After unblocking, the same write must succeed, or its exception ends the test.
        bob.write(me.id, "sorry");

        menu(activity, R.id.action_private_chat_report_spam);
        confirm();
        // The report's success text is shown as a chat bubble.
        waitFor(() -> bubbles(chat).contains(activity.getString(R.string.fr_private_chat_reported_success, bob.nick)));

        menu(activity, R.id.action_private_chat_profile);
        assertTrue(current(activity) instanceof ProfileFragment);
        // The chat must still work after the trip to the profile, because the delete below is
        // chosen from its menu.
        activity.onBackPressed();
        idle();

        menu(activity, R.id.action_private_chat_delete_thread);
        confirm();
        // Deleting the thread leaves the chat for the home screen at once, right after the
        // confirmation.
        assertTrue(current(activity) instanceof HomeFragment);
        // The server's list must lose the thread, and then the inbox list must empty.
        waitFor(() -> !me.call("GET", "messages/others").contains(bob.nick));
        waitFor(() -> rows(activity, OTHERS).isEmpty());
    }

    /** Picks a file through the chat menu and the chooser it opens, then waits for the upload to end. */
    private static void pick(MainActivity activity, PrivateChatFragment chat, int item, String type, Uri file) throws Exception {
        // The menu item starts a chooser for result; the shadow records it so a result can be fed
        // back.
        menu(activity, item);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The real pick request sits in the chooser's EXTRA_INTENT and must ask for the given MIME
        // pattern.
        assertEquals(type, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Feeding RESULT_OK with the file's URI hands the chat the file as a picker would.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        final View uploading = chat.getView().findViewById(R.id.fr_private_chat_uploading_file);
        // The upload indicator must show as soon as the result is handled, and the pick counts as
        // finished only when it hides and the service no longer reports an upload.
        assertEquals(View.VISIBLE, uploading.getVisibility());
        waitFor(() -> uploading.getVisibility() == View.GONE);
        assertFalse(activity.getChatService().isFileUploading());
    }

    /** A file as the gallery hands it over: a one-pixel PNG (the video's bytes are not read). */
    private static File file(Activity activity, String name) throws Exception {
        // Files go to the cache directory, which is where Gallery opens them.
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Both the photo and the video names get these same bytes.
            out.write(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="));
        }
        return file;
    }

    /** A gallery app's provider (authority "gallery"): content://gallery/NAME opens the cache file NAME; it keeps what it hands out. */
    public static class Gallery extends ReadOnlyProvider {
        /**
         * Keeps every descriptor handed out, so the photo test can check that the app closed them
         * all.
         */
        static final List<ParcelFileDescriptor> opened = new ArrayList<>();

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
            opened.add(fd);
            return fd;
        }
    }

    /**
     * The colour expected at the centre of the Rose's served picture.
     */
    private static final int ROSE = 0xFFE53935;

    /** The bitmap an image view shows, or null. */
    private static Bitmap picture(ImageView view) {
        // A null result is read by the polling loops as "not loaded yet".
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** Taps a gift in the open gift panel. */
    private static void clickGift(ViewPager gifts, String name) {
        // Each pager child is one ListView page of gifts.
        for (int p = 0; p < gifts.getChildCount(); p++) {
            ListView page = (ListView) gifts.getChildAt(p);
            for (int i = 0; i < page.getAdapter().getCount(); i++) {
                // Rows are built fresh through the adapter, so a gift in a row that is not laid
                // out on screen is found too.
                View gift = find(page.getAdapter().getView(i, null, page), name);
                if (gift != null) {
                    // Only the first match is clicked, and idle runs what the click posted before
                    // returning.
                    gift.performClick();
                    idle();
                    return;
                }
            }
        }
        // Reached only when no page holds the gift.
        fail("no gift " + name);
    }

    /**
     * Depth-first search for the first view tagged with a Gift of that name, or null.
     */
    private static View find(View view, String gift) {
        if (view.getTag() instanceof Gift && ((Gift) view.getTag()).name.equals(gift)) return view;
        // The loop condition is false at once for a view that is not a ViewGroup, so leaves are
        // only checked against their own tag.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), gift);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps an action under a request bubble: 0 confirm, 1 reject. */
    private static void tap(View bubble, int action) {
        // The bubble's first child holds the text with the clickable actions in order.
        TextView text = (TextView) ((ViewGroup) bubble).getChildAt(0);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[action].onClick(text);
        // Idle runs what the tap posted before the caller polls.
        idle();
    }

    /** The friend status one member's profile shows of another: 0 none, 1 friends, 2 pending. */
    private static String friendship(Member viewer, Member of) throws Exception {
        String profile = viewer.call("GET", "profile", "id", "" + of.id, "fields", "friend");
        // Keeps the single digit of the friend field, e.g. {"friend":"2"} gives "2"; without a
        // match the whole body is returned unchanged and the comparison fails.
        return profile.replaceAll(".*\"friend\":\"(\\d)\".*", "$1");
    }
}
