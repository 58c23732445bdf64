/*
 * Wraps one stroke's list of Point values so that a list of strokes can be parcelled.
 * writeTypedList and readTypedList carry each point through Point's own parcel code.
 */
package com.mivoro.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One stroke of a drawing: its points in drawing order. A list of these travels from the
 * drawing screen back to CreateMivoro as the "points" extra, so it is Parcelable.
 */
public class Points implements Parcelable {
	/**
	 * Stays null after the empty constructor until a caller assigns a list.
	 */
	public ArrayList<Point> points;

	/**
	 * Empty constructor
	 */
	public Points() {

	}

	/**
	 * The list is created first so readTypedList can fill it. After unparceling it is never null.
	 * 
	 * @param in
	 */
	public Points(Parcel in) {
		points = new ArrayList<Point>();
		in.readTypedList(points, Point.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(points);
	}

	public static final Parcelable.Creator<Points> CREATOR = new Parcelable.Creator<Points>() {
		public Points createFromParcel(Parcel in) {
			return new Points(in);
		}

		public Points[] newArray(int size) {
			return new Points[size];
		}
	};
}
