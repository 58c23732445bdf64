// Stand-in for the Facebook Android SDK 3.x Response, for running the app here; not the real SDK.
package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Unlike the SDK's Response, no graph object list is kept.
 */
public class Response {
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(GraphObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	/** Null when the request succeeded. */
	public FacebookRequestError getError() {
		return error;
	}

	/** Null when the request failed or answers a list. */
	public GraphObject getGraphObject() {
		return graphObject;
	}
}
