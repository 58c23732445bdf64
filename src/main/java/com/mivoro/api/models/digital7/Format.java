/*
 * Maps a formats element with optional id and availableDrmFree attributes, and collects its
 * repeated format children into a list.
 */
package com.mivoro.api.models.digital7;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class Format {
	@Attribute(required=false)
	public String id;
	@Attribute(required=false)
	public String availableDrmFree;
	/**
	 * Inline means the format entries sit directly under this element, each tagged format, with no
	 * wrapping list element.
	 */
	@ElementList(entry = "format", inline = true, required = false)
	public ArrayList<FormatItem> format;
}
