// Stand-in for the Urban Airship Android SDK 2.x AirshipConfigOptions, for running the app here; not
// the real SDK. Only holds the options; nothing is read from assets.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
	public String developmentAppKey;
	public String developmentAppSecret;
	public String productionAppKey;
	public String productionAppSecret;
	public String gcmSender;
	public boolean analyticsEnabled = true;
	public boolean inProduction = false;

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		// Keys stay null; the real method loads airshipconfig.properties.
		return new AirshipConfigOptions();
	}
}
