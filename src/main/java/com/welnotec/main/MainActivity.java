package com.welnotec.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.welnotec.abadgeutil.ABadgeUtil;
import com.welnotec.fragments.HomeFragment;
import com.welnotec.fragments.LoginFragment;
import com.welnotec.fragments.MatchGameGroupFragment;
import com.welnotec.fragments.MeetNewPeopleGroupFragment;
import com.welnotec.fragments.NotificationSettingsFragment;
import com.welnotec.fragments.PrivateChatFragment;
import com.welnotec.fragments.ProfileFragment;
import com.welnotec.fragments.SettingsFragment;
import com.welnotec.fragments.SideMenuFragment;
import com.welnotec.fragments.StatsFragment;
import com.welnotec.fragments.manager.BaseFragment;
import com.welnotec.fragments.manager.WelnotecFragmentManager;
import com.welnotec.models.AnalyticsEvent;
import com.welnotec.models.Chat;
import com.welnotec.models.PushNotification;
import com.welnotec.models.Token;
import com.welnotec.models.User;
import com.welnotec.rest.API.App;
import com.welnotec.rest.RestAuthorizeType;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.services.ChatService;
import com.welnotec.services.FriendsService;
import com.welnotec.services.RewardService;
import com.welnotec.services.fileupload.FileUploadService;
import com.welnotec.services.pushnotification.PushNotificationService;
import com.welnotec.session.Session;
import com.welnotec.session.SessionObserver;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.BadgeBitmapBuilder;
import com.welnotec.utils.Bus;
import com.welnotec.utils.GCMSession;
import com.welnotec.utils.NoPhotoHelper;
import com.welnotec.utils.NumbersLoader;
import com.welnotec.utils.Settings;
import com.welnotec.utils.StringMapBuilder;
import com.welnotec.utils.UserStatusService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import lt.telnolor.welnotec.R;

public class MainActivity extends BaseActivity implements WelnotecFragmentManager.FragmentChangedListener, ChatService.OnReceivedMessage, PushNotificationService.NotificationListener, SessionObserver, UserStatusService.OnUserStatusChangedListener {

	private final static String TAG = "MainActivity";
	public static final int OPEN_DO_NOTHING = 0;
	public static final int OPEN_PRIVATE_CHAT = 1;
	public static final int OPEN_MATCH_GAME = 2;
	public static final int OPEN_MEET_NEW_PEOPLE = 3;
	public static final int OPEN_HOME = 4;
	public static final int OPEN_FRIEND_MESSAGE_LIST = 5;
	public static final int OPEN_OTHER_MESSAGE_LIST = 6;
	public static final int OPEN_SETTINGS = 7;
	public static final int OPEN_PROFILE_VIEW = 8;
    public static final int OPEN_VISITS = 9;
    public static final int OPEN_PHOTO_VOTES = 10;
	public static final int OPEN_MY_PROFILE = 11;

	public static final String EXTRA_OPEN = "open";
	public static final String EXTRA_SENDER_ID = "sender_id";
	public static final String EXTRA_ANALYTICS_EVENT = "analytics_event";

	private WelnotecFragmentManager welnotecFragmentManager;
	private SideMenuFragment sideMenuFragment;
	private ChatService chatService = null;
	private PushNotificationService pushNotificationService = null;
	private UserStatusService userStatusService;
	private GCMSession gcmSession;
	private int unreadMessages = 0;
	private boolean trackAllMessages;
	private boolean firstTimeAfterRegistration;
	private FriendsService friendsService;

	private String mutedJid;
	public static final String DFP_INTERSTITIAL_KEY = "analytics_event";
	private static final String DFP_PREFERENCES_FILE_NAME = "dfp_ads_settings";
	private PublisherInterstitialAd mPublisherInterstitialAd;
	private RewardService rewardService;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// This runs before super.onCreate, so getFriendsService already returns a service (when an
		// account token exists) for anything that super.onCreate restores.
		initFriendService();

		super.onCreate(savedInstanceState);
		gcmSession = new GCMSession(this);

		setContentView(R.layout.activity_main);

