// Stand-in for ActionBar-PullToRefresh's uk.co.senab.actionbarpulltorefresh.library.listeners
// .OnRefreshListener (not served by Maven): told when a pull gesture starts a refresh.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    /** @param view the pullable view the gesture was made on */
    void onRefreshStarted(View view);
}
