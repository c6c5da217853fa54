/*
 * Base for the app's dialog fragments. It titles the dialog from getTitle, keeps the soft keyboard
 * hidden when the dialog opens, and fixes one theme for all subclasses. When the view is created
 * and the subclass gives a tracking title, it reports a screen to Analytics. After dismissal it
 * asks the main activity's fragment manager to track its top screen again. setResult hands a
 * result to the target fragment, which must be a BaseFragment.
 */
package com.welnotec.fragments.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;

import com.welnotec.fragments.manager.BaseFragment;
import com.welnotec.main.MainActivity;
import com.welnotec.utils.Analytics;

import lt.telnolor.welnotec.R;

public abstract class BaseDialogFragment extends DialogFragment {

    public abstract CharSequence getTitle();

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog ret = super.onCreateDialog(savedInstanceState);

        ret.setTitle(getTitle());
        ret.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return ret;
    }

    /**
     * Final, so every subclass shares this dialog theme.
     */
    @Override public final int getTheme() {
        return R.style.WelnotecDialogTheme;
    }

    /**
     * Returns true only when a target fragment was set and received the result with the target
     * request code; false means nothing was delivered.
     */
    protected boolean setResult(int resultCode, Object data) {
        BaseFragment target = (BaseFragment) getTargetFragment();
        if (target != null) {
            target.onChildResult(getTargetRequestCode(), resultCode, data);
            return true;
        }
        return false;
    }

    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The activity can already be gone when dismissal happens during teardown, so tracking is
        // skipped then.
        if (getActivity()!=null) {
            ((MainActivity) getActivity()).getWelnotecFragmentManager().trackCurrentTopScreen();
        }
    }

    protected void setDialogTrackingTitle(String title) {
        Analytics.startScreen(title);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Subclasses opt in by overriding getTrackingTitle; the default null reports nothing.
        String trackingTitle = getTrackingTitle();
        if (trackingTitle != null) {
            setDialogTrackingTitle(trackingTitle);
        }
    }

    /** Get tracking screen title */
    protected String getTrackingTitle() {
        return null;
    }
}
