/*
 * Builds a text form for the user's interests: one EditText per field, prefilled from the server
 * and read back as plain strings. loadUserEdit requests the five fields as one comma-joined list.
 * It stores the response and then calls showEditForm, so getFieldView can read userEdit.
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

public class ProfileEditInterestsFragment extends ProfileEditBaseFragment {
    /**
     * Each key here needs a case in both getFieldLabel and getUserSelected; the trailing comma
     * adds no element.
     */
    private static final String[] fields = new String[]{
            "books",
            "movies",
            "music",
            "sports",
            "other_interests",
    };

    private UserEdit userEdit;

    public static ProfileEditInterestsFragment createInstance() {
        return new ProfileEditInterestsFragment();
    }

    @Override
    protected void loadUserEdit() {
        // Joined as 'books,movies,music,sports,other_interests' for the request.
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
    protected Object getUserEditedValue(View view) {
        // The cast holds because getFieldView only creates EditText views; an empty field returns
        // an empty string.
        return ((TextView) view).getText().toString();
    }

    @Override
    protected String[] getFields() {
        return fields;
    }

    @Override
    protected View getFieldView(String field) {
        EditText editView = new EditText(getActivity());
        // Reads userEdit, so this must not run before the callback in loadUserEdit has stored it.
        editView.setText(getUserSelected(field));
        return editView;
    }

    @Override
    protected String getFieldLabel(String field) {
        switch (field) {
            case "books":
                return getString(R.string.books);
            case "movies":
                return getString(R.string.movies);
            case "music":
                return getString(R.string.music);
            case "sports":
                return getString(R.string.sports);
            case "other_interests":
                return getString(R.string.other_interests);
            default:
                throw new IllegalArgumentException(String.format("field %s is not supported", field));
        }
    }

    private String getUserSelected(String field) {
        switch (field) {
            case "books":
                return userEdit.books;
            case "movies":
                return userEdit.movies;
            case "music":
                return userEdit.music;
            case "sports":
                return userEdit.sports;
            case "other_interests":
                // The API key other_interests maps to the otherInterests field.
                return userEdit.otherInterests;
            default:
                throw new IllegalArgumentException(String.format("field %s is not supported", field));
        }
    }

    @Override
    public String getTrackingTitle() {
        return "My info edit Interests";
    }

    @Override
    public String getTitle() {
        return getString(R.string.fr_profile_edit_interests_title);
    }
}
