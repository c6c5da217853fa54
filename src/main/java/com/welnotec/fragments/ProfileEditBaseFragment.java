/*
 * Base for profile edit screens. A subclass names its fields, fetches current values in
 * loadUserEdit and calls showEditForm. The base then adds a label and an input view for each field
 * to itemsContainer. The required order is: views are injected in onCreateView, loading starts in
 * onViewCreated, and the form is built once data arrives. submit collects each field's value by
 * the view tagged with its name, sends them to Profile.editProfile and pops the fragment on
 * success.
 */
package com.welnotec.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welnotec.fragments.manager.InnerBaseFragment;
import com.welnotec.models.EditProfileError;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.widgets.LoaderLayout;

import java.util.HashMap;
import java.util.Map;

import lt.telnolor.welnotec.R;

public abstract class ProfileEditBaseFragment extends InnerBaseFragment {
    /**
     * Package-private so the generated injector in this package can assign them.
     */
    LoaderLayout loader;
    LinearLayout itemsContainer;
    LoaderLayout submitLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_edit_base, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts only after injection, so callbacks that build the form find the views
        // bound.
        loadUserEdit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After reset the views are null, which is why showEditForm and setFieldVisible guard
        // before touching them.
        ButterKnife.reset(this);
    }

    protected abstract String[] getFields();

    protected void submit() {
        submitLoader.setLayout(LoaderLayout.LAYOUT_PROGRESS);
        String[] fields = getFields();
        // The map is keyed by field name. Each value comes from the view that generateField tagged
        // with that name.
        Map<String, Object> data = new HashMap<String, Object>(fields.length);
        for (String f : fields) {
            data.put(f, getUserEditedValue(itemsContainer.findViewWithTag(f)));
        }
        Profile.editProfile(data, submitLoader.attachRestListener(new SimpleRestListener<EditProfileError>() {

            @Override
            public void onSuccess(EditProfileError result) {
                // On success it sets result code 0 with no data, then pops this screen if the
                // fragment manager is still available.
                setResult(0, null);

                if (getWelnotecFragmentManager() != null){
                    getWelnotecFragmentManager().popFragment();
                }
            }
        }));
    }

    protected void showEditForm() {
        // The data may arrive after the view was destroyed; in that case no form is built.
        if (isViewCreated()) {
            for (String field : getFields())
                generateField(field);
            loader.setLayout(LoaderLayout.LAYOUT_CONTENT);
        }
    }

    protected void setFieldVisible(String field, boolean visible) {
        if (itemsContainer != null) {
            View view = itemsContainer.findViewWithTag(field);
            // findViewWithTag matches tags with equals, and the label's tag is the field view
            // itself, so this finds that field's label.
            View label = itemsContainer.findViewWithTag(view);
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
            label.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void generateField(String field) {
        TextView label = (TextView) View.inflate(getActivity(), R.layout.fr_profile_edit_facts_label, null);
        label.setText(getFieldLabel(field));
        // Inserting at childCount - 1 keeps the container's last existing child at the end. If
        // that child is the only one, the label goes to index 0, the field to 1, and the original
        // child moves to 2.
        itemsContainer.addView(label, itemsContainer.getChildCount() - 1);

        View fieldView = getFieldView(field);
        fieldView.setTag(field);
        // the label is tagged with its field view so setFieldVisible can find it
        label.setTag(fieldView);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only a bottom margin of padding_normal separates each field from the next label.
        lp.setMargins(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.padding_normal));
        itemsContainer.addView(fieldView, itemsContainer.getChildCount() - 1, lp);
    }

    protected abstract void loadUserEdit();

    protected abstract View getFieldView(String field);

    protected abstract String getFieldLabel(String field);

    protected abstract Object getUserEditedValue(View formField);
}
