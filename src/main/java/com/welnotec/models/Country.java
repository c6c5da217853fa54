/*
 * A country with display name and code. Equality and hashCode use the code alone, and toString
 * gives the name shown in lists.
 */
package com.welnotec.models;

/**
 * A country by display name and ISO code. Equality uses the code only, so a Country built from
 * stored values finds its entry in a list even when the names differ.
 */
public class Country {
    public String name;
    public String code;

    public Country(String name, String code) {
        this.name = name;
        this.code = code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Country)) return false;
        Country country = (Country) o;
        // Null-safe: two countries with null codes are equal.
        return code == null ? country.code == null : code.equals(country.code);
    }

    @Override
    public int hashCode() {
        // A null code hashes to 0, matching the null case in equals.
        return code == null ? 0 : code.hashCode();
    }

    /**
     * The label shown by adapters.
     */
    @Override
    public String toString() {
        return name;
    }
}
