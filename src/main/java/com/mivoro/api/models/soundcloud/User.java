/*
 * Carries a SoundCloud uploader between components as a Parcel; writeToParcel and User(Parcel)
 * handle its seven fields in one fixed order.
 */
package com.mivoro.api.models.soundcloud;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The uploader embedded in a SoundCloud track ("user" of the track JSON). Parcelable because
 * Song parcels it with writeParcelable.
 */
public class User implements Parcelable {
	/**
	 * Written with writeLong, so the full 64-bit id is kept.
	 */
	public long id;
	public String kind;
	public String permalink;
	/**
	 * The uploader's display name, which API_SoundCloud copies into artistName.
	 */
	public String username;
	public String uri;
	public String permalink_url;
	public String avatar_url;

	/**
	 * No-arg constructor for building an instance without a Parcel.
	 */
	public User() {}

	/**
	 * 0 because the flattened form carries no file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Every write here must match the read at the same position in User(Parcel).
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(kind);
		dest.writeString(permalink);
		dest.writeString(username);
		dest.writeString(uri);
		dest.writeString(permalink_url);
		dest.writeString(avatar_url);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};

	/**
	 * Declared after CREATOR but used by it. It reads one long and six strings in the exact order
	 * writeToParcel writes them.
	 */
	public User(Parcel in) {
		id = in.readLong();
		kind = in.readString();
		permalink = in.readString();
		username = in.readString();
		uri = in.readString();
		permalink_url = in.readString();
		avatar_url = in.readString();
	}
}
