/*
 * A visual theme for a mivoro, parcelled by hand as nine strings in declaration order, and
 * sortable by display_order.
 */
package com.mivoro.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Theme implements android.os.Parcelable, Comparable<Theme> {
	public String mivoro_theme_id;
	public String name;
	public String icon_url;
	public String animation_url;
	public String animation_image_url;
	public String is_active;
	public String display_order;
	public String created;
	public String modified;
	
	/**
	 * Empty constructor
	 */
	public Theme() {

	}

	/**
	 * Constructor that takes a Parcel and gives you an object populated with it's values
	 * @param in
	 */
	public Theme(Parcel in) {
		mivoro_theme_id = in.readString();
		name = in.readString();
		icon_url = in.readString();
		animation_url = in.readString();
		animation_image_url = in.readString();
		is_active = in.readString();
		display_order = in.readString();
		created = in.readString();
		modified = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each string is written in the order the constructor reads it; a null string is written
		// as null and read back as null.
		dest.writeString(mivoro_theme_id);
		dest.writeString(name);
		dest.writeString(icon_url);
		dest.writeString(animation_url);
		dest.writeString(animation_image_url);
		dest.writeString(is_active);
		dest.writeString(display_order);
		dest.writeString(created);
		dest.writeString(modified);	
	}

	public static final Parcelable.Creator<Theme> CREATOR = new Parcelable.Creator<Theme>() {
		public Theme createFromParcel(Parcel in) {
			return new Theme(in);
		}

		public Theme[] newArray(int size) {
			return new Theme[size];
		}
	};

	/**
	 * display_order is parsed as an integer on both sides, so "3" sorts before "12". If either
	 * value is null or not a number, the exception is swallowed and 0 is returned, so the two
	 * themes count as equal.
	 */
	@Override
	public int compareTo(Theme another) {
		int anotherDisplay;
		try {
			anotherDisplay = Integer.parseInt(another.display_order);
		
		int currentDisplay = Integer.parseInt(display_order);

		if (currentDisplay < anotherDisplay) {
			return -1;
		} else if (currentDisplay > anotherDisplay) {
			return 1;
		}			
	} catch (Exception e) {
		
	}
	return 0;
	}
	
}
