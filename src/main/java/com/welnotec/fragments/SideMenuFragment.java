/*
 * Fills the navigation drawer and drives it: it shows unread badges, the coin count, a VIP mark,
 * the user's nick and avatar, and turns each menu click into an analytics event, a MainActivity
 * navigation call and a drawer close. Status numbers pushed in through setUpdateStatus are kept in
 * fields and drawn only once the view exists. Login and logout arrive through the Session
 * observer, which is registered while the view lives. The avatar URL is cached in
 * SharedPreferences together with the user id it belongs to. The host must be a MainActivity, and
 * setup must run before setEnabled, toggle, open, close or onOptionsItemSelected, because
 * drawerLayout and drawerToggle are null until then.
 */
package com.welnotec.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.welnotec.fragments.manager.SubBaseFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.main.MyApp;
import com.welnotec.models.User;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.session.Session;
import com.welnotec.session.SessionObserver;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.BadgeBitmapBuilder;
import com.welnotec.utils.UserStatusService;
import com.makeramen.roundedimageview.RoundedImageView;

import lt.telnolor.welnotec.R;

public class SideMenuFragment extends SubBaseFragment implements SessionObserver {
    TextView friendsView;
    TextView othersView;
    TextView nickView;
    RoundedImageView avatarView;
    ImageView messagesIcon;
    TextView coinsView;
    ImageView vipView;
    /**
     * These three counters and vip hold the last pushed status, so refreshUserStatus can redraw
     * them after the view is created. All of them default to zero or false.
     */
    private int friendUnread = 0;
    private int othersUnread = 0;
    private int coins = 0;
    private boolean vip;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    /**
     * Starts false, so toggle does nothing until setEnabled(true) is called.
     */
    private boolean enabled;
    private MainActivity activity;

    /**
     * Names the preferences file and also prefixes both keys stored in it.
     */
    private static final String SHARED_PREF_NAME = "SideMenuFragment";
    private static final String KEY_USER_THUMB = SHARED_PREF_NAME + ":user_thumb";
    private static final String KEY_USER_ID = SHARED_PREF_NAME + ":user_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the fragment is attached to any activity other than
        // MainActivity.
        this.activity = (MainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_side_menu, container, false);
        ButterKnife.inject(this, view);
        // The observer is added here and removed in onDestroyView, because onLogin and onLogout
        // write to bound views that exist only between these two points.
        Session.getInstance().addSessionObserver(this, true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws any status that setUpdateStatus received before the view existed, which
        // refreshUserStatus skipped at that time.
        refreshUserStatus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
        Session.getInstance().removeSessionObserver(this);
    }

    /**
     * This may be called before the view exists. The values are stored anyway and drawn later from
     * onViewCreated.
     */
    public void setUpdateStatus(UserStatusService userStatusService) {
        this.friendUnread = userStatusService.getFriends();
        this.othersUnread = userStatusService.getOthers();
        this.coins = userStatusService.getCoins();
        this.vip = userStatusService.isVip();
        refreshUserStatus();
    }

    private void refreshUserStatus() {
        // Before onCreateView, and after the view is destroyed, the bound fields are unusable, so
        // only the stored values change.
        if (!isViewCreated()) return;

        Resources resources = getResources();

        int textSize = resources.getDimensionPixelSize(R.dimen.text_size_small);
        // One builder serves both badges. Its text is set to friendUnread here and replaced before
        // the second build. For example, with friendUnread 3 and othersUnread 0, friendsView gets
        // a red "3" badge, othersView gets no drawable, and messagesIcon is selected because 3 + 0
        // > 0.
        BadgeBitmapBuilder badgeBuilder = new BadgeBitmapBuilder()
                .setBackgroundColor(resources.getColor(R.color.badge_red))
                .setTextColor(Color.WHITE)
                .setSize(textSize)
                .setText(String.valueOf(friendUnread));

        if (friendUnread == 0) {
            friendsView.setCompoundDrawables(null, null, null, null);
        } else {
            friendsView.setCompoundDrawables(null, null, badgeBuilder.buildBitmapDrawable(resources), null);
        }

        if (othersUnread == 0) {
            othersView.setCompoundDrawables(null, null, null, null);
        } else {
            badgeBuilder.setText(String.valueOf(othersUnread));
            othersView.setCompoundDrawables(null, null, badgeBuilder.buildBitmapDrawable(resources), null);
        }
        messagesIcon.setSelected(friendUnread + othersUnread > 0);

        // For example, coins 150 gives "150 EC". The number is formatted with the default locale.
        coinsView.setText(String.format("%d EC", coins));
        vipView.setVisibility(vip ? View.VISIBLE : View.GONE);
    }


