/*
 * Robolectric tests that drive the onboarding screen, the landing page's routing of links, shared
 * text and opened pushes, and that check what reaches the server store and Mixpanel. Each test
 * starts from the servers AppTesting prepares in setUp, signs a user in where needed, starts
 * activities directly and runs the main looper by hand with idle. route is the common path through
 * the landing page: it starts LandingPage with a given intent, asserts that it hands off to
 * HomePage and finishes, and returns that hand-off intent for the test to inspect or start.
 */
package com.dorsaza.mivoro;

import static com.dorsaza.mivoro.AppTesting.lastToast;
import static com.dorsaza.mivoro.AppTesting.start;
import static com.dorsaza.mivoro.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.dorsaza.mivoro.fragments.FindFriendsPeopleFragment;
import com.facebook.Session;
import com.mivoro.api.models.Mivoro;
import com.mivoro.api.models.User;
import com.mivoro.stubs.ApiStandIn;
import com.mivoro.stubs.StandInServers;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A12 onboarding, A13 deep links and shared text, A14 an opened push. */
@RunWith(RobolectricTestRunner.class)
public class AccountRoutingTest {
	private ApiStandIn.Store store;
	private Application app;

	@Before
	public void setUp() {
		// Taken anew before each test; later assertions read users and mivoros from it.
		store = AppTesting.servers();
		app = RuntimeEnvironment.getApplication();
	}

