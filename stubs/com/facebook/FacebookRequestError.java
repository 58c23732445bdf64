// Stand-in for the Facebook Android SDK 3.x FacebookRequestError (the error of a failed Request),
// for running the app here; not the real SDK.
package com.facebook;

/**
 * Empty here, unlike the SDK's class, which carries the error code and message.
 */
public class FacebookRequestError {
}
