// Stand-in for the Facebook Android SDK 3.x UiLifecycleHelper, for running the app here; not the real
// SDK. While the activity is resumed its callback hears the state changes of the active session.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		if (callback != null)
			Session.getActiveSession().addCallback(callback);
	}

	public void onPause() {
		Session.getActiveSession().removeCallback(callback);
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}

	/**
	 * The SDK passes this on to the active session's onActivityResult; here nothing happens.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
