/*
 * Queries the iTunes Search API for songs and returns them as SearchResponse objects. searchiTunes
 * and getSong only build the URL on chooseDomain and pass it to get. get fetches the answer,
 * decompresses it if needed, parses it with Gson straight from the stream, and then filters and
 * tags the results. Any exception in building the URL, fetching or parsing is caught by the public
 * method and turned into null.
 */
package com.mivoro.api;

import com.google.gson.Gson;
import com.mivoro.api.models.itunes.SearchResponse;
import com.mivoro.api.models.itunes.SearchReturn;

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
 * Static client for the iTunes Search API (no key needed). Like MivoroAPI, every method does
 * blocking network I/O and must not run on the main thread. Each method returns the parsed
 * response, or null when the request or the parsing failed.
 */
public class ITunes {
	private static final String ITUNES_URL = "https://itunes.apple.com/";
	private static final String API_SEARCH = "search";
	private static final String API_LOOKUP = "lookup";

	/**
	 * Source id the app gives iTunes songs (mivoro_media_source_id; SoundCloud is 1).
	 */
	public static final int MEDIA_SOURCE_ITUNES = 4;

	private static final Gson gson = new Gson();

	/**
	 * Searches songs by term, for example searchiTunes("happy birthday", 25).
	 */
	public static SearchResponse searchiTunes(String term, int limit) {
		try {
			// term is URL-encoded, so "happy birthday" is sent as happy+birthday; media and entity
			// limit the search to songs.
			return get(chooseDomain() + API_SEARCH + "?term=" + URLEncoder.encode(term, "UTF-8")
					+ "&media=music&entity=song&limit=" + limit);
		} catch (Exception e) {
			if (MivoroAPI._DEBUG)
				e.printStackTrace();
			return null;
		}
	}

	/**
	 * Looks up one song by its iTunes track id.
	 */
	public static SearchResponse getSong(String trackId) {
		try {
			// A lookup answers in the same wrapper as a search, so the same parsing serves both.
			return get(chooseDomain() + API_LOOKUP + "?id=" + URLEncoder.encode(trackId, "UTF-8"));
		} catch (Exception e) {
			if (MivoroAPI._DEBUG)
				e.printStackTrace();
			return null;
		}
	}

	/**
	 * Keeps only songs (a lookup can also answer artists or albums), marks each as an iTunes song
	 * and sets resultCount to what is kept, because callers size later requests by resultCount.
	 * artistName is never left null: a null artist makes the photo and video uploads of
	 * MivoroAPI drop their parts.
	 */
	private static SearchResponse get(String url) throws Exception {
		MivoroAPI.debug("Get - Url: " + url);

		// A client of its own per request: the search screens may search at the same time.
		HttpClient httpclient = new DefaultHttpClient();
		// Stays null for any non-200 status, and get then returns null.
		SearchResponse result = null;
		try {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Accept-Encoding", "gzip");
			HttpResponse response = httpclient.execute(httpget);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				result = gson.fromJson(new BufferedReader(new InputStreamReader(inputStream, "UTF-8")), SearchResponse.class);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		if (result == null)
			return null;

		ArrayList<SearchReturn> songs = new ArrayList<SearchReturn>();
		// A response without a results list still comes back, with an empty list and resultCount
		// 0.
		if (result.results != null) {
			for (SearchReturn song : result.results) {
				// Entries without a trackName are dropped. Example: an answer of one artist and
				// two songs keeps the two songs and sets resultCount to 2.
				if (song.trackName != null) {
					song.mivoro_media_source = MEDIA_SOURCE_ITUNES;
					if (song.artistName == null)
						song.artistName = "";
					songs.add(song);
				}
			}
		}
		result.results = songs;
		result.resultCount = songs.size();
		return result;
	}

	/**
	 * The system property mivoro.itunes.url, when set, replaces the service's address.
	 */
	private static String chooseDomain() {
		// Read on every call, so a property set while the app runs takes effect on the next
		// request.
		return System.getProperty("mivoro.itunes.url", ITUNES_URL);
	}
}