	private static void idle() {
		// Runs the tasks already posted to the main looper; without it, the work a click posts
		// would show no effect yet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the phone's clock on too: Picasso hands its results over in batches 200 ms apart. */
	private static void waitWithClock(Callable<Boolean> condition) throws Exception {
		waitFor(() -> {
			FriendsJobsTest.idle();
			return condition.call();
		});
	}

	/** LandingPage started with the intent Android delivers: the HomePage intent it sends the user on with. */
	private Intent route(Intent intent) throws Exception {
		Activity landing = start(intent.setClass(app, LandingPage.class));
		// getNextStartedActivity also takes the intent off the queue, so each call sees the next
		// start.
		Intent next = shadowOf(landing).getNextStartedActivity();
		assertEquals(HomePage.class.getName(), next.getComponent().getClassName());
		assertTrue(landing.isFinishing());
		return next;
	}

	private static Intent link(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/** The event Mixpanel queued on the phone for sending, or null. */
	private JSONObject tracked(String event) throws Exception {
		File db = app.getDatabasePath("mixpanel");
		if (!db.exists())
			return null;
		// Opened read-only, and try-with-resources closes the cursor and the database even when a
		// query throws.
		try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = d.rawQuery("SELECT data FROM events", null)) {
			while (c.moveToNext()) {
				JSONObject json = new JSONObject(c.getString(0));
				if (event.equals(json.getString("event")))
					return json;
			}
		} catch (android.database.sqlite.SQLiteException notYet) {
		}
		return null;
	}

	/** The onboarding that sign-up opens (A4-A7 end there), for a new user with no contacts. */
	private OnBoard openOnBoard() throws Exception {
		AppTesting.signIn("jane");
		OnBoard onBoard = start(new Intent(app, OnBoard.class));
		idle();
		// All three invite options must show before a test goes on, which confirms that the first
		// page opened.
		for (int option : new int[] { R.id.layoutType1, R.id.layoutType2, R.id.layoutType3 })
			assertTrue(onBoard.findViewById(option).isShown());
		return onBoard;
	}

	@Test
	public void onboardingShowsTheAddressBookThenAddsTheChosenNewPeopleAndOpensTheInbox() throws Exception {
		AppTesting.addressBook(new String[] { "Bob", "5550001", "bob@example.com" }, new String[] { "Mom", "5550002", null });
		final OnBoard onBoard = openOnBoard();
		onBoard.findViewById(R.id.layoutType3).performClick();
		idle();
		final ListView contacts = (ListView) onBoard.findViewById(R.id.listPeople);
		// At least two rows, one for each address book contact added above.
		waitFor(() -> contacts.getCount() >= 2);
		onBoard.onBackPressed();
		idle();
		assertTrue(onBoard.findViewById(R.id.layoutType3).isShown());
		// A page opened after Back hides the invite page as the first did; Back shows it again.
		onBoard.findViewById(R.id.layoutType3).performClick();
		idle();
		assertFalse(onBoard.findViewById(R.id.layoutType3).isShown());
		onBoard.onBackPressed();
		idle();
		assertTrue(onBoard.findViewById(R.id.layoutType3).isShown());

		onBoard.findViewById(R.id.txtContinue).performClick();
		idle();
		// The meet-new-people page hides the action bar.
		assertFalse(onBoard.getSupportActionBar().isShowing());
		onBoard.findViewById(R.id.btnYes).performClick();
		final GridView people = (GridView) onBoard.findViewById(R.id.gridPeople);
		waitFor(() -> people.getCount() > 0);
		// Everyone open to new users but jane herself and Team Mivoro.
		assertEquals(8, people.getCount());
		// Picks the first and third people; the contacts check below expects exactly these two
		// user ids.
		people.performItemClick(null, 0, 0);
		people.performItemClick(null, 2, 2);
		onBoard.findViewById(R.id.layoutBtnDone).performClick();

		waitFor(() -> shadowOf(onBoard).peekNextStartedActivity() != null);
		Intent home = shadowOf(onBoard).getNextStartedActivity();
		// Both ways out of onboarding mark the inbox start as coming from registration.
		assertTrue(home.getBooleanExtra("isFromRegister", false));
		assertTrue(onBoard.isFinishing());
		assertEquals(new HashSet<Long>(Arrays.asList(Long.valueOf(((User) people.getItemAtPosition(0)).user_id),
				Long.valueOf(((User) people.getItemAtPosition(2)).user_id))), store.user("jane").contacts);
		// The inbox opens with its first-visit welcome layer.
		HomePage inbox = start(home);
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.layoutWelcomeToInbox).getVisibility());
	}

	@Test
	public void backOnTheInvitePageLeavesOnboarding() throws Exception {
		OnBoard onBoard = openOnBoard();
		// Back on the first page finishes onboarding at once instead of returning to an earlier
		// page.
		onBoard.onBackPressed();
		assertTrue(onBoard.isFinishing());
	}

	@Test
	public void theFacebookInvitePostsTheCardWithTheProfilePhotoOrSaysWhyNot() throws Exception {
		Session.signInForTest("100009", "Jane", "Doe", "jane@example.com", Arrays.asList("100002"));
		try {
			final OnBoard onBoard = openOnBoard();
			onBoard.findViewById(R.id.layoutType1).performClick();
			waitFor(() -> onBoard.getSupportFragmentManager().findFragmentById(R.id.simple_fragment) instanceof FindFriendsPeopleFragment);
			View invite = onBoard.getSupportFragmentManager().findFragmentById(R.id.simple_fragment).getView().findViewById(R.id.layoutButton);

			// A profile photo that cannot be loaded: nothing is posted, and the user is told.
			String base = StandInServers.start();
			// Each click uses the pic_url set just before it, so the two clicks test failure and
			// success in turn.
			AppTesting.prefs().edit().putString("pic_url", base + "files/missing.png").commit();
			invite.performClick();
			waitWithClock(() -> onBoard.getString(R.string.errorUploadToFacebook).equals(lastToast()));
			// The latest dialog is closed after the failure.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertTrue(Session.getUploadedPhotosForTest().isEmpty());

			// The card waits for the photo, even when memory is collected meanwhile.
			AppTesting.prefs().edit().putString("pic_url", base + "art/ff0000/large.png").commit();
			invite.performClick();
			// Collects garbage while the photo is loading. The upload must still arrive, so
			// whatever waits for the photo has to stay reachable.
			System.gc();
			waitWithClock(() -> Session.getUploadedPhotosForTest().size() == 1);
			assertEquals(onBoard.getString(R.string.successUploadToFacebook), lastToast());
		} finally {
			// Signing out in finally keeps the Facebook session out of later tests, even when an
			// assertion fails.
			Session.signOutForTest();
		}
	}

	@Test
	public void skippingMeetNewPeopleOpensTheInboxWithoutAddingAnyone() throws Exception {
		OnBoard onBoard = openOnBoard();
		onBoard.findViewById(R.id.txtContinue).performClick();
		idle();
		// Declining on the meet-new-people page.
		onBoard.findViewById(R.id.btnNoThanks).performClick();
		Intent home = shadowOf(onBoard).getNextStartedActivity();
		assertEquals(HomePage.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("isFromRegister", false));
		assertTrue(onBoard.isFinishing());
		assertTrue(store.user("jane").contacts.isEmpty());
	}

	@Test
	public void deepLinksAndSharedTextOpenTheInboxTheMivoroOrTheCreateScreen() throws Exception {
		// Signed out, a link keeps the landing page and is dropped.
		Activity landing = start(link("http://mivoro.example/app/inbox").setClass(app, LandingPage.class));
		// No started activity and no finish means the landing page stays on screen.
		assertNull(shadowOf(landing).getNextStartedActivity());
		assertFalse(landing.isFinishing());

		AppTesting.signIn("ann");
		// An inbox link adds no deep_link_param to the HomePage intent.
		assertFalse(route(link("http://mivoro.example/app/inbox")).hasExtra("deep_link_param"));

		ApiStandIn.MivoroRec fromBob = null;
		// Finds a mivoro whose sender has id 3; if several match, the last one wins.
		for (ApiStandIn.MivoroRec m : store.mivoros.values())
			if (m.sender == 3)
				fromBob = m;
		final HomePage home = start(route(link("http://mivoro.example/app/mivoro?id=" + fromBob.id)));
		// HomePage opens the mivoro in a fragment tagged ViewMivoroTag, whose arguments carry the
		// parcelled Mivoro.
		waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("ViewMivoroTag") != null);
		Fragment viewer = home.getSupportFragmentManager().findFragmentByTag("ViewMivoroTag");
		assertEquals(fromBob.f.get("message"), ((Mivoro) viewer.getArguments().getParcelable("mivoro")).message);

		// A song link makes HomePage go on to CreateMivoro, with the query parameter's name and
		// value passed as separate extras.
		Intent create = shadowOf(AppTesting.<HomePage> start(route(link("http://mivoro.example/app/song?itunes_track_id=1001"))))
				.getNextStartedActivity();
		assertEquals(CreateMivoro.class.getName(), create.getComponent().getClassName());
		assertEquals("itunes_track_id", create.getStringExtra("deep_link_param_tag"));
		assertEquals("1001", create.getStringExtra("deep_link_param_value"));

		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://soundcloud.com/band/night-drive");
		create = shadowOf(AppTesting.<HomePage> start(route(share))).getNextStartedActivity();
		assertEquals(CreateMivoro.class.getName(), create.getComponent().getClassName());
		assertTrue(create.getBooleanExtra("deep_link", false));
		// From shared text, only the last path segment of the SoundCloud address is passed on.
		assertEquals("night-drive", create.getStringExtra("deep_link_param_value"));
	}

	@Test
	public void anOpenedPushStartsTheLandingPageWhichTracksItAndGoesOnToTheInbox() throws Exception {
		AppTesting.signIn("ann");
		Map<String, String> push = new HashMap<String, String>();
		push.put("pushNotificationType", "mivoro_received");
		push.put("campaignName", "spring");
		// Opening the push starts LandingPage from outside any activity, which is why the launch
		// intent must carry FLAG_ACTIVITY_NEW_TASK.
		PushManager.shared().openNotificationForTest(push);
		idle();
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(LandingPage.class.getName(), launch.getComponent().getClassName());
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		route(launch);
		// Polls the Mixpanel database until the event has been queued.
		waitFor(() -> tracked("Open Push Notification") != null);
		JSONObject properties = tracked("Open Push Notification").getJSONObject("properties");
		// The push extras become event properties under readable names.
		assertEquals("mivoro_received", properties.getString("Push Notification Type"));
		assertEquals("spring", properties.getString("Campaign Name"));
	}
}
