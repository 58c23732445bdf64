// Stand-in for the Urban Airship Android SDK 2.x PushManager, for running the app here; not the real
// SDK. No push service is reached. Once push is enabled after takeOff, the device gets an APID that
// stays the same for the app's data. A test can open a notification with openNotificationForTest,
// which broadcasts it to the registered intent receiver as a device would.
package com.urbanairship.push;

import java.util.Map;
import java.util.UUID;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.urbanairship.UAirship;

public class PushManager {
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

	private static final PushManager INSTANCE = new PushManager();
	private static final String PREFS = "com.urbanairship.push.stand_in";

	private Class<? extends BroadcastReceiver> intentReceiver;

	public static PushManager shared() {
		return INSTANCE;
	}

	public static void enablePush() {
		Context context = UAirship.shared().getApplicationContext();
		if (context == null)
			return;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getString("apid", null) == null)
			prefs.edit().putString("apid", UUID.randomUUID().toString()).commit();
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		intentReceiver = receiver;
	}

	/** The device's push id, null until push is enabled after takeOff. */
	public String getAPID() {
		Context context = UAirship.shared().getApplicationContext();
		if (context == null)
			return null;
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("apid", null);
	}

	/**
	 * Test only: the user opens a notification carrying the push's extras. Sends the
	 * "notification opened" broadcast to the receiver given to setIntentReceiver.
	 */
	public void openNotificationForTest(Map<String, String> extras) {
		Context context = UAirship.shared().getApplicationContext();
		if (context == null || intentReceiver == null)
			throw new IllegalStateException("takeOff and setIntentReceiver must come first");
		Intent intent = new Intent(ACTION_NOTIFICATION_OPENED).setClass(context, intentReceiver);
		if (extras != null)
			for (Map.Entry<String, String> extra : extras.entrySet())
				intent.putExtra(extra.getKey(), extra.getValue());
		context.sendBroadcast(intent);
	}
}
