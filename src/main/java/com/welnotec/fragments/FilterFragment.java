/*
 * Edits a friend search filter (age range, gender, country and city) and saves it to the server.
 * When the view is created it first shows any filter held in the arguments, then fetches the
 * current one; each filter received is cloned into friendFilter, which the widget listeners edit
 * in place and refresh() pushes into the views. Choosing a country starts a city list fetch, and
 * opening the city picker before that list arrives sets a pending flag so the picker opens when
 * the load finishes, or the wait is dropped on failure. Pressing OK posts the filter and, on
 * success, stores a snapshot in the arguments, sets a result and pops the fragment.
 */
package com.welnotec.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.edmodo.rangebar.RangeBar;
import com.welnotec.fragments.manager.InnerBaseFragment;
import com.welnotec.main.Utils;
import com.welnotec.models.City;
import com.welnotec.models.Country;
import com.welnotec.models.FriendFilter;
import com.welnotec.models.Gender;
import com.welnotec.rest.API.Location;
import com.welnotec.rest.API.Profile;
import com.welnotec.rest.RestError;
import com.welnotec.rest.SimpleRestListener;
import com.welnotec.utils.Analytics;
import com.welnotec.widgets.LoaderLayout;
import com.welnotec.widgets.Tabber;
import com.google.common.collect.ObjectArrays;

import java.util.Arrays;
import java.util.List;

import lt.telnolor.welnotec.R;

public class FilterFragment extends InnerBaseFragment implements RangeBar.OnRangeBarChangeListener {

    /**
     * Bundle key for the last known filter; onViewCreated reads it so a recreated view shows that
     * filter before the server answers.
     */
    private static final String ARG_FRIEND_FILTER = "friend_filter";
    
    // Views
    private TextView ageLabel;
    private RangeBar ageRangebar;
    private Tabber gender;
    private Button genderMale;
    private Button genderFemale;
    private EditText country;
    private LoaderLayout cityLoader;
    private EditText city;
    private Button ok;
    private LoaderLayout okLoader;
    private LoaderLayout root;
    
