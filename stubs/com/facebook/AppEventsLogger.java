// Stand-in for the Facebook Android SDK 3.x AppEventsLogger, for running the app here; not the real
// SDK. Nothing is logged.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	/**
	 * The application id is ignored, whereas the SDK sends an app-activation event for it.
	 */
	public static void activateApp(Context context, String applicationId) {
	}
}
