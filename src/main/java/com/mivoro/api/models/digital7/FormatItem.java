/*
 * Maps one format entry: id and availableDrmFree come from attributes, and the rest come from
 * optional child elements.
 */
package com.mivoro.api.models.digital7;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class FormatItem {
	@Attribute(required=false)
	public String id;
	@Attribute(required=false)
	public String availableDrmFree;
	
	/**
	 * The Simple XML reader fills these private fields as well; a missing drmFree or bitRate stays
	 * false or 0.
	 */
	@Element(required = false)
	private String fileFormat;
	@Element(required = false)
	private boolean drmFree;	
	@Element(required = false)
	private long bitRate;
}