		sideMenuFragment = ((SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.side_menu));
		sideMenuFragment.setup((DrawerLayout) findViewById(R.id.root));

		welnotecFragmentManager = new WelnotecFragmentManager(this, R.id.container, savedInstanceState);
		welnotecFragmentManager.addFragmentChangedListener(this);

		userStatusService = UserStatusService.getInstance(this);
		rewardService = new RewardService(this, getSupportFragmentManager());

		processAnalyticsEvent();

        if (Utils.getWindowWidth(this) > 300) {
            loadInterstitialAd();
        }
    }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// A pending logo is applied only while customLogo is still set. setDefaultLogo clears
		// both, so the default icon with its badge is drawn instead.
		if (pendingLogo != null && customLogo) {
			setLogo(pendingLogo);
			pendingLogo = null;
		} else {
			updateLogo();
		}
		if (pendingTitle != null) {
			setTitle(pendingTitle);
			pendingTitle = null;
		}
	}

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This saved state is what the WelnotecFragmentManager constructor in onCreate receives to
		// rebuild the stack.
		welnotecFragmentManager.onSaveState(outState);
	}

	@Override
	public void onLogin() {
		initChatService();

		// This avoids pushing a second Home when it is already the root. Otherwise
		// onFragmentChanged is re-run to refresh the badge tracking and sound suppression.
		if (!welnotecFragmentManager.checkInstanceInRoot(HomeFragment.class)) {
			pushFragment(HomeFragment.createInstance());
            if(getFirstTimeAfterRegistration() == true) {
                openMatchGamePage(0);
            }
		} else {
			onFragmentChanged(welnotecFragmentManager);
		}
		
		// This is called again on login because the user id may differ from the one used in
		// onCreate.
		initFriendService();
		// This runs after Home has been pushed, so the page requested by the intent is stacked
		// above Home.
		openByIntent();

        gcmSession.register();

		NoPhotoHelper.showIfNecessary(this);
        userStatusService.refresh();
        userStatusService.addMessageCountListener(this);

        rewardService.start();

	}

	public void initFriendService() {
		Token accountToken = Session.getInstance().getAccountToken();
		if(accountToken!=null){
			int userId = Session.getInstance().getUserId();
			// A new service is created only when there is none or the signed-in user id has
			// changed. The old one is closed first, so at most one stays open.
			if (friendsService==null || friendsService.getUserId()!=userId){
				destroyFriendsService();
				friendsService = FriendsService.getInstance(this, userId);
			}
		}
	}


	@Override
	public void onLogout() {
		unbindChatService();

		sideMenuFragment.close();

		if (!welnotecFragmentManager.checkInstanceInRoot(LoginFragment.class)) {
			pushFragment(LoginFragment.createInstance());
		} else {
			onFragmentChanged(welnotecFragmentManager);
		}
		destroyFriendsService();
        if (userStatusService != null) {
            userStatusService.removeMessageCountListener(this);
        }

        setFirstTimeAfterRegistration(false);

        if (rewardService != null) {
            rewardService.stop();
        }

		ABadgeUtil.removeBadge(this);
		unreadMessages = 0; // the logo's badge goes with the launcher's
		updateLogo();
	}

 	public boolean getFirstTimeAfterRegistration() {
		return this.firstTimeAfterRegistration;
	}

	public void setFirstTimeAfterRegistration(boolean isFirstTimeAfterRegistration) {
		this.firstTimeAfterRegistration = isFirstTimeAfterRegistration;
	}

    private void destroyFriendsService() {
		if (friendsService != null){
			friendsService.close();
			friendsService=null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Token accountToken = Session.getInstance().getAccountToken();

        if (accountToken != null) {
            // The login event is sent on every resume while an account token exists.
            App.log("login", RestAuthorizeType.ACCOUNT);
            userStatusService.refresh();
            if (rewardService != null) {
                rewardService.start();
            }
        }
		scanNumbers();

		Bus.getInstance().register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
        if (rewardService != null) {
            rewardService.stop();
        }


		Bus.getInstance().unregister(this);
	}

	@Subscribe
	public void finishedUpload(FileUploadService.FinishedEvent event) {
		Toast.makeText(this, R.string.fr_profile_photos_upload_complete, Toast.LENGTH_LONG).show();
	}

	private void scanNumbers() {
		NumbersLoader.loadIfNecessary(this);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		setIntent(intent);
		processAnalyticsEvent();
	}

	private void processAnalyticsEvent() {
		Intent currentIntent = getIntent();
		Bundle currentBundle = currentIntent.getExtras();
		if (currentBundle != null) {
			if (currentBundle.containsKey(EXTRA_ANALYTICS_EVENT)) {
				AnalyticsEvent analyticsEvent = currentBundle.getParcelable(EXTRA_ANALYTICS_EVENT);
				Analytics.event(analyticsEvent);
				currentIntent.removeExtra(EXTRA_ANALYTICS_EVENT);
				setIntent(currentIntent);
			}
		}
	}

	private void openByIntent() {

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.containsKey(EXTRA_OPEN)) {
			// A missing or unknown value falls through to default.
			switch (bundle.getInt(EXTRA_OPEN, OPEN_DO_NOTHING)) {
			case OPEN_PRIVATE_CHAT:
				openPrivateChat(bundle);
				break;
			case OPEN_MATCH_GAME:
				openMatchGame();
				break;
			case OPEN_MEET_NEW_PEOPLE:
				openMeetNewPeople();
				break;
			case OPEN_HOME:
				openHomePage(0);
				break;
			case OPEN_FRIEND_MESSAGE_LIST:
				openHomePage(0);
				break;
			case OPEN_OTHER_MESSAGE_LIST:
				openHomePage(1);
				break;
			case OPEN_SETTINGS:
				openSettings();
				break;
			case OPEN_PROFILE_VIEW:
				openProfile(bundle);
				break;
			case OPEN_VISITS:
				openStats(0);
				break;
			case OPEN_PHOTO_VOTES:
				openStats(1);
				break;
			case OPEN_MY_PROFILE:
				openMyProfile();
				break;
			default:
				break;
			}
		}
		// The open request is replaced with OPEN_DO_NOTHING after handling, so a later onLogin
		// call does not open the same page again.
		intent.putExtra(EXTRA_OPEN, OPEN_DO_NOTHING);
		setIntent(intent);
	}
	
	private void openMeetNewPeople() {
		openMeetingPage(0);
	}

	private void openMatchGame() {
		openMatchGamePage(0);
	}

	private void openProfile(Bundle bundle) {
		// When the sender extra is absent, the User is built with id -1.
		int userId = bundle.getInt(EXTRA_SENDER_ID, -1);
		
		getWelnotecFragmentManager().pushFragment(ProfileFragment.createInstance(new User(userId)));
	}

	private void openPrivateChat(Bundle bundle) {
		int userId = bundle.getInt(EXTRA_SENDER_ID, -1);
		BaseFragment topFragment = welnotecFragmentManager.getTopFragment();
		// A private chat already on top is replaced rather than stacked under the new one.
		if (topFragment != null && topFragment instanceof PrivateChatFragment) {
			welnotecFragmentManager.popFragment();
		}
		
		PrivateChatFragment privateChatFragment = PrivateChatFragment.createInstance(new User(userId));
		welnotecFragmentManager.pushFragment(privateChatFragment);
		friendsService.isFriend(userId, new SimpleRestListener<Boolean>() {

			@Override
			public void onSuccess(Boolean response) {
				Analytics.localyticsEvent("message_read", new StringMapBuilder().add("unread_state", "unread")
						.add("type", response ? "friends" : "others").build());
			}
		});
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		welnotecFragmentManager.removeFragmentChangedListener(this);
		// The shared status service must not keep this activity once it is gone.
		userStatusService.removeMessageCountListener(this);
        if (rewardService != null) {
            rewardService = null;
        }

	}

	/**
	 * Helpers
	 */

	private void initChatService() {
		Session session = Session.getInstance();
		// A chat service is created only when a token exists and the user id is positive.
		if (session.getAccountToken() != null && session.getUserId() > 0) {
			chatService = new ChatService(this, session.getUserNick(), session.getUserPassword(), session.getUserId());
			chatService.registerOnReceivedMessage(this);
		}
	}

	private void unbindChatService() {
		if (chatService != null) {
			chatService.unregisterOnReceivedMessage(this);
			// The field is released and cleared so that a later onLogin creates a fresh
			// ChatService.
			chatService.release();
			chatService = null;
		}
	}

	private void bindPushNotificationService() {
		PushNotificationService.createInstance(this).addNotificationListener(this);
	}

	private void unbindPushNotificationService() {
		PushNotificationService.createInstance(this).removeNotificationListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Everything added here is removed in onStop, together with the chat and friends services.
		// On the next start, onLogin has to rebuild them.
		Session.getInstance().addSessionObserver(this, true);
		bindPushNotificationService();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unbindChatService();
		unbindPushNotificationService();
		Session.getInstance().removeSessionObserver(this);
		destroyFriendsService();
	}

	public final void pushFragment(BaseFragment fragment) {
		welnotecFragmentManager.pushFragment(fragment);
	}

	/**
	 * Popping goes through the back-press path. It is therefore logged as a back press and
	 * finishes the activity when nothing is left to pop.
	 */
	public final void popFragment() {
		onBackPressed();
	}

	public final SideMenuFragment getSideMenuFragment() {
		return sideMenuFragment;
	}

	/**
	 * Catch the back button and select the correct action based on fragment stack
	 */
	@Override
	public void onBackPressed() {
		Analytics.event("device_action", "backbutton_press","backbutton_press");
	    
		// false means the fragment manager had nothing left to pop.
		if (!welnotecFragmentManager.onBackButtonPress()) {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case android.R.id.home:
			handled = welnotecFragmentManager.popOnlyInner(item);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Opens the home page, reusing the top fragment if it is already one, and selects the tab.
	 * 
	 * @param page
	 */
	public void openHomePage(int page) {

		HomeFragment homeFragment;
		// Only the top fragment is reused. A HomeFragment deeper in the stack still leads to a new
		// one being pushed.
		if (welnotecFragmentManager.getTopFragment() instanceof HomeFragment) {
			homeFragment = (HomeFragment) welnotecFragmentManager.getTopFragment();
		} else {
			homeFragment = HomeFragment.createInstance();
			welnotecFragmentManager.pushFragment(homeFragment);
		}

		homeFragment.setSelectedTab(page);
	}

	public void openMeetingPage(int page) {
		MeetNewPeopleGroupFragment matchesFragment;
		if (welnotecFragmentManager.getTopFragment() instanceof MeetNewPeopleGroupFragment) {
			matchesFragment = (MeetNewPeopleGroupFragment) welnotecFragmentManager.getTopFragment();
		} else {
			matchesFragment = MeetNewPeopleGroupFragment.createInstance();
			welnotecFragmentManager.pushFragment(matchesFragment);
		}
		matchesFragment.setSelectedTab(page);

	}
	
	public void openMatchGamePage(int page) {
		MatchGameGroupFragment matchesFragment = Utils.as(welnotecFragmentManager.getTopFragment(), MatchGameGroupFragment.class);
		if (matchesFragment == null) {
			matchesFragment = MatchGameGroupFragment.createInstance();
			welnotecFragmentManager.pushFragment(matchesFragment);
		}
		matchesFragment.setSelectedTab(page);

	}

	public void openSettings() {
		welnotecFragmentManager.pushFragment(SettingsFragment.createInstance());
	}

	public void openNotificationSettings() {
		welnotecFragmentManager.pushFragment(NotificationSettingsFragment.createInstance());
	}	

	public void openMyProfile() {
		getWelnotecFragmentManager().pushFragment(ProfileFragment.createInstance(new User(Session.getInstance().getUserId())));		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Activity results reach SettingsFragment only when it is on top. Otherwise they take the
		// default path.
		SettingsFragment f = Utils.as(welnotecFragmentManager.getTopFragment(), SettingsFragment.class);
		if (f != null) {
			f.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void openStats(int page) {
		
		StatsFragment stats = Utils.as(welnotecFragmentManager.getTopFragment(), StatsFragment.class);
		if (stats == null) {
			stats = StatsFragment.createInstance();
			getWelnotecFragmentManager().pushFragment(stats);
		}
		stats.setSelectedTab(page);
	}
	
	public void logout() {
		gcmSession.unregister();
		Session.getInstance().removeAccountToken();
	}

	public WelnotecFragmentManager getWelnotecFragmentManager() {
		return welnotecFragmentManager;
	}


	public void showNoInternetToast() {
		MyApp.getInstance().showNoInternetToast();
	}

	public void showOopsToast() {
		MyApp.getInstance().showOopsToast();
	}


	private void increaseUnread(String jid) {
		if (friendsService!=null){
			// The counters change only after the asynchronous friend lookup answers. Nothing is
			// counted while friendsService is null.
			friendsService.isFriendByJid(jid, new SimpleRestListener<Boolean>() {
	
				@Override
				public void onSuccess(Boolean response) {
					if (response){
						userStatusService.addCountsFriends(1);
					} else {
						userStatusService.addCountOthers(1);
					}
				}
			});
		}
		
	}

	@Override
	public void onReceivedMessage(final String jid, Chat c) {
		Log.d(TAG, String.format("received Message for %s", jid));

		// Unread counters go up for every incoming message, except those from the user whose
		// private chat is on top.
		if (getWelnotecFragmentManager().getTopFragment() instanceof PrivateChatFragment) {
			PrivateChatFragment fragment = (PrivateChatFragment) getWelnotecFragmentManager().getTopFragment();
			if (!jid.equals(fragment.getUser().jid)) {
				increaseUnread(jid);
			}
		} else {
			increaseUnread(jid);
		}
		

		if (trackAllMessages) {
			unreadMessages++;
			updateLogo();
		}


		// No sound or vibration is played for messages from the chat that is currently open on
		// top. That jid is kept up to date by onFragmentChanged.
		if (!jid.equals(mutedJid)) {
			if (!silentNotification) {
				Settings settings = Settings.getInstance(this);
				if (settings.isNotificationSoundEnabled()) {
					Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), Settings.getInstance(this).getNotificationSound());
					if (r != null) {
						r.play();
					}
				}
				
				if (settings.isNotificationVibrateEnabled()) {
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(200);
				}
				
				// Mute further notifications briefly so bursts of messages only alert once
				silentNotification = true;
				// Together with the flag above, this opens a 400 ms quiet window. For example,
				// messages at 0 ms and 300 ms give one alert, and a message at 450 ms alerts
				// again.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						silentNotification = false;
					}
				}, 400);
			}
		} 
	}
	
	private boolean silentNotification = false;

	private boolean customLogo = false;
	private Drawable pendingLogo = null;
	
	private void updateLogo() {
		// While a custom logo is set, the unread count is never drawn.
		if (!customLogo) {
			if (getSupportActionBar() != null ) {
				if (unreadMessages == 0) {
					getSupportActionBar().setLogo(R.drawable.ic_launcher);
				} else {
					Bitmap bg = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
					Bitmap target = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), bg.getConfig());
					Bitmap badge = new BadgeBitmapBuilder() //
							.setSize(getResources().getDimensionPixelSize(R.dimen.text_size_small)) //
							.setBackgroundColor(getResources().getColor(R.color.badge_red)).setText(String.valueOf(unreadMessages)).build();

					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					Canvas canvas = new Canvas(target);
					canvas.drawBitmap(bg, 0, 0, paint);
					// The badge is placed in the bottom-right corner. For example, a 72x72 icon
					// with a 24x24 badge puts the badge at (48, 48).
					canvas.drawBitmap(badge, target.getWidth() - badge.getWidth(), target.getHeight() - badge.getHeight(), paint);

					getSupportActionBar().setLogo(new BitmapDrawable(getResources(), target));
				}
			}
		}
	}

	@Override
	public void onFragmentChanged(WelnotecFragmentManager welnotecFragmentManager) {
		// The unread badge on the logo counts only while HomeFragment is not in the back stack.
		// Once Home is present, the count is reset to 0 and the plain logo returns.
		trackAllMessages = !welnotecFragmentManager.checkInstanceInBackStack(HomeFragment.class);

		if (!trackAllMessages) {
			unreadMessages = 0;
			updateLogo();
		}

		BaseFragment topFragment = welnotecFragmentManager.getTopFragment();
		if (topFragment instanceof PrivateChatFragment) {
			mutedJid = ((PrivateChatFragment) topFragment).getUser().jid;
		} else {
			mutedJid = null;
		}

	}

	@Override
	public boolean onNotificationReceived(PushNotification notification) {
		return true;
	}
	
	/*
	 * Pending settings. This might even be postponed after onResume() method
	 */
	private CharSequence pendingTitle;

	@Override
	public void setTitle(CharSequence title) {
		// Until the action bar exists, the title is held here and applied in onPostCreate.
		if (getSupportActionBar() == null) {
			pendingTitle = title;
		} else {
			getSupportActionBar().setTitle(title);
			pendingTitle = null;
		}
	}

	@Override
	public void setTitle(int titleId) {
		setTitle(getText(titleId));
	}
	
	public void setLogo(int drawableId) {
		setLogo(getResources().getDrawable(drawableId));
	}
	
	public void setLogo(Drawable logo) {
		// The flag is set even when the logo is deferred, so updateLogo will not overwrite it
		// before onPostCreate applies it.
		customLogo = true;
		if (getSupportActionBar() == null) {
			pendingLogo = logo;
		} else {
			getSupportActionBar().setLogo(logo);
			pendingLogo = null;
		}
		
	}
	
	public void setDefaultLogo() {
		customLogo = false;
		pendingLogo = null;
		updateLogo();
	}
	

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Analytics.event("device_action", "low_memory");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key toggles the side menu only when the menu is enabled and the top
			// fragment does not use its own settings menu.
			if (sideMenuFragment.isEnabled() && !welnotecFragmentManager.getTopFragment().isSettingsMenuEnabled()) {
				sideMenuFragment.toggle();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	public UserStatusService getUserStatusService() {
        return userStatusService;
	}

	public FriendsService getFriendsService(){
		return friendsService;
	}

	@Override
	public void onUserStatusChanged(UserStatusService service) {
		sideMenuFragment.setUpdateStatus(service);
	}

	public ChatService getChatService() {
		return chatService;
	}


    private void loadInterstitialAd() {
        Calendar c = Calendar.getInstance();
        // The month part is locale-dependent text. This is why it is compared case-insensitively
        // against the stored value.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MMM-dd");
        String currentDate = df.format(c.getTime());

        // Show the interstitial at most once per day
        String lastRegisteredDate = getSharedPreferences(DFP_PREFERENCES_FILE_NAME, MODE_PRIVATE).getString(DFP_INTERSTITIAL_KEY, "");
        // Until a date has been stored, this comparison fails and an ad is requested.
        if (!currentDate.equalsIgnoreCase(lastRegisteredDate)) {

            mPublisherInterstitialAd = new PublisherInterstitialAd(this);
            mPublisherInterstitialAd.setAdUnitId(getResources().getString(R.string.ad_unit_id_interstitial));
            mPublisherInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    SharedPreferences preferences = getSharedPreferences(DFP_PREFERENCES_FILE_NAME, MODE_PRIVATE);
                    
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MMM-dd");
                    String currentDate = df.format(c.getTime());
                    
                    // The day is recorded only when an ad is closed. A day on which an ad loads
                    // but is never closed does not count.
                    preferences.edit().putString(DFP_INTERSTITIAL_KEY, currentDate).apply();
                }
            });
            requestNewInterstitial();
        }
    }

    public void requestNewInterstitial() {
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
          .build();

        // This requires loadInterstitialAd to have created the ad first, because the field is null
        // until then.
        mPublisherInterstitialAd.loadAd(adRequest);
    }

    public PublisherInterstitialAd getPublisherInterstitialAd() {
        return mPublisherInterstitialAd;
    }

}
