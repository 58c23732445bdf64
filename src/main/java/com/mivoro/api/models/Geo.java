/*
 * Location attached to a mivoro, with an optional venue.
 */
package com.mivoro.api.models;

import com.google.gson.annotations.SerializedName;

public class Geo {
	public long mivoro_geo_id;
	public long mivoro_id;
	public String caption;
	public String lat;
	/**
	 * Maps the JSON key "long", a Java keyword, onto lng for Gson.
	 */
	@SerializedName("long")
	public String lng;
	public String foursquare_venue_id;
	public String foursquare_venue_name;
}
