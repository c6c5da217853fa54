/*
 * Supplies data and server calls for a match game whose queue and display are handled by
 * MatchGameFragmentBase. When the base asks through loadMoreItems, it fetches up to 30 items, adds
 * them as pending items and calls next(true). A loading flag keeps only one fetch in flight. Each
 * decision is sent to the server; a SETS answer opens the mutual-attraction dialog, and the parent
 * fragment is told of the decision at once.
 */
package com.welnotec.fragments;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.welnotec.fragments.dialogs.MutualAttractionDialog;
import com.welnotec.main.Utils;
import com.welnotec.models.MatchGameItem;
import com.welnotec.rest.API.Entertainment;
import com.welnotec.rest.CancellableRestListener;
import com.welnotec.rest.RestError;
import com.welnotec.rest.RestListener;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.StringMapBuilder;
import com.welnotec.widgets.LoaderLayout;

import java.util.Arrays;

import lt.telnolor.welnotec.R;

public class MatchGameFragment extends MatchGameFragmentBase {

    /**
     * Set while a batch request is in flight so that loadMoreItems never overlaps requests. Every
     * answer clears it.
     */
    private boolean loading;
    /**
     * The maximum number of items asked for in one request.
     */
    private static final int LIMIT = 30;

    private RestListener<MatchGameItem[]> newItemsLoadedListener = new CancellableRestListener<MatchGameItem[]>() {
        @Override
        public void onSuccess(MatchGameItem[] response) {
            // A null answer only clears the flag. No items are added, the finished state is
            // unchanged and next is not called.
            if (response == null) {
                loading = false;
                return;
            }
            Log.d(TAG, String.format("Added %d new entries", response.length));
            // An empty batch marks the game as finished. For example, 30 items leave it
            // unfinished, while 0 items finish it.
            setFinished(response.length == 0);
            addPendingMatchGameItems(Arrays.asList(response));
            // The flag is cleared before next(true), so any loadMoreItems reached from next is not
            // blocked.
            loading = false;
            next(true);
        }

        @Override
        public void onError(RestError error) {
            loading = false;
            // Errors replace the game with the empty view and an error message. Only the error
            // case is reported to Crashlytics.
            loader.setEmptyMessage(R.string.error_oops_long);
            loader.setLayout(LoaderLayout.LAYOUT_EMPTY_VIEW);
            Crashlytics.logException(error);
        }

        @Override
        public void onNoInternet() {
            loading = false;
            loader.setEmptyMessage(R.string.error_no_internet);
            loader.setLayout(LoaderLayout.LAYOUT_EMPTY_VIEW);
        }

        @Override
        public boolean isCanceled() {
            return !isViewCreated();
        }
    };
    
    @Override
    protected void loadMoreItems() {
        // Calls made while a request is in flight are dropped, not queued.
        if (!loading) {
            loading = true;
            Entertainment.getMatchGameItems(LIMIT, newItemsLoadedListener);
        }
    }

    @Override
    protected void onDecision(final MatchGameItem.Decision decision, final MatchGameItem item) {
        // The server call runs in the background, while the analytics events and the parent
        // notification below run at once without waiting for its answer.
        Entertainment.playMatchGame(item.user.id, item.question.id, decision, new SimpleRestListener<Entertainment.MatchGameStatus>() {
            @Override
            public void onSuccess(Entertainment.MatchGameStatus status) {
                // Only a SETS status opens the dialog. Any other status, and any error, does
                // nothing.
                if (status == Entertainment.MatchGameStatus.SETS) {
                    Analytics.event("matchgame_action", "mutual_attraction", "show_dialog");
                    Analytics.localyticsEvent("match_game_success", null);
                    MutualAttractionDialog.createInstance(item.user).show(getFragmentManager(), "Mutual Attraction");
                }
            }

            @Override
            public boolean isCanceled() {
                return !isViewCreated();
            }
        });
        Analytics.event("matchgame_action", "button_press", decision.name());
        Analytics.localyticsEvent("match_game_played", new StringMapBuilder()
                .add("action", decision.name().toLowerCase())
                .add("gender", item.user.gender.name().toLowerCase())
                .build());

        // The parent fragment is notified only when as() yields a non-null OnDecisionListener.
        OnDecisionListener listener = Utils.as(getParentFragment(), OnDecisionListener.class);
        if (listener != null) {
            listener.onDecision(decision);
        }
    }

    @Override
    public String getTrackingTitle() {
        return "Match game";
    }

    /**
     * Implemented by a parent fragment that wants to know each decision.
     */
    public interface OnDecisionListener {
        public void onDecision(MatchGameItem.Decision decision);
    }
}
