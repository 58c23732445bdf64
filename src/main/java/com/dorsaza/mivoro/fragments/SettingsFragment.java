/*
 * Shows and edits the signed-in user's profile and settings. onActivityCreated starts
 * TaskGetProfile, whose result becomes the baseline userObtained and fills the text fields, toggle
 * images, privacy spinner and photo. Click listeners change only the boolean fields and images.
 * Saving, from the menu or from onDestroy, runs TaskSaveProfile, which compares the screen against
 * userObtained and sends only the fields that differ. Facebook and Twitter connections, password
 * changes and a new photo are kept in fields until the next save. The host activity must be a
 * SettingsPage that implements IMixPanel_Settings.
 */
package com.dorsaza.mivoro.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.SettingsPage;
import com.dorsaza.mivoro.adapters.PrivacySpinnerAdapter;
import com.dorsaza.mivoro.utils.CircleTransformation;
import com.dorsaza.mivoro.utils.TwitterUtil;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.ActionTextSpan;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.Error;
import com.mivoro.api.models.ServerResponse;
import com.mivoro.api.models.User;
import com.mivoro.api.models.Users;
import com.squareup.picasso.Picasso;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;

import twitter4j.auth.RequestToken;

/**
 * Settings that are edited on screen stay in fields until a TaskSaveProfile run sends them.
 * Several of these fields are also shared with code outside the fragment through changePassword,
 * onImageChanged and twitterLoggedIn.
 */
public class SettingsFragment extends Fragment {

	// Image Change Interface
	public interface IImageChangeRequest {
		/**
		 * Fired when the profile image is tapped. onImageChanged is the method that takes a new
		 * image file for the next save.
		 */
		public void OnImageChangeRequest();
	}

	/**
	 * Set only by the two-argument constructor. The no-argument constructor leaves this and
	 * callbackResetPassword null.
	 */
	private IImageChangeRequest callback;

	// Mix Panel Interface
	public interface IMixPanel_Settings {
		/**
		 * TaskSaveProfile calls each Notify/Meet method only after a successful save in which the
		 * server's value differs from the old baseline. It passes true when the server's value is
		 * "Y", compared without regard to case.
		 */
		public void OnMixPanel_NotifyMivoro(boolean isOn);

		public void OnMixPanel_NotifyComment(boolean isOn);

		public void OnMixPanel_NotifyAdd(boolean isOn);

		public void OnMixPanel_NotifyJoin(boolean isOn);

		public void OnMixPanel_MeetNewPeople(boolean isOn);

		public void OnMixPanel_NotifyWeekly(boolean isOn);

		/**
		 * Called after the server confirms deactivation, before the activity finishes.
		 */
		public void OnMixPanel_DeactivateAccount();

	}

	/**
	 * Set in onAttach and cleared again in onDetach.
	 */
	private IMixPanel_Settings callbackMixPanel;

	// Password Reset Interface
	public interface IPasswordReset {
		public void OnPasswordResetSelected();
	}

	/**
	 * Used by the reset button. A new password pair is stored through changePassword.
	 */
	private IPasswordReset callbackResetPassword;

	/**
	 * Shared preferences hold the session ("domain", "user_token"), the cached Facebook and
	 * Twitter ids, the photo URL and the username.
	 */
	private final String PREFS_NAME = "mivoroPrefFile";
	
	private ImageView imgUser;
	private EditText edtUsername;
	private EditText edtEmail;
	private Spinner spnPrivacy;
	/**
	 * These images show each toggle's on/off drawable. The RelativeLayouts are the click targets
	 * that flip them.
	 */
	private ImageView imgMeetNewOn, imgFacebookOn, imgTwitterOn;
	private ImageView notificationReceivedMivoro, notificationAddFriend,
			notificationReceivedComment, notificationFriendJoin,
			notificationWeeklyReminder;
	private RelativeLayout layoutMeetNewOn, layoutFacebookOn, layoutTwitterOn,
			layoutNotificationReceivedMivoroOn,
			layoutNotificationAddFriendOn,
			layoutNotificationReceivedCommentOn,
			layoutNotificationFriendJoinOn, layoutNotificationReminderOn;
	private Button btnReset;
	private Button btnDeactivate;
	private LoginButton btnFacebook;
	/**
	 * Holds the new photo chosen through onImageChanged. It is sent with every save until a
	 * successful non-silent save clears it.
	 */
	private File fileImage;
	private SettingsPage activity;

	/**
	 * Each flag mirrors its toggle image. TaskGetProfile sets them from the server, and
	 * TaskSaveProfile compares them with userObtained.
	 */
	private boolean isMeetNewOn, isFacebookOn, isTwitterOn;
	private boolean isNotificationReceivedMivoro, isNotificationAddFriend,
			isNotificationReceivedComment, isNotificationFriendJoin,
			isNotificationWeeklyReminder;

	private ActionTextSpan spanFont;

	private TaskSaveProfile taskSaveProfile;
	private TaskGetProfile taskGetProfile;
	private ProgressDialog progressDialog;
	/**
	 * This is the baseline for change detection. It is null until the profile loads, and while it
	 * is null a save returns null without calling the API.
	 */
	private User userObtained;
	private SharedPreferences mSharedPreferences;

	/**
	 * A null facebook_id or twitter_id means not connected. The passwords are sent only when both
	 * are non-null.
	 */
	private String old_password, password, facebook_id, twitter_id;

	/**
	 * Set only by the Facebook /me callback, and sent together with facebook_id.
	 */
	private String facebook_token, facebook_email;

	private TaskLoginTwitter taskLoginTwitter;

