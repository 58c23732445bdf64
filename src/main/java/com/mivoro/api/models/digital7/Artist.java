/*
 * Maps an XML artist element, with url, name and appearsAs as optional child elements and id as an
 * optional attribute.
 */
package com.mivoro.api.models.digital7;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class Artist {
	@Element(required=false)
	public String url;
	@Element(required=false)
	public String name;
	@Element(required=false)
	public String appearsAs;
	@Attribute(required=false)
	public String id;
}
