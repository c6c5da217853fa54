/*
 * Lets the user enter or edit nick, password, email, gender, birthday, country and city, starting
 * from a RegistrationData passed in the arguments, and returns a checked copy from
 * getUserInputData. Two flags kept in the arguments decide whether the nick row and the password
 * and email rows are shown. The country list comes from Location.getCountries, and the first
 * country is taken from a static cache, the data, or a lookup by IP. Each country choice reloads
 * the cities and reselects the stored city id. The birthday is picked in DatePickerFragment, which
 * reports back through its target fragment, and errors are marked with NotificationLayout and
 * scrolled to through the parent's Callback.
 */
package com.welnotec.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.welnotec.fragments.manager.SubBaseFragment;
import com.welnotec.main.Utils;
import com.welnotec.models.City;
import com.welnotec.models.Country;
import com.welnotec.models.Gender;
import com.welnotec.models.RegistrationData;
import com.welnotec.rest.API.Location;
import com.welnotec.rest.CancellableRestListener;
import com.welnotec.rest.RestError;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.widgets.GenderSelectorView;
import com.welnotec.widgets.LoaderLayout;
import com.welnotec.widgets.NotificationLayout;

import java.text.DateFormat;
import java.util.Calendar;

import lt.telnolor.welnotec.R;

public class EditProfileFragment extends SubBaseFragment {
    /**
     * Argument keys. The two show keys are written by the setters, not by createInstance.
     */
    private static final String ARG_REGISTRATION_DATA = "registrationData";
    private static final String ARG_SHOW_PASSWORD = "showPassword";
    private static final String ARG_SHOW_NICK = "showNick";

    /**
     * Codes accepted by showError to pick the field that gets a server-side message. Any other
     * value throws.
     */
    public static final int VIEW_NICK = 0;
    public static final int VIEW_PASSWORD = 1;
    public static final int VIEW_GENDER = 2;
    public static final int VIEW_BIRTHDAY = 3;
    public static final int VIEW_COUNTRY = 4;
    public static final int VIEW_CITY = 5;
    public static final int VIEW_EMAIL = 6;

    /**
     * Starting values, never written by user input; getUserInputData fills a clone instead.
     */
    private RegistrationData registrationData;

    private ArrayAdapter<Country> countriesAdapter;
    private ArrayAdapter<City> citiesAdapter;

    /**
     * Adapter positions, with -1 meaning nothing chosen. When the city list is not empty, position
     * 0 is the pleaseSelectCity placeholder, so real cities start at 1.
     */
    private int selectedCountry = -1;
    private int selectedCity = -1;
    private Calendar selectedBirthday = null;
    private boolean showPassword;
    private boolean showNick;

    @InjectView(R.id.fr_edit_profile_nick)
    EditText nickView;
    @InjectView(R.id.fr_edit_profile_email)
    EditText emailView;
    @InjectView(R.id.fr_edit_profile_password)
    EditText passwordView;
    @InjectView(R.id.fr_edit_profile_gender_selector)
    GenderSelectorView genderView;
    @InjectView(R.id.fr_edit_profile_birthday)
    EditText birthdayView;
    @InjectView(R.id.fr_edit_profile_country)
    EditText countryView;
    @InjectView(R.id.fr_edit_profile_city)
    EditText cityView;
    @InjectView(R.id.fr_edit_profile_country_loader)
    LoaderLayout countryLoader;
    @InjectView(R.id.fr_edit_profile_city_loader)
    LoaderLayout cityLoader;
	@InjectView(R.id.fr_edit_profile_nick_chooser) LinearLayout nickChooser;

    /**
     * Country code found by IP, shared by every instance for the life of the process, so later
     * instances skip the lookup.
     */
    private static String cachedCountry = null;

	/**
	 * Placeholder city with id 0, rebuilt in each onCreateView so its label comes from the current
	 * resources.
	 */
	private static City pleaseSelectCity;
	private View root;

