/*
 * Builds the contact lists for the number invite screen. It reads every phone contact that has a
 * name and a phone number, strips each number to its digits, and sends all the numbers in one
 * comma-separated request to the server. The loader thread then blocks on a semaphore until a REST
 * callback answers, and splits the contacts into those the server matched and those it did not. A
 * static soft-referenced result is reused while the session user id stays the same, so a repeat
 * load skips the contacts and network work.
 */
package com.welnotec.loaders;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Parcel;
import android.provider.ContactsContract;
import android.support.v4.content.AsyncTaskLoader;

import com.crashlytics.android.Crashlytics;
import com.welnotec.main.MainActivity;
import com.welnotec.models.User;
import com.welnotec.rest.API.Members;
import com.welnotec.rest.RestError;
import com.welnotec.rest.RestListener;
import com.welnotec.session.Session;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import lt.telnolor.welnotec.R;

public class NumberInviteLoader extends AsyncTaskLoader<NumberInviteLoader.Result> {

    /**
     * This zero-length array is shared by every empty result, so no new array is allocated; it has
     * no elements that could change.
     */
    public static final MyUser[] EMPTY_USERS_ARRAY = new MyUser[0];

    /**
     * usersWithAccount holds matched contacts whose friend status was NO, and usersWithoutAccount
     * holds every contact the server did not match. userId records the session user the lists were
     * built for, so the cache can be checked against it.
     */
    public static final class Result {

        public MyUser[] usersWithAccount;
        public MyUser[] usersWithoutAccount;
        public final int userId;

        Result(final MyUser[] usersWithAccount, MyUser[] usersWithoutAccount, int userId) {
            this.usersWithAccount = usersWithAccount;
            this.usersWithoutAccount = usersWithoutAccount;
            this.userId= userId;
        }

    }

    /**
     * Being static, the cached lists outlive any one loader or activity. The garbage collector may
     * clear the soft reference under memory pressure; get() then returns null and the next load
     * rebuilds the lists.
     */
    private static SoftReference<Result> cacheUserLists = new SoftReference<Result>(null);
    private final MainActivity activity;

    public NumberInviteLoader(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onStartLoading() {
        // Every start runs a new load, but when the cache holds a result for the current user,
        // loadInBackground returns it at once.
        forceLoad();
    }

    @Override
    public Result loadInBackground() {

        Result result;

        // The cached result is reused only if it was built for the current session user id; after
        // a change of user, the lists are built again.
        if (cacheUserLists.get() != null && cacheUserLists.get().userId == Session.getInstance().getUserId()) {

            result = cacheUserLists.get();

        } else {

            final String[] CONTACTS_PROJECTION = {
                    ContactsContract.Contacts._ID, // 0
                    ContactsContract.Contacts.DISPLAY_NAME, // 1
                    ContactsContract.Contacts.PHOTO_ID, // 2
            };

            // The semaphore starts with zero permits, so acquireUninterruptibly below blocks the
            // loader thread until one of the three REST callbacks calls release().
            final Semaphore lock = new Semaphore(0);

            final HashMap<String, MyUser> usersMap;
            final ArrayList<MyUser> users;

            ContentResolver conRes = getContext().getContentResolver();

            // Only contacts with a non-null, non-empty display name and at least one phone number
            // are kept, sorted by name with the device's localized collation.
            String select = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
                    + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1) AND ("
                    + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))";

            Cursor phoneBook = conRes
                    .query(ContactsContract.Contacts.CONTENT_URI, CONTACTS_PROJECTION,
                            select, null,
                            ContactsContract.Contacts.DISPLAY_NAME
                                    + " COLLATE LOCALIZED ASC"
                    );

            // With no contacts there is nothing to send, so empty lists are returned without a
            // request, and this result is not cached.
            if (phoneBook.getCount() == 0) {

                phoneBook.close();
                result = new Result(EMPTY_USERS_ARRAY, EMPTY_USERS_ARRAY, Session.getInstance().getUserId());

            } else {

                int columnId = phoneBook.getColumnIndex(ContactsContract.Contacts._ID);
                int columnName = phoneBook.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int columnPhotoId = phoneBook.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);

                users = new ArrayList<MyUser>(phoneBook.getCount());
                usersMap = new HashMap<String, MyUser>(phoneBook.getCount());
                final StringBuilder phones = new StringBuilder();

                while (phoneBook.moveToNext()) {

                    MyUser user = new MyUser();
                    user.nick = phoneBook.getString(columnName);
                    user.contactId = phoneBook.getInt(columnId);
                    user.photoId = phoneBook.getInt(columnPhotoId);
                    int id = phoneBook.getInt(columnId);

                    // Fetches the phone rows of this one contact, filtered by its contact id.
                    Cursor phoneCursor = conRes.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{
                                    ContactsContract.CommonDataKinds.Phone.NUMBER
                            },
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{String.valueOf(id)}, null);

                    // Only the first phone row is used. A contact with no phone row keeps phone
                    // null, adds nothing to the request, and still ends up in the list without an
                    // account.
                    if (phoneCursor != null && phoneCursor.moveToNext()) {

                        user.phoneDisplay = phoneCursor.getString(0);
                        // Non-digits are stripped so the number can match the server's msisdn; for
                        // example, "+370 (612) 34-567" becomes "37061234567".
                        user.phone = user.phoneDisplay.replaceAll ("[^0-9]", "");
                        phones.append(user.phone + ",");
                    }

                    if (phoneCursor != null) {
                        phoneCursor.close();
                    }
                    // The map is keyed by the digit string. When two contacts have the same
                    // digits, the later one replaces the earlier in the map, and only that one can
                    // be matched.
                    usersMap.put(user.phone, user);
                    users.add(user);
                }

