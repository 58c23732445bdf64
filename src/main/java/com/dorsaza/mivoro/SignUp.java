/*
 * Hosts the sign-up and login screens in one activity and carries the Twitter OAuth round trip
 * through to the backend. onCreate picks the login or sign-up fragment from the "isLogin" extra,
 * and it forwards straight to HomePage when a non-empty user_token is already stored. When an
 * OAuth callback URI arrives, TaskGetTwitterInformation trades the verifier for an access token.
 * It then starts TaskCreateUserTwitter or TaskLoginViaTwitter, chosen by TwitterUtil's login flag.
 * On success those tasks write credentials to the shared preferences and call onRegistered or
 * onLogin, which open the next activity and finish this one. tagFragmentCurrent tracks the visible
 * screen so back and home navigation know whether to pop or leave.
 */
package com.dorsaza.mivoro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.facebook.Session;
import com.dorsaza.mivoro.fragments.LoginFragment;
import com.dorsaza.mivoro.fragments.RegisterFragment;
import com.dorsaza.mivoro.fragments.SignUpFragment;
import com.dorsaza.mivoro.fragments.WebviewFragment;
import com.dorsaza.mivoro.interfaces.IRegistered;
import com.dorsaza.mivoro.interfaces.OnWebviewStarted;
import com.dorsaza.mivoro.utils.InformationUtils;
import com.dorsaza.mivoro.utils.TwitterUtil;
import com.dorsaza.mivoro.utils.Utils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.User;
import com.tapjoy.TapjoyConnect;
import com.urbanairship.push.PushManager;

import java.util.Locale;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * <h1>SignUp Class</h1>
 * <p>
 * the <code>SignUp</code> class managed the flow of the login and signup process
 * in the application this clas integrates the Login page and flow , Email
 * Signup page, Terms of Service and Twitter intergration
 * 
 */
