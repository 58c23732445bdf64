/*
 * Maps one search hit, which has a score plus track details that appear both flat on the item and
 * nested under track, with Price, Artist and Release as nested objects.
 */
package com.mivoro.api.models.digital7;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class SearchResultItem {
	@Element(required=false)
	public String type;
	@Attribute(required=false)
	public String id;
	/**
	 * Every member is optional, so absent numeric and boolean elements keep their defaults of 0 or
	 * false.
	 */
	@Element(required=false)
	public double score;
	@Element(required=false)
	public String title;
	@Element(required=false)
	public Track track;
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
	public Artist artist;
	@Element(required=false)
	public String streamingReleaseDate;
	@Element(required=false)
	public long discNumber;
	@Element(required=false)
	public int trackNumber;
	/**
	 * popularity is a float here, while Release holds it as a long.
	 */
	@Element(required=false)
	public float popularity;
	@Element(required=false)
	public Release release;
	@Element(required=false)
	public String url;
}