    /**
     * Only the data goes in here. The show flags are added later by setShowPassword and
     * setShowNick, which need these arguments to exist.
     */
    public static EditProfileFragment createInstance(RegistrationData registrationData) {
        Bundle b = new Bundle(1);
        b.putParcelable(ARG_REGISTRATION_DATA, registrationData);
        EditProfileFragment f = new EditProfileFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both flags default to true when no setter ran. Missing data is replaced by an empty
        // RegistrationData so later code can read its fields without null checks.
        Bundle args = getArguments();
        registrationData = args.getParcelable(ARG_REGISTRATION_DATA);
        showPassword = args.getBoolean(ARG_SHOW_PASSWORD, true);
        showNick = args.getBoolean(ARG_SHOW_NICK, true);
        if (registrationData == null) {
            registrationData = new RegistrationData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_edit_profile, container, false);
		pleaseSelectCity = new City(0, getString(R.string.fr_registration_no_city_selected), "");
        // Must run before any use of the injected fields below. The email row follows the password
        // flag because there is no separate email flag.
        ButterKnife.inject(this, root);

        ((View) passwordView.getParent()).setVisibility(showPassword ? View.VISIBLE : View.GONE);
        ((View) emailView.getParent()).setVisibility(showPassword ? View.VISIBLE : View.GONE);
        ((View) nickView.getParent()).setVisibility(showNick ? View.VISIBLE : View.GONE);

        //Resize compound drawables
        Resources res = getResources();
        // Icon height is the field height minus the nick field's vertical padding. For example, a
        // height of 48 px with 8 px padding at top and bottom gives 32 px. Every field uses this
        // value, so all of them are assumed to share nick's padding.
        int drawableHeight = res.getDimensionPixelSize(R.dimen.default_edittext_height) - nickView.getPaddingBottom() - nickView.getPaddingTop();
        // setCompoundDrawables uses the drawable's current bounds as they are, so each bounds
        // height must be set before the drawable is attached.
        Drawable drawable = res.getDrawable(R.drawable.login_icon);
        Utils.resizeDrawableBoundsHeight(drawable, drawableHeight);
        nickView.setCompoundDrawables(null, null, drawable, null);

        drawable = res.getDrawable(R.drawable.password_icon);
        Utils.resizeDrawableBoundsHeight(drawable, drawableHeight);
        passwordView.setCompoundDrawables(null, null, drawable, null);

        drawable = res.getDrawable(R.drawable.email_icon);
        Utils.resizeDrawableBoundsHeight(drawable, drawableHeight);
        emailView.setCompoundDrawables(null, null, drawable, null);

        drawable = res.getDrawable(R.drawable.birthday_icon);
        Utils.resizeDrawableBoundsHeight(drawable, drawableHeight);
        birthdayView.setCompoundDrawables(null, null, drawable, null);

        drawable = res.getDrawable(R.drawable.country_icon);
        Utils.resizeDrawableBoundsHeight(drawable, drawableHeight);
        countryView.setCompoundDrawables(null, null, drawable, null);

        drawable = res.getDrawable(R.drawable.city_icon);
        Utils.resizeDrawableBoundsHeight(drawable, drawableHeight);
        cityView.setCompoundDrawables(null, null, drawable, null);


        // Seeds the visible fields from the data. The password is never prefilled, and country and
        // city are filled later by the init methods.
        nickView.setText(registrationData.nick);
        emailView.setText(registrationData.email);
        selectedBirthday = registrationData.birthday;
        refreshBirthday();
        genderView.performClick(registrationData.gender);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The country step may start the city load at once, so the selected country sets off the
        // first city request.
        initCountries();
        initCities();
        initBirthday();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the injected views. The async listeners below rely on isViewCreated or on null
        // checks of these fields to drop late results.
        ButterKnife.reset(this);
		root = null;
    }

