// Stand-in for the Facebook Android SDK 3.x Session, for running the app here; not the real SDK.
// No Facebook account is signed in unless a test calls signInForTest; then a login opens the
// session for that account. State changes reach the callbacks on the main thread.
package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		/**
		 * The activity is ignored here, while the SDK uses it to show the permission prompt.
		 */
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	/** The Facebook account of the device, set only by a test. */
	static class Account {
		final String id, firstName, lastName, email;
		final List<String> friendIds;
		final List<Bitmap> uploadedPhotos = new ArrayList<Bitmap>();

		Account(String id, String firstName, String lastName, String email, List<String> friendIds) {
			this.id = id;
			this.firstName = firstName;
			this.lastName = lastName;
			this.email = email;
			this.friendIds = friendIds == null ? new ArrayList<String>() : new ArrayList<String>(friendIds);
		}
	}

	private static Account account;
	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	/** Test only: signs a Facebook account in on the device and starts a fresh, unopened session. */
	public static synchronized void signInForTest(String id, String firstName, String lastName, String email, List<String> friendIds) {
		account = new Account(id, firstName, lastName, email, friendIds);
		activeSession = new Session();
	}

	/** Test only: no account signed in any more, fresh unopened session, nothing uploaded. */
	public static synchronized void signOutForTest() {
		account = null;
		activeSession = new Session();
	}

	/** Test only: the photos uploaded with newUploadPhotoRequest for the signed-in account. */
	public static synchronized List<Bitmap> getUploadedPhotosForTest() {
		return account == null ? new ArrayList<Bitmap>() : new ArrayList<Bitmap>(account.uploadedPhotos);
	}

	static synchronized Account account() {
		return account;
	}

	public static synchronized Session getActiveSession() {
		if (activeSession == null)
			activeSession = new Session();
		return activeSession;
	}

	/**
	 * The activity and allowLoginUI are ignored, so a signed-in account always opens the session;
	 * in the SDK, allowLoginUI false opens only from a cached token.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = getActiveSession();
		if (session.isOpened())
			session.deliver(session.state, null, callback);
		else
			session.open(null, callback);
		return session.isOpened() ? session : null;
	}

	/** Used by LoginButton: opens for the signed-in account with the given read permissions, or fails without one. */
	public synchronized void open(List<String> readPermissions, StatusCallback once) {
		// This runs in any state, a closed session included, whereas the SDK opens only a session
		// still in CREATED and throws otherwise.
		Account current = account();
		if (current == null) {
			changeState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("No Facebook account is signed in"), once);
			return;
		}
		accessToken = "fbtoken-" + UUID.randomUUID();
		permissions.clear();
		if (readPermissions != null)
			permissions.addAll(readPermissions);
		changeState(SessionState.OPENED, null, once);
	}

	/** Used by LoginButton to log out. */
	public synchronized void close(StatusCallback once) {
		accessToken = null;
		permissions.clear();
		changeState(SessionState.CLOSED, null, once);
	}

	private void changeState(SessionState newState, Exception exception, StatusCallback once) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			deliver(newState, exception, callback);
		if (once != null && !callbacks.contains(once))
			deliver(newState, exception, once);
	}

	private void deliver(final SessionState s, final Exception exception, final StatusCallback callback) {
		if (callback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.call(Session.this, s, exception);
			}
		});
	}

	synchronized void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}

	synchronized void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public synchronized boolean isOpened() {
		return state.isOpened();
	}

	public synchronized String getAccessToken() {
		return accessToken;
	}

	public synchronized List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	/**
	 * Every permission is granted at once with no prompt, unlike the SDK, which asks the user
	 * first.
	 */
	public synchronized void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened())
			throw new UnsupportedOperationException("Session: new permissions can only be requested for an open session");
		for (String permission : request.permissions)
			if (!permissions.contains(permission))
				permissions.add(permission);
		changeState(SessionState.OPENED_TOKEN_UPDATED, null, null);
	}

	public void closeAndClearTokenInformation() {
		close(null);
	}

	/** No login screen is ever started here, so no result belongs to the session. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
