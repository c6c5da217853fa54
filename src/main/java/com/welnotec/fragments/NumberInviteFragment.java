/*
 * Lists the device's phone contacts, as delivered by NumberInviteLoader, and lets the user send a
 * friend request to contacts with an account or an SMS invite to the rest. Creating the adapter
 * switches the root to its progress layout and starts the loader. onLoadFinished then fills the
 * adapter and shows the content layout. Each row's action button is drawn from the user's status.
 * A click changes that status and redraws the list, so each row's progress, done or retry state
 * follows the status field shared between getView and onClick.
 */
package com.welnotec.fragments;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.welnotec.fragments.manager.InnerBaseFragment;
import com.welnotec.loaders.NumberInviteLoader;
import com.welnotec.loaders.NumberInviteLoader.MyUser;
import com.welnotec.loaders.NumberInviteLoader.MyUser.Status;
import com.welnotec.loaders.NumberInviteLoader.Result;
import com.welnotec.main.MyApp;
import com.welnotec.main.Utils;
import com.welnotec.rest.API.Groups;
import com.welnotec.rest.RestError;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.session.Session;
import com.welnotec.utils.BitmapLruCache;
import com.welnotec.widgets.ListViewGroupHeaderView;
import com.welnotec.widgets.LoaderLayout;
import com.google.common.io.Closeables;

import java.io.InputStream;

