/*
 * Holds profile values for an edit. Most choice fields are int codes and free text stays as
 * strings. Field names serve as JSON keys unless @SerializedName renames them.
 */
package com.welnotec.models;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.Set;

public class UserEdit {
	public int children;
	public int drinking;
	public int education;
	/** Color of eyes */
	public int eyecolor;
	/** Color of hair */
	public int haircolor;
	/** Body type */
	public int bodytype;
	public String status;
	public int smoking;
	public int occupation;
	public int height;
	public int relaitionship;
	public String nick;
	public Gender gender;
	public String birthday;
	public int school;
	public int university;
	public String name;
	@SerializedName("looking_for")
	public Set<Integer> lookingFor;
	public int living;
	public String country;
	@SerializedName("city_id")
	public int cityId;
	@SerializedName("about_me")
	public String aboutMe;
	@SerializedName("other_interests")
	public String otherInterests;
	public String music;
	public String movies;
	public String sports;
	public String books;

	public Set<Integer> getLookingFor() {
		// Creates and stores an empty set on first call, so items added to the returned set
		// persist in the field.
		return lookingFor == null ? (lookingFor = new HashSet<Integer>(0)) : lookingFor;
	}
}
