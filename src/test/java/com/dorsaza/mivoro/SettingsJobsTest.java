/*
 * Opens SettingsPage the way HomePage does and checks that its fields, toggles, photo, social
 * links, password and deactivation reach the server store through the save menu item. open signs a
 * user in, follows the launcher to HomePage, captures the intent HomePage starts and builds
 * SettingsPage from it. The controller is kept so tests can recreate, pause or redeliver intents.
 * save and waitForProgress depend on each request showing a progress dialog that closes when it
 * finishes. Toggles are read back through the drawable resource they were created from and
 * compared with ON and OFF.
 */
package com.dorsaza.mivoro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dorsaza.mivoro.AppTesting.lastToast;
import static com.dorsaza.mivoro.AppTesting.prefs;
import static com.dorsaza.mivoro.AppTesting.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.facebook.Session;
import com.mivoro.api.MivoroAPI;
import com.mivoro.stubs.ApiStandIn;
import com.mivoro.stubs.StandInServers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** S1-S7: the settings screen as HomePage opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/**
	 * Drawable ids that the toggle images are built from; toggle() returns one of them.
	 */
	private static final int ON = R.drawable.toggle_yes_active, OFF = R.drawable.toggle_no_active;
	private ApiStandIn.Store store;
	private HomePage home;
	private Intent settingsIntent;
	/**
	 * Kept so tests can recreate the screen, stop it and send it a new intent, and so its result
	 * can be handed back to HomePage.
	 */
	private ActivityController<SettingsPage> settings;

	@Before
	public void setUp() {
		store = AppTesting.servers();
	}

	@After
	public void tearDown() {
		// Clears the Facebook session so a login made by one test does not reach the next.
		Session.signOutForTest();
	}

	/** Launcher with a stored session -> HomePage -> overflow menu Settings -> SettingsPage, profile request done. */
	private SettingsPage open(String user) throws Exception {
		AppTesting.signIn(user);
		home = AppTesting.follow(AppTesting.startFromLauncher());
		// The same menu id opens settings from HomePage and saves on SettingsPage.
		assertTrue(shadowOf(home).clickMenuItem(R.id.menuSettings));
		settingsIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingsPage.class.getName(), settingsIntent.getComponent().getClassName());
		// Built from the captured intent so its result can later be delivered to HomePage for that
		// same intent.
		settings = Robolectric.buildActivity(SettingsPage.class, settingsIntent).setup();
		waitForProgress();
		return settings.get();
	}

	/** Waits until the progress dialog shown last is gone (the task's onPostExecute has run). */
	private static void waitForProgress() throws Exception {
		// Takes whichever dialog was shown last at call time, so it must run right after the step
		// that opened the progress dialog.
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
	}

	private void save() throws Exception {
		assertTrue(shadowOf(settings.get()).clickMenuItem(R.id.menuSettings));
		waitForProgress();
	}

	/** Taps into the field (it takes the focus) and types. */
	private static void type(Activity a, int id, String text) {
		EditText field = (EditText) a.findViewById(id);
		// Focusing the field and also making it the activity's current focus reproduces a real tap
		// before typing.
		field.requestFocus();
		shadowOf(a).setCurrentFocus(field);
		field.setText(text);
	}

	private static int toggle(Activity a, int id) {
		// Gives the resource id the toggle's drawable was made from, to compare with ON and OFF.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the positive button posted, such as showing the next dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void s1_settingsOpenWithTheProfileFromTheServer() throws Exception {
		ApiStandIn.UserRec ann = store.user("ann");
		// The profile is edited in the store before opening, so the screen must show these server
		// values.
		ann.p.put("notify_receive_comment", "N");
		ann.p.put("mivoro_accept_from", "MYCONTACTS");
		ann.p.remove("twitter_id");
		SettingsPage s = open("ann");

		assertEquals("ann", ((EditText) s.findViewById(R.id.edtUsername)).getText().toString());
		assertEquals("ann@example.com", ((EditText) s.findViewById(R.id.edtEmail)).getText().toString());
		// MYCONTACTS selects position 1 of the privacy spinner.
		assertEquals(1, ((Spinner) s.findViewById(R.id.spnPrivacy)).getSelectedItemPosition());
		assertEquals(OFF, toggle(s, R.id.imgOnCommentReceived));
		for (int id : new int[] { R.id.imgOn, R.id.imgOnReceiveMivoro, R.id.imgOnAddedContact, R.id.imgOnFriendJoins, R.id.imgOnReminders,
				R.id.imgOnFacebook })
			assertEquals(ON, toggle(s, id));
		// Twitter shows off because the profile has no twitter_id.
		assertEquals(OFF, toggle(s, R.id.imgOnTwitter));

		// Turned, the screen is made again and loads the profile again.
		s = settings.recreate().get();
		waitForProgress();
		assertEquals("ann", ((EditText) s.findViewById(R.id.edtUsername)).getText().toString());
	}

	@Test
	public void s2_usernameAndEmailSavedAndAServerErrorShownWithItsText() throws Exception {
		SettingsPage s = open("ann");
		type(s, R.id.edtUsername, "annie");
		type(s, R.id.edtEmail, "annie@example.org");
		save();
		assertEquals(s.getString(R.string.statusUpdated), lastToast());
		// The user with id 2 is looked up by id because the username changes.
		ApiStandIn.UserRec ann = store.users.get(2L);
		assertEquals("annie", ann.username());
		assertEquals("annie@example.org", ann.p.get("email"));
		assertEquals("annie", prefs().getString("username", null));

		// A name another user has: the server refuses, the dialog shows its text.
		type(s, R.id.edtUsername, "bob");
		save();
		assertEquals("This username is already taken.", dialogMessage());
		assertEquals("annie", ann.username());
	}

	@Test
	public void s3_cameraPhotoCroppedAndUploadedWithTheSave() throws Exception {
		// The camera option needs mounted external storage to get a file to write to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SettingsPage s = open("ann");
		s.findViewById(R.id.imgProfile).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		// The camera writes its photo to EXTRA_OUTPUT and answers without data.
		Intent camera = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Stands in for the camera: a 640x480 JPEG written where EXTRA_OUTPUT points.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.getPath()));
		shadowOf(s).receiveResult(camera, Activity.RESULT_OK, null);

		// The crop reads the photo and writes a square of outputX x outputY to "output".
		Intent crop = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		BufferedImage in = ImageIO.read(new File(crop.getData().getPath()));
		// Centre-crops the widest part: side = min(640, 480) = 480, offset (640 - 480) / 2 = 80,
		// then scales to outputX square.
		int side = Math.min(in.getWidth(), in.getHeight()), size = crop.getIntExtra("outputX", 0);
		BufferedImage square = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		square.createGraphics().drawImage(in.getSubimage((in.getWidth() - side) / 2, 0, side, side), 0, 0, size, size, null);
		File cropped = new File(((Uri) crop.getParcelableExtra("output")).getPath());
		ImageIO.write(square, "jpg", cropped);
		shadowOf(s).receiveResult(crop, Activity.RESULT_OK, new Intent());

		save();
		assertEquals(s.getString(R.string.statusUpdated), lastToast());
		String url = store.user("ann").p.get("photo_url");
		// The stored photo_url starts with "files/"; the rest is the key under which the upload
		// was kept.
		byte[] uploaded = store.files.get(url.substring("files/".length()));
		assertArrayEquals(Files.readAllBytes(cropped.toPath()), uploaded);
		// The uploaded bytes match the cropped file, and the image is 256 pixels wide.
		assertEquals(256, ImageIO.read(new ByteArrayInputStream(uploaded)).getWidth());
		// The saved picture URL is the server base joined with photo_url.
		assertEquals(StandInServers.start() + url, prefs().getString("pic_url", null));

		// The next save sends its own change only, not the photo again.
		s.findViewById(R.id.layoutReminders).performClick();
		save();
		assertEquals("N", store.user("ann").p.get("notify_weekly_reminders"));
		assertEquals(url, store.user("ann").p.get("photo_url"));
	}

	@Test
	public void s4_privacyMeetNewPeopleAndTheFiveNotificationSwitchesSaved() throws Exception {
		ApiStandIn.UserRec ann = store.user("ann");
		// Add-contact and reminders start off, so tapping all six toggles flips them on while the
		// other four turn off.
		ann.p.put("notify_add_contact", "N");
		ann.p.put("notify_weekly_reminders", "N");
		SettingsPage s = open("ann");
		((Spinner) s.findViewById(R.id.spnPrivacy)).setSelection(1);
		for (int id : new int[] { R.id.layoutNewUsers, R.id.layoutReceiveMivoro, R.id.layoutAddedContact, R.id.layoutCommentReceived,
				R.id.layoutFriendJoins, R.id.layoutReminders })
			s.findViewById(id).performClick();
		assertEquals(ON, toggle(s, R.id.imgOnAddedContact));
		save();

		assertEquals(s.getString(R.string.statusUpdated), lastToast());
		assertEquals("MYCONTACTS", ann.p.get("mivoro_accept_from"));
		String[] expected = { "N", "N", "Y", "N", "N", "Y" };
		String[] fields = { "available_to_new_users", "notify_mivoro_receive", "notify_add_contact", "notify_receive_comment",
				"notify_friend_joins_mivoro", "notify_weekly_reminders" };
		for (int i = 0; i < fields.length; i++)
			assertEquals(fields[i], expected[i], ann.p.get(fields[i]));
	}

	@Test
	public void s5_facebookConnectedDisconnectedAndReconnectedFromTheStoredId() throws Exception {
		// A Facebook session is open before the screen loads, so the toggle can connect without a
		// login screen.
		Session.signInForTest("200004", "Carol", "King", "carol@fb.example", null);
		final SettingsPage s = open("carol");
		ApiStandIn.UserRec carol = store.user("carol");
		s.findViewById(R.id.layoutFacebookAccounts).performClick();
		// Connecting completes asynchronously, so the toggle is polled until it shows on.
		waitFor(() -> toggle(s, R.id.imgOnFacebook) == ON);
		save();
		assertEquals("200004", carol.p.get("facebook_id"));
		assertEquals("carol@fb.example", carol.p.get("facebook_email"));
		assertNotNull(carol.facebookToken);

		s.findViewById(R.id.layoutFacebookAccounts).performClick();
		assertEquals(OFF, toggle(s, R.id.imgOnFacebook));
		save();
		// Turning Facebook off and saving removes facebook_id from the profile.
		assertNull(carol.p.get("facebook_id"));

		// On again: the id stored by the first login is reused, and the save links it.
		s.findViewById(R.id.layoutFacebookAccounts).performClick();
		assertEquals(ON, toggle(s, R.id.imgOnFacebook));
		save();
		assertEquals("200004", carol.p.get("facebook_id"));
	}

	@Test
	public void s5_twitterConnectedThroughTheBrowserRedirectAndDisconnected() throws Exception {
		// Sets up the Twitter sign-in so that it yields account id 5003.
		StandInServers.twitterSignIn(5003);
		final SettingsPage s = open("carol");
		ApiStandIn.UserRec carol = store.user("carol");
		s.findViewById(R.id.layoutTwitterAccounts).performClick();
		waitFor(() -> shadowOf(s).peekNextStartedActivity() != null);
		Intent browser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("https://"));
		// The page is paused and stopped, as when the browser comes to the front.
		settings.pause().stop();

		// The browser is redirected to oauth://mivoroAppSettings; singleTask: the running SettingsPage gets it.
		String redirect = StandInServers.browse(browser.getDataString());
		assertTrue(redirect, redirect.startsWith("oauth://mivoroAppSettings?"));
		// The redirect is delivered as a new intent to the stopped page, which then restarts and
		// resumes.
		settings.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).restart().resume();
		waitFor(() -> toggle(s, R.id.imgOnTwitter) == ON);
		// The screen name from the Twitter sign-in is kept in preferences before any save.
		assertEquals("carla_t", prefs().getString("twitterScreenName", null));
		save();
		assertEquals("5003", carol.p.get("twitter_id"));
		assertEquals("carla_t", carol.p.get("twitter_username"));

		s.findViewById(R.id.layoutTwitterAccounts).performClick();
		assertEquals(OFF, toggle(s, R.id.imgOnTwitter));
		save();
		assertNull(carol.p.get("twitter_id"));
	}

	@Test
	public void s6_passwordChange() throws Exception {
		SettingsPage s = open("ann");
		// Opens the password form; idling lets its fragment attach.
		s.findViewById(R.id.btnResetPassword).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With the fields empty, saving only shows a toast and sends no request, so there is no
		// progress to wait for.
		assertTrue(shadowOf(s).clickMenuItem(R.id.menuSettings));
		assertEquals(s.getString(R.string.errorFillInEditText), lastToast());

		type(s, R.id.edtOldPassword, "wrong1");
		type(s, R.id.edtNewPassword, "secret22");
		type(s, R.id.edtConfirmPassword, "secret23");
		assertTrue(shadowOf(s).clickMenuItem(R.id.menuSettings));
		// Different new and confirm values are caught on the device, again without a request.
		assertEquals(s.getString(R.string.errorMatchingPasswords), lastToast());

		type(s, R.id.edtConfirmPassword, "secret22");
		save();
		// A wrong old password reaches the server, and its message is shown as it comes.
		assertEquals("Your old password is not correct.", dialogMessage());

		type(s, R.id.edtOldPassword, "password1");
		save();
		assertEquals(s.getString(R.string.successGeneralUpdate), lastToast());
		shadowOf(Looper.getMainLooper()).idle();
		// After success the password fragment is removed.
		assertNull(s.getSupportFragmentManager().findFragmentByTag("tagResetPassword"));
		// Logging in through MivoroAPI with the new password confirms the server took it.
		assertTrue(MivoroAPI.loginEmail(1, "ann", "secret22", null).success);
		// The change keeps Facebook and Twitter linked.
		assertEquals("100001", store.user("ann").p.get("facebook_id"));
		assertEquals("5001", store.user("ann").p.get("twitter_id"));
	}

	@Test
	public void s7_deactivationAfterTwoConfirmationsEndsSignedOut() throws Exception {
		final SettingsPage s = open("ann");
		// Deactivating asks twice; the account stays active after the first yes.
		s.findViewById(R.id.btnDeactivate).performClick();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.alertMsgDeactivateConfirm), dialogMessage());
		confirm();
		assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
		// The second dialog is a new one whose message contains the platform's Yes label.
		assertTrue(dialogMessage().contains(s.getString(android.R.string.yes)));
		assertTrue(store.user("ann").active);
		confirm();
		// The second confirmation sends the request, and the page finishes once it ends.
		waitFor(s::isFinishing);

		assertFalse(store.user("ann").active);
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// The page's result is handed to HomePage for the same intent, which then starts
		// LandingPage, finishes and clears user_token.
		shadowOf(home).receiveResult(settingsIntent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(LandingPage.class.getName(), next.getComponent().getClassName());
		assertTrue(home.isFinishing());
		assertNull(prefs().getString("user_token", null));
	}

	@Test
	public void profileThatFailedToLoadIsNotSaved() throws Exception {
		// The profile request fails, so the screen has no loaded profile to save from.
		StandInServers.failNext("GET api/user", 2001, "Your session has ended.");
		SettingsPage s = open("ann");
		assertEquals("User Profile Failed", lastToast());
		type(s, R.id.edtUsername, "annie");
		save();
		// Saving then shows this error text, and the stored username stays unchanged.
		assertEquals("There was error saving your profile. Please try again.", dialogMessage());
		assertEquals("ann", store.users.get(2L).username());
	}

	@Test
	public void saveErrorsOutsideTheUserRangeShowTheGeneralTextAnd1004TurnsTwitterOff() throws Exception {
		SettingsPage s = open("ann");
		s.findViewById(R.id.layoutReminders).performClick();
		// Code 2002 shows the general error text and leaves the Twitter toggle on.
		StandInServers.failNext("PUT api/user", 2002, "Not found.");
		save();
		assertEquals(s.getString(R.string.errorGeneral), dialogMessage());
		assertEquals(ON, toggle(s, R.id.imgOnTwitter));

		// Code 1004 shows the server's text and turns the Twitter toggle off.
		StandInServers.failNext("PUT api/user", 1004, "We could not verify your Twitter account.");
		save();
		assertEquals("We could not verify your Twitter account.", dialogMessage());
		assertEquals(OFF, toggle(s, R.id.imgOnTwitter));
		// Neither save went through, so reminders keep the stored value Y.
		assertEquals("Y", store.user("ann").p.get("notify_weekly_reminders"));
	}
}
