/*
 * Flat record of one result: artwork and view links, artist, collection and track names,
 * explicitness, prices with currency and country, disc and track numbers, numeric ids and track
 * length in milliseconds.
 */
package com.mivoro.api.models.itunes;

public class SearchReturn {
	public String artworkUrl60;
	public String artworkUrl100;
	public String artworkUrl30;
	public String artistViewUrl;
	public String artistName;
	public String kind;
	public String wrapperType;
	public String releaseDate;
	public String collectionViewUrl;
	public String collectionName;
	public String collectionCensoredName;
	public String trackViewUrl;
	public String trackName;
	public String trackCensoredName;
	public String previewUrl;
	public String primaryGenreName;
	public String collectionExplicitness;
	public String trackExplicitness;
	public String currency;
	public String country;
	public int trackNumber;
	/**
	 * Prices are floats, so amounts such as 1.29 may not be held as exact decimal values.
	 */
	public float collectionPrice;
	public float trackPrice;
	public int trackCount;
	public int discCount;
	public int discNumber;
	public long artistId;
	public long collectionId;
	public long trackId;
	public long trackTimeMillis;
	public long mivoro_media_source;
}
