/*
 * A two-button male/female selector built on Tabber. init inflates the layout, binds the buttons,
 * tags each one with its Gender and sizes their icons. getGender and the selection listener turn a
 * view back into a Gender by reading the tag that init put on it. The listener wrapper adapts
 * Tabber's tab callback into a Gender callback.
 */
package com.welnotec.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.welnotec.main.Utils;
import com.welnotec.models.Gender;

import lt.telnolor.welnotec.R;

public class GenderSelectorView extends Tabber {

    Button male;
    Button female;

    public GenderSelectorView(Context context) {
        super(context);
        init();
    }

    public GenderSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GenderSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflating into this must come first, because ButterKnife.inject looks the buttons up in
        // this view's hierarchy, and the tags below need the fields it fills.
        inflate(getContext(), R.layout.gender_selector, this);
        ButterKnife.inject(this);
        male.setTag(Gender.MALE);
        female.setTag(Gender.FEMALE);

        Resources res = getResources();
        // The icon height is the default edit text height minus the button's vertical padding, so
        // the icon fits the content area. For example, 48px minus 8px top and 8px bottom gives a
        // 32px icon.
        int height = res.getDimensionPixelSize(R.dimen.default_edittext_height) - male.getPaddingBottom() - male.getPaddingTop();

        Drawable drawable = res.getDrawable(R.drawable.male_icon);
        Utils.resizeDrawableBoundsHeight(drawable, height);
        // setCompoundDrawables uses the bounds already resized above rather than the intrinsic
        // size, and puts the icon on the right side.
        male.setCompoundDrawables(null, null, drawable, null);

        drawable = res.getDrawable(R.drawable.female_icon);
        Utils.resizeDrawableBoundsHeight(drawable, height);
        female.setCompoundDrawables(null, null, drawable, null);
    }

    public void setGender(Gender gender) {
        performClick(gender);
    }

    public Gender getGender() {
        View v = getCurrentSelected();
        // Returns null when Tabber reports no selected view. Otherwise the cast relies on the
        // Gender tag set in init.
        return v == null ? null : (Gender) getCurrentSelected().getTag();
    }

    public void setOnGenderSelected(final OnGenderSelectedListener listener) {
        // A null listener clears Tabber's tab listener, so selection changes are no longer
        // reported.
        if(listener == null) {
            setOnTabListener(null);
        } else {
            setOnTabListener(new OnTabListener() {
                @Override
                public void changedTab(View v) {
                    listener.onGenderSelected((Gender) v.getTag());
                }
            });
        }
    }

    public interface OnGenderSelectedListener {
        public void onGenderSelected(Gender gender);
    }
}
