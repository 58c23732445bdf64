/*
 * One drawn point passed between screens as a Parcel, written and read as x, y and colour through
 * CREATOR.
 */
package com.mivoro.api.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One point of a drawn stroke. x and y are in the drawing's own 0..TARGET_SIDE_LENGTH space (see
 * DrawOnMe), not in screen pixels. colour is six hex digits without '#', e.g. "FF8800".
 */
public class Point implements Parcelable {
	public float x;
	public float y;
	/**
	 * A null colour survives the parcel round trip, since writeString and readString both carry
	 * null.
	 */
	public String colour;

	/**
	 * Empty constructor
	 */
	public Point() {

	}

	/**
	 * Reads x, y and colour in the order writeToParcel writes them.
	 * 
	 * @param in
	 */
	public Point(Parcel in) {
		x = in.readFloat();
		y = in.readFloat();
		colour = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the read order of Point(Parcel); changing one without the other shifts
		// every later value.
		dest.writeFloat(x);
		dest.writeFloat(y);
		dest.writeString(colour);
	}

	public static final Parcelable.Creator<Point> CREATOR = new Parcelable.Creator<Point>() {
		public Point createFromParcel(Parcel in) {
			return new Point(in);
		}

		public Point[] newArray(int size) {
			return new Point[size];
		}
	};
}
