/*
 * Server response listing users with a total record count and pending invites.
 */
package com.mivoro.api.models;

import java.util.ArrayList;

public class Users extends ServerResponse {
	public long total_records;
	public ArrayList<User> users;
	public ArrayList<Invite> invites;
}
