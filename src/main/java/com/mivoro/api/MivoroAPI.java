package com.mivoro.api;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mivoro.api.models.ActivityFeed;
import com.mivoro.api.models.Comment;
import com.mivoro.api.models.Comments;
import com.mivoro.api.models.Flags;
import com.mivoro.api.models.Points;
import com.mivoro.api.models.Recipients;
import com.mivoro.api.models.MivoroStatus;
import com.mivoro.api.models.Rithms;
import com.mivoro.api.models.ServerResponse;
import com.mivoro.api.models.SocialInvite;
import com.mivoro.api.models.Song;
import com.mivoro.api.models.SongSuggestion;
import com.mivoro.api.models.Theme;
import com.mivoro.api.models.Themes;
import com.mivoro.api.models.User;
import com.mivoro.api.models.Users;
import com.mivoro.objects.HttpDeleteWithBody;
import com.mivoro.utils.SHA1;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Static client for the REST API. Every public request method does blocking network I/O, which
 * Android does not allow on the main thread. Each method returns a model object: a parsed one on
 * success, otherwise the default-constructed one.
 */
public class MivoroAPI {
	/**
	 * _DEBUG controls three things: server choice in chooseDomain, Log.d output in debug, and
	 * stack traces from failed requests.
	 */
	public static boolean _DEBUG = false;

	/**
	 * In chooseDomain, 1 selects STAGING when _DEBUG is set and is ignored otherwise.
	 */
	public final static int CURRENT_SERVER_ID = 1;

	private static final String LOCAL = "http://localdev.api.example/";
	private static final String STAGING = "http://qa.api.example/";
	private static final String PRODUCTION = "https://api.example/";
	/**
	 * Appended to social ids before hashing in the login calls. Changing it changes every
	 * twitter_id_encoded and facebook_id_encoded value sent.
	 */
	private static final String SALT = "SALT_PLACEHOLDER";
	private static final String TAG = "MivoroNetwork";
	
	private static final String API_VERSION = "api/";
	private static final String API_LOGIN = "user-login";
	private static final String API_USER = "user";
	private static final String API_SHARE_VIDEO = "share-video";
	private static final String API_USER_MANAGEMENT = "user-contact-list";
	private static final String API_SOCIAL_INVITE = "user-friend-invite";
	private static final String API_MIVORO = "mivoro";
	private static final String API_THEME = "theme";
	private static final String API_COMMENTS = "mivoro-comment";
	private static final String API_ACTIVITY_FEED = "activity-feed";
	private static final String API_SONG_SUGGESTION = "song-suggestion";
	private static final String API_FLAGS = "flags";
	private static final String API_STATS = "stats";
	
	/**
	 * Stat type ids. sendStat sends whatever stat_type_id it gets as a decimal string.
	 */
	public static final int STAT_ID_VIEW_MIVORO = 19;
	public static final int STAT_ID_OPEN_APP = 21;	

	private static HttpClient httpclient;
	private static Gson gson;

	/**
	 * %s is filled with Build.VERSION.RELEASE, giving for example "mivoro/1.0.11 Android 4.4".
	 */
	private final static String USER_AGENT = "mivoro/1.0.11 Android %s";

	/**
	 * Lazily builds the one HttpClient that every request shares, and creates gson at the same
	 * time. gson is set nowhere else, so each request method must call getHttpClient before it
	 * parses a response. If that call moved below fromJson, the first request would find gson
	 * null.
	 */
	private static HttpClient getHttpClient() {
		if (httpclient == null) {
			gson = new GsonBuilder().setPrettyPrinting().create();

			// Set some connection parameters to be used for all the queries
			// over the HttpClient
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
			// With expect-continue on, a request with a body sends its headers first and waits for
			// the server's 100 Continue before streaming the body. A large photo or video is
			// therefore not uploaded when the server rejects the request up front.
			HttpProtocolParams.setUseExpectContinue(params, true);

			// Setup a new scheme registry
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			final Scheme httpScheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
			final Scheme httpsScheme = new Scheme("https", SSLSocketFactory.getSocketFactory(), 443);
			schemeRegistry.register(httpScheme);
			schemeRegistry.register(httpsScheme);

			// Generate the connection manager
			final ClientConnectionManager connman = new ThreadSafeClientConnManager(params, schemeRegistry);

			// And finally set up the httpClient globally
			httpclient = new DefaultHttpClient(connman, params);
		}

		return httpclient;
	}

	/**
	 * The list holds at most five pairs: three always and two more when a push token is given.
	 */
	public static User loginEmail(int domain, String username, String password, String device_push_token) {
		// Add your data
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("username", username));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		// device_token and device_token_type are always sent together or not at all.
		if (device_push_token != null) {
			nameValuePairs.add(new BasicNameValuePair("device_token", device_push_token));
			nameValuePairs.add(new BasicNameValuePair("device_token_type", "ANDROID"));
		}

