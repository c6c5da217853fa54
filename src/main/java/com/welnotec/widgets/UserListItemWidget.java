/*
 * A list row for one user: an avatar loaded through the app's multi-threaded image loader, a title
 * of bold nick and age, a description, an online marker and a row of action views. Construction
 * inflates the layout into the widget and binds the fields through ButterKnife. Actions are added
 * as square views sized to the row's height, and each layout pass pins the actions container
 * against the right edge, inset by the root's right margin and padding.
 */
package com.welnotec.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnotec.main.MyApp;
import com.welnotec.models.User;
import com.welnotec.utils.ExtendedSpannableStringBuilder;

import lt.telnolor.welnotec.R;

public class UserListItemWidget extends FrameLayout {

    WelnotecNetworkImageView avatar;

    LinearLayout actions;

    ImageView online;

    TextView title;

    TextView desc;

    FrameLayout actionsContainer;

    RelativeLayout root;

    public UserListItemWidget(Context context) {
        super(context);
        init();
    }

    public UserListItemWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserListItemWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.widget_user_list_item, this);
        // The single-argument form binds views found inside this widget to its own fields.
        ButterKnife.inject(this);
    }

    public void setUser(User user) {
        avatar.setImageUrl(
                user.getAvatarResponsiveProvider(),
                MyApp.getInstance().getImageLoaderMultiThread());

        // For nick "ann" and age 25 the title reads "ann, 25" with only the nick in bold.
        ExtendedSpannableStringBuilder b = new ExtendedSpannableStringBuilder()
                .append(user.nick, new StyleSpan(Typeface.BOLD))
                .append(", ")
                .append(String.valueOf(user.age));

        title.setText(b);
        desc.setText(user.aboutMe);
        // The marker shows only when isOnline returns true.
        online.setVisibility(!user.isOnline() ? GONE : VISIBLE);
    }

    public void setDescription(CharSequence text) {
        desc.setText(text);
    }

    public void addAction(View v) {
        // The row's layout height becomes both sides of each action, so with a height of 48 every
        // added view is 48 by 48 and centred in the row.
        int size = actions.getLayoutParams().height;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER;
        actions.addView(v, lp);
    }

    public View getAction(int index) {
        return actions.getChildAt(index);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int rightMargin = ((ViewGroup.MarginLayoutParams) root.getLayoutParams()).rightMargin;
        int padding = rightMargin + root.getPaddingRight();
        // The container is placed in this view's coordinates, whose right edge is the width, right
        // - left. For width 480, actions width 96, right margin 8 and padding 8, the container
        // spans 368 to 464 over the full height.
        actionsContainer.layout(right - left - actions.getWidth() - padding, 0, right - left - padding, getHeight());
    }
}
