/*
 * Shows the basic profile edit screen: full name, a nested EditProfileFragment for country, city,
 * gender and birthday, and a looking-for checkbox group. onViewCreated requests the current values
 * and the looking-for options in parallel, and showFormIfLoaded builds the form once both have
 * arrived. On submit, getEditInfo collects the nested fragment's input and the name and sends them
 * with Profile.editProfile. The screen then either closes or shows the errors the server returned.
 */
package com.welnotec.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.welnotec.fragments.manager.InnerBaseFragment;
import com.welnotec.main.Constants;
import com.welnotec.models.EditProfileError;
import com.welnotec.models.RegistrationData;
import com.welnotec.models.UserEdit;
import com.welnotec.models.UserEditSelectables;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.RestError;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.widgets.LoaderLayout;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lt.telnolor.welnotec.R;

public class ProfileEditMainFragment extends InnerBaseFragment {
    @InjectView(R.id.fr_profile_edit_main_edit_profile_placeholder)
    FrameLayout editProfilePlaceholder;
    @InjectView(R.id.fr_profile_edit_main_full_name)
    EditText fullName;
    @InjectView(R.id.fr_profile_edit_main_looking_for)
    LinearLayout lookingFor;
    @InjectView(R.id.fr_profile_edit_main_submit_loader)
    LoaderLayout submitLoader;
    @InjectView(R.id.fr_profile_edit_main_loader)
    LoaderLayout loader;

    /**
     * Set by the two load callbacks, and both must be non-null before showFormIfLoaded builds
     * anything.
     */
    private UserEdit userEdit;
    private UserEditSelectables userEditSelectables;
    /**
     * Created when the data loads; onSubmitClick and getEditInfo read it, so the form must be
     * built before a submit can work.
     */
    private EditProfileFragment editProfileFragment;

