/*
 * Robolectric tests that open SignUp from the launcher through the landing page's sign-up button,
 * then check the account made by each route: e-mail, e-mail with a camera photo that is then
 * cropped, Facebook, and Twitter. Each test acts on views and menu items, then reads the store
 * from AppTesting.servers() and the preferences from AppTesting.prefs() to confirm the user,
 * token, uploaded file and saved flags. Camera and cropper results are delivered between
 * pause/stop and restart/resume, so SignUp goes through the lifecycle it would have under another
 * activity. tearDown signs Session out, so a Facebook sign-in never carries into the next test.
 */
package com.dorsaza.mivoro;

import static com.dorsaza.mivoro.AppTesting.lastToast;
import static com.dorsaza.mivoro.AppTesting.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;
import com.mivoro.stubs.ApiStandIn;
import com.mivoro.stubs.StandInServers;

import java.awt.Color;
import java.awt.image.BufferedImage;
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
import org.robolectric.shadows.ShadowEnvironment;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/** A4 (e-mail), A5 (with a camera photo), A6 (Facebook), A7 (Twitter) sign-up, from the landing page's "Sign up". */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobsTest {
	/**
	 * Store obtained afresh in setUp for each test. It is read after each action for users by
	 * name, login tokens mapped to user ids, and uploaded files keyed by path.
	 */
	private ApiStandIn.Store store;
	/**
	 * Preferences where a finished sign-up must have left user_id, username, user_token and the
	 * social-login keys.
	 */
	private SharedPreferences prefs;

	/**
	 * Runs before every test, so each test reads the store and preferences of its own run.
	 */
	@Before
	public void setUp() {
		store = AppTesting.servers();
		prefs = AppTesting.prefs();
	}

	@After
	public void tearDown() {
		// The Facebook test signs a session in with Session.signInForTest, and that session would
		// otherwise still be there when the next test starts.
		Session.signOutForTest();
	}

	/** Launcher -> landing page -> "Sign up": SignUp on its sign-up page. */
	private static ActivityController<SignUp> openSignUp() throws Exception {
		// Starting from the launcher goes through the same landing page a user sees, rather than
		// opening SignUp directly.
		Activity landing = AppTesting.startFromLauncher();
		landing.findViewById(R.id.btnSignUp).performClick();
		// getNextStartedActivity takes the intent the button started; setup() then runs create,
		// start and resume, so SignUp's views exist when this returns.
		return Robolectric.buildActivity(SignUp.class, shadowOf(landing).getNextStartedActivity()).setup();
	}

	private static void idle() {
		// Runs the main looper's queued tasks, such as the page switch posted by a click, so the
		// next findViewById sees the new page.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static Intent waitForStarted(final Activity a) throws Exception {
		// peek leaves the intent queued, so polling for it does not consume it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		// get removes the intent from the queue, so a later call returns the activity started
		// after this one.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Sign-up ends in onboarding, in a task of its own, and SignUp closes. */
	private static void assertOnBoardOpened(SignUp signUp) throws Exception {
		Intent next = waitForStarted(signUp);
		assertEquals(OnBoard.class.getName(), next.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		// Masking keeps only the two required bits. Other flags the app adds do not fail the
		// check, but a missing NEW_TASK or CLEAR_TOP does.
		assertEquals(flags, next.getFlags() & flags);
		assertTrue(signUp.isFinishing());
	}

	/** Writes a real one-colour JPEG, as the camera or the cropper would, and returns its bytes. */
	private static byte[] jpeg(Uri uri, int size, int rgb) throws Exception {
		// java.awt draws the image because the tests run on the JVM. ImageIO then produces real
		// JPEG bytes that the app can decode and upload.
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, size, size);
		g.dispose();
		File file = new File(uri.getPath());
		// The directory named in the URI may not exist yet, and ImageIO.write would fail without
		// it.
		file.getParentFile().mkdirs();
		ImageIO.write(image, "jpg", file);
		// The returned bytes let a test compare the server's copy with the file byte for byte.
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void emailSignUpCreatesTheAccountAndOpensOnboardingButAnEmptyFieldOnlyToasts() throws Exception {
		SignUp signUp = openSignUp().get();
		signUp.findViewById(R.id.txtRegister).performClick();
		idle();
		type(signUp, R.id.edtUsername, "zoe");
		type(signUp, R.id.edtEmail, "zoe@example.com");
		// With no password typed, Next must only toast. The null user check below proves no
		// account was created.
		shadowOf(signUp).clickMenuItem(R.id.menuActionNext);
		assertEquals(signUp.getString(R.string.errorFillInEditText), lastToast());
		assertNull(store.user("zoe"));

		type(signUp, R.id.edtPassword, "secret12");
		shadowOf(signUp).clickMenuItem(R.id.menuActionNext);
		assertOnBoardOpened(signUp);
		ApiStandIn.UserRec zoe = store.user("zoe");
		assertEquals("zoe@example.com", zoe.p.get("email"));
		assertEquals(zoe.id, prefs.getLong("user_id", 0));
		assertEquals("zoe", prefs.getString("username", null));
		// The token saved in preferences must be a key of store.tokens that maps to zoe's id, so
		// it is a token the server actually issued to her.
		assertEquals(Long.valueOf(zoe.id), store.tokens.get(prefs.getString("user_token", "")));
	}

	@Test
	public void cameraPhotoIsCroppedShownAndUploadedWithTheAccount() throws Exception {
		// External storage reports as mounted for the photo flow that follows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<SignUp> controller = openSignUp();
		final SignUp signUp = controller.get();
		signUp.findViewById(R.id.txtRegister).performClick();
		idle();
		signUp.findViewById(R.id.layoutProfilePic).performClick();
		// Item 0 of the picture dialog is the choice the next assertions show to start the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		// The camera covers the screen, saves its picture where it was asked to and returns.
		Intent camera = shadowOf(signUp).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// EXTRA_OUTPUT is the file the app asked the camera to write. The test writes the shot
		// there itself.
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		controller.pause().stop();
		// The file is written while SignUp is stopped, as the camera app would write it.
		jpeg(shot, 640, 0x3366cc);
		controller.restart();
		// The result comes after restart and before resume, the order Android uses when returning
		// from another activity.
		shadowOf(signUp).receiveResult(camera, Activity.RESULT_OK, null);
		controller.resume();

		// Then the cropper, 1:1, writing into the file the app named.
		Intent crop = shadowOf(signUp).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The cropper must read the camera's file, not a copy somewhere else.
		assertEquals(shot, crop.getData());
		controller.pause().stop();
		// The crop is a 512-pixel square in another colour. The later byte comparison passes only
		// if the cropped file was uploaded, not the camera shot.
		byte[] cropped = jpeg((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 512, 0xcc3366);
		controller.restart();
		shadowOf(signUp).receiveResult(crop, Activity.RESULT_OK, new Intent());
		controller.resume();
		// The placeholder text hides once the chosen photo is shown.
		waitFor(() -> signUp.findViewById(R.id.txtProfilePic).getVisibility() == View.GONE);

		type(signUp, R.id.edtUsername, "pia");
		type(signUp, R.id.edtEmail, "pia@example.com");
		type(signUp, R.id.edtPassword, "secret12");
		shadowOf(signUp).clickMenuItem(R.id.menuActionNext);
		assertOnBoardOpened(signUp);
		String photo = store.user("pia").p.get("photo_url");
		// photo_url starts with "files/", and the store keys files by the rest of the path:
		// "files/x" is looked up as "x".
		assertArrayEquals(cropped, store.files.get(photo.substring("files/".length())));
		// pic_url only has to end with the server path, so it may carry a host or base prefix.
		assertTrue(prefs.getString("pic_url", "").endsWith(photo));
	}

	@Test
	public void backAfterReturningFromTheCameraLeavesOnlyTheRegisterPage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<SignUp> controller = openSignUp();
		SignUp signUp = controller.get();
		signUp.findViewById(R.id.txtRegister).performClick();
		idle();
		signUp.findViewById(R.id.layoutProfilePic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(signUp).getNextStartedActivity();
		// The user backs out of the camera: sign-up is paused and resumed under it.
		controller.pause().stop().restart();
		// RESULT_CANCELED with no data is what the camera returns when the user backs out.
		shadowOf(signUp).receiveResult(camera, Activity.RESULT_CANCELED, null);
		controller.resume();

		// The first Back goes from the register form to the sign-up page. It starts nothing and
		// does not finish SignUp.
		signUp.onBackPressed();
		idle();
		assertNull(shadowOf(signUp).getNextStartedActivity());
		assertFalse(signUp.isFinishing());
		assertTrue(signUp.findViewById(R.id.txtRegister).isShown());
		// On the sign-up page Back leaves for the landing page.
		signUp.onBackPressed();
		assertEquals(LandingPage.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
		assertTrue(signUp.isFinishing());
	}

	@Test
	public void facebookSignUpCreatesTheAccountFromTheProfileOnlyWithASignedInAccount() throws Exception {
		SignUp signUp = openSignUp().get();
		// The user count taken before the attempt shows that the failed login added nobody.
		int users = store.users.size();
		// No Facebook account on the phone: the login fails, nothing is created.
		signUp.findViewById(R.id.layoutFacebook).performClick();
		idle();
		// A second idle runs any work posted by the tasks of the first one, so the failed login
		// has fully ended before the checks.
		idle();
		assertEquals(users, store.users.size());
		assertNull(shadowOf(signUp).getNextStartedActivity());

		// The signed-in profile gives Facebook id 7001, first and last names, and an e-mail. The
		// test expects the username "zoequinn", built from Zoe and Quinn.
		Session.signInForTest("7001", "Zoe", "Quinn", "zq@example.com", null);
		signUp.findViewById(R.id.layoutFacebook).performClick();
		assertOnBoardOpened(signUp);
		ApiStandIn.UserRec zoe = store.user("zoequinn");
		assertEquals("7001", zoe.p.get("facebook_id"));
		assertEquals("zq@example.com", zoe.p.get("email"));
		assertEquals("7001", prefs.getString("facebook_id", null));
		assertTrue(prefs.getBoolean("is_facebook_login", false));
		assertEquals(zoe.id, prefs.getLong("user_id", 0));
	}

	@Test
	public void twitterSignUpGoesThroughTheBrowserAndBack() throws Exception {
		ActivityController<SignUp> controller = openSignUp();
		SignUp signUp = controller.get();
		// First with ann's Twitter account, which her account has already: the server refuses.
		StandInServers.twitterSignIn(5001);
		signUp.findViewById(R.id.layoutTwitter).performClick();
		// StandInServers.browse plays the browser: it takes the URL SignUp opened and returns the
		// redirect. The redirect comes back through newIntent, as the app's callback intent would.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(StandInServers.browse(waitForStarted(signUp).getDataString()))));
		// ProgressDialog is itself an AlertDialog, so the wait must skip the spinner to reach the
		// refusal message.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("This Twitter account is already connected to a Mivoro account. Please log in.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Then again with newbie_tw (5006), who has no account yet.
		StandInServers.twitterSignIn(5006);
		signUp.findViewById(R.id.layoutTwitter).performClick();
		Intent browser = waitForStarted(signUp);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("https://"));
		String redirect = StandInServers.browse(browser.getDataString());
		// The redirect is the assertion message, so a failure shows the URL that came back.
		assertTrue(redirect, redirect.startsWith("oauth://mivoroApp?"));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));

		assertOnBoardOpened(signUp);
		ApiStandIn.UserRec newbie = store.user("newbie_tw");
		assertEquals("5006", newbie.p.get("twitter_id"));
		assertEquals(newbie.id, prefs.getLong("user_id", 0));
		// The key names, including "isTwitterLogedIn", must match what OnBoard and the other
		// screens read.
		assertTrue(prefs.getBoolean("isTwitterLogedIn", false));
		assertEquals(5006, prefs.getLong("twitterUserID", 0));
		assertEquals(newbie.twitterToken, prefs.getString("oauth_token", null));
	}

	@Test
	public void twitterSignUpWithAConnectionKeptFromBeforeSkipsTheBrowser() throws Exception {
		// A Twitter connection stored as OnBoard, Find Friends and Settings store it.
		Twitter twitter = new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey("key").setOAuthConsumerSecret("secret").build())
				.getInstance();
		// twitter4j's default configuration reaches the same servers the app uses, so this request
		// token is one the app's server side will accept.
		RequestToken request = twitter.getOAuthRequestToken("oauth://mivoroApp");
		String redirect = StandInServers.browse(request.getAuthenticationURL());
		// The verifier comes from the redirect's oauth_verifier query parameter, completing the
		// same three steps the browser flow performs.
		AccessToken access = twitter.getOAuthAccessToken(request, Uri.parse(redirect).getQueryParameter("oauth_verifier"));
		// commit() writes synchronously, so the values are stored before SignUp starts and reads
		// them.
		prefs.edit().putBoolean("isTwitterLogedIn", true).putLong("twitterUserID", access.getUserId())
				.putString("twitterScreenName", access.getScreenName()).putString("oauth_token", access.getToken())
				.putString("oauth_token_secret", access.getTokenSecret()).commit();

		SignUp signUp = openSignUp().get();
		signUp.findViewById(R.id.layoutTwitter).performClick();
		// assertOnBoardOpened checks that the next started activity is OnBoard, so a browser
		// started first would fail this test.
		assertOnBoardOpened(signUp);
		assertEquals(access.getToken(), store.user("newbie_tw").twitterToken);
	}
}
