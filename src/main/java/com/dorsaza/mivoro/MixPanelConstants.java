/*
 * Gathers the event names passed to Mixpanel tracking calls in one class. LandingPage sends
 * APP_FIRST_OPEN, APP_OPEN and PERFORM_OPEN_PUSH_MESSAGE.
 */
package com.dorsaza.mivoro;

/**
 * Analytics event names. The string values are what Mixpanel groups events by, so editing a value
 * starts a separate event, while the field names can change freely. Several values differ from
 * their field names: PERFORM_MIVORO_PLAY sends "Play", PERFORM_MIVORO_DELETE sends "Activity
 * Delete", and PERFORM_BADGE_CLICK sends "Song Source Click-through".
 */
public class MixPanelConstants {
	/**
	 * Every field is a compile-time String constant, so Java inlines its value into each calling
	 * class. Changing a value takes effect only in callers that are recompiled.
	 */
	public static final String PERFORM_MIVORO_OPEN = "Mivoro Open";
	public static final String PERFORM_MIVORO_SHARE = "Mivoro Share";
	public static final String PERFORM_MIVORO_PLAY = "Play";
	public static final String PERFORM_MIVORO_DELETE = "Activity Delete";
	public static final String PERFORM_MIVORO_SEND = "Mivoro Send";

	public static final String PERFORM_SIGNUP = "Signup";
	public static final String PERFORM_LOGIN = "Login";
	public static final String PERFORM_SETTINGS = "Settings";
	public static final String DEACTIVATE_ACCOUNT = "Deactivate Account";
	/**
	 * LandingPage sends APP_FIRST_OPEN once, while the alreadyLaunched preference is still false.
	 * It sends APP_OPEN on every later creation, in both cases with an empty property object.
	 */
	public static final String APP_FIRST_OPEN = "App First Open";
	public static final String APP_OPEN = "App Open";

	public static final String SEARCH_SONG = "Song Search";

	public static final String INVITE = "Invite Post";

	public static final String VIDEO_START = "Video Start";
	public static final String VIDEO_COMPLETED = "Video Completed";

	public static final String LIKE = "Like";
	public static final String COMMENT = "Comment";

	/**
	 * Sent by LandingPage with "Push Notification Type" and "Campaign Name" properties, taken from
	 * the launching intent's extras when fromPushMessage is true.
	 */
	public static final String PERFORM_OPEN_PUSH_MESSAGE = "Open Push Notification";
	public static final String PICTURE_START = "Photo Start";
	public static final String PICTURE_COMPLETED = "Photo Completed";

	public static final String PERFORM_FIND_FRIENDS = "Find Friends";
	public static final String PERFORM_ADDED_CONTACT = "Added Contact";
	public static final String PERFORM_REMOVE_CONTACT = "Remove Contact";
	public static final String PERFORM_BADGE_CLICK = "Song Source Click-through";

	public static final String SEND_BY_SMS = "Send By SMS";
	
	public static final String SETTINGS_NOTIFY_ADDED = "Notify Added to Contacts";
	public static final String SETTINGS_NOTIFY_MIVORO_RECEIVE = "Notify Mivoro Receive";
	public static final String SETTINGS_NOTIFY_COMMENT_RECEIVE = "Notify Received Comment";
	public static final String SETTINGS_NOTIFY_REMINDER = "Notify Weekly Reminders";
	public static final String SETTINGS_NOTIFY_FRIEND_JOIN = "Notify Friend Joins";
	public static final String SETTINGS_MEET_NEW_USERS = "Meet New Users";

	public static final String FRIEND_BANNER_PRESSED = "Pressed Find Friends Banner";
	public static final String FRIEND_BANNER_REMOVED = "Removed Find Friends Banner";
	
	public static final String FIND_FRIENDS_OPEN = "Find Friends Open";
	
}
