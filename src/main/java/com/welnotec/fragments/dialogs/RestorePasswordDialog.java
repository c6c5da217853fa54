/*
 * A dialog that takes a nickname or email and sends a password-restore request through the Profile
 * API. onCreateView inflates the layout and binds the text field and loader through ButterKnife,
 * and the submit button calls onSubmit. onSubmit shows the loader's progress layout and sends the
 * request with a listener wrapped by the loader. On success it shows a toast, logs an analytics
 * event and dismisses itself. On failure it shows a message or leaves the error to the default
 * handling, then logs the reason. Once onDestroyView has reset the bound views, a still-running
 * request reports itself as canceled.
 */
package com.welnotec.fragments.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.welnotec.rest.API.Profile;
import com.welnotec.rest.RestError;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.utils.Analytics;
import com.welnotec.utils.StringMapBuilder;
import com.welnotec.widgets.LoaderLayout;

import lt.telnolor.welnotec.R;

public class RestorePasswordDialog extends BaseDialogFragment {

    EditText nickOrEmailView;
    LoaderLayout loader;

    public static RestorePasswordDialog createInstance() {
        return new RestorePasswordDialog();
    }

    @Override public CharSequence getTitle() {
        return getText(R.string.dialog_restore_password_title);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_restore_password, container, false);
        ButterKnife.inject(this, v);

        setDialogTrackingTitle("Password reminder");

        return v;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    void onSubmit() {
        String nickOrEmail = nickOrEmailView.getText().toString();

        // If the input is empty, no request is sent and nothing tells the user.
        if(!TextUtils.isEmpty(nickOrEmail)) {
            loader.setLayout(LoaderLayout.LAYOUT_PROGRESS);

            Profile.passwordRestore(nickOrEmail, loader.attachRestListener(new SimpleRestListener() {
                @Override public void onSuccess(Object response) {
                    Toast.makeText(getActivity(), R.string.dialog_restore_password_success, Toast.LENGTH_LONG).show();
                    Analytics.localyticsEvent("password_reminder", new StringMapBuilder()
                            .add("status", "success")
                            .build());
                    dismiss();
                }

                @Override public void onError(RestError error) {
                    // Only invalid_input gets its own message; every other error code goes to
                    // SimpleRestListener's default handling, and both paths log the failure.
                    if ("invalid_input".equals(error.error)) {
                        Toast.makeText(getActivity(), R.string.dialog_restore_password_invalid_input, Toast.LENGTH_LONG).show();
                    } else {
                        super.onError(error);
                    }

                    Analytics.localyticsEvent("password_reminder", new StringMapBuilder()
                            .add("status", "failed")
                            .add("fail_reason", error.error)
                            .build());
                }

                // ButterKnife.reset in onDestroyView sets loader to null, so a reply that arrives
                // after the view is gone finds the listener canceled.
                @Override public boolean isCanceled() {
                    return loader == null;
                }
            }));
        }
    }
}
