/*
 * Lets the user change their password by entering the current password, a new password and its
 * confirmation. Submit checks the fields in a fixed order and shows the first problem under the
 * relevant field. Only when all checks pass does it send editPassword while the submit loader
 * shows progress. On success a non-cancelable alert confirms the change, and its OK closes both
 * dialogs and logs the user out. Views live in fields that onDestroyView nulls, and the request
 * listener reads a null root as cancelled.
 */
package com.welnotec.fragments.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welnotec.main.MainActivity;
import com.welnotec.main.Utils;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.RestError;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.StringMapBuilder;
import com.welnotec.widgets.LoaderLayout;
import com.welnotec.widgets.NotificationLayout;

import lt.telnolor.welnotec.R;

public class PasswordChangeDialog extends BaseDialogFragment implements View.OnClickListener {

    private View root;
    private EditText currentPassword;
    private EditText password1;
    private EditText password2;
    private LoaderLayout submitLoader;
    private Button submit;
    private NotificationLayout currentPasswordNotification;
    private NotificationLayout passwordNotification;

    /**
     * No arguments are needed; all input comes from the fields.
     */
    public static PasswordChangeDialog createInstance() {
        return new PasswordChangeDialog();
    }

    @Override public CharSequence getTitle() {
        return getString(R.string.dialog_password_change_title);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_password_change, container, false);

        currentPassword = (EditText) root.findViewById(R.id.dialog_password_change_current_password);
        password1 = (EditText) root.findViewById(R.id.dialog_password_change_password1);
        password2 = (EditText) root.findViewById(R.id.dialog_password_change_password2);
        submitLoader = (LoaderLayout) root.findViewById(R.id.dialog_password_change_submit_loader);
        submit = (Button) root.findViewById(R.id.dialog_password_change_submit);
        currentPasswordNotification = (NotificationLayout) Utils.findViewById(root, R.id.dialog_password_change_current_password_notification);
        passwordNotification = (NotificationLayout) Utils.findViewById(root, R.id.dialog_password_change_password_notification);

        // Any editor action on the confirmation field submits, whatever its action id; a hardware
        // Enter comes as key down and key up, and only the down submits. Returning false leaves
        // the editor's own handling in place.
        password2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                    submit.performClick();
                return false;
            }
        });
        submit.setOnClickListener(this);

        return root;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();

        root = null;
        currentPassword = null;
        password1 = null;
        password2 = null;
        submitLoader = null;
        submit = null;
        currentPasswordNotification = null;
        passwordNotification = null;
    }

    /**
     * Only the submit button is registered with this listener, and the editor action on the
     * confirmation field reaches it through performClick.
     */
    @Override public void onClick(View view) {
        if (view==submit) {
            // Checks run top to bottom and stop at the first failure: an empty current password,
            // then either new field empty, then a mismatch. For "abc" and "abd" the third check
            // shows the not-same message and nothing is sent.
            if (TextUtils.isEmpty(currentPassword.getText())) {
                currentPasswordNotification.showErrorNotification(R.string.dialog_password_change_current_password_is_necessary);
            } else if (TextUtils.isEmpty(password1.getText()) || TextUtils.isEmpty(password2.getText())) {
                passwordNotification.showErrorNotification(R.string.dialog_password_change_please_type_password);
            } else if (!password1.getText().toString().equals(password2.getText().toString())) {
                passwordNotification.showErrorNotification(R.string.dialog_password_change_password_is_not_same);
            } else {
                // The loader shows progress until one of the listener callbacks restores the
                // content.
                submitLoader.setLayout(LoaderLayout.LAYOUT_PROGRESS);

                Profile.editPassword(currentPassword.getText().toString(), password1.getText().toString(), new SimpleRestListener() {
                    @Override public void onSuccess(Object response) {
                        submitLoader.setLayout(LoaderLayout.LAYOUT_CONTENT);

                        // Not cancelable, so the user must press OK, which ends the session now
                        // that the change has succeeded.
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.dialog_password_change_success)
                                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        dismissAllowingStateLoss();
                                        ((MainActivity) getActivity()).logout(); // unregisters push too, as the Settings logout does
                                        Analytics.localyticsEvent("logout", new StringMapBuilder().add("reason", "changed_password").build());
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }

                    @Override public void onError(RestError error) {
                        submitLoader.setLayout(LoaderLayout.LAYOUT_CONTENT);

                        // Compared case-insensitively. This code marks the current password field;
                        // any other error falls to the default handling.
                        if (error.error.equalsIgnoreCase("invalid_current")) {
                            currentPasswordNotification.showErrorNotification(R.string.dialog_password_change_current_password_wrong);
                        } else {
                            submitLoader.setLayout(LoaderLayout.LAYOUT_CONTENT);
                            super.onError(error);
                        }
                    }

                    // The default no-connection handling runs first, then the form is shown again
                    // so submit can be retried.
                    @Override public void onNoInternet() {
                        super.onNoInternet();

                        submitLoader.setLayout(LoaderLayout.LAYOUT_CONTENT);
                    }

                    @Override public boolean isCanceled() {
                        // root is nulled in onDestroyView, so responses that arrive after the view
                        // is gone are dropped.
                        return root==null;
                    }
                });
            }
        }
    }

    @Override protected String getTrackingTitle() {
        return "Change password";
    }
}
