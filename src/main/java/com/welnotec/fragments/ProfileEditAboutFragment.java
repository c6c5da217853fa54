/*
 * Edits the profile's single "about me" text. It fetches the current value for the field list,
 * then hands the form to the base class, which builds the label and text box. The edited text is
 * submitted under the same field key.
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

public class ProfileEditAboutFragment extends ProfileEditBaseFragment {
    /**
     * Each key here serves as the requested field name, the form view's tag and the submitted data
     * key.
     */
    private static final String[] fields = {
            "about_me",
    };
    private UserEdit userEdit;

    public static ProfileEditAboutFragment createInstance() {
        return new ProfileEditAboutFragment();
    }

    @Override
    protected String[] getFields() {
        return fields;
    }

    @Override
    protected void loadUserEdit() {
        // Joins the field names with commas; with one field this is just "about_me".
        String fields = Joiner.on(",").join(getFields());
        Profile.getEdit(fields, new SimpleRestListener<UserEdit>() {
            @Override
            public void onSuccess(UserEdit result) {
                // The result is stored before showEditForm runs, because building the form calls
                // getUserSelected, which reads userEdit.
                userEdit = result;
                showEditForm();
            }
        });
    }

    @Override
    protected View getFieldView(String field) {
        // The text box starts out holding the current server value.
        EditText editView = new EditText(getActivity());
        editView.setText(getUserSelected(field));
        return editView;
    }

    @Override
    protected String getFieldLabel(String field) {
        switch (field) {
            case "about_me":
                return getString(R.string.about);
            default:
                // Any key other than "about_me" throws.
                throw new IllegalArgumentException(String.format("field %s is not supported", field));
        }
    }

    private String getUserSelected(String field) {
        switch (field) {
            case "about_me":
                return userEdit.aboutMe;
            default:
                throw new IllegalArgumentException(String.format("field %s is not supported", field));
        }
    }

    @Override
    protected Object getUserEditedValue(View formField) {
        // The field view is the EditText made in getFieldView, so a TextView cast reads its text.
        return ((TextView) formField).getText().toString();
    }

    @Override
    public String getTrackingTitle() {
        return "My info edit About me";
    }

    @Override
    public String getTitle() {
        return getString(R.string.fr_profile_edit_about_title);
    }

}