    /**
     * Working copy edited in place by every listener; while it or its bounds are null, refresh()
     * shows the progress layout.
     */
    private FriendFilter friendFilter = null;
    /**
     * City list for the current country with an "all" entry in front; null means not loaded, and
     * it is reset to null whenever a new city load starts.
     */
    private List<City> cachedCities = null;
    /**
     * Set while the user waits for the city list; it blocks further opens and makes the load
     * callback open the picker.
     */
    private boolean pendingOpenCitySelector = false;
    /**
     * Filled on the first country picker open and reused after that.
     */
    private List<Country> cachedCountries = null;
    /**
     * Stops overlapping server fetches; it is cleared only on error or no internet, so after a
     * success later calls of loadFilter do nothing for this instance.
     */
    private boolean loadingFilter;

    
    /**
     * An empty arguments bundle is needed because onViewCreated and setFriendFilter read and write
     * getArguments() without a null check.
     */
    public static FilterFragment createInstance() {
    	FilterFragment fragment = new FilterFragment();
    	fragment.setArguments(new Bundle());
    	return fragment;
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (LoaderLayout) inflater.inflate(R.layout.fragment_filter, container, false);
        ageLabel = (TextView) root.findViewById(R.id.fr_filter_age_label);
        ageRangebar = (RangeBar) root.findViewById(R.id.fr_filter_age_rangebar);
        gender = (Tabber) root.findViewById(R.id.fr_filter_gender);
        genderMale = (Button) root.findViewById(R.id.fr_filter_gender_male);
        genderFemale = (Button) root.findViewById(R.id.fr_filter_gender_female);
        country = (EditText) root.findViewById(R.id.fr_filter_country);
        cityLoader = (LoaderLayout) root.findViewById(R.id.fr_filter_city_loader);
        city = (EditText) root.findViewById(R.id.fr_filter_city);
        ok = (Button) root.findViewById(R.id.fr_filter_ok);
        okLoader = (LoaderLayout) root.findViewById(R.id.fr_filter_ok_loader);
        
        Resources res = getResources();
        // Icon height for the country and city fields is the standard edit text height minus the
        // field's vertical padding, while the gender icons match the button text size.
        int heightBig = res.getDimensionPixelSize(R.dimen.default_edittext_height) 
        			- city.getPaddingBottom() - city.getPaddingTop();
        int heightSmall = (int) genderMale.getTextSize();
        
        // Manually scale icons to fit desired size...
        Drawable drawable = res.getDrawable(R.drawable.male_icon);
        Utils.resizeDrawableBoundsHeight(drawable, heightSmall);
        genderMale.setCompoundDrawables(drawable, null, null, null);
        drawable = res.getDrawable(R.drawable.female_icon);
        Utils.resizeDrawableBoundsHeight(drawable, heightSmall);
        genderFemale.setCompoundDrawables(null, null, drawable, null);
        drawable = res.getDrawable(R.drawable.country_icon);
        Utils.resizeDrawableBoundsHeight(drawable, heightBig);
        country.setCompoundDrawables(null, null, drawable, null);
        drawable = res.getDrawable(R.drawable.city_icon);
        Utils.resizeDrawableBoundsHeight(drawable, heightBig);
        city.setCompoundDrawables(null, null, drawable, null);
        
        ageRangebar.setOnRangeBarChangeListener(this);
        city.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openCitySelector();
			}
		});
		// Focus opens the picker as well as a click, so reaching the field in either way shows a
		// list instead of typing.
		city.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					openCitySelector();
				}
			}
		});
        country.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openCountrySelector();
			}
		});
		country.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					openCountrySelector();
				}
			}
		});
		gender.setOnTabListener(new Tabber.OnTabListener() {
			public void changedTab(View view) {
				// Each tab's tag holds a gender name, which is turned into the Gender stored in
				// the working filter.
				friendFilter.filter.gender = Gender.getGenderByName((String) view.getTag());
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				okLoader.setLayout(LoaderLayout.LAYOUT_PROGRESS);
				FriendFilter filter;
				try {
					// Snapshot taken at press time; edits made before the response arrives do not
					// reach the copy put into the arguments, though the live filter is what gets
					// posted.
					filter = (FriendFilter) friendFilter.clone();
				} catch (CloneNotSupportedException e) {
					throw new RuntimeException(e);
				}
				Profile.postFilter(friendFilter.filter, okLoader.attachRestListener(new SimpleRestListener() {
					public void onSuccess(Object response) {
						getArguments().putParcelable(ARG_FRIEND_FILTER, filter);
						setResult(0, null);
						getWelnotecFragmentManager().popFragment();
						Analytics.event("app_action", "confirm_press", "filter_save");
					}
					// Reports the listener as canceled once the view is gone, so no result or pop
					// happens after the view is destroyed.
					public boolean isCanceled() {
						return !isViewCreated();
					}
				}));
			}
		});

        return root;
    }


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Load values
        setFriendFilter((FriendFilter) getArguments().getParcelable(ARG_FRIEND_FILTER));
        loadFilter();
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// The fragment can outlive its view, so listeners and view references are dropped here;
		// refresh() and selectCity check for these nulls.
		ageRangebar.setOnRangeBarChangeListener(null);
		ok.setOnClickListener(null);

		ageLabel = null;
        ageRangebar = null;
        gender = null;
        genderMale = null;
        genderFemale = null;
        country = null;
        cityLoader = null;
        city = null;
        ok = null;
        okLoader = null;
        root = null;
	}

	
	private void loadFilter() {
		if (!loadingFilter) {
			loadingFilter = true;
	        Profile.getFilter(new SimpleRestListener<FriendFilter>() {
				public void onSuccess(FriendFilter response) {
					// The fetched filter replaces the working copy and is drawn into the views.
					setFriendFilter(response);
				}
				public void onError(RestError error) {
					super.onError(error);
					loadingFilter = false;
				}
				public void onNoInternet() {
					super.onNoInternet();
					loadingFilter = false;
				}
			});
		}
	}


	public FriendFilter getFriendFilter() {
        return friendFilter;
    }

    
    private void setFriendFilter(FriendFilter friendFilter) {
    	// Null clears the working copy and shows progress; otherwise a clone is kept, so UI edits
    	// never change the object passed in.
    	if (friendFilter == null) {
    		this.friendFilter = friendFilter;
    		refresh();
    	} else {
    		try {
    			this.friendFilter = (FriendFilter) friendFilter.clone();
    		} catch (CloneNotSupportedException e) {
    			throw new RuntimeException(e);
    		}
    		
    		// Reference check: the filter read back from the arguments in onViewCreated is not put
    		// again, only a new one such as the server's.
    		if (friendFilter != getArguments().getParcelable(ARG_FRIEND_FILTER)) {
    			getArguments().putParcelable(ARG_FRIEND_FILTER, friendFilter);
    		}
    		
			refresh();
    	}
    }


	private void refresh() {
		if (root != null) {
			if (friendFilter == null || friendFilter.bounds == null) {
				root.setLayout(LoaderLayout.LAYOUT_PROGRESS);
			} else {
				root.setLayout(LoaderLayout.LAYOUT_CONTENT);
				// Example: bounds 18..65 give 48 ticks (indices 0..47); a filter of 16..70 is
				// clamped to indices 0 and 47, that is ages 18 and 65.
				int ticks = friendFilter.bounds.ageMax - friendFilter.bounds.ageMin + 1;
				int ageMin = Math.max(0, friendFilter.filter.ageFrom - friendFilter.bounds.ageMin);
				int ageMax = Math.min(ticks - 1, friendFilter.filter.ageTo - friendFilter.bounds.ageMin);

				// The listener is detached only around setTickCount, so any index change reported
				// while the ticks change is not written into the filter.
				ageRangebar.setOnRangeBarChangeListener(null);
				ageRangebar.setTickCount(ticks);
				ageRangebar.setOnRangeBarChangeListener(this);
				ageRangebar.setThumbIndices(ageMin, ageMax);

				// selectCountry also starts the city fetch for that country.
				selectCountry(friendFilter.filter.getCountry());
				selectCity(friendFilter.filter.getCity());
				// The tab is picked by the lower-cased enum name, or "all" when no gender is set.
				gender.performClick(friendFilter.filter.gender == null 
											? "all" 
											: friendFilter.filter.gender.name().toLowerCase());
			}
		}
	}

	
	private void selectCity(City city) {
		if (this.city != null) {
			// No city is stored as a null name and id -1.
			if (city == null) {
		        this.city.setText(null);
				friendFilter.filter.cityName = null;
				friendFilter.filter.cityId = -1;
			} else {
				friendFilter.filter.cityName = city.name;
				friendFilter.filter.cityId = city.id;
		        this.city.setText(city.name);
				// While a pending open is waiting, the city loader stays in progress; the load
				// callback restores it.
				if (!pendingOpenCitySelector) {
					cityLoader.setLayout(LoaderLayout.LAYOUT_CONTENT);
				}
			}
		}
	}

	
	private void selectCountry(Country country) {
		// Only a different country clears the city; picking the same one keeps it, though the city
		// list is fetched again either way.
		if (!country.code.equals(friendFilter.filter.countryCode)) {
			friendFilter.filter.countryCode = country.code;
			friendFilter.filter.countryName = country.name;
			selectCity(null);
		}
		this.country.setText(country.name);
		loadCities(country);
	}

	
	private void loadCities(Country country) {
		// Load with current country
		cachedCities = null;
		Location.getCitiesByCountry(country, new SimpleRestListener<City[]>() {
			public void onSuccess(City[] response) {
				// Dropped when detached or on a null response; cachedCities then stays null, and a
				// null response, like a failure, gives up a pending open.
				if (getActivity() != null && response != null) {
    				// Add missing "all" option
    				cachedCities = Arrays.asList(ObjectArrays.concat(City.getMockAllCities(getActivity()), response));
					if (pendingOpenCitySelector) {
						pendingOpenCitySelector = false;
						cityLoader.setLayout(LoaderLayout.LAYOUT_CONTENT);
						openCitySelector();
					}
				} else if (response == null) {
					cancelPendingOpenCitySelector();
				}
			}
			public void onError(RestError error) {
				super.onError(error);
				cancelPendingOpenCitySelector();
			}
			public void onNoInternet() {
				super.onNoInternet();
				cancelPendingOpenCitySelector();
			}
			public boolean isCanceled() {
				// A response for a country that is no longer chosen is dropped too.
				return !isViewCreated() || friendFilter == null || !country.code.equals(friendFilter.filter.countryCode);
			}
		});
	}

	
	/**
	 * Ends a wait that this load cannot satisfy; cachedCities is still null, so the next tap
	 * starts a new load.
	 */
	private void cancelPendingOpenCitySelector() {
		if (pendingOpenCitySelector) {
			pendingOpenCitySelector = false;
			cityLoader.setLayout(LoaderLayout.LAYOUT_CONTENT);
		}
	}

	
	private void openCountrySelector() {
		if (country != null) {
			if (cachedCountries == null) {
				// The country list comes from a synchronous call, unlike cities, which arrive
				// through a REST callback.
				cachedCountries = Arrays.asList(Location.getCountries(getActivity()));
			}

			ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(getActivity(), 
					android.R.layout.simple_spinner_dropdown_item, cachedCountries);
			new AlertDialog.Builder(getActivity())
				.setSingleChoiceItems(adapter, cachedCountries.indexOf(friendFilter.filter.getCountry()), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selectCountry(cachedCountries.get(which));
						dialog.dismiss();
					}
				})
				.create().show();
			
		}
	}
	
	
	private void openCitySelector() {
		// Ignored while a wait for the city list is already running.
		if (!pendingOpenCitySelector && friendFilter.filter != null) {
			if (cachedCities == null) {
				// City list not loaded yet (or its load failed): load it, open the selector once it
				// arrives
				pendingOpenCitySelector = true;
				cityLoader.setLayout(LoaderLayout.LAYOUT_PROGRESS);
				loadCities(friendFilter.filter.getCountry());
			} else {
				ArrayAdapter<City> adapter = new ArrayAdapter<City>(getActivity(), 
						android.R.layout.simple_spinner_dropdown_item, cachedCities);
				new AlertDialog.Builder(getActivity())
					.setSingleChoiceItems(adapter, cachedCities.indexOf(friendFilter.filter.getCity()), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (cachedCities.size() >= which) {
								selectCity(cachedCities.get(which));
							}
							dialog.dismiss();
						}
					})
					.create().show();
			}
		}
	}


	/**
	 * Thumb indices count from bounds.ageMin; with ageMin 18, indices 2 and 10 give ages 20 to 28.
	 */
	@Override
	public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
		if (friendFilter != null && friendFilter.filter != null) {
			friendFilter.filter.ageFrom = friendFilter.bounds.ageMin + leftThumbIndex;
			friendFilter.filter.ageTo = friendFilter.bounds.ageMin + rightThumbIndex;
			ageLabel.setText(getString(R.string.fr_filter_age_label, friendFilter.filter.ageFrom, friendFilter.filter.ageTo));
		}
	}


	@Override
	public String getTrackingTitle() {
		// Fixed English name for analytics, unlike getTitle, which is read from resources.
		return "Filter settings";
	}


	@Override
	public String getTitle() {
		return getString(R.string.fr_filter_title);
	}

	
}
