// Stand-in for the Urban Airship Android SDK 2.x UAirship, for running the app here; not the real
// SDK. takeOff only records the application and its options.
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.analytics.Analytics;

public class UAirship {
	private static final UAirship INSTANCE = new UAirship();

	private final Analytics analytics = new Analytics();
	private Context applicationContext;

	public static void takeOff(Application application, AirshipConfigOptions options) {
		// options is neither kept nor used here, while the real takeOff configures the SDK from
		// it.
		INSTANCE.applicationContext = application.getApplicationContext();
	}

	public static UAirship shared() {
		return INSTANCE;
	}

	/** The context given to takeOff, null before it. */
	public Context getApplicationContext() {
		return applicationContext;
	}

	public Analytics getAnalytics() {
		return analytics;
	}
}
