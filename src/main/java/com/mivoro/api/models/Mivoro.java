/*
 * Represents a mivoro as received from the server: a message tied to a media item, with its theme,
 * recipients and attachments. It is also passed between Android components as a Parcel, and
 * CREATOR rebuilds it through the Parcel constructor. writeToParcel writes the scalar fields
 * first, then the Theme, the is_contact flag and the two typed lists. Theme and Recipients parcel
 * themselves, so a change to their field order touches only their own pair of methods.
 */
package com.mivoro.api.models;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A mivoro with its theme, recipients and attachments. It is parcelled by hand, so the Parcel
 * constructor must read every field in the same order and type as writeToParcel.
 */
public class Mivoro extends ServerResponse implements android.os.Parcelable {

	public long mivoro_id;
	public String mivoro_url;
	public String mivoro_url_friendly;
	public long user_id;	
	public long mivoro_media_source_id;
	public String media_source_media_id;
	public String message;
	public long mivoro_theme_id;
	public String open_count;
	public String title;
	public String artist;
	public String album;
	public String photo_url;
	public String reply_to_mivoro_id;
	public String shortcode;
	public String itunes_track_id;
	public String itunes_track_url;
	public String itunes_preview_url;
	public String did_crosspost_to_facebook;
	public String did_crosspost_to_twitter;
	public String user_mivoro_shortcode;
	public String is_welcome_mivoro;
	public String is_broadcast_mivoro;
	public String created;
	public String modified;
	public String username;
	public String soundcloud_track_url;
	public String soundcloud_stream_url;
	/**
	 * Parcelled as an int, 1 for true and 0 for false.
	 */
	public boolean is_contact;
	public String user_photo_url;
	
	public Theme theme;
	public ArrayList<Recipients> recipients;
	public ArrayList<Attachment> attachments;
	/**
	 * Not written by writeToParcel, so a Mivoro rebuilt from a Parcel always has a null
	 * photoBitmap.
	 */
	public Bitmap photoBitmap;
	
	/**
	 * Empty constructor
	 */
	public Mivoro(){
		
	}

	/**
	 * Constructor that takes a Parcel and gives you an object populated with it's values
	 * @param in
	 */
	public Mivoro(Parcel in) {
		// Both lists are created first because readTypedList adds into the list it is given rather
		// than returning a new one.
		recipients = new ArrayList<Recipients>();
		attachments = new ArrayList<Attachment>();
		
		mivoro_id = in.readLong();
		mivoro_url = in.readString();
		mivoro_url_friendly = in.readString();
		user_id = in.readLong();
		mivoro_media_source_id = in.readLong();
		media_source_media_id = in.readString();
		message = in.readString();
		mivoro_theme_id = in.readLong();
		open_count = in.readString();
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		photo_url = in.readString();
		reply_to_mivoro_id = in.readString();
		shortcode = in.readString();
		itunes_track_id = in.readString();
		itunes_track_url = in.readString();
		itunes_preview_url = in.readString();
		did_crosspost_to_facebook = in.readString();
		did_crosspost_to_twitter = in.readString();
		user_mivoro_shortcode = in.readString();
		is_welcome_mivoro = in.readString();
		is_broadcast_mivoro = in.readString();
		created = in.readString();
		modified = in.readString();
		username = in.readString();
		soundcloud_track_url = in.readString();
		soundcloud_stream_url = in.readString();
		// The Theme class loader lets the Parcel find Theme's CREATOR; a theme written as null by
		// writeParcelable is read back as null.
		theme = in.readParcelable(Theme.class.getClassLoader());
		// Reads the int written for is_contact: 1 gives true, and any other value gives false.
		is_contact = (in.readInt() == 1)? true : false;
		in.readTypedList(recipients, Recipients.CREATOR);
		in.readTypedList(attachments, Attachment.CREATOR);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null lists are replaced by empty ones before writing, which also leaves this object's
		// list fields non-null afterwards.
		if (recipients == null){
			recipients = new ArrayList<Recipients>();
		}
		if (attachments == null){
			attachments = new ArrayList<Attachment>();
		}
		dest.writeLong(mivoro_id);
		dest.writeString (mivoro_url);
		dest.writeString (mivoro_url_friendly);
		dest.writeLong(user_id);
		dest.writeLong(mivoro_media_source_id);
		dest.writeString(media_source_media_id);
		dest.writeString(message);
		dest.writeLong(mivoro_theme_id);
		dest.writeString(open_count);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(photo_url);
		dest.writeString (reply_to_mivoro_id);
		dest.writeString(shortcode);
		dest.writeString(itunes_track_id);
		dest.writeString (itunes_track_url);
		dest.writeString(itunes_preview_url);
		dest.writeString(did_crosspost_to_facebook);
		dest.writeString (did_crosspost_to_twitter);
		dest.writeString (user_mivoro_shortcode);
		dest.writeString (is_welcome_mivoro);
		dest.writeString (is_broadcast_mivoro);
		dest.writeString (created);
		dest.writeString (modified);
		dest.writeString (username);
		dest.writeString (soundcloud_track_url);
		dest.writeString (soundcloud_stream_url);
		// theme is written together with its class name so that the matching readParcelable can
		// rebuild it; it must stay between soundcloud_stream_url and is_contact to line up with
		// the constructor.
		dest.writeParcelable(theme, flags);
		dest.writeInt(is_contact ? 1 : 0);
		dest.writeTypedList(recipients);
		dest.writeTypedList(attachments);	
	}
	
	public static final Parcelable.Creator<Mivoro> CREATOR = new Parcelable.Creator<Mivoro>() {
        public Mivoro createFromParcel(Parcel in) {
            return new Mivoro(in);
        }

        public Mivoro[] newArray(int size) {
            return new Mivoro[size];
        }
    };
}