	/**
	 * Decides whether the Twitter toggle starts a browser login or reuses the stored
	 * twitterUserID.
	 */
	private boolean isTwitterLoggedIn;

	/**
	 * isTwitterEnabled and isFacebookEnabled are passed straight to saveProfile. Both are set to
	 * true once the profile loads.
	 */
	private boolean isTwitterEnabled;

	private boolean isFacebookEnabled;

	private TaskDeactivateAccount taskDeactivateAccount;

	private SignUpFragment.TaskCreateUserFacebook taskCreateFacebook;
	
	public SettingsFragment() {

	}

	/**
	 * Both callbacks are used by click listeners in onCreateView, so this constructor must be used
	 * for the image and reset actions to work.
	 */
	public SettingsFragment(IImageChangeRequest callback,
			IPasswordReset callbackReset) {
		this.callback = callback;
		this.callbackResetPassword = callbackReset;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call onCreateOptionsMenu is never invoked, and the save menu item would not
		// exist.
		setHasOptionsMenu(true);

		// A single dialog is created here and reused by setProgressBar and stopProgressBar for
		// every task.
		progressDialog = new ProgressDialog(getActivity());

		mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		// The host must be a SettingsPage; otherwise this cast throws a ClassCastException.
		activity = (SettingsPage) getActivity();
		// Sets up Action Bar
		try {
			// Any exception while setting up the action bar is swallowed, so the screen still
			// opens with the default icon and title.
			activity.getSupportActionBar().setIcon(R.drawable.ic_launcher);
			activity.getSupportActionBar()
					.setTitle(
							Utils.setFont(activity,
									getString(R.string.actionbarTitleSettings),
									"medium"));
		} catch (Exception e) {

		}
		// The flag is removed and committed before it is read. As a result isTwitterLoggedIn
		// always starts false here, and the first Twitter toggle goes through TaskLoginTwitter.
		Editor e = mSharedPreferences.edit();
		e.remove("isTwitterLogedIn");
		e.commit();
		isTwitterLoggedIn = mSharedPreferences.getBoolean("isTwitterLogedIn",
				false);

		spanFont = new ActionTextSpan(getActivity(), "regular");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_settings, container, false);

		imgUser = (ImageView) v.findViewById(R.id.imgProfile);
		edtUsername = (EditText) v.findViewById(R.id.edtUsername);
		edtEmail = (EditText) v.findViewById(R.id.edtEmail);
		btnReset = (Button) v.findViewById(R.id.btnResetPassword);
		spnPrivacy = (Spinner) v.findViewById(R.id.spnPrivacy);

		imgMeetNewOn = (ImageView) v.findViewById(R.id.imgOn);
		imgFacebookOn = (ImageView) v.findViewById(R.id.imgOnFacebook);
		imgTwitterOn = (ImageView) v.findViewById(R.id.imgOnTwitter);

		notificationReceivedMivoro = (ImageView) v
				.findViewById(R.id.imgOnReceiveMivoro);
		notificationAddFriend = (ImageView) v
				.findViewById(R.id.imgOnAddedContact);
		notificationReceivedComment = (ImageView) v
				.findViewById(R.id.imgOnCommentReceived);
		notificationFriendJoin = (ImageView) v
				.findViewById(R.id.imgOnFriendJoins);
		notificationWeeklyReminder = (ImageView) v
				.findViewById(R.id.imgOnReminders);

		layoutMeetNewOn = (RelativeLayout) v.findViewById(R.id.layoutNewUsers);
		layoutFacebookOn = (RelativeLayout) v
				.findViewById(R.id.layoutFacebookAccounts);
		layoutTwitterOn = (RelativeLayout) v
				.findViewById(R.id.layoutTwitterAccounts);
		layoutNotificationReceivedMivoroOn = (RelativeLayout) v
				.findViewById(R.id.layoutReceiveMivoro);
		layoutNotificationAddFriendOn = (RelativeLayout) v
				.findViewById(R.id.layoutAddedContact);
		layoutNotificationReceivedCommentOn = (RelativeLayout) v
				.findViewById(R.id.layoutCommentReceived);
		layoutNotificationFriendJoinOn = (RelativeLayout) v
				.findViewById(R.id.layoutFriendJoins);
		layoutNotificationReminderOn = (RelativeLayout) v
				.findViewById(R.id.layoutReminders);

		btnDeactivate = (Button) v.findViewById(R.id.btnDeactivate);
		btnFacebook = (LoginButton) v.findViewById(R.id.btnFaceConnect);

		// Hints are rewrapped through Utils.setFont so they use the same "regular" font as the
		// typed text set below.
		edtEmail.setHint(Utils.setFont(getActivity(), edtEmail.getHint()
				.toString(), "regular"));
		edtUsername.setHint(Utils.setFont(getActivity(), edtUsername.getHint()
				.toString(), "regular"));

		edtEmail.setTypeface(spanFont.getCurrentTypeface());
		edtUsername.setTypeface(spanFont.getCurrentTypeface());

		TextView txtSpinnerDesc = (TextView) v
				.findViewById(R.id.txtSpinnerDesc);
		TextView txtMeetNew = (TextView) v.findViewById(R.id.txtMeetNew);
		TextView txtBetweenBoxes = (TextView) v
				.findViewById(R.id.txtBetweenBoxes);
		TextView txtFacebook = (TextView) v.findViewById(R.id.txtFacebook);
		TextView txtTwitter = (TextView) v.findViewById(R.id.txtTwitter);
		TextView txtNotifications = (TextView) v
				.findViewById(R.id.txtNotifications);
		TextView txtNotify1 = (TextView) v.findViewById(R.id.txtNotify1);
		TextView txtNotify2 = (TextView) v.findViewById(R.id.txtNotify2);
		TextView txtNotify3 = (TextView) v.findViewById(R.id.txtNotify3);
		TextView txtNotify4 = (TextView) v.findViewById(R.id.txtNotify4);
		TextView txtNotify5 = (TextView) v.findViewById(R.id.txtNotify5);

