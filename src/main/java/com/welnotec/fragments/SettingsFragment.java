/*
 * Shows the settings screen by wrapping a preference fragment inside the container given by
 * getWrapperId. The inner fragment reads and writes the private "global_settings"
 * SharedPreferences file and listens for changes to it to keep the notification-sound and list
 * summaries current. It routes clicks on the change-password, logout and notifications entries to
 * a dialog or to MainActivity. The outer fragment holds the inner one only between
 * createWrappedFragment and onDestroyView, and forwards activity results to it during that time.
 */
package com.welnotec.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.preference.PreferenceFragment;

import com.welnotec.fragments.components.WrapperFragment;
import com.welnotec.fragments.dialogs.PasswordChangeDialog;
import com.welnotec.fragments.manager.BaseFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.Settings;
import com.welnotec.utils.StringMapBuilder;

import lt.telnolor.welnotec.R;

/**
 * Fragment that shows the <b>Settings</b> screen.
 */
public class SettingsFragment extends WrapperFragment {

    private static final String TRACK_TITLE = "settings";

    /**
     * Set when the wrapper creates its child and cleared in onDestroyView. onActivityResult checks
     * for null, so results arriving while it is cleared are dropped.
     */
    SettingsPreferenceFragment settingsPreferenceFragment;

    @Override
    protected Fragment createWrappedFragment() {
        settingsPreferenceFragment = new SettingsPreferenceFragment();
        return settingsPreferenceFragment;
    }

    @Override
    protected int getWrapperId() {
        return R.id.fr_settings_container;
    }

    @Override
    protected int getFragmentType() {
        return TYPE_MAIN;
    }

    public static BaseFragment createInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (settingsPreferenceFragment != null) {
            settingsPreferenceFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        settingsPreferenceFragment = null;
    }

    @Override
    public String getTrackingTitle() {
        return "Settings";
    }

    @Override
    public String getTitle() {
        return getString(R.string.settings);
    }

    public static class SettingsPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Settings settings = Settings.getInstance(getActivity());

            PreferenceManager preferenceManager = getPreferenceManager();
            // Name and mode are set before getSharedPreferences and addPreferencesFromResource, so
            // the listener and the inflated preferences both use the "global_settings" file rather
            // than the default one.
            preferenceManager.setSharedPreferencesName("global_settings");
            preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
            // Registered here and unregistered in onDestroy, tying the listener to this fragment's
            // lifetime.
            preferenceManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            addPreferencesFromResource(R.xml.preferences_settings);

            // The click listeners are instance fields initialised at construction, so they are
            // already set here. Each key must exist in preferences_settings, since
            // findPreference's result is used without a null check.
            findPreference(settings.KEY_CHANGE_PASSWORD).setOnPreferenceClickListener(onChangePasswordPreferenceClick);
            findPreference(settings.KEY_LOGOUT).setOnPreferenceClickListener(onLogoutPreferenceClick);
            findPreference(getString(R.string.app_preference_main_notifications)).setOnPreferenceClickListener(onNotificationsPreferenceClick);

            // Sets the initial summaries; later changes arrive through onSharedPreferenceChanged.
            refreshPreference(settings.KEY_HIGH_QUALITY_IMAGES);
            refreshPreference(settings.KEY_NOTIFICATION_SOUND);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        /**
         * Keys without a preference on this screen are ignored. The notification sound shows
         * "none" when disabled, otherwise the ringtone title, and keeps its old summary if
         * RingtoneManager finds no ringtone. A ListPreference shows its selected entry text, and
         * any other preference keeps its summary.
         */
        private void refreshPreference(String key) {
            Settings set = Settings.getInstance(getActivity());
            Preference preference = findPreference(key);
            if (preference == null) {
                return;
            }
            if (preference.getKey().equals(set.KEY_NOTIFICATION_SOUND)) {
                if (!set.isNotificationSoundEnabled()) {
                    preference.setSummary(R.string.none);
                } else {
                    Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), set.getNotificationSound());
                    if (ringtone != null) {
                        preference.setSummary(ringtone.getTitle(getActivity()));
                    }
                }
            } else if (preference instanceof ListPreference) {
                preference.setSummary(((ListPreference) preference).getEntry());
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Fires for any key written to the file, so refreshPreference's filtering decides what
            // changes on screen.
            refreshPreference(key);
        }

        private Preference.OnPreferenceClickListener onChangePasswordPreferenceClick = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PasswordChangeDialog.createInstance().show(getActivity().getSupportFragmentManager(), "Change password");
                // Returning true tells the preference framework the click was handled.
                return true;
            }
        };
        private Preference.OnPreferenceClickListener onNotificationsPreferenceClick = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((MainActivity) getActivity()).openNotificationSettings();
                return true;
            }
        };
        private Preference.OnPreferenceClickListener onLogoutPreferenceClick = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MainActivity activity = (MainActivity) getActivity();
                // Logout runs first, then the two analytics events record it, with reason "self"
                // in the Localytics one.
                activity.logout();
                Analytics.localyticsEvent("logout", new StringMapBuilder().add("reason", "self").build());
                Analytics.event("user_actions", "logout");
                return true;
            }
        };
    }
}