    /**
     * Stores the flag in the arguments so onCreate restores it after the fragment is recreated;
     * getArguments is non-null only for instances made by createInstance. If the view already
     * exists, it is updated now; otherwise onCreateView applies the flag.
     */
    public void setShowPassword(boolean showPassword) {
        this.showPassword = showPassword;
        getArguments().putBoolean(ARG_SHOW_PASSWORD, showPassword);
        if (passwordView != null) {
            ((View) passwordView.getParent()).setVisibility(showPassword ? View.VISIBLE : View.GONE);
            ((View) emailView.getParent()).setVisibility(showPassword ? View.VISIBLE : View.GONE);
            this.showPassword = showPassword;
        }
    }

    private void initBirthday() {
        // Both a focus listener and a click listener are set. Focus opens the picker on the first
        // tap into the field, and a click reopens it while the field is already focused.
        birthdayView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showBirthdayDatePicker();
                }
            }
        });
        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBirthdayDatePicker();
            }
        });
        refreshBirthday();
    }

    private void showBirthdayDatePicker() {
        // The target fragment is how DatePickerFragment.onDateSet reaches setSelectedBirthday.
        // Request code 0 is not read anywhere.
        DialogFragment newFragment = DatePickerFragment.createInstance(selectedBirthday);
        newFragment.setTargetFragment(EditProfileFragment.this, 0);
        newFragment.show(getFragmentManager(), "birthdayPicker");
    }

    private void showCountryPicker() {
        // selectedCountry is the preselected row, and -1 shows no row checked. Picking a row
        // selects the country at once and reloads its cities.
        new AlertDialog.Builder(getActivity()).setSingleChoiceItems(countriesAdapter, selectedCountry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectCountry(which);
                dialog.dismiss();
            }
        }).create().show();
    }

    private void showCityPicker() {
        // Same pattern as the country picker. Picking row 0 chooses the placeholder, which clears
        // the city text.
        new AlertDialog.Builder(getActivity()).setSingleChoiceItems(citiesAdapter, selectedCity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectCity(which);
                dialog.dismiss();
            }
        }).create().show();
    }

    private void initCities() {
        // Item ids are city ids, so the placeholder reports id 0.
        this.citiesAdapter = new ArrayAdapter<City>(getActivity(), android.R.layout.simple_spinner_dropdown_item) {
            @Override
            public long getItemId(int position) {
                return getItem(position).id;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }
        };

        cityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCityPicker();
            }
        });
        cityView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCityPicker();
                }
            }
        });
    }

    private void initCountries() {
        // Countries come back synchronously, so the adapter is full before any country is selected
        // below.
        Country[] countries = Location.getCountries(getActivity());
        countriesAdapter = new ArrayAdapter<Country>(getActivity(), android.R.layout.simple_spinner_dropdown_item, countries);

        countryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });
        countryView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCountryPicker();
                }
            }
        });
        // A cached IP result wins even over a code already in registrationData. The network lookup
        // runs only when both are absent.
        if (cachedCountry != null) {
            selectCountry(cachedCountry);
        }else if (!TextUtils.isEmpty(registrationData.countryCode)) {
            selectCountry(registrationData.countryCode);
        } else {
            // The result is ignored once the view is gone. Errors and a missing connection are
            // ignored too, which leaves no country chosen; getUserInputData then reports this with
            // a toast.
            Location.getCountryByIP(countryLoader.attachRestListener(new CancellableRestListener<String>() {
                @Override
                public void onSuccess(String response) {
                    cachedCountry = response;
                    selectCountry(response);
                }

                @Override
                public boolean isCanceled() {
                    return !isViewCreated();
                }

                @Override
                public void onError(RestError error) {

                }

                @Override
                public void onNoInternet() {

                }
            }));
        }
    }

    /**
     * Matches codes without regard to case, scanning from the end. A null code or a destroyed view
     * does nothing. When no code matches, the loader still switches to content but nothing is
     * selected.
     */
    private void selectCountry(String country) {
        if (country != null && countryLoader != null) {
            countryLoader.setLayout(LoaderLayout.LAYOUT_CONTENT);
            for (int i = countriesAdapter.getCount() - 1; i >= 0; i--) {
                if (countriesAdapter.getItem(i).code.equalsIgnoreCase(country)) {
                    selectCountry(i);
                    return;
                }
            }
        }
    }

    /**
     * which must be a valid adapter position. The cities reload on every call, even for the same
     * country again.
     */
    private void selectCountry(int which) {
        selectedCountry = which;
        Country country = countriesAdapter.getItem(which);
        countryView.setText(country.name);
        loadCities(country);
    }

    private void loadCities(Country country) {
        // The progress view shows until a successful response switches the loader to content.
        cityLoader.setLayout(LoaderLayout.LAYOUT_PROGRESS);
        Location.getCitiesByCountry(country, cityLoader.attachRestListener(new SimpleRestListener<City[]>() {
            @Override
            public void onSuccess(City[] response) {
                // Notifications are paused so clearing and refilling cause one refresh. For
                // example, 3 cities give a count of 4 with the placeholder at 0. An empty response
                // adds no placeholder and hides the city row below.
                citiesAdapter.setNotifyOnChange(false);
                citiesAdapter.clear();
                if (response.length > 0) {
                    citiesAdapter.add(pleaseSelectCity);
                }
                for (City city : response) {
                    citiesAdapter.add(city);
                }
                citiesAdapter.notifyDataSetChanged();
                // A null cityLoader means the view was destroyed after the request started.
                if (cityLoader != null) {
                    if (response.length == 0) {
                        cityLoader.setVisibility(View.GONE);
                    } else {
                        cityLoader.setVisibility(View.VISIBLE);
                    }
                    // Looks up the city id from registrationData, not the user's last pick. After
                    // a country change that id is usually absent, so the selection resets to -1.
                    selectCityById(registrationData.cityId);
                    cityLoader.setLayout(LoaderLayout.LAYOUT_CONTENT);
                }
            }

            @Override
            public void onError(RestError error) {
                super.onError(error);
                // A city load error closes the whole host activity after the default handling.
                getActivity().finish();
            }

            @Override
            public boolean isCanceled() {
                return !isViewCreated();
            }
        }));
    }

    /**
     * A cityId of 0 matches the placeholder at position 0 and clears the text. An id not in the
     * list selects -1.
     */
    private void selectCityById(int cityId) {
        for (int i = citiesAdapter.getCount() - 1; i >= 0; i--) {
            if (citiesAdapter.getItem(i).id == cityId) {
                selectCity(i);
                return;
            }
        }
        selectCity(-1);
    }

    /**
     * Only positions above 0 show a name. Both the placeholder at 0 and -1 clear the field, and
     * both give cityId 0 in getUserInputData.
     */
    private void selectCity(int which) {
        selectedCity = which;
        if (cityView != null) {
            if (which > 0) {
                cityView.setText(citiesAdapter.getItem(which).name);
            } else {
                cityView.setText(null);
            }
        }
    }

    /**
     * Formats with the default locale's long date style, and clears the field when no date is set.
     */
    private void refreshBirthday() {
        if (birthdayView != null) {
            if (selectedBirthday == null) {
                birthdayView.setText(null);
            } else {
                birthdayView.setText(DateFormat.getDateInstance(DateFormat.LONG).format(selectedBirthday.getTime()));
            }
        }
    }

    /**
     * Same contract as setShowPassword, for the nick row only.
     */
    public void setShowNick(boolean showNick) {
        this.showNick = showNick;
        getArguments().putBoolean(ARG_SHOW_NICK, showNick);
        if (nickView != null) {
            ((View) nickView.getParent()).setVisibility(showNick ? View.VISIBLE : View.GONE);
            this.showNick = showNick;
        }
    }

    /**
     * Entry point for DatePickerFragment. It also refreshes the field right away.
     */
    void setSelectedBirthday(Calendar selected) {
        selectedBirthday = selected;
        refreshBirthday();
    }

    /**
     * Removes the notes left by the last validation run so only current errors remain shown.
     */
    private void cleanNotifications() {
        NotificationLayout.hideNotification(nickView);
        NotificationLayout.hideNotification(passwordView);
        NotificationLayout.hideNotification(genderView);
        NotificationLayout.hideNotification(birthdayView);
        NotificationLayout.hideNotification((View) countryView.getParent());
    }

    /**
     * Returns a filled clone of registrationData, or null if any check fails. Fields whose rows
     * are hidden are set to null. All failing fields are marked in one pass, not just the first.
     */
    public RegistrationData getUserInputData() {
        cleanNotifications();
        boolean valid = true;

        RegistrationData result = registrationData.clone();
        result.nick = showNick ? nickView.getText().toString().trim() : null;
        result.password = showPassword ? passwordView.getText().toString() : null;
        // Both -1 and the placeholder at 0 map to city id 0.
        result.cityId = selectedCity == -1 ? 0 : citiesAdapter.getItem(selectedCity).id;
        View selectedGender = genderView.getCurrentSelected();
        // The gender value is the tag of the selected child view, and no selection gives null.
        result.gender = selectedGender == null ? null : (Gender) genderView.getCurrentSelected().getTag();
        result.birthday = selectedBirthday;
        result.email = emailView.getText().toString();
        result.countryCode = selectedCountry == -1 ? null : countriesAdapter.getItem(selectedCountry).code;

        // Collects the failing field nearest the top of root, so the scroll goes to the first
        // error on screen.
        ErrorHelper errorHelper = new ErrorHelper();
        if (showNick && TextUtils.isEmpty(result.nick)) {
            valid = false;
            NotificationLayout.showErrorNotification(nickView, getString(R.string.fr_registration_you_must_enter_username));
            errorHelper.trySetError(nickView, root);
        }
        if (showPassword && TextUtils.isEmpty(result.password)) {
            valid = false;
            NotificationLayout.showErrorNotification(passwordView, getString(R.string.fr_registration_you_must_enter_password));
            errorHelper.trySetError(passwordView, root);
        }
        if (result.gender == null) {
            valid = false;
            NotificationLayout.showErrorNotification(genderView, getString(R.string.fr_registration_you_must_select_gender));
            errorHelper.trySetError(genderView, root);
        }
        // Email only needs to be non-empty and contain '@'; like the password it is asked only on sign-up.
        if (showPassword && (TextUtils.isEmpty(result.email) || !result.email.contains("@"))) {
            valid = false;
            NotificationLayout.showErrorNotification(emailView, getString(R.string.fr_registration_you_must_enter_email));
            errorHelper.trySetError(emailView, root);
        }
        if (result.birthday == null) {
            valid = false;
            NotificationLayout.showErrorNotification(birthdayView, getString(R.string.fr_registration_you_must_select_birthday));
            errorHelper.trySetError(birthdayView, root);
        }
        // The country check runs only when everything else passed, so its toast never shows
        // alongside field errors. It has no view to mark.
        if(result.countryCode == null && valid) {
            valid = false;
            Toast.makeText(getActivity(), R.string.fr_edit_profile_wait_until_detect_current_locale, Toast.LENGTH_LONG).show();
        }

        // A failure caused only by the country has no view recorded, so no scroll is requested.
        if(!valid && errorHelper.view != null) {
            tryToRequestScrollTo(errorHelper.view);
        }
        return valid ? result : null;
    }

    /**
     * Marks one field with a message from outside, such as a server reply, and scrolls to it. page
     * must be one of the VIEW_* constants.
     */
    public void showError(int page, String errorText) {
        View view;
        switch (page) {
            case VIEW_NICK:
                view = nickView;
                break;
            case VIEW_PASSWORD:
                view = passwordView;
                break;
            case VIEW_GENDER:
                view = genderView;
                break;
            case VIEW_BIRTHDAY:
                view = birthdayView;
                break;
            case VIEW_COUNTRY:
                view = countryView;
                break;
            case VIEW_CITY:
                view = cityView;
                break;
            case VIEW_EMAIL:
                view = emailView;
                break;
            default:
                throw new IllegalArgumentException("You can only use one of EditProfileFragment.VIEW_* constants");
        }
        NotificationLayout.showErrorNotification(view, errorText);
        tryToRequestScrollTo(view);
    }

	private void tryToRequestScrollTo(View view) {
		// When Utils.as gives null, nothing scrolls.
		Callback callback = Utils.as(getParentFragment(), Callback.class);
		if(callback != null) {
			callback.requestScrollTo(view);
		}
	}

	/**
	 * Each suggestion view carries its nick as its tag. Picking one fills the nick field, hides
	 * the chooser and removes the nick error.
	 */
	private View.OnClickListener onNickChooseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            nickView.setText((CharSequence) v.getTag());
            nickChooser.setVisibility(View.GONE);
            NotificationLayout.hideNotification(nickView);
        }
    };

    /**
     * Keeps the chooser's first child and rebuilds the rest. For example, 4 children from an
     * earlier call become 1, then one row is added per nick. An empty array shows the chooser with
     * only that first child.
     */
    public void setNickChoose(String[] nicks) {
        while (nickChooser.getChildCount() > 1) {
            nickChooser.removeViewAt(1);
        }
        for (String nick : nicks) {
            TextView nickView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_edit_profile_choose_nick, nickChooser, false);
            nickView.setText(nick);
            nickView.setTag(nick);
            nickView.setOnClickListener(onNickChooseClick);
            nickChooser.addView(nickView);
        }
        nickChooser.setVisibility(View.VISIBLE);
    }

	/**
	 * top starts at Integer.MAX_VALUE so the first view checked is always kept. The comparison is
	 * strict, so on equal tops the earlier check wins. For example, nick at 100 and gender at 40
	 * leave gender.
	 */
	private static class ErrorHelper {
		public int top = Integer.MAX_VALUE;
		public View view;

		public void trySetError(View currentView, View root) {
			int viewTop = Utils.getRelativeTop(currentView, root);
			if(viewTop < top) {
				top = viewTop;
				this.view = currentView;
			}
		}
	}

	/**
	 * Implemented by a parent fragment that can scroll this form to a given view.
	 */
	public static interface Callback {
		void requestScrollTo(View view);
	}

    /**
     * Shows a date dialog seeded with the current birthday and hands the chosen date to its target
     * fragment.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        private static final String ARG_SELECTED_BIRTHDAY = "selected_birthday";

        public static DatePickerFragment createInstance(Calendar selectedBirthday) {
            Bundle b = new Bundle(1);
            b.putSerializable(ARG_SELECTED_BIRTHDAY, selectedBirthday);
            DatePickerFragment f = new DatePickerFragment();
            f.setArguments(b);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // With no birthday given, the dialog opens on today's date.
            Calendar selectedBirthday = (Calendar) getArguments().getSerializable(ARG_SELECTED_BIRTHDAY);
            if (selectedBirthday == null) {
                selectedBirthday = Calendar.getInstance();
            }

            int year = selectedBirthday.get(Calendar.YEAR);
            int month = selectedBirthday.get(Calendar.MONTH);
            int day = selectedBirthday.get(Calendar.DAY_OF_MONTH);

            // DatePickerDialog sets its own title. This override keeps it fixed to the birthday
            // text whatever title is passed.
            return new DatePickerDialog(getActivity(), this, year, month, day) {
                @Override
                public void setTitle(CharSequence title) {
                    super.setTitle(getText(R.string.birthday));
                }
            };
        }

        /**
         * The month is zero-based, as in Calendar. The time of day stays at the current time
         * because the date starts from getInstance. Nothing happens if the target is not an
         * EditProfileFragment.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar selectedBirthday = Calendar.getInstance();
            selectedBirthday.set(Calendar.YEAR, year);
            selectedBirthday.set(Calendar.MONTH, month);
            selectedBirthday.set(Calendar.DAY_OF_MONTH, day);
            EditProfileFragment dateListener = Utils.as(getTargetFragment(), EditProfileFragment.class);
            if (dateListener != null) {
                dateListener.setSelectedBirthday(selectedBirthday);
            }
        }
    }
}
