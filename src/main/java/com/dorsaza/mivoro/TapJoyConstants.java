/*
 * Holds the Tapjoy action id reported when a sign-up completes.
 */
package com.dorsaza.mivoro;

public class TapJoyConstants {
	public static final String TAPJOY_SIGNED_UP = "YOUR_TAPJOY_ACTION_ID";
}
