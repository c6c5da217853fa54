/*
 * Plain holder of a university's id and display name, with no behaviour.
 */
package com.welnotec.models;

/**
 * A selectable university of a city for the profile form.
 */
public class University {
    public int id;
    public String name;
}
