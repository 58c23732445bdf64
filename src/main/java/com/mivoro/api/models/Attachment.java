/*
 * Holds one photo or video attached to a mivoro and moves it between components as a Parcel. The
 * Parcel constructor and writeToParcel handle the five fields in the same order, and CREATOR lets
 * Android rebuild it, alone or in arrays.
 */
package com.mivoro.api.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo or video sent with a mivoro (the photo_file / video_file of the create calls). Filled
 * by Gson from the "attachments" list of a mivoro; parcelled by hand with Mivoro, so reads and
 * writes must keep the same order.
 */
public class Attachment implements Parcelable {
	public long attachment_id;
	public long mivoro_id;
	/**
	 * "photo" or "video".
	 */
	public String attachment_type;
	public String url;
	/**
	 * The strokes drawn on a photo, in the drawing_data format the create call sends.
	 */
	public String drawing_data;

	/**
	 * Empty constructor
	 */
	public Attachment() {

	}

	/**
	 * Constructor that takes a Parcel and gives you an object populated with it's values
	 * 
	 * @param in
	 */
	public Attachment(Parcel in) {
		// Reads must follow writeToParcel exactly: two longs, then three strings. A new field has
		// to be added at the same place in both.
		attachment_id = in.readLong();
		mivoro_id = in.readLong();
		attachment_type = in.readString();
		url = in.readString();
		drawing_data = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(attachment_id);
		dest.writeLong(mivoro_id);
		dest.writeString(attachment_type);
		dest.writeString(url);
		dest.writeString(drawing_data);
	}

	public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
		public Attachment createFromParcel(Parcel in) {
			return new Attachment(in);
		}

		public Attachment[] newArray(int size) {
			return new Attachment[size];
		}
	};
}
