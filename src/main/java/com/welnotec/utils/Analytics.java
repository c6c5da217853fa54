/*
 * Sends screen views and events to Google Analytics and, on a sampled subset of devices, to a
 * Localytics session. Activity start and stop calls keep a count, so one Localytics session spans
 * all running activities. If the user is logged in at the first start, the singleton registers
 * itself as a SessionObserver, and each login or logout reopens the session with a dimension that
 * reflects status and gender. First launch and first successful login are flagged in a separate
 * preferences file so they are reported only once.
 */
package com.welnotec.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.welnotec.fragments.manager.BaseFragment;
import com.welnotec.main.MyApp;
import com.welnotec.models.AnalyticsEvent;
import com.welnotec.models.Gender;
import com.welnotec.session.Session;
import com.welnotec.session.SessionObserver;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Joiner;
import com.localytics.android.LocalyticsSession;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Analytics implements SessionObserver {
	public static final String ACTION_BUTTON_PRESS = "button_press";
	public static final String ACTION_SWIPE = "swipe";
	public static final String ACTION_BACKBUTTON_PRESS = "backbutton_press";
	public static final String ACTION_BAR_PRESS = "actionbar_press";
	public static final String ACTION_SIDE_MENU = "side_menu";
	public static final String ACTION_NOTIFY_PRESS = "notify_press";
	public static final String ACTION_NOTIFY_SHOWED = "notify_showed";
	public static final String ACTION_CONFIRM_PRESS = "confirm_press";
	public static final String ACTION_SEND_GIFT = "send_gift";
	public static final String ACTION_SEND_FILE = "send_file";
	public static final String ACTION_FACEBOOK_LOGIN = "facebook_login";

	public static final String CATEGORY_EMPTY_LIST = "empty_list";
	public static final String CATEGORY_SNEAK_PEAK = "sneak_peak";
	public static final String CATEGORY_MENU_ACTION = "menu_ui_action";
	public static final String CATEGORY_UI_ACTION = "ui_action";
	public static final String CATEGORY_USER_ACTION = "user_actions";
	public static final String CATEGORY_PRIVATE_CHAT = "private_messages_action";
	public static final String CATEGORY_PRIVATE_MESSAGE = "private_messages_action";
	public static final String CATEGORY_MATCH_GAME = "matchgame_action";
	public static final String CATEGORY_APP_ACTION = "app_action";
	public static final String CATEGORY_DEVICE_ACTION = "device_action";
	public static final String CATEGORY_NOTIFICATION = "notification";
	private static final String TAG = "GA";
	private static final int LOCALYTICS_SAMPLING = 5;
	private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
	private static String trackedScreen;
	private static final String FIRST_LOGIN = "first_login";
	private static final String FIRST_LAUNCH = "first_launch";
	private static final String ANALYTICS_FILE = "first_time";
	private static final Analytics instance = new Analytics();
	private LocalyticsSession localyticsSession;
	/**
	 * True between a successful open and the next close, so close is sent only for a session that
	 * was opened.
	 */
	private boolean localyticsOpened;
	/** Activities between startActivity and stopActivity; the session closes when the last one stops. */
	private int startedActivities;
	/**
	 * The dimension list passed to the last open, reused when that session is closed.
	 */
	private List<String> dimension;

	private static Tracker getTracker() {
		return MyApp.getInstance().getDefaultTracker();
	}

	/**
	 * Only devices whose UUID's most significant bits are divisible by LOCALYTICS_SAMPLING get a
	 * Localytics session, roughly one in five. On other devices the field stays null and every
	 * Localytics call does nothing.
	 */
	public static void init(final Context c) {
		UUID uuid = new DeviceUuidFactory(c).getDeviceUuid();
		if(uuid.getMostSignificantBits() % LOCALYTICS_SAMPLING == 0) {
			instance.localyticsSession = new LocalyticsSession(c.getApplicationContext());
		}
	}

	public static void startActivity(final Activity activity) {
		GoogleAnalytics.getInstance(MyApp.getInstance()).reportActivityStart(activity);
		// Only a start while the count is zero goes on. Example: A starts (0 to 1, opens), B
		// starts (1 to 2, returns), A stops (2 to 1), B stops (1 to 0, closes).
		if(instance.startedActivities++ > 0) return;
		if(Session.getInstance().getAccountToken() == null) {
			instance.openLocalyticsSession("unlogged");
		} else {
			// With notifyAfterAdd, Session calls onLogin at once, which opens the logged session.
			// The observer is registered only in this branch.
			Session.getInstance().addSessionObserver(instance, true);
		}
	}

	public static void stopActivity(final Activity activity) {
		GoogleAnalytics.getInstance(MyApp.getInstance()).reportActivityStop(activity);
		// Acts only when the last counted activity stops. Unregistering keeps later logins and
		// logouts from reopening the session.
		if(--instance.startedActivities > 0) return;
		Session.getInstance().removeSessionObserver(instance);
		instance.closeLocalyticsSession();
	}

	/**
	 * Start tracking fragment. Tracking is unique in Analytics
	 */
	public static void startScreen(BaseFragment fragment) {
		String screenName = fragment.getTrackingTitle();
		if(screenName != null) startScreen(screenName);
	}

	/**
	 * A repeat of the current name is ignored until another screen starts. screenName must not be
	 * null. Each new screen reaches Localytics twice: as a tagged screen and as a "screen" event.
	 */
	public static void startScreen(String screenName) {
		if(!(screenName.equals(trackedScreen))) {
			trackedScreen = screenName;
			Log.d(TAG, "start screen: " + screenName);
			getTracker().setScreenName(screenName);
			getTracker().send(new HitBuilders.ScreenViewBuilder().build());
			if(instance.localyticsSession != null) instance.localyticsSession.tagScreen(screenName);
			localyticsEvent("screen", new StringMapBuilder().add("name", screenName).build());
		}
	}

	public static void event(String category, String action) {
		event(category, action, null);
	}

	public static void event(String category, String action, String label) {
		// The cast selects the Long overload, which, unlike the Integer one, also logs the event.
		// A null value is sent as 0.
		event(category, action, label, (Long) null);
	}

	public static void event(String category, String action, String label, Integer value) {
		getTracker().send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value == null ? 0 : value).build());
	}

	public static void event(String category, String action, String label, Long value) {
		getTracker().send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value == null ? 0 : value).build());
		Log.d(TAG, String.format("event: %s, %s, %s, %s", category, action, label, value == null ? "null" : String.valueOf(value)));
	}

	private static SharedPreferences getPref(final Context context) {
		return context.getSharedPreferences(ANALYTICS_FILE, Context.MODE_PRIVATE);
	}

	public static void trackFirstLaunch(final Context context) {
		final SharedPreferences pref = getPref(context);
		if(!pref.getBoolean(FIRST_LAUNCH, false)) {
			event(CATEGORY_USER_ACTION, "first_time_launch");
			pref.edit().putBoolean(FIRST_LAUNCH, true).commit();
		}
	}

	public static void trackFirstLogin(final Context context, final String type, final boolean success) {
		final String s = success ? "success" : "failed";
		final SharedPreferences pref = getPref(context);
		if(!pref.getBoolean(FIRST_LOGIN, false)) {
			event(CATEGORY_USER_ACTION, "first_time_login_" + type, s);
			// Only success sets the flag, so every failure before the first success is reported.
			// Example: failed, failed, success sends three events, and later logins send none.
			if(success) pref.edit().putBoolean(FIRST_LOGIN, true).commit();
		}
	}

	static Map<String, String> getReferrerMapFromUri(final Uri uri) {
		final HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
		// The result is a plain screen view map unless the uri carries utm_source, in which case
		// campaign parameters are parsed from the full URL.
		if(uri == null) return screenViewBuilder.build();
		if(uri.getQueryParameter(CAMPAIGN_SOURCE_PARAM) != null) screenViewBuilder.setCampaignParamsFromUrl(uri.toString());
		return screenViewBuilder.build();
	}

	public static void event(AnalyticsEvent event) {
		event(event.category, event.action, event.label, event.value);
	}

	private void openLocalyticsSession(String status) {
		if(localyticsSession != null) {
			// Closing first turns a switch such as unlogged to logged-1 into a close and open
			// pair, so sessions never overlap.
			if(localyticsOpened) closeLocalyticsSession();

			Log.d(TAG, "opening localytics session: " + status);
            localyticsSession.open(dimension = Arrays.asList(status));
            localyticsSession.upload();
			localyticsOpened = true;
		}
	}

	private void closeLocalyticsSession() {
		if(localyticsSession != null) {
			Log.d(TAG, "closing localytics session");
			if(localyticsOpened) {
				localyticsSession.close(dimension);
				localyticsSession.upload();
			}
			localyticsOpened = false;
		}
	}
	@Override
	public void onLogin() {
		final Gender g = Session.getInstance().getGender();
		if(g == null) {
			openLocalyticsSession("logged-2");
		} else switch(Session.getInstance().getGender()) {
			case MALE:
				openLocalyticsSession("logged-0");
				break;
			case FEMALE:
				openLocalyticsSession("logged-1");
				break;
			default:
				openLocalyticsSession("logged-2");
				break;
		}
	}

	@Override
	public void onLogout() {
        openLocalyticsSession("unlogged");
	}

	/**
	 * Does nothing on devices left out by sampling. data may be null, which only changes the log
	 * format.
	 */
	public static void localyticsEvent(String key, Map<String, String> data) {
		if(instance.localyticsSession != null) {
			instance.localyticsSession.tagEvent(key, data);
			if (data == null)
				Log.d(TAG, String.format("event2(%s)", key));
			else
				Log.d(TAG, String.format("event2(%s, %s)", key, Joiner.on(", ").withKeyValueSeparator("=").join(data)));
		}
	}

	public static void localyticsEvent(String key) {
		localyticsEvent(key, null);
	}
}
