/*
 * Holds one activity-feed entry and passes it between Android components as a Parcel.
 * writeToParcel writes the fields in a fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order. equals and hashCode use only user_activity_id, so
 * two entries with the same id match in sets and maps whatever their other fields hold.
 */
package com.mivoro.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Activity implements android.os.Parcelable {

	public String is_new_activity;
	public long user_activity_id;
	public long user_id;
	public long user_activity_type_id;
	public String message;
	public long mivoro_id;
	public String created;
	public String modified;
	public String username;
	public String photo_url;
	public String is_contact; // has record add activity actually added person to your contacts
	public Mivoro mivoro;
	
	/**
	 * Empty constructor
	 */
	public Activity(){
		
	}

	/**
	 * Constructor that takes a Parcel and gives you an object populated with it's values
	 * @param in
	 */
	public Activity(Parcel in) {
		// Reads must follow writeToParcel's order and types exactly; swapping two lines, or adding
		// a field to only one of the two methods, shifts every later value.
		is_new_activity = in.readString();
		user_activity_id = in.readLong();
		user_id = in.readLong();
		user_activity_type_id = in.readLong();		
		message = in.readString();
		mivoro_id = in.readLong();		
		created = in.readString();
		modified = in.readString();
		username = in.readString();
		photo_url = in.readString();
		is_contact = in.readString();		
		// The nested Mivoro may be null. readParcelable returns null where writeParcelable wrote
		// null.
		mivoro = in.readParcelable(Mivoro.class.getClassLoader());
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(is_new_activity);
		dest.writeLong(user_activity_id);
		dest.writeLong(user_id);
		dest.writeLong(user_activity_type_id);
		dest.writeString(message);	
		dest.writeLong(mivoro_id);
		dest.writeString(created);
		dest.writeString(modified);
		dest.writeString(username);
		dest.writeString(photo_url);
		dest.writeString(is_contact);
		// flags are passed on to the nested Mivoro, which writes its own fields in its own fixed
		// order.
		dest.writeParcelable(mivoro, flags);
	}
	
	public static final Parcelable.Creator<Activity> CREATOR = new Parcelable.Creator<Activity>() {
        public Activity createFromParcel(Parcel in) {
            return new Activity(in);
        }

        public Activity[] newArray(int size) {
            return new Activity[size];
        }
    };

    @Override
    public boolean equals(Object o) {
    	if (o instanceof Activity){
    		Activity anotherActivity = (Activity)o;
    		return (anotherActivity.user_activity_id == user_activity_id);
    	}
    	return false;
    }

    @Override
    public int hashCode() {
    	// Folds the 64-bit id into an int by XORing its high and low halves, so equal ids always
    	// give equal hashes: id 5 gives 5, and id 0x100000001 gives 1 ^ 1 = 0.
    	return (int) (user_activity_id ^ (user_activity_id >>> 32));
    }
}
