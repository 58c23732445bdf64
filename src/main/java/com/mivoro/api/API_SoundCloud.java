/*
 * Queries the SoundCloud track API and turns its answers into the app's models. Both public
 * methods build a URL on chooseDomain, fetch it with get and let Gson parse the text.
 * searchSoundCloud also converts each Song into a SearchReturn, so the result has the same shape
 * as an iTunes search. Any exception, whether from encoding, the network or malformed JSON, is
 * caught in the public method and becomes null.
 */
package com.mivoro.api;

import com.google.gson.Gson;
import com.mivoro.api.models.itunes.SearchResponse;
import com.mivoro.api.models.itunes.SearchReturn;
import com.mivoro.api.models.soundcloud.Song;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Static client for the SoundCloud API (v1, tracks by client id). Like MivoroAPI, every method
 * does blocking network I/O and must not run on the main thread. Each method returns the parsed
 * response, or null when the request or the parsing failed.
 */
public class API_SoundCloud {
	/**
	 * Ends in a slash because the paths are appended directly after it.
	 */
	private static final String SOUNDCLOUD_URL = "https://api.soundcloud.com/";
	private static final String API_TRACKS = "tracks";

	/**
	 * Source id the app gives SoundCloud songs (mivoro_media_source_id; iTunes is 4).
	 */
	public static final int MEDIA_SOURCE_SOUNDCLOUD = 1;

	private static final Gson gson = new Gson();

	/**
	 * Searches tracks and hands them back in the shape of an iTunes search, so the song lists
	 * can show both sources: trackName = title, trackId = id, artistName = the uploader's
	 * username (never null, or MivoroAPI's photo and video uploads drop their parts),
	 * artworkUrl100 = artwork_url, previewUrl = stream_url, trackViewUrl = permalink_url.
	 * resultCount is the number of tracks.
	 */
	public static SearchResponse searchSoundCloud(String query, String clientId, int limit) {
		try {
			// query and clientId are URL-encoded, so a space becomes + and an ampersand cannot
			// split the parameters. A null query makes encode throw, which is caught below and
			// returned as null.
			String json = get(chooseDomain() + API_TRACKS + "?q=" + URLEncoder.encode(query, "UTF-8") + "&limit=" + limit
					+ "&client_id=" + URLEncoder.encode(clientId, "UTF-8"));
			if (json == null)
				return null;

			// Parsed as a bare JSON array of tracks. An empty array gives a response with no
			// results and resultCount 0, not null.
			Song[] songs = gson.fromJson(json, Song[].class);

			SearchResponse result = new SearchResponse();
			result.results = new ArrayList<SearchReturn>();
			for (Song song : songs) {
				SearchReturn entry = new SearchReturn();
				entry.trackName = song.title;
				entry.trackId = song.id;
				entry.artistName = song.user != null && song.user.username != null ? song.user.username : "";
				entry.artworkUrl100 = song.artwork_url;
				entry.previewUrl = song.stream_url;
				entry.trackViewUrl = song.permalink_url;
				entry.primaryGenreName = song.genre;
				entry.trackTimeMillis = song.duration;
				entry.kind = "song";
				entry.wrapperType = "track";
				// Tags the entry so later code can tell SoundCloud songs from iTunes ones, which
				// carry 4.
				entry.mivoro_media_source = MEDIA_SOURCE_SOUNDCLOUD;
				result.results.add(entry);
			}
			// Counted after the loop, so it always equals the size of the list.
			result.resultCount = result.results.size();
			return result;
		} catch (Exception e) {
			if (MivoroAPI._DEBUG)
				e.printStackTrace();
			return null;
		}
	}

	/**
	 * Fetches one track by its SoundCloud id.
	 */
	public static Song getSoundCloudTrack(String trackId, String clientId) {
		try {
			String json = get(chooseDomain() + API_TRACKS + "/" + URLEncoder.encode(trackId, "UTF-8") + "?client_id="
					+ URLEncoder.encode(clientId, "UTF-8"));
			return json == null ? null : gson.fromJson(json, Song.class);
		} catch (Exception e) {
			if (MivoroAPI._DEBUG)
				e.printStackTrace();
			return null;
		}
	}

	/**
	 * The body of a 200 answer, or null for any other status (SoundCloud answers errors as JSON
	 * too, which must not be read as a track).
	 */
	private static String get(String url) throws Exception {
		MivoroAPI.debug("Get - Url: " + url);

		// A client of its own per request: the search screens may search at the same time.
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet httpget = new HttpGet(url);
			// Asks for a compressed body; the header check below unwraps it only when the server
			// really compressed it.
			httpget.setHeader("Accept-Encoding", "gzip");
			HttpResponse response = httpclient.execute(httpget);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			StringBuilder body = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			// Lines are joined again with '\n', so the body may gain a trailing newline, which
			// JSON parsing ignores.
			for (String line; (line = reader.readLine()) != null;)
				body.append(line).append('\n');

			return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? body.toString() : null;
		} finally {
			// Shutting the manager down in finally closes the connection whether the request
			// succeeded, returned a non-200 status or threw.
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * The system property mivoro.soundcloud.url, when set, replaces the service's address.
	 */
	private static String chooseDomain() {
		// An override must end in a slash like the default, because the paths are appended to it
		// directly.
		return System.getProperty("mivoro.soundcloud.url", SOUNDCLOUD_URL);
	}
}
