// Stand-in for the Urban Airship Android SDK 2.x Analytics, for running the app here; not the real
// SDK. Nothing is recorded or sent.
package com.urbanairship.analytics;

import android.app.Activity;

public class Analytics {

	public void activityStarted(Activity activity) {
	}

	public void activityStopped(Activity activity) {
	}
}
