/*
 * Builds a profile edit form of drop-down choices for personal facts, each a Spinner whose items
 * come from a server-supplied map of numeric keys to labels. loadUserEdit starts two requests at
 * once: one for the user's current values plus city_id, and one for the selectable options. When
 * the user has a city, the school and university lists for that city are fetched as well;
 * otherwise both are set to empty arrays. tryMerge runs after each of these results arrives. It
 * builds the form only once selectables, schools and universities are all present, after first
 * replacing the school and university options with the fetched lists.
 */
package com.welnotec.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.welnotec.main.Utils;
import com.welnotec.models.School;
import com.welnotec.models.University;
import com.welnotec.models.UserEdit;
import com.welnotec.models.UserEditSelectables;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.SimpleRestListener;
import com.google.common.base.Joiner;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import lt.telnolor.welnotec.R;

public class ProfileEditFactsFragment extends ProfileEditBaseFragment {
    /**
     * Field keys sent to the server and used to pick labels and stored values; getFieldLabel and
     * getUserSelected need a case for every entry here or they throw IllegalArgumentException, and
     * 'relaitionship' has to match those cases exactly.
     */
    private static final String[] fields = new String[]{
            "bodytype",
            "children",
            "drinking",
            "education",
            "eyecolor",
            "haircolor",
            "height",
            "living",
            "occupation",
            "relaitionship",
            "smoking",
            "school",
            "university"
    };

    /**
     * Each of these is null until its request callback stores it, and tryMerge relies on that null
     * to tell which results are still pending.
     */
    private UserEdit userEdit;
    private UserEditSelectables userEditSelectables;
    /**
     * An empty array means the user has no city, and showEditForm then hides that row.
     */
    private School[] schools;
    private University[] universities;

    public static ProfileEditFactsFragment createInstance() {
        return new ProfileEditFactsFragment();
    }

    @Override
    protected Object getUserEditedValue(View view) {
        // The adapter's getItemId returns the entry's map key, so this yields the chosen option's
        // key, or 0 when the leading placeholder is selected.
        return ((Spinner) view).getSelectedItemId();
    }

    @Override
    protected String[] getFields() {
        return fields;
    }

    /**
     * Reads userEdit and userEditSelectables, so it can run only after tryMerge has every result;
     * the field key is kept as the Spinner's tag.
     */
    @Override
    protected View getFieldView(String field) {
        Spinner fieldSpinner = new Spinner(getActivity());
        fieldSpinner.setTag(field);
        ArrayAdapter<Map.Entry<Integer, String>> adapter = new MySpinnerAdapter(getActivity());
        // Notifications stay off while entries are added so the adapter does not refresh after
        // each add; they are switched back on before the Spinner receives it.
        adapter.setNotifyOnChange(false);
        int i = 0;
        int userSelected = getUserSelected(field);
        int selected = 0;
        Map<Integer, String> selectable = userEditSelectables.get(field);
        // Position 0 is a placeholder with key 0, so each map entry sits one position after its
        // index, which is why i is incremented before the comparison.
        adapter.add(new AbstractMap.SimpleEntry<Integer, String>(0, getString(R.string.choose)));
        for (Map.Entry<Integer, String> entry : selectable.entrySet()) {
            adapter.add(entry);
            i++;
            // Example: options {3: A, 5: B} iterated in that order with a stored value of 5 give
            // selected 2; if no key matches, selected stays 0 and the placeholder shows.
            if (entry.getKey() == userSelected) {
                selected = i;
            }
        }
        adapter.setNotifyOnChange(true);
        fieldSpinner.setAdapter(adapter);
        fieldSpinner.setSelection(selected);
        return fieldSpinner;
    }

    @Override
    protected void showEditForm() {
        super.showEditForm();
        // Only reached through tryMerge, so both arrays are set here; an empty array means either
        // no city or no results for that city.
        if (schools.length == 0) {
            setFieldVisible("school", false);
        }
        if (universities.length == 0) {
            setFieldVisible("university", false);
        }
    }

    @Override
    protected String getFieldLabel(String field) {
        switch (field) {
            case "bodytype":
                return getString(R.string.bodytype);
            case "children":
                return getString(R.string.children);
            case "drinking":
                return getString(R.string.drinking);
            case "education":
                return getString(R.string.education);
            case "eyecolor":
                return getString(R.string.eye_color);
            case "haircolor":
                return getString(R.string.hair_color);
            case "height":
                return getString(R.string.height);
            case "living":
                return getString(R.string.living);
            case "occupation":
                return getString(R.string.occupation);
            case "relaitionship":
                return getString(R.string.relationship);
            case "smoking":
                return getString(R.string.smoking);
            case "school":
                return getString(R.string.school);
            case "university":
                return getString(R.string.university);
            default:
                throw new IllegalArgumentException(String.format("field %s is not supported", field));
        }
    }

