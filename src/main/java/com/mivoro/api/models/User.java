/*
 * A user account with profile, social links and notification settings, plus a bitmap and a
 * selection flag. equals and hashCode use user_id. compareTo sorts users by username, ignoring
 * case.
 */
package com.mivoro.api.models;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

public class User extends ServerResponse implements java.lang.Comparable<User> {

	public String user_id;
	public String username;
	public String user_token;
	public String display_name;
	public String first_name;
	public String middle_name;
	public String last_name;
	public String email;
	public String photo_url;
	public String phone_number;
	public String old_password;
	public String password;
	public String created;
	public String modified;
	public String twitter_id;
	public String twitter_username;
	public String facebook_id;
	public String facebook_token;
	public String facebook_email;
	public String kik_username;
	public String last_activity_feed_update;
	
	public Bitmap photo_bitmap;
	public boolean is_selected = false;
	
	//MY SETTINGS
	public String mivoro_accept_from;
	public String notify_add_contact;
	public String notify_mivoro_receive;
	public String notify_receive_comment;
	public String notify_friend_joins_mivoro;
	public String notify_weekly_reminders;
	public String available_to_new_users;
	public String push_notification_enabled;
	public String can_send_mivoro;
	public String can_broadcast;
	public String last_login;
	public String is_verified;
	public String is_active;
	
	public boolean is_contact;

	@Override
	public boolean equals(Object o) {
		if (o instanceof User) {
			User anotherUser = (User) o;
			return (anotherUser.user_id.equals(user_id));
		}
		return false;
	}

	@Override
	public int hashCode() {
		return user_id == null ? 0 : user_id.hashCode();
	}

	/**
	 * The lint suppression covers toLowerCase() using the default locale.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public int compareTo(User another) {
		// A null username on this user sorts it first. Otherwise both names are lowercased, so
		// "bob" and "Alice" compare as "bob" against "alice", putting Alice first.
		if (username == null) {
			return -1;
		} else if (another.username == null) {
			return 1;
		} else {
			return username.toLowerCase().compareTo(
					another.username.toLowerCase());
		}
	}
}
