/*
 * Maps a track element with the same fields as the flat part of SearchResultItem, including nested
 * Price, Release and Artist objects, all optional.
 */
package com.mivoro.api.models.digital7;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class Track {
	@Element(required=false)
	public String type;
	@Attribute(required=false)
	public String id;
	@Element(required=false)
	public String title;
	@Element(required=false)
	public String version;
	@Element(required=false)
	public long duration;
	@Element(required=false)
	public String isrc;
	@Element(required=false)
	public Price price;
	@Element(required=false)
	public boolean explicitContent;
	@Element(required=false)
	public String url;
	/**
	 * Release nests its own Artist, so a track can carry artist data both here and inside release.
	 */
	@Element(required=false)
	public Release release;
	@Element(required=false)
	public Artist artist;
	@Element(required=false)
	public String streamingReleaseDate;
	@Element(required=false)
	public long discNumber;
	@Element(required=false)
	public int trackNumber;
	@Element(required=false)
	public float popularity;
}