    @Override
    protected void loadUserEdit() {
        // city_id is requested on top of the form fields because it decides which school and
        // university lists get loaded.
        String fields = Joiner.on(",").join(getFields()) + ",city_id";
        Profile.getEdit(fields, new SimpleRestListener<UserEdit>() {
            @Override
            public void onSuccess(UserEdit response) {
                userEdit = response;
                // With no city there is nothing to fetch, so empty arrays are assigned to both
                // lists and tryMerge is called directly.
                if (userEdit.cityId == 0) {
                    schools = new School[0];
                    universities = new University[0];
                    tryMerge();
                } else {
                    loadSchools(userEdit.cityId);
                    loadUniversities(userEdit.cityId);
                }
            }
        });
        // Started right after getEdit is sent, not after it returns, so both requests run at the
        // same time.
        loadUserEditSelectables();
    }

    private void loadUserEditSelectables() {
        String fields = Joiner.on(",").join(ProfileEditFactsFragment.fields);
        Profile.getEditSelectables(fields, new SimpleRestListener<UserEditSelectables>() {
            @Override
            public void onSuccess(UserEditSelectables response) {
                userEditSelectables = response;
                tryMerge();
            }
        });
    }

    private void loadSchools(int cityId) {
        Profile.getSchools(cityId, new SimpleRestListener<School[]>() {
            @Override
            public void onSuccess(School[] response) {
                schools = response;
                tryMerge();
            }
        });
    }

    private void loadUniversities(int cityId) {
        Profile.getUniversities(cityId, new SimpleRestListener<University[]>() {
            @Override
            public void onSuccess(University[] response) {
                universities = response;
                tryMerge();
            }
        });
    }

    private void tryMerge() {
        // userEdit is not checked here, but schools and universities are only assigned after the
        // user edit response has arrived, so it is set whenever this passes; the last callback to
        // arrive builds the form.
        if (userEditSelectables != null && schools != null && universities != null) {
            mergeSchoolsToSelectables();
            mergeUniversitiesToSelectables();
            showEditForm();
        }
    }

    /**
     * Returns the stored key for a field, which getFieldView compares with the option keys to pick
     * the initial selection.
     */
    private int getUserSelected(String field) {
        switch (field) {
            case "bodytype":
                return userEdit.bodytype;
            case "children":
                return userEdit.children;
            case "drinking":
                return userEdit.drinking;
            case "education":
                return userEdit.education;
            case "eyecolor":
                return userEdit.eyecolor;
            case "haircolor":
                return userEdit.haircolor;
            case "height":
                return userEdit.height;
            case "living":
                return userEdit.living;
            case "occupation":
                return userEdit.occupation;
            case "relaitionship":
                return userEdit.relaitionship;
            case "smoking":
                return userEdit.smoking;
            case "school":
                return userEdit.school;
            case "university":
                return userEdit.university;
            default:
                throw new IllegalArgumentException(String.format("field %s is not supported", field));
        }
    }

    private void mergeSchoolsToSelectables() {
        // Replaces whatever the server sent under 'school' with id-to-name pairs from the fetched
        // list; a repeated id keeps the last name, and the HashMap's iteration order sets the
        // order of the options.
        Map<Integer, String> selectable = new HashMap<>(schools.length);
        for (School school : schools) {
            selectable.put(school.id, school.name);
        }
        userEditSelectables.put("school", selectable);
    }

    private void mergeUniversitiesToSelectables() {
        Map<Integer, String> selectable = new HashMap<>(universities.length);
        for (University university : universities) {
            selectable.put(university.id, university.name);
        }
        userEditSelectables.put("university", selectable);
    }

    @Override
    public String getTrackingTitle() {
        return "My info edit Facts";
    }

    @Override
    public String getTitle() {
        return getString(R.string.fr_profile_edit_facts_title);
    }

    /**
     * Shows each entry's value as text and exposes its key as the item id. Resource 0 is passed to
     * the superclass because getView inflates its own row layout.
     */
    private static class MySpinnerAdapter extends ArrayAdapter<Map.Entry<Integer, String>> {
        public MySpinnerAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getKey();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is passed in; a new one is inflated only when
            // convertView is null.
            if (convertView == null)
                convertView = View.inflate(getContext(), android.R.layout.simple_spinner_item, null);
            ((TextView) Utils.findViewById(convertView, android.R.id.text1)).setText(getItem(position).getValue());
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The open drop-down list uses the same simple row as the closed spinner.
            return getView(position, convertView, parent);
        }
    }
}
