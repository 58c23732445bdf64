// Stand-in for the Facebook Android SDK 3.x GraphUser, for running the app here; not the real SDK.
package com.facebook.model;

/**
 * The SDK's GraphUser also has getName, getLink, getBirthday and more.
 */
public interface GraphUser extends GraphObject {
	String getId();

	String getFirstName();

	String getLastName();
}
