/*
 * Describes a song-suggestion category together with its songs, parcelled by hand in a fixed field
 * order with the songs written last as a typed list of Song. equals and hashCode use
 * song_suggestion_category_id only. compareTo orders categories by display_order read as an
 * integer.
 */
package com.mivoro.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Category implements android.os.Parcelable, Comparable<Category>{
	public String song_suggestion_category_id;
	public String name;
	public String display_order;
	public String photo_url;
	public String photo_url_nobar_lowres;
	public ArrayList<Song> songs;	
	
	/**
	 * Empty constructor
	 */
	public Category(){
		
	}

	/**
	 * Constructor that takes a Parcel and gives you an object populated with it's values
	 * @param in
	 */
	public Category(Parcel in) {
		// The list must exist before readTypedList, which fills the list it is given; the songs
		// are read last because writeToParcel writes them last.
		songs = new ArrayList<Song>();
		song_suggestion_category_id = in.readString();
		name = in.readString();
		display_order = in.readString();
		photo_url = in.readString();
		photo_url_nobar_lowres = in.readString();
		
		in.readTypedList(songs, Song.CREATOR);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(song_suggestion_category_id);
		dest.writeString(name);
		dest.writeString(display_order);	
		dest.writeString(photo_url);		
		dest.writeString(photo_url_nobar_lowres);
		dest.writeTypedList(songs);
	}
	
	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Override
    public boolean equals(Object o) {
    	if (o instanceof Category){
    		Category anotherCategory = (Category)o;
    		return (anotherCategory.song_suggestion_category_id.equals(song_suggestion_category_id));
    	}
    	return false;
    }

    @Override
    public int hashCode() {
    	return song_suggestion_category_id == null ? 0 : song_suggestion_category_id.hashCode();
    }

	@Override
	public int compareTo(Category another) {
		// display_order is a string, so both sides are parsed first: "2" against "10" compares 2 <
		// 10 and gives -1, where string order would put "10" first. If either value is null or not
		// a number, the exception is swallowed and the two count as equal.
		try {
			int anotherDisplay = Integer.parseInt(another.display_order);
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
