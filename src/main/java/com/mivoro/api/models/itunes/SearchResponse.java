/*
 * Holds a result count and the list of SearchReturn entries as public fields.
 */
package com.mivoro.api.models.itunes;

import java.util.ArrayList;

public class SearchResponse {
	public int resultCount;
	public ArrayList<SearchReturn> results;
	
}
