/*
 * Country lists are built on the device from Locale's ISO codes and display names, with no
 * request. Only the city list and the IP lookup go to the API. getCountries builds every country
 * and then sorts them. getCountryByCode checks the code against the same ISO list before building
 * one.
 */
package com.welnotec.rest.API;

import android.content.Context;

import com.android.volley.Request;
import com.welnotec.models.City;
import com.welnotec.models.Country;
import com.welnotec.rest.GSONArrayRequest;
import com.welnotec.rest.RestAuthorizeType;
import com.welnotec.rest.RestListener;
import com.welnotec.rest.RestRequest;

import org.json.JSONObject;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Countries are the ISO 3166 codes known to the platform, named in the device language; cities
 * come from the API. Used before login too, so requests use the client token.
 */
public final class Location extends Api {

    private Location() {
    }

    /**
     * Sorted by name in the device language.
     */
    public static Country[] getCountries(Context context) {
        // The current UI locale decides both the country names and the sort rules.
        final Locale locale = context.getResources().getConfiguration().locale;
        String[] codes = Locale.getISOCountries();
        Country[] countries = new Country[codes.length];
        for (int i = 0; i < codes.length; i++) {
            countries[i] = newCountry(codes[i], locale);
        }
        // A Collator compares by the language's rules rather than by character codes, so accented
        // names sort next to their base letters.
        final Collator collator = Collator.getInstance(locale);
        Arrays.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country lhs, Country rhs) {
                return collator.compare(lhs.name, rhs.name);
            }
        });
        return countries;
    }

    /**
     * Case-insensitive; null for a null or unknown code.
     */
    public static Country getCountryByCode(Context context, String code) {
        String iso = code == null ? null : code.toUpperCase(Locale.ENGLISH);
        // Example: "de" becomes "DE" and is found; "xx" becomes "XX", which is not in the list, so
        // the result is null.
        if (iso == null || !Arrays.asList(Locale.getISOCountries()).contains(iso)) {
            return null;
        }
        return newCountry(iso, context.getResources().getConfiguration().locale);
    }

    /**
     * The country of an ISO code, named in the given language.
     */
    private static Country newCountry(String iso, Locale locale) {
        // A Locale with an empty language and only a region lets getDisplayCountry name the
        // country in the target language.
        return new Country(new Locale("", iso).getDisplayCountry(locale), iso);
    }

    public static void getCitiesByCountry(Country country, RestListener<City[]> listener) {
        // country must not be null; only its code is sent.
        addRequest(new GSONArrayRequest<City[]>(Request.Method.GET, "location/cities", listener, City[].class)
                .setRestAuthorizeType(RestAuthorizeType.CLIENT)
                .addGetParam("country", country.code));
    }

    /**
     * The listener gets the ISO code of the caller's country, e.g. "LT".
     */
    public static void getCountryByIP(RestListener<String> listener) {
        addRequest(new RestRequest<String>(Request.Method.GET, "location/ip", listener) {
            @Override
            protected String parseJSON(String json) throws Exception {
                // Returns only the "country" field; if it is missing, getString throws
                // JSONException out of parseJSON.
                return new JSONObject(json).getString("country");
            }
        }.setRestAuthorizeType(RestAuthorizeType.CLIENT));
    }
}
