/*
 * One recipient of a mivoro, parcelled by hand inside Mivoro's recipients list. writeToParcel and
 * the Parcel constructor share one field order.
 */
package com.mivoro.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Recipients implements android.os.Parcelable {

	public Long user_id;
	public String mobile_phone_number;
	public String recipient_name;
	public Long facebook_id;
	public Long twitter_id;
	public String email;
	public String username;
	public String was_viewed;
	public String photo_url;
	public boolean is_contact;
	
	/**
	 * Empty constructor
	 */
	public Recipients(){
		
	}

	/**
	 * Constructor that takes a Parcel and gives you an object populated with it's values
	 * @param in
	 */
	public Recipients(Parcel in) {
		// readLong always yields a number, so an id written as -1 in place of null is read back as
		// -1, not null.
		user_id = in.readLong();
		mobile_phone_number = in.readString();
		recipient_name = in.readString();
		facebook_id = in.readLong();
		twitter_id = in.readLong();
		email = in.readString();
		username = in.readString();
		was_viewed = in.readString();
		photo_url = in.readString();
		is_contact = (in.readInt() == 1);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeLong cannot take null, so null ids are written as -1; for example, a recipient with
		// no facebook_id is rebuilt with facebook_id -1.
		dest.writeLong(user_id == null? -1: user_id);
		dest.writeString(mobile_phone_number);
		dest.writeString(recipient_name);
		dest.writeLong(facebook_id == null? -1: facebook_id);
		dest.writeLong(twitter_id == null? -1: twitter_id);
		dest.writeString(email);
		dest.writeString(username);
		dest.writeString(was_viewed);
		dest.writeString(photo_url);
		dest.writeInt(is_contact == true ? 1 : 0);		
	}
	
	public static final Parcelable.Creator<Recipients> CREATOR = new Parcelable.Creator<Recipients>() {
        public Recipients createFromParcel(Parcel in) {
            return new Recipients(in);
        }

        public Recipients[] newArray(int size) {
            return new Recipients[size];
        }
    };
}
