/*
 * Server response listing song-suggestion categories, each with its songs.
 */
package com.mivoro.api.models;

import java.util.ArrayList;

public class SongSuggestion extends ServerResponse {
	public ArrayList<Category> categories;
}
