package com.dorsaza.mivoro.objects;

/**
 * Object containing values for pushNotificationType and campaignName 
 * so that they can be applied to MixPanel push notice views and clicks on event time
 *
 */
public class PushNotificationForMixPanel {
	/**
	 * Both fields are public and stay null until the caller sets them.
	 */
	public String pushNotificationType;
	public String campaignName;
}
