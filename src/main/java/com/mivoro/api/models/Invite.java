/*
 * A pending invitation identified by a Facebook id, with its timestamps.
 */
package com.mivoro.api.models;

public class Invite {

	public String created;
	public String modified;
	public long facebook_id;
}
