package com.welnotec.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.crashlytics.android.Crashlytics;
import com.welnotec.abadgeutil.ABadgeUtil;
import com.welnotec.models.Stats;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.RestError;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.session.Session;

import java.util.ArrayList;

import lt.telnolor.welnotec.R;

public class UserStatusService {
    public static interface OnUserStatusChangedListener {
        void onUserStatusChanged(UserStatusService service);
    }

    private static final String FILE_NAME = "messages_counter";

    private static final int DEFAULT_DELAY = 1 * 60 * 1000;

    private static final String KEY_FRIENDS = "friends";
    private static final String KEY_OTHERS = "others";
    private static final String KEY_COINS = "coins";
    private static final String KEY_VIP = "vip";

    private static UserStatusService instance;

    public static UserStatusService getInstance(Context context) {
        if ((instance == null) || (instance.context == null)) {
            instance = new UserStatusService(context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;

    private int friends;
    private int others;
    private int coins;
    private boolean vip;

    private ArrayList<OnUserStatusChangedListener> listeners;
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (Session.getInstance().getAccountToken() != null) {
                Profile.stats(new SimpleRestListener<Stats>() {

                    @Override
                    public void onSuccess(Stats result) {
                        if (result != null) {
                            setStats(result);
                        } else {
                            new Handler().postDelayed(refreshTask, DEFAULT_DELAY);
                        }
                    }

                    @Override
                    public void onError(RestError error) {
                        Crashlytics.logException(error);
                        new Handler().postDelayed(refreshTask, DEFAULT_DELAY);
                    }

                    @Override
                    public void onNoInternet() {
                        new Handler().postDelayed(refreshTask, DEFAULT_DELAY);
                    }
                });


            }
        }
    };

    private UserStatusService(Context context) {
        listeners = new ArrayList<UserStatusService.OnUserStatusChangedListener>();

        this.context = context.getApplicationContext();

        SharedPreferences pref = getPref();

        friends = pref.getInt(KEY_FRIENDS, 0);
        others = pref.getInt(KEY_OTHERS, 0);
        coins = pref.getInt(KEY_COINS, 0);
        vip = pref.getBoolean(KEY_VIP, false);
        notifyAllListener();
    }

    private SharedPreferences getPref() {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private void setValues(int friends, int others) {
        if ((friends < 0)) {
            friends = 0;
        }

        if ((others < 0)) {
            others = 0;
        }

        boolean changedValues;

        if ((this.friends != friends) || (this.others != others)) {
            changedValues = true;
        } else {
            changedValues = false;
        }

        this.friends = friends;
        this.others = others;

        if (changedValues) {
            getPref()
                    .edit()
                    .putInt(KEY_FRIENDS, friends)
                    .putInt(KEY_OTHERS, others)
                    .commit();
            notifyAllListener();
        }

        int sum = friends + others;
        if (sum > 0) {
            ABadgeUtil.setBadge(context, sum);
        } else {
            ABadgeUtil.removeBadge(context);
        }
    }

    public void refresh() {
        refreshTask.run();
    }

    private void setStats(Stats stats) {
        if ((stats.messagesFriends != friends) || (stats.messageOthers != others) || (stats.vip != vip) || (stats.coins != coins)) {
            friends = stats.messagesFriends;
            others = stats.messageOthers;
            vip = stats.vip;
            coins = stats.coins;
            getPref()
                    .edit()
                    .putInt(KEY_FRIENDS, friends)
                    .putInt(KEY_OTHERS, others)
                    .putBoolean(KEY_VIP, vip)
                    .putInt(KEY_COINS, coins)
                    .commit();
            notifyAllListener();
        }
        if (Session.getInstance().getAccountToken() != null) {
            setValues(friends, others); // the launcher badge follows the server's counts while logged in
        }
    }

    public void addCountsFriends(int count) {
        setValues(friends + count, others);
    }

    public void addCountOthers(int count) {
        setValues(friends, others + count);
    }

    public void addMessageCountListener(OnUserStatusChangedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        listener.onUserStatusChanged(this);
    }

    public void removeMessageCountListener(OnUserStatusChangedListener listener) {
        listeners.remove(listener);
    }

    private void notifyAllListener() {
        for (OnUserStatusChangedListener listener : listeners) {
            listener.onUserStatusChanged(this);
        }
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        if (this.vip != vip) {
            this.vip = vip;
            getPref()
                    .edit()
                    .putBoolean(KEY_VIP, vip)
                    .commit();
            notifyAllListener();
        }
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        if (this.coins != coins) {
            this.coins = coins;
            getPref()
                    .edit()
                    .putInt(KEY_COINS, coins)
                    .commit();
            notifyAllListener();
        }
    }

    public int getFriends() {
        return friends;
    }

    public int getOthers() {
        return others;
    }

    public static CharSequence generateFriendlyText(Context context, CharSequence text, int count) {
        String value = String.valueOf(count);

        ExtendedSpannableStringBuilder builder = new ExtendedSpannableStringBuilder(text);
        builder.append(" (");
        if (count == 0) {
            builder.append(value, new ForegroundColorSpan(context.getResources().getColor(R.color.text_brighter)));
        } else {
            builder.append(value, new ForegroundColorSpan(Color.RED), new StyleSpan(Typeface.BOLD));
        }
        builder.append(")");
        return builder;

    }
}
