/*
 * Exercises log-in from the landing page by e-mail, Facebook and Twitter, and the web pages SignUp
 * opens. Each test reaches SignUp through the launcher and landing page with open, acts on it, and
 * then calls assertSignedInAs. That helper checks the HomePage intent and its flags, that SignUp
 * closes, and that the stored username, id and token match the server's records. The Facebook test
 * session is static, so tearDown signs it out after every test.
 */
package com.dorsaza.mivoro;

import static com.dorsaza.mivoro.AppTesting.lastToast;
import static com.dorsaza.mivoro.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.Session;
import com.mivoro.stubs.ApiStandIn;
import com.mivoro.stubs.StandInServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A8 (e-mail), A9 (Facebook), A10 (Twitter) log-in from the landing page's "Log in"; A11 the web pages of SignUp. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	private ApiStandIn.Store store;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		store = AppTesting.servers();
		prefs = AppTesting.prefs();
	}

	@After
	public void tearDown() {
		Session.signOutForTest();
	}

	/** Launcher -> landing page -> "Log in" (or "Sign up"): SignUp on that page. */
	private static ActivityController<SignUp> open(int button) throws Exception {
		Activity landing = AppTesting.startFromLauncher();
		landing.findViewById(button).performClick();
		// The landing page only starts an intent; SignUp is built and set up from that intent
		// here.
		return Robolectric.buildActivity(SignUp.class, shadowOf(landing).getNextStartedActivity()).setup();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title(SignUp a) {
		return a.getSupportActionBar().getTitle().toString();
	}

	/** Log-in ends on HomePage in a task of its own, SignUp closes and the session is stored. */
	private void assertSignedInAs(final SignUp signUp, String username) throws Exception {
		// peek waits without consuming the intent, which the next line then takes.
		waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null);
		Intent next = shadowOf(signUp).getNextStartedActivity();
		assertEquals(HomePage.class.getName(), next.getComponent().getClassName());
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		// The mask keeps other flags out of the comparison; NEW_TASK and CLEAR_TOP must both be
		// set.
		assertEquals(flags, next.getFlags() & flags);
		assertTrue(signUp.isFinishing());
		ApiStandIn.UserRec user = store.user(username);
		assertEquals(username, prefs.getString("username", null));
		assertEquals(user.id, prefs.getLong("user_id", 0));
		// The stored token must map to this user's id on the server; the empty default matches no
		// token.
		assertEquals(Long.valueOf(user.id), store.tokens.get(prefs.getString("user_token", "")));
	}

	@Test
	public void emailLoginOpensHomePageAfterEmptyFieldsAndAWrongPassword() throws Exception {
		SignUp signUp = open(R.id.btnLogin).get();
		EditText email = (EditText) signUp.findViewById(R.id.edtEmail), password = (EditText) signUp.findViewById(R.id.edtPassword);
		shadowOf(signUp).clickMenuItem(R.id.menuActionLogin);
		// Both fields empty: only a toast, and no request is made.
		assertEquals(signUp.getString(R.string.errorEnteredBothEmailPassword), lastToast());

		email.setText("ann@example.com");
		password.setText("wrong");
		shadowOf(signUp).clickMenuItem(R.id.menuActionLogin);
		// A ProgressDialog is an AlertDialog, so the latest dialog stays the progress until the
		// error dialog replaces it.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals(signUp.getString(R.string.alertTitleErrorLogin), shadowOf(error).getTitle().toString());
		assertEquals("The username or password you entered is incorrect.", shadowOf(error).getMessage().toString());
		// Nothing is stored after the failure.
		assertNull(prefs.getString("user_token", null));

		// The error is dismissed before retrying with the right password.
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		password.setText("password1");
		shadowOf(signUp).clickMenuItem(R.id.menuActionLogin);
		assertSignedInAs(signUp, "ann");
	}

	@Test
	public void facebookLoginOpensHomePageForTheConnectedAccountAndFailsQuietlyWithoutOne() throws Exception {
		SignUp signUp = open(R.id.btnLogin).get();
		// No Facebook account on the phone: the progress goes away and nobody is signed in.
		signUp.findViewById(R.id.layoutFacebook).performClick();
		idle();
		// The latest dialog is the progress the tap showed, and it is gone again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(signUp).getNextStartedActivity());
		assertNull(prefs.getString("user_token", null));

		// A test session with Facebook id 100001 and the user's e-mail; the next tap signs in
		// through it.
		Session.signInForTest("100001", "Ann", "Lee", "ann@example.com", null);
		signUp.findViewById(R.id.layoutFacebook).performClick();
		assertSignedInAs(signUp, "ann");
		// The Facebook flag and id are stored, and the server keeps the session's access token on
		// the account.
		assertTrue(prefs.getBoolean("is_facebook_login", false));
		assertEquals("100001", prefs.getString("facebook_id", null));
		assertEquals(Session.getActiveSession().getAccessToken(), store.user("ann").facebookToken);
	}

	@Test
	public void twitterLoginGoesThroughTheBrowserAndOpensHomePage() throws Exception {
		ActivityController<SignUp> controller = open(R.id.btnLogin);
		final SignUp signUp = controller.get();
		signUp.findViewById(R.id.layoutTwitter).performClick();
		waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null);
		Intent browser = shadowOf(signUp).getNextStartedActivity();
		// Twitter sign-in opens an outside browser with a VIEW intent.
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser is signed in to ann's Twitter account, which her account is connected to.
		StandInServers.twitterSignIn(5001);
		// browse returns the address the authorization page sends the browser back to.
		String redirect = StandInServers.browse(browser.getDataString());
		// That address reaches the running SignUp as a new intent, as it would when the browser
		// returns to the app.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));

		assertSignedInAs(signUp, "ann");
		// The stored Twitter flag and token pair must match the server's.
		assertTrue(prefs.getBoolean("isTwitterLogedIn", false));
		assertEquals(store.user("ann").twitterToken, prefs.getString("oauth_token", null));
		assertEquals(store.user("ann").twitterSecret, prefs.getString("oauth_token_secret", null));
	}

	@Test
	public void forgotPasswordAndTermsOpenAWebPageWithItsTitleAndBackReturns() throws Exception {
		SignUp login = open(R.id.btnLogin).get();
		login.findViewById(R.id.txtForgotPassword).performClick();
		idle();
		WebView page = (WebView) login.findViewById(R.id.webView);
		assertEquals("http://app.example/api/forgotpassword", shadowOf(page).getLastLoadedUrl());
		assertEquals(login.getString(R.string.titleForgotPassword), title(login));
		// Back closes the web page, not the activity.
		login.onBackPressed();
		idle();
		// The WebView is gone and the log-in form shows again.
		assertNull(login.findViewById(R.id.webView));
		assertTrue(login.findViewById(R.id.edtEmail).isShown());
		assertEquals(login.getString(R.string.actionbarTitleLogin), title(login));
		assertFalse(login.isFinishing());

		// A second SignUp, opened through Sign up this time.
		SignUp signUp = open(R.id.btnSignUp).get();
		signUp.findViewById(R.id.txtTitleTermsOfService).performClick();
		idle();
		// Only that some address was loaded is checked here.
		assertNotNull(shadowOf((WebView) signUp.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals(signUp.getString(R.string.titleTermsOfService), title(signUp));
		signUp.onBackPressed();
		idle();
		assertNull(signUp.findViewById(R.id.webView));
		assertTrue(signUp.findViewById(R.id.txtRegister).isShown());
		assertEquals(signUp.getString(R.string.actionbarTitleSignup), title(signUp));
		// Back started nothing and left SignUp open.
		assertNull(shadowOf(signUp).getNextStartedActivity());
		assertFalse(signUp.isFinishing());
	}
}
