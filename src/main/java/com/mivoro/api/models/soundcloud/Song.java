/*
 * Holds a track's metadata as public fields and lets Android pass it between components as a
 * Parcel. writeToParcel writes each field in a fixed sequence, and the Parcel constructor, reached
 * through CREATOR, reads them back in exactly that sequence. A Parcel carries no field names, so
 * the two lists must stay in step, because a mismatch shifts every later value. Booleans travel as
 * ints, and the nested user is written as its own Parcelable.
 */
package com.mivoro.api.models.soundcloud;

import android.os.Parcel;
import android.os.Parcelable;

public class Song implements Parcelable {
	public String kind;
	public long id;
	public String created_at;
	public long user_id;
	public long duration;
	public boolean commentable;
	public String state;
	public long original_content_size;
	public String sharing;
	public String tag_list;
	public String permalink;
	public boolean streamable;
	public String embeddable_by;
	public boolean downloadable;
	public String purchase_url;
	public String label_id;
	public String purchase_title;
	public String genre;
	public String title;
	public String description;
	public String label_name;
	public String release;
	public String track_type;
	public String key_signature;
	public String isrc;
	public String video_url;
	public long bpm;
	public String release_year;
	public String release_month;
	public String release_day;
	public String original_format;
	public String license;
	public String uri;
	public User user;
	public String permalink_url;
	public String artwork_url;
	public String waveform_url;
	public String stream_url;
	public String download_url;
	public long playback_count;
	public long download_count;
	public long favoritings_count;
	public long comment_count;
	public String arrachments_uri;
	
	/**
	 * Leaves every field at its Java default of null, 0 or false; unparcelling goes through the
	 * Parcel constructor instead.
	 */
	public Song() {}
	
	/**
	 * Returns 0, declaring that the parcel holds no file descriptors or other special objects.
	 */
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes the fields in the same order the Parcel constructor reads them, so a new field must
	 * be added at the same position in both methods.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(kind);
		dest.writeLong(id);
		dest.writeString(created_at);
		dest.writeLong(user_id);
		dest.writeLong(duration);
		// Booleans are stored as the ints 1 or 0, and the reader treats only 1 as true.
		dest.writeInt(commentable?1:0);
		dest.writeString(state);
		dest.writeLong(original_content_size);
		dest.writeString(sharing);
		dest.writeString(tag_list);
		dest.writeString(permalink);
		dest.writeInt(streamable?1:0);
		dest.writeString(embeddable_by);
		
		dest.writeInt(downloadable ? 1 : 0);
		
		dest.writeString(purchase_url);
		dest.writeString(label_id);
		dest.writeString(purchase_title);
		dest.writeString(genre);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(label_name);
		dest.writeString(release);
		dest.writeString(track_type);
		dest.writeString(key_signature);
		dest.writeString(isrc);
		dest.writeString(video_url);
		dest.writeLong(bpm);
		dest.writeString(release_year);
		dest.writeString(release_month);
		dest.writeString(release_day);
		dest.writeString(original_format);
		dest.writeString(license);
		dest.writeString(uri);
		// User must be Parcelable, and flags pass through to it unchanged; a null user is written
		// as a null marker and read back as null.
		dest.writeParcelable(user, flags);
		dest.writeString(permalink_url);
		dest.writeString(artwork_url);
		dest.writeString(waveform_url);
		dest.writeString(stream_url);
		dest.writeString(download_url);
		dest.writeLong(playback_count);
		// favoritings_count is written before download_count, and the constructor reads them in
		// that same order; swapping the order on only one side would swap the two values.
		dest.writeLong(favoritings_count);
		dest.writeLong(download_count);
		dest.writeLong(comment_count);
		dest.writeString(arrachments_uri);
		
		
	}
	
	/**
	 * Android looks up this static CREATOR field to rebuild Song objects from a Parcel and to
	 * allocate arrays of them.
	 */
	public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
		public Song createFromParcel(Parcel in) {
			return new Song(in); 
		}
		
		// Returns an array of the requested size whose slots are all null.
		public Song[] newArray (int size) {
			return new Song[size];
		}
	}; 
	
	/**
	 * Reads the fields back in the order writeToParcel wrote them; a Parcel written in any other
	 * order yields shifted or garbled values.
	 */
	public Song (Parcel in) { 

		kind = in.readString();
		id = in.readLong();
		created_at = in.readString();
		user_id = in.readLong();
		duration = in.readLong();
		commentable = (in.readInt() == 1);
		state = in.readString();
		original_content_size = in.readLong();
		sharing = in.readString();
		tag_list = in.readString();
		permalink = in.readString();
		streamable = (in.readInt() == 1);
		embeddable_by = in.readString();
		downloadable = (in.readInt() == 1);
		purchase_url = in.readString();
		label_id = in.readString();
		purchase_title = in.readString();
		genre = in.readString();
		title = in.readString();
		description = in.readString();
		label_name = in.readString();
		release = in.readString();
		track_type = in.readString();
		key_signature = in.readString();
		isrc = in.readString();
		video_url = in.readString();
		bpm = in.readLong();
		release_year = in.readString();
		release_month = in.readString();
		release_day = in.readString();
		original_format = in.readString();
		license = in.readString();
		uri = in.readString();
		// Uses User's class loader so the nested Parcelable's class can be resolved while reading.
		user = in.readParcelable(User.class.getClassLoader());
		permalink_url = in.readString();
		artwork_url = in.readString();
		waveform_url = in.readString();
		stream_url = in.readString();
		download_url = in.readString();
		playback_count = in.readLong();
		favoritings_count = in.readLong();
		download_count = in.readLong();
		comment_count = in.readLong();
		arrachments_uri = in.readString();
		
	}
}
