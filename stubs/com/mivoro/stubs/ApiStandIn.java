// Stand-in for the app's own REST API (the "api/" requests of com.mivoro.api.MivoroAPI), for running the app
// here. It keeps everything in memory (users, tokens, contacts, invites, themes, song suggestions, mivoros with
// their uploads, comments, activity feeds, stats), starts from a small seed and answers the JSON MivoroAPI parses:
// always an object with success and, on failure, numeric error codes (1000-1999 carry the text shown to the user,
// 2001 = unknown user_token, 2002 = not found). It also serves uploaded files, mivoro pages and invite pages.
package com.mivoro.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStandIn {
	/** The SALT MivoroAPI appends to Facebook and Twitter ids before hashing them for log in. */
	static final String SALT = "SALT_PLACEHOLDER";
	static final String SEED_PASSWORD = "password1";
	static final String[] YN_FIELDS = { "available_to_new_users", "notify_mivoro_receive", "notify_add_contact",
			"notify_receive_comment", "notify_friend_joins_mivoro", "notify_weekly_reminders" };
	static final String[] MIVORO_FIELDS = { "mivoro_media_source_id", "media_source_media_id", "title", "artist", "album",
			"photo_url", "itunes_track_url", "itunes_preview_url", "soundcloud_stream_url", "soundcloud_track_url",
			"reply_to_mivoro_id", "mivoro_theme_id", "message", "did_crosspost_to_facebook", "did_crosspost_to_twitter" };
	static Store store;
	private static final Map<String, String[]> fails = new HashMap<String, String[]>();
	/** The base URL of the request being answered (all API work happens under the class lock). */
	private static String base = "";

	static {
		reset();
	}

	public static class UserRec {
		public long id;
		/** The profile strings as the app's User model names them (username, email, photo_url, twitter_id, ...). */
		public final Map<String, String> p = new LinkedHashMap<String, String>();
		public String passwordHash, facebookToken, twitterToken, twitterSecret;
		public boolean active = true;
		public final Set<Long> contacts = new LinkedHashSet<Long>();

		public String username() {
			return p.get("username");
		}
	}

	public static class RecipientRec {
		public Long userId;
		public String phone, name, email;
		public boolean viewed;
	}

	public static class AttachmentRec {
		public long id;
		public String type, file, drawingData;
	}

	public static class MivoroRec {
		public long id, sender;
		public String shortcode, created;
		/** The song and text fields as posted (title, artist, mivoro_theme_id, message, ...). */
		public final Map<String, String> f = new LinkedHashMap<String, String>();
		public final List<RecipientRec> recipients = new ArrayList<RecipientRec>();
		public final List<AttachmentRec> attachments = new ArrayList<AttachmentRec>();
		public int openCount;
		public boolean broadcast, welcome;
	}

	/** One row of a user's activity feed; type: 1 received, 2 sent, 3 added you, 4 reply, 5 comment, 6 friend joined, 7 welcome, 8 viewed. */
	public static class ActivityRec {
		public long id, owner, type, other, mivoro;
		public String message, created;
		public boolean isNew, deleted;
	}

	public static class CommentRec {
		public long id, mivoro, user;
		public String body, created;
		public Long replyMivoro;
	}

	public static class Store {
		public final Map<Long, UserRec> users = new LinkedHashMap<Long, UserRec>();
		public final Map<String, Long> tokens = new HashMap<String, Long>();
		public final Map<Long, MivoroRec> mivoros = new LinkedHashMap<Long, MivoroRec>();
		public final List<ActivityRec> activities = new ArrayList<ActivityRec>();
		public final List<CommentRec> comments = new ArrayList<CommentRec>();
		public final List<Map<String, String>> themes = new ArrayList<Map<String, String>>(), invites = new ArrayList<Map<String, String>>(),
				stats = new ArrayList<Map<String, String>>(), shareVideos = new ArrayList<Map<String, String>>();
		/** Song-suggestion categories: id -> name and catalogue track ids ("1", recently played, is built per user). */
		public final Map<String, List<Long>> categories = new LinkedHashMap<String, List<Long>>();
		public final Map<String, String> categoryNames = new HashMap<String, String>();
		/** Uploaded files by name (served at files/NAME). */
		public final Map<String, byte[]> files = new HashMap<String, byte[]>();
		/** The global flag search_results_filter: "all", "itunes" or "soundcloud". */
		public volatile String searchResultsFilter = "all";
		long nextId = 100;

		public UserRec user(String username) {
			synchronized (ApiStandIn.class) {
				for (UserRec u : users.values())
					if (username.equalsIgnoreCase(u.username()))
						return u;
				return null;
			}
		}

		/** Issues a fresh user_token for a user, as a log in would. */
		public String tokenFor(String username) {
			synchronized (ApiStandIn.class) {
				String token = StandInServers.randomToken(32);
				tokens.put(token, user(username).id);
				return token;
			}
		}

		/** A user's feed (not deleted), newest first. */
		public List<ActivityRec> feed(long userId) {
			synchronized (ApiStandIn.class) {
				List<ActivityRec> list = new ArrayList<ActivityRec>();
				for (ActivityRec a : activities)
					if (a.owner == userId && !a.deleted)
						list.add(0, a);
				return list;
			}
		}

		public MivoroRec lastMivoro() {
			synchronized (ApiStandIn.class) {
				MivoroRec last = null;
				for (MivoroRec m : mivoros.values())
					last = m;
				return last;
			}
		}
	}

	static class ApiError extends RuntimeException {
		final int code;

		ApiError(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	static synchronized void reset() {
		fails.clear();
		store = new Store();
		seed();
	}

	static synchronized void failNext(String methodAndPath, int code, String description) {
		fails.put(methodAndPath, new String[] { String.valueOf(code), description });
	}

	public static Map<String, Object> o(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static void handle(StandInServers.Req r) throws IOException {
		Object out;
		synchronized (ApiStandIn.class) {
			base = r.base;
			if (r.method.equals("GET") && !r.path.startsWith("api/")) {
				page(r);
				return;
			}
			try {
				String[] fail = fails.remove(r.method + " " + r.path);
				if (fail != null)
					throw new ApiError(Integer.parseInt(fail[0]), fail[1]);
				out = route(r, r.method + " " + r.path.substring(r.path.indexOf('/') + 1));
			} catch (ApiError e) {
				Map<String, Object> error = o("error_code", String.valueOf(e.code), "error_name", e.code < 2000 ? "USER_ERROR" : "REQUEST_ERROR",
						"error_description", e.getMessage());
				out = o("success", false, "errors", Arrays.asList(error));
			}
		}
		r.json(out);
	}

	private static Object route(StandInServers.Req r, String request) {
		switch (request) {
		case "POST user-login":
			return login(r);
		case "DELETE user-login":
			me(r);
			store.tokens.remove(r.p("user_token"));
			return ok();
		case "POST user":
			return "GET".equals(r.query.get("method")) ? compare(r, me(r)) : createUser(r);
		case "GET user":
			return getUsers(r, me(r));
		case "PUT user":
			return saveProfile(r, me(r));
		case "DELETE user": {
			UserRec me = me(r);
			me.active = false;
			me.p.put("is_active", "N");
			store.tokens.values().removeAll(Collections.singleton(me.id));
			return ok();
		}
		case "GET user-contact-list":
			return contacts(me(r));
		case "POST user-contact-list":
			return addContacts(r, me(r));
		case "DELETE user-contact-list":
			me(r).contacts.remove(userIds(r.p("user_id")).get(0));
			return ok();
		case "POST user-friend-invite":
			return invite(r, me(r));
		case "GET theme":
			List<Object> themes = new ArrayList<Object>();
			for (Map<String, String> t : store.themes)
				themes.add(themeJson(t));
			return ok("themes", themes);
		case "GET song-suggestion":
			return songSuggestions(optionalMe(r));
		case "GET flags":
			return ok("flags", o("success", true, "search_results_filter", store.searchResultsFilter));
		case "POST share-video":
			store.shareVideos.add(record(r, me(r)));
			return ok();
		case "POST mivoro":
			return createMivoro(r, me(r));
		case "GET mivoro": {
			UserRec me = optionalMe(r);
			return ok("rithms", Arrays.asList(mivoroJson(visibleMivoro(r.p("mivoro_id"), me), me)));
		}
		case "GET mivoro-comment": {
			UserRec me = optionalMe(r);
			MivoroRec m = visibleMivoro(r.p("mivoro_id"), me);
			List<Object> list = new ArrayList<Object>();
			for (CommentRec c : store.comments)
				if (c.mivoro == m.id)
					list.add(commentJson(c, me));
			return ok("comments", list);
		}
		case "POST mivoro-comment":
			return comment(r, me(r));
		case "GET activity-feed":
			return feed(r);
		case "DELETE activity-feed": {
			UserRec me = me(r);
			for (ActivityRec a : store.activities)
				if (String.valueOf(a.id).equals(r.p("user_activity_id")) && a.owner == me.id && !a.deleted) {
					a.deleted = true;
					return ok();
				}
			throw new ApiError(2002, "This activity was not found.");
		}
		case "POST stats":
			return stat(r, optionalMe(r));
		default:
			throw new ApiError(2002, "Unknown request: " + request);
		}
	}

	// ---------------------------------------------------------------- users

	private static Object login(StandInServers.Req r) {
		String tw = r.p("twitter_id_encoded"), fb = r.p("facebook_id_encoded");
		UserRec u = null;
		if (tw != null || fb != null) {
			String field = tw != null ? "twitter_id" : "facebook_id", hash = tw != null ? tw : fb;
			for (UserRec x : store.users.values())
				if (x.p.get(field) != null && StandInServers.sha1(x.p.get(field) + SALT).equalsIgnoreCase(hash))
					u = x;
			if (u == null)
				throw new ApiError(1009, "No Mivoro account is connected to this " + (tw != null ? "Twitter" : "Facebook") + " account. Please sign up first.");
			if (tw != null && !u.p.get("twitter_id").equals(TwitterStandIn.owner(r.p("twitter_token"), r.p("twitter_secret"))))
				throw new ApiError(1004, "We could not verify your Twitter account. Please try again.");
			if (tw != null) {
				u.twitterToken = r.p("twitter_token");
				u.twitterSecret = r.p("twitter_secret");
			} else {
				u.facebookToken = r.p("facebook_token");
			}
		} else {
			u = byLogin(String.valueOf(r.p("username")));
			if (u == null || r.p("password") == null || !u.passwordHash.equals(hash(r.p("password"))))
				throw new ApiError(1001, "The username or password you entered is incorrect.");
		}
		if (!u.active)
			throw new ApiError(1008, "This account has been deactivated.");
		u.p.put("last_login", now());
		return session(u);
	}

	private static Object createUser(StandInServers.Req r) {
		UserRec u = newUser(++store.nextId);
		String fb = blank(r.p("facebook_id")), tw = blank(r.p("twitter_id")), email = blank(r.p("email"));
		if (fb != null) {
			if (byField("facebook_id", fb) != null)
				throw new ApiError(1006, "This Facebook account is already connected to a Mivoro account. Please log in.");
			checkEmail(email, u);
			u.p.put("username", uniqueName(Objects.toString(r.p("first_name"), "") + Objects.toString(r.p("last_name"), "")));
			for (String k : new String[] { "facebook_id", "facebook_email", "first_name", "last_name", "display_name", "email" })
				u.p.put(k, r.p(k));
			u.facebookToken = r.p("facebook_token");
		} else if (tw != null) {
			if (byField("twitter_id", tw) != null)
				throw new ApiError(1006, "This Twitter account is already connected to a Mivoro account. Please log in.");
			if (!tw.equals(TwitterStandIn.owner(r.p("twitter_token"), r.p("twitter_secret"))))
				throw new ApiError(1004, "We could not verify your Twitter account. Please try again.");
			u.p.put("username", uniqueName(String.valueOf(r.p("twitter_username"))));
			u.p.put("twitter_id", tw);
			u.p.put("twitter_username", r.p("twitter_username"));
			u.twitterToken = r.p("twitter_token");
			u.twitterSecret = r.p("twitter_secret");
		} else {
			String username = blank(r.p("username")), password = blank(r.p("password"));
			if (username == null || email == null || password == null)
				throw new ApiError(1007, "Please enter a username, an e-mail address and a password.");
			checkUsername(username, u);
			checkEmail(email, u);
			u.p.put("username", username);
			u.p.put("email", email);
			u.passwordHash = hash(password);
		}
		if (r.files.get("photo_file") != null)
			u.p.put("photo_url", saveFile(r.files.get("photo_file")));
		u.p.put("push_notification_enabled", "Y".equals(r.p("push_notification_enabled")) ? "Y" : "N");
		u.p.put("last_login", now());
		store.users.put(u.id, u);
		activity(u.id, 7, 1, 0, "Welcome to Mivoro! Send your first mivoro, or say hi to Team Mivoro.", true);
		return session(u);
	}

	private static Object getUsers(StandInServers.Req r, UserRec me) {
		List<Object> list = new ArrayList<Object>();
		if (r.query.get("username") != null || r.query.get("facebook_id_list") != null || r.query.get("twitter_id_list") != null
				|| r.query.get("email_list") != null) {
			List<Object> all = findUsers(r, me);
			int offset = intOr(r.query.get("offset"), 0), limit = intOr(r.query.get("limit"), all.size());
			return ok("total_records", all.size(), "users", all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + Math.max(0, limit))));
		} else if ("true".equals(r.query.get("available_to_new_users"))) {
			List<UserRec> pool = new ArrayList<UserRec>();
			for (UserRec u : store.users.values())
				if (u.active && u.id != me.id && u.id != 1 && "Y".equals(u.p.get("available_to_new_users")) && !me.contacts.contains(u.id))
					pool.add(u);
			Collections.shuffle(pool);
			for (UserRec u : pool.subList(0, Math.min(12, pool.size())))
				list.add(publicJson(u, me));
		} else {
			list.add(selfJson(me));
		}
		return ok("total_records", list.size(), "users", list);
	}

	/** Active users other than me matching every given filter (username part, or one of the id / e-mail lists), by username. */
	private static List<Object> findUsers(StandInServers.Req r, UserRec me) {
		String name = r.p("username");
		List<UserRec> found = new ArrayList<UserRec>();
		for (UserRec u : store.users.values())
			if (u.active && u.id != me.id && (name == null || u.username().toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US)))
					&& inList(r.p("facebook_id_list"), u.p.get("facebook_id")) && inList(r.p("twitter_id_list"), u.p.get("twitter_id"))
					&& inList(r.p("email_list"), u.p.get("email")))
				found.add(u);
		Collections.sort(found, (a, b) -> a.username().compareToIgnoreCase(b.username()));
		List<Object> list = new ArrayList<Object>();
		for (UserRec u : found)
			list.add(publicJson(u, me));
		return list;
	}

	/** POST user?method=GET: the active users among an address book's e-mails or a Facebook / Twitter friends' id list. */
	private static Object compare(StandInServers.Req r, UserRec me) {
		boolean listGiven = r.p("email_list") != null || r.p("facebook_id_list") != null || r.p("twitter_id_list") != null;
		List<Object> users = listGiven ? findUsers(r, me) : new ArrayList<Object>();
		return ok("total_records", users.size(), "users", users);
	}

	private static Object saveProfile(StandInServers.Req r, UserRec me) {
		String password = r.p("password");
		if (password != null && (r.p("old_password") == null || !hash(r.p("old_password")).equals(me.passwordHash)))
			throw new ApiError(1005, "Your old password is not correct.");
		if (password != null && password.isEmpty())
			throw new ApiError(1007, "Please enter a new password.");
		if (r.p("username") != null)
			checkUsername(r.p("username"), me);
		if (r.p("email") != null)
			checkEmail(r.p("email"), me);
		String accept = r.p("mivoro_accept_from");
		if (accept != null && !accept.equalsIgnoreCase("EVERYONE") && !accept.equalsIgnoreCase("MYCONTACTS"))
			throw new ApiError(1007, "Please choose who can send you mivoros.");
		for (String k : YN_FIELDS)
			if (r.p(k) != null && !r.p(k).matches("[YN]"))
				throw new ApiError(1007, "Please use Y or N for " + k + ".");
		for (String social : new String[] { "facebook_id", "twitter_id" }) {
			UserRec other = blank(r.p(social)) == null ? null : byField(social, r.p(social));
			if (other != null && other != me)
				throw new ApiError(1006, "This " + (social.startsWith("f") ? "Facebook" : "Twitter") + " account is already connected to another Mivoro account.");
		}
		// Checked: now apply. A password change (ResetPassword) sends empty social fields; it does not unlink them.
		for (String k : new String[] { "username", "email" })
			if (r.p(k) != null)
				me.p.put(k, r.p(k));
		if (accept != null)
			me.p.put("mivoro_accept_from", accept.toUpperCase(Locale.US));
		for (String k : YN_FIELDS)
			if (r.p(k) != null)
				me.p.put(k, r.p(k));
		if (password != null)
			me.passwordHash = hash(password);
		if (r.form.containsKey("facebook_id") && (password == null || !r.p("facebook_id").isEmpty())) {
			link(me, "facebook_id", r.p("facebook_id"), "facebook_email", r.p("facebook_email"));
			me.facebookToken = blank(r.p("facebook_token"));
		}
		if (r.form.containsKey("twitter_id") && (password == null || !r.p("twitter_id").isEmpty())) {
			link(me, "twitter_id", r.p("twitter_id"), "twitter_username", r.p("twitter_username"));
			if (r.p("twitter_id").isEmpty())
				me.twitterToken = me.twitterSecret = null;
		}
		if (r.files.get("photo_file") != null)
			me.p.put("photo_url", saveFile(r.files.get("photo_file")));
		me.p.put("modified", now());
		Map<String, Object> out = selfJson(me);
		out.put("success", true);
		return out;
	}

	/** Sets (or, for "", removes) a social id and its companion field (kept when not sent). */
	private static void link(UserRec u, String idField, String id, String companionField, String companion) {
		if (id.isEmpty()) {
			u.p.remove(idField);
			u.p.remove(companionField);
		} else {
			u.p.put(idField, id);
			if (blank(companion) != null)
				u.p.put(companionField, companion);
		}
	}

	private static Object contacts(UserRec me) {
		List<Object> users = new ArrayList<Object>(), invites = new ArrayList<Object>();
		for (long id : me.contacts)
			if (store.users.get(id).active)
				users.add(publicJson(store.users.get(id), me));
		for (Map<String, String> i : store.invites)
			if (i.get("owner").equals(String.valueOf(me.id)) && i.get("facebook_id") != null)
				invites.add(o("created", i.get("created"), "modified", i.get("created"), "facebook_id", Long.parseLong(i.get("facebook_id"))));
		return ok("total_records", users.size(), "users", users, "invites", invites);
	}

	private static Object addContacts(StandInServers.Req r, UserRec me) {
		List<Long> ids = userIds(r.p("user_id"));
		for (long id : ids)
			if (id != me.id && me.contacts.add(id))
				activity(id, 3, me.id, 0, me.username() + " added you as a contact. Add " + me.username() + " back!", true);
		return ok();
	}

	/** Parses "5,7": every id must belong to an active user. */
	private static List<Long> userIds(String csv) {
		List<Long> ids = new ArrayList<Long>();
		for (String s : String.valueOf(csv).split(",")) {
			UserRec u = s.trim().matches("\\d+") ? store.users.get(Long.parseLong(s.trim())) : null;
			if (u == null || !u.active)
				throw new ApiError(2002, "User not found: " + s);
			ids.add(u.id);
		}
		return ids;
	}

	private static Object invite(StandInServers.Req r, UserRec me) {
		String code = StandInServers.randomToken(10);
		List<String> facebookIds = blank(r.p("facebook_id_list")) == null ? Arrays.asList((String) null) : Arrays.asList(r.p("facebook_id_list").split(","));
		for (String fb : facebookIds) {
			Map<String, String> i = new HashMap<String, String>();
			i.put("owner", String.valueOf(me.id));
			i.put("code", code);
			i.put("created", now());
			if (fb != null && fb.trim().matches("\\d+"))
				i.put("facebook_id", fb.trim());
			store.invites.add(i);
		}
		return ok("url", base + "invite/" + code);
	}

	// ---------------------------------------------------------------- songs

	private static Object songSuggestions(UserRec me) {
		List<Object> categories = new ArrayList<Object>();
		int order = 0;
		for (Map.Entry<String, List<Long>> c : store.categories.entrySet()) {
			List<Long> ids = c.getValue();
			if (c.getKey().equals("1")) {
				ids = new ArrayList<Long>();
				for (MivoroRec m : store.mivoros.values())
					if (me != null && m.sender == me.id && String.valueOf(m.f.get("media_source_media_id")).matches("\\d+"))
						ids.add(0, Long.parseLong(m.f.get("media_source_media_id")));
			}
			List<Object> songs = new ArrayList<Object>();
			for (long id : new LinkedHashSet<Long>(ids))
				if (SongStandIn.track(String.valueOf(id)) != null)
					songs.add(songJson(SongStandIn.track(String.valueOf(id)), songs.size() + 1));
			String colour = String.format("%06x", (c.getKey().hashCode() * 0x5f3759) & 0xffffff);
			categories.add(o("song_suggestion_category_id", c.getKey(), "name", store.categoryNames.get(c.getKey()), "display_order",
					String.valueOf(order++), "photo_url", SongStandIn.artUrl(base, colour, "category.png"),
					"photo_url_nobar_lowres", SongStandIn.artUrl(base, colour, "category-lowres.png"), "songs", songs));
		}
		return ok("categories", categories);
	}

	private static Map<String, Object> songJson(SongStandIn.Track t, int order) {
		boolean itunes = t.source == SongStandIn.ITUNES;
		String page = SongStandIn.pageUrl(base, t), preview = SongStandIn.previewUrl(base, t);
		return o("title", t.title, "artist", t.artist, "album", t.album, "photo_url", SongStandIn.artUrl(base, t.colour, "100x100bb.png"),
				"display_order", order, "mivoro_media_source_id", t.source, "media_source_media_id", String.valueOf(t.id),
				"itunes_track_url", itunes ? page : null, "itunes_preview_url", itunes ? preview : null,
				"soundcloud_track_url", itunes ? null : page, "soundcloud_stream_url", itunes ? null : preview,
				"created", "2014-01-01 12:00:00 +0000", "modified", "2014-01-01 12:00:00 +0000");
	}

	// ---------------------------------------------------------------- mivoros

	private static Object createMivoro(StandInServers.Req r, UserRec me) {
		for (String k : new String[] { "mivoro_media_source_id", "media_source_media_id", "title", "artist", "mivoro_theme_id" })
			if (r.p(k) == null)
				throw new ApiError(1007, "The mivoro arrived without its " + k.replace('_', ' ') + ". Please try again.");
		String themeId = r.p("mivoro_theme_id");
		if (theme(themeId) == null)
			throw new ApiError(1007, "Please choose one of the themes.");
		StandInServers.Part photo = r.files.get("photo_file"), video = r.files.get("video_file");
		if (themeId.equals("16") && photo == null || themeId.equals("0") && video == null)
			throw new ApiError(1007, "The " + (photo == null && themeId.equals("16") ? "photo" : "video") + " did not arrive. Please try again.");
		String drawing = r.p("drawing_data");
		if (drawing != null)
			try {
				for (JsonElement stroke : JsonParser.parseString(drawing).getAsJsonArray())
					for (JsonElement point : stroke.getAsJsonArray())
						point.getAsJsonObject().get("x").getAsFloat();
			} catch (RuntimeException e) {
				throw new ApiError(1007, "The drawing could not be read. Please try again.");
			}
		MivoroRec original = null;
		if (r.p("reply_to_mivoro_id") != null)
			original = visibleMivoro(r.p("reply_to_mivoro_id"), me);
		MivoroRec m = new MivoroRec();
		m.id = ++store.nextId;
		m.sender = me.id;
		m.shortcode = StandInServers.randomToken(8);
		m.created = now();
		for (String k : MIVORO_FIELDS)
			if (r.p(k) != null)
				m.f.put(k, r.p(k));
		m.recipients.addAll(recipients(r.p("recipients"), me));
		if (photo != null)
			attach(m, "photo", saveFile(photo), drawing);
		if (video != null)
			attach(m, "video", saveFile(video), null);
		store.mivoros.put(m.id, m);
		RecipientRec first = m.recipients.isEmpty() ? null : m.recipients.get(0);
		activity(me.id, 2, first != null && first.userId != null ? first.userId : me.id, m.id, null, false);
		boolean originalSenderGotIt = false;
		for (RecipientRec rec : m.recipients)
			if (rec.userId != null) {
				boolean replyToThem = original != null && rec.userId == original.sender;
				originalSenderGotIt |= replyToThem;
				activity(rec.userId, replyToThem ? 4 : 1, me.id, m.id, null, true);
			}
		if (original != null) {
			addComment(original, me, m.f.containsKey("message") ? m.f.get("message") : "", m.id);
			if (!originalSenderGotIt && original.sender != me.id)
				activity(original.sender, 4, me.id, m.id, null, true);
		}
		String url = base + "m/" + m.shortcode;
		return ok("mivoro_id", String.valueOf(m.id), "mivoro_url", url, "mivoro_url_friendly", url, "mivoro_share_image",
				photo != null ? base + m.attachments.get(0).file : m.f.get("photo_url"));
	}

	/** The hand-built recipients JSON, read leniently ("}{" and ",," happen): users by id or e-mail, phone numbers with a name. */
	private static List<RecipientRec> recipients(String json, UserRec me) {
		List<RecipientRec> list = new ArrayList<RecipientRec>();
		Set<Long> seen = new LinkedHashSet<Long>();
		Matcher object = Pattern.compile("\\{([^{}]*)\\}").matcher(json == null ? "" : json);
		while (object.find()) {
			Map<String, String> kv = new HashMap<String, String>();
			Matcher field = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|([^,\\s}]+))").matcher(object.group(1));
			while (field.find())
				kv.put(field.group(1), field.group(2) != null ? field.group(2) : field.group(3));
			RecipientRec rec = new RecipientRec();
			UserRec u = kv.get("user_id") != null && kv.get("user_id").matches("\\d+") ? store.users.get(Long.parseLong(kv.get("user_id")))
					: kv.get("email") != null ? byLogin(kv.get("email")) : null;
			if (u != null) {
				// A user who takes mivoros only from their contacts does not get one from anybody else.
				if (!u.active || u.id == me.id || !seen.add(u.id) || "MYCONTACTS".equals(u.p.get("mivoro_accept_from")) && !u.contacts.contains(me.id))
					continue;
				rec.userId = u.id;
			} else if (kv.get("mobile_phone_number") != null) {
				rec.phone = kv.get("mobile_phone_number");
				rec.name = kv.get("recipient_name");
			} else if (kv.get("email") != null) {
				rec.email = kv.get("email");
			} else {
				continue;
			}
			list.add(rec);
		}
		return list;
	}

	private static void attach(MivoroRec m, String type, String file, String drawing) {
		AttachmentRec a = new AttachmentRec();
		a.id = ++store.nextId;
		a.type = type;
		a.file = file;
		a.drawingData = drawing;
		m.attachments.add(a);
	}

	private static MivoroRec visibleMivoro(String id, UserRec me) {
		MivoroRec m = id != null && id.matches("\\d+") ? store.mivoros.get(Long.parseLong(id)) : null;
		boolean visible = m != null && (m.broadcast || me != null && (m.sender == me.id || recipient(m, me.id) != null));
		if (!visible)
			throw new ApiError(2002, "This mivoro was not found.");
		return m;
	}

	private static RecipientRec recipient(MivoroRec m, long userId) {
		for (RecipientRec rec : m.recipients)
			if (rec.userId != null && rec.userId == userId)
				return rec;
		return null;
	}

	private static Object comment(StandInServers.Req r, UserRec me) {
		MivoroRec m = visibleMivoro(r.p("mivoro_id"), me);
		if (blank(r.p("comment_body")) == null)
			throw new ApiError(1007, "Please write a comment first.");
		Map<String, Object> out = commentJson(addComment(m, me, r.p("comment_body"), null), me);
		out.put("success", true);
		return out;
	}

	private static CommentRec addComment(MivoroRec m, UserRec me, String body, Long replyMivoro) {
		CommentRec c = new CommentRec();
		c.id = ++store.nextId;
		c.mivoro = m.id;
		c.user = me.id;
		c.body = body;
		c.created = now();
		c.replyMivoro = replyMivoro;
		store.comments.add(c);
		if (replyMivoro == null) {
			Set<Long> participants = new LinkedHashSet<Long>(Collections.singleton(m.sender));
			for (RecipientRec rec : m.recipients)
				if (rec.userId != null)
					participants.add(rec.userId);
			participants.remove(me.id);
			String text = body.equals("\u2764") ? me.username() + " liked " + m.f.get("title") : me.username() + ": " + body;
			for (long id : participants)
				activity(id, 5, me.id, m.id, text, true);
		}
		return c;
	}

	private static Object feed(StandInServers.Req r) {
		List<Object> rows = new ArrayList<Object>();
		int newCount = 0;
		UserRec me = optionalMe(r);
		if (me == null) {
			// Explore mode (no account): the broadcast mivoros.
			for (MivoroRec m : store.mivoros.values())
				if (m.broadcast)
					rows.add(0, o("user_activity_id", m.id, "user_id", m.sender, "user_activity_type_id", 1, "mivoro_id", m.id, "created", m.created,
							"modified", m.created, "username", store.users.get(m.sender).username(), "is_contact", "N", "is_new_activity", "N",
							"mivoro", mivoroJson(m, null)));
		} else {
			for (ActivityRec a : store.feed(me.id)) {
				rows.add(activityJson(a, me));
				newCount += a.isNew ? 1 : 0;
			}
			me.p.put("last_activity_feed_update", now());
		}
		int offset = intOr(r.p("offset"), 0), limit = intOr(r.p("limit"), 15);
		return ok("activities", rows.subList(Math.min(offset, rows.size()), Math.min(rows.size(), offset + Math.max(0, limit))), "new_activity_count", newCount);
	}

	private static Object stat(StandInServers.Req r, UserRec me) {
		if (r.p("stat_type_id") == null)
			throw new ApiError(1007, "stat_type_id is missing.");
		store.stats.add(record(r, me));
		// 19: the caller opened a mivoro sent to them.
		if (r.p("stat_type_id").equals("19") && me != null && r.p("mivoro_id") != null) {
			MivoroRec m = visibleMivoro(r.p("mivoro_id"), me);
			RecipientRec rec = recipient(m, me.id);
			m.openCount++;
			for (ActivityRec a : store.activities)
				if (a.owner == me.id && a.mivoro == m.id)
					a.isNew = false;
			if (rec != null && !rec.viewed && m.sender != me.id)
				activity(m.sender, 8, me.id, m.id, me.username() + " played your mivoro.", true);
			if (rec != null)
				rec.viewed = true;
		}
		return ok();
	}

	// ---------------------------------------------------------------- JSON

	private static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = o(kv);
		m.put("success", true);
		return m;
	}

	private static Map<String, Object> session(UserRec u) {
		String token = StandInServers.randomToken(32);
		store.tokens.put(token, u.id);
		Map<String, Object> out = selfJson(u);
		out.put("user_token", token);
		out.put("success", true);
		return out;
	}

	private static Map<String, Object> selfJson(UserRec u) {
		Map<String, Object> m = new LinkedHashMap<String, Object>(u.p);
		m.put("user_id", String.valueOf(u.id));
		m.put("photo_url", abs(u.p.get("photo_url")));
		m.put("is_contact", false);
		return m;
	}

	private static Map<String, Object> publicJson(UserRec u, UserRec viewer) {
		return o("user_id", String.valueOf(u.id), "username", u.username(), "display_name", u.p.get("display_name"), "first_name",
				u.p.get("first_name"), "last_name", u.p.get("last_name"), "photo_url", abs(u.p.get("photo_url")), "is_contact",
				viewer != null && viewer.contacts.contains(u.id));
	}

	private static Map<String, Object> themeJson(Map<String, String> t) {
		Map<String, Object> m = new LinkedHashMap<String, Object>(t);
		m.put("icon_url", SongStandIn.artUrl(base, t.get("colour"), "theme.png"));
		m.remove("colour");
		return m;
	}

	private static Map<String, Object> mivoroJson(MivoroRec m, UserRec viewer) {
		UserRec sender = store.users.get(m.sender);
		Map<String, Object> j = o("mivoro_id", m.id, "mivoro_url", base + "m/" + m.shortcode, "mivoro_url_friendly", base + "m/" + m.shortcode,
				"user_id", m.sender, "username", sender.username(), "user_photo_url", abs(sender.p.get("photo_url")), "open_count",
				String.valueOf(m.openCount), "shortcode", m.shortcode, "user_mivoro_shortcode", m.shortcode, "is_welcome_mivoro",
				m.welcome ? "Y" : "N", "is_broadcast_mivoro", m.broadcast ? "Y" : "N", "created", m.created, "modified", m.created,
				"is_contact", viewer != null && viewer.contacts.contains(m.sender));
		for (Map.Entry<String, String> e : m.f.entrySet())
			j.put(e.getKey(), e.getKey().endsWith("_url") ? abs(e.getValue()) : e.getValue());
		if ("4".equals(m.f.get("mivoro_media_source_id")))
			j.put("itunes_track_id", m.f.get("media_source_media_id"));
		j.put("theme", themeJson(theme(m.f.get("mivoro_theme_id"))));
		List<Object> recipients = new ArrayList<Object>(), attachments = new ArrayList<Object>();
		for (RecipientRec rec : m.recipients) {
			UserRec u = rec.userId == null ? null : store.users.get(rec.userId);
			recipients.add(o("user_id", rec.userId, "username", u == null ? null : u.username(), "photo_url", u == null ? null : abs(u.p.get("photo_url")),
					"recipient_name", rec.name, "mobile_phone_number", viewer != null && viewer.id == m.sender ? rec.phone : null, "email",
					viewer != null && viewer.id == m.sender ? rec.email : null, "was_viewed", rec.viewed ? "Y" : "N", "is_contact",
					viewer != null && rec.userId != null && viewer.contacts.contains(rec.userId)));
		}
		for (AttachmentRec a : m.attachments)
			attachments.add(o("attachment_id", a.id, "mivoro_id", m.id, "attachment_type", a.type, "url", base + a.file, "drawing_data", a.drawingData));
		j.put("recipients", recipients);
		j.put("attachments", attachments);
		return j;
	}

	private static Map<String, Object> commentJson(CommentRec c, UserRec viewer) {
		UserRec u = store.users.get(c.user);
		return o("mivoro_comment_id", c.id, "mivoro_id", c.mivoro, "user_id", c.user, "comment_body", c.body, "created", c.created,
				"modified", c.created, "username", u.username(), "is_contact", viewer != null && viewer.contacts.contains(c.user) ? "Y" : "N",
				"user_photo", abs(u.p.get("photo_url")), "reply_mivoro_id", c.replyMivoro == null ? null : String.valueOf(c.replyMivoro),
				"reply_mivoro", c.replyMivoro == null ? null : mivoroJson(store.mivoros.get(c.replyMivoro), viewer));
	}

	private static Map<String, Object> activityJson(ActivityRec a, UserRec owner) {
		UserRec other = store.users.get(a.other);
		Map<String, Object> j = o("user_activity_id", a.id, "user_id", a.other, "user_activity_type_id", a.type, "message", a.message,
				"created", a.created, "modified", a.created, "username", other.username(), "photo_url", abs(other.p.get("photo_url")),
				"is_contact", owner.contacts.contains(a.other) ? "Y" : "N", "is_new_activity", a.isNew ? "Y" : "N");
		if (a.mivoro != 0) {
			j.put("mivoro_id", a.mivoro);
			j.put("mivoro", mivoroJson(store.mivoros.get(a.mivoro), owner));
		}
		return j;
	}

	// ---------------------------------------------------------------- pages and files

	private static void page(StandInServers.Req r) throws IOException {
		String[] seg = r.path.split("/", 2);
		String key = seg.length > 1 ? seg[1] : "";
		if (seg[0].equals("files") && store.files.containsKey(key)) {
			String ext = key.substring(key.lastIndexOf('.') + 1).toLowerCase(Locale.US);
			String type = ext.equals("png") ? "image/png" : ext.matches("jpe?g") ? "image/jpeg" : ext.equals("mp4") ? "video/mp4" : "application/octet-stream";
			StandInServers.send(r.ex, 200, type, store.files.get(key));
			return;
		}
		for (MivoroRec m : store.mivoros.values())
			if (seg[0].equals("m") && m.shortcode.equals(key)) {
				StringBuilder body = new StringBuilder("<p>" + StandInServers.esc(store.users.get(m.sender).username()) + " sent "
						+ StandInServers.esc(m.f.get("title")) + " by " + StandInServers.esc(m.f.get("artist")) + "</p><p>" + StandInServers.esc(m.f.get("message")) + "</p>");
				for (AttachmentRec a : m.attachments)
					body.append(a.type.equals("photo") ? "<img src=\"/" + a.file + "\">" : "<video controls src=\"/" + a.file + "\"></video>");
				r.html(200, StandInServers.html("Mivoro: " + m.f.get("title"), body.toString()));
				return;
			}
		for (Map<String, String> i : store.invites)
			if (seg[0].equals("invite") && i.get("code").equals(key)) {
				r.html(200, StandInServers.html("Join Mivoro", "<p>" + StandInServers.esc(store.users.get(Long.parseLong(i.get("owner"))).username())
						+ " invites you to Mivoro: send songs to your friends.</p>"));
				return;
			}
		r.html(404, StandInServers.html("Not found", ""));
	}

	private static String saveFile(StandInServers.Part part) {
		String name = StandInServers.randomToken(16) + String.valueOf(part.filename).replaceAll("^.*?(\\.[A-Za-z0-9]{1,5})?$", "$1");
		store.files.put(name, part.data);
		return "files/" + name;
	}

	// ---------------------------------------------------------------- helpers

	private static UserRec me(StandInServers.Req r) {
		Long id = store.tokens.get(String.valueOf(r.p("user_token")));
		if (id == null || !store.users.get(id).active)
			throw new ApiError(2001, "Your session has ended. Please log in again.");
		return store.users.get(id);
	}

	/** No user for an empty user_token (explore mode); an unknown token is still an error. */
	private static UserRec optionalMe(StandInServers.Req r) {
		return blank(r.p("user_token")) == null ? null : me(r);
	}

	private static UserRec byLogin(String nameOrEmail) {
		for (UserRec u : store.users.values())
			if (nameOrEmail.equalsIgnoreCase(u.username()) || nameOrEmail.equalsIgnoreCase(u.p.get("email")))
				return u;
		return null;
	}

	private static UserRec byField(String field, String value) {
		for (UserRec u : store.users.values())
			if (value.equals(u.p.get(field)))
				return u;
		return null;
	}

	private static void checkUsername(String name, UserRec self) {
		if (!name.matches("[A-Za-z0-9_.-]{2,30}"))
			throw new ApiError(1007, "A username has 2 to 30 letters, digits, '.', '_' or '-'.");
		UserRec other = byLogin(name);
		if (other != null && other != self)
			throw new ApiError(1002, "This username is already taken.");
	}

	private static void checkEmail(String email, UserRec self) {
		if (email == null)
			return;
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			throw new ApiError(1007, "Please enter a valid e-mail address.");
		UserRec other = byLogin(email);
		if (other != null && other != self)
			throw new ApiError(1003, "An account with this e-mail address already exists.");
	}

	private static String uniqueName(String wanted) {
		String name = wanted.replaceAll("[^A-Za-z0-9_.-]", "").toLowerCase(Locale.US);
		name = name.length() < 2 ? "user" : name.substring(0, Math.min(26, name.length()));
		String candidate = name;
		for (int i = 2; byLogin(candidate) != null; i++)
			candidate = name + i;
		return candidate;
	}

	private static UserRec newUser(long id) {
		UserRec u = new UserRec();
		u.id = id;
		u.p.put("mivoro_accept_from", "EVERYONE");
		for (String k : YN_FIELDS)
			u.p.put(k, "Y");
		u.p.put("can_send_mivoro", "Y");
		u.p.put("can_broadcast", "N");
		u.p.put("is_verified", "N");
		u.p.put("is_active", "Y");
		u.p.put("created", now());
		u.p.put("modified", now());
		return u;
	}

	private static ActivityRec activity(long owner, long type, long other, long mivoro, String message, boolean isNew) {
		ActivityRec a = new ActivityRec();
		a.id = ++store.nextId;
		a.owner = owner;
		a.type = type;
		a.other = other;
		a.mivoro = mivoro;
		a.message = message;
		a.isNew = isNew;
		a.created = now();
		store.activities.add(a);
		return a;
	}

	private static Map<String, String> theme(String id) {
		for (Map<String, String> t : store.themes)
			if (t.get("mivoro_theme_id").equals(id))
				return t;
		return null;
	}

	private static Map<String, String> record(StandInServers.Req r, UserRec me) {
		Map<String, String> m = new HashMap<String, String>(r.form);
		m.remove("user_token");
		m.put("user", me == null ? null : String.valueOf(me.id));
		m.put("created", now());
		return m;
	}

	private static boolean inList(String csv, String value) {
		if (csv == null)
			return true;
		for (String s : csv.split(","))
			if (value != null && s.trim().equalsIgnoreCase(value))
				return true;
		return false;
	}

	private static String abs(String path) {
		return path == null || path.startsWith("http") ? path : base + path;
	}

	private static String blank(String s) {
		return s == null || s.trim().isEmpty() ? null : s;
	}

	private static int intOr(String s, int fallback) {
		return s != null && s.matches("\\d+") ? Integer.parseInt(s) : fallback;
	}

	private static String hash(String password) {
		return StandInServers.sha1("mivoro-stand-in:" + password);
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	// ---------------------------------------------------------------- seed

	private static void seed() {
		String[][] themes = { { "1", "Normal", "9e9e9e" }, { "0", "Video", "37474f" }, { "16", "Photo", "00897b" }, { "2", "Birthday", "f4511e" },
				{ "3", "Love", "d81b60" }, { "4", "Party", "8e24aa" }, { "5", "Thank You", "43a047" } };
		for (int i = 0; i < themes.length; i++) {
			Map<String, String> t = new LinkedHashMap<String, String>();
			for (String[] kv : new String[][] { { "mivoro_theme_id", themes[i][0] }, { "name", themes[i][1] }, { "colour", themes[i][2] },
					{ "is_active", "Y" }, { "display_order", String.valueOf(i) }, { "created", now() }, { "modified", now() } })
				t.put(kv[0], kv[1]);
			store.themes.add(t);
		}
		String[][] categories = { { "1", "Recently Played" }, { "2", "Feel Good" }, { "3", "Love Songs" }, { "4", "Party" } };
		long[][] songs = { {}, { 1001, 2001, 1003, 2005, 1002 }, { 1007, 2002, 1004 }, { 1005, 1006, 2004, 2003 } };
		for (int i = 0; i < categories.length; i++) {
			store.categoryNames.put(categories[i][0], categories[i][1]);
			List<Long> ids = new ArrayList<Long>();
			for (long id : songs[i])
				ids.add(id);
			store.categories.put(categories[i][0], ids);
		}
		// id, username, extra profile fields; every seed user's password is SEED_PASSWORD.
		String[][] users = { { "1", "TeamMivoro", "available_to_new_users", "N", "can_broadcast", "Y" },
				{ "2", "ann", "facebook_id", "100001", "twitter_id", "5001", "twitter_username", "ann_tweets", "first_name", "Ann", "last_name", "Lee" },
				{ "3", "bob", "facebook_id", "100002", "twitter_id", "5002", "twitter_username", "bob_tweets" },
				{ "4", "carol", "mivoro_accept_from", "MYCONTACTS" }, { "5", "dave", "twitter_id", "5004", "twitter_username", "dave_tw" },
				{ "6", "erin", "facebook_id", "100005" }, { "7", "frank" }, { "8", "grace" }, { "9", "hank" },
				{ "10", "ivy", "available_to_new_users", "N" }, { "11", "jane" } };
		for (String[] s : users) {
			UserRec u = newUser(Long.parseLong(s[0]));
			u.p.put("username", s[1]);
			u.p.put("email", s[1].toLowerCase(Locale.US) + "@example.com");
			for (int i = 2; i < s.length; i += 2)
				u.p.put(s[i], s[i + 1]);
			u.passwordHash = hash(u.id == 1 ? StandInServers.randomToken(20) : SEED_PASSWORD);
			store.users.put(u.id, u);
			if (u.id != 1)
				activity(u.id, 7, 1, 0, "Welcome to Mivoro! Send your first mivoro, or say hi to Team Mivoro.", false);
		}
		long[][] contacts = { { 2, 1, 3, 4 }, { 3, 1, 2 }, { 4, 2 }, { 5, 2 } };
		for (long[] c : contacts)
			for (int i = 1; i < c.length; i++)
				store.users.get(c[0]).contacts.add(c[i]);
		activity(2, 3, 5, 0, "dave added you as a contact. Add dave back!", true);
		MivoroRec welcome = seedMivoro(1, 1001, "1", "Welcome to Mivoro! Pick a song, add a message and send it to a friend.");
		welcome.broadcast = welcome.welcome = true;
		MivoroRec fromBob = seedMivoro(3, 2001, "3", "This made me think of you!", 2L);
		recipient(fromBob, 2).viewed = true;
		fromBob.openCount = 1;
		store.activities.get(store.activities.size() - 1).isNew = false;
		addComment(fromBob, store.users.get(2L), "Love it!", null);
		MivoroRec fromCarol = seedMivoro(4, 1007, "16", "Look what I drew for you", 2L);
		try {
			StandInServers.Part photo = new StandInServers.Part();
			photo.filename = "seed-photo.png";
			photo.data = SongStandIn.png(0x90caf9, 200);
			attach(fromCarol, "photo", saveFile(photo), "[[{\"x\" : 20.0, \"y\" : 30.0,\"colour\" : \"FF0000\"},{\"x\" : 120.0, \"y\" : 140.0,\"colour\" : \"FF0000\"}]]");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		MivoroRec fromAnn = seedMivoro(2, 1006, "2", "Happy birthday!", 3L);
		RecipientRec mom = new RecipientRec();
		mom.phone = "15551234567";
		mom.name = "Mom";
		fromAnn.recipients.add(mom);
	}

	private static MivoroRec seedMivoro(long sender, long trackId, String themeId, String message, Long... recipients) {
		SongStandIn.Track t = SongStandIn.track(String.valueOf(trackId));
		MivoroRec m = new MivoroRec();
		m.id = ++store.nextId;
		m.sender = sender;
		m.shortcode = StandInServers.randomToken(8);
		m.created = now();
		Map<String, Object> song = songJson(t, 0);
		for (String k : MIVORO_FIELDS)
			if (song.get(k) != null)
				m.f.put(k, String.valueOf(song.get(k)));
		m.f.put("mivoro_theme_id", themeId);
		m.f.put("message", message);
		store.mivoros.put(m.id, m);
		if (recipients.length > 0)
			activity(sender, 2, recipients[0], m.id, null, false);
		for (long id : recipients) {
			RecipientRec rec = new RecipientRec();
			rec.userId = id;
			m.recipients.add(rec);
			activity(id, 1, sender, m.id, null, true);
		}
		return m;
	}
}
