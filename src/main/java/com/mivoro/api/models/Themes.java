package com.mivoro.api.models;

import java.util.ArrayList;

/**
 * Response wrapping the list of themes.
 */
public class Themes extends ServerResponse {

	public ArrayList<Theme> themes;
}