import lt.telnolor.welnotec.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class NumberInviteFragment extends InnerBaseFragment implements LoaderManager.LoaderCallbacks<NumberInviteLoader.Result> {
    /**
     * Loader id passed to initLoader; only one loader is used, so any fixed value works.
     */
    private static final int LOADER_PHONES = 0;
    private LoaderLayout root;
    private StickyListHeadersListView list;
    private Adapter adapter;
    private TextView noNumbersFound;

    public static NumberInviteFragment createInstance() {
        return new NumberInviteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (LoaderLayout) inflater.inflate(R.layout.fragment_number_invite, container, false);
        list = (StickyListHeadersListView) root.findViewById(R.id.fr_number_invite_list);
        noNumbersFound = (TextView) root.findViewById(R.id.fr_number_invite_no_numbers_found);
        list.setAdapter(getAdapter());
        list.setEmptyView(noNumbersFound);
        return root;
    }

    /**
     * Lazily builds the adapter. The first call comes from onCreateView after root is inflated,
     * which matters because it also calls root.setLayout and starts the load. Later calls return
     * the same adapter without reloading.
     */
    private Adapter getAdapter() {
        if (adapter == null) {
            adapter = new Adapter(getActivity());
            // Switched to the progress layout before loading and to the content layout in onLoadFinished.
            root.setLayout(LoaderLayout.LAYOUT_PROGRESS);
            load();
        }
        return adapter;
    }

    private void load() {
        // initLoader reuses an existing loader with this id instead of restarting it, so a
        // recreated view gets the earlier result delivered again rather than querying contacts
        // anew.
        getLoaderManager().initLoader(LOADER_PHONES, new Bundle(), this);
    }

    @Override
    public Loader<NumberInviteLoader.Result> onCreateLoader(int id, Bundle args) {
        return new NumberInviteLoader(getMainActivity());
    }

    @Override
    public void onLoadFinished(Loader<NumberInviteLoader.Result> loader, NumberInviteLoader.Result result) {
        // adapter is non-null here because getAdapter creates it before initLoader is called.
        adapter.replace(result);
        root.setLayout(LoaderLayout.LAYOUT_CONTENT);
    }

    @Override
    public void onLoaderReset(Loader<NumberInviteLoader.Result> loader) {

    }

    @Override
    public String getTitle() {
        return getString(R.string.fr_number_invite_title);
    }

    @Override
    public String getTrackingTitle() {
        return "Invite friends";
    }

    /**
     * Holds users with an account first, then those without. userWithAccountCount marks the
     * boundary that drives the two sticky headers.
     */
    private static class Adapter extends ArrayAdapter<NumberInviteLoader.MyUser> implements OnClickListener, StickyListHeadersAdapter {

        /**
         * Contact photos keyed by contact id, with a limit of 1 * 1024 * 1024 = 1,048,576 passed
         * to the cache.
         */
        private BitmapLruCache<Integer> photoCache = new BitmapLruCache<Integer>(1 * 1024 * 1024);
        private final Handler handler;
        /**
         * Number of leading items that belong under the "has account" header; set in replace and
         * read by getHeaderId.
         */
        private int userWithAccountCount = 0;

        public Adapter(Context context) {
            super(context, 0);
            handler = new Handler(context.getMainLooper());
        }

        // ArrayAdapter.addAll(T...) exists only from API 11
        public void addAll(MyUser... items) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.addAll(items);
            }
            else
                for (MyUser i : items)
                    add(i);
        }

        public void replace(Result result) {
            // Notifications are turned off so that clear and every add do not each trigger a
            // redraw. The single notifyDataSetChanged at the end redraws once and, in
            // ArrayAdapter, turns automatic notification back on.
            setNotifyOnChange(false);
            clear();
            addAll(result.usersWithAccount);
            addAll(result.usersWithoutAccount);
            // With 3 users with an account and 5 without, positions 0–2 get header 0 and positions
            // 3–7 get header 1.
            userWithAccountCount = result.usersWithAccount.length;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = View.inflate(getContext(), R.layout.number_invite_list_item, null);
            final MyUser user = getItem(position);
            TextView name = (TextView) convertView.findViewById(R.id.number_invite_list_item_name);
            TextView phone = (TextView) convertView.findViewById(R.id.number_invite_list_item_phone);
            final ImageView image = (ImageView) convertView.findViewById(R.id.number_invite_list_item_image);
            final ImageView action = (ImageView) convertView.findViewById(R.id.number_invite_list_item_action);
            final LoaderLayout loader = (LoaderLayout) convertView.findViewById(R.id.number_invite_list_item_action_loader);
            name.setText(user.nick);
            phone.setText(user.phoneDisplay);
            // A null thumb2 means the photo comes from the device contact, and the row is tagged
            // with contactId. Otherwise the avatar is fetched over the network and the row is
            // tagged with user.id. The tag lets late results detect that a recycled row now shows
            // someone else.
            if (user.thumb2 == null) {
                image.setTag(user.contactId);
                loadPhoto(image, user.contactId, user.photoId);
            }
            else {
                image.setTag(user.id);
                // The image is requested at the ImageView's layout width.
                MyApp.getInstance().getImageLoaderMultiThread().get(user.getAvatarResponsiveProvider(), image.getLayoutParams().width, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        // The row may have been recycled for another user before the response
                        // arrives, so the bitmap is applied only if the tag still matches.
                        if (image.getTag().equals(user.id))
                            image.setImageBitmap(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        image.setImageResource(R.drawable.network_error_image);
                    }
                });
            }
            // A null status is handled exactly like NOT_SENT_YET: the action is clickable and
            // shows the add-friend or message icon, depending on the account.
            if (user.status == null) {
                loader.setLayout(LoaderLayout.LAYOUT_CONTENT);
                action.setImageResource(user.hasWelnotecAccount ? R.drawable.action_add_friend_dark : R.drawable.action_new_message_dark);
                action.setOnClickListener(this);
            }
            else
                switch (user.status) {
                    case NOT_SENT_YET:
                        loader.setLayout(LoaderLayout.LAYOUT_CONTENT);
                        action.setImageResource(user.hasWelnotecAccount ? R.drawable.action_add_friend_dark : R.drawable.action_new_message_dark);
                        action.setOnClickListener(this);
                        break;
                    case SENDING:
                        // While a request is in flight, the progress layout is shown and the click
                        // listener is removed, so a second request cannot start.
                        loader.setLayout(LoaderLayout.LAYOUT_PROGRESS);
                        action.setOnClickListener(null);
                        break;
                    case SENT:
                        loader.setLayout(LoaderLayout.LAYOUT_CONTENT);
                        action.setOnClickListener(null);
                        action.setImageResource(R.drawable.action_done_green);
                        break;
                }
            // The user travels with the button so onClick can recover it.
            action.setTag(user);
            return convertView;
        }

        /**
         * A zero contact or photo id means there is no photo, so the image is cleared. On a cache
         * hit the image is set directly. Otherwise it is cleared first, so a recycled row does not
         * show the previous contact's photo, and then decoded on a background thread.
         */
        private void loadPhoto(final ImageView imageView, final int contactId, final int photoId) {
            if (contactId == 0 || photoId == 0) {
                imageView.setImageBitmap(null);
            }
            else {
                Bitmap bitmap = photoCache.get(contactId);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
                else {
                    imageView.setImageBitmap(null);
                    new AsyncTask<Void, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                            // Builds the contact's content URI from its id. The platform returns a
                            // null stream when the contact has no photo, and that yields a null
                            // result.
                            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContext().getContentResolver(), contactUri);
                            if (input == null)
                                return null;
                            try {
                                return BitmapFactory.decodeStream(input);
                            } finally {
                                // The stream is closed whether or not decoding succeeds.
                                Closeables.closeQuietly(input);
                            }
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            // contactId is boxed and compared to the row's tag, so the result is
                            // applied only if the row still shows this contact.
                            if (imageView.getTag().equals(contactId))
                                if (result == null)
                                    imageView.setImageBitmap(null);
                                else
                                    imageView.setImageBitmap(result);
                        }
                    }.execute();
                }
            }
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            ListViewGroupHeaderView view = Utils.as(convertView, ListViewGroupHeaderView.class);
            if (view == null)
                view = new ListViewGroupHeaderView(getContext());
            // Header id 0 gets the "friend has an account" title; id 1 gets the "invite contacts"
            // title.
            view.setText(getHeaderId(position) == 0 ? R.string.fr_number_invite_friend_has_welnotec : R.string.fr_number_invite_invite_contacts);
            return view;
        }

        @Override
        public long getHeaderId(int position) {
            return position < userWithAccountCount ? 0 : 1;
        }

        @Override
        public void onClick(View v) {
            // The user was stored in the button's tag by getView.
            final MyUser user = (MyUser) v.getTag();
            if (user.hasWelnotecAccount) {
                // SENDING is set before the request so the redraw at the end of onClick shows
                // progress. Success moves the user to SENT. An error or no connection moves it
                // back to NOT_SENT_YET, which makes the button clickable again.
                user.status = Status.SENDING;
                Groups.friendRequest(user.id, new SimpleRestListener() {
                    @Override
                    public void onSuccess(Object result) {
                        user.status = Status.SENT;
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onError(RestError error) {
                        super.onError(error);
                        user.status = Status.NOT_SENT_YET;
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onNoInternet() {
                        super.onNoInternet();
                        user.status = Status.NOT_SENT_YET;
                        notifyDataSetChanged();
                    }
                });
            }
            else {
                // Opens an app chooser for an SMS to the contact's displayed number, with a body
                // built from the invite string and the current user's nick.
                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("sms:" + user.phoneDisplay));
                intent.putExtra("sms_body", getContext().getString(R.string.sms_invite, Session.getInstance().getUserNick()));
                getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.fr_number_invite_invite_friend)));
                // The user is marked SENT as soon as the chooser is launched, without waiting for
                // any confirmation that a message went out.
                user.status = Status.SENT;
            }
            // Redraws both branches so the clicked row reflects its new status immediately.
            notifyDataSetChanged();
        }
    }

}