@SuppressLint("NewApi")
public class SignUp extends ActionBarActivity implements
		SignUpFragment.ISignUpEmail, IRegistered, OnWebviewStarted,
		LoginFragment.ILogin, RegisterFragment.IMixPanelEvent_Registration,
		SignUpFragment.IMixPanelEvent_SignUp,
		LoginFragment.IMixPanelEvent_Login {

	/**
	 * Fragment most recently put in the container; onCreate, onSignUpEmailClicked and
	 * onTermsSelected each replace it.
	 */
	private Fragment currentFragment;
	/**
	 * Shared by setProgressBar and stopProgressBar; setProgressBar swaps in a fresh dialog on
	 * every call, so stopProgressBar only dismisses the latest one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The three task fields are kept so onDestroy can cancel any that are still running.
	 */
	private TaskCreateUserTwitter taskCreateUserTwitter;
	private TaskGetTwitterInformation taskGetTwitterInfo;
	private TaskLoginViaTwitter taskLoginViaTwitter;
	/**
	 * Holds one of the TAG_ constants; onBackPressed and onOptionsItemSelected read it to choose
	 * between popping the back stack and leaving the activity.
	 */
	private String tagFragmentCurrent;
	/**
	 * Comes from the "isLogin" intent extra and stays false when the intent has no extras.
	 */
	private boolean isLogin;
	private SharedPreferences mSharedPreferences;
	/**
	 * Name of the private preference file shared by every read and write in this class.
	 */
	private final String PREFS_NAME = "mivoroPrefFile";

	public static final String TAG_SIGN_UP = "SignUpTag";
	public static final String TAG_LOGIN = "LoginTag";
	public static final String TAG_REGISTER = "RegisterTag";
	public static final String TAG_TERMS = "TermsOfService";

	private MixpanelAPI mixpanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InformationUtils.activateBugsense(this);

		setContentView(R.layout.layout_fragment);

		// Picks the analytics project by the debug flag, so debug and production events land in
		// different projects.
		if (MivoroAPI._DEBUG) {
			mixpanel = MixpanelAPI.getInstance(this,
					"YOUR_MIXPANEL_DEVELOPMENT_TOKEN");
		} else {
			mixpanel = MixpanelAPI.getInstance(this,
					"YOUR_MIXPANEL_PRODUCTION_TOKEN");
		}

		// This file holds the session and Twitter credentials written further down.
		mSharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		isLogin = false;
		// Created here so stopProgressBar always has a dialog to check, even before any
		// setProgressBar call.
		progressDialog = new ProgressDialog(this);

		Bundle bundleExtras = getIntent().getExtras();
		if (bundleExtras != null) {
			isLogin = bundleExtras.getBoolean("isLogin", false);
		}

		if (isLogin) {
			currentFragment = LoginFragment.newInstance();
			tagFragmentCurrent = TAG_LOGIN;
		} else {
			currentFragment = SignUpFragment.newInstance();
			tagFragmentCurrent = TAG_SIGN_UP;
		}

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.add(R.id.simple_fragment, currentFragment, TAG_SIGN_UP).commit();

		// On Honeycomb and later, a transparent drawable hides the action bar icon; older versions
		// show the launcher icon.
		if (Utils.hasHoneycomb()) {
			getSupportActionBar().setIcon(android.R.color.transparent);
		} else {
			getSupportActionBar().setIcon(R.drawable.ic_launcher);
		}

		// Resets the shared TwitterUtil singleton before checking for an existing session.
		TwitterUtil.getInstance().reset();
		// A stored, non-empty user_token means a session already exists, so the activity forwards
		// to HomePage and closes; an empty string counts as no session.
		if (mSharedPreferences.contains("user_token")
				&& mSharedPreferences.getString("user_token", "").length() > 0) {
			startActivity(new Intent(SignUp.this, HomePage.class));
			finish();
		}

	}

	/**
	 * OpenNewIntent handles the request , second time when redirecting to oauth
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// When the intent carries a data URI, its oauth_verifier parameter is handed to
		// TaskGetTwitterInformation; that parameter is null if absent.
		Uri uri = intent.getData();
		if (uri != null) {
			String verifier = uri.getQueryParameter("oauth_verifier");
			taskGetTwitterInfo = new TaskGetTwitterInformation();
			// From Honeycomb on, execute() runs tasks one after another on a single thread, so the
			// thread pool executor is named to let this task run alongside others.
			if (Utils.hasHoneycomb()) {
				taskGetTwitterInfo.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, verifier);
			} else {
				taskGetTwitterInfo.execute(verifier);
			}
		}
		super.onNewIntent(intent);
	};

	/**
	 * initControlTwitter hanldes oauth request from twitter
	 */
	public void initControlTwitter() {
		// Does the same verifier hand-off as onNewIntent, but reads the intent that started the
		// activity instead of a later one.
		Uri uri = getIntent().getData();
		if (uri != null) {
			String verifier = uri.getQueryParameter("oauth_verifier");
			taskGetTwitterInfo = new TaskGetTwitterInformation();
			if (Utils.hasHoneycomb()) {
				taskGetTwitterInfo.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, verifier);
			} else {
				taskGetTwitterInfo.execute(verifier);
			}
		}
	}

	/**
	 * Activated here and deactivated in onStop, so these services run only while the activity is
	 * visible.
	 */
	protected void onStart() {
		super.onStart();
		InformationUtils.activateUrbanAirship(this);
		InformationUtils.activateFlurry(this);
	};

	protected void onStop() {
		super.onStop();
		InformationUtils.deactivateUrbanAirship(this);
		InformationUtils.deactivateFlurry(this);
	};

	protected void onResume() {
		super.onResume();
		InformationUtils.activateFacebookLogging(this);
	};

	protected void onDestroy() {

		// Cancels each Twitter task that is still running; after cancel its onPostExecute is not
		// called, so it cannot open dialogs or activities from a destroyed screen.
		if (taskCreateUserTwitter != null
				&& taskCreateUserTwitter.getStatus() == AsyncTask.Status.RUNNING) {
			taskCreateUserTwitter.cancel(true);

		}

		if (taskGetTwitterInfo != null
				&& taskGetTwitterInfo.getStatus() == AsyncTask.Status.RUNNING) {
			taskGetTwitterInfo.cancel(true);
		}

		if (taskLoginViaTwitter != null
				&& taskLoginViaTwitter.getStatus() == AsyncTask.Status.RUNNING) {
			taskLoginViaTwitter.cancel(true);
		}

		// Sends queued analytics events before the activity goes away.
		mixpanel.flush();
		super.onDestroy();
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		// Home on the sign-up screen leaves the activity. On register or terms it pops the back
		// stack entry those screens added and marks sign-up as current. On login it does nothing
		// but is still reported as handled.
		case android.R.id.home:
			// The action bar home button was pressed
			if (tagFragmentCurrent.equals(TAG_SIGN_UP)) {
				finish();
			} else if (tagFragmentCurrent.equals(TAG_REGISTER)
					|| tagFragmentCurrent.equals(TAG_TERMS)) {
				tagFragmentCurrent = TAG_SIGN_UP;
				getSupportFragmentManager().popBackStack();
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Forwards the result to the active Facebook session; any exception thrown here is
			// ignored.
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		} catch (Exception e) {
		}
	};

	/**
	 * Updates the screen tag that the back and home handlers read.
	 */
	public void setCurrentTag(String tag) {
		tagFragmentCurrent = tag;
	}

	/**
	 * Builds a new cancelable dialog on each call; cancelling it dismisses it. The Twitter tasks
	 * close it again through stopProgressBar in onPostExecute.
	 */
	public void setProgressBar(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

			}
		});
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void stopProgressBar() {
		// Any exception while dismissing is ignored.
		try {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		// From register or terms, back marks sign-up as current and lets the default handling pop
		// the fragment. From sign-up or login it first opens LandingPage with a slide animation,
		// then runs the default handling, which finishes this activity when nothing is on the back
		// stack.
		if (!tagFragmentCurrent.equals(TAG_SIGN_UP)
				&& !tagFragmentCurrent.equals(TAG_LOGIN)) {
			tagFragmentCurrent = TAG_SIGN_UP;
		} else {
			Intent intentLandingPage = new Intent(SignUp.this,
					LandingPage.class);
			startActivity(intentLandingPage);
			overridePendingTransition(R.anim.in_from_right,
					R.anim.out_from_left);
		}
		super.onBackPressed();
	}

	@Override
	public void onSignUpEmailClicked(Fragment clickFragment) {
		/**
		 * sign up email was clicked open the registration page and hide the
		 * signup Fragment
		 */
		tagFragmentCurrent = TAG_REGISTER;
		currentFragment = RegisterFragment.newInstance();

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// The transaction goes on the back stack with the sign-up fragment hidden, not removed, so
		// popping it shows the earlier fragment again.
		ft.addToBackStack(null)
				.setCustomAnimations(R.anim.in_from_left, R.anim.out_from_right,
						R.anim.in_from_right, R.anim.out_from_left);
		if (clickFragment != null) {
			ft.hide(clickFragment);
		}

		ft.add(R.id.simple_fragment, currentFragment).commit();

	}

	@Override
	public void onRegistered() {

		// Stores launchCount as 1 for the new account before moving on to onboarding.
		SharedPreferences.Editor e = mSharedPreferences.edit();
		e.putInt("launchCount", 1);
		e.commit();

		// Reports the sign-up action to Tapjoy when an instance exists; any failure is swallowed,
		// so onboarding still proceeds.
		try {
			if (TapjoyConnect.getTapjoyConnectInstance() != null) {
				TapjoyConnect.getTapjoyConnectInstance().actionComplete(
						TapJoyConstants.TAPJOY_SIGNED_UP);
			}
		} catch (Exception e2) {

		}

		TwitterUtil.getInstance().reset();
		Intent intent = new Intent(SignUp.this, OnBoard.class);
		// NEW_TASK with CLEAR_TOP starts OnBoard and clears any activities above an existing
		// instance in the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_left, R.anim.out_from_right);
		// ACTIVITY_QUIT is the result code both onRegistered and onLogin return to the caller.
		setResult(LandingPage.ACTIVITY_QUIT);
		finish();
	}

	/**
	 * Logs in an existing account with Twitter credentials. Parameters in order are the Twitter
	 * user id, token and secret; token and secret are kept in fields so onPostExecute can store
	 * them.
	 */
	class TaskLoginViaTwitter extends AsyncTask<String, Void, User> {
		private String twitterToken;
		private String twitterSecret;

		@Override
		protected User doInBackground(String... params) {
			twitterToken = params[1];
			twitterSecret = params[2];
			String urbanAirshipID = null;
			User user = null;
			// The push id is sent when the push manager has one; otherwise null is passed.
			if (PushManager.shared().getAPID() != null) {
				urbanAirshipID = PushManager.shared().getAPID();
			}
			// Any API exception leaves user null, which onPostExecute sends to the error dialog
			// with the general message.
			try {
				user = MivoroAPI.loginEmailViaTwitter(
						mSharedPreferences.getInt("domain", 1), params[0],
						params[1], params[2], urbanAirshipID);
			} catch (Exception e) {
			}
			return user;
		}

		@Override
		protected void onPostExecute(User result) {
			super.onPostExecute(result);
			stopProgressBar();
			// The request token is spent whatever the server answers; a retry needs a new one.
			TwitterUtil.getInstance().reset();
			setMixPanelEvent_Login(result, "Twitter");
			// There are three outcomes. Success stores the credentials and goes to HomePage; a
			// failure with no error list shows a toast; a null result, or a failure with errors,
			// shows a dialog.
			if (result != null && result.success) {
				SharedPreferences.Editor e = mSharedPreferences.edit();
				e.putString("oauth_token", twitterToken);
				e.putString("oauth_token_secret", twitterSecret);
				e.putBoolean("isTwitterLogedIn", true);
				e.putString("username", result.username);
				e.putString("user_token", result.user_token);
				// user_id arrives as a string and is stored as a long.
				e.putLong("user_id", Long.parseLong(result.user_id));
				if (result.photo_url != null) {
					e.putString("pic_url", result.photo_url);
				}

				e.commit();

				onLogin();

			} else if (result != null && !result.success
					&& result.errors == null) {
				Toast.makeText(SignUp.this, R.string.errorGeneral,
						Toast.LENGTH_SHORT).show();
			} else {
				String errorMsg = "";
				if (result != null && result.errors != null) {
					// The last error whose code lies from 1000 to 1999 supplies the message. For
					// example, codes 1004 then 2001 give 1004's description; if none match, the
					// general error string is used.
					for (com.mivoro.api.models.Error error : result.errors) {

						if (Integer.parseInt(error.error_code) >= 1000
								&& Integer.parseInt(error.error_code) < 2000) {
							errorMsg = error.error_description;
						}

					}
				}
				if (errorMsg.length() == 0) {
					errorMsg = getString(R.string.errorGeneral);
				}
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(
						SignUp.this);
				errorDialog.setTitle(R.string.alertTitleSignUp);

				errorDialog.setMessage(errorMsg);
				errorDialog.setCancelable(true);

				errorDialog.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				errorDialog.create().show();
			}
		}

	}

	/**
	 * Creates a new account from Twitter credentials. Parameters in order are the Twitter user id,
	 * token, secret and screen name.
	 */
	class TaskCreateUserTwitter extends AsyncTask<String, Void, User> {
		private String twitterToken;
		private String twitterSecret;

		@Override
		protected User doInBackground(String... params) {
			twitterToken = params[1];
			twitterSecret = params[2];
			String urbanAirshipID = null;
			if (PushManager.shared().getAPID() != null) {
				urbanAirshipID = PushManager.shared().getAPID();

			}

			// The stored domain defaults to 1 when it was never set.
			return MivoroAPI.createViaTwitter(
					mSharedPreferences.getInt("domain", 1), params[0],
					params[1], params[2], params[3], urbanAirshipID);
		}

		@Override
		protected void onPostExecute(User result) {
			super.onPostExecute(result);
			stopProgressBar();
			TwitterUtil.getInstance().reset();

			setMixPanelEvent_SignUp(result, "Twitter");
			if (result != null && result.success) {
				SharedPreferences.Editor e = mSharedPreferences.edit();
				e.putString("oauth_token", twitterToken);
				e.putString("oauth_token_secret", twitterSecret);
				e.putBoolean("isTwitterLogedIn", true);
				e.putString("username", result.username);
				e.putString("user_token", result.user_token);
				if (result.photo_url != null) {
					e.putString("pic_url", result.photo_url);
				}
				e.putLong("user_id", Long.parseLong(result.user_id));
				e.commit();

				// Success leads to onboarding through onRegistered, not to HomePage.
				onRegistered();

			} else if (result != null && !result.success
					&& result.errors == null) {
				Toast.makeText(SignUp.this, R.string.errorGeneral,
						Toast.LENGTH_SHORT).show();
			} else {
				String errorMsg = "";
				if (result != null && result.errors != null) {
					for (com.mivoro.api.models.Error error : result.errors) {

						// Uses the same selection as the login task: the last code from 1000 to
						// 1999 wins.
						if (Integer.parseInt(error.error_code) >= 1000
								&& Integer.parseInt(error.error_code) < 2000) {
							errorMsg = error.error_description;
						}

					}
				}

				if (errorMsg.length() == 0) {
					errorMsg = getString(R.string.errorGeneral);
				}

				AlertDialog.Builder errorDialog = new AlertDialog.Builder(
						SignUp.this);
				errorDialog.setTitle(R.string.alertTitleSignUp);

				errorDialog.setMessage(errorMsg);
				errorDialog.setCancelable(true);

				errorDialog.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				errorDialog.create().show();
			}
		}

	}

	/**
	 * Swaps the OAuth verifier for an access token, then starts either account creation or login.
	 */
	class TaskGetTwitterInformation extends AsyncTask<String, Void, AccessToken> {
		@Override
		protected AccessToken doInBackground(String... params) {
			Twitter twitter = TwitterUtil.getInstance().getTwitter();
			// OAuth accepts the verifier only together with the request token the user authorised,
			// which TwitterUtil supplies for this callback URL.
			RequestToken requestToken = TwitterUtil.getInstance().getRequestToken(
					"oauth://mivoroApp");
			AccessToken accessToken = null;
			try { // get the user token and secret for the user
				// the verifier code will be used to obtain the
				// access token so that we can stay logged in.
				accessToken = twitter.getOAuthAccessToken(requestToken,
						params[0]);

			} catch (Exception e) {
				e.printStackTrace();

			}
			// Null on any failure, which onPostExecute reports with a toast.
			return accessToken;
		}

		@Override
		protected void onPostExecute(AccessToken result) {
			super.onPostExecute(result);

			if (result != null) {
				SharedPreferences.Editor e = mSharedPreferences.edit();
				// The Twitter id and screen name are saved before either follow-up task starts.
				e.putLong("twitterUserID", result.getUserId());
				e.putString("twitterScreenName",
						result.getScreenName());
				e.commit();

				// TwitterUtil's getIsLogin flag picks the path: true starts account creation with
				// the screen name as a fourth argument, false starts login with three arguments.
				if (TwitterUtil.getInstance().getIsLogin()) {
					setProgressBar(getString(R.string.progressRegisterAccount));
					taskCreateUserTwitter = new TaskCreateUserTwitter();

					if (Utils.hasHoneycomb()) {
						taskCreateUserTwitter.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								Long.toString(result.getUserId()),
								result.getToken(), result.getTokenSecret(),
								result.getScreenName());
					} else {
						taskCreateUserTwitter.execute(
								Long.toString(result.getUserId()),
								result.getToken(), result.getTokenSecret(),
								result.getScreenName());
					}
				} else {
					setProgressBar(getString(R.string.progressLogin));
					taskLoginViaTwitter = new TaskLoginViaTwitter();
					if (Utils.hasHoneycomb()) {
						taskLoginViaTwitter.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								Long.toString(result.getUserId()),
								result.getToken(), result.getTokenSecret());
					} else {
						taskLoginViaTwitter.execute(
								Long.toString(result.getUserId()),
								result.getToken(), result.getTokenSecret());
					}
				}
			} else {
				// Closes any progress dialog left over from earlier in the flow.
				stopProgressBar();
				Toast.makeText(SignUp.this,
						R.string.errorObtainTwitterInfo, Toast.LENGTH_LONG)
						.show();
			}
		}

	}

	@Override
	public void onTermsSelected(String url, String title,
			Fragment fragmentprevious) {

		// The terms web view is added over the hidden previous fragment; its back stack entry lets
		// back or home return to it.
		tagFragmentCurrent = TAG_TERMS;
		currentFragment = WebviewFragment.newInstance(url, title);

		FragmentTransaction fragmentTransactionterms = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransactionterms.setCustomAnimations(R.anim.in_from_left,
				R.anim.out_from_right, R.anim.in_from_right,
				R.anim.out_from_left);
		if (fragmentprevious != null) {
			fragmentTransactionterms.hide(fragmentprevious);
		}
		fragmentTransactionterms.add(R.id.simple_fragment, currentFragment)
				.addToBackStack(null).commit();

	}

	@Override
	public void onLogin() {
		// Uses the same task-clearing launch as onRegistered, but goes to HomePage and has no
		// custom animation.
		Intent intent = new Intent(SignUp.this, HomePage.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		setResult(LandingPage.ACTIVITY_QUIT);
		finish();

	}

	/**
	 * On success it registers super properties and a people profile keyed by user_id; in every
	 * case it then tracks the sign-up event.
	 */
	private void setMixPanelEvent_SignUp(User user, String signUpType) {
		if (user != null && user.success) {
			JSONObject props = new JSONObject();
			try {
				props.put("Platform", "Android");
				props.put("Language", Locale.getDefault().getLanguage());
				props.put("Signup Type", signUpType);
				props.put("Username", user.username);
				props.put("User ID", user.user_id);
			} catch (Exception e) {

			}

			mixpanel.registerSuperProperties(props);

			MixpanelAPI.People people = mixpanel.getPeople();
			people.identify(user.user_id);

			JSONObject propsPeople = new JSONObject();
			try {
				if (user.photo_url != null) {
					propsPeople.put("photo_url", user.photo_url);
				}

				// For any type other than Facebook, the username set below overwrites this full
				// name, so only Facebook sign-ups keep first and last name.
				if (user.first_name != null && user.last_name != null) {
					propsPeople.put("name", user.first_name + " "
							+ user.last_name);
				}
				if (!signUpType.equalsIgnoreCase("Facebook")) {
					propsPeople.put("name", user.username);
				}

				propsPeople.put("username", user.username);
				propsPeople.put("user_id", user.user_id);
				propsPeople.put("email", user.email);
				propsPeople.put("push_notifications_enabled", true);
				propsPeople.put("signup_type", signUpType);
			} catch (Exception e) {

			}

			people.set(propsPeople);
			// Both the people profile and the event stream are identified by the same user_id.
			mixpanel.identify(user.user_id);
		}
		// the event is tracked even without a user; missing fields are skipped
		JSONObject props = new JSONObject();
		try {
			props.put("Language", Locale.getDefault().getLanguage());
			props.put("Username", user.username);
			props.put("User ID", user.user_id);
			props.put("Signup Type", signUpType);
			props.put("Platform", "Android");
			if (user.email != null) {
				props.put("email", user.email);
			}
			props.put("Push Notifications Enabled", true);
		} catch (Exception e) {

		}
		mixpanel.track(MixPanelConstants.PERFORM_SIGNUP, props);

	}

	/**
	 * Mirrors setMixPanelEvent_SignUp, but the tracked event carries Login Type and no email; the
	 * super properties still use the Signup Type key.
	 */
	private void setMixPanelEvent_Login(User user, String loginType) {
		if (user != null && user.success) {
			JSONObject props = new JSONObject();
			try {
				props.put("Platform", "Android");
				props.put("Language", Locale.getDefault().getLanguage());
				props.put("Signup Type", loginType);
				props.put("Username", user.username);
				props.put("User ID", user.user_id);
			} catch (Exception e) {

			}

			mixpanel.registerSuperProperties(props);

			MixpanelAPI.People people = mixpanel.getPeople();
			people.identify(user.user_id);

			JSONObject propsPeople = new JSONObject();
			try {
				if (user.photo_url != null) {
					propsPeople.put("photo_url", user.photo_url);
				}

				if (user.first_name != null && user.last_name != null) {
					propsPeople.put("name", user.first_name + " "
							+ user.last_name);
				}
				if (!loginType.equalsIgnoreCase("Facebook")) {
					propsPeople.put("name", user.username);
				}

				propsPeople.put("username", user.username);
				propsPeople.put("user_id", user.user_id);
				propsPeople.put("email", user.email);
				propsPeople.put("push_notifications_enabled", true);
				propsPeople.put("signup_type", loginType);
			} catch (Exception e) {

			}

			people.set(propsPeople);
			mixpanel.identify(user.user_id);

		}
		// the event is tracked even without a user; missing fields are skipped
		JSONObject props = new JSONObject();
		try {
			props.put("Language", Locale.getDefault().getLanguage());
			props.put("Username", user.username);
			props.put("User ID", user.user_id);
			props.put("Login Type", loginType);
			props.put("Platform", "Android");
			props.put("Push Notifications Enabled", true);
		} catch (Exception e) {

		}
		mixpanel.track(MixPanelConstants.PERFORM_LOGIN, props);

	}

	/**
	 * Each fragment callback below hands off to the shared analytics helper of the same kind.
	 */
	@Override
	public void OnRegistrationMixPanel_SignUp(User user, String signUpType) {
		setMixPanelEvent_SignUp(user, signUpType);

	}

	@Override
	public void OnSignUpMixPanel_SignUp(User user, String signUpType) {
		setMixPanelEvent_SignUp(user, signUpType);

	}

	@Override
	public void OnLoginMixPanel_Login(User user, String loginType) {
		setMixPanelEvent_Login(user, loginType);

	}
}
