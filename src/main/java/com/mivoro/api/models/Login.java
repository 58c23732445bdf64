/*
 * Server response to a login, carrying the user's identity, token, names, linked social accounts
 * and activity timestamps. Ids here are a mix of strings and longs.
 */
package com.mivoro.api.models;

public class Login extends ServerResponse {

	public String user_id;
	public String user_token;
	public String first_name;
	public String middle_name;
	public String last_name;
	public String username;
	public String display_name;
	public String photo_url;
	public String email;
	public long twitter_id;
	public String twitter_username;
	public long facebook_id;
	public String last_activity_feed_update;
	public String last_login;
	public String created;
	public String modified;
}
