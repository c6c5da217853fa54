/*
 * Announces that another user likes the current one by showing both users' photos side by side and
 * a line with the other user's nick and age. The other user comes from the arguments in onCreate,
 * and the own photo comes from a profile request started in onCreateView. Skip just dismisses.
 * Write message dismisses and opens a private chat with that user. Both record an Analytics event.
 */
package com.welnotec.fragments.dialogs;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.welnotec.fragments.PrivateChatFragment;
import com.welnotec.main.MyApp;
import com.welnotec.models.User;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.ExtendedSpannableStringBuilder;
import com.welnotec.widgets.WelnotecNetworkImageView;

import lt.telnolor.welnotec.R;

public class MutualAttractionDialog extends BaseDialogFragment {

    private static final String ARG_USER = "user";
    @InjectView(R.id.dialog_mutual_attraction_my_photo) WelnotecNetworkImageView myPhoto;
    @InjectView(R.id.dialog_mutual_attraction_other_photo) WelnotecNetworkImageView otherPhoto;
    @InjectView(R.id.dialog_mutual_attraction_text) TextView textView;
    /**
     * Read from the arguments in onCreate, before onCreateView and the click handlers use it.
     */
    private User user;

    public static MutualAttractionDialog createInstance(User user) {
        Bundle arguments = new Bundle(1);
        arguments.putParcelable(ARG_USER, user);

        MutualAttractionDialog dialog = new MutualAttractionDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        user = getArguments().getParcelable(ARG_USER);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_mutual_attraction, container, false);
        ButterKnife.inject(this, view);

        otherPhoto.setImageUrl(user.thumb2, MyApp.getInstance().getImageLoaderMultiThread());
        // Asks the profile API for the thumb2 field only and sets the own photo from the answer.
        Profile.getProfile("thumb2", new SimpleRestListener<User>() {
            @Override public void onSuccess(User response) {
                myPhoto.setImageUrl(response.thumb2, MyApp.getInstance().getImageLoaderMultiThread());
            }

            @Override public boolean isCanceled() {
                // myPhoto becomes null when ButterKnife.reset runs in onDestroyView, so an answer
                // that arrives after the view is gone is ignored.
                return myPhoto==null;
            }
        });

        // For nick "Ann" and age 25 the bold part is "Ann, 25 ", and the likes-you text follows
        // unstyled.
        ExtendedSpannableStringBuilder message = new ExtendedSpannableStringBuilder()
                .append(String.format("%s, %d ", user.nick, user.age), new StyleSpan(Typeface.BOLD))
                .append(getText(R.string.dialog_mutual_attraction_likes_you));
        textView.setText(message);

        return view;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // No title bar and no cancel on outside touch; the dialog closes through its two buttons
        // or back.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override public CharSequence getTitle() {
        return getText(R.string.dialog_mutual_attraction_title);
    }

    @OnClick(R.id.dialog_mutual_attraction_skip) void onSkipClick() {
        dismiss();
        Analytics.event("matchgame_action", "mutual_attraction", "skip");
    }

    @OnClick(R.id.dialog_mutual_attraction_write_message) void onWriteMessageClick() {
        dismiss();
        // The chat is pushed through the main activity's fragment manager with the same user read
        // from the arguments.
        getMainActivity().getWelnotecFragmentManager().pushFragment(PrivateChatFragment.createInstance(user));
        Analytics.event("matchgame_action", "mutual_attraction", "write_message");
    }

    @Override protected String getTrackingTitle() {
        return "Match game mutual modal";
    }
}
