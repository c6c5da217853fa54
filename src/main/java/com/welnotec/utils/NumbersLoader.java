package com.welnotec.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.welnotec.models.User;
import com.welnotec.rest.API.Members;
import com.welnotec.rest.RestError;
import com.welnotec.rest.RestListener;
import com.welnotec.session.Session;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Matches the phone book's numbers with the server (Members.getUsersByNumber, the same lookup as
 * the invite screen) when the number of distinct contact numbers has changed since the last
 * successful scan. Runs only for a logged-in user who has granted READ_CONTACTS; the count is kept
 * in Settings.
 */
public class NumbersLoader {

    /** True while a scan runs, so resumes during it start no second one. */
    private static boolean loading;

    public static void loadIfNecessary(Activity activity) {
        if (loading || Session.getInstance().getAccountToken() == null
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        loading = true;
        final Context context = activity.getApplicationContext();
        new PararelAsyncTask<Void, Void, Set<String>>() {
            @Override
            protected Set<String> doInBackground(Void... params) {
                return readNumbers(context);
            }

            @Override
            protected void onPostExecute(final Set<String> numbers) {
                final Settings settings = Settings.getInstance(context);
                if (numbers == null || numbers.size() == settings.getLastNumberScan()) {
                    loading = false;
                    return;
                }
                Members.getUsersByNumber(TextUtils.join(",", numbers), new RestListener<User[]>() {
                    @Override
                    public void onSuccess(User[] response) {
                        settings.setLastNumberScan(numbers.size());
                        loading = false;
                    }

                    @Override
                    public void onError(RestError error) {
                        Crashlytics.logException(error);
                        loading = false;
                    }

                    @Override
                    public void onNoInternet() {
                        loading = false;
                    }
                });
            }
        }.defaultExecute();
    }

    /**
     * Distinct contact numbers reduced to digits, e.g. "+370 (612) 34-567" gives "37061234567".
     * Null when the contacts cannot be read.
     */
    private static Set<String> readNumbers(Context context) {
        final Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor == null) {
            return null;
        }
        final Set<String> numbers = new LinkedHashSet<String>();
        try {
            while (cursor.moveToNext()) {
                String number = cursor.getString(0);
                if (number != null) {
                    number = number.replaceAll("[^0-9]", "");
                    if (number.length() > 0) {
                        numbers.add(number);
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return numbers;
    }
}
