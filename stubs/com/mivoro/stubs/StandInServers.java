// Stand-in servers for running the app here, not the real services: one local HTTP server that plays the
// app's REST API (ApiStandIn), the iTunes Search and SoundCloud APIs (SongStandIn) and Twitter's OAuth and
// REST API (TwitterStandIn). start() points the app and twitter4j at it through system properties.
package com.mivoro.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServers {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static HttpServer server;
	private static String base;

	/**
	 * Starts the servers once (later calls return the same address), binds 127.0.0.1 on a free port,
	 * sets the system properties that point the app at them and returns the base URL ("http://127.0.0.1:PORT/").
	 * Call it before TwitterUtil is first used: twitter4j reads its properties when a configuration is built.
	 */
	public static synchronized String start() {
		if (base != null)
			return pointAt(base);
		try {
			// Plain HTTP on loopback, where Twitter's API only accepts HTTPS.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			server.createContext("/", StandInServers::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stand-in-server");
				t.setDaemon(true);
				return t;
			}));
			// Started from a daemon thread so that the server's own thread is a daemon too.
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (Exception e) {
			throw new IllegalStateException("stand-in servers did not start", e);
		}
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		return pointAt(base);
	}

	/**
	 * Points the app and twitter4j at these servers; again on every start(), because a test class with
	 * a Robolectric configuration of its own runs in another sandbox, whose servers set the same
	 * process-wide properties to themselves.
	 */
	private static String pointAt(String base) {
		System.setProperty("mivoro.api.url", base);
		System.setProperty("mivoro.itunes.url", base + "itunes/");
		System.setProperty("mivoro.soundcloud.url", base + "soundcloud/");
		System.setProperty("twitter4j.restBaseURL", base + "twitter/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "twitter/oauth/request_token");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "twitter/oauth/access_token");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "twitter/oauth/authenticate");
		return base;
	}

	/** The REST API's in-memory state (users, tokens, mivoros, activities, ...), for tests to look at. */
	public static ApiStandIn.Store store() {
		return ApiStandIn.store;
	}

	/** Throws away all state of the stand-ins and loads the seed again. */
	public static void reset() {
		ApiStandIn.reset();
		TwitterStandIn.reset();
	}

	/**
	 * The next request to methodAndPath (e.g. "POST api/user-contact-list") answers success=false with
	 * this error instead of doing its work (codes 1000-1999 carry the text the app shows).
	 */
	public static void failNext(String methodAndPath, int errorCode, String description) {
		ApiStandIn.failNext(methodAndPath, errorCode, description);
	}

	/** The Twitter account the stand-in "browser" is signed in to when an app opens the authenticate page. */
	public static void twitterSignIn(long twitterUserId) {
		TwitterStandIn.signedIn = twitterUserId;
	}

	/**
	 * Plays the browser for a URL the app opened (e.g. Twitter's authenticate page): requests it from the
	 * stand-in (an https address of the stand-in is read as http) and returns the redirect's Location,
	 * e.g. "oauth://mivoroApp?oauth_token=..&oauth_verifier=..", or null when the page does not redirect.
	 */
	public static String browse(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url.replace("https://127.0.0.1:", "http://127.0.0.1:")).openConnection();
		c.setInstanceFollowRedirects(false);
		try {
			c.getResponseCode();
			return c.getHeaderField("Location");
		} finally {
			c.disconnect();
		}
	}

	private static void handle(HttpExchange ex) {
		try {
			Req r = new Req(ex);
			// All the imitated services share this one host and port and are told apart only by
			// the first path segment, unlike the real services, which each have a host of their
			// own.
			if (r.path.startsWith("itunes/") || r.path.startsWith("soundcloud/") || r.path.startsWith("media/") || r.path.startsWith("art/"))
				SongStandIn.handle(r);
			else if (r.path.startsWith("twitter/"))
				TwitterStandIn.handle(r);
			else
				ApiStandIn.handle(r);
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
	}

	static String randomToken(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		return sb.toString();
	}

	static String sha1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** One uploaded file of a multipart body. */
	static class Part {
		String filename;
		byte[] data;
	}

	/** A request: path without the leading '/', query, form or multipart fields, files and the base URL it came to. */
	static class Req {
		final HttpExchange ex;
		final String method, path, base;
		final Map<String, String> query = new HashMap<String, String>();
		final Map<String, String> form = new HashMap<String, String>();
		final Map<String, Part> files = new HashMap<String, Part>();

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod();
			path = ex.getRequestURI().getRawPath().substring(1);
			String host = ex.getRequestHeaders().getFirst("Host");
			base = host != null ? "http://" + host + "/" : start();
			// The app does not URL-encode its query values: decode what can be decoded, keep the rest raw.
			parsePairs(ex.getRequestURI().getRawQuery(), "UTF-8", query);
			byte[] body = readAll(ex.getRequestBody());
			String type = header("Content-Type");
			type = type == null ? "" : type;
			if (type.startsWith("multipart/form-data"))
				parseMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
			else if (type.startsWith("application/x-www-form-urlencoded"))
				parsePairs(new String(body, StandardCharsets.ISO_8859_1), type.toLowerCase().contains("charset=utf-8") ? "UTF-8" : "ISO-8859-1", form);
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		/** A field from the body first, then from the query. */
		String p(String name) {
			return form.containsKey(name) ? form.get(name) : query.get(name);
		}

		void json(Object o) throws IOException {
			send(ex, 200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
		}

		void html(int status, String page) throws IOException {
			send(ex, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
		}

		void redirect(String location) throws IOException {
			ex.getResponseHeaders().set("Location", location);
			ex.sendResponseHeaders(302, -1);
		}

		private static void parsePairs(String s, String charset, Map<String, String> into) {
			if (s == null || s.isEmpty())
				return;
			// Form bodies arrive as ISO-8859-1 text; re-read them in their declared charset when decoding.
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
				into.put(decode(k, charset), decode(v, charset));
			}
		}

		private static String decode(String s, String charset) {
			try {
				return URLDecoder.decode(s, charset);
			} catch (Exception e) {
				return s;
			}
		}

		private void parseMultipart(byte[] body, String boundary) {
			String all = new String(body, StandardCharsets.ISO_8859_1);
			String delimiter = "--" + boundary;
			int pos = all.indexOf(delimiter);
			while (pos >= 0) {
				int start = pos + delimiter.length();
				if (all.startsWith("--", start))
					break;
				int next = all.indexOf("\r\n" + delimiter, start);
				if (next < 0)
					break;
				String part = all.substring(start + 2, next);
				int split = part.indexOf("\r\n\r\n");
				if (split >= 0) {
					String headers = part.substring(0, split);
					String name = headers.replaceAll("(?is).*\\bname=\"([^\"]*)\".*", "$1");
					byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
					if (headers.matches("(?is).*\\bfilename=\".*")) {
						Part f = new Part();
						f.filename = headers.replaceAll("(?is).*\\bfilename=\"([^\"]*)\".*", "$1");
						f.data = content;
						files.put(name, f);
					} else {
						String cs = headers.matches("(?is).*charset=([\\w-]+).*") ? headers.replaceAll("(?is).*charset=([\\w-]+).*", "$1") : "UTF-8";
						form.put(name, new String(content, java.nio.charset.Charset.forName(cs)));
					}
				}
				pos = next + 2;
			}
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}
}
