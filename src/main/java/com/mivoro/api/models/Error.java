/*
 * One error entry, with code, name and description, as listed in a ServerResponse's errors.
 */
package com.mivoro.api.models;

public class Error {

	public String error_code;
	public String error_name;
	public String error_description;
}
