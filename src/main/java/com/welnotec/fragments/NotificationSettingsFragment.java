/*
 * Fetches the user's two notification settings from the server, stores them in a private
 * preferences file, and only then shows a preference screen backed by that file. Each change the
 * user makes on that screen is sent back to the server, and the entry's summary is updated. The
 * stored values must be in place before the inner fragment is created, because its onCreate reads
 * them to set the summaries.
 */
package com.welnotec.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragment;

import com.welnotec.fragments.components.LoaderWrapperFragment;
import com.welnotec.models.NotificationSettingsModel;
import com.welnotec.rest.API.App;
import com.welnotec.rest.SimpleRestListener;

import lt.telnolor.welnotec.R;

public class NotificationSettingsFragment extends LoaderWrapperFragment{
    /**
     * Both fragments use this file, so the values written by the outer fragment are the ones the
     * preference screen shows and edits.
     */
    private static final String PREFERENCES_FILE_NAME = "notification_preference";

    public static NotificationSettingsFragment createInstance(){
        return new NotificationSettingsFragment();
    }

    private String keyFriends;
    private String keyOthers;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keys are resolved in onAttach because getString needs the fragment attached.
        keyFriends = getString(R.string.app_preference_notification_friends_key);
        keyOthers = getString(R.string.app_preference_notification_others_key);
    }

    @Override
    protected void init() {
        App.getNotifications(new SimpleRestListener<NotificationSettingsModel>(){
            @Override
            public void onSuccess(NotificationSettingsModel response) {
                // Values are stored as strings, the form ListPreference keeps, and are read back
                // with Integer.valueOf when changed.
                SharedPreferences preferences = getActivity().getSharedPreferences(
                        PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(keyFriends, String.valueOf(response.friends));
                editor.putString(keyOthers, String.valueOf(response.others));
                // commit returns after the write, so the preference screen created next reads
                // these values.
                editor.commit();
                generateFragment();
            }

            // A late answer, after the user left the screen, is dropped.
            @Override
            public boolean isCanceled() {
                // When the fragment is no longer attached, the listener reports itself as
                // canceled.
                return getActivity() == null;
            }
        });
    }

    private void generateFragment(){
        setFragment(new NotificationPreferenceFragment());
    }

    @Override
    protected int getWrapperId() {
        return R.id.fr_notification_setttings_wrapper;
    }

    @Override
    protected int getFragmentType() {
        return TYPE_MAIN;
    }

    public static class NotificationPreferenceFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            keyFriends = getString(R.string.app_preference_notification_friends_key);
            keyOthers = getString(R.string.app_preference_notification_others_key);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceManager preferenceManager = getPreferenceManager();
            // The manager is pointed at the shared file before addPreferencesFromResource, so the
            // XML preferences bind to it.
            preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
            preferenceManager.setSharedPreferencesName(PREFERENCES_FILE_NAME);
            // Registered here and unregistered in onDestroy, so changes are only sent while this
            // screen exists.
            preferenceManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            addPreferencesFromResource(R.xml.preferences_notification);
            refreshPreference(keyFriends);
            refreshPreference(keyOthers);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        private String keyFriends;
        private String keyOthers;

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            String type;
            // Maps the changed key to the server's type name; any other key in this file throws.
            if(key.matches(keyFriends)){
                type = "friends";
            }else if(key.matches(keyOthers)){
                type = "others";
            }else{
                throw new IllegalArgumentException("key is not supported yet");
            }
            // The stored value must be a numeric string. The request is sent with an empty
            // listener and not waited on, and the summary updates right away.
            int newVal = Integer.valueOf(sharedPreferences.getString(key, null));
            App.editNotification(type, newVal, new SimpleRestListener<>());//send new data to server
            refreshPreference(key);
        }

        private void refreshPreference(String keyPref){
            // The key must name a ListPreference in preferences_notification; its summary becomes
            // the label of the current value.
            ListPreference preference = (ListPreference) findPreference(keyPref);
            preference.setSummary(preference.getEntry());
        }


    }
}
