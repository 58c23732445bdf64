/*
 * Checks the screens right after launch: the landing gallery that advances by itself and follows
 * swipes, the jump straight to HomePage when a session is stored, and explore mode without one.
 * setUp takes the server state and the shared preferences, so tests can read what the app saved.
 * feedRows, swipe and indicator read the inbox, drive the gallery and report the slide indicator.
 */
package com.dorsaza.mivoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dorsaza.mivoro.AppTesting.start;
import static com.dorsaza.mivoro.AppTesting.startFromLauncher;
import static com.dorsaza.mivoro.AppTesting.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.mivoro.api.models.Activity;
import com.mivoro.stubs.ApiStandIn;
import com.mivoro.stubs.StandInServers;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A1 (launcher -> landing gallery), A2 + H1 (stored token -> HomePage, inbox loaded), A3 (explore). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		AppTesting.servers();
		prefs = AppTesting.prefs();
	}

	private static int feedRows(HomePage home) {
		ListView list = (ListView) home.findViewById(R.id.listActivityFeed);
		// Data rows only: the footer counted by getCount is taken off.
		return list.getCount() - list.getFooterViewsCount();
	}

	private static void swipe(android.app.Activity a, float fromX, float toX) {
		// Only a down and an up, 100 ms apart at height 200, sent to the whole activity; the
		// direction comes from the two x values alone.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	private static int indicator(android.app.Activity a) {
		// The indicator's resource id, compared with one slide_count drawable per slide.
		return shadowOf(((ImageView) a.findViewById(R.id.imgIndicator)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void launcherOpensLandingGalleryThatAdvancesAndFollowsSwipes() throws Exception {
		android.app.Activity landing = startFromLauncher();
		assertTrue(landing instanceof LandingPage);
		ViewFlipper gallery = (ViewFlipper) landing.findViewById(R.id.view_flipper);
		assertEquals(0, gallery.getDisplayedChild());

		// Four seconds of looper time advance the gallery by one slide without any touch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertEquals(1, gallery.getDisplayedChild());
		assertEquals(R.drawable.slide_count_2, indicator(landing));

		// Finger to the right: back one slide, wrapping from the first to the last.
		swipe(landing, 100, 250);
		assertEquals(0, gallery.getDisplayedChild());
		// A second right swipe from slide 0 wraps round to slide 2, the last of three.
		swipe(landing, 100, 250);
		assertEquals(2, gallery.getDisplayedChild());
		assertEquals(R.drawable.slide_count_3, indicator(landing));
		// Finger to the left: forward, wrapping to the first.
		swipe(landing, 250, 100);
		assertEquals(0, gallery.getDisplayedChild());
		assertEquals(R.drawable.slide_count_1, indicator(landing));
	}

	@Test
	public void storedTokenGoesToHomePageWhichLoadsTheInboxAndSearchFlag() throws Exception {
		ApiStandIn.Store store = StandInServers.store();
		// The server's search filter, which HomePage is expected to store as the searchOption
		// preference.
		store.searchResultsFilter = "itunes";
		AppTesting.signIn("ann");

		android.app.Activity landing = startFromLauncher();
		Intent next = shadowOf(landing).getNextStartedActivity();
		assertEquals(HomePage.class.getName(), next.getComponent().getClassName());
		// The landing page closes behind HomePage.
		assertTrue(landing.isFinishing());

		final HomePage home = (HomePage) start(next);
		// The first page is capped at 15 rows.
		final int expected = Math.min(15, store.feed(2).size());
		// Both the rows and the saved search option must arrive before going on.
		waitFor(() -> feedRows(home) == expected && "itunes".equals(prefs.getString("searchOption", null)));
		ListView list = (ListView) home.findViewById(R.id.listActivityFeed);
		// Newest first, as the server lists them.
		assertEquals(store.feed(2).get(0).id, ((Activity) list.getItemAtPosition(0)).user_activity_id);
		// The services CreateMivoro only binds to are running and bound.
		assertNotNull(home.servicePlayMusic());
		// The server is told that ann opened the app.
		waitFor(() -> store.stats.size() == 1);
		// One stat for the app being opened, with its type and the user's id sent as strings.
		assertEquals("21", store.stats.get(0).get("stat_type_id"));
		assertEquals("2", store.stats.get(0).get("user"));
	}

	@Test
	public void exploreOpensHomePageWithTheFeedAndPromptsInsteadOfCreate() throws Exception {
		android.app.Activity landing = startFromLauncher();
		landing.findViewById(R.id.txtExplore).performClick();
		Intent next = shadowOf(landing).getNextStartedActivity();
		// The explore flag travels on the started intent.
		assertTrue(next.getBooleanExtra("isInExploreMode", false));

		final HomePage home = (HomePage) start(next);
		// The feed of explore mode: the broadcast mivoros, here Team Mivoro's welcome.
		waitFor(() -> feedRows(home) == 1);
		ListView list = (ListView) home.findViewById(R.id.listActivityFeed);
		// The only row comes from user 1.
		assertEquals(1, ((Activity) list.getItemAtPosition(0)).user_id);

		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		// Item 1 would open create; in explore mode it prompts instead.
		drawer.performItemClick(null, 1, 1);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(prompt);
		assertTrue(prompt.isShowing());
		assertNull(shadowOf(home).getNextStartedActivity());
		prompt.findViewById(R.id.btnLogin).performClick();
		Intent signUp = shadowOf(home).getNextStartedActivity();
		assertEquals(SignUp.class.getName(), signUp.getComponent().getClassName());
		// Read with a false default, so a missing extra fails the check.
		assertTrue(signUp.getBooleanExtra("isLogin", false));
		assertTrue(home.isFinishing());
		// No open stat is sent without an account.
		assertTrue(StandInServers.store().stats.isEmpty());
	}
}