                phoneBook.close();

                // Drops the trailing comma, so "123,456," becomes "123,456"; with no numbers the
                // string stays empty.
                if (phones.length() > 0) {
                    phones.deleteCharAt(phones.length() - 1);
                }

                final ArrayList<MyUser> founded = new ArrayList();
                // Set once the server has answered the numbers; only such a result is cached.
                final boolean[] matched = {false};

                Members.getUsersByNumber(phones.toString(), new RestListener<User[]>() {

                    @Override
                    public void onSuccess(User[] response) {

                        // Each returned user is looked up by msisdn. A matched contact takes the
                        // server id, nick and thumbnails and is marked as having an account.
                        for (User user : response) {
                            MyUser myUser = usersMap.get(user.msisdn);
                            usersMap.remove(user);
                            if (myUser == null) {
                                Crashlytics.logException(new RestError(RestError.ERROR_SOMETHING_ELSE, "Number invite", String.format("Mismatch number")));
                                continue;
                            }
                            myUser.id = user.id;
                            myUser.phoneDisplay = user.nick;
                            myUser.thumb = user.thumb;
                            myUser.thumb2 = user.thumb2;
                            myUser.hasWelnotecAccount = true;

                            // Contacts whose status is YES or PENDING are marked as having an
                            // account but skipped here, so they land in neither list. Only a NO
                            // status adds the contact to founded, with status NOT_SENT_YET.
                            switch (user.friendStatus) {
                                case YES:
                                case PENDING:
                                    continue;
                                case NO:
                                    myUser.status = MyUser.Status.NOT_SENT_YET;
                                    break;
                            }

                            founded.add(myUser);
                        }

                        // matched is set before release, so the loader thread sees it once acquire
                        // returns.
                        matched[0] = true;
                        lock.release();
                    }

                    @Override
                    public void onError(RestError error) {

                        // The dialog is shown only between the activity's onStart and onStop. Its
                        // OK button also pops the current fragment, which leaves the screen.
                        if (activity.isStarted()) {
                            new AlertDialog.Builder(activity)
                                    .setMessage(R.string.fr_number_invite_failed_match_numbers)
                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            activity.getWelnotecFragmentManager().popFragment();
                                        }
                                    })
                                    .create()
                                    .show();
                        }


                        Crashlytics.logException(error);
                        // The semaphore is released on error too; otherwise the loader thread
                        // would stay blocked. founded is then empty and no contact is marked, so
                        // every contact goes to the list without an account.
                        lock.release();
                    }

                    @Override
                    public void onNoInternet() {

                        if (activity.isStarted()) {
                            new AlertDialog.Builder(activity)
                                    .setMessage(R.string.error_no_internet)
                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            activity.getWelnotecFragmentManager().popFragment();
                                        }
                                    })
                                    .create()
                                    .show();
                        }

                        // Same release as on error: all contacts end up without an account, and
                        // nothing is cached.
                        lock.release();
                    }
                });

                // The wait ignores interrupts, so cancelling the loader does not wake this thread;
                // it goes on only after a callback releases.
                lock.acquireUninterruptibly();


                // hasWelnotecAccount is set only in onSuccess for matched contacts, so this list
                // gets every unmatched contact, including those with no phone.
                ArrayList<MyUser> noWelnotec = new ArrayList<MyUser>(users.size());

                for (MyUser user : users) {
                    if (!user.hasWelnotecAccount)
                        noWelnotec.add(user);

                }

                result = new Result(founded.toArray(new MyUser[founded.size()]), noWelnotec.toArray(new MyUser[noWelnotec.size()]), Session.getInstance().getUserId());
                // The cache is replaced only after the server has matched the numbers; after an error or
                // no internet the next load asks again.
                if (matched[0]) {
                    cacheUserLists = new SoftReference<Result>(result);
                }
            }

        }

        return result;
    }

    /**
     * A contact-backed user. The private constructor means only this file creates instances, and
     * each starts with status NOT_SENT_YET.
     */
    public static class MyUser extends User {

        private MyUser() {}

        public int contactId;
        public int photoId;
        public boolean hasWelnotecAccount;
        public Status status = Status.NOT_SENT_YET;
        public String phoneDisplay;

        public enum Status {
            NOT_SENT_YET,
            SENDING,
            SENT
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Any attempt to write one of these objects to a Parcel throws.
            throw new UnsupportedOperationException("This model do not support parcel");
        }
    }

}
