package com.welnotec.fragments.manager;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;

import com.crashlytics.android.Crashlytics;
import com.welnotec.main.MainActivity;
import com.welnotec.services.ChatService;

import lt.telnolor.welnotec.R;

/**
 * Base for fragments in the main container. It tracks the soft keyboard state from layout changes
 * of the activity content view.
 */
public abstract class BaseFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Order matters. The manager treats any type above TYPE_MAIN as inner or sub, which disables
     * the side menu and allows popOnlyInner.
     */
    protected static final int TYPE_ROOT = 0;
    protected static final int TYPE_MAIN = 1;
    protected static final int TYPE_INNER = 2;
    protected static final int TYPE_SUB = 3;

    public static final int REQUEST_DO_NOTHING = -1;

    private boolean keyboardIsOpened;
    private boolean viewCreated;
    private String trackTitle;

    /**
     * Requires the host to be a MainActivity. When the fragment is not attached, this returns
     * null.
     */
    public final MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    protected final WelnotecFragmentManager getWelnotecFragmentManager() {
        return (getMainActivity().getWelnotecFragmentManager());
    }

    /**
     * commitAllowingStateLoss lets this run after state is saved. Any IllegalStateException is
     * logged, and the sub fragment is then not shown.
     */
    protected final void showSubFragment(int viewId, Fragment fragment) {
        try {
            if (!isDetached()) {
                getChildFragmentManager().beginTransaction().replace(viewId, fragment).commitAllowingStateLoss();
            }
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
        }
    }


    /**
     * Override to return custom fragment title.
     *
     * @return fragment title
     */
    public String getTitle() {
        return getString(R.string.app_name);
    }

    abstract protected int getFragmentType();


    /**
     * @return canonical name of this fragment's class, used as its tag and back stack name.
     */
    final String getName() {
        // getCanonicalName is null for anonymous and local classes, so concrete fragments need a
        // named class.
        return getClass().getCanonicalName();
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewCreated = true;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();

        viewCreated = false;
    }

    public boolean isViewCreated() {
        return viewCreated;
    }

    @Override public void onStart() {
        // Registered in onStart and removed in onStop, so only started fragments get keyboard
        // callbacks.
        getActivityRootView().getViewTreeObserver().addOnGlobalLayoutListener(this);

        super.onStart();
    }

    @Override public void onStop() {
        super.onStop();

        // removeOnGlobalLayoutListener exists only from API 16. Older versions use the deprecated
        // name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getActivityRootView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            getActivityRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    private View getActivityRootView() {
        return getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
    }

    @Override public void onGlobalLayout() {
        View rootView = getActivityRootView();

        // Window height minus content height. For example, 1920 - 1100 = 820 counts as open, and
        // 1920 - 1845 = 75 counts as closed.
        int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
        if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
            // The flag makes the callback fire only on a change, not on every layout pass.
            if (!keyboardIsOpened) {
                keyboardIsOpened = true;
                onSoftKeyboardStateChanged(true);
            }

        } else {
            if (keyboardIsOpened) {
                keyboardIsOpened = false;
                onSoftKeyboardStateChanged(false);
            }
        }
    }

    /**
     * Override to listen for open/close soft keyboard events. This is called when your layout view grows/shrunk.
     *
     * @param isKeyboardOpened - true if soft keyboard is shown in interface.
     */
    protected void onSoftKeyboardStateChanged(boolean isKeyboardOpened) {

    }

    public void finish() {
        getWelnotecFragmentManager().popFragment();
    }

    /**
     * Override to be notified when target fragment finishes with result.
     *
     * @param requestCode - target request code of the child fragment.
     * @param responseCode - int passed to setResult() method.
     * @param result - optional result - can be set by setResult() method.
     */
    public void onChildResult(int requestCode, int responseCode, Object result) {
    }

    /**
     * Call to set results to parent fragment who called this as target fragment to start this fragment with result.
     *
     * @param code - response code
     * @param result - can be any type of result Object.
     *
     * @return true if this fragment was started as target fragment.
     */
    protected boolean setResult(int code, Object result) {
        // The target must be a BaseFragment, or this cast throws. Without a target nothing is
        // delivered and false is returned.
        BaseFragment fragment = (BaseFragment) getTargetFragment();

        if (fragment != null) {
            fragment.onChildResult(getTargetRequestCode(), code, result);
            return true;
        }

        return false;
    }

    /**
     * Override to capture back pressed events.
     *
     * @return true if back was handed by fragment, false otherwise
     */
    protected boolean onBackButtonPressed() {
        return false;
    }

    /**
     * Convenience methods related to main activity.
     */

    protected ChatService getChatService() {
        return getMainActivity().getChatService();
    }

    /**
     * Tracking purpose method - override to get tracking title of this fragment.
     * 
     * @return tracking title of this fragment
     */
    public String getTrackingTitle() {
        return trackTitle;
    }

    protected void setTrackingTitle(String title) {
        trackTitle = title;

        // The screen is tracked now only if this fragment is on top. Otherwise it is tracked when
        // it becomes the top.
        if(getWelnotecFragmentManager() != null) {
            getWelnotecFragmentManager().trackIfTop(this);
        }
    }

    /**
     * Override to enable settings menu item in sidemenu drawer
     *
     * @return can we open settings menu?
     */
    public boolean isSettingsMenuEnabled() {
        return false;
    }
}
