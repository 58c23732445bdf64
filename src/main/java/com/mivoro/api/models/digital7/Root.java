/*
 * Maps the top-level response element; here every attribute and the searchResults element are
 * required, so parsing fails if one is missing.
 */
package com.mivoro.api.models.digital7;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class Root {
	@Attribute
	public String status;
	@Attribute
	public String version;
	@Attribute
	public String noNamespaceSchemaLocation;
	@Element
	public SearchResult searchResults;
}
