// Stand-in for the iTunes Search API (search, lookup) and the SoundCloud API v1 (tracks), for running the
// app here: both answer from the small catalogue below by matching the search words, in the JSON shape of
// the real services. It also serves the catalogue's cover art (solid colour PNGs) and previews (short tones).
package com.mivoro.stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class SongStandIn {
	public static final int SOUNDCLOUD = 1, ITUNES = 4;

	/** A catalogue track; source is SOUNDCLOUD or ITUNES (the app's mivoro_media_source_id). */
	public static class Track {
		public final long id;
		public final int source;
		public final String title, artist, album, genre, colour;
		public final boolean streamable;

		Track(long id, int source, String title, String artist, String album, String genre, String colour, boolean streamable) {
			this.id = id;
			this.source = source;
			this.title = title;
			this.artist = artist;
			this.album = album;
			this.genre = genre;
			this.colour = colour;
			this.streamable = streamable;
		}

		boolean matches(String term) {
			String text = (title + " " + artist + " " + (album == null ? "" : album) + " " + genre).toLowerCase(Locale.US);
			for (String word : term.toLowerCase(Locale.US).trim().split("\\s+"))
				if (!text.contains(word))
					return false;
			return true;
		}
	}

	public static final List<Track> CATALOGUE = Arrays.asList(
			new Track(1001, ITUNES, "Morning Light", "The Harbor Lines", "Tidewater", "Pop", "f2b134", true),
			new Track(1002, ITUNES, "Paper Planes Home", "June Avenue", "Small Hours", "Indie", "4f9dde", true),
			new Track(1003, ITUNES, "Golden Hour Drive", "The Harbor Lines", "Tidewater", "Pop", "e07a3f", true),
			new Track(1004, ITUNES, "Heartbeat Radio", "Nova Reyes", "Signals", "Dance", "c2407a", true),
			new Track(1005, ITUNES, "Dance Until Sunrise", "Nova Reyes", "Signals", "Dance", "8a4fd1", true),
			new Track(1006, ITUNES, "Happy Birthday Groove", "Party Crew", "Celebrate", "Party", "3fb56b", true),
			new Track(1007, ITUNES, "Slow Love Song", "Ella Marsh", "Quiet Rooms", "Soul", "d1495b", true),
			new Track(2001, SOUNDCLOUD, "Sunny Side Up", "beatsbyjo", null, "Funk", "f5d142", true),
			new Track(2002, SOUNDCLOUD, "Love in Blue", "ellamarsh", null, "Soul", "3a6fd8", true),
			new Track(2003, SOUNDCLOUD, "Night Market", "djkoi", null, "Electronic", "2b2d42", true),
			new Track(2004, SOUNDCLOUD, "Birthday Bounce", "djkoi", null, "Party", "ef8354", true),
			new Track(2005, SOUNDCLOUD, "Rainy Day Lo-fi", "lofi_lena", null, "Lo-fi", "7a9e9f", true));

	public static Track track(String id) {
		for (Track t : CATALOGUE)
			if (String.valueOf(t.id).equals(id))
				return t;
		return null;
	}

	static void handle(StandInServers.Req r) throws IOException {
		String[] seg = r.path.split("/");
		if (seg[0].equals("art")) {
			art(r, seg.length > 1 ? seg[1] : "888888", r.path);
		} else if (seg[0].equals("media") || r.path.matches("soundcloud/tracks/\\d+/stream")) {
			// Both previews and SoundCloud streams come back here as a two second WAV tone with
			// status 200, without checking client_id; SoundCloud instead requires a client_id and
			// redirects /stream to an MP3 file, and iTunes previews are longer compressed audio
			// clips.
			StandInServers.send(r.ex, 200, "audio/wav", tone(seg[seg.length - 1].replaceAll("\\D", "")));
		} else if (r.path.equals("itunes/search")) {
			List<Object> results = new ArrayList<Object>();
			String term = r.query.get("term");
			// Only term and limit are read, so country, media, entity and the other iTunes search
			// parameters are ignored, and every word of the term must appear somewhere in the
			// track's text. The iTunes Search API honours those parameters and matches more
			// loosely.
			int limit = intParam(r.query.get("limit"), 50);
			for (Track t : CATALOGUE)
				if (t.source == ITUNES && term != null && t.matches(term) && results.size() < limit)
					results.add(itunesJson(t, r.base));
			r.json(ApiStandIn.o("resultCount", results.size(), "results", results));
		} else if (r.path.equals("itunes/lookup")) {
			List<Object> results = new ArrayList<Object>();
			for (String id : String.valueOf(r.query.get("id")).split(","))
				if (track(id) != null && track(id).source == ITUNES)
					results.add(itunesJson(track(id), r.base));
			r.json(ApiStandIn.o("resultCount", results.size(), "results", results));
		} else if (seg[0].equals("itunes") || r.path.startsWith("soundcloud/listen/")) {
			Track t = track(seg[seg.length - 1]);
			r.html(t == null ? 404 : 200, StandInServers.html(t == null ? "Not found" : t.title, t == null ? "" : "<p>" + StandInServers.esc(t.artist) + "</p>"));
		} else if (r.query.get("client_id") == null || r.query.get("client_id").isEmpty()) {
			StandInServers.send(r.ex, 401, "application/json", "{\"errors\":[{\"error_message\":\"401 - Unauthorized\"}]}".getBytes("UTF-8"));
		} else if (r.path.equals("soundcloud/tracks")) {
			List<Object> tracks = new ArrayList<Object>();
			String q = r.query.get("q");
			// Only q and limit are read; SoundCloud's offset and its filters, such as genres and
			// tags, are ignored here.
			int limit = intParam(r.query.get("limit"), 50);
			for (Track t : CATALOGUE)
				if (t.source == SOUNDCLOUD && q != null && t.matches(q) && tracks.size() < limit)
					tracks.add(soundcloudJson(t, r.base));
			r.json(tracks);
		} else if (r.path.matches("soundcloud/tracks/\\d+") && track(seg[2]) != null && track(seg[2]).source == SOUNDCLOUD) {
			r.json(soundcloudJson(track(seg[2]), r.base));
		} else {
			StandInServers.send(r.ex, 404, "application/json", "{\"errors\":[{\"error_message\":\"404 - Not Found\"}]}".getBytes("UTF-8"));
		}
	}

	static String artUrl(String base, String colour, String name) {
		return base + "art/" + colour + "/" + name;
	}

	static String previewUrl(String base, Track t) {
		return t.source == ITUNES ? base + "media/" + t.id + ".wav" : base + "soundcloud/tracks/" + t.id + "/stream";
	}

	static String pageUrl(String base, Track t) {
		return t.source == ITUNES ? base + "itunes/track/" + t.id : base + "soundcloud/listen/" + t.id;
	}

	private static Map<String, Object> itunesJson(Track t, String base) {
		long artistId = 500000 + Math.abs(t.artist.hashCode() % 100000), collectionId = 600000 + Math.abs(t.album.hashCode() % 100000);
		// Prices, release date, track time, track count and country are the same for every track
		// in this stub. The iTunes Search API reports each track's own values, and its artist and
		// collection ids are catalogue ids rather than numbers derived from name hashes.
		return ApiStandIn.o("wrapperType", "track", "kind", "song", "artistId", artistId, "collectionId", collectionId, "trackId", t.id,
				"artistName", t.artist, "collectionName", t.album, "trackName", t.title, "collectionCensoredName", t.album,
				"trackCensoredName", t.title, "artistViewUrl", base + "itunes/artist/" + artistId,
				"collectionViewUrl", base + "itunes/album/" + collectionId, "trackViewUrl", pageUrl(base, t),
				"previewUrl", previewUrl(base, t), "artworkUrl30", artUrl(base, t.colour, "30x30bb.png"),
				"artworkUrl60", artUrl(base, t.colour, "60x60bb.png"), "artworkUrl100", artUrl(base, t.colour, "100x100bb.png"),
				"collectionPrice", 9.99, "trackPrice", 1.29, "releaseDate", "2013-05-01T07:00:00Z", "collectionExplicitness", "notExplicit",
				"trackExplicitness", "notExplicit", "discCount", 1, "discNumber", 1, "trackCount", 10, "trackNumber", t.id % 10,
				"trackTimeMillis", 200000, "country", "USA", "currency", "USD", "primaryGenreName", t.genre);
	}

	private static Map<String, Object> soundcloudJson(Track t, String base) {
		String permalink = t.title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
		long userId = 800000 + Math.abs(t.artist.hashCode() % 100000);
		Map<String, Object> user = ApiStandIn.o("id", userId, "kind", "user", "permalink", t.artist, "username", t.artist,
				"uri", base + "soundcloud/users/" + userId, "permalink_url", base + "soundcloud/listen/user-" + userId,
				"avatar_url", artUrl(base, t.colour, "large.png"));
		return ApiStandIn.o("kind", "track", "id", t.id, "created_at", "2013/05/01 10:00:00 +0000", "user_id", userId,
				"duration", 200000, "commentable", true, "state", "finished", "sharing", "public", "tag_list", t.genre,
				"permalink", permalink, "streamable", t.streamable, "embeddable_by", "all", "downloadable", false, "genre", t.genre,
				"title", t.title, "description", "", "track_type", "original", "license", "all-rights-reserved",
				"uri", base + "soundcloud/tracks/" + t.id, "user", user, "permalink_url", pageUrl(base, t),
				"artwork_url", artUrl(base, t.colour, "large.png"), "waveform_url", artUrl(base, "cccccc", "wave.png"),
				"stream_url", t.streamable ? previewUrl(base, t) : null, "playback_count", 100 + t.id % 97,
				"download_count", 0, "favoritings_count", 10 + t.id % 13, "comment_count", t.id % 7);
	}

	/** A solid PNG in the colour of the path; its size comes from the name (100x100bb, t500x500, large = 100). */
	static void art(StandInServers.Req r, String colour, String name) throws IOException {
		Matcher m = Pattern.compile("(\\d+)x(\\d+)").matcher(name.substring(name.lastIndexOf('/') + 1));
		int size = m.find() ? Math.max(1, Math.min(600, Integer.parseInt(m.group(1)))) : 100;
		StandInServers.send(r.ex, 200, "image/png", png(colour.matches("[0-9a-fA-F]{6}") ? Integer.parseInt(colour, 16) : 0x888888, size));
	}

	static byte[] png(int rgb, int size) throws IOException {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Two seconds of a tone (8 kHz, 8 bit mono WAV), its pitch chosen by the track id. */
	static byte[] tone(String id) {
		int rate = 8000, n = rate * 2;
		double hz = 220 + (id.isEmpty() ? 0 : Long.parseLong(id) % 12) * 40;
		byte[] wav = new byte[44 + n];
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
		for (int i = 0; i < n; i++)
			b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * hz * i / rate)));
		return wav;
	}

	private static int intParam(String s, int fallback) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return fallback;
		}
	}
}