    public static final ProfileEditMainFragment createInstance() {
        return new ProfileEditMainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_edit_main, container, false);
        // Binds the annotated view fields to this layout; ButterKnife.reset in onDestroyView
        // clears them again.
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The nested form needs country, city_id, birthday and gender, name fills fullName, and
        // looking_for decides which checkboxes start checked.
        Profile.getEdit("country,city_id,nick,birthday,gender,name,about_me,looking_for", new SimpleRestListener<UserEdit>() {
            @Override
            public void onSuccess(UserEdit response) {
                userEdit = response;
                showFormIfLoaded();
            }
        });
        Profile.getEditSelectables("looking_for", new SimpleRestListener<UserEditSelectables>() {
            @Override
            public void onSuccess(UserEditSelectables response) {
                userEditSelectables = response;
                showFormIfLoaded();
            }

            @Override
            public void onError(RestError error) {
                super.onError(error);
                Log.e("test", "test", error);
            }
        });
        // The looking-for group is hidden. Its checkboxes are still built in showFormIfLoaded.
        lookingFor.setVisibility(View.GONE);
    }

    private void showFormIfLoaded() {
        // Both callbacks call this. The first one to arrive finds the other result still null
        // and does nothing, so the completion order does not matter. Once the view is gone, the
        // form is not built.
        if (isViewCreated() && userEdit != null && userEditSelectables != null) {
            generateEditProfileFragment();
            generateLookingFor();
            fullName.setText(userEdit.name);
            loader.setLayout(LoaderLayout.LAYOUT_CONTENT);
        }
    }

    private void generateLookingFor() {
        // One checkbox per option, tagged with its integer key and checked when the user's
        // looking_for list already holds that key.
        Map<Integer, String> selectables = userEditSelectables.get("looking_for");
        Set<Integer> keys = selectables.keySet();
        Activity activity = getActivity();
        for (Integer key : keys) {
            CheckBox checkBox = new CheckBox(activity);
            checkBox.setText(selectables.get(key));
            checkBox.setTag(key);
            checkBox.setChecked(userEdit.getLookingFor().contains(key));
            lookingFor.addView(checkBox);
        }
    }

    private void generateEditProfileFragment() {
        // Country, city and gender are copied straight from the server's values.
        RegistrationData registrationData = new RegistrationData();
        registrationData.countryCode = userEdit.country;
        registrationData.cityId = userEdit.cityId;
        registrationData.gender = userEdit.gender;
        try {
            Calendar calendar = Calendar.getInstance();
            // userEdit.birthday must match Constants.dateFormatAPI; if parsing fails, the oops
            // toast is shown, the exception is logged, registrationData.birthday is not assigned,
            // and the nested form is still shown.
            calendar.setTime(Constants.dateFormatAPI.parse(userEdit.birthday));
            registrationData.birthday = calendar;
        } catch (ParseException e) {
            getMainActivity().showOopsToast();
            Crashlytics.logException(e);
        }
        editProfileFragment = EditProfileFragment.createInstance(registrationData);
        // Password and nick are not edited on this screen, so the nested form hides them.
        editProfileFragment.setShowPassword(false);
        editProfileFragment.setShowNick(false);
        showSubFragment(R.id.fr_profile_edit_main_edit_profile_placeholder, editProfileFragment);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    @OnClick(R.id.fr_profile_edit_main_submit)
    void onSubmitClick() {
        // A null map means the nested form rejected its input, so nothing is sent.
        Map<String, Object> data = getEditInfo();
        if (data != null) {
            submitLoader.setLayout(LoaderLayout.LAYOUT_PROGRESS);
            Profile.editProfile(data, new SimpleRestListener<EditProfileError>() {
                @Override
                public void onSuccess(EditProfileError response) {
                    submitLoader.setLayout(LoaderLayout.LAYOUT_CONTENT);
                    // A missing or empty error body counts as success: the screen shows the
                    // success toast, sets result 0 and leaves through popFragment.
                    if (response == null || response.isEmpty()) {
                        Toast.makeText(getActivity(), R.string.fr_profile_settings_profile_changed_success, Toast.LENGTH_SHORT).show();
                        setResult(0, null);
                        getWelnotecFragmentManager().popFragment();
                    } else {
                        boolean dataInvalid = false;
                        // The server marks a birthday that is too young with 'teen', compared
                        // without regard to case, and that error is shown on the birthday field;
                        // any other error falls through to the generic toast and is logged.
                        if ("teen".equalsIgnoreCase(response.birthday)) {
                            dataInvalid = true;
                            editProfileFragment.showError(EditProfileFragment.VIEW_BIRTHDAY, getString(R.string.fr_registration_error_illegal_birthday));
                        }
                        if (!dataInvalid) {
                            getMainActivity().showOopsToast();
                            Crashlytics.logException(response);
                        }
                    }
                }
            });
        }
    }

    private Map<String, Object> getEditInfo() {
        RegistrationData regData = editProfileFragment.getUserInputData();
        if (regData == null) {
            return null;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("birthday", regData.getBirthdayForApi());
        data.put("gender", regData.getGenderForApi());
        data.put("country", regData.countryCode);
        // city_id is sent only for a positive id; for 0 or less the key is left out of the
        // request.
        if (regData.cityId > 0) {
            data.put("city_id", regData.cityId);
        }
        // Sent under real_name, although it was loaded from the name field.
        data.put("real_name", fullName.getText().toString());
        return data;
    }

    private List<Integer> getSelectedLookingFor() {
        int total = lookingFor.getChildCount();
        List<Integer> result = new ArrayList<>(total);
        for (int i = total - 1; i >= 0; i--) {
            CheckBox checkBox = (CheckBox) lookingFor.getChildAt(i);
            if (checkBox.isChecked()) {
                result.add((Integer) checkBox.getTag());
            }
        }
        return result;
    }

    @Override
    public String getTrackingTitle() {
        return "My info edit Basic";
    }

    @Override
    public String getTitle() {
        return getString(R.string.fr_profile_edit_main_title);
    }
}
