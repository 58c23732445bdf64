/*
 * Drives the Find Friends invite options end to end against the StandInServers. Facebook goes
 * through Session's test hooks, Twitter through an OAuth round trip via StandInServers.browse, the
 * address book through AppTesting.PhoneBook, and Instagram through the shadow package manager.
 * Every test starts from the seeded store with ann signed in. Each picks an option by position
 * with FriendsJobsTest's helpers: 1 Facebook, 2 Twitter, 3 address book, 4 Instagram. Holding the
 * ApiStandIn class lock stalls the server thread, which lets a test observe states that only last
 * while a request is pending.
 */
package com.dorsaza.mivoro;

import static com.dorsaza.mivoro.AppTesting.lastToast;
import static com.dorsaza.mivoro.AppTesting.waitFor;
import static com.dorsaza.mivoro.FriendsJobsTest.icon;
import static com.dorsaza.mivoro.FriendsJobsTest.idle;
import static com.dorsaza.mivoro.FriendsJobsTest.names;
import static com.dorsaza.mivoro.FriendsJobsTest.openFindFriends;
import static com.dorsaza.mivoro.FriendsJobsTest.option;
import static com.dorsaza.mivoro.FriendsJobsTest.people;
import static com.dorsaza.mivoro.FriendsJobsTest.row;
import static com.dorsaza.mivoro.FriendsJobsTest.text;
import static com.dorsaza.mivoro.FriendsJobsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsaza.mivoro.fragments.FindFriendsFragment;
import com.dorsaza.mivoro.fragments.FindFriendsPeopleFragment;
import com.facebook.Session;
import com.mivoro.api.models.User;
import com.mivoro.stubs.ApiStandIn;
import com.mivoro.stubs.StandInServers;
import com.mivoro.stubs.TwitterStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** F3 (Facebook friends, the Facebook invite post), F4 (Twitter friends, the invite tweet), F5 (address book, SMS invite), F6 (Instagram invite). */
@RunWith(RobolectricTestRunner.class)
public class FriendsInviteJobsTest {
	/**
	 * The seeded data the servers answer from. Tests read and change it under the ApiStandIn class
	 * lock, because the server thread uses it at the same time.
	 */
	ApiStandIn.Store store;

	@Before
	public void setUp() {
		store = AppTesting.servers();
		AppTesting.signIn("ann");
	}

	@After
	public void tearDown() {
		// The Facebook test session is global, so signing out here keeps a login from carrying
		// into the next test.
		Session.signOutForTest();
	}

