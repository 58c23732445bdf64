// Stand-in for the Facebook Android SDK 3.x SessionState, for running the app here; not the real SDK.
package com.facebook;

public enum SessionState {
	/**
	 * The SDK's CREATED_TOKEN_LOADED and OPENING states are absent.
	 */
	CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
