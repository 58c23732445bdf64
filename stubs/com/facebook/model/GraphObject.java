// Stand-in for the Facebook Android SDK 3.x GraphObject, for running the app here; not the real SDK.
package com.facebook.model;

import org.json.JSONObject;

/**
 * The SDK interface also has asMap, cast, setProperty and removeProperty.
 */
public interface GraphObject {
	Object getProperty(String propertyName);

	JSONObject getInnerJSONObject();
}
