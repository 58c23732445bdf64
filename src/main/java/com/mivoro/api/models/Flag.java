/*
 * Server flag holding a search-results filter value; the three constants name its known options.
 */
package com.mivoro.api.models;

public class Flag extends ServerResponse {

	public static final String SEARCH_OPTION_ALL = "all";
	public static final String SEARCH_OPTION_iTUNES = "itunes";
	public static final String SEARCH_OPTION_SOUNDCLOUD = "soundcloud";
	public String search_results_filter;
}