	static int cardSize() {
		// Converts 320 density-independent pixels to pixels, rounded. For example, density 1.0
		// gives 320 and density 1.5 gives 480.
		return Math.round(320 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
	}

	@Test
	public void facebookFriendsOnTheAppAndTheInvitePost() throws Exception {
		// Three friend ids are given, but the assertions below expect only two app users, bob and
		// erin.
		Session.signInForTest("100001", "Ann", "Lee", "ann@example.com", Arrays.asList("100002", "100005", "424242"));
		final FindFriends ff = openFindFriends().get();
		option(ff, 1);
		// The wait covers both the fragment switch and the filled list, because the fragment can
		// appear before the server reply fills it.
		waitFor(() -> top(ff) instanceof FindFriendsPeopleFragment && names(people(ff)).size() == 2);
		ListView list = people(ff);
		assertEquals(Arrays.asList("bob", "erin"), names(list));
		// bob is already one of ann's contacts and erin is not, so the rows differ in is_contact.
		assertTrue(((User) list.getItemAtPosition(0)).is_contact);
		assertFalse(((User) list.getItemAtPosition(1)).is_contact);
		// The last dialog shown during the lookup must be closed once the list is in.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		View invite = top(ff).getView().findViewById(R.id.layoutButton);
		assertEquals(text(R.string.btnFacebookInvite), ((TextView) invite.findViewById(R.id.txtTitle)).getText().toString());

		// The share card goes up as a photo once publish permission is granted.
		invite.performClick();
		// The upload happens off the main thread, so the test waits on Session's record of
		// uploaded photos.
		waitFor(() -> Session.getUploadedPhotosForTest().size() == 1);
		Bitmap card = Session.getUploadedPhotosForTest().get(0);
		assertEquals(cardSize(), card.getWidth());
		assertEquals(cardSize(), card.getHeight());
		// Clicking invite must have added the publish permission to the active session.
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		assertEquals(text(R.string.successUploadToFacebook), lastToast());
	}

	@Test
	public void facebookWithoutAnAccountStaysOnTheOptions() throws Exception {
		// Makes sure no Facebook session exists before the option is picked.
		Session.signOutForTest();
		FindFriends ff = openFindFriends().get();
		option(ff, 1);
		// Nothing should happen, so a single idle is enough. The options fragment must stay on
		// top, with the progress dialog created but closed.
		idle();
		assertTrue(top(ff) instanceof FindFriendsFragment);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void twitterFriendsThroughOAuthAndTheEditedInviteTweet() throws Exception {
		// Gives erin a Twitter id under the lock, so the server thread never reads the map while
		// it changes.
		synchronized (ApiStandIn.class) {
			// erin is on Twitter as the account ann follows on the second page of friend ids.
			store.user("erin").p.put("twitter_id", "5006");
		}
		ActivityController<FindFriends> c = openFindFriends();
		final FindFriends ff = c.get();
		option(ff, 2);
		// The authorize URL is fetched in the background, so the browser intent appears only
		// later.
		waitFor(() -> shadowOf(ff).peekNextStartedActivity() != null);
		Intent browser = shadowOf(ff).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("https://"));

		// The browser signs in as ann_tweets and Twitter sends it back to the app.
		StandInServers.twitterSignIn(5001);
		// browse follows the authorize URL through the servers and returns the callback URL they
		// redirect to.
		String back = StandInServers.browse(browser.getDataString());
		assertTrue(back, back.startsWith("oauth://mivoroAppHome?"));
		// Mirrors Android returning to a running activity: it is stopped, gets the callback
		// through onNewIntent, then restarts and resumes. Skipping the stop and restart would
		// deliver the intent outside the usual lifecycle.
		c.pause().stop();
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
		c.restart().resume();
		// Three app users come back. erin is among them because of the twitter_id set above.
		waitFor(() -> top(ff) instanceof FindFriendsPeopleFragment && names(people(ff)).size() == 3);
		assertEquals(Arrays.asList("bob", "dave", "erin"), names(people(ff)));
		assertTrue(AppTesting.prefs().getBoolean("isTwitterLogedIn", false));
		assertEquals(5001, AppTesting.prefs().getLong("twitterUserID", 0));
		assertEquals("ann_tweets", AppTesting.prefs().getString("twitterScreenName", null));

		View invite = top(ff).getView().findViewById(R.id.layoutButton);
		assertEquals(text(R.string.btnTwitterInvite), ((TextView) invite.findViewById(R.id.txtTitle)).getText().toString());
		invite.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog names the signed-in Twitter screen name. Its view is the editable
		// tweet, prefilled with ann's name.
		assertEquals(text(R.string.alertMsgTwitter, "ann_tweets"), shadowOf(dialog).getMessage().toString());
		EditText tweet = (EditText) shadowOf(dialog).getView();
		assertEquals(text(R.string.inviteTwitterMessage, "ann"), tweet.getText().toString());
		tweet.setText("Send me a song on Mivoro, I am ann");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> {
			// TwitterStandIn records each tweet as "screen name: text". Its list is written on the
			// server thread, hence the lock.
			synchronized (TwitterStandIn.class) {
				return TwitterStandIn.tweets.equals(Arrays.asList("ann_tweets: Send me a song on Mivoro, I am ann"));
			}
		});
	}

