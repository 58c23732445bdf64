/*
 * Turns an opened push notification into a launch of LandingPage, copying the push's
 * "pushNotificationType" and "campaignName" extras and adding a "fromPushMessage" flag. Every
 * other broadcast action is ignored. The PushNotificationForMixPanel object only carries the two
 * values over to the launch intent.
 */
package com.dorsaza.mivoro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorsaza.mivoro.objects.PushNotificationForMixPanel;
import com.urbanairship.push.PushManager;

/**
 * Receives the push broadcasts Urban Airship sends to the class registered in MivoroApplication.
 * Only an opened notification does something: the app starts at LandingPage, which tracks the
 * push and routes the user on as at any launch.
 */
public class IntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Received and dismissed notifications end here, with nothing done.
		if (!PushManager.ACTION_NOTIFICATION_OPENED.equals(intent.getAction()))
			return;

		// The push's own keys arrive as extras. A key the push did not carry stays null, and
		// LandingPage then leaves that property off the event.
		PushNotificationForMixPanel push = new PushNotificationForMixPanel();
		push.pushNotificationType = intent.getStringExtra("pushNotificationType");
		push.campaignName = intent.getStringExtra("campaignName");

		Intent launch = new Intent(context, LandingPage.class);
		// Started from a receiver, so the activity needs a task of its own.
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		launch.putExtra("fromPushMessage", true);
		launch.putExtra("pushNotificationType", push.pushNotificationType);
		launch.putExtra("campaignName", push.campaignName);
		context.startActivity(launch);
	}
}
