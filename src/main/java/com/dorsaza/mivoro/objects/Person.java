package com.dorsaza.mivoro.objects;

import com.mivoro.api.models.User;

public class Person extends User implements Comparable<User>{
	public String imageURL;
	public int resourceDrawable;
	public boolean isContact;
	public boolean isChosen;
	
	/**
	 * Checks equality of input and current user object
	 * If input object is not instance of Person object returns false, otherwise checks the values of username and user_id
	 * If user_id is neither -99 nor -98 and the usernames match ignoring case returns true, false otherwise
	 */
	@Override
	public boolean equals(Object o) {
		// Only the usernames and the argument's user_id are null-checked. Apart from excluding ids -99
		// and -98, user_id takes no part in the match; the username alone decides it.
		if(o instanceof Person && ((Person) o).user_id != null && ((Person) o).username != null && !((Person) o).user_id.equals("-99") && !((Person) o).user_id.equals("-98") && this.username != null && ((Person) o).username.toLowerCase().equals(this.username.toLowerCase())) {
			return true;
		}
		return false;
	}

	@Override
	/**
	 * Returns string representation of Person user object
	 */
	public String toString() {
		return username;
	}
}
