package com.dorsaza.mivoro.utils;

import android.app.Activity;
import android.content.Context;

import com.bugsense.trace.BugSenseHandler;
import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.dorsaza.mivoro.R;
import com.mivoro.api.MivoroAPI;
import com.urbanairship.UAirship;

/**
 * Utility methods for activating/deactivating all external analytics systems used
 */
public class InformationUtils {

	/**
	 * Initializes Flurry analytics system by starting session if SDK >= gingerbread MR1
	 * @param context
	 */
	public static void activateFlurry(Context context) {
		// Uses the same SDK check as deactivateFlurry, so start and end calls stay paired on every
		// device.
		if(Utils.hasGingerBreadMR1()) {
			FlurryAgent.onStartSession(context, MivoroAPI._DEBUG ? "YOUR_FLURRY_DEBUG_KEY" : "YOUR_FLURRY_RELEASE_KEY");
		}
	}

	/**
	 * Stops Flurry analytics system session if SDK >= gingerbread MR1
	 * @param context
	 */
	public static void deactivateFlurry(Context context) {
		if(Utils.hasGingerBreadMR1())
			FlurryAgent.onEndSession(context);
	}

	/**
	 * Starts analytics data gathering for activity
	 * @param context
	 */
	public static void activateUrbanAirship(Activity context) {
		UAirship.shared().getAnalytics().activityStarted(context);
	}

	/**
	 * Stops analytics data gathering for activity
	 * @param context
	 */
	public static void deactivateUrbanAirship(Activity context) {
		UAirship.shared().getAnalytics().activityStopped(context);
	}

	/**
	 * Activates FacebookSDK and starts logging of app details to Facebook servers
	 * @param context
	 */
	public static void activateFacebookLogging(Context context) {
		try {
			// Exceptions are caught here so they never reach the caller; a failed Facebook
			// activation only skips logging.
			AppEventsLogger.activateApp(context, context.getString(R.string.app_id));
		}catch (Exception ignored) {}
	}

	public static void activateBugsense(Context context) {
		BugSenseHandler.initAndStartSession(context, "YOUR_BUGSENSE_API_KEY");
	}

}
