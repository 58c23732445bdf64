// Stand-in for the Flurry Analytics SDK FlurryAgent, for running the app here; not the real SDK.
// Nothing is recorded or sent.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
