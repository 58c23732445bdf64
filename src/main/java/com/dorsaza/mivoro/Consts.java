package com.dorsaza.mivoro;

/**
 * Constants shared by several screens.
 */
public class Consts {
	/**
	 * Blurred background made from an album cover. The one %s takes the cover url. Same service
	 * as ActivityFeedAdapter.BLUR_IMAGE_URL.
	 */
	public static final String BLUR_IMAGE_URL = "http://mivoro.example/bg/0?url=%s&key=YOUR_API_KEY";
}
