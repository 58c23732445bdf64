/*
 * Parcelable value holding an id and three int values, passed between Android components by
 * writing them to and reading them from a Parcel in a fixed order.
 */
package com.dorsaza.mivoro.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class FindFriendCategory implements Parcelable {

	private long id;
	private int title;
	private int imageResource;
	private int backgroundResource;

	public FindFriendCategory(long id, int title, int image, int background) {
		this.id = id;
		this.title = title;
		this.imageResource = image;
		this.backgroundResource = background;
	}
	
	/**
	 * Reads fields in the exact order writeToParcel writes them: the long id, then the title,
	 * image and background ints. Reordering either side corrupts every value.
	 */
	public FindFriendCategory(Parcel in) {
		id = in.readLong();
		title = in.readInt();
		imageResource = in.readInt();
		backgroundResource = in.readInt();
	}

	public int getTitle() {
		return title;
	}

	public int getImageResource() {
		return imageResource;
	}
	
	public int getBackgroundResource() {
		return backgroundResource;
	}
	
	public long getID() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeInt(title);
		dest.writeInt(imageResource);
		dest.writeInt(backgroundResource);
	}
	
	/**
	 * Android uses CREATOR to rebuild single instances and arrays when unparceling.
	 */
	public static final Parcelable.Creator<FindFriendCategory> CREATOR = new Parcelable.Creator<FindFriendCategory>() {
		public FindFriendCategory createFromParcel(Parcel in) {
			return new FindFriendCategory(in);
		}

		public FindFriendCategory[] newArray(int size) {
			return new FindFriendCategory[size];
		}
	};
}
