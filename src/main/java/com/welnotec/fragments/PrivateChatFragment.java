/*
 * Runs the one-to-one chat screen with a single user: it shows the message history, sends text,
 * uploads photos and videos, buys gifts, and offers friend, block, report and delete actions from
 * the options menu. The user arrives as a fragment argument; onResume attaches to the chat
 * service, which fills MyChatAdapter through its callbacks and takes outgoing messages, and
 * onPause detaches again. A Handler with three message codes times the connection banners and a
 * delayed mark-as-read. Flags such as pendingFiles, pendingAlertToBigFile, giftsLoaded and
 * showGoods carry state between lifecycle calls. The gift panel is a ViewPager of categories whose
 * cells buy the tapped gift, and an ad banner sits above the layout, shown once it loads.
 */
package com.welnotec.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.astuetz.PagerSlidingTabStrip;
import com.crashlytics.android.Crashlytics;
import com.welnotec.databases.MessageListDatabase;
import com.welnotec.fragments.manager.InnerBaseFragment;
import com.welnotec.main.MyApp;
import com.welnotec.main.PhotoPreviewActivity;
import com.welnotec.main.Utils;
import com.welnotec.models.Chat;
import com.welnotec.models.Gift;
import com.welnotec.models.Image;
import com.welnotec.models.MediaFileType;
import com.welnotec.models.User;
import com.welnotec.rest.API.Goods;
import com.welnotec.rest.API.Groups;
import com.welnotec.rest.API.Messages;
import com.welnotec.rest.API.Photos;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.NoInternetError;
import com.welnotec.rest.RestError;
import com.welnotec.rest.RestListener;
import com.welnotec.rest.SilentRestListener;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.services.ChatService;
import com.welnotec.services.pushnotification.PushNotificationService;
import com.welnotec.session.Session;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.StringMapBuilder;
import com.welnotec.widgets.ChatAdapter;
import com.welnotec.widgets.ChatBubble;
import com.welnotec.widgets.ChatBubbleGift;
import com.welnotec.widgets.ChatBubbleImage;
import com.welnotec.widgets.ChatBubbleRequest;
import com.welnotec.widgets.ChatBubbleText;
import com.welnotec.widgets.ChatBubbleVideo;
import com.welnotec.widgets.ChatView;
import com.welnotec.widgets.WelnotecNetworkImageView;
import com.welnotec.widgets.LoaderLayout;
import com.welnotec.widgets.adapters.GridAdapterWrapper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lt.telnolor.welnotec.R;

/**
 * Acts as the callback for its own handler and as a connection listener, so the chat service can
 * report XMPP drops and reconnects here.
 */
public class PrivateChatFragment extends InnerBaseFragment implements Handler.Callback, ChatService.OnChatConnectionListener {
    private static final String TRACK_TITLE = "Private chat";

    /**
     * File name used in the app cache directory when no media output uri can be made for the
     * camera.
     */
    private static final String FAILBACK_FILENAME = "cam.jpg";
    private static final String SAVE_TEMP_CAMERA_FILE = "temp_camera_file";
    private static final String TAG = "PrivateChatFragment";
    /**
     * Page size for both the first history load and each older page.
     */
    private static final int LIMIT = 30;

    private static final String ARG_USER = "user";
    // Number of milliseconds before XMPP error is shown
    private static final int DELAY_UNTIL_SHOW_XMPP_ERROR = 8000;
    /**
     * Handler what codes; they must stay distinct, since handleMessage and removeMessages tell the
     * three apart only by this value.
     */
    private static final int HANDLE_SHOW_XMPP_CONNETING = 2;
    /**
     * Window in milliseconds during which incoming messages are gathered into one mark-as-read
     * request.
     */
    private static final int DELAY_MARK_AS_READ = 5000;
    private static final int HANDLE_SHOW_XMPP_ERROR = 0;
    private static final int HANDLE_MARK_AS_READ = 1;

    /**
     * Request codes for startActivityForResult; PENDING_PHOTO is never sent to an activity and
     * only labels uploads replayed from pendingFiles in sendFile.
     */
    private static final int TAKE_PHOTO = 1;
    private static final int PENDING_PHOTO = 2;
    private static final int SELECT_IMAGE_VIDEO = 0;
    /**
     * Widget fields stay non-private so the view injector can assign them; all of them are null
     * after onDestroyView.
     */
    ChatView chatView;
     EditText textInput;
     View uploadingFile;
     TextView userIsBlocked;
     TextView xmppError;
     TextView xmppInfo;
     ViewFlipper goodsFlipper;
     FrameLayout goodsContainer;
    PagerSlidingTabStrip giftsCategoryView;
     ViewPager giftsView;
    ImageButton giftsButton;
    LoaderLayout giftsLoader;
     ImageButton sendButton;
    LinearLayout root;
    /**
     * Created in onViewCreated and paused, resumed and destroyed with the fragment, so those
     * callbacks rely on onViewCreated having run.
     */
    protected PublisherAdView mAdView;
    /**
     * Built once per fragment by getChatAdapter and kept across view recreation, so loaded history
     * survives it.
     */
    private MyChatAdapter chatAdapter;
    /**
     * True between a completed attachToService and finishCloseChatService; guards the per-user
     * unregister and the send button.
     */
    private boolean chatServiceAttached;
    private User user;
    /**
     * Whether the goods panel is open or opening; showGoods(boolean) acts only when the requested
     * state differs from this.
     */
    private boolean showGoods;
    /**
     * Set before the gift request starts, so repeated openings never fire a second request; only
     * onCreateView clears it.
     */
    private boolean giftsLoaded;
    /**
     * Output uri handed to the camera; saved in the instance state so the TAKE_PHOTO result can
     * still find it.
     */
    private Uri tempCameraFile;
    // list of url files which will be send when reattach to chat service
    private ArrayList<Uri> pendingFiles = new ArrayList<Uri>();
    // Handles XMPP error/info messages and the delayed mark as read
    private Handler handler = new Handler(this);
    /**
     * Set by sendFile when a file is over the size limit and consumed in onResume, where the alert
     * is shown.
     */
    private boolean pendingAlertToBigFile = false;

