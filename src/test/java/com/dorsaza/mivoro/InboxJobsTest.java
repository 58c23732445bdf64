/*
 * Drives the signed-in main screen end to end under Robolectric. Each test seeds the server store,
 * opens the inbox through the launcher and landing page, acts on it with clicks, synthetic drags
 * and menu items, and then checks both the views and the store. The static helpers are shared with
 * other tests: openHome waits for the first page, rows and row read the feed list without its
 * footer, and rowView scrolls a row until its view exists. drag, settle and slide advance the main
 * looper so that animations, layouts and server replies land before the next assertion. setUp must
 * run first, since it supplies the store and turns on touch mode before any activity is built.
 */
package com.dorsaza.mivoro;

import static com.dorsaza.mivoro.AppTesting.lastToast;
import static com.dorsaza.mivoro.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorsaza.mivoro.customviews.SwipeDismissListViewTouchListener;
import com.mivoro.api.models.Theme;
import com.mivoro.stubs.ApiStandIn;
import com.mivoro.stubs.StandInServers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * H1 paging, pull to refresh and a row's age (the first page is LaunchTest's), H7-H13: the inbox
 * and the main screen around it.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxJobsTest {
	/**
	 * The server's data for the current test; tests add rows to it before the app loads and read
	 * it afterwards to see what the app sent.
	 */
	private ApiStandIn.Store store;

	@Before
	public void setUp() {
		store = AppTesting.servers();
		// Set before any activity is built, so every feed list created later starts in touch mode.
		touchMode();
	}

	/**
	 * A phone being touched is in touch mode, where a list has no selection. Robolectric's is not,
	 * and the feed then scrolls to its selected footer when the rows arrive.
	 */
	static void touchMode() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	/** Opens the app as a signed-in user (launcher -> LandingPage -> HomePage) and waits for the first page. */
	static ActivityController<HomePage> openHome(String username) throws Exception {
		// The session is stored first, so the landing page forwards to HomePage instead of
		// stopping at its gallery.
		AppTesting.signIn(username);
		Activity landing = AppTesting.startFromLauncher();
		// getNextStartedActivity consumes the intent the landing page started; HomePage is then
		// built from it by hand so the returned controller can drive its lifecycle.
		Intent next = shadowOf(landing).getNextStartedActivity();
		assertEquals(HomePage.class.getName(), next.getComponent().getClassName());
		final ActivityController<HomePage> home = Robolectric.buildActivity(HomePage.class, next).setup();
		// The first page holds at most 15 rows: a feed of 20 rows means waiting for 15, a feed of
		// 4 means waiting for 4.
		final int expected = Math.min(15, StandInServers.store().feed(StandInServers.store().user(username).id).size());
		waitFor(() -> rows(home.get()) == expected);
		return home;
	}

	static ListView feedList(Activity home) {
		return (ListView) home.findViewById(R.id.listActivityFeed);
	}

	static int rows(Activity home) {
		ListView list = feedList(home);
		// getCount includes the footer views, so they are subtracted: 16 entries with one footer
		// are 15 data rows.
		return list.getCount() - list.getFooterViewsCount();
	}

	static com.mivoro.api.models.Activity row(Activity home, int position) {
		// The model object the adapter holds at that position; tests compare its user_activity_id
		// with a store record's id.
		return (com.mivoro.api.models.Activity) feedList(home).getItemAtPosition(position);
	}

	/** A row of someone's feed on the server, newest of all. */
	static ApiStandIn.ActivityRec addActivity(long owner, long type, long other, String message) {
		ApiStandIn.Store store = StandInServers.store();
		ApiStandIn.ActivityRec a = new ApiStandIn.ActivityRec();
		// The list is read and appended under the class lock, so the size used for the id and the
		// append happen as one step.
		synchronized (ApiStandIn.class) {
			// Ids start at 5000 and follow the list's size: a store with 12 activities gives the
			// next one 5012. They stay unique because this helper only appends.
			a.id = 5000 + store.activities.size();
			a.owner = owner;
			a.type = type;
			a.other = other;
			a.message = message;
			// Every row added here carries the same fixed creation time.
			a.created = "2014-01-01 12:00:00 +0000";
			store.activities.add(a);
		}
		return a;
	}

	/**
	 * Sends a finger gesture straight to a view: a down, five moves 16 ms apart at even fifths of
	 * the way, and an up at 100 ms. From y 40 to 400 the moves pass 112, 184, 256, 328 and 400. A
	 * second of looper time follows so animations and any request the gesture started can finish.
	 */
	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int i = 1; i <= 5; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 16 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void inboxPagesOnScrollAndReloadsOnPull() throws Exception {
		// Twenty extra rows for user 2, who signs in below, make the feed longer than one 15-row
		// page.
		for (long i = 0; i < 20; i++)
			addActivity(2, 6, 6 + i % 5, "joined Mivoro");
		final List<ApiStandIn.ActivityRec> feed = store.feed(2);
		final HomePage home = openHome("ann").get();
		ListView list = feedList(home);

		// Near the end of the first 15 rows the next page arrives, up to the oldest row.
		list.setSelection(12);
		// Scrolling near the end of the first page triggers the next one; waiting for the full
		// server count shows the rest arrived.
		waitFor(() -> rows(home) == feed.size());
		assertEquals(feed.get(feed.size() - 1).id, row(home, feed.size() - 1).user_activity_id);
		// A short page is the last: the footer offers Find Friends instead of loading.
		assertEquals(View.VISIBLE, home.findViewById(R.id.layoutFindFriends).getVisibility());

		// Pull down at the top: the same number of rows again from the newest, which is new.
		final ApiStandIn.ActivityRec newest = addActivity(2, 3, 8, "grace added you as a contact. Add grace back!");
		// Pull to refresh only starts at the list's top, so the list is scrolled back and laid out
		// before the drag.
		list.setSelection(0);
		settle();
		// A 360 px downward drag on the refresh layout, starting near its top edge.
		drag(home.findViewById(R.id.ptr_layout), 100, 40, 100, 400);
		// The reload is complete once the record added last heads the list.
		waitFor(() -> row(home, 0).user_activity_id == newest.id);
		assertEquals(feed.size(), rows(home));
	}

	/** Runs the main looper past the next frame, so pending layouts are done. */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * The view of a feed row, scrolled onto the screen. A short feed asks once more for a next page
	 * after loading, and the empty answer redraws the list: scroll until the row is there.
	 */
	static View rowView(Activity home, final int position) throws Exception {
		final ListView list = feedList(home);
		waitFor(() -> {
			list.setSelection(position);
			settle();
			// A ListView has child views only for the visible rows, indexed from the first visible
			// one: position 12 with 9 first visible is child 3.
			return list.getChildAt(position - list.getFirstVisiblePosition()) != null;
		});
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void mivoroRowShowsHowLongAgoItCameAlsoAtNoon() throws Exception {
		// bob's mivoro reached ann half an hour ago; the server wrote the time where it was 12 o'clock.
		long sent = System.currentTimeMillis() - 30 * 60 * 1000;
		SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
		// Picks the zone in which the sending moment reads as 12 o'clock. sent / 3600000 % 24 is
		// the UTC hour, so at 15:30 UTC the zone is GMT-3 and the text says 12:30 -0300. Offsets
		// run from GMT-11 to GMT+12, and %+d always writes the sign.
		server.setTimeZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", 12 - sent / 3600000 % 24)));
		List<ApiStandIn.ActivityRec> feed = store.feed(2);
		int position = 0;
		// Walks to the first row of type 1 whose other is 3; if none exists, get throws and the
		// test fails.
		while (feed.get(position).type != 1 || feed.get(position).other != 3)
			position++;
		// The time is rewritten on the server before the app loads, so the first page already
		// carries it.
		feed.get(position).created = server.format(new Date(sent));
		HomePage home = openHome("ann").get();
		// Half an hour must read 30m even though the hour written in the text is 12.
		assertEquals("30m", ((TextView) rowView(home, position).findViewById(R.id.txtTime)).getText().toString());
	}

	/** The friend toggle's icon as the row now draws it. */
	private static int symbol(Activity home, int position) {
		ListView list = feedList(home);
		// Passing no view to reuse makes the adapter build the row afresh from its current data,
		// so rows off the screen can be checked as well.
		View v = list.getAdapter().getView(position, null, list);
		// getCreatedFromResId gives the resource id the drawable was loaded from, which is
		// compared with the R.drawable values.
		return shadowOf(((ImageView) v.findViewById(R.id.imgButtonSymbol)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void friendToggleFlipsEveryRowOfThatUserAndAFailureUndoesIt() throws Exception {
		// A second row from user 5; the array below holds exactly two positions, so a third row
		// from that user would overflow it.
		addActivity(2, 6, 5, "dave joined Mivoro");
		final HomePage home = openHome("ann").get();
		int[] dave = { 0, 0 };
		// Collects user 5's positions in list order, so dave[0] is above dave[1].
		for (int i = 0, n = 0; i < rows(home); i++)
			if (row(home, i).user_id == 5)
				dave[n++] = i;
		assertEquals(R.drawable.icon_plus_green, symbol(home, dave[1]));

		// The row is scrolled into view first because performClick needs its real child view; the
		// tap goes to the right-hand toggle area.
		rowView(home, dave[1]).findViewById(R.id.layoutRight).performClick();
		// The toast comes only after the server answers, so this wait also covers the request.
		waitFor(() -> AppTesting.lastToast() != null);
		assertEquals(home.getString(R.string.txtFriendAdded), lastToast());
		assertTrue(store.user("ann").contacts.contains(5L));
		// Both rows changed, not only the tapped one.
		for (int i : dave)
			assertEquals(R.drawable.icon_checkmark, symbol(home, i));

		// The server refuses the removal once: both rows show the friend again.
		StandInServers.failNext("DELETE api/user-contact-list", 2002, "Not now");
		// This time the other row of the same user is tapped, to remove the contact.
		rowView(home, dave[0]).findViewById(R.id.layoutRight).performClick();
		// Checked before the looper runs: the untapped row already says not a contact while the
		// request is pending.
		assertEquals("N", row(home, dave[1]).is_contact);
		// Once the refusal's toast is shown, every row of the user must be back to contact with
		// the check icon.
		waitFor(() -> home.getString(R.string.txtFriendRemovedError).equals(lastToast()));
		for (int i : dave) {
			assertEquals("Y", row(home, i).is_contact);
			assertEquals(R.drawable.icon_checkmark, symbol(home, i));
		}
		// The refused removal left the contact on the server.
		assertTrue(store.user("ann").contacts.contains(5L));
	}

	/** Swipes a row off to the right; returns its view. */
	private static View swipeAway(Activity home, int position) throws Exception {
		View row = rowView(home, position);
		// The row's vertical middle in list coordinates, since getTop is relative to the list.
		float y = row.getTop() + row.getHeight() / 2f;
		// The drag goes through the list itself, from 10 px to the width minus 10, so the list's
		// swipe listener sees the whole gesture.
		drag(feedList(home), 10, y, feedList(home).getWidth() - 10, y);
		return row;
	}

	@Test
	public void swipedRowIsRemovedAfterConfirmAndComesBackOnCancel() throws Exception {
		// A full first page, so no next-page request redraws the list during the swipe.
		for (long i = 0; i < 10; i++)
			addActivity(2, 6, 6 + i % 5, "joined Mivoro");
		final HomePage home = openHome("ann").get();
		final int before = rows(home);
		// The record at position 1, kept to check later that it is flagged deleted.
		ApiStandIn.ActivityRec second = store.feed(2).get(1);

		View swiped = swipeAway(home, 1);
		// The swipe asks for confirmation before anything is removed.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		// The row is slid fully off to the right while the dialog shows.
		assertEquals(feedList(home).getWidth(), swiped.getTranslationX(), 0.01f);
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// A second of looper time lets the slide-back animation finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0f, swiped.getTranslationX(), 0.01f);
		assertEquals(before, rows(home));

		swipeAway(home, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// One idle is enough for the row to leave the list; the server's answer is awaited below.
		shadowOf(Looper.getMainLooper()).idle();
		// Removed from the list before the server's answer arrives.
		assertEquals(before - 1, rows(home));
		waitFor(() -> home.getString(R.string.successActivityDelete).equals(lastToast()));
		assertTrue(second.deleted);
		// The store's feed no longer lists the deleted record.
		assertEquals(before - 1, store.feed(2).size());

		// A delete the server refuses is reported, and the row stays on the server.
		ApiStandIn.ActivityRec next = store.feed(2).get(1);
		// The record now at position 1 is the one that moved up into it.
		StandInServers.failNext("DELETE api/activity-feed", 2002, "Not now");
		swipeAway(home, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> home.getString(R.string.errorDeletingActivityFeed).equals(lastToast()));
		assertFalse(next.deleted);
	}

	@Test
	public void findFriendsBannerAndFooterOpenFindFriendsAndTheBannersXHidesItForGood() throws Exception {
		HomePage home = openHome("ann").get();
		// The banner above the feed opens FindFriends with the side menu.
		home.findViewById(R.id.layoutFindFriendsHeader).performClick();
		Activity findFriends = AppTesting.follow(home);
		assertTrue(findFriends instanceof FindFriends);
		assertTrue(findFriends.getIntent().getBooleanExtra("shouldHaveSideMenu", false));

		// The feed is shorter than a page, so its end shows the find-friends footer.
		View footer = home.findViewById(R.id.layoutFindFriends);
		assertEquals(View.VISIBLE, footer.getVisibility());
		// Position rows(home) is the first one after the data rows, which is the footer: with 4
		// rows the footer sits at position 4.
		feedList(home).performItemClick(footer, rows(home), 0);
		assertEquals(FindFriends.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// The banner's X.
		home.findViewById(R.id.imgDismiss).performClick();
		assertEquals(View.GONE, home.findViewById(R.id.layoutFindFriendsHeader).getVisibility());
		// A new HomePage over the same stored state still hides the banner, so the dismissal was
		// saved and not only applied to the view.
		home = openHome("ann").get();
		assertEquals(View.GONE, home.findViewById(R.id.layoutFindFriendsHeader).getVisibility());
	}

	/** Lets the drawer slide: its settling runs as the screen is drawn, frame by frame. */
	private static void slide(Activity home) {
		View screen = home.getWindow().getDecorView();
		// An offscreen bitmap the size of the window; 20 frames of 50 ms give the drawer one
		// second to settle.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			screen.draw(canvas);
		}
	}

	@Test
	public void sideMenuOpensCreateAndFindFriendsAndInboxStays() throws Exception {
		HomePage home = openHome("ann").get();
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		ListView menu = (ListView) home.findViewById(R.id.left_drawer);
		// The action bar's home button opens the drawer.
		shadowOf(home).clickMenuItem(android.R.id.home);
		slide(home);
		assertTrue(drawer.isDrawerOpen(menu));

		// Item 0 is the inbox itself: it closes the drawer and starts nothing.
		menu.performItemClick(null, 0, 0);
		slide(home);
		assertFalse(drawer.isDrawerOpen(menu));
		assertNull(shadowOf(home).getNextStartedActivity());

		// Item 1 starts CreateMivoro and item 2 FindFriends; no row view is needed for
		// performItemClick here.
		menu.performItemClick(null, 1, 1);
		assertEquals(CreateMivoro.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		menu.performItemClick(null, 2, 2);
		Intent findFriends = shadowOf(home).getNextStartedActivity();
		assertEquals(FindFriends.class.getName(), findFriends.getComponent().getClassName());
		assertTrue(findFriends.getBooleanExtra("shouldHaveSideMenu", false));
	}

	/** A menu item's web page over the feed: its address and title; Up returns to the inbox. */
	private static void assertWebPage(HomePage home, int item, String url, int title) {
		shadowOf(home).clickMenuItem(item);
		// Idles so the page is in place before its WebView is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = (WebView) home.findViewById(R.id.webView);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals(home.getString(title), home.getSupportActionBar().getTitle().toString());
		// Up on a web page returns to the inbox title and feed instead of starting another
		// activity.
		shadowOf(home).clickMenuItem(android.R.id.home);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(home.getString(R.string.titleInbox), home.getSupportActionBar().getTitle().toString());
		assertTrue(home.findViewById(R.id.listActivityFeed).isShown());
	}

	@Test
	public void overflowMenuOpensItsScreensAndLogoutEndsTheSession() throws Exception {
		final HomePage home = openHome("ann").get();
		// Kept before logout, to check afterwards that the server dropped it.
		String token = AppTesting.prefs().getString("user_token", null);
		shadowOf(home).clickMenuItem(R.id.menuSettings);
		assertTrue(AppTesting.follow(home) instanceof SettingsPage);

		shadowOf(home).clickMenuItem(R.id.menuFeedback);
		// Feedback goes through a chooser that wraps a SENDTO intent with a mailto address.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());

		assertWebPage(home, R.id.menuAbout, "http://www.signup-app.example/about.html", R.string.menuTitleAbout);
		assertWebPage(home, R.id.menuTerms, "http://www.signup-app.example/terms.html", R.string.titleTermsOfService);
		assertWebPage(home, R.id.menuPrivacyPolicy, "http://www.signup-app.example/privacy.html", R.string.menuTitlePrivacyPolicy);

		shadowOf(home).clickMenuItem(R.id.menuLogout);
		// Logout ends with HomePage finishing, the landing page started, the token gone from the
		// server and removed from the preferences.
		waitFor(() -> home.isFinishing());
		assertTrue(AppTesting.follow(home) instanceof LandingPage);
		assertFalse(store.tokens.containsKey(token));
		assertFalse(AppTesting.prefs().contains("user_token"));
	}

	/** A view of one of CreateMivoro's screens, once it is there. */
	private static View screen(final CreateMivoro create, final String tag, final int id) throws Exception {
		// Polls until the fragment with this tag exists and has a view holding the id. A list or
		// grid must also have more than one item, so that a tap by name can find its target.
		waitFor(() -> {
			Fragment f = create.getSupportFragmentManager().findFragmentByTag(tag);
			View v = f == null || f.getView() == null ? null : f.getView().findViewById(id);
			return v != null && (!(v instanceof AdapterView) || ((AdapterView<?>) v).getCount() > 1);
		});
		return create.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
	}

	/** Taps the item (a category, song or person) of this name, title or username. */
	private static void tapItem(View list, String name) throws Exception {
		AdapterView<?> items = (AdapterView<?>) list;
		// Each item is checked against its public name, title and username fields in turn, through
		// reflection.
		for (int i = 0; i < items.getCount(); i++)
			for (String field : new String[] { "name", "title", "username" })
				try {
					Object item = items.getItemAtPosition(i);
					// A missing field throws NoSuchFieldException and a null item throws
					// NullPointerException; both just move on to the next field.
					if (name.equals(item.getClass().getField(field).get(item))) {
						items.performItemClick(null, i, i);
						return;
					}
				} catch (NoSuchFieldException | NullPointerException e) {
				}
		// No item matched: the failure names the one sought.
		throw new AssertionError(name);
	}

	@Test
	public void uploadBannerAfterAVideoShareFillsAndOpensTheShareChooser() throws Exception {
		ActivityController<HomePage> controller = openHome("ann");
		final HomePage home = controller.get();
		// The create flow starts from the menu; CreateMivoro is built from the started intent, and
		// HomePage is paused and stopped as it would be when left.
		shadowOf(home).clickMenuItem(R.id.menuCreateMivoro);
		final CreateMivoro create = Robolectric.buildActivity(CreateMivoro.class, shadowOf(home).getNextStartedActivity()).setup().get();
		controller.pause().stop();

		// A song, the video theme and the camera's clip, bob, and Send with sharing on.
		tapItem(screen(create, "SongSuggestionTag", R.id.gridSongSuggestion), "Love Songs");
		tapItem(screen(create, "PickSongTag", R.id.gridPickSong), "Slow Love Song");
		Gallery gallery = (Gallery) screen(create, "CreateTag", R.id.galleryCreateThemes);
		// The theme whose mivoro_theme_id is "0" is chosen by moving the pager to its index in the
		// gallery.
		for (int i = 0; i < gallery.getCount(); i++)
			if ("0".equals(((Theme) gallery.getItemAtPosition(i)).mivoro_theme_id))
				((ViewPager) create.findViewById(R.id.pagerCreateThemes)).setCurrentItem(i);
		// Next starts the capture activity; its result is fed back below.
		create.findViewById(R.id.txtCreateNext).performClick();
		// The clip is written into the app's cache directory and returned as that activity's OK
		// result under srcFile.
		File clip = new File(home.getCacheDir(), "clip.mp4");
		Files.write(clip.toPath(), new byte[] { 0, 0, 0, 8, 'f', 't', 'y', 'p' });
		shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("srcFile", clip.getPath()));
		create.findViewById(R.id.txtCreateNext).performClick();
		tapItem(screen(create, "SendToTag", R.id.listSendTo), "bob");
		// Send from the menu leads to the finish screen, where sharing is switched on before the
		// final send.
		shadowOf(create).clickMenuItem(R.id.menuActionSend);
		screen(create, "FinishTag", R.id.layoutShare).performClick();
		create.findViewById(R.id.txtSend).performClick();
		// The flow closes once the mivoro is sent; the store's last record is then the one sent.
		waitFor(() -> create.isFinishing());
		ApiStandIn.MivoroRec sent = store.lastMivoro();
		assertEquals("video", sent.attachments.get(0).type);
		// The expected share text: the song title, plus a link built from the server's base
		// address, m/ and the shortcode.
		String shareText = home.getString(R.string.txtShareText, "Slow Love Song", StandInServers.start() + "m/" + sent.shortcode);

		// Back in the inbox the banner fills while the upload runs; at 100 a tap shares the link.
		controller.restart().start().resume();
		// HomePage has just come back to the front, which is when it shows the upload banner.
		View banner = home.findViewById(R.id.layoutProgressSharing);
		TextView title = (TextView) home.findViewById(R.id.txtProgressTitle);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(home.getString(R.string.progressHeaderUploadingMivoro), title.getText().toString());
		// A tap while the upload runs starts nothing.
		banner.performClick();
		assertNull(shadowOf(home).getNextStartedActivity());
		// Twenty seconds of looper time let the upload reach 100.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(100, ((ProgressBar) home.findViewById(R.id.progressBar1)).getProgress());
		assertEquals(home.getString(R.string.progressHeaderUploadingMivoroDone), title.getText().toString());
		banner.performClick();
		// The same tap hides the banner and opens the chooser.
		assertEquals(View.GONE, banner.getVisibility());
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(shareText, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// Shared once: coming back again shows no banner.
		controller.pause().resume();
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void exploreModeBrowsesMivorosButPromptsForActions() throws Exception {
		Activity landing = AppTesting.startFromLauncher();
		landing.findViewById(R.id.txtExplore).performClick();
		final HomePage home = AppTesting.follow(landing);
		// The explore feed has a single row.
		waitFor(() -> rows(home) == 1);
		// No swipe delete without an account.
		assertFalse(shadowOf(feedList(home)).getOnTouchListener() instanceof SwipeDismissListViewTouchListener);

		// The welcome mivoro opens in the viewer; liking it asks to sign up or log in.
		feedList(home).performItemClick(null, 0, 0);
		settle();
		// The viewer's comment list holds the song title and the like button.
		final ListView viewer = (ListView) home.findViewById(R.id.listComments);
		assertEquals("Morning Light", ((TextView) viewer.findViewById(R.id.txtSong)).getText().toString());
		viewer.findViewById(R.id.btnLike).performClick();
		// The login button being shown proves the sign-up prompt opened instead of a like being
		// sent.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnLogin).isShown());

		// Back on the feed, any menu item prompts too; "Create account" leads to sign-up.
		home.onBackPressed();
		// Back leaves the viewer for the feed.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(home).clickMenuItem(R.id.menuSettings);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The menu item itself started nothing; only the prompt appeared.
		assertNull(shadowOf(home).getNextStartedActivity());
		prompt.findViewById(R.id.btnSignUp).performClick();
		Intent signUp = shadowOf(home).getNextStartedActivity();
		assertEquals(SignUp.class.getName(), signUp.getComponent().getClassName());
		// Read with a true default, so a missing extra fails the check.
		assertFalse(signUp.getBooleanExtra("isLogin", true));
		// HomePage closes as sign-up opens.
		assertTrue(home.isFinishing());
	}
}