    /**
     * The drawer is closed on getView(), so call this only once the fragment's view exists.
     * activity comes from onAttach.
     */
    public void setup(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // The two zeros are the open and close accessibility string ids; no text is supplied.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.drawable.ic_drawer, 0, 0) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
                Analytics.event("ui_action", "side_menu", "close_menu");
                // Closing hands screen tracking back to the current top fragment, and opening
                // starts tracking "Side menu".
                getWelnotecFragmentManager().trackCurrentTopScreen();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().supportInvalidateOptionsMenu();
                Analytics.event("ui_action", "side_menu", "open_menu");
                Analytics.startScreen("Side menu");
            }
        };
        // syncState is posted to run on a later message-loop turn, after setup has returned and
        // the listener is attached.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.closeDrawer(getView());
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Disabling hides the drawer indicator, locks the drawer shut so swipes cannot open it, and
     * closes it. Enabling unlocks the drawer.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        drawerToggle.setDrawerIndicatorEnabled(enabled);
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (!enabled) close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home-button press first. Other menu items fall through to the
        // superclass.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * getView() is null before onCreateView and after the view is destroyed, and in those states
     * close and open do nothing.
     */
    public void close() {
        if (getView() != null)
            drawerLayout.closeDrawer(getView());
    }

    public void open() {
        if (getView() != null) {
            drawerLayout.openDrawer(getView());
        }
    }

    public void toggle() {
        if (!isEnabled()) return;
        View drawerView = getView();
        if (drawerLayout.isDrawerOpen(drawerView)) {
            close();
        } else {
            open();
        }
    }

    /**
     * Each click handler follows the same pattern: log a side_menu event, navigate through
     * MainActivity, then close the drawer. The friends and others chat entries pass 0 and 1 to the
     * same openHomePage call.
     */
    void onChatFriendsClick() {
        Analytics.event("ui_action", "side_menu", "chat_friend");
        activity.openHomePage(0);
        close();
    }

    void onChatOthersClick() {
        Analytics.event("ui_action", "side_menu", "chat_other");
        activity.openHomePage(1);
        close();
    }

    void onMeetPeopleClick() {
        Analytics.event("ui_action", "side_menu", "meet_people");
        activity.openMeetingPage(0);
        close();
    }

    void onMeetGameClick() {
        Analytics.event("ui_action", "side_menu", "meet_game");
        activity.openMatchGamePage(0);
        close();
    }

    void onFriendsClick() {
        Analytics.event("ui_action", "side_menu", "friend_list");
        getWelnotecFragmentManager().pushFragment(FriendSearchFragment.createInstance());
        close();
    }

    void onVisitsClick() {
        Analytics.event("ui_action", "side_menu", "visitors");
        // Visitors and photo votes pass 0 and 1 to the same openStats call.
        activity.openStats(0);
        close();
    }

    void onPhotoVotesClick() {
        Analytics.event("ui_action", "side_menu", "photo_votes");
        activity.openStats(1);
        close();
    }

    void onSettingsClick() {
        Analytics.event("ui_action", "side_menu", "settings");
        activity.openSettings();
        close();
    }

    void onProfileClick() {
        Analytics.event("ui_action", "side_menu", "settings_profile");
        activity.openMyProfile();
        close();
    }

    private SharedPreferences getSharedPref() {
        return getActivity().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }


    /**
     * The nick is shown at once. The cached thumbnail is shown only if it was saved for this same
     * user id; getInt returns -1 when nothing is stored. A fresh profile request then runs. For
     * example, if the cache holds id 42 and user 42 logs in, the old avatar appears immediately;
     * if user 7 logs in, the avatar stays empty until the response arrives.
     */
    @Override
    public void onLogin() {
        nickView.setText(Session.getInstance().getUserNick());
        final int userId = Session.getInstance().getUserId();
        final SharedPreferences prefs = getSharedPref();
        if (prefs.getInt(KEY_USER_ID, -1) == userId) {
            showAvatar(prefs.getString(KEY_USER_THUMB, null));
        }

        Profile.getProfile("thumb2", new SimpleRestListener<User>() {
            @Override
            public boolean isCanceled() {
                // Reports the request as canceled once the view is gone, when the bound views are
                // null.
                return !isViewCreated();
            }

            @Override
            public void onSuccess(User user) {
                if (user != null) {
                    // The URL is stored together with the id it belongs to, so a different user
                    // never sees it on login. commit writes synchronously.
                    prefs.edit().putInt(KEY_USER_ID, userId).putString(KEY_USER_THUMB, user.thumb2).commit();
                    showAvatar(user.thumb2);
                }
            }
        });
    }

    public void showAvatar(final String thumbUrl) {
        // A null URL is skipped, and so is a URL equal to the current tag. That way a cached URL
        // that matches the fetched one loads only once. The tag is set before the request, so the
        // response check below compares against the newest URL.
        if (thumbUrl != null && !thumbUrl.equals(avatarView.getTag())) {
            avatarView.setTag(thumbUrl);
            MyApp.getInstance().getImageLoaderMultiThread().get(thumbUrl,
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                            // avatarView is nulled by ButterKnife.reset, so a response that
                            // arrives after onDestroyView is ignored, and so is one for a URL
                            // that is no longer the one asked for.
                            if (avatarView != null && thumbUrl.equals(avatarView.getTag()))
                                avatarView.setImageBitmap(imageContainer.getBitmap());
                        }
                    }
            );
        }
    }

    /**
     * Clearing the tag as well as the image makes the next login reload the avatar even when its
     * URL has not changed.
     */
    @Override
    public void onLogout() {
        nickView.setText("");
        avatarView.setImageBitmap(null);
        avatarView.setTag(null);
    }
}