		txtSpinnerDesc.setText(Utils.setFont(activity,
				getString(R.string.txtSettingsProfile), "regular"));
		txtMeetNew.setText(Utils.setFont(activity,
				getString(R.string.txtSettingsMeetNew), "medium"));
		txtBetweenBoxes.setText(Utils.setFont(activity,
				getString(R.string.txtSettingsAccounts), "medium"));
		txtFacebook.setText(Utils.setFont(activity,
				getString(R.string.btnFacebook), "medium"));
		txtTwitter.setText(Utils.setFont(activity,
				getString(R.string.btnTwitter), "medium"));
		txtNotifications.setText(Utils.setFont(activity,
				getString(R.string.txtSettingsNotifications), "medium"));
		txtNotify1.setText(Utils.setFont(activity,
				getString(R.string.txtSettingsReceived), "medium"));
		txtNotify2.setText(Utils.setFont(activity,
				getString(R.string.txtSettingsAdded), "medium"));
		txtNotify3.setText(Utils.setFont(activity,
				getString(R.string.txtSettingsComment), "medium"));
		txtNotify4.setText(Utils.setFont(activity,
				getString(R.string.txtSettingsFriend), "medium"));
		txtNotify5.setText(Utils.setFont(activity,
				getString(R.string.txtSettingsReminders), "medium"));

		// The spinner has two rows. Position 0 is saved as "EVERYONE" and position 1 as
		// "MYCONTACTS"; a loaded "everyone", compared without regard to case, selects 0 and any
		// other value selects 1.
		String[] titles = { getString(R.string.arraySeeViewOption1Title),
				getString(R.string.arraySeeViewOption2Title) };
		String[] desc = { getString(R.string.arraySeeViewOption1Desc),
				getString(R.string.arraySeeViewOption2Desc) };
		PrivacySpinnerAdapter adapter = new PrivacySpinnerAdapter(activity,
				R.layout.item_privacy_spinner, titles, desc);
		spnPrivacy.setAdapter(adapter);

		btnReset.setText(Utils.setFont(activity, R.string.btnResetPassword,
				"medium"));
		btnDeactivate.setText(Utils.setFont(activity,
				R.string.btnDeactivate, "medium"));

		// Each row only flips its own flag and image. Nothing reaches the server until a save
		// runs.
		layoutNotificationReceivedCommentOn
				.setOnClickListener(listenerReceiveComment);
		layoutNotificationAddFriendOn.setOnClickListener(listenerAddFriends);
		layoutNotificationReceivedMivoroOn
				.setOnClickListener(listenerReceiveRithms);
		layoutNotificationFriendJoinOn.setOnClickListener(listenerFriendJoin);
		layoutNotificationReminderOn.setOnClickListener(listenerReminders);
		layoutMeetNewOn.setOnClickListener(listenerMeetNew);

