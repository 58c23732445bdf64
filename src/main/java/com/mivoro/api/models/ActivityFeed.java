/*
 * Server response carrying a list of feed activities plus the count of new ones.
 */
package com.mivoro.api.models;

import java.util.ArrayList;

public class ActivityFeed extends ServerResponse {

	public ArrayList<Activity> activities;
	public int new_activity_count;
}
