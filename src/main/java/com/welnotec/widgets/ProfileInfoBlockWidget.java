/*
 * A framed block showing an uppercased title, an info text and an edit button that can be hidden.
 * Each constructor inflates the layout into the widget itself and has ButterKnife fill the view
 * fields, after which the info starts as an italic placeholder. A click on the edit button reaches
 * onEditClick, which passes the widget to the registered listener. The nested Builder creates a
 * widget from a context and forwards each setter to it, returning itself so calls can be chained.
 */
package com.welnotec.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import lt.telnolor.welnotec.R;

public class ProfileInfoBlockWidget extends FrameLayout {

    /**
     * Package-private so the injector class in this package can assign it; title, info and edit
     * are null until init has run.
     */
    TextView title;

    TextView info;

    ImageButton edit;

    private OnProfileInfoBlockEditListener onProfileInfoBlockEditListener;

    public ProfileInfoBlockWidget(Context context) {
        super(context);
        init();
    }

    public ProfileInfoBlockWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfileInfoBlockWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.widget_profile_info_block, this);
        // Target and source are both this widget, so the ids are looked up among the children just
        // inflated.
        ButterKnife.inject(this, this);

        // Null counts as empty, so every new block shows the no-information placeholder until
        // setInfo receives text.
        setInfo(null);
    }

    public void setTitle(CharSequence title) {
        // The text is uppercased with the default locale, so "Email" is shown as "EMAIL".
        this.title.setText(title.toString().toUpperCase());
    }

    public void setTitle(int res) {
        setTitle(getResources().getText(res));
    }

    public void setInfo(CharSequence infoText) {
        if(TextUtils.isEmpty(infoText)) {
            info.setTextColor(getResources().getColor(R.color.text_bright));
            info.setTypeface(null, Typeface.ITALIC);
            info.setText(R.string.widget_profile_info_block_no_information);
        } else {
            info.setTextColor(getResources().getColor(R.color.default_text));
            info.setTypeface(null, Typeface.NORMAL);
            info.setText(infoText);
        }
    }

    public void setEditEnabled(boolean enabled) {
        edit.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    void onEditClick() {
        // Without a listener the click does nothing.
        if(onProfileInfoBlockEditListener != null)
            onProfileInfoBlockEditListener.onProfileInfoBlockEdit(this);
    }

    public void setOnProfileInfoBlockEditListener(OnProfileInfoBlockEditListener onProfileInfoBlockEditListener) {
        this.onProfileInfoBlockEditListener = onProfileInfoBlockEditListener;
    }

    public interface OnProfileInfoBlockEditListener {
        public void onProfileInfoBlockEdit(ProfileInfoBlockWidget infoBlock);
    }

    public static class Builder {

        private final ProfileInfoBlockWidget infoBlock;

        public Builder(Context context) {
            infoBlock = new ProfileInfoBlockWidget(context);
        }

        public ProfileInfoBlockWidget build() {
            return infoBlock;
        }

        public Builder setTitle(CharSequence title) {
            infoBlock.setTitle(title);
            return this;
        }

        public Builder setTitle(int res) {
            infoBlock.setTitle(res);
            return this;
        }

        public Builder setInfo(CharSequence info) {
            infoBlock.setInfo(info);
            return this;
        }

        public Builder setEditEnabled(boolean enabled) {
            infoBlock.setEditEnabled(enabled);
            return this;
        }

        public Builder setOnProfileBlockEditListener(OnProfileInfoBlockEditListener onProfileInfoBlockEditListener) {
            infoBlock.setOnProfileInfoBlockEditListener(onProfileInfoBlockEditListener);
            return this;
        }

        public Builder setTag(Object tag) {
            infoBlock.setTag(tag);
            return this;
        }
    }

}