		return login(domain, nameValuePairs);
	}

	public static User loginEmailViaTwitter(int domain, String twitter_id, String twitter_token, String twitter_secret,
			String device_push_token) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
		// Salted one-way hash of the user's id
		nameValuePairs.add(new BasicNameValuePair("twitter_id_encoded", SHA1.getSHA1(twitter_id + SALT)));
		
		// The user's actual auth token
		nameValuePairs.add(new BasicNameValuePair("twitter_token", twitter_token));
		
		// The user's actual auth token secret
		nameValuePairs.add(new BasicNameValuePair("twitter_secret", twitter_secret));		
		
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		if (device_push_token != null) {
			nameValuePairs.add(new BasicNameValuePair("device_token", device_push_token));
			nameValuePairs.add(new BasicNameValuePair("device_token_type", "ANDROID"));
		}

		return login(domain, nameValuePairs);
	}

	public static User loginEmailViaFacebook(int domain, String facebook_id, String facebook_token, String device_push_token) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Add your data
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		
		// Salted one-way hash of the user's id
		nameValuePairs.add(new BasicNameValuePair("facebook_id_encoded", SHA1.getSHA1(facebook_id + SALT)));
		
		// The user's actual auth token
		nameValuePairs.add(new BasicNameValuePair("facebook_token", facebook_token));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		if (device_push_token != null) {
			nameValuePairs.add(new BasicNameValuePair("device_token", device_push_token));
			nameValuePairs.add(new BasicNameValuePair("device_token_type", "ANDROID"));
		}

		// push_notification_enabled is "Y" exactly when a push token is given. loginEmail and
		// loginEmailViaTwitter do not send this field.
		String isPushEnabled = device_push_token != null ? "Y" : "N";
		nameValuePairs.add(new BasicNameValuePair("push_notification_enabled", isPushEnabled));

		return login(domain, nameValuePairs);
	}

	public static User createViaEmail(int domain, String email, String password, String username, String device_push_token) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("username", username));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		if (device_push_token != null) {
		    nameValuePairs.add(new BasicNameValuePair("device_token", device_push_token));
		    nameValuePairs.add(new BasicNameValuePair("device_token_type", "ANDROID"));
		}

		String isPushEnabled = device_push_token != null ? "Y" : "N";
		nameValuePairs.add(new BasicNameValuePair("push_notification_enabled", isPushEnabled));

		return createUser(domain, nameValuePairs);
	}

	/**
	 * Multipart upload of the profile photo together with the account fields. StringBody can throw
	 * UnsupportedEncodingException before the request starts.
	 */
	public static User createViaEmailAndPic(int domain, String email, String password, String username, File image, String device_push_token) throws UnsupportedEncodingException {
		// Create a new HttpClient and Post Header
		HttpClient httpclient = getHttpClient();
		// If the request throws, this default User is returned as it is.
		User userInfoRetrieved = new User();

		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_USER;

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Accept-Encoding", "gzip");
		httppost.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));

		// Add your data
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart("username", new StringBody(username));
		entity.addPart("password", new StringBody(password));
		entity.addPart("email", new StringBody(email));
		entity.addPart("photo_file", new FileBody(image));
		entity.addPart("lang", new StringBody(Locale.getDefault().getLanguage()));
		if (device_push_token != null) {
			entity.addPart("device_token", new StringBody(device_push_token));
			entity.addPart("device_token_type", new StringBody("ANDROID"));
		}

		String isPushEnabled = device_push_token != null ? "Y" : "N";
		entity.addPart("push_notification_enabled", new StringBody(isPushEnabled));
		
		debug("Post - Url: "+url);

		try {
			// Add your data
			httppost.setEntity(entity);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			InputStream inputStream = response.getEntity().getContent();
			// Accept-Encoding only asks for gzip, and the server may still answer uncompressed. So
			// the stream is wrapped only when Content-Encoding says gzip, compared
			// case-insensitively. The same check follows every request in this class.
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				// InputStreamReader with no charset decodes with the platform default, which is
				// UTF-8 on Android.
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				// Gson returns null for an empty body, so this assignment can replace the default
				// object with null.
				try {
					userInfoRetrieved = gson.fromJson(reader, User.class);
				} finally {
					// consumeContent, whether or not parsing succeeds, hands the connection back to the
					// shared connection manager. Without it, the connection stays leased to this request.
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			// Handle error appropriately
			if (_DEBUG)
				e.printStackTrace();

		}

		return userInfoRetrieved;
	}

	public static User createViaFacebook(int domain, String facebook_id, String facebook_token, String email, String first_name, String last_name, String device_push_token) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(11);
		nameValuePairs.add(new BasicNameValuePair("facebook_id", facebook_id));
		nameValuePairs.add(new BasicNameValuePair("facebook_token", facebook_token));
		nameValuePairs.add(new BasicNameValuePair("facebook_email", email));
		nameValuePairs.add(new BasicNameValuePair("first_name", first_name));
		nameValuePairs.add(new BasicNameValuePair("last_name", last_name));
		// display_name is first_name and last_name joined by one space, so "A" and "B" give "A B".
		nameValuePairs.add(new BasicNameValuePair("display_name", first_name + " " + last_name));
		// The same address is sent twice, as facebook_email and as email.
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		if (device_push_token != null) {
			nameValuePairs.add(new BasicNameValuePair("device_token", device_push_token));
			nameValuePairs.add(new BasicNameValuePair("device_token_type", "ANDROID"));
		}

		String isPushEnabled = device_push_token != null ? "Y" : "N";
		nameValuePairs.add(new BasicNameValuePair("push_notification_enabled", isPushEnabled));

		return createUser(domain, nameValuePairs);
	}

	public static User createViaTwitter(int domain, String twitter_id, String twitter_token, String twitter_secret, String twitter_username, String device_push_token) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
		nameValuePairs.add(new BasicNameValuePair("twitter_id", twitter_id));
		nameValuePairs.add(new BasicNameValuePair("twitter_token", twitter_token));
		nameValuePairs.add(new BasicNameValuePair("twitter_secret", twitter_secret));		
		nameValuePairs.add(new BasicNameValuePair("twitter_username", twitter_username));
		// twitter_username is sent twice, under twitter_username and under username.
		nameValuePairs.add(new BasicNameValuePair("username", twitter_username));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		if (device_push_token != null) {
			nameValuePairs.add(new BasicNameValuePair("device_token", device_push_token));
			nameValuePairs.add(new BasicNameValuePair("device_token_type", "ANDROID"));
		}

		String isPushEnabled = device_push_token != null ? "Y" : "N";
		nameValuePairs.add(new BasicNameValuePair("push_notification_enabled", isPushEnabled));

		return createUser(domain, nameValuePairs);
	}
	
	public static SongSuggestion getSongSuggestions(int domain, String user_token, boolean isHighRes) {
		HttpClient httpclient = getHttpClient();

		SongSuggestion songSuggestion = new SongSuggestion();
		
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_SONG_SUGGESTION;
		
		if (user_token != null)
			url += "?user_token="+user_token;
		
		// photo_nobar=true is added only when isHighRes is set.
		if (isHighRes)
			url += "&photo_nobar="+true;

		url += "&lang="+Locale.getDefault().getLanguage();
		
		debug("Get - Url: "+url);

		try {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Accept-Encoding", "gzip");
			httpget.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					songSuggestion = gson.fromJson(reader, SongSuggestion.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
		}

		return songSuggestion;
	}
	
	public static Flags getGlobalFlags(int domain, String user_token, String platform_override) {
		HttpClient httpclient = getHttpClient();

		Flags flags = new Flags();
		
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_FLAGS;
		
		if (user_token != null)
			url += "?user_token="+user_token;
		
		// platform_override is added only when non-null.
		if (platform_override != null)
			url += "&platform_override="+platform_override;
		
		url += "&lang="+Locale.getDefault().getLanguage();
		
		debug("Get - Url: "+url);

		try {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Accept-Encoding", "gzip");
			httpget.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					flags = gson.fromJson(reader, Flags.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
		}

		return flags;
	}

	public static Users getFriends(int domain, String user_token, String user_id) {
		HttpClient httpclient = getHttpClient();

		Users friends = new Users();
		
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_USER_MANAGEMENT;
		
		if (user_token != null)
			url += "?user_token="+user_token;
			
		if (user_id != null)
			url += "&user_id="+user_id;
		
		url += "&lang="+Locale.getDefault().getLanguage();
		
		debug("Get - Url: "+url);

		try {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Accept-Encoding", "gzip");
			httpget.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					friends = gson.fromJson(reader, Users.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
		}

		return friends;
	}

	/**
	 * Retrieve a list of users that are available via: 1.) Facebook or twitter
	 * ID 2.) User's profile reference name
	 * 
	 * @param domain
	 *            - the local, staging, or production environment
	 * @param user_id
	 *            - The Mivoro user id that the user wants to lookup
	 * @param username
	 *            - The Mivoro username that the user wants to look up
	 * @param facebook_id_list
	 *            - a comma-delimited list of facebook IDs to be checked against
	 *            the Mivoro database
	 * @param twitter_id_list
	 *            - a comma-delimited list of twitter IDs to be checked against
	 *            the Mivoro database
	 */
	public static Users searchUsers(int domain, String user_token, String user_id, String username, String facebook_id_list, String twitter_id_list, String email_list, boolean available_to_new_users, int limit, int offset) {
		HttpClient httpclient = getHttpClient();

		Users users = new Users();
		
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_USER;
		
		url += "?user_token="+user_token;
		
		if (user_id != null)
			url += "&user_id="+Uri.encode(user_id);
		
		if (username != null)
			url += "&username="+Uri.encode(username);
		
		if (facebook_id_list != null)
			url += "&facebook_id_list="+Uri.encode(facebook_id_list);
		
		if (twitter_id_list != null)
			url += "&twitter_id_list="+Uri.encode(twitter_id_list);
		
		if (email_list != null)
			url += "&email_list="+Uri.encode(email_list);
			
		// Always sent, as "true" or "false".
		url += "&available_to_new_users="+available_to_new_users;

		// paging of the results
		url += "&limit="+limit;
		url += "&offset="+offset;
		
		url += "&lang="+Locale.getDefault().getLanguage();
		
		debug("Get - Url: " + url);

		try {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Accept-Encoding", "gzip");
			httpget.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					users = gson.fromJson(reader, Users.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
		}

		return users;
	}

	public static Themes getThemes(int domain, String mivoro_theme_id) {
		HttpClient httpclient = getHttpClient();

		Themes themes = new Themes();
		
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_THEME;
		
		// A theme id, when present, takes the "?" and lang follows with "&". Without a theme id,
		// lang takes the "?".
		if (mivoro_theme_id != null) {
			url += "?mivoro_theme_id="+mivoro_theme_id;
			url += "&lang="+Locale.getDefault().getLanguage();
		}
		else {
			url += "?lang="+Locale.getDefault().getLanguage();
		}

		debug("Get - Url: " + url);

		try {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Accept-Encoding", "gzip");
			httpget.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					themes = gson.fromJson(reader, Themes.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
		}

		return themes;
	}

	/**
	 * Saves changes to the user's profile.
	 * 
	 * @param domain
	 *            - the local, staging, or production environment
	 * @param user_token
	 *            - the user's unique token
	 * @return A user object with the server's answer
	 */
	public static User saveProfile(int domain, String user_token, User user, File image, String device_push_token, boolean connectToFacebook, boolean connectToTwitter) throws UnsupportedEncodingException {
		HttpClient httpclient = getHttpClient();

		User savedUser = new User();
		
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_USER;
		
		// This entity uses the default multipart mode, unlike the BROWSER_COMPATIBLE entities of
		// the other uploads.
		MultipartEntity entity = new MultipartEntity();
		
		entity.addPart("user_token", new StringBody(user_token));
		debug("Request:");
		// Only non-null fields of user become parts. A null field is left out of the request
		// rather than sent empty.
		if (user.email != null) {
			entity.addPart("email", new StringBody(user.email));
			debug("(email : "+user.email+")");
		}
		
		if (user.username != null) {
			entity.addPart("username", new StringBody(user.username));
			debug("(username : "+user.username+")");
		}

		if (user.mivoro_accept_from != null) {
			entity.addPart("mivoro_accept_from", new StringBody(user.mivoro_accept_from));
			debug("(mivoro_accept_from : "+user.mivoro_accept_from+")");
		}

		if (user.available_to_new_users != null) {
			entity.addPart("available_to_new_users", new StringBody(user.available_to_new_users));
			debug("(available_to_new_users : "+user.available_to_new_users+")");
		}
		
		if (user.notify_mivoro_receive != null) {
			entity.addPart("notify_mivoro_receive", new StringBody(user.notify_mivoro_receive));
			debug("(notify_mivoro_receive : "+user.notify_mivoro_receive+")");
		}

		if (user.notify_add_contact != null) {
			entity.addPart("notify_add_contact", new StringBody(user.notify_add_contact));
			debug("(notify_add_contact : "+user.notify_add_contact+")");
		}

		if (user.notify_receive_comment != null) {
			entity.addPart("notify_receive_comment", new StringBody(user.notify_receive_comment));
			debug("(notify_receive_comment : "+user.notify_receive_comment+")");
		}

		if (user.notify_friend_joins_mivoro != null) {
			entity.addPart("notify_friend_joins_mivoro", new StringBody(user.notify_friend_joins_mivoro));
			debug("(notify_friend_joins_mivoro : "+user.notify_friend_joins_mivoro+")");
		}

		if (user.notify_weekly_reminders != null) {
			entity.addPart("notify_weekly_reminders", new StringBody(user.notify_weekly_reminders));
			debug("(notify_weekly_reminders : "+user.notify_weekly_reminders+")");
		}

		// Password values appear in the debug log only as ***.
		if (user.password != null) {
			entity.addPart("password", new StringBody(user.password));
			debug("(password : ***)");
		}
		
		if (user.old_password != null) {
			entity.addPart("old_password", new StringBody(user.old_password));
			debug("(old_password : ***)");
		}
		
		entity.addPart("lang", new StringBody(Locale.getDefault().getLanguage()));
		
		// inject facebook deets
		if (connectToFacebook) {
			if (user.facebook_id != null) {
				entity.addPart("facebook_id", new StringBody(user.facebook_id));
				debug("(facebook_id : "+user.facebook_id+")");
			}
			
			if (user.facebook_token != null) {
				entity.addPart("facebook_token", new StringBody(user.facebook_token));
				debug("(facebook_token : "+user.facebook_token+")");
			}
			
			if (user.facebook_email != null) {
				entity.addPart("facebook_email", new StringBody(user.facebook_email));
				debug("(facebook_email : "+user.facebook_email+")");
			}
		}
		else {
			debug("(Facebook : \"\")");
			entity.addPart("facebook_id", new StringBody(""));
			entity.addPart("facebook_token", new StringBody(""));
			entity.addPart("facebook_email", new StringBody(""));
		}
		
		// inject twitter deets
		if (connectToTwitter) {
			if (user.twitter_id != null) {
				entity.addPart("twitter_id", new StringBody(user.twitter_id));
				debug("(twitter_id : "+user.twitter_id+")");
			}
			
			if (user.twitter_username != null) {
				entity.addPart("twitter_username", new StringBody(user.twitter_username));
				debug("(twitter_username : "+user.twitter_username+")");
			}
		
		}
		else {
			debug("(Twitter : \"\")");
			entity.addPart("twitter_id", new StringBody(""));
			entity.addPart("twitter_token", new StringBody(""));
			entity.addPart("twitter_secret", new StringBody(""));
			entity.addPart("twitter_username", new StringBody(""));			
		}
		
		// The photo part is added only when an image is given. A null image leaves the photo
		// untouched in the request.
		if (image != null)
			entity.addPart("photo_file", new FileBody(image));

		debug("Put - Url: " + url);

		try {
			// Add your data
			HttpPut httpput = new HttpPut(url);
			httpput.setEntity(entity);

			// Execute HTTP Put Request
			HttpResponse response = httpclient.execute(httpput);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					savedUser = gson.fromJson(reader, User.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
			// On any exception the returned User has success false.
			savedUser.success = false;
		}

		return savedUser;
	}
	
	public static Users getProfile(int domain, String user_token) {
		HttpClient httpclient = getHttpClient();

		Users users = new Users();
		
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_USER;
		
		url += "?user_token="+user_token;
		url += "&lang="+Locale.getDefault().getLanguage();

		debug("Get - Url: " + url);

		try {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Accept-Encoding", "gzip");
			httpget.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					users = gson.fromJson(reader, Users.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
		}

		return users;
	}
	
	public static Users getUser(int domain, String user_token, long user_id) {
		HttpClient httpclient = getHttpClient();

		Users users = new Users();
		
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_USER;
		
		url += "?user_token="+user_token;
		// user_id is appended as a decimal long.
		url += "&user_id="+user_id;
		url += "&lang="+Locale.getDefault().getLanguage();

		debug("Get - Url: " + url);

		try {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Accept-Encoding", "gzip");
			httpget.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					users = gson.fromJson(reader, Users.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
		}

		return users;
	}
	
	public static ServerResponse deactivateAccount(int domain, String user_token) {
		HttpClient httpclient = getHttpClient();

		ServerResponse responseFromServer = new ServerResponse();
		
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_USER;
		
		url += "?user_token="+user_token;
		url += "&lang="+Locale.getDefault().getLanguage();
		
		// HttpDeleteWithBody lets the DELETE carry a form body. user_token goes both in the query
		// string and in that body.
		HttpDeleteWithBody httpDelete = new HttpDeleteWithBody(url);
		
		debug("Delete - Url: " + url);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("user_token", user_token));
		
		for (NameValuePair pair : nameValuePairs)
			debug("Delete - ("+pair.getName()+", "+pair.getValue()+")");
		
		try {
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
			httpDelete.setEntity(ent);
			
			// Execute HTTP Delete Request
			HttpResponse response = httpclient.execute(httpDelete);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					responseFromServer = gson.fromJson(reader, ServerResponse.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
			
			// On any exception the returned response has success false.
			responseFromServer.success = false;
		}

		return responseFromServer;
	}
	
	public static ServerResponse buildShareVideo(int domain, String user_token, int mivoro_media_id, String media_source_id, String theme_id) {
		HttpClient httpclient = getHttpClient();

		ServerResponse responseFromServer = new ServerResponse();
		
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_SHARE_VIDEO;
		
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Accept-Encoding", "gzip");
		httppost.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));

		debug("Post - Url: " + url);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("user_token", user_token));
		// mivoro_media_id is sent in decimal under the field name mivoro_media_source_id.
		nameValuePairs.add(new BasicNameValuePair("mivoro_media_source_id", Integer.toString(mivoro_media_id)));
		nameValuePairs.add(new BasicNameValuePair("media_source_media_id", media_source_id));
		nameValuePairs.add(new BasicNameValuePair("mivoro_theme_id", theme_id));
        nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		
		for (NameValuePair pair : nameValuePairs)
			debug("Post - ("+pair.getName()+", "+pair.getValue()+")");
		
		try {
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(ent);
			
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					responseFromServer = gson.fromJson(reader, ServerResponse.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
			
			responseFromServer.success = false;
		}

		return responseFromServer;
	}	
	
	/**
	 * Gets a list of random users available to the user
	 * @param domain
	 */
	public static Users getRandomUsers(int domain, String user_token) {
		HttpClient httpclient = getHttpClient();

		Users users = new Users();
		
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_USER;
		
		url += "?user_token="+user_token;
		// Fixed filter: this call only ever asks for users with available_to_new_users=true.
		url += "&available_to_new_users=true";
		url += "&lang="+Locale.getDefault().getLanguage();

		debug("Get - Url: " + url);

		try {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Accept-Encoding", "gzip");
			httpget.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					users = gson.fromJson(reader, Users.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
		}

		return users;
	}

	/**
	 * Shared by the three login calls. It posts the prepared form to the login endpoint using the
	 * one-argument entity, which encodes as ISO-8859-1.
	 */
	private static User login(int domain, List<NameValuePair> nameValuePairs) {

		// Create a new HttpClient and Post Header
		HttpClient httpclient = getHttpClient();
		User userInfoRetrieved = new User();

		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_LOGIN;

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Accept-Encoding", "gzip");
		httppost.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));
		
		debug("Post - Url: "+url);
		for (NameValuePair pair : nameValuePairs)
			debug("Post - ("+pair.getName()+", "+("password".equals(pair.getName()) ? "***" : pair.getValue())+")");
		
		try {
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(ent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					userInfoRetrieved = gson.fromJson(reader, User.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
			
			// On any exception the returned User has success false.
			userInfoRetrieved.success = false;
		}

		return userInfoRetrieved;
	}
	
	/**
	 * The Facebook ids are joined into one comma-separated field before posting.
	 */
	public static SocialInvite getSocialInvite(int domain, String user_token, ArrayList<Long> listOfFacebookIDs) {
		HttpClient httpclient = getHttpClient();
		
		SocialInvite socialInvite = new SocialInvite();

		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_SOCIAL_INVITE;

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Accept-Encoding", "gzip");
		httppost.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));
		
		debug("Post - Url: "+url);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("user_token", user_token));
		
		if (listOfFacebookIDs != null) {
			String delimitedString = "";
			
			// No comma follows the last id, so [10, 20, 30] gives "10,20,30". A null list omits
			// facebook_id_list, while an empty list sends it as "".
			for (int i = 0; i < listOfFacebookIDs.size(); i++) {
				if (i != (listOfFacebookIDs.size() - 1))
					delimitedString += "" + listOfFacebookIDs.get(i) + ",";
				else
					delimitedString += "" + listOfFacebookIDs.get(i);
			}
			
			nameValuePairs.add(new BasicNameValuePair("facebook_id_list", delimitedString));
		}
		
        nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		
		for (NameValuePair pair : nameValuePairs)
			debug("Post - ("+pair.getName()+", "+pair.getValue()+")");
		
		try {
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(ent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					socialInvite = gson.fromJson(reader, SocialInvite.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
			
			// On any exception the returned SocialInvite has success false.
			socialInvite.success = false;
		}

		return socialInvite;
	}

	/**
	 * Connects 1 or many users to the user
	 * 
	 * @param domain
	 *            - the local, staging, or production environment
	 * @param user_token
	 *            - the user's token
	 * @param users
	 *            - the users whose Mivoro user IDs should be connected
	 * @param added_on_meet_new_user_screen
	 *            - 'external' reference to determine where user was added from.
	 * @return status of the operation
	 */
	public static ServerResponse addUserToFriendList(int domain, String user_token, ArrayList<User> users, boolean added_on_meet_new_user_screen) {
		// Create a new HttpClient and Post Header
		HttpClient httpclient = getHttpClient();
		ServerResponse responseFromServer = new ServerResponse();

		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_USER_MANAGEMENT;

		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Accept-Encoding", "gzip");
		httppost.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));
		
		debug("Post - Url: "+url);
		
		String delimitedUserIds = "";
		
		// Joins the user ids with commas and trims the last one: ids 5 and 7 give "5,7," and then
		// "5,7". users must be non-null. An empty list sends no user_id field at all.
		if (users.size() > 0) {
			for (User user : users)
				delimitedUserIds += user.user_id + ",";
			
			delimitedUserIds = delimitedUserIds.substring(0, (delimitedUserIds.length() - 1));
		}
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		nameValuePairs.add(new BasicNameValuePair("user_token", user_token));
		
		if (users.size() > 0)
			nameValuePairs.add(new BasicNameValuePair("user_id", delimitedUserIds));

		// Sent as the text "true" or "false".
		nameValuePairs.add(new BasicNameValuePair("added_on_meet_new_user_screen", "" + added_on_meet_new_user_screen));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		
		for (NameValuePair pair : nameValuePairs)
			debug("Post - ("+pair.getName()+", "+pair.getValue()+")");
		
		try {
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(ent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					responseFromServer = gson.fromJson(reader, ServerResponse.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
			
			responseFromServer.success = false;
		}

		return responseFromServer;
	}
	
	/**
	 * Removes the user from the specified contact list
	 * 
	 * @param domain
	 * @param user_token
	 * @param user_id
	 * @return the server's response
	 */
	public static ServerResponse removeUserFromContactList(int domain, String user_token, String user_id) {
		HttpClient httpclient = getHttpClient();

		ServerResponse responseFromServer = new ServerResponse();
		
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_USER_MANAGEMENT;
		
		// The contact-list DELETE carries user_token and user_id only in the form body.
		HttpDeleteWithBody httpDelete = new HttpDeleteWithBody(url);
		
		debug("Delete - Url: " + url);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("user_token", user_token));
		nameValuePairs.add(new BasicNameValuePair("user_id", user_id));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		
		for (NameValuePair pair : nameValuePairs)
			debug("Delete - ("+pair.getName()+", "+pair.getValue()+")");
		
		try {
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
			httpDelete.setEntity(ent);
			
			// Execute HTTP Delete Request
			HttpResponse response = httpclient.execute(httpDelete);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					responseFromServer = gson.fromJson(reader, ServerResponse.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
			
			responseFromServer.success = false;
		}

		return responseFromServer;
	}
	
	/**
	 * Invalidates a user's token
	 * 
	 * @param domain
	 *            - the local, staging, or production environment
	 * @param user_token
	 *            - the user's token
	 * @return the server's response
	 */
	public static ServerResponse logout(int domain, String user_token) {
		HttpClient httpclient = getHttpClient();
		ServerResponse responseFromServer = new ServerResponse();

		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_LOGIN;
		url += "?user_token="+user_token;
		
		// Logout is a DELETE on the login endpoint, with the token in both the query and the body.
		HttpDeleteWithBody httpDelete = new HttpDeleteWithBody(url);
		
		debug("Delete - Url: " + url);

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("user_token", user_token));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		
		for (NameValuePair pair : nameValuePairs)
			debug("Delete - ("+pair.getName()+", "+pair.getValue()+")");
		
		try {
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
			httpDelete.setEntity(ent);
			
			// Execute HTTP Delete Request
			HttpResponse response = httpclient.execute(httpDelete);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					responseFromServer = gson.fromJson(reader, ServerResponse.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
			
			responseFromServer.success = false;
		}

		return responseFromServer;
	}

	/**
	 * Kind of identifiers handed to compareToMivoroUserEmails
	 */
	public static enum UserType {
		/**
		 * ADDRESS_BOOK sends the list as email_list, FACEBOOK as facebook_id_list, and TWITTER as
		 * twitter_id_list.
		 */
		ADDRESS_BOOK,
		FACEBOOK,
		TWITTER
	};
	
	/**
	 * Takes a list of emails, Facebook IDs or Twitter IDs to be compared
	 * against the Mivoro database
	 * 
	 * @param domain
	 *            - the local, staging, or production environment
	 * @param user_token
	 *            - the user's token
	 * @param users
	 *            - an ArrayList of identifiers to be compared
	 * @param type
	 *            - the kind of identifiers in the list
	 * @return the matching Mivoro users
	 */
	public static Users compareToMivoroUserEmails(int domain, String user_token, ArrayList<String> users, UserType type) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("user_token", user_token));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

		String delimitedUsers = "";

		// Joined with commas and the trailing comma trimmed, so ["11", "22"] becomes "11,22". An
		// empty list still sends the field, as an empty string.
		for (String user : users)
			delimitedUsers += user + ",";

		// remove the terminating comma
		if (delimitedUsers.length() > 0)
			delimitedUsers = delimitedUsers.substring(0, (delimitedUsers.length() - 1));

		// The type decides which form field carries the list. A null type throws
		// NullPointerException from the switch.
		switch (type) {
			case ADDRESS_BOOK:
				nameValuePairs.add(new BasicNameValuePair("email_list", delimitedUsers));
				break;
			case FACEBOOK:
				nameValuePairs.add(new BasicNameValuePair("facebook_id_list", delimitedUsers));
				break;
			case TWITTER:
				nameValuePairs.add(new BasicNameValuePair("twitter_id_list", delimitedUsers));
				break;				
			default:
				break;
		}
		
		return compareToMivoroUser(domain, nameValuePairs);
	}
	
	/**
	 * Shared by compareToMivoroUserEmails. The caller decides which list field is present.
	 */
	private static Users compareToMivoroUser(int domain, List<NameValuePair> nameValuePairs) {
		// Create a new HttpClient and Post Header
		HttpClient httpclient = getHttpClient();
		Users userInfoRetrieved = new Users();

		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_USER;

		// The lookup goes out as a POST with method=GET in the query, so the identifier lists
		// travel in the form body rather than in the URL.
		url += "?method=GET";
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Accept-Encoding", "gzip");
		httppost.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));
		
		debug("Post - Url: "+url);
		for (NameValuePair pair : nameValuePairs)
			debug("Post - ("+pair.getName()+", "+pair.getValue()+")");
		
		try {
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(ent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					userInfoRetrieved = gson.fromJson(reader, Users.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
			
			// On any exception the returned Users has success false.
			userInfoRetrieved.success = false;
		}

		return userInfoRetrieved;
	}

	/**
	 * Retrieves the comments of a mivoro
	 * 
	 * @param domain
	 *            - the local, staging, or production environment
	 * @param user_token
	 *            - the user's token
	 * @param mivoro_id
	 *            - the mivoro's unique id
	 * @return the mivoro's comments
	 */
	public static Comments getMivoroComment(int domain, String user_token, long mivoro_id) {
		HttpClient httpclient = getHttpClient();

		Comments comments = new Comments();
		
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_COMMENTS;
		
		if (user_token != null)
			url += "?user_token="+user_token;
		
		// mivoro_id is appended as a decimal long.
		url += "&mivoro_id="+mivoro_id;
		url += "&lang="+Locale.getDefault().getLanguage();

		debug("Get - Url: " + url);

		try {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Accept-Encoding", "gzip");
			httpget.setHeader("Content-Type", "text/html; charset=utf-8");
			httpget.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					comments = gson.fromJson(reader, Comments.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
		}

		return comments;
	}

	/**
	 * Posts a comment to a mivoro
	 * 
	 * @param domain
	 *            - the local, staging, or production environment
	 * @param user_token
	 *            - the user's token
	 * @param mivoro_id
	 *            - the mivoro's unique id
	 * @param message
	 *            - the comment text
	 * @return the posted comment
	 * @throws UnsupportedEncodingException
	 */
	public static Comment postCommentToMivoro(int domain, String user_token, long mivoro_id, String message) throws UnsupportedEncodingException {
		HttpClient httpclient = getHttpClient();

		Comment commentApproved = new Comment();
		
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_COMMENTS;
		
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Accept-Encoding", "gzip");
		httppost.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));

		debug("Post - Url: " + url);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("user_token", user_token));
		nameValuePairs.add(new BasicNameValuePair("mivoro_id", String.valueOf(mivoro_id)));
		nameValuePairs.add(new BasicNameValuePair("comment_body", message));
        nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		
		for (NameValuePair pair : nameValuePairs)
			debug("Post - ("+pair.getName()+", "+pair.getValue()+")");
		
		try {
			// The comment text is form-encoded as UTF-8 so non-Latin characters survive. The
			// one-argument UrlEncodedFormEntity used elsewhere in this class defaults to
			// ISO-8859-1.
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
			httppost.setEntity(ent);
			
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					commentApproved = gson.fromJson(reader, Comment.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
			
			// On any exception the returned Comment has success false.
			commentApproved.success = false;
		}

		return commentApproved;
	}

	/**
	 * Retrieves the user's activity feed
	 * 
	 * @param domain
	 *            - the local, staging, or production environment
	 * @param user_token
	 *            - the user's token
	 * @return the user's activity feed
	 */
	public static ActivityFeed getActivityFeed(int domain, String user_token, int limit, int offset) {
		HttpClient httpclient = getHttpClient();

		ActivityFeed feed = new ActivityFeed();
		
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_ACTIVITY_FEED;
		
		url += "?user_token="+user_token;
		// Paging works as in searchUsers: limit 10 with offset 10 asks for the second page of 10
		// items.
		url += "&limit="+limit;
		url += "&offset="+offset;
		url += "&lang="+Locale.getDefault().getLanguage();

		debug("Get - Url: " + url);

		try {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Accept-Encoding", "gzip");
			httpget.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {

				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					feed = gson.fromJson(reader, ActivityFeed.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
		}

		return feed;
	}
	
	public static ServerResponse sendStat(int domain, String user_token, String signature, long stat_type_id, String stat_payload, Long mivoro_id, Long user_id) {
		HttpClient httpclient = getHttpClient();

		ServerResponse responseObject = new ServerResponse();
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_STATS;
		
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Accept-Encoding", "gzip");
		httppost.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));

		debug("Post - Url: " + url);

		// Create the list of name-value pairs that need to be POSTed
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
		// stat_type_id is always sent. Every other field is sent only when non-null, so mivoro_id
		// 42L sends "42" and a null mivoro_id sends nothing.
		nameValuePairs.add(new BasicNameValuePair("stat_type_id", String.valueOf(stat_type_id)));

		if (user_token != null)
			nameValuePairs.add(new BasicNameValuePair("user_token", user_token));

		if (stat_payload != null)
			nameValuePairs.add(new BasicNameValuePair("stat_payload", stat_payload));

		if (mivoro_id != null)
			nameValuePairs.add(new BasicNameValuePair("mivoro_id", String.valueOf(mivoro_id)));

		if (user_id != null)
			nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(user_id)));
		
		if (signature != null)
			nameValuePairs.add(new BasicNameValuePair("signature", signature));

		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

		for (NameValuePair pair : nameValuePairs)
			debug("Post - ("+pair.getName()+", "+pair.getValue()+")");

		// reader is declared outside the try so that finally can close it. Errors from close are
		// ignored.
		BufferedReader reader = null;
		try {
			// The HTTP POST request and get the server response
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
		    httppost.setEntity(ent);
		    
		    HttpResponse response = httpclient.execute(httppost);

		    InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				reader = new BufferedReader(new InputStreamReader(inputStream));
				responseObject = gson.fromJson(reader, ServerResponse.class);

				response.getEntity().consumeContent();
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
			
			// On any exception the returned object has success false, whether it is still the
			// default or was already parsed.
			responseObject.success = false;
		} finally {
			// finally close the buffered reader
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioe) {
				}
			}
		}
	    
	    return responseObject;
	}
	
	/**
	 * Removes an activity from the user's activity feed
	 * 
	 * @param domain
	 *            - the local, staging, or production environment
	 * @param user_token
	 *            - the user's token
	 * @param user_activity_id
	 *            - the activity to remove
	 * @return the server's response
	 */
	public static ServerResponse removeActivityFromFeed(int domain, String user_token, String user_activity_id) {
		HttpClient httpclient = getHttpClient();

		ServerResponse responseFromServer = new ServerResponse();
		
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_ACTIVITY_FEED;
		
		// Here the token and activity id travel only in the form body, not in the query.
		HttpDeleteWithBody httpDelete = new HttpDeleteWithBody(url);
		
		debug("Delete - Url: " + url);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("user_token", user_token));
		nameValuePairs.add(new BasicNameValuePair("user_activity_id", user_activity_id));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		
		for (NameValuePair pair : nameValuePairs)
			debug("Delete - ("+pair.getName()+", "+pair.getValue()+")");
		
		try {
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
			httpDelete.setEntity(ent);
			
			// Execute HTTP Delete Request
			HttpResponse response = httpclient.execute(httpDelete);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					responseFromServer = gson.fromJson(reader, ServerResponse.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
			
			responseFromServer.success = false;
		}

		return responseFromServer;
	}

	/**
	 * Creates a user account using the specified account info
	 * 
	 * @param domain
	 *            - the local, staging, or production environment
	 * @param nameValuePairs
	 *            - the account info to post
	 * @return the created user
	 */
	private static User createUser(int domain, List<NameValuePair> nameValuePairs) {
		// The password is masked when the fields are logged. getHttpClient runs after logging but
		// before fromJson, which is all that gson needs.
		User userInfoRetrieved = new User();

		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_USER;

		debug("Post - Url: "+url);
		for (NameValuePair pair : nameValuePairs)
			debug("Post - ("+pair.getName()+", "+("password".equals(pair.getName()) ? "***" : pair.getValue())+")");
		
		// Create a new HttpClient and Post Header
		HttpClient httpclient = getHttpClient();
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Accept-Encoding", "gzip");
		httppost.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));
		
		try {
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
			httppost.setEntity(ent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					userInfoRetrieved = gson.fromJson(reader, User.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
			
			// On any exception the returned User has success false.
			userInfoRetrieved.success = false;
		}

		return userInfoRetrieved;
	}

	/**
	 * Creates a Mivoro with a theme using the existing form
	 * 
	 * @param domain
	 *            - the local, staging, or production environment
	 * @param user_token
	 *            - The user's unique identifier
	 * @param song
	 *            - the track the Mivoro is made of
	 * @param theme
	 *            - The theme to use to generate the Mivoro
	 * @param message
	 *            - Custom user message
	 * @param recipients
	 *            - a list of users
	 * @param cross_post_facebook
	 *            - crosspost flag for Facebook, "N" if null
	 * @param cross_post_twitter
	 *            - crosspost flag for Twitter, "N" if null
	 * @param reply_id
	 *            - the Mivoro this one replies to, -1 or 0 for none
	 * @return the status of the created Mivoro
	 */
	public static MivoroStatus createMivoroWithTheme(int domain, String user_token, Song song, Theme theme, String message, ArrayList<Recipients> recipients, String cross_post_facebook, String cross_post_twitter, long reply_id) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(15);
		nameValuePairs.add(new BasicNameValuePair("user_token", user_token));
		// song and theme are dereferenced without checks, so both must be non-null. title and
		// artist are always sent. album and the URL fields are sent only when non-null.
		nameValuePairs.add(new BasicNameValuePair("mivoro_media_source_id", Integer.toString(song.mivoro_media_source_id)));
		nameValuePairs.add(new BasicNameValuePair("media_source_media_id", song.media_source_media_id));
		nameValuePairs.add(new BasicNameValuePair("title", song.title));
		nameValuePairs.add(new BasicNameValuePair("artist", song.artist));
        nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

		if (song.album != null)
			nameValuePairs.add(new BasicNameValuePair("album", song.album));

		if (song.photo_url != null)
			nameValuePairs.add(new BasicNameValuePair("photo_url", song.photo_url));
		
		if (song.itunes_track_url != null)
			nameValuePairs.add(new BasicNameValuePair("itunes_track_url", song.itunes_track_url));		
		
		if (song.itunes_preview_url != null)
			nameValuePairs.add(new BasicNameValuePair("itunes_preview_url", song.itunes_preview_url));		

		if (song.soundcloud_stream_url != null)
			nameValuePairs.add(new BasicNameValuePair("soundcloud_stream_url", song.soundcloud_stream_url));		

		if (song.soundcloud_track_url != null)
			nameValuePairs.add(new BasicNameValuePair("soundcloud_track_url", song.soundcloud_track_url));

		// Both -1 and 0 mean no reply. Any other value is sent as reply_to_mivoro_id in decimal, so
		// 42 sends "42".
		if (reply_id != -1 && reply_id != 0)
			nameValuePairs.add(new BasicNameValuePair("reply_to_mivoro_id", String.valueOf(reply_id)));
		
		nameValuePairs.add(new BasicNameValuePair("mivoro_theme_id", theme.mivoro_theme_id));

		if (message != null)
			nameValuePairs.add(new BasicNameValuePair("message", message));

		// A comma follows every recipient but the last. Two recipients with user_id 5 and 9 give
		// [{"user_id" : 5},{"user_id" : 9}]. A null or empty list leaves the recipients field out.
		if (recipients != null && recipients.size() != 0) {
			int counter = 0;
			String json = "[";
			for (Recipients recipient : recipients) {
				if (recipient.user_id != null) {
					json += "{\"user_id\" : " + recipient.user_id + "}";
				}
				
				if (recipient.email != null) {
					json += "{\"email\" : \"" + recipient.email + "\"}";
				}
				
				if (recipient.mobile_phone_number != null && recipient.recipient_name != null) {
					json += "{\"mobile_phone_number\" : \""+ recipient.mobile_phone_number +"\", \"recipient_name\" : \""+ recipient.recipient_name +"\"}";
				}
				
				counter++;
				
				// add comma if we have more objects
				if (counter < recipients.size()) {
					json += ",";
				}
			}
			json += "]";
			nameValuePairs.add(new BasicNameValuePair("recipients", json));
		}

		// Both cross-post flags default to "N". A non-null argument is sent exactly as given.
		String crossPostFacebook = "N";
		String crossPostTwitter = "N";

		if (cross_post_facebook != null)
			crossPostFacebook = cross_post_facebook;

		if (cross_post_twitter != null)
			crossPostTwitter = cross_post_twitter;

		nameValuePairs.add(new BasicNameValuePair("did_crosspost_to_facebook", crossPostFacebook));
		nameValuePairs.add(new BasicNameValuePair("did_crosspost_to_twitter", crossPostTwitter));

		return createMivoro(domain, nameValuePairs);
	}

	/**
	 * Creates a Mivoro with a photo using the existing form
	 * 
	 * @param domain
	 *            - the local, staging, or production environment
	 * @param user_token
	 *            - The user's token
	 * @param song
	 *            - the track the Mivoro is made of
	 * @param theme
	 *            - The theme to use to generate the Mivoro
	 * @param message
	 *            - Custom user message
	 * @param recipients
	 *            - a list of users
	 * @param cross_post_facebook
	 *            - crosspost flag for Facebook, "N" if null
	 * @param cross_post_twitter
	 *            - crosspost flag for Twitter, "N" if null
	 * @param points
	 *            - the drawn strokes, each a list of points
	 * @param image
	 *            - the image file that should be sent to the server
	 * @param reply_id
	 *            - the Mivoro this one replies to, -1 or 0 for none
	 * @return the status of the created Mivoro
	 */
	public static MivoroStatus createMivoroWithPhoto(int domain, String user_token, Song song, Theme theme, String message, ArrayList<Recipients> recipients, String cross_post_facebook, String cross_post_twitter, ArrayList<Points> points, File image, long reply_id) {
		// Create the MultiPart object we will need to send down
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		// add attributes to request
		try {
			// StringBody declares UnsupportedEncodingException, which is why building the parts
			// sits inside its own try.
			entity.addPart("user_token", new StringBody(user_token));
			entity.addPart("mivoro_media_source_id", new StringBody(Integer.toString(song.mivoro_media_source_id)));
			entity.addPart("media_source_media_id", new StringBody(song.media_source_media_id));
			entity.addPart("title", new StringBody(song.title, Charset.forName("UTF-8")));
			entity.addPart("artist", new StringBody(song.artist, Charset.forName("UTF-8")));
			entity.addPart("mivoro_theme_id", new StringBody(theme.mivoro_theme_id));
			entity.addPart("lang", new StringBody(Locale.getDefault().getLanguage()));

			if (song.album != null)
				entity.addPart("album", new StringBody(song.album, Charset.forName("UTF-8")));
	
			if (song.photo_url != null)
				entity.addPart("photo_url", new StringBody(song.photo_url));
			
			if (song.itunes_track_url != null)
				entity.addPart("itunes_track_url", new StringBody(song.itunes_track_url));		
			
			if (song.itunes_preview_url != null)
				entity.addPart("itunes_preview_url", new StringBody(song.itunes_preview_url));		

			if (song.soundcloud_stream_url != null)
				entity.addPart("soundcloud_stream_url", new StringBody(song.soundcloud_stream_url));		

			if (song.soundcloud_track_url != null)
				entity.addPart("soundcloud_track_url", new StringBody(song.soundcloud_track_url));

			if (reply_id != -1 && reply_id != 0)
				entity.addPart("reply_to_mivoro_id", new StringBody(String.valueOf(reply_id)));
			

			if (message != null)
				entity.addPart("message", new StringBody(message, Charset.forName("UTF-8")));

			// Same recipients format as createMivoroWithTheme: a comma after every recipient but
			// the last, and no field when the list is null or empty.
			if (recipients != null && recipients.size() != 0) {
				int counter = 0;
				String json = "[";
				for (Recipients recipient : recipients) {
					if (recipient.user_id != null) {
						json += "{\"user_id\" : " + recipient.user_id + "}";
					}
					
					if (recipient.email != null) {
						json += "{\"email\" : \"" + recipient.email + "\"}";
					}
					
					if (recipient.mobile_phone_number != null && recipient.recipient_name != null) {
						json += "{\"mobile_phone_number\" : \""+ recipient.mobile_phone_number +"\", \"recipient_name\" : \""+ recipient.recipient_name +"\"}";
					}
					
					counter++;
					
					// add comma if we have more objects
					if (counter < recipients.size()) {
						json += ",";
					}
				}
				json += "]";
				entity.addPart("recipients", new StringBody(json));
			}

			String crossPostFacebook = "N";
			String crossPostTwitter = "N";
	
			if (cross_post_facebook != null)
				crossPostFacebook = cross_post_facebook;
	
			if (cross_post_twitter != null)
				crossPostTwitter = cross_post_twitter;
	
			entity.addPart("did_crosspost_to_facebook", new StringBody(crossPostFacebook));
			entity.addPart("did_crosspost_to_twitter", new StringBody(crossPostTwitter));

			// add the photo
			entity.addPart("photo_file", new FileBody(image));
	
			// drawing_data is an array of strokes, and each stroke is an array of point objects.
			// Commas separate points within a stroke and strokes within the list. One stroke with
			// points (3,4) and (5,6) and colour c gives [[{"x" : 3, "y" : 4,"colour" : "c"},{"x" :
			// 5, "y" : 6,"colour" : "c"}]]. A null or empty list leaves the field out.
			if (points != null && points.size() != 0) {
				// convert the drawing arrays to JSON
				String json = "[";
				int strokesWritten = 0;
				for (int i = 0; i < points.size(); i++) {
	
					json += "[";
	
					int pointsWritten = 0;
					for (int j = 0; j < points.get(i).points.size(); j++) {
						json += "{";
	
						json += "\"x\" : " + points.get(i).points.get(j).x + ", ";
						json += "\"y\" : " + points.get(i).points.get(j).y + ",";
						json += "\"colour\" : \"" + points.get(i).points.get(j).colour + "\"";
	
						json += "}";
	
						pointsWritten++;
	
						// add comma if we have more objects
						if (pointsWritten < points.get(i).points.size()) {
							json += ",";
						}
					}
	
					json += "]";
	
					strokesWritten++;
	
					// add comma if we have more objects
					if (strokesWritten < points.size()) {
						json += ",";
					}
				}
				json += "]";
	
				entity.addPart("drawing_data", new StringBody(json));
			}
		} catch (Exception e) {
			// A part that cannot be built (e.g. a null song field) fails the send; no partial form is posted.
			return new MivoroStatus();
		}

		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_MIVORO;
		
		debug("Post - Url: " + url);

		HttpClient httpclient = getHttpClient();

		MivoroStatus createdMivoro = new MivoroStatus();
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Accept-Encoding", "gzip");
		httppost.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));
		
		try {
			httppost.setEntity(entity);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					createdMivoro = gson.fromJson(reader, MivoroStatus.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
			// On any exception the returned MivoroStatus has success false.
			createdMivoro.success = false;
		}

		return createdMivoro;
	}

	/**
	 * Creates a Mivoro with a video using the existing form
	 * 
	 * @param domain
	 *            - the local, staging, or production environment
	 * @param user_token
	 *            - The user's token
	 * @param song
	 *            - the track the Mivoro is made of
	 * @param theme
	 *            - The theme to use to generate the Mivoro
	 * @param message
	 *            - Custom user message
	 * @param recipients
	 *            - a list of users
	 * @param cross_post_facebook
	 *            - crosspost flag for Facebook, "N" if null
	 * @param cross_post_twitter
	 *            - crosspost flag for Twitter, "N" if null
	 * @param video
	 *            - the video file
	 * @param reply_id
	 *            - the Mivoro this one replies to, -1 or 0 for none
	 * @return the status of the created Mivoro
	 */
	public static MivoroStatus createMivoroWithVideo(int domain, String user_token, Song song, Theme theme, String message, ArrayList<Recipients> recipients, String cross_post_facebook, String cross_post_twitter, File video, long reply_id) {
		// Create the MultiPart object we will need to send down
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		// add attributes to request
		try {
			entity.addPart("user_token", new StringBody(user_token));
			entity.addPart("mivoro_media_source_id", new StringBody(Integer.toString(song.mivoro_media_source_id)));
			entity.addPart("media_source_media_id", new StringBody(song.media_source_media_id));
			entity.addPart("title", new StringBody(song.title, Charset.forName("UTF-8")));
			entity.addPart("artist", new StringBody(song.artist, Charset.forName("UTF-8")));
			entity.addPart("mivoro_theme_id", new StringBody(theme.mivoro_theme_id));
			entity.addPart("lang", new StringBody(Locale.getDefault().getLanguage()));

			if (song.album != null)
				entity.addPart("album", new StringBody(song.album, Charset.forName("UTF-8")));
	
			if (song.photo_url != null)
				entity.addPart("photo_url", new StringBody(song.photo_url));
			
			if (song.itunes_track_url != null)
				entity.addPart("itunes_track_url", new StringBody(song.itunes_track_url));		
			
			if (song.itunes_preview_url != null)
				entity.addPart("itunes_preview_url", new StringBody(song.itunes_preview_url));		

			if (song.soundcloud_stream_url != null)
				entity.addPart("soundcloud_stream_url", new StringBody(song.soundcloud_stream_url));		

			if (song.soundcloud_track_url != null)
				entity.addPart("soundcloud_track_url", new StringBody(song.soundcloud_track_url));

			if (reply_id != -1 && reply_id != 0)
				entity.addPart("reply_to_mivoro_id", new StringBody(String.valueOf(reply_id)));
		
			if (message != null)
				entity.addPart("message", new StringBody(message, Charset.forName("UTF-8")));

			// Same recipients format as the other create methods. A null or empty list sends no
			// recipients part.
			if (recipients != null && recipients.size() != 0) {
				int counter = 0;
				String json = "[";
				for (Recipients recipient : recipients) {
					if (recipient.user_id != null) {
						json += "{\"user_id\" : " + recipient.user_id + "}";
					}
					
					if (recipient.email != null) {
						json += "{\"email\" : \"" + recipient.email + "\"}";
					}
					
					if (recipient.mobile_phone_number != null && recipient.recipient_name != null) {
						json += "{\"mobile_phone_number\" : \""+ recipient.mobile_phone_number +"\", \"recipient_name\" : \""+ recipient.recipient_name +"\"}";
					}
					
					counter++;
					
					// add comma if we have more objects
					if (counter < recipients.size()) {
						json += ",";
					}
				}
				json += "]";
				entity.addPart("recipients", new StringBody(json));
			}	
			
			String crossPostFacebook = "N";
			String crossPostTwitter = "N";
	
			if (cross_post_facebook != null)
				crossPostFacebook = cross_post_facebook;
	
			if (cross_post_twitter != null)
				crossPostTwitter = cross_post_twitter;
	
			entity.addPart("did_crosspost_to_facebook", new StringBody(crossPostFacebook));
			entity.addPart("did_crosspost_to_twitter", new StringBody(crossPostTwitter));
				
			// add the video
			entity.addPart("video_file", new FileBody(video));
		} catch (Exception e) {
			// A part that cannot be built (e.g. a null song field) fails the send; no partial form is posted.
			return new MivoroStatus();
		}

		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_MIVORO;
		
		debug("Post - Url: " + url);

		HttpClient httpclient = getHttpClient();

		MivoroStatus createdMivoro = new MivoroStatus();
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Accept-Encoding", "gzip");
		httppost.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));
		
		try {
			httppost.setEntity(entity);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					createdMivoro = gson.fromJson(reader, MivoroStatus.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
			
			// On any exception the returned MivoroStatus has success false.
			createdMivoro.success = false;
		}

		return createdMivoro;
	}
	
	/**
	 * Posts a new Mivoro with the given form fields
	 * 
	 * @param domain
	 *            - the local, staging, or production environment
	 * @param nameValuePairs
	 *            - the form fields to post
	 * @return the status of the created Mivoro
	 */
	private static MivoroStatus createMivoro(int domain, List<NameValuePair> nameValuePairs) {
		// Posts the url-encoded form from createMivoroWithTheme, encoded as UTF-8 so a message or
		// title in any script arrives as typed.
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_MIVORO;
		
		debug("Post - Url: "+url);
		for (NameValuePair pair : nameValuePairs)
			debug("Post - ("+pair.getName()+", "+pair.getValue()+")");
		
		// Create a new HttpClient and Post Header
		HttpClient httpclient = getHttpClient();

		MivoroStatus createdMivoro = new MivoroStatus();
		HttpPost httppost = new HttpPost(url);
		httppost.setHeader("Accept-Encoding", "gzip");
		httppost.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));
		
		try {
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
			httppost.setEntity(ent);

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					createdMivoro = gson.fromJson(reader, MivoroStatus.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
			
			// On any exception the returned MivoroStatus has success false.
			createdMivoro.success = false;
		}

		return createdMivoro;
	}

	/**
	 * Retrieves a mivoro
	 * 
	 * @param domain
	 *            - the local, staging, or production environment
	 * @param user_token
	 *            - the user's token
	 * @param mivoro_id
	 *            - the mivoro's unique id
	 * @return the retrieved mivoro
	 */
	public static Rithms getMivoro(int domain, String user_token, long mivoro_id) {
		HttpClient httpclient = getHttpClient();

		Rithms retrievedMivoro = new Rithms();
		
		String url = MivoroAPI.chooseDomain(domain);
		url += MivoroAPI.API_VERSION+MivoroAPI.API_MIVORO;
		
		if (user_token != null)
			url += "?user_token="+user_token;
		
		// mivoro_id is appended as a decimal long.
		url += "&mivoro_id="+mivoro_id;
		url += "&lang="+Locale.getDefault().getLanguage();

		debug("Get - Url: " + url);

		try {
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("Accept-Encoding", "gzip");
			httpget.setHeader("User-Agent", String.format(USER_AGENT, Build.VERSION.RELEASE));

			// Execute HTTP Get Request
			HttpResponse response = httpclient.execute(httpget);
			InputStream inputStream = response.getEntity().getContent();
			final Header contentEncoding = response.getFirstHeader("Content-Encoding");

			// if response is GZIP encoded, wrap entity. Checks for nullity.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
				inputStream = new GZIPInputStream(inputStream);

			if (inputStream != null) {
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
				try {
					retrievedMivoro = gson.fromJson(reader, Rithms.class);
				} finally {
					response.getEntity().consumeContent();
				}
			}
		} catch (Exception e) {
			if (_DEBUG)
				e.printStackTrace();
		}

		return retrievedMivoro;
	}

	/**
	 * When _DEBUG is false the domain argument is ignored and every request goes to PRODUCTION.
	 * With _DEBUG set, 0 selects PRODUCTION, 1 STAGING and 2 LOCAL. Any other value keeps the
	 * LOCAL default, so chooseDomain(7) gives LOCAL.
	 */
	private static String chooseDomain(int domain) {
		String baseUrl;
		
		if (_DEBUG) {
			baseUrl = LOCAL;
			// For choosing which server to point to
			switch (domain) {
			case 0:
				baseUrl = PRODUCTION;
				break;
			case 1:
				baseUrl = STAGING;
				break;
			case 2:
				baseUrl = LOCAL;
				break;
			}
		} else {
			// always point to production
			baseUrl = PRODUCTION;
		}

		// The system property mivoro.api.url, when set, replaces the choice (e.g. a local server).
		return System.getProperty("mivoro.api.url", baseUrl);
	}
	
	/**
	 * Logs only when _DEBUG is set, but callers build the message string either way.
	 */
	public static void debug(String message) {
		if (_DEBUG)
			Log.d(TAG, message);
	}
}
