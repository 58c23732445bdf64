/*
 * Server response wrapping a list of Comment objects.
 */
package com.mivoro.api.models;

import java.util.ArrayList;

public class Comments extends ServerResponse {

	public ArrayList<Comment> comments;
}
