package com.welnotec.fragments.manager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.welnotec.fragments.HomeFragment;
import com.welnotec.fragments.LoginFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.main.Utils;
import com.welnotec.utils.Analytics;

import java.util.ArrayList;
import java.util.List;

import lt.telnolor.welnotec.R;

/**
 * Wraps the activity's FragmentManager. Each fragment in the placeholder is a BaseFragment, tagged
 * and back-stacked by its canonical name. rootName and mainName mark the current root and main
 * entries.
 */
public class WelnotecFragmentManager {

    public interface FragmentChangedListener {
        /**
         * Called whenever the fragment back stack changes.
         *
         * @param manager to get current fragment.
         */
        void onFragmentChanged(WelnotecFragmentManager manager);
    }

    private final int fragmentPlaceHolder;
    private final FragmentManager fragmentManager;
    private final MainActivity activity;

    private static final String SAVE_STATE_ROOT_NAME = "WelnotecFragmentManger.root_name";
    private static final String SAVE_STATE_MAIN_NAME = "WelnotecFragmentManger.main_name";

    private String rootName;
    private String mainName;

    private List<FragmentChangedListener> fragmentChangedListeners = new ArrayList<>();

    /**
     * Welnotec fragment manager has extended features and basic methods to manage android fragments in more simple and mobile way.
     *
     * @param activity - activity to use fragment manager on
     * @param fragmentPlaceHolder - place holder in activity to replace
     * @param inState - saved state to restore root and main fragment names from.
     */
    public WelnotecFragmentManager(MainActivity activity, int fragmentPlaceHolder, Bundle inState) {
        this.activity = activity;
        this.fragmentManager = activity.getSupportFragmentManager();
        this.fragmentPlaceHolder = fragmentPlaceHolder;

        // On every back stack change, the side menu, title, listeners and screen tracking are
        // refreshed for the new top.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override public void onBackStackChanged() {
                refreshSideMenuFragment();
                notifyFragmentChangedListeners();

                if(getTopFragment() != null) {
                    BaseFragment fragment = getTopFragment();

                    Crashlytics.setString("last_opened_fragment", fragment.getName());
                    Analytics.startScreen(fragment);
                }
            }
        });

        // Restored so the name-based pops in pushFragment still find the root and main entries
        // after recreation.
        if (inState != null) {
            rootName = inState.getString(SAVE_STATE_ROOT_NAME);
            mainName = inState.getString(SAVE_STATE_MAIN_NAME);
        }

        // Sets the side menu and title for whatever is already on top after a restore.
        refreshSideMenuFragment();
    }

    public void trackCurrentTopScreen() {
        if(getTopFragment() != null) {
            trackScreen(getTopFragment());
        }
    }

    private void trackScreen(BaseFragment fragment) {
        Crashlytics.setString("last_opened_fragment", fragment.getName());
        Analytics.startScreen(fragment);
    }

    public void trackIfTop(BaseFragment fragment) {
        if(getTopFragment() == fragment) {
            trackScreen(fragment);
        }
    }

    /**
     * Save instance to restore fragment identifiers (root and main fragments).
     * Its necessary to restore and maintain main fragment names.
     *
     * @param outState - bundle to save.
     */
    public void onSaveState(Bundle outState) {
        outState.putString(SAVE_STATE_ROOT_NAME, rootName);
        outState.putString(SAVE_STATE_MAIN_NAME, mainName);
    }

    /**
     * Push fragment to activity manager. The behavior depends which(what instance is fragment) you push.
     * If instance of root fragment will clear back stack up to root fragment and replace with pushed one.
     * If instance is main fragment will clear back stack down to the root fragment.
     * Otherwise it will just push fragment on top.
     *
     * @param fragment to push.
     */
    public void pushFragment(BaseFragment fragment) {
        // A commit after state is saved throws IllegalStateException. It is swallowed here, so
        // that push is silently dropped.
        try {
            // A root push pops the old root and everything above it. A main push pops down to the
            // root but keeps it. Inner and sub pushes just stack. The pops are queued and run
            // before the commit below.
            switch (fragment.getFragmentType()) {
                case BaseFragment.TYPE_ROOT:
                    fragmentManager.popBackStack(rootName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    break;
                case BaseFragment.TYPE_MAIN:
                    fragmentManager.popBackStack(rootName, 0);
                    break;
            }

            Utils.hideKeyboard(activity);

            fragmentManager.beginTransaction()
                    .replace(fragmentPlaceHolder, fragment, fragment.getName())
                    .addToBackStack(fragment.getName()).commit();

            // Names are recorded as soon as the commit is queued, before it runs.
            if (fragment.getFragmentType() == BaseFragment.TYPE_ROOT) {
                rootName = fragment.getName();
            }

            if (fragment.getFragmentType() == BaseFragment.TYPE_MAIN) {
                mainName = fragment.getName();
            }
        } catch (IllegalStateException e) {

        }
    }

    private void refreshSideMenuFragment() {
        BaseFragment fragment = getTopFragment();

        // The side menu is off for LoginFragment and for inner or sub fragments. It is on
        // otherwise, including when nothing is shown.
        if (fragment != null && fragment instanceof LoginFragment) {
            activity.getSideMenuFragment().setEnabled(false);
        } else if (fragment != null && fragment.getFragmentType() > BaseFragment.TYPE_MAIN) {
            activity.getSideMenuFragment().setEnabled(false);
        } else {
            activity.getSideMenuFragment().setEnabled(true);
        }

        refreshTitle();
    }

    /**
     * Request to refresh action bar title.
     */
    public void refreshTitle() {
        BaseFragment fragment = getTopFragment();

        if (fragment != null) {
            activity.getSupportActionBar().setTitle(fragment.getTitle());
        } else {
            activity.getSupportActionBar().setTitle(R.string.app_name);
        }
    }

    /**
     * Request to hide action bar if possible.
     */
    public void hideActionBar() {
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar.isShowing()) {
            actionBar.hide();
        }
    }

    /**
     * Request to show action bar if possible.
     */
    public void showActionBar() {
        ActionBar actionBar = activity.getSupportActionBar();

        if (!actionBar.isShowing()) {
            actionBar.show();
        }
    }

    /**
     * @return top fragment from activities fragment manager. Base fragment is extended standard Fragment.
     */
    public BaseFragment getTopFragment() {
        // The cast requires every fragment in the placeholder to be a BaseFragment. Returns null
        // when the placeholder is empty.
        return (BaseFragment) fragmentManager.findFragmentById(fragmentPlaceHolder);
    }

    /**
     * @return all fragment in currently loaded fragment manager.
     */
    public List<Fragment> getFragments() {
        return fragmentManager.getFragments();
    }

    /**
     * Handles a back press: the top fragment gets it first through its onBackButtonPressed() method,
     * otherwise the top fragment is popped.
     *
     * @return true if the top fragment handled the press or a fragment was popped.
     */
    public boolean onBackButtonPress() {
        BaseFragment fragment = getTopFragment();

        // && binds before ||, so popFragment runs only when there is no top fragment or it did not
        // handle the press.
        return fragment != null && fragment.onBackButtonPressed() || popFragment();
    }

    /**
     * Pops the top fragment unless it is the last one in the back stack.
     *
     * @return true if current fragment was popped from activity. False otherwise.
     */
    public boolean popFragment() {
        // The last entry is never popped, so the container is not left empty. In that case this
        // returns false.
        if (fragmentManager.getBackStackEntryCount() <= 1) {

            return false;
        }

        Utils.hideKeyboard(activity);

        try {
            fragmentManager.popBackStack();
        } catch (IllegalStateException e) {

        }

        // Returns true even if popBackStack threw.
        return true;
    }

    /**
     * Pops the top fragment only if it is an inner or sub fragment.
     * While HomeFragment is in multi mode, the item is passed to it instead.
     *
     * @param item - menu item passed on to HomeFragment in multi mode.
     *
     * @return true if popped or handled
     */
    public boolean popOnlyInner(MenuItem item) {
        BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentById(fragmentPlaceHolder);

        // instanceof is false for null, so a null top falls to the else branch and returns false.
        if(fragment instanceof HomeFragment && ((HomeFragment)fragment).isMultiModeActive()) {
            return fragment.onOptionsItemSelected(item);
        } else {
            return fragment != null && (fragment.getFragmentType() > BaseFragment.TYPE_MAIN) && popFragment();
        }
    }

    /**
     * This method will check given instance but only in fragments back stack above the last main fragment.
     *
     * @param inst - class instance to check. Normally write Foo.class to it and it will check current instance.
     *
     * @return true if given instance is like current one.
     */
    public boolean checkInstanceInBackStack(Class inst) {
        String instName = inst.getCanonicalName();

        // Walks from the top down. The main entry itself is compared before stopping. With no main
        // name, the whole stack is searched.
        for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= 0; i--) {
            String fragmentName = fragmentManager.getBackStackEntryAt(i).getName();

            if (fragmentName.equals(instName)) {
                return true;
            }

            // stop at the main fragment, lower fragments are not checked
            if (fragmentName.equals(mainName)) {
                break;
            }
        }

        return false;
    }

    /**
     * This method checks if given instance is the current root fragment.
     *
     * @param inst - class instance to check.
     *
     * @return true if given instance is like current one.
     */
    public boolean checkInstanceInRoot(Class inst) {
        String instName = inst.getCanonicalName();

        // rootName is null until a root is pushed or restored, so this is false until then.
        return instName.equals(rootName);
    }

    public void addFragmentChangedListener(FragmentChangedListener fragmentChangedListener) {
        if (!fragmentChangedListeners.contains(fragmentChangedListener)) {
            fragmentChangedListeners.add(fragmentChangedListener);
        }
    }

    public void removeFragmentChangedListener(FragmentChangedListener fragmentChangedListener) {
        fragmentChangedListeners.remove(fragmentChangedListener);
    }

    private void notifyFragmentChangedListeners() {
        // Listeners must not add or remove listeners from onFragmentChanged, since that changes
        // this list mid-iteration.
        for (FragmentChangedListener fragmentChangedListener : fragmentChangedListeners) {
            fragmentChangedListener.onFragmentChanged(this);
        }
    }
}
