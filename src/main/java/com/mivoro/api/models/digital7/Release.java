/*
 * Maps a release element with an optional id attribute and optional children, nesting an Artist
 * and the format list held under formats.
 */
package com.mivoro.api.models.digital7;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class Release {
	@Element(required=false)
	public Artist artist;
	@Element(required=false)
	public String releaseDate;
	@Element(required=false)
	public String url;
	@Element(required=false)
	public String version;
	@Element(required=false)
	public String image;
	/**
	 * Bound to the formats element, which wraps the repeated format entries.
	 */
	@Element(required=false)
	public Format formats;
	/**
	 * popularity is a primitive, so when the element is absent it stays 0 rather than null.
	 */
	@Element(required=false)
	public long popularity;
	@Element(required=false)
	public String title;
	@Element(required=false)
	public String type;
	@Attribute(required=false)
	public String id;
}
