/*
 * A city with id, name and region. Equality and hashCode use the id alone, and toString gives the
 * name shown in lists. getMockAllCities builds the id-0 entry for all cities.
 */
package com.welnotec.models;

import android.content.Context;

import lt.telnolor.welnotec.R;

/**
 * A city of a country. Equality uses the id only, so a City rebuilt from a stored filter finds its
 * entry in a loaded list.
 */
public class City {
    public int id;
    public String name;
    public String region;

    public City(int id, String name, String region) {
        this.id = id;
        this.name = name;
        this.region = region;
    }

    /**
     * The "all cities" choice put before the loaded cities. Its id is 0, which the API treats as no
     * city.
     */
    public static City getMockAllCities(Context context) {
        return new City(0, context.getString(R.string.city_all_cities), null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof City)) return false;
        City city = (City) o;
        // Two cities with the same id are equal even if their names or regions differ.
        return id == city.id;
    }

    @Override
    public int hashCode() {
        // The id itself, consistent with equals.
        return id;
    }

    /**
     * The label shown by adapters.
     */
    @Override
    public String toString() {
        return name;
    }
}