		// Deactivation needs two confirmations. Only the yes button of the second dialog starts
		// TaskDeactivateAccount, and its progress dialog cannot be cancelled by touching outside
		// it.
		btnDeactivate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// alert dialog here
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(
						getActivity());
				errorDialog
						.setTitle(R.string.alertTitleDeactivateConfirm);
				errorDialog
						.setMessage(R.string.alertMsgDeactivateConfirm);
				errorDialog.setCancelable(true);
				errorDialog.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								AlertDialog.Builder errorDialog = new AlertDialog.Builder(
										getActivity());
								errorDialog
										.setTitle(R.string.alertTitleDeactivateConfirm);
								// The second message is formatted with the localized "yes" label,
								// so the text matches the button it asks the user to press.
								errorDialog
										.setMessage(getString(
												R.string.alertMsgDeactivateConfirmSecond,
												getString(android.R.string.yes)));
								errorDialog.setCancelable(true);
								errorDialog
										.setPositiveButton(
												android.R.string.yes,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {

														setProgressBar(
																getString(R.string.progressDeactivateAccount),
																false);
														taskDeactivateAccount = new TaskDeactivateAccount();
														// On Honeycomb and later, executeOnExecutor with
														// THREAD_POOL_EXECUTOR lets this task run alongside
														// the others. Plain execute there runs tasks one
														// after another on a single serial executor.
														if (Utils
																.hasHoneycomb()) {
															taskDeactivateAccount
																	.executeOnExecutor(
																			AsyncTask.THREAD_POOL_EXECUTOR,
																			new Void[] {});
														} else {
															taskDeactivateAccount
																	.execute(new Void[] {});
														}

														dialog.cancel();
													}
												});

								errorDialog
										.setNegativeButton(
												android.R.string.no,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												});
								AlertDialog alert = errorDialog.create();
								alert.show();

								// The first dialog closes once the second one is shown, so only
								// one confirmation is visible at a time.
								dialog.cancel();
							}
						});

				errorDialog.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = errorDialog.create();
				alert.show();
			}
		});

		// fire Reset password interface listener
		btnReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callbackResetPassword.OnPasswordResetSelected();
			}
		});

		// There are three cases. If the account is on or an id is known, the click just flips the
		// toggle. If no earlier login is recorded, the click starts the LoginButton flow.
		// Otherwise it restores facebook_id from preferences and turns the toggle on.
		layoutFacebookOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// already on or connected: just toggle
				if (isFacebookOn || facebook_id != null) {
					// This is a plain negation. For example, on with an id becomes off, and off
					// with a known id becomes on, keeping the id.
					isFacebookOn = !isFacebookOn ? true : false;
					int drawable = isFacebookOn ? R.drawable.toggle_yes_active
							: R.drawable.toggle_no_active;
					imgFacebookOn.setImageResource(drawable);
					// if enabling
				} else if (mSharedPreferences.getBoolean("is_facebook_login",
						false) == false) {
					setProgressBar(
							getString(R.string.progressFacebookConnect), true);
					// The Session.StatusCallback set below finishes this flow. It sets the toggle
					// and stores the id once the Graph request returns.
					btnFacebook.performClick();
				} else {
					facebook_id = mSharedPreferences.getString("facebook_id",
							"");
					isFacebookOn = !isFacebookOn ? true : false;
					isFacebookEnabled = isFacebookOn;
					int drawable = isFacebookOn ? R.drawable.toggle_yes_active
							: R.drawable.toggle_no_active;
					imgFacebookOn.setImageResource(drawable);
				}
				// Turning off clears both the id and the enabled flag. TaskSaveProfile then sees
				// facebook_id differ from the baseline and sends a null facebook_id.
				if (!isFacebookOn) {
					facebook_id = null;
					isFacebookEnabled = false;
				}
			}
		});

		// If the account is on, the click switches it off and resets TwitterUtil. If only
		// twitter_id is set while the toggle is off, the click changes nothing. Otherwise the
		// click either starts a browser login or restores the stored id.
		layoutTwitterOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// already on or connected: switch off
				if (isTwitterOn || twitter_id != null) {
					if (isTwitterOn) {
						isTwitterOn = false;
						isTwitterEnabled = false;
						imgTwitterOn.setImageResource(R.drawable.toggle_no_active);
						twitter_id = null;
						isTwitterLoggedIn = false;
						TwitterUtil.getInstance().reset();
					}
				}
				// if enabling
				else if (isTwitterLoggedIn == false) {
					taskLoginTwitter = new TaskLoginTwitter();
					if (Utils.hasHoneycomb())
						taskLoginTwitter.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
					else
						taskLoginTwitter.execute(new Void[] {});

				} else {
					// The long id is turned into a string, so for example 42 becomes "42". A
					// missing key gives "-1".
					twitter_id = "" + mSharedPreferences.getLong("twitterUserID", -1);
					isTwitterOn = !isTwitterOn ? true : false;
					int drawable = isTwitterOn ? R.drawable.toggle_yes_active
							: R.drawable.toggle_no_active;
					imgTwitterOn.setImageResource(drawable);

				}

			}
		});

		imgUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				callback.OnImageChangeRequest();
			}
		});

		// The "email" permission is what allows the /me callback to read the email field.
		btnFacebook.setReadPermissions(Arrays.asList("basic_info", "email"));
		btnFacebook
				.setOnErrorListener(new LoginButton.OnErrorListener() {
					@Override
					public void onError(FacebookException error) {
					}
				});

		// The progress dialog is closed at the end of every status change. When the session is
		// open, the /me request then completes asynchronously and fills the Facebook fields
		// afterwards.
		btnFacebook.setSessionStatusCallback(new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				if (session.isOpened()) {

					// make request to the /me API
					Request.newMeRequest(session,
							new Request.GraphUserCallback() {

								// callback after Graph API response with user
								// object
								@Override
								public void onCompleted(GraphUser user,
										Response response) {

									Session session = Session
											.getActiveSession();
									// The active session must carry a non-empty access token
									// before any Facebook field is taken.
									if (session.getAccessToken() != null
											&& session.getAccessToken()
													.length() > 0) {
										if (user != null) {
											facebook_id = user.getId();
											facebook_token = session
													.getAccessToken();
											// If the user object has no email, the JSONException
											// is only logged and facebook_email keeps its previous
											// value.
											try {
												facebook_email = user
														.getInnerJSONObject()
														.getString("email");
											} catch (JSONException e) {
												e.printStackTrace();
											}
											isFacebookEnabled = true;

											isFacebookOn = true;
											imgFacebookOn
													.setImageResource(R.drawable.toggle_yes_active);

											// Storing the id and login flag lets a later toggle
											// reuse the connection through the preferences branch,
											// without a new login.
											Editor e = mSharedPreferences
													.edit();
											e.putString("facebook_id",
													user.getId());
											e.putBoolean("is_facebook_login",
													true);
											e.commit();

										}
									}
								}
							}).executeAsync();

				}
				stopProgressBar();
			}
		});
		return v;
	}

	@Override
	public void onPause() {
		// The shared dialog is dismissed so it does not stay showing over a paused activity.
		stopProgressBar();
		super.onPause();
	}

	public void onAttach(Activity activity) {
		try {
			// The host must implement IMixPanel_Settings; otherwise attaching fails with a
			// ClassCastException that names the activity.
			callbackMixPanel = (IMixPanel_Settings) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement IMixPanel_Settings");
		}
		super.onAttach(activity);
	}

	public void onDetach() {
		callbackMixPanel = null;
		super.onDetach();
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_settings, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Saving needs a connection. This is a non-silent save, so its result is reported with a
		// toast or an error dialog.
		case R.id.menuSettings:
			if (Utils.isOnline(this.getActivity())) {

				setProgressBar(getString(R.string.progressSaveProfile), true);

				taskSaveProfile = new TaskSaveProfile(false);
				if (Utils.hasHoneycomb())
					taskSaveProfile.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
				else
					taskSaveProfile.execute(new Void[] {});
			} else {
				Toast.makeText(
						getActivity(),
						"Could not connect to internet. Please connect to the internet and try again.",
						Toast.LENGTH_SHORT).show();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroy() {

		// Leaving the screen while online starts a silent save of any pending changes. This task
		// is not cancelled below, so it keeps running after the fragment is destroyed.
		if (Utils.isOnline(getActivity())) {
			taskSaveProfile = new TaskSaveProfile(true);
			if (Utils.hasHoneycomb()) {
				taskSaveProfile.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			}else{
				taskSaveProfile.execute(new Void[] {});
			}
		}

		// Only tasks in the RUNNING state are cancelled. A cancelled AsyncTask skips
		// onPostExecute, so it never touches the views afterwards.
		if (taskGetProfile != null && taskGetProfile.getStatus() == Status.RUNNING) {
			taskGetProfile.cancel(true);
		}
		if (taskDeactivateAccount != null && taskDeactivateAccount.getStatus() == Status.RUNNING) {
			taskDeactivateAccount.cancel(true);
		}
		if (taskCreateFacebook != null && taskCreateFacebook.getStatus() == Status.RUNNING) {
			taskCreateFacebook.cancel(true);
		}
		if (taskLoginTwitter != null && taskLoginTwitter.getStatus() == Status.RUNNING) {
			taskLoginTwitter.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// This runs after onCreateView, so the views that TaskGetProfile fills already exist when
		// its result arrives.
		if (Utils.isOnline(getActivity())) {			
			setProgressBar(getString(R.string.progressGettingProfile), true);
			taskGetProfile = new TaskGetProfile();
			if (Utils.hasHoneycomb())
				taskGetProfile.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			else
				taskGetProfile.execute(new Void[] {});
		} else {
			Toast.makeText(
					getActivity(),
					"Could not connect to internet. Please connect to the internet and try again.",
					Toast.LENGTH_SHORT).show();
		}

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * doInBackground builds a User that holds only the fields that changed. onPostExecute reports
	 * the result, updates preferences and replaces the baseline. isSilent suppresses all messages.
	 */
	class TaskSaveProfile extends AsyncTask<Void, Void, User> {

		private boolean isSilent;
		/**
		 * Set in doInBackground and read in onPostExecute to decide whether to store the returned
		 * username.
		 */
		private boolean isUserNameChanged;
		
		public TaskSaveProfile(boolean isSilent){
			this.isSilent = isSilent;
		}
		
		@Override
		protected User doInBackground(Void... params) {

			// prepare save profile - build user object to reflect changes
			User alteredUser = new User();

			if (userObtained != null) {
				// tests for changes in users data
				if (userObtained.username != null
						&& !userObtained.username.equals(edtUsername.getText()
								.toString())) {
					alteredUser.username = edtUsername.getText().toString();
					isUserNameChanged = true;
				}

				if (userObtained.email != null
						&& !userObtained.email
								.equals(edtEmail.getText().toString())) {
					alteredUser.email = edtEmail.getText().toString();
				}

				// Because && binds tighter than ||, this reads as (connected now and not before)
				// or (connected before and different now). For example, baseline "A" with
				// facebook_id now null sends a null id together with the token and email.
				if (facebook_id != null && userObtained.facebook_id == null
						|| userObtained.facebook_id != null
						&& !userObtained.facebook_id.equals(facebook_id)) {
					alteredUser.facebook_id = facebook_id;
					alteredUser.facebook_token = facebook_token;
					alteredUser.facebook_email = facebook_email;
				}

				if (twitter_id != null && userObtained.twitter_id == null
						|| userObtained.twitter_id != null
						&& !userObtained.twitter_id.equals(twitter_id)) {
					alteredUser.twitter_id = twitter_id;
					// The screen name comes from preferences, with "invalid" when the key is
					// missing.
					alteredUser.twitter_username = mSharedPreferences
							.getString("twitterScreenName", "invalid");
				}

				// Only an exact "Y" or "N" baseline is compared. For example, baseline "Y" with
				// the toggle off sends "N"; any other baseline value sends nothing.
				if ((userObtained.available_to_new_users.equals("Y") && isMeetNewOn == false)
						|| userObtained.available_to_new_users.equals("N")
						&& isMeetNewOn == true) {

					alteredUser.available_to_new_users = isMeetNewOn == true ? "Y"
							: "N";
				}

				if ((userObtained.notify_mivoro_receive.equals("Y") && !isNotificationReceivedMivoro)
						|| userObtained.notify_mivoro_receive.equals("N")
						&& isNotificationReceivedMivoro) {
					alteredUser.notify_mivoro_receive = isNotificationReceivedMivoro ? "Y"
							: "N";

				}

				if ((userObtained.notify_add_contact.equals("Y") && !isNotificationAddFriend)
						|| userObtained.notify_add_contact.equals("N")
						&& isNotificationAddFriend) {
					alteredUser.notify_add_contact = isNotificationAddFriend ? "Y"
							: "N";
				}

				if ((userObtained.notify_receive_comment.equals("Y") && !isNotificationReceivedComment)
						|| userObtained.notify_receive_comment.equals("N")
						&& isNotificationReceivedComment) {
					alteredUser.notify_receive_comment = isNotificationReceivedComment ? "Y"
							: "N";
				}

				if ((userObtained.notify_friend_joins_mivoro.equals("Y") && !isNotificationFriendJoin)
						|| userObtained.notify_friend_joins_mivoro.equals("N")
						&& isNotificationFriendJoin) {
					alteredUser.notify_friend_joins_mivoro = isNotificationFriendJoin ? "Y"
							: "N";
				}

				if ((userObtained.notify_weekly_reminders.equals("Y") && !isNotificationWeeklyReminder)
						|| userObtained.notify_weekly_reminders.equals("N")
						&& isNotificationWeeklyReminder) {
					alteredUser.notify_weekly_reminders = isNotificationWeeklyReminder ? "Y"
							: "N";
				}

				// The baseline spinner position is derived the same way as in TaskGetProfile, so
				// an unchanged selection sends nothing.
				int spnPosition = 1;
				if (userObtained.mivoro_accept_from
						.equalsIgnoreCase("everyone")) {
					spnPosition = 0;
				}

				if (spnPosition != spnPrivacy.getSelectedItemPosition()) {
					alteredUser.mivoro_accept_from = spnPrivacy
							.getSelectedItemPosition() == 0 ? "EVERYONE"
							: "MYCONTACTS";
				}

				if (password != null && old_password != null) {
					alteredUser.password = password;
					alteredUser.old_password = old_password;
				}
			} else {
				return null;
			}

			// The push registration id is sent when PushManager has one; otherwise null is sent.
			String urbanAirshipID = null;
			if (PushManager.shared().getAPID() != null) {
				urbanAirshipID = PushManager.shared().getAPID();
			}

			try {

				// The domain defaults to 1 and the token to "". Any exception from the API is
				// logged, and the task returns null.
				return MivoroAPI.saveProfile(
						mSharedPreferences.getInt("domain", 1),
						mSharedPreferences.getString("user_token", ""),
						alteredUser, fileImage, urbanAirshipID,
						isFacebookEnabled, isTwitterEnabled);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(User result) {
			super.onPostExecute(result);
			// getActivity and getString need an attached fragment. When it is detached, only the
			// progress dialog is stopped.
			if (isAdded()) {
				// isSilent is true only for the save started from onDestroy. That save shows no
				// toast or dialog because the screen is going away.
				if(!isSilent){
					if (result != null && result.success) {
						Toast.makeText(SettingsFragment.this.getActivity(), R.string.statusUpdated, Toast.LENGTH_SHORT).show();					
	
						Editor e = mSharedPreferences.edit();
						if (result.photo_url != null) {
							e.putString("pic_url", result.photo_url);
						}
						if (isUserNameChanged) {
							e.putString("username", result.username);
						}
						e.commit();
	
						// MixPanel callbacks
						if (!userObtained.available_to_new_users.equals(result.available_to_new_users)) {
							callbackMixPanel
									.OnMixPanel_MeetNewPeople(result.available_to_new_users
											.equalsIgnoreCase("Y") ? true : false);
						}
	
						if (!userObtained.notify_add_contact.equals(result.notify_add_contact)) {
							callbackMixPanel
									.OnMixPanel_NotifyAdd(result.notify_add_contact
											.equalsIgnoreCase("Y") ? true : false);
						}
	
						if (!userObtained.notify_friend_joins_mivoro.equals(result.notify_friend_joins_mivoro)) {
							callbackMixPanel
									.OnMixPanel_NotifyJoin(result.notify_friend_joins_mivoro
											.equalsIgnoreCase("Y") ? true : false);
						}
	
						if (!userObtained.notify_receive_comment.equals(result.notify_receive_comment)) {
							callbackMixPanel
									.OnMixPanel_NotifyComment(result.notify_receive_comment
											.equalsIgnoreCase("Y") ? true : false);
						}
	
						if (!userObtained.notify_mivoro_receive.equals(result.notify_mivoro_receive)) {
							callbackMixPanel
									.OnMixPanel_NotifyMivoro(result.notify_mivoro_receive
											.equalsIgnoreCase("Y") ? true : false);
						}
	
						if (!userObtained.notify_weekly_reminders.equals(result.notify_weekly_reminders)) {
							callbackMixPanel
									.OnMixPanel_NotifyWeekly(result.notify_weekly_reminders
											.equalsIgnoreCase("Y") ? true : false);
						}
	
						// The server's copy becomes the new baseline, so the next save compares
						// against what was actually stored.
						userObtained = result;
						// Sent now, so the next save does not send them again.
						fileImage = null;
						password = null;
						old_password = null;
						
	
					} else if (result != null && !result.success && result.errors != null) {
						String errorMsg = getString(R.string.errorGeneral);
						if (result.errors != null) {
							for (Error error : result.errors) {
								if (Integer.parseInt(error.error_code) >= 1000
										&& Integer.parseInt(error.error_code) < 2000) {
									errorMsg = error.error_description;
								}
								if (Integer.parseInt(error.error_code) == 1004){
									//Failed to auth Twitter account.
									isTwitterOn = false;
									imgTwitterOn
											.setImageResource(R.drawable.toggle_no_active);
									twitter_id = null;
									isTwitterLoggedIn = false;
									TwitterUtil.getInstance().reset();
								}
							}
						}
	
						AlertDialog.Builder errorDialog = new AlertDialog.Builder(
								getActivity());
						errorDialog.setTitle("Profile Error");
						errorDialog.setMessage(errorMsg);
						errorDialog.setCancelable(true);
						errorDialog.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
						AlertDialog alert = errorDialog.create();
						alert.show();
	
					} else {
						// A null result, or a failure without an error list, shows the generic
						// message.
						AlertDialog.Builder errorDialog = new AlertDialog.Builder(
								getActivity());
						errorDialog.setTitle("Profile Error");
						errorDialog
								.setMessage("There was error saving your profile. Please try again.");
						errorDialog.setCancelable(true);
						errorDialog.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
						AlertDialog alert = errorDialog.create();
						alert.show();
	
					}
				}
			}

			// This runs whether or not the fragment is attached, or the save is silent, so the
			// dialog never stays up after a save.
			stopProgressBar();

		}
	}

	/**
	 * Loads the profile and takes the first user in the list as the baseline. It then sets every
	 * flag, toggle image, the spinner and the photo from that user.
	 */
	class TaskGetProfile extends AsyncTask<Void, Void, Users> {

		@Override
		protected Users doInBackground(Void... params) {
			return MivoroAPI.getProfile(
					mSharedPreferences.getInt("domain", 1),
					mSharedPreferences.getString("user_token", ""));
		}

		@Override
		protected void onPostExecute(Users result) {
			super.onPostExecute(result);

			if (result.success && result.users != null && result.users.size() > 0) {
				userObtained = result.users.get(0);

				if (result.users.get(0).email != null) {
					edtEmail.setText(Utils.setFont(activity,
							result.users.get(0).email, "medium"));
				}

				if (result.users.get(0).username != null) {
					edtUsername.setText(Utils.setFont(activity,
							result.users.get(0).username, "medium"));
				}

				isMeetNewOn = result.users.get(0).available_to_new_users
						.equalsIgnoreCase("Y");
				isNotificationReceivedMivoro = result.users.get(0).notify_mivoro_receive
						.equalsIgnoreCase("Y");
				isNotificationAddFriend = result.users.get(0).notify_add_contact
						.equalsIgnoreCase("Y");
				isNotificationReceivedComment = result.users.get(0).notify_receive_comment
						.equalsIgnoreCase("Y");
				isNotificationFriendJoin = result.users.get(0).notify_friend_joins_mivoro
						.equalsIgnoreCase("Y");
				isNotificationWeeklyReminder = result.users.get(0).notify_weekly_reminders
						.equalsIgnoreCase("Y");

				// A connection counts as on when the server has an id. A twitter_id already set by
				// twitterLoggedIn keeps Twitter on even when the server has none.
				isFacebookOn = result.users.get(0).facebook_id != null;
				isTwitterOn = result.users.get(0).twitter_id != null;
				
				if(twitter_id != null && twitter_id.length() > 0){
					isTwitterOn = true;
				}

				String connected_accounts = "";
				if (isTwitterOn) {
					connected_accounts += "Twitter";
				}
				if (connected_accounts.length() > 0 && isFacebookOn) {
					connected_accounts += ", Facebook";
				} else if (isFacebookOn) {
					connected_accounts += "Facebook";
				}

				int meetNewDrawable = isMeetNewOn ? R.drawable.toggle_yes_active
						: R.drawable.toggle_no_active;
				int notificationDrawableReceivedMivoro = isNotificationReceivedMivoro ? R.drawable.toggle_yes_active
						: R.drawable.toggle_no_active;
				int notificationDrawableAddFriend = isNotificationAddFriend ? R.drawable.toggle_yes_active
						: R.drawable.toggle_no_active;
				int notificationDrawableReceivedComment = isNotificationReceivedComment ? R.drawable.toggle_yes_active
						: R.drawable.toggle_no_active;
				int notificationDrawableFriendJoin = isNotificationFriendJoin ? R.drawable.toggle_yes_active
						: R.drawable.toggle_no_active;
				int notificationDrawableReminder = isNotificationWeeklyReminder ? R.drawable.toggle_yes_active
						: R.drawable.toggle_no_active;
				int imgFacebookDrawable = isFacebookOn ? R.drawable.toggle_yes_active
						: R.drawable.toggle_no_active;
				int imgTwitterDrawable = isTwitterOn ? R.drawable.toggle_yes_active
						: R.drawable.toggle_no_active;
				// Both enabled flags become true after any successful load, and they are sent with
				// every later save.
				isFacebookEnabled = true;
				isTwitterEnabled = true;

				imgMeetNewOn.setImageResource(meetNewDrawable);
				notificationReceivedMivoro
						.setImageResource(notificationDrawableReceivedMivoro);
				notificationAddFriend
						.setImageResource(notificationDrawableAddFriend);
				notificationReceivedComment
						.setImageResource(notificationDrawableReceivedComment);
				notificationFriendJoin
						.setImageResource(notificationDrawableFriendJoin);
				notificationWeeklyReminder
						.setImageResource(notificationDrawableReminder);
				imgFacebookOn.setImageResource(imgFacebookDrawable);
				imgTwitterOn.setImageResource(imgTwitterDrawable);

				int privacyPosition = 1;
				if (result.users.get(0).mivoro_accept_from.equalsIgnoreCase("everyone")) {
					privacyPosition = 0;
				}
				spnPrivacy.setSelection(privacyPosition);

				// skipMemoryCache makes a new photo at an unchanged URL show instead of a cached
				// copy. The same default image serves as placeholder and error image.
				if (result.users.get(0).photo_url != null) {
					Picasso.with(SettingsFragment.this.getActivity())
							.load(result.users.get(0).photo_url)
							.placeholder(R.drawable.user_default)
							.error(R.drawable.user_default)
							.transform(new CircleTransformation())
							.skipMemoryCache().into(imgUser);
				}

			} else {
				Toast.makeText(SettingsFragment.this.getActivity(), "User Profile Failed", Toast.LENGTH_SHORT).show();
			}

			stopProgressBar();

		}

	}

	/**
	 * isCancelable only controls cancelling by touching outside the dialog. The cancel listener
	 * dismisses the dialog whenever it is cancelled.
	 */
	public void setProgressBar(String text, boolean isCancelable) {
		progressDialog.setCanceledOnTouchOutside(isCancelable);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
		});
		progressDialog.setMessage(text);
		progressDialog.show();
	}

	/**
	 * Exceptions from dismiss are swallowed, so this can be called from any task's onPostExecute
	 * or from onPause.
	 */
	public void stopProgressBar() {
		try {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception e) {

		}
	}

	/**
	 * Previews the file right away and keeps it in fileImage, to be uploaded by the next save.
	 */
	public void onImageChanged(File file) {
		Picasso.with(getActivity()).load(file)
				.placeholder(R.drawable.user_default)
				.error(R.drawable.user_default).skipMemoryCache()
				.transform(new CircleTransformation()).into(imgUser);
		fileImage = file;
	}

	/**
	 * Asks TwitterUtil for a request token tied to this screen's callback scheme, then opens the
	 * authentication page in a browser. twitterLoggedIn is the method that records the resulting
	 * user id.
	 */
	class TaskLoginTwitter extends AsyncTask<Void, Void, RequestToken> {

		@Override
		protected RequestToken doInBackground(Void... params) {

			return TwitterUtil.getInstance().getRequestToken("oauth://mivoroAppSettings", false);
		}

		@Override
		protected void onPostExecute(RequestToken result) {
			super.onPostExecute(result);
			stopProgressBar();

			if (isAdded()) {

				if (result != null) {
					try {
						// The http scheme is rewritten to https before the view intent is built.
						String url = result.getAuthenticationURL().replace(
								"http://", "https://");
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(SettingsFragment.this.getActivity(),
								"Could not obtain twitter information.", Toast.LENGTH_LONG)
								.show();
					}

				} else {
					Toast.makeText(SettingsFragment.this.getActivity(),
							"Could not obtain twitter information. Please try again.", Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	/**
	 * Marks Twitter as connected with the given id, for example 42 becomes "42". The next save
	 * then sees it differ from the baseline and sends it.
	 */
	public void twitterLoggedIn(long userId) {
		isTwitterEnabled = true;
		isTwitterOn = true;
		imgTwitterOn.setImageResource(R.drawable.toggle_yes_active);
		twitter_id = "" + userId;
	}

	/**
	 * Both values are kept until the next successful save, which sends them only when both are
	 * non-null.
	 */
	public void changePassword(String oldPassword, String newPassword) {
		password = newPassword;
		old_password = oldPassword;
	}

	/**
	 * Calls the deactivate API with the stored session. On success it reports the event and
	 * finishes the activity with RESULT_OK; on failure it shows the server's message.
	 */
	class TaskDeactivateAccount extends AsyncTask<Void, Void, ServerResponse> {

		@Override
		protected ServerResponse doInBackground(Void... params) {
			return MivoroAPI.deactivateAccount(
					mSharedPreferences.getInt("domain", 1),
					mSharedPreferences.getString("user_token", ""));
		}

		@Override
		protected void onPostExecute(ServerResponse result) {
			super.onPostExecute(result);
			stopProgressBar();
			// The host receives RESULT_OK before finishing, which lets it react to the closed
			// account.
			if (result.success) {

				callbackMixPanel.OnMixPanel_DeactivateAccount();

				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();

			} else if (!result.success) {
				// Error codes from 1000 to 1999 supply the message, and the last one wins. If none
				// match, the general error string is used.
				String errorMsg = "";
				if (result.errors != null) {
					for (Error error : result.errors) {
						if (Integer.parseInt(error.error_code) >= 1000
								&& Integer.parseInt(error.error_code) < 2000) {
							errorMsg = error.error_description;
						}
					}
				}

				if (errorMsg.length() == 0) {
					errorMsg = getString(R.string.errorGeneral);
				}

				// show alert
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(
						getActivity());
				errorDialog.setTitle("Deactivation Error");
				errorDialog.setMessage(errorMsg);
				errorDialog.setCancelable(true);
				errorDialog.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alert = errorDialog.create();
				alert.show();
			} else {
				Toast.makeText(getActivity(), "Could not reach server.", Toast.LENGTH_SHORT).show();

			}
		}
	}

	/**
	 * Each listener below only flips one flag and its image. The new value is sent by the next
	 * TaskSaveProfile.
	 */
	OnClickListener listenerMeetNew = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			isMeetNewOn = !isMeetNewOn;

			int drawable = isMeetNewOn ? R.drawable.toggle_yes_active
					: R.drawable.toggle_no_active;
			imgMeetNewOn.setImageResource(drawable);
		}
	};

	OnClickListener listenerReceiveRithms = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			isNotificationReceivedMivoro = !isNotificationReceivedMivoro;

			int drawable = isNotificationReceivedMivoro ? R.drawable.toggle_yes_active
					: R.drawable.toggle_no_active;
			notificationReceivedMivoro.setImageResource(drawable);

		}
	};

	OnClickListener listenerAddFriends = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			isNotificationAddFriend = !isNotificationAddFriend;

			int drawable = isNotificationAddFriend ? R.drawable.toggle_yes_active
					: R.drawable.toggle_no_active;
			notificationAddFriend.setImageResource(drawable);

		}
	};

	OnClickListener listenerReceiveComment = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			isNotificationReceivedComment = !isNotificationReceivedComment;

			int drawable = isNotificationReceivedComment ? R.drawable.toggle_yes_active
					: R.drawable.toggle_no_active;
			notificationReceivedComment.setImageResource(drawable);

		}
	};

	OnClickListener listenerFriendJoin = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			isNotificationFriendJoin = !isNotificationFriendJoin;

			int drawable = isNotificationFriendJoin ? R.drawable.toggle_yes_active
					: R.drawable.toggle_no_active;
			notificationFriendJoin.setImageResource(drawable);

		}
	};

	OnClickListener listenerReminders = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			isNotificationWeeklyReminder = !isNotificationWeeklyReminder;

			int drawable = isNotificationWeeklyReminder ? R.drawable.toggle_yes_active
					: R.drawable.toggle_no_active;
			notificationWeeklyReminder.setImageResource(drawable);

		}
	};
}
