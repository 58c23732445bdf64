// Stand-in for Twitter's OAuth 1.0a endpoints and the parts of its REST API v1.1 that twitter4j 3.0.6 calls
// for the app, for running the app here. It issues and checks its own request and access tokens (signatures
// are not verified); the authenticate page plays a browser already signed in to one account (signedIn).
package com.mivoro.stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TwitterStandIn {
	/** A Twitter account: id, screen name and the ids it follows. */
	public static class Account {
		public final long id;
		public final String screenName;
		public final List<Long> friends;

		Account(long id, String screenName, Long... friends) {
			this.id = id;
			this.screenName = screenName;
			this.friends = new ArrayList<Long>(Arrays.asList(friends));
		}
	}

	/** Page size of friends/ids (small, so that cursor paging happens). */
	static final int FRIENDS_PAGE = 3;
	public static final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
	/** token -> {secret, callback, verifier, account id}, for request tokens; token -> {secret, account id} for access tokens. */
	static final Map<String, String[]> requestTokens = new HashMap<String, String[]>(), accessTokens = new HashMap<String, String[]>();
	/** Tweets posted, as "screen_name: text". */
	public static final List<String> tweets = new ArrayList<String>();
	/** The account the stand-in browser is signed in to. */
	public static volatile long signedIn;

	static {
		reset();
	}

	static synchronized void reset() {
		accounts.clear();
		requestTokens.clear();
		accessTokens.clear();
		tweets.clear();
		for (Account a : new Account[] { new Account(5001, "ann_tweets", 5002L, 5003L, 5004L, 5005L, 5006L),
				new Account(5002, "bob_tweets", 5001L), new Account(5003, "carla_t", 5001L), new Account(5004, "dave_tw", 5001L),
				new Account(5005, "eve_t"), new Account(5006, "newbie_tw", 5001L, 5002L, 5003L, 5004L) })
			accounts.put(a.id, a);
		signedIn = 5006;
	}

	/** The Twitter account id an access token was issued for, or null for a token this stand-in did not issue. */
	public static synchronized String owner(String accessToken, String secret) {
		String[] t = accessToken == null ? null : accessTokens.get(accessToken);
		return t != null && (secret == null || t[0].equals(secret)) ? t[1] : null;
	}

	static void handle(StandInServers.Req r) throws IOException {
		String path = r.path.substring("twitter/".length());
		// OAuth parameters come in the Authorization header, the form body (twitter4j sends oauth_callback there) or the query.
		Map<String, String> oauth = oauthParams(r.header("Authorization"));
		for (Map<String, String> m : Arrays.asList(r.form, r.query))
			for (Map.Entry<String, String> e : m.entrySet())
				if (e.getKey().startsWith("oauth_") && !oauth.containsKey(e.getKey()))
					oauth.put(e.getKey(), e.getValue());
		synchronized (TwitterStandIn.class) {
			if (path.equals("oauth/request_token")) {
				if (oauth.get("oauth_consumer_key") == null || oauth.get("oauth_callback") == null) {
					error(r, 401, 32, "Could not authenticate you.");
					return;
				}
				String token = StandInServers.randomToken(24), secret = StandInServers.randomToken(32);
				requestTokens.put(token, new String[] { secret, oauth.get("oauth_callback"), null, null });
				form(r, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
			} else if (path.equals("oauth/authenticate")) {
				String token = r.query.get("oauth_token");
				String[] t = token == null ? null : requestTokens.get(token);
				if (t == null || accounts.get(signedIn) == null) {
					r.html(401, StandInServers.html("Twitter", "<p>This page is no longer valid.</p>"));
					return;
				}
				t[2] = StandInServers.randomToken(20);
				t[3] = String.valueOf(signedIn);
				r.redirect(t[1] + (t[1].contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + t[2]);
			} else if (path.equals("oauth/access_token")) {
				String[] t = requestTokens.get(String.valueOf(oauth.get("oauth_token")));
				if (t == null || t[2] == null || !t[2].equals(oauth.get("oauth_verifier"))) {
					error(r, 401, 89, "Invalid or expired token.");
					return;
				}
				requestTokens.remove(oauth.get("oauth_token"));
				Account a = accounts.get(Long.parseLong(t[3]));
				String token = a.id + "-" + StandInServers.randomToken(30), secret = StandInServers.randomToken(40);
				accessTokens.put(token, new String[] { secret, String.valueOf(a.id) });
				form(r, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + a.id + "&screen_name=" + a.screenName);
			} else {
				String owner = owner(oauth.get("oauth_token"), null);
				Account me = owner == null ? null : accounts.get(Long.parseLong(owner));
				if (me == null) {
					error(r, 401, 89, "Invalid or expired token.");
				} else if (path.equals("1.1/friends/ids.json")) {
					Account who = find(r.p("user_id"), r.p("screen_name"), me);
					if (who == null) {
						error(r, 404, 34, "Sorry, that page does not exist.");
						return;
					}
					int from = (int) Math.max(0, Long.parseLong(r.p("cursor") == null ? "-1" : r.p("cursor")));
					int to = Math.min(who.friends.size(), from + FRIENDS_PAGE);
					// The cursor here is a plain offset into the friends list, while real Twitter
					// cursors are opaque numbers and a page can hold up to 5000 ids. For
					// ann_tweets' 5 friends: cursor -1 reads as 0 and gives the first 3 ids, next
					// 3, previous 0; cursor 3 gives the last 2 ids, next 0, previous -1, which
					// reads as the first page again.
					long next = to < who.friends.size() ? to : 0, previous = from == 0 ? 0 : -Math.max(1, from - FRIENDS_PAGE);
					r.json(ApiStandIn.o("ids", who.friends.subList(Math.min(from, to), to), "next_cursor", next, "next_cursor_str", String.valueOf(next),
							"previous_cursor", previous, "previous_cursor_str", String.valueOf(previous)));
				} else if (path.equals("1.1/statuses/update.json") && r.method.equals("POST")) {
					String text = r.p("status");
					if (text == null || text.trim().isEmpty() || text.length() > 140) {
						error(r, 403, 186, "Status is missing or over 140 characters.");
						return;
					}
					// The same text can be posted again here, where real Twitter refuses a
					// duplicate status with error 187.
					tweets.add(me.screenName + ": " + text);
					long id = 900000000L + tweets.size();
					r.json(ApiStandIn.o("created_at", date(new Date()), "id", id, "id_str", String.valueOf(id), "text", text,
							"source", "web", "truncated", false, "favorited", false, "retweeted", false, "retweet_count", 0, "user", userJson(me)));
				} else {
					// Every other path answers 404 with code 34 here, including v1.1 endpoints
					// that the real API does serve.
					error(r, 404, 34, "Sorry, that page does not exist.");
				}
			}
		}
	}

	private static Account find(String userId, String screenName, Account fallback) {
		for (Account a : accounts.values())
			if (String.valueOf(a.id).equals(userId) || a.screenName.equalsIgnoreCase(String.valueOf(screenName)))
				return a;
		return userId == null && screenName == null ? fallback : null;
	}

	private static Map<String, Object> userJson(Account a) {
		// name is always the screen name here, and followers_count, statuses_count, created_at and
		// the image URL are fixed, where real user objects carry the account's own values.
		return ApiStandIn.o("id", a.id, "id_str", String.valueOf(a.id), "name", a.screenName, "screen_name", a.screenName,
				"location", "", "description", "", "url", null, "protected", false, "followers_count", 0, "friends_count", a.friends.size(),
				"created_at", "Wed Aug 29 17:12:58 +0000 2012", "profile_image_url", null, "statuses_count", 0, "lang", "en");
	}

	private static String date(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	private static Map<String, String> oauthParams(String header) {
		Map<String, String> m = new HashMap<String, String>();
		if (header != null && header.startsWith("OAuth "))
			for (String kv : header.substring(6).split(",")) {
				String[] p = kv.trim().split("=", 2);
				if (p.length == 2)
					try {
						m.put(p[0], URLDecoder.decode(p[1].replaceAll("^\"|\"$", ""), "UTF-8"));
					} catch (Exception ignored) {
					}
			}
		return m;
	}

	private static void form(StandInServers.Req r, String body) throws IOException {
		StandInServers.send(r.ex, 200, "text/html; charset=utf-8", body.getBytes("UTF-8"));
	}

	private static void error(StandInServers.Req r, int status, int code, String message) throws IOException {
		StandInServers.send(r.ex, status, "application/json; charset=utf-8",
				StandInServers.GSON.toJson(ApiStandIn.o("errors", Arrays.asList(ApiStandIn.o("code", code, "message", message)))).getBytes("UTF-8"));
	}
}
