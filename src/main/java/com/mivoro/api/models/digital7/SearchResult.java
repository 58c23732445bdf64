/*
 * Holds the paging counters and the list of searchResult entries, and all four members are
 * required.
 */
package com.mivoro.api.models.digital7;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class SearchResult {
	@Element
	public long page;
	@Element
	public long pageSize;
	@Element
	public long totalItems;
	/**
	 * Each entry appears directly under the parent, tagged searchResult, with no wrapping element.
	 */
	@ElementList(entry = "searchResult", inline = true)
	public ArrayList<SearchResultItem> searchResult;
}
