/*
 * Shows a daily reward dialog with a five-day strip and today's coin amount, taken from a Reward
 * passed in the arguments. onCreateView binds the views, builds one row per day into daysList and
 * writes the amount, and onDestroyView unbinds them. The dialog has no title bar, a transparent
 * window and ignores outside touches. The submit button only dismisses it.
 */
package com.welnotec.fragments.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.welnotec.main.Utils;
import com.welnotec.models.Reward;

import lt.telnolor.welnotec.R;

public class DailyCoinsDialog extends BaseDialogFragment {

    private static final String ARG_REWARD = "reward";
    @InjectView(R.id.dialog_daily_coins_days_list) LinearLayout daysList;
    @InjectView(R.id.dialog_daily_coins_coins) TextView coinsView;

    /**
     * The reward travels as a parcelable argument, so onCreateView reads it back from the
     * arguments, including after recreation.
     */
    public static DailyCoinsDialog createInstance(Reward reward) {
        Bundle arguments = new Bundle(1);
        arguments.putParcelable(ARG_REWARD, reward);

        DailyCoinsDialog dialog = new DailyCoinsDialog();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override public CharSequence getTitle() {
        return getString(R.string.dialog_daily_coins_title);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_daily_coins, container, false);
        // Must come before generateDaysListItem, which adds rows to the injected daysList.
        ButterKnife.inject(this, view);

        //--- Collect data

        Reward reward = getArguments().getParcelable(ARG_REWARD);

        //--- Create days list

        for (int i=1; i<=5; ++i) {
            // With rewardDaily 3, days 1 to 3 are active and day 3 is current, while days 4 and 5
            // are neither. With rewardDaily 0 no day is active.
            boolean active = reward.rewardDaily>=i;
            boolean current = reward.rewardDaily==i;
            generateDaysListItem(i, active, current);
        }

        //--- Bind

        coinsView.setText(String.format("%d EC", reward.getCurrentDayReward()));

        return view;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    /**
     * Inflates one row against daysList for its layout params without attaching it, styles it,
     * then appends it, so rows appear in day order.
     */
    private void generateDaysListItem(int day, boolean active, boolean currentDay) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_daily_coins_days_list_item, daysList, false);

        TextView dayText = (TextView) Utils.findViewById(view, R.id.dialog_daily_coins_days_list_text);
        TextView dayCoins = (TextView) Utils.findViewById(view, R.id.dialog_daily_coins_days_list_coins);

        dayText.setText(getString(R.string.dialog_daily_coins_days_list_text, day));
        dayText.setTextColor(active?Color.WHITE:getResources().getColor(R.color.blue));
        dayText.setTypeface(null, currentDay?Typeface.BOLD:Typeface.NORMAL);

        // Day 1 shows no multiplier. Day 4 shows "x4" with a coin icon scaled to the text height.
        if (day==1) {
            dayCoins.setVisibility(View.GONE);
        } else {
            dayCoins.setText("x"+day);
            Drawable drawable = getResources().getDrawable(R.drawable.coin);
            Utils.resizeDrawableBoundsHeight(drawable, (int) dayCoins.getTextSize());
            dayCoins.setCompoundDrawables(drawable,null,null,null);
            dayCoins.setTextColor(!active ? getResources().getColor(R.color.text_brighter) : Color.WHITE);
        }

        // The current day gets blue, other active days get bright blue, and inactive days keep the
        // layout background.
        if (currentDay) {
            view.setBackgroundColor(getResources().getColor(R.color.blue));
        } else if (active) {
            view.setBackgroundColor(getResources().getColor(R.color.blue_bright));
        }

        daysList.addView(view);
    }

    @OnClick(R.id.dialog_daily_coins_submit) void onSubmitClick() {
        // Allowing state loss lets the click dismiss even after the activity has saved its state.
        dismissAllowingStateLoss();
    }

}
