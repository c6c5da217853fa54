// Stand-in for ActionBar-PullToRefresh's uk.co.senab.actionbarpulltorefresh.library
// .ActionBarPullToRefresh (not served by Maven): the builder that tells a PullToRefreshLayout which
// of its descendants can be pulled and whom to tell when a pull starts a refresh.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard(activity);
    }

    public static final class SetupWizard {
        private final Activity activity;
        private View[] pullableViews;
        private OnRefreshListener refreshListener;

        private SetupWizard(Activity activity) {
            this.activity = activity;
        }

        public SetupWizard theseChildrenArePullable(View... views) {
            pullableViews = views;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            refreshListener = listener;
            return this;
        }

        /**
         * The activity is never used: the library's setup adds a header view to the activity's
         * window, and this one adds none.
         */
        public void setup(PullToRefreshLayout pullToRefreshLayout) {
            pullToRefreshLayout.setPullable(pullableViews, refreshListener);
        }
    }
}