	@Test
	public void addressBookListsAppUsersFirstAndInvitesBySms() throws Exception {
		// One contact has no e-mail, one e-mail matches an app user, and one matches none.
		AppTesting.addressBook(new String[] { "Zed", "555 0199", null }, new String[] { "Bob Brown", "555 0101", "bob@example.com" },
				new String[] { "amy", "555 0102", "amy@nowhere.org" });
		final FindFriends ff = openFindFriends().get();
		// While the server matches the e-mails, the contacts already read are not in the shown list yet.
		synchronized (ApiStandIn.class) {
			option(ff, 3);
			waitFor(() -> Thread.getAllStackTraces().keySet().stream()
					.anyMatch(t -> t.getName().equals("stand-in-server") && t.getState() == Thread.State.BLOCKED));
			assertEquals(0, names(people(ff)).size());
		}
		// Leaving the synchronized block frees the server, and the list then fills with four rows.
		waitFor(() -> top(ff) instanceof FindFriendsPeopleFragment && names(people(ff)).size() == 4);
		ListView list = people(ff);
		// The matched app user first, then every contact with a number, by name.
		assertEquals(Arrays.asList("bob", "amy", "Bob Brown", "Zed"), names(list));
		// The address book option has no shared invite button.
		assertEquals(View.GONE, top(ff).getView().findViewById(R.id.layoutButton).getVisibility());
		// bob is already ann's contact, so his row shows the checkmark.
		assertEquals(R.drawable.icon_checkmark, icon(row(list, 0), R.id.imgButtonSymbol));
		View zed = row(list, 3);
		assertEquals("555 0199", ((TextView) zed.findViewById(R.id.txtPhone)).getText().toString());
		assertTrue(zed.findViewById(R.id.txtInvite).isShown());

		// Accepting on a non-user row first creates an invite on the server, then opens the SMS
		// app. The test therefore waits for the started activity before reading the store.
		zed.findViewById(R.id.layoutAccept).performClick();
		waitFor(() -> shadowOf(ff).peekNextStartedActivity() != null);
		Intent sms = shadowOf(ff).getNextStartedActivity();
		Map<String, String> invite;
		synchronized (ApiStandIn.class) {
			assertEquals(1, store.invites.size());
			invite = store.invites.get(0);
		}
		assertEquals("2", invite.get("owner"));
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:555 0199", sms.getDataString());
		// The SMS body holds ann's name and a link made of the servers' base URL, "invite/" and
		// the code the server stored.
		assertEquals(text(R.string.inviteAddressBookMessage, "ann", StandInServers.start() + "invite/" + invite.get("code")), sms.getStringExtra("sms_body"));
	}

	@Test
	public void instagramGetsTheShareCardOrTheStorePageOpens() throws Exception {
		FindFriends ff = openFindFriends().get();
		// Instagram is not installed yet, so picking the option opens its store page.
		option(ff, 4);
		Intent store = shadowOf(ff).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.instagram.android", store.getDataString());

		// With Instagram installed the card is written as a PNG and handed to it.
		ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.android.MainActivity");
		// Registering an activity with a MAIN/LAUNCHER filter makes the package look installed and
		// launchable to the app.
		ShadowPackageManager pm = shadowOf(ff.getPackageManager());
		pm.addActivityIfNotPresent(instagram);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(instagram, launcher);
		option(ff, 4);
		Intent share = shadowOf(ff).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.instagram.android", share.getPackage());
		assertEquals("image/*", share.getType());
		// The stream Uri is a file path, so the card can be checked on disk.
		File png = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("instagramPhoto.png", png.getName());
		assertTrue(png.length() > 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// With a profile photo the card is made once the photo is in, even if memory is collected meanwhile.
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", photo);
		// The lock holds the photo download back until after System.gc, so collection happens
		// while the load is pending. The old PNG is deleted first, so the length check afterwards
		// proves a new card was written.
		synchronized (ApiStandIn.class) {
			this.store.files.put("ann-photo.png", photo.toByteArray());
			AppTesting.prefs().edit().putString("pic_url", StandInServers.start() + "files/ann-photo.png").commit();
			png.delete();
			option(ff, 4);
			System.gc();
		}
		// Picasso hands finished photos over in timed batches, so the clock moves on while waiting.
		waitFor(() -> {
			// Each round also moves the main looper's clock 100 ms, so delayed batches are
			// delivered.
			idle();
			return shadowOf(ff).peekNextStartedActivity() != null;
		});
		assertEquals(Intent.ACTION_SEND, shadowOf(ff).getNextStartedActivity().getAction());
		assertTrue(png.length() > 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
