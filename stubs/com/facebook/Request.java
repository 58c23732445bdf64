// Stand-in for the Facebook Android SDK 3.x Request, for running the app here; not the real SDK.
// Requests answer from the account a test signed in (Session.signInForTest) while the given session
// is open, else with an error. The callback runs on the main thread.
package com.facebook;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private static final int ME = 0, MY_FRIENDS = 1, UPLOAD_PHOTO = 2;

	private final Session session;
	private final int kind;
	private final Object callback;
	private Bundle parameters = new Bundle();

	private Request(Session session, int kind, Object callback) {
		this.session = session;
		this.kind = kind;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, ME, callback);
	}

	public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
		return new Request(session, MY_FRIENDS, callback);
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		Request request = new Request(session, UPLOAD_PHOTO, callback);
		request.parameters.putParcelable("picture", image);
		return request;
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters == null ? new Bundle() : parameters;
	}

	public void executeAsync() {
		// Runs on a later main-looper turn with no network call, unlike the SDK, which sends the
		// Graph request from a background task and returns a RequestAsyncTask.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				complete();
			}
		});
	}

	private void complete() {
		Session.Account account = Session.account();
		FacebookRequestError error = null;
		// The session is not open, or no Facebook account is signed in.
		if (session == null || !session.isOpened() || account == null)
			error = new FacebookRequestError();
		try {
			if (kind == ME) {
				GraphUser me = error != null ? null
						: new JsonGraphUser(new JSONObject().put("id", account.id).put("first_name", account.firstName)
								.put("last_name", account.lastName).put("email", account.email));
				((GraphUserCallback) callback).onCompleted(me, new Response(me, error));
			} else if (kind == MY_FRIENDS) {
				List<GraphUser> friends = null;
				if (error == null) {
					friends = new ArrayList<GraphUser>();
					// Friends carry only their id here, whereas the SDK's friend list also gives
					// their names.
					for (String id : account.friendIds)
						friends.add(new JsonGraphUser(new JSONObject().put("id", id)));
				}
				((GraphUserListCallback) callback).onCompleted(friends, new Response(null, error));
			} else {
				Object picture = parameters.getParcelable("picture");
				// No picture to upload.
				if (error == null && !(picture instanceof Bitmap))
					error = new FacebookRequestError();
				GraphUser photo = null;
				if (error == null) {
					synchronized (Session.class) {
						// The picture is only added to the account's list, where the SDK posts it
						// to the user's photos.
						account.uploadedPhotos.add((Bitmap) picture);
					}
					photo = new JsonGraphUser(new JSONObject().put("id", UUID.randomUUID().toString()));
				}
				if (callback != null)
					((Callback) callback).onCompleted(new Response(photo, error));
			}
		} catch (JSONException e) {
			throw new FacebookException(e.toString());
		}
	}

	/** A graph object read from its JSON; the user fields stay null where the JSON has none. */
	private static class JsonGraphUser implements GraphUser {
		private final JSONObject json;

		JsonGraphUser(JSONObject json) {
			this.json = json;
		}

		public Object getProperty(String propertyName) {
			return json.opt(propertyName);
		}

		public JSONObject getInnerJSONObject() {
			return json;
		}

		public String getId() {
			return json.optString("id", null);
		}

		public String getFirstName() {
			return json.optString("first_name", null);
		}

		public String getLastName() {
			return json.optString("last_name", null);
		}
	}
}
