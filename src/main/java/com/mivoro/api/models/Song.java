/*
 * A suggested song within a Category, parcelled by hand; writeToParcel and the Parcel constructor
 * handle the fields in one shared order.
 */
package com.mivoro.api.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Song implements android.os.Parcelable {
	public String title;
	public String artist;
	public String album;
	public String photo_url;
	public int display_order;
	public int mivoro_media_source_id;
	public String media_source_media_id;
	public String itunes_track_url;
	public String itunes_preview_url;
	public String created;
	public String modified;
	public String soundcloud_track_url;
	public String soundcloud_stream_url;
	/**
	 * Local play state that is parcelled as 1 or 0, so it survives being passed between
	 * components.
	 */
	public boolean isPlaying = false;

	/**
	 * Empty constructor
	 */
	public Song() {

	}

	/**
	 * Constructor that takes a Parcel and gives you an object populated with
	 * it's values
	 * 
	 * @param in
	 */
	public Song(Parcel in) {
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		photo_url = in.readString();
		display_order = in.readInt();
		mivoro_media_source_id = in.readInt();
		media_source_media_id = in.readString();
		itunes_track_url = in.readString();
		itunes_preview_url = in.readString();
		created = in.readString();
		modified = in.readString();
		// In both methods isPlaying sits between modified and the SoundCloud URLs, and the stream
		// URL comes before the track URL. This shared order is what must be kept, not the field
		// declarations, which list track first.
		isPlaying = (in.readInt() == 1);		
		soundcloud_stream_url = in.readString();
		soundcloud_track_url = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(photo_url);
		dest.writeInt(display_order);
		dest.writeInt(mivoro_media_source_id);
		dest.writeString(media_source_media_id);
		dest.writeString(itunes_track_url);
		dest.writeString(itunes_preview_url);
		dest.writeString(created);
		dest.writeString(modified);
		dest.writeInt(isPlaying ? 1 : 0);		
		dest.writeString(soundcloud_stream_url);
		dest.writeString(soundcloud_track_url);
	}

	public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
		public Song createFromParcel(Parcel in) {
			return new Song(in);
		}

		public Song[] newArray(int size) {
			return new Song[size];
		}
	};
}
