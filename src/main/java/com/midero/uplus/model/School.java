/*
 * Jackson-bound school entry with an id, a name and an area id, whose text form is just its name.
 */
package com.midero.uplus.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class School {
	@JsonProperty("school_id")
	public Integer id;
	@JsonProperty("school_name")
	public String name;
	@JsonProperty("area_id")
	public int areaId;
	/**
	 * Returns name alone, so it prints null when school_name was absent.
	 */
	@Override
	public String toString() {
		return name;
	}
}
