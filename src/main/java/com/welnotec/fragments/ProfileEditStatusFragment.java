/*
 * Edits the user's status line as a single text field. loadUserEdit requests only the status value
 * and calls showEditForm once it arrives. getFieldView prefills an EditText from that value, and
 * getUserEditedValue reads the text back as a String.
 */
package com.welnotec.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welnotec.models.UserEdit;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.SimpleRestListener;
import com.google.common.base.Joiner;

import lt.telnolor.welnotec.R;

public class ProfileEditStatusFragment extends ProfileEditBaseFragment {
    /**
     * The only field; getFieldLabel and getUserSelected throw IllegalArgumentException for any
     * other key.
     */
    private static final String[] fields = new String[]{
            "status"
    };

    private UserEdit userEdit;

    public static ProfileEditStatusFragment createInstance() {
        return new ProfileEditStatusFragment();
    }

    @Override
    protected String[] getFields() {
        return fields;
    }

    @Override
    protected void loadUserEdit() {
        String fields = Joiner.on(",").join(getFields());
        Profile.getEdit(fields, new SimpleRestListener<UserEdit>() {
            @Override
            public void onSuccess(UserEdit response) {
                userEdit = response;
                showEditForm();
            }
        });
    }

    @Override
    protected View getFieldView(String field) {
        EditText editView = new EditText(getActivity());
        // userEdit is read here, so the form must be built only after the callback in loadUserEdit
        // has stored the response.
        editView.setText(getUserSelected(field));
        return editView;
    }

    @Override
    protected String getFieldLabel(String field) {
        switch (field) {
            case "status":
                return getString(R.string.status);
            default:
                throw new IllegalArgumentException(String.format("field %s is not supported", field));
        }
    }

    private String getUserSelected(String field) {
        switch (field) {
            case "status":
                return userEdit.status;
            default:
                throw new IllegalArgumentException(String.format("field %s is not supported", field));
        }
    }

    @Override
    protected Object getUserEditedValue(View view) {
        // The cast holds because getFieldView only creates EditText views; an empty field gives an
        // empty string.
        return ((TextView) view).getText().toString();
    }

    @Override
    public String getTrackingTitle() {
        return "My info edit Status";
    }

    @Override
    public String getTitle() {
        return getString(R.string.fr_profile_edit_status_title);
    }
}
