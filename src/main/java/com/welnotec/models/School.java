/*
 * Plain holder of a school's id and display name, with no behaviour.
 */
package com.welnotec.models;

/**
 * A selectable school of a city for the profile form.
 */
public class School {
    public int id;
    public String name;
}
