/*
 * Server response carrying a single invite URL.
 */
package com.mivoro.api.models;

public class SocialInvite extends ServerResponse {

	public String url;
}
