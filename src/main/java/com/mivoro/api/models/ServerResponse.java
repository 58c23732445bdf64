/*
 * Base for server responses: a success flag plus any errors; subclasses add the payload.
 */
package com.mivoro.api.models;

import java.util.ArrayList;

public class ServerResponse {

	public boolean success;
	public ArrayList<Error> errors;
}
