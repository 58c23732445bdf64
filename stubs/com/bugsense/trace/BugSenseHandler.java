// Stand-in for the BugSense SDK BugSenseHandler, for running the app here; not the real SDK.
// Crashes are not reported anywhere.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

	/**
	 * The key is ignored and nothing starts, unlike the SDK, which starts a crash-reporting
	 * session with it.
	 */
	public static void initAndStartSession(Context context, String apiKey) {
	}
}
