/*
 * Polls the server for coin rewards while started and presents whatever it gets. start creates a
 * sound pool and sends the first request. Each handled response schedules the next check an hour
 * later through the handler, while an error, no connection or an empty response retries after a
 * minute. A daily reward opens a dialog, an hourly one shows a toast with a coin icon and plays a
 * sound, and either one refreshes the user status. stop clears the started flag, drops pending
 * checks and releases the sound, and the listener reports itself canceled while stopped.
 */
package com.welnotec.services;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.welnotec.fragments.dialogs.DailyCoinsDialog;
import com.welnotec.main.Utils;
import com.welnotec.models.Reward;
import com.welnotec.rest.API.App;
import com.welnotec.rest.RestError;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.utils.UserStatusService;

import lt.telnolor.welnotec.R;

public class RewardService {

    private static final String TAG = "RewardService";
    private static final int HANDLE_REFRESH = 0;
    /**
     * One hour in milliseconds between handled responses.
     */
    private static final int PERIOD_REFRESH = 60 * 60 * 1000;
    /**
     * One minute in milliseconds before a retry.
     */
    private static final int DELAY_RETRY = 60 * 1000;

    private final Context context;
    private final FragmentManager fragmentManager;

    private SoundPool soundPool;
    private int soundId;
    private boolean started;

    /**
     * Created without a Looper, so its HANDLE_REFRESH messages run refresh on the thread that
     * built this service.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case HANDLE_REFRESH:
                    refresh();
                    return true;
            }

            return false;
        }
    });

    public RewardService(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    private SimpleRestListener<Reward> rewardListener = new SimpleRestListener<Reward>() {
        @Override
        public void onSuccess(Reward response) {
            // An empty response is treated like a failure and retried after DELAY_RETRY.
            if (response != null) {
                success(response);
            } else {
                handler.sendEmptyMessageDelayed(HANDLE_REFRESH, DELAY_RETRY);
            }
        }

        @Override
        public void onError(RestError error) {
            Crashlytics.logException(error);
            handler.sendEmptyMessageDelayed(HANDLE_REFRESH, DELAY_RETRY);
        }

        @Override
        public void onNoInternet() {
            handler.sendEmptyMessageDelayed(HANDLE_REFRESH, DELAY_RETRY);
        }

        @Override
        public boolean isCanceled() {
            return !started;
        }
    };

    private void refresh() {
        // Does nothing once stopped, so a message still in the handler sends no request.
        if (started) {
            Log.d(TAG, "refreshing");

            App.rewards(rewardListener);
        }
    }

    private void success(Reward reward) {
        // A response arriving after stop is ignored and schedules nothing.
        if (started) {
            Log.d(TAG, "finish refresh");

            if (reward.rewardDaily > 0) {
                // commitAllowingStateLoss lets the dialog be added even after the host's state was
                // saved, accepting that it may then be lost.
                fragmentManager.beginTransaction()
                        .add(DailyCoinsDialog.createInstance(reward), null)
                        .commitAllowingStateLoss();
            }

            if (reward.rewardHourly) {
                String text = context.getString(R.string.service_reward_you_just_got, reward.config.hourly);
                Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
                // Looks up the message view in the toast's layout; when it is absent, the toast
                // shows plain text without the coin.
                TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
                if (textView != null) {
                    Drawable coin = context.getResources().getDrawable(R.drawable.coin);
                    // setCompoundDrawables uses the drawable's own bounds, so they are sized to
                    // the text first; a 42.7 px text size becomes 42.
                    Utils.resizeDrawableBoundsHeight(coin, (int) textView.getTextSize());
                    textView.setCompoundDrawables(null, null, coin, null);
                    textView.setCompoundDrawablePadding(context.getResources().getDimensionPixelOffset(R.dimen.padding_tiny));
                }
                toast.show();
                playCoinSound();
            }

            // The coins shown in the side menu are reloaded to include the reward.
            if (reward.rewardDaily > 0 || reward.rewardHourly) {
                UserStatusService.getInstance(context).refresh();
            }

            // The next check is scheduled only after a processed response, one period later.
            handler.sendEmptyMessageDelayed(HANDLE_REFRESH, PERIOD_REFRESH);
        }
    }

    private void playCoinSound() {
        if (soundPool != null) {
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }

    public void start() {
        if (!started) {
            Log.d(TAG, "start service");

            started = true;
            // One stream is enough for the single coin sound; the loaded id is kept for both play
            // and unload.
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            soundId = soundPool.load(context, R.raw.coin_sound, 0);

            refresh();
        }
    }

    public void stop() {
        if (started) {
            Log.d(TAG, "stop service");

            started = false;
            // Removes a scheduled check, so a stop followed by a restart does not leave two timers
            // running.
            handler.removeMessages(HANDLE_REFRESH);

            if (soundPool != null) {
                soundPool.unload(soundId);
                soundPool = null;
            }
        }
    }
}