    /**
     * The arguments bundle carries the user, which onCreate reads back; the bare constructor
     * leaves no user, and onCreateView then throws.
     */
    public static PrivateChatFragment createInstance(User user) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_USER, user);
        PrivateChatFragment fragment = new PrivateChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setUser also updates the action bar title and logo, so the activity must already be
        // attached here.
        setUser((User) getArguments().getParcelable(ARG_USER));

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        if (user == null) {
            throw new IllegalArgumentException("user can't be null and it must initialized before attaching to Activity");
        }
        View view = inflater.inflate(R.layout.fragment_private_chat, container, false);
        ButterKnife.inject(this, view);

        // Sending stays disabled until attachToService has registered with the chat service.
        sendButton.setEnabled(false);

        userIsBlocked.setText(getString(R.string.fr_private_chat_user_is_blocked, user.nick));
        userIsBlocked.setVisibility(user.isBlocked() ? View.VISIBLE : View.GONE);
        uploadingFile.setVisibility(View.GONE);

        // getChatAdapter returns the same adapter after a view recreation, so messages already
        // loaded reappear without reloading.
        chatView.setAdapter(getChatAdapter());

        // A new view always starts with the goods panel closed.
        showGoods = false;
        // The new view's pager has no adapter yet, so the gifts load again when it is opened.
        giftsLoaded = false;
        // On API 10 and below the container is set 1 pixel high; showGoods keeps the same lower
        // bound while animating.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            goodsContainer.getLayoutParams().height = 1;
            goodsContainer.requestLayout();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears any pending push notification for this conversation as soon as the chat is on
        // screen.
        PushNotificationService.createInstance(getActivity()).clearPrivateMessage(user.id);

        setTrackingTitle(TRACK_TITLE);
        // The ad view is built in code, inserted hidden by addTopView and revealed by the listener
        // below once an ad arrives.
        mAdView = new PublisherAdView(getActivity());
        mAdView.setAdSizes(AdSize.BANNER);
        mAdView.setAdUnitId(getResources().getString(R.string.ad_unit_id_top_320));
        // Build a general ad request
        PublisherAdRequest adRequest = new PublisherAdRequest
                .Builder()
                .build();

        // add ad to the top of the container
        addTopView(mAdView);

        // Start loading the ad in the background
        mAdView.loadAd(adRequest);
        // make ad visible only if ad content was loaded
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is assembled from several resources: the base items always, a friend set only
        // for NO or YES (null and PENDING add none), and exactly one of unblock or block. Each
        // supportInvalidateOptionsMenu call rebuilds it from the current user fields.
        inflater.inflate(R.menu.private_chat, menu);
        if (user.friendStatus != null) {
            switch (user.friendStatus) {
                case NO:
                    inflater.inflate(R.menu.private_chat_other, menu);
                    break;
                case YES:
                    inflater.inflate(R.menu.private_chat_friend, menu);
            }
        }
        if (user.isBlocked()) {
            inflater.inflate(R.menu.private_chat_unblock, menu);
        } else {
            inflater.inflate(R.menu.private_chat_block, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // consumed stays true for the ids handled here; only the attachment item and unknown ids
        // take the base class result.
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.action_private_chat_profile:
                openProfile();
                Analytics.event("private_messages_action", "actionbar_press", "view_profile");
                break;
            case R.id.action_private_chat_report_spam:
                report();
                Analytics.event("private_messages_action", "actionbar_press", "report_spam");
                break;
            case R.id.action_private_chat_delete_thread:
                deleteConversation();
                break;
            case R.id.action_private_chat_block:
                block(true);
                Analytics.event("private_messages_action", "actionbar_press", "block");
                break;
            // The attachment item changes the tracking title and then falls through to default;
            // onOptionsMenuClosed restores the title.
            case R.id.action_private_chat_add_attachment:
                setTrackingTitle(TRACK_TITLE + " send file");
                // go on, no return;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
            // Cases after default still match by their labels; where default sits only matters for
            // the fall-through above it.
            case R.id.action_private_chat_take_photo:
                openCameraForImages();
                Analytics.event("private_messages_action", "send_file", "send_camera_photo");
                Analytics.localyticsEvent(
                        "photo_upload_chooser",
                        new StringMapBuilder()
                                .add("source", "private_message")
                                .add("type", "camera")
                                .build()
                );
                break;
            case R.id.action_private_chat_choose_photo:
                openGallery("image/*");
                Analytics.event("private_messages_action", "send_file", "send_gallery_photo");
                Analytics.localyticsEvent(
                        "photo_upload_chooser",
                        new StringMapBuilder()
                                .add("source", "private_message")
                                .add("type", "file")
                                .build()
                );
                break;
            case R.id.action_private_chat_choose_video:
                openGallery("video/*");
                Analytics.event("private_messages_action", "send_file", "send_gallery_video");
                Analytics.localyticsEvent(
                        "photo_upload_chooser",
                        new StringMapBuilder()
                                .add("source", "private_message")
                                .add("type", "file")
                                .build()
                );
                break;
            case R.id.action_private_chat_remove_friend:
                removeFriend();
                Analytics.event("private_messages_action", "actionbar_press", "remove_friend");
                break;
            case R.id.action_private_chat_add_friend:
                addFriend();
                Analytics.event("private_messages_action", "actionbar_press", "add_friend");
                Analytics.localyticsEvent(
                        "send_friend_request",
                        new StringMapBuilder().add("channel", "messaging").build()
                );
                break;
            case R.id.action_private_chat_unblock:
                block(false);
                Analytics.event("private_messages_action", "actionbar_press", "unblock");
                break;
        }
        return consumed;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        // Undoes the tracking title set when the attachment item was chosen.
        setTrackingTitle(TRACK_TITLE);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Brings back the camera uri saved by onSaveInstanceState, which the TAKE_PHOTO branch
            // of onActivityResult uploads.
            tempCameraFile = savedInstanceState.getParcelable(SAVE_TEMP_CAMERA_FILE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null when no photo was ever requested.
        outState.putParcelable(SAVE_TEMP_CAMERA_FILE, tempCameraFile);
    }

    private void openProfile(boolean showPrivatePhotoAtInit) {
        // Opens the profile with private photos shown at start; the link in a private photo
        // confirm bubble uses this.
        getWelnotecFragmentManager().pushFragment(ProfileFragment.createInstance(user, showPrivatePhotoAtInit));
    }

    private void openProfile() {
        ProfileFragment profileFragment = ProfileFragment.createInstance(user);
        // The target fragment links the profile back to this chat, with a request code defined in
        // the base class.
        profileFragment.setTargetFragment(this, REQUEST_DO_NOTHING);
        getWelnotecFragmentManager().pushFragment(profileFragment);
    }

    private void report() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.fr_private_chat_do_you_want_report, user.nick))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes right after the request starts; on success a local
                        // notice is appended to the chat rather than a sent message.
                        Profile.report(user.id, new SimpleRestListener() {
                            @Override
                            public void onSuccess(Object response) {
                                getChatAdapter().appendNewMessage(new Chat(user.id, Session.getInstance().getUserId(),
                                        getString(R.string.fr_private_chat_reported_success, user.nick)));
                            }

                            @Override
                            public boolean isCanceled() {
                                // isCanceled turns true once the view is destroyed; the success
                                // handler touches the adapter and views.
                                return !isViewCreated();
                            }
                        });
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();

    }

    private void deleteConversation() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.fr_private_chat_do_you_want_delete_conversation))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The thread id comes from the first loaded message; with nothing loaded
                        // there is no thread to delete and the screen just closes.
                        Long threadId = chatAdapter.getCurrentThreadId();
                        if (threadId != null) {
                            // Server deletion runs without feedback; local copies are removed at
                            // once rather than after the reply.
                            Messages.deleteThread(threadId, new SilentRestListener());
                            // Every HomeFragment held by the fragment manager drops the thread
                            // from its own list; null slots in that list are skipped.
                            for (Fragment fragment : getFragmentManager().getFragments()) {
                                if (fragment != null && fragment instanceof HomeFragment) {
                                    ((HomeFragment) fragment).deleteThreadLocally(threadId, user.friendStatus);
                                }
                            }
                            getMainActivity().getUserStatusService().refresh();
                            dialog.dismiss();
                            // The chat closes once the conversation is gone.
                            getWelnotecFragmentManager().popFragment();
                        } else {
                            dialog.dismiss();
                            getWelnotecFragmentManager().popFragment();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();

    }

    /**
     * One dialog serves both directions: block is true to block and false to unblock.
     */
    private void block(final boolean block) {
        String text = block ?
                getString(R.string.fr_private_chat_do_you_want_block, user.nick) :
                getString(R.string.fr_private_chat_do_you_want_unblock, user.nick);

        new AlertDialog.Builder(getActivity())
                .setMessage(text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Profile.block(user.id, block, new SimpleRestListener() {
                            @Override
                            public void onSuccess(Object response) {
                                // On success the local flag follows the server, the menu is
                                // rebuilt so block and unblock swap, and the blocked banner is
                                // shown or hidden.
                                user.blocked = block;
                                getMainActivity().supportInvalidateOptionsMenu();
                                userIsBlocked.setVisibility(user.isBlocked() ? View.VISIBLE : View.GONE);
                            }

                            @Override
                            public boolean isCanceled() {
                                return !isViewCreated();
                            }
                        });
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @Override
    public void onDestroyView() {
        // The ad is destroyed before the base teardown.
        mAdView.destroy();
        super.onDestroyView();
        // Must come before ButterKnife.reset, which nulls chatView.
        chatView.setAdapter(null);

        // After this every view field is null, which is why the handler targets and upload
        // callbacks check them before use.
        ButterKnife.reset(this);

        // The local message list database marks this conversation as having no unread messages and
        // is closed again at once.
        MessageListDatabase db = MessageListDatabase.getInstance(getActivity(), Session.getInstance().getUserId());
        db.updateUnread(user.id, 0);
        db.close();

        // Sends a mark-as-read only if one is still waiting in the handler, so a request from the
        // last five seconds is not lost.
        immediateMarkAsRead(false);

        getMainActivity().getUserStatusService().refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the default action bar logo that setUser replaced with the user's picture.
        getMainActivity().setDefaultLogo();
    }

    /**
     * Built lazily with the current activity and returned unchanged for the rest of the fragment's
     * life.
     */
    public MyChatAdapter getChatAdapter() {
        if (chatAdapter == null) {
            chatAdapter = new MyChatAdapter(getActivity());
        }
        return chatAdapter;
    }

    @Override
    public String getTitle() {
        // Before setUser runs, the base title is used.
        return user == null ? super.getTitle() : user.nick;
    }

    /**
     * A second disconnect while the error is still scheduled changes nothing, so the 8000 ms
     * countdown is not restarted; otherwise the connecting note shows at once and the error after
     * the delay.
     */
    private void delayedXMPPErrorInit() {
        if (!handler.hasMessages(HANDLE_SHOW_XMPP_ERROR)) {
            handler.sendEmptyMessage(HANDLE_SHOW_XMPP_CONNETING);
            handler.sendEmptyMessageDelayed(HANDLE_SHOW_XMPP_ERROR, DELAY_UNTIL_SHOW_XMPP_ERROR);
        }
    }

    /**
     * Cancels both scheduled banners and hides them; each part is skipped once its view is gone.
     */
    private void delayedXMPPErrorHide() {
        if (xmppError != null) {
            handler.removeMessages(HANDLE_SHOW_XMPP_ERROR);
            xmppError.setVisibility(View.GONE);
        }
        if (xmppInfo != null) {
            handler.removeMessages(HANDLE_SHOW_XMPP_CONNETING);
            xmppInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Handler target for the connecting code; the null check covers messages arriving after
     * onDestroyView.
     */
    private void XMPPInfoShow() {
        if (xmppInfo != null) {
            xmppInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handler target when the delay runs out: the connecting note gives way to the error banner.
     */
    private void delayedXMPPErrorShow() {
        if (xmppInfo != null) {
            xmppInfo.setVisibility(View.GONE);
        }
        if (xmppError != null) {
            xmppError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown from onResume by way of pendingAlertToBigFile, not directly from sendFile.
     */
    private void showAlertToBigFile() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.private_chat_sorry_you_can_upload_only_5_mb)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Checks the size, shows the upload indicator and hands the uri to the chat service, or queues
     * it when no service is available; attachToService replays the queue with PENDING_PHOTO.
     */
    private void sendFile(Uri uri, int requestCode) {
        // setup callsite type
        String uploadType;
        // Maps the request code to the analytics label; any other code throws, so only these three
        // codes may reach here.
        switch (requestCode) {
            case SELECT_IMAGE_VIDEO:
                uploadType = "file";
                break;
            case TAKE_PHOTO:
                uploadType = "camera";
                break;
            case PENDING_PHOTO:
                uploadType = "pending";
                break;
            default:
                throw new IllegalArgumentException("requestCode invalid");
        }

        //log analytics upload_start
        Analytics.localyticsEvent(
                "photo_upload_start",
                new StringMapBuilder()
                        .add("source", "private_message")
                        .add("type", uploadType)
                        .build()
        );
        Log.d(TAG, "Send file uri: " + uri.toString());
        try {
            // The descriptor is opened only to read the size and is closed in the finally block on
            // every path.
            ParcelFileDescriptor fileDescriptor = getActivity().getContentResolver().openFileDescriptor(uri, "r");
            try {
                // The limit is 5 * 1024 * 1024 = 5,242,880 bytes; a 5,242,881-byte file is refused
                // and nothing is uploaded. onActivityResult runs before onResume, so the flag is
                // seen there.
                if (fileDescriptor.getStatSize() > 5 * 1024 * 1024) {
                    // the alert is shown when the fragment is resumed
                    pendingAlertToBigFile = true;
                    return;
                }
            } finally {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        } catch (FileNotFoundException e) {
            // A missing or unreadable uri aborts before the indicator is shown.
            Toast.makeText(MyApp.getInstance(), R.string.failed_open_file, Toast.LENGTH_LONG).show();
            // abort if file no longer exists
            return;
        }

        // The indicator shows for queued files too and is hidden only by an upload callback.
        uploadingFile.setVisibility(View.VISIBLE);

        if (getChatService() == null) {
            pendingFiles.add(uri);
        } else {
            getChatService().uploadFile(user, uri,
                    new ChatService.Callback() {
                        @Override
                        public void onLoad(List<Chat> items) {
                            // The callback may run after onDestroyView, when the indicator field
                            // is null.
                            if (uploadingFile != null) {
                                uploadingFile.setVisibility(View.GONE);
                            }
                            Analytics.localyticsEvent(
                                    "photo_upload_submitted",
                                    new StringMapBuilder()
                                            .add("source", "private_message")
                                            .add("status", "success")
                                            .add("type", uploadType)
                                            .build()
                            );
                        }

                        @Override
                        public void onError(Exception error) {
                            if (uploadingFile != null) {
                                uploadingFile.setVisibility(View.GONE);
                            }
                            // fail_reason is the server error text for a RestError and the
                            // exception class name otherwise, for example IOException.
                            RestError restError = Utils.as(error, RestError.class);
                            if (restError == null) {
                                Analytics.localyticsEvent(
                                        "photo_upload_submitted",
                                        new StringMapBuilder()
                                                .add("source", "private_message")
                                                .add("status", "failed")
                                                .add("fail_reason", error.getClass().getSimpleName())
                                                .add("type", uploadType)
                                                .build()
                                );
                            } else {
                                Analytics.localyticsEvent(
                                        "photo_upload_submitted",
                                        new StringMapBuilder()
                                                .add("source", "private_message")
                                                .add("status", "failed")
                                                .add("fail_reason", restError.error)
                                                .add("type", uploadType)
                                                .build()
                                );
                            }
                        }

                    });
        }
        // Logged also when the file was only queued.
        logEvent2ForWrite("file");
    }

    private void showOnlyOneFileUploadingAtTimeError() {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.fr_private_chat_can_upload_only_one_file)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    private void openGallery(String type) {
        // Only one upload may run at a time; while one runs, the picker is not opened and an alert
        // explains why.
        if (getChatService().isFileUploading()) {
            showOnlyOneFileUploadingAtTimeError();
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(type);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, "Choose image or video"), SELECT_IMAGE_VIDEO);
        }
    }

    private void openCameraForImages() {
        if (getChatService().isFileUploading()) {
            showOnlyOneFileUploadingAtTimeError();
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The uri is kept in tempCameraFile in the same step; the TAKE_PHOTO result is read
            // from this field, not from the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempCameraFile = getTempFile());
            // Same 5 MB bound that sendFile enforces.
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 5 * 1024 * 1024); // up to 5 mb
            startActivityForResult(Intent.createChooser(intent, "Take a photo"), TAKE_PHOTO);
        }
    }

    private Uri getTempFile() {
        Uri tempUri;
        try {
            // Falls back to cam.jpg in the app cache directory when no media output uri can be
            // made; that fixed name means each fallback photo overwrites the last.
            tempUri = Utils.getOutputMediaUri(MediaFileType.IMAGE);
        } catch (FileNotFoundException e) {
            tempUri = Uri.fromFile(new File(MyApp.getInstance().getCacheDir(), FAILBACK_FILENAME));
        }
        return tempUri;
    }

    private void addFriend() {
        Groups.friendRequest(user.id, new SimpleRestListener() {
            @Override
            public void onSuccess(Object response) {
                // PENDING matches neither friend menu set, so after the rebuild no friend action
                // is offered until the status changes again.
                user.friendStatus = User.FriendStatus.PENDING;
                getMainActivity().supportInvalidateOptionsMenu();
                getChatAdapter().appendNewMessage(new
                        Chat(user.id, Session.getInstance().getUserId(), getString(R.string.fr_private_chat_friend_request_sent)));
                Toast.makeText(getActivity(),R.string.fr_private_chat_friend_request_sent,Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean isCanceled() {
                return !isViewCreated();
            }
        });
    }

    private void removeFriend() {
        new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.fr_profile_do_you_want_unfriend, user.nick))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On success the friends service is refreshed and the status set to NO,
                        // which brings the NO menu set back on rebuild.
                        Groups.unfriend(user.id, new SimpleRestListener() {
                            @Override
                            public void onSuccess(Object response) {
                                getMainActivity().getFriendsService().refresh();
                                user.friendStatus = User.FriendStatus.NO;
                                getMainActivity().supportInvalidateOptionsMenu();
                                getChatAdapter().appendNewMessage(new Chat(user.id, Session.getInstance().getUserId(),
                                        getString(R.string.fr_private_chat_no_longer_friend, user.nick)));
                            }

                            @Override
                            public boolean isCanceled() {
                                return !isViewCreated();
                            }
                        });
                    }
                }).create().show();
    }

    /**
     * Called from a friend invite bubble; on success the status becomes NO and the list scrolls to
     * the new notice.
     */
    private void rejectFriend() {
        Groups.reject(user.id, new SimpleRestListener() {
            @Override
            public void onSuccess(Object response) {
                user.friendStatus = User.FriendStatus.NO;
                getMainActivity().supportInvalidateOptionsMenu();
                getChatAdapter().appendNewMessage(new
                        Chat(user.id, Session.getInstance().getUserId(), getString(R.string.fr_private_chat_you_rejected, user.nick)));
                chatView.smoothScrollToPosition(chatView.getCount());
            }

            // Empty override, so the base listener's error handling does not run and a failure
            // goes unreported.
            @Override
            public void onError(RestError error) {
            }

            @Override
            public boolean isCanceled() {
                return !isViewCreated();
            }
        });
    }

    private void confirmFriend() {
        Groups.confirm(user.id, new SimpleRestListener() {
            @Override
            public void onSuccess(Object response) {
                // YES swaps in the friend menu set, and invite bubbles bound after this show no
                // controls.
                user.friendStatus = User.FriendStatus.YES;
                getMainActivity().supportInvalidateOptionsMenu();
                getChatAdapter().appendNewMessage(new
                        Chat(user.id, Session.getInstance().getUserId(), getString(R.string.fr_private_chat_you_confirmed, user.nick)));
                chatView.smoothScrollToPosition(chatView.getCount());
            }

            @Override
            public void onError(RestError error) {
            }

            @Override
            public boolean isCanceled() {
                return !isViewCreated();
            }
        });
    }

    /**
     * Grants the requester access to private photos; the toast uses the application context, so it
     * needs no live view.
     */
    private void confirmPrivatePhotoAccess() {
        Photos.requestPhotoPrivateConfirm(user.id, new SimpleRestListener() {
            @Override
            public void onSuccess(Object response) {
                Toast.makeText(MyApp.getInstance(), R.string.fr_private_chat_success_grant_access_to_private_profile, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(RestError error) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results, and request codes not handled here, go to the base class.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SELECT_IMAGE_VIDEO:
                    // A gallery result without a data uri is ignored.
                    if (data.getData() != null) {
                        sendFile(data.getData(), requestCode);
                    }
                    break;
                case TAKE_PHOTO:
                    // The photo is read from tempCameraFile, set when the camera was opened or
                    // restored from saved state.
                    sendFile(tempCameraFile, requestCode);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaching first lets queued files and the first history load start as soon as the
        // fragment is in front.
        attachToService();
        // show the dialog if we have a pending alert
        if (pendingAlertToBigFile) {
            showAlertToBigFile();
            pendingAlertToBigFile = false;
        }
        // hide the connecting info while the XMPP error is still pending
        if (handler.hasMessages(HANDLE_SHOW_XMPP_ERROR) && handler.hasMessages(HANDLE_SHOW_XMPP_CONNETING) && xmppInfo != null) {
            handler.removeMessages(HANDLE_SHOW_XMPP_CONNETING);
            xmppInfo.setVisibility(View.GONE);
        }
        mAdView.resume();
    }

    private void loadFullProfile(int id, RestListener<User> listener) {
        // Requests only the fields this screen uses, including jid, which attachToService needs.
        Profile.getProfile(id, "id,nick,thumb2,jid,age,friend,blocked", listener);
    }

    /**
     * Relies on chatAdapter from onCreateView. Without a jid the profile is fetched and this
     * method runs again from the reply, but only if the fragment is still resumed by then.
     */
    private void attachToService() {
        if (!TextUtils.isEmpty(user.jid)) {
            ChatService chatService = getChatService();
            // History is loaded only into an empty adapter, so returning to the screen keeps the
            // messages already shown.
            if (chatAdapter.getCount() == 0) {
                chatService.loadFirstTime(
                        user.id,
                        LIMIT,
                        chatAdapter.appendCallback
                );
            }
            // Live messages for this user go to appendNewMessages, which also schedules
            // mark-as-read.
            chatService.registerCallBackForUser(user, chatAdapter.appendNewMessages);
            chatService.addOnChatConnectionListener(this);
            // send all pending files
            for (Uri f : pendingFiles) {
                // Replayed uploads are labeled pending in analytics.
                sendFile(f, PENDING_PHOTO);
            }
            pendingFiles.clear();
            chatServiceAttached = true;
            sendButton.setEnabled(true);
        } else {
            Log.d(TAG, "miss user jid, try to load it");
            loadFullProfile(user.id, new SimpleRestListener<User>() {
                @Override
                public void onSuccess(User response) {
                    // A reply that comes after the fragment is detached is dropped.
                    if (!isDetached()) {
                        if (TextUtils.isEmpty(response.jid)) {
                            // A profile without jid is treated as fatal, since no chat can be
                            // opened for it.
                            throw new RuntimeException("jid must not be empty");
                        } else {
                            Log.d(TAG, "missed user jid was loaded");
                            setUser(response);
                            // We try re-attach only when fragment is resumed (user is on screen)
                            if (isResumed()) {
                                attachToService();
                            }
                        }
                    }
                }

                @Override
                public boolean isCanceled() {
                    return !isViewCreated();
                }
            });
        }
    }

    /**
     * Stores the user and refreshes everything that shows it: the menu, the action bar title and
     * the logo.
     */
    private void setUser(User user) {
        this.user = user;
        getMainActivity().supportInvalidateOptionsMenu();
        if (getMainActivity().getSupportActionBar() != null) {
            getMainActivity().getSupportActionBar().setTitle(getTitle());
        }
        // An empty thumbnail url gives the default logo; otherwise the picture is loaded through
        // the shared multi-thread image loader.
        if (TextUtils.isEmpty(user.thumb2)) {
            getMainActivity().setDefaultLogo();
        } else {
            MyApp.getInstance().getImageLoaderMultiThread().get(user.thumb2, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Image responses can arrive after the fragment is detached, so each branch
                    // checks the activity first.
                    if (getActivity() != null) {
                        Drawable drawable = new BitmapDrawable(getResources(), response.getBitmap());
                        getMainActivity().setLogo(drawable);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getActivity() != null) {
                        getMainActivity().setDefaultLogo();
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        mAdView.pause();
        super.onPause();
        // Runs on every pause, so the per-user callback and connection listener stay registered
        // only between onResume and onPause.
        finishCloseChatService();
    }

    private void finishCloseChatService() {
        ChatService chatService = getChatService();
        // Unregistering and disabling send happen only if attachToService completed; the
        // connection listener is removed whenever a service exists.
        if (chatServiceAttached) {
            if (chatService != null) {
                chatService.unregisterCallBackForUser(user);
            }
            chatServiceAttached = false;
            sendButton.setEnabled(false);
        }
        if (chatService != null) {
            chatService.removeOnChatConnectionListener(this);
        }
    }

    void onSendClick() {
        send();
    }

    void onGiftsClick() {
        toggleGifts();
        // The keyboard is hidden on each tap, whether the panel opens or closes.
        Utils.hideKeyboard(textInput);
    }

    boolean onEditorAction() {
        send();
        // Returning true consumes every editor action, including ones that sent nothing.
        return true;
    }

    private void send() {
        // Surrounding whitespace is trimmed, so all-blank input sends nothing.
        String text = textInput.getText().toString().trim();

        if (!TextUtils.isEmpty(text) && user.jid != null) {
            // MyCallbackSingle adds the placeholder when the service prepares the message and
            // updates it on send or failure; the input clears at once.
            getChatService().addMessageToQueue(user, text, new MyCallbackSingle(chatAdapter));
            textInput.setText("");
        }
        Analytics.event("private_messages_action", "button_press", "message_send");
        // We assume that sent message contains no attachment
        logEvent2ForWrite("none");

    }

    /**
     * Starts a 5000 ms window only if none is waiting, so a burst of incoming messages leads to
     * one request.
     */
    private void requestMarkAsRead() {
        if (!handler.hasMessages(HANDLE_MARK_AS_READ)) {
            handler.sendEmptyMessageDelayed(HANDLE_MARK_AS_READ, DELAY_MARK_AS_READ);
        }
    }

    /**
     * force is needed from handleMessage: a delivered message is no longer queued, so hasMessages
     * would return false there.
     */
    private void immediateMarkAsRead(boolean force) {
        if (force || handler.hasMessages(HANDLE_MARK_AS_READ)) {
            handler.removeMessages(HANDLE_MARK_AS_READ);
            Messages.markAsRead(user.id, SilentRestListener.DEFAULT);
        }
    }

    public User getUser() {
        return user;
    }

    @Override
    public void onXMPPConnected() {
        delayedXMPPErrorHide();
    }

    @Override
    public void onXMPPDisconnected() {
        delayedXMPPErrorInit();
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean consume = true;
        switch (msg.what) {
            case HANDLE_SHOW_XMPP_ERROR:
                delayedXMPPErrorShow();
                break;
            case HANDLE_MARK_AS_READ:
                immediateMarkAsRead(true);
                break;
            case HANDLE_SHOW_XMPP_CONNETING:
                XMPPInfoShow();
                break;
            default:
                // Unknown codes are left unconsumed.
                consume = false;
                break;
        }
        return consume;
    }

    /**
     * Opens or closes the goods panel by animating the container height between 0 and half the
     * window height over 100 ms; a repeated request for the current state does nothing.
     */
    private void showGoods(final boolean show) {
        if (showGoods != show) {
            showGoods = show;
            giftsButton.setSelected(show);
            if (show) {
                Utils.hideKeyboard(textInput);
            }
            // disable text input while the goods panel is shown
            textInput.setEnabled(!show);
            // Example: a 1920-pixel window gives a 960-pixel panel; the flipper takes that height
            // at once while the container around it grows or shrinks.
            final int height = Utils.getWindowHeight(getActivity()) / 2;
            goodsFlipper.getLayoutParams().height = height;

            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // ratio runs from 0 to 1 when opening and 1 to 0 when closing; at
                    // interpolatedTime 0.25 a 960-pixel panel is 240 high opening and 720 closing.
                    float ratio = show ? interpolatedTime : 1 - interpolatedTime;
                    int h = (int) (height * ratio);
                    // On API 10 and below the height never drops below 1, matching onCreateView.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 && h == 0) {
                        h = 1;
                    }
                    goodsContainer.getLayoutParams().height = h;
                    goodsContainer.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    // Declares that the animation changes the view's bounds, so layout follows
                    // each frame.
                    return true;
                }
            };
            anim.setDuration(100);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Child measuring in the chat view is held off for the animation and released
                    // at its end.
                    chatView.setPreventChildMeasure(true);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    chatView.setPreventChildMeasure(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            goodsFlipper.startAnimation(anim);
            if (!show) {
                // Closing restores the main tracking title; opening sets its own in toggleGifts.
                setTrackingTitle(TRACK_TITLE);
            }
        }
    }

    private void toggleGoods() {
        showGoods(!showGoods);
    }

    /**
     * Only on opening: shows the first flipper child, starts the gift load (once per view) and
     * tracks the event.
     */
    private void toggleGifts() {
        if (!showGoods) {
            goodsFlipper.setDisplayedChild(0);
            loadGifts();
            Analytics.event("private_messages_action", "send_gift", "open_list");
            setTrackingTitle("Private chat gifts");
        }
        // The flip comes after the setup above, which reads the state from before the toggle.
        showGoods(!showGoods);
    }

    private void loadGifts() {
        if (!giftsLoaded) {
            giftsLoaded = true;
            // On success the pager gets the category adapter, the loader shows content and the tab
            // strip binds to the pager; on error or no network the loader shows its empty view and
            // giftsLoaded stays true.
            Goods.getGifts(new SimpleRestListener<Gift[]>() {
                @Override
                public void onSuccess(Gift[] response) {
                    giftsView.setAdapter(new GiftPagerAdapter(response));
                    giftsLoader.setLayout(LoaderLayout.LAYOUT_CONTENT);
                    giftsCategoryView.setViewPager(giftsView);
                }

                @Override
                public void onError(RestError error) {
                    super.onError(error);
                    giftsLoader.setLayout(LoaderLayout.LAYOUT_EMPTY_VIEW);
                }

                @Override
                public void onNoInternet() {
                    super.onNoInternet();
                    giftsLoader.setLayout(LoaderLayout.LAYOUT_EMPTY_VIEW);
                }

                @Override
                public boolean isCanceled() {
                    // giftsLoader becomes null after onDestroyView, which cancels the reply.
                    return giftsLoader == null;
                }
            });
        }
    }

    /**
     * Any status other than YES, including null and PENDING, counts as others.
     */
    private void logEvent2ForWrite(String buttonName) {
        String type = user.friendStatus == User.FriendStatus.YES ?
                "friends" :
                "others";
        Analytics.localyticsEvent(
                "message_write",
                new StringMapBuilder()
                        .add("type", type)
                        .add("attachment", buttonName)
                        .build()
        );
    }
    /**
     * Reads the Gift stored as the cell's plain tag by GiftArrayAdapter; the holder sits under a
     * keyed tag, so the two do not clash. The panel closes before the purchase is sent.
     */
    private final View.OnClickListener onGiftClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Gift gift = (Gift) v.getTag();
            showGoods(false);
            getChatService().buyGift(user, gift, giftCallback);
            // for analytics
            logEvent2ForWrite("gift");
        }
    };
    /**
     * Analytics runs on every result; toasts only while the view exists. NoInternetError gets the
     * no-internet toast, any RestError the no-coins toast, and other errors no toast.
     */
    private final ChatService.Callback giftCallback = new ChatService.Callback() {
        @Override
        public void onLoad(List<Chat> items) {
            Analytics.event(
                    "private_messages_action",
                    "send_gift",
                    "gift_sent"
            );
        }

        @Override
        public void onError(Exception error) {
            Analytics.event(
                    "private_messages_action",
                    "send_gift",
                    "gift_send_failed"
            );
            if (isViewCreated()) {
                if (error instanceof NoInternetError) {
                    MyApp.getInstance().showNoInternetToast();
                } else {
                    RestError restError = Utils.as(error, RestError.class);
                    if (restError != null) {
                        Toast.makeText(getActivity(), R.string.fr_private_chat_gifts_error_no_coins, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * Inserts the banner at index 0 of root, hidden, with a 5-pixel top margin; the ad listener
     * makes it visible once loaded.
     */
    protected void addTopView(PublisherAdView adView) {
        LinearLayout.LayoutParams lp = new
                LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(0, 5, 0, 0);
        adView.setVisibility(View.GONE);
        root.addView(adView, 0, lp);
    }

    /**
     * Appends the banner, hidden, after every child of root.
     */
    protected void addBottomView(PublisherAdView adView) {
        adView.setVisibility(View.GONE);
        root.addView(adView, new
                LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Static with a weak adapter reference, so a queued send does not keep the adapter alive; once
     * the adapter is collected, the callbacks leave the list alone.
     */
    private static final class MyCallbackSingle implements ChatService.CallbackSingle {
        private Chat chat;
        private final WeakReference<ChatAdapter<Chat>> chatAdapter;

        MyCallbackSingle(ChatAdapter<Chat> chatAdapter) {
            this.chatAdapter = new WeakReference<ChatAdapter<Chat>>(chatAdapter);
        }

        @Override
        public void onPrepare(Chat chat) {
            // Keeps the placeholder so onSent and onError can update it in place.
            this.chat = chat;
            if (chatAdapter.get() != null)
                chatAdapter.get().add(chat);
        }

        @Override
        public void onSent() {
            // preparing is cleared and the list redrawn to show the message as sent.
            chat.preparing = false;
            if (chatAdapter.get() != null)
                chatAdapter.get().notifyDataSetChanged();
        }

        @Override
        public void onError(Exception error) {
            // Exceptions here, such as chat still being null when onPrepare never ran, are logged
            // instead of thrown.
            try {
                chat.error = true;
                if (chatAdapter.get() != null)
                    chatAdapter.get().notifyDataSetChanged();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

        }
    }

    /**
     * Holds the message list for the chat view: three service callbacks feed it, older pages load
     * on demand, and each row is a chat bubble chosen by message type inside a padded FrameLayout.
     */
    private class MyChatAdapter extends ChatAdapter<Chat> {

        /**
         * Set once a load returns no messages; stops further older-page requests.
         */
        private boolean finished = false;
        private ChatService.Callback prependCallback
                = new ChatService.Callback() {
            @Override
            public void onLoad(List<Chat> items) {
                // An empty page marks the start of history. The page is reversed before prepend,
                // so it is inserted in the opposite order to how it arrived.
                finished = items.size() == 0;
                Collections.reverse(items);
                prepend(items);
            }

            @Override
            public void onError(Exception error) {
                MyApp.getInstance().showOopsToast();
                Crashlytics.logException(error);
            }
        };
        private ChatService.Callback appendNewMessages
                = new ChatService.Callback() {
            @Override
            public void onLoad(List<Chat> items) {
                // Live messages schedule the delayed mark-as-read before being appended.
                requestMarkAsRead();
                append(items);

            }

            @Override
            public void onError(Exception error) {
                MyApp.getInstance().showOopsToast();
                Crashlytics.logException(error);
            }
        };
        private ChatService.Callback appendCallback
                = new ChatService.Callback() {
            @Override
            public void onLoad(List<Chat> items) {
                // Used for the first load; an empty result means the conversation has no history
                // to page back through.
                if (items.size() == 0) {
                    finished = true;
                }
                append(items);
            }

            @Override
            public void onError(Exception error) {
                MyApp.getInstance().showOopsToast();
                Crashlytics.logException(error);
            }
        };
        /**
         * Attached only to invite bubbles received while not yet friends; confirm and reject call
         * the fragment's friend requests.
         */
        private ChatBubbleRequest.Callback chatFriendRequestCallback = new ChatBubbleRequest.Callback() {
            @Override
            public void onRequestConfirm(Chat chat) {
                confirmFriend();
                Analytics.event("private_messages_action", "button_press", "accept_friendship");
                Analytics.localyticsEvent(
                        "accept_friend_request",
                        new StringMapBuilder()
                                .add("channel", "messaging")
                                .add("action", "accept")
                                .build()
                );
            }

            @Override
            public void onRequestReject(Chat chat) {
                rejectFriend();
                Analytics.event("private_messages_action", "button_press", "decline_friendship");
                Analytics.localyticsEvent(
                        "accept_friend_request",
                        new StringMapBuilder()
                                .add("channel", "messaging")
                                .add("action", "decline")
                                .build()
                );
            }
        };
        /**
         * Only confirm does anything; decline is hidden on these bubbles.
         */
        private ChatBubbleRequest.Callback chatPrivatePhotoRequestCallback
                = new ChatBubbleRequest.Callback() {
            @Override
            public void onRequestConfirm(Chat chat) {
                confirmPrivatePhotoAccess();
                Analytics.event("private_messages_action", "button_press", "accept_private_photo");
            }

            @Override
            public void onRequestReject(Chat chat) {
            }
        };
        private ChatBubbleImage.OnImageClickListener onImageClickListener = new ChatBubbleImage.OnImageClickListener() {
            @Override
            public void onImageClick(Image image) {
                startActivity(PhotoPreviewActivity.createIntent(getActivity(), image, "Image preview"));
            }
        };

        public MyChatAdapter(final Context context) {
            // Resource id 0 is passed because getView builds every row in code.
            super(context, 0);
        }

        @Override
        protected void loadOlderDataMore() {
            // Needs a loaded first message as the time anchor, a service, and history not yet
            // exhausted; each request asks for up to LIMIT messages before getFirst().time.
            if (!finished && getCount() != 0 && getChatService() != null) {
                if (getFirst() != null)
                    getChatService().loadBefore(
                            user.id,
                            getFirst().time,
                            LIMIT,
                            prependCallback
                    );
            }
        }

        @Override
        protected boolean isFinished() {
            return finished;
        }

        @Override
        protected void attachedToChatView() {
        }

        @Override
        protected void detachedFromChatView() {
        }

        @Override
        protected void processBeforeNotify() {
        }

        /**
         * View type ids run 0 to 6; NUM_CHAT_TYPES must stay above the largest, since the list
         * view requires each type to be below getViewTypeCount.
         */
        private static final byte CHAT_TYPE_TEXT = 0;
        private static final byte CHAT_TYPE_IMAGE = 1;
        private static final byte CHAT_TYPE_FRIEND_INVITE = 2;
        private static final byte CHAT_TYPE_VIDEO = 3;
        private static final byte CHAT_TYPE_PRIVATE_PHOTO = 4;
        private static final byte CHAT_TYPE_PRIVATE_PHOTO_CONFIRM = 5;
        private static final byte CHAT_TYPE_GIFT = 6;

        private static final byte NUM_CHAT_TYPES = 7;

        @Override
        public int getViewTypeCount() {
            return NUM_CHAT_TYPES;
        }

        @Override
        public int getItemViewType(int position) {
            Chat chat = getItem(position);
            int type;
            if (chat.meta != null && chat.meta.type != null) {
                switch (chat.meta.type) {
                    case PRIVATE_FILE:
                        // matches needs the whole mime string to fit, so video/mp4 gives the video
                        // bubble, while image/jpeg or a null mime gives the image bubble.
                        if (chat.meta.mime != null && chat.meta.mime.matches("video/.*")) {
                            type = CHAT_TYPE_VIDEO;
                        } else {
                            // we assume that the file is image
                            type = CHAT_TYPE_IMAGE;
                        }
                        break;
                    case FRIEND_INVITE:
                        type = CHAT_TYPE_FRIEND_INVITE;
                        break;
                    case PRIVATE_PHOTO_REQUEST:
                        type = CHAT_TYPE_PRIVATE_PHOTO;
                        break;
                    case PRIVATE_PHOTO_CONFIRM:
                        type = CHAT_TYPE_PRIVATE_PHOTO_CONFIRM;
                        break;
                    case GIFT:
                        type = CHAT_TYPE_GIFT;
                        break;
                    default:
                        // Any other meta type throws, so a new type needs its own view type and
                        // bubble here.
                        throw new RuntimeException(
                                String.format(
                                        "Unsupported chat meta type %s",
                                        chat.meta.type.name()
                                )
                        );
                }
            } else {
                // without meta the message is plain text
                type = CHAT_TYPE_TEXT;
            }
            return type;
        }

        private ChatBubble getChatBubbleText(View v) {
            // A recycled child is reused as is; the list only hands back rows of the same view
            // type, so the cast matches the class built here.
            return v == null ? new ChatBubbleText(getContext()) : (ChatBubble) v;
        }

        private ChatBubble getChatBubblePrivatePhotoConfirm(View v) {
            // Same text bubble, but a link tap opens the profile with private photos shown instead
            // of the default link handling.
            return v == null ? new ChatBubbleText(getContext()) {
                @Override
                protected boolean onUrlClick(String URL) {
                    openProfile(true);
                    return true;
                }
            } : (ChatBubble) v;
        }

        private ChatBubble getChatBubbleImage(View v) {
            ChatBubbleImage chatBubble;
            if (v == null) {
                chatBubble = new ChatBubbleImage(getContext());
                // The image click listener is set only at creation; recycled bubbles keep it.
                chatBubble.setOnImageClickListener(onImageClickListener);
            } else {
                chatBubble = (ChatBubbleImage) v;
            }
            return chatBubble;
        }

        private ChatBubble getChatBubbleGift(View v) {
            return v == null ? new ChatBubbleGift(getContext()) : (ChatBubbleGift) v;
        }

        private ChatBubble getChatBubbleVideo(View v) {
            return v == null ? new ChatBubbleVideo(getContext()) : (ChatBubbleVideo) v;
        }

        private ChatBubble getChatBubbleFriendInvite(Chat chat, View v) {
            ChatBubbleRequest chatBubble = (ChatBubbleRequest) v;
            if (chatBubble == null) {
                chatBubble = new ChatBubbleRequest(getContext());
            }

            // A message counts as mine whenever its sender is not the chat partner.
            boolean isMine = chat.senderId != user.id;

            chatBubble.setText(getString(isMine ? R.string.fr_private_chat_you_has_sent_invite : R.string.fr_private_chat_friend_has_sent_invite, user.nick));
            // controls only for a received invite from someone who is not a friend yet
            chatBubble.setShowControls(!isMine && user.friendStatus != User.FriendStatus.YES);
            // Confirm and reject are wired under the same condition that shows the controls.
            chatBubble.setCallback(isMine || user.friendStatus == User.FriendStatus.YES ? null : chatFriendRequestCallback);

            return chatBubble;
        }

        private ChatBubble getChatBubblePrivatePhoto(Chat chat, View v) {
            ChatBubbleRequest chatBubble = (ChatBubbleRequest) v;
            if (chatBubble == null) {
                chatBubble = new ChatBubbleRequest(getContext());
                // Decline is hidden once, at creation, and stays hidden on reuse.
                chatBubble.setShowDecline(false);
            }

            boolean isMine = chat.senderId != user.id;

            chatBubble.setText(getString(isMine ?
                            R.string.fr_private_chat_you_have_requested_access_to_see_friend_private_photos :
                            R.string.fr_private_chat_friend_has_requested_access_to_see_your_private_photos,
                    user.nick));
            // controls only for a received request
            chatBubble.setShowControls(!isMine);
            chatBubble.setCallback(isMine ? null : chatPrivatePhotoRequestCallback);

            return chatBubble;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Chat chat = getItem(position);

            // Each row is a FrameLayout whose child 0 is the bubble; a recycled row reuses both.
            FrameLayout frame = (FrameLayout) convertView;
            View v = frame == null ? null : frame.getChildAt(0);

            ChatBubble chatBubble;
            switch (getItemViewType(position)) {
                case CHAT_TYPE_TEXT:
                    chatBubble = getChatBubbleText(v);
                    break;
                case CHAT_TYPE_IMAGE:
                    chatBubble = getChatBubbleImage(v);
                    break;
                case CHAT_TYPE_VIDEO:
                    chatBubble = getChatBubbleVideo(v);
                    break;
                case CHAT_TYPE_FRIEND_INVITE:
                    chatBubble = getChatBubbleFriendInvite(chat, v);
                    break;
                case CHAT_TYPE_PRIVATE_PHOTO:
                    chatBubble = getChatBubblePrivatePhoto(chat, v);
                    break;
                case CHAT_TYPE_PRIVATE_PHOTO_CONFIRM:
                    chatBubble = getChatBubblePrivatePhotoConfirm(v);
                    break;
                case CHAT_TYPE_GIFT:
                    chatBubble = getChatBubbleGift(v);
                    break;
                default:
                    throw new RuntimeException("Unsupported item view");
            }
            v = (View) chatBubble;

            // Padding and layout parameters are set only when the frame is new.
            if (frame == null) {
                int padY = getResources().getDimensionPixelSize(R.dimen.padding_tiny);
                int padX = getResources().getDimensionPixelSize(R.dimen.padding_small);
                frame = new FrameLayout(getContext());
                frame.setPadding(padX, padY, padX, padY);
                frame.addView(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                frame.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // Direction and gravity are reset on every bind, because a recycled frame may have
            // held a message from the other side: mine go right, theirs left.
            boolean fromMe = chat.senderId != user.id;
            chatBubble.setChat(chat);
            chatBubble.setDirection(fromMe ? ChatBubble.Direction.RIGHT : ChatBubble.Direction.LEFT);
            ((FrameLayout.LayoutParams) v.getLayoutParams()).gravity = fromMe ? Gravity.RIGHT : Gravity.LEFT;
            return frame;
        }

        private void appendNewMessage(Chat chat) {
            append(Arrays.asList(chat));
        }

        public Chat getLast() {
            return getCount() == 0 ? null : getItem(getCount() - 1);
        }

        public Chat getFirst() {
            return getCount() == 0 ? null : getItem(0);
        }

        @Override
        public void add(Chat object) {
            // Single adds go through append like batch loads, so MyCallbackSingle placeholders
            // join the list the same way.
            append(Arrays.asList(object));
        }

        public Long getCurrentThreadId() {
            // The thread id of the first loaded message stands for the conversation; null when
            // nothing is loaded.
            return getCount() > 0 ? getItem(0).threadId : null;
        }
    }

    /**
     * One page per gift category, with the category's icon as its tab.
     */
    private class GiftPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

        private SparseArray<List<Gift>> gifts = new SparseArray<List<Gift>>(10);

        /**
         * Only these ten category ids get pages; a gift goes on every listed page it names and is
         * dropped if it names none. SparseArray keeps keys sorted, so pages run in ascending id
         * order.
         */
        private GiftPagerAdapter(Gift[] gifts) {
            this.gifts.put(1, new ArrayList<Gift>());
            this.gifts.put(2, new ArrayList<Gift>());
            this.gifts.put(3, new ArrayList<Gift>());
            this.gifts.put(7, new ArrayList<Gift>());
            this.gifts.put(9, new ArrayList<Gift>());
            this.gifts.put(10, new ArrayList<Gift>());
            this.gifts.put(13, new ArrayList<Gift>());
            this.gifts.put(14, new ArrayList<Gift>());
            this.gifts.put(18, new ArrayList<Gift>());
            this.gifts.put(19, new ArrayList<Gift>());
            for (Gift gift : gifts) {
                for (Integer id : gift.categories) {
                    if (this.gifts.indexOfKey(id) >= 0) {
                        this.gifts.get(id).add(gift);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            // Always ten pages, even when a category is empty.
            return gifts.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ListView listView = new ListView(getActivity());
            listView.setBackgroundColor(Color.WHITE);
            listView.setDividerHeight(0);
            // valueAt follows the sorted keys, so position 3 is category 7.
            GiftArrayAdapter adapter = new GiftArrayAdapter(getActivity(), gifts.valueAt(position));
            GridAdapterWrapper gridAdapterWrapper = new GridAdapterWrapper(adapter);
            // Four square cells per row with small spacing between them.
            gridAdapterWrapper.setColumnNum(4);
            gridAdapterWrapper.setHeight(GridAdapterWrapper.SQUARE);
            gridAdapterWrapper.setSpace(getResources().getDimensionPixelOffset(R.dimen.padding_small));
            listView.setAdapter(gridAdapterWrapper);
            // The page view itself is the key object, matching isViewFromObject.
            container.addView(listView);
            return listView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getPageIconResId(int i) {
            int res;
            // Icons map by key, not position: position 0 is key 1 and position 9 is key 19; any
            // other key throws.
            switch (gifts.keyAt(i)) {
                case 1:
                    res = R.drawable.gift_cat_1;
                    break;
                case 2:
                    res = R.drawable.gift_cat_2;
                    break;
                case 3:
                    res = R.drawable.gift_cat_3;
                    break;
                case 7:
                    res = R.drawable.gift_cat_7;
                    break;
                case 9:
                    res = R.drawable.gift_cat_9;
                    break;
                case 10:
                    res = R.drawable.gift_cat_10;
                    break;
                case 13:
                    res = R.drawable.gift_cat_13;
                    break;
                case 14:
                    res = R.drawable.gift_cat_14;
                    break;
                case 18:
                    res = R.drawable.gift_cat_18;
                    break;
                case 19:
                    res = R.drawable.gift_cat_19;
                    break;
                default:
                    throw new IllegalArgumentException("do not have category for position: " + i);
            }
            return res;
        }
    }

    private class GiftArrayAdapter extends ArrayAdapter<Gift> {

        public GiftArrayAdapter(Context context, List<Gift> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GiftItemHolder holder;
            if (convertView == null) {
                // A new cell gets its holder under a dedicated tag id and the shared gift click
                // listener; recycled cells reuse both.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.gift_item, parent, false);
                holder = new GiftItemHolder(convertView);
                convertView.setTag(R.id.gift_item_holder_id, holder);
                convertView.setOnClickListener(onGiftClickListener);
            } else {
                holder = (GiftItemHolder) convertView.getTag(R.id.gift_item_holder_id);
            }
            Gift gift = getItem(position);
            holder.image.setImageUrl(gift, MyApp.getInstance().getImageLoaderMultiThread());
            // Free gifts hide the price but keep its space.
            holder.cost.setVisibility(gift.price > 0 ? View.VISIBLE : View.INVISIBLE);
            // A price of 50 shows as 50 EC.
            holder.cost.setText(String.format("%d EC", gift.price));
            // The plain tag is overwritten on each bind so a click finds the gift now shown.
            convertView.setTag(gift);
            return convertView;
        }
    }

    class GiftItemHolder {
        WelnotecNetworkImageView image;
        TextView cost;

        GiftItemHolder(View convertView) {
            // The holder's view injector fills the fields before the coin drawable is added.
            ButterKnife.inject(this, convertView);
            Drawable drawable = getResources().getDrawable(R.drawable.coins);
            // setCompoundDrawables uses the drawable's own bounds, so they are first sized to the
            // text height.
            Utils.resizeDrawableBoundsHeight(drawable, (int) cost.getTextSize());
            cost.setCompoundDrawables(drawable, null, null, null);
        }
    }
}
