/*
 * Hosts the inbox feed fragment under a side drawer and stacks the viewer, recipients and web
 * screens over it with addScreen, which locks the drawer and hides the screen below. A back-stack
 * listener restores the drawer, action bar and title once the stack is empty again. onCreate
 * starts and binds the PlayMusic and SendMivoro services, fetches the global flags, sends the
 * open-app stat and acts on a deep link, the last two only on a fresh create. The feed calls back
 * through the implemented interfaces for navigation, sharing, menu items and Mixpanel events.
 * OnCheckSharing reads the SendMivoro service's share link against sharedLink and bannerLink. The
 * background tasks all read "domain", "user_token" and "user_id" from the shared preferences file.
 */
package com.dorsaza.mivoro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dorsaza.mivoro.adapters.CommentAdapter;
import com.dorsaza.mivoro.adapters.SideMenuAdapter;
import com.dorsaza.mivoro.fragments.ActivityFeedFragment;
import com.dorsaza.mivoro.fragments.RecipiantsListFragment;
import com.dorsaza.mivoro.fragments.ViewMivoroFragment;
import com.dorsaza.mivoro.fragments.WebviewFragment;
import com.dorsaza.mivoro.objects.SideItem;
import com.dorsaza.mivoro.services.PlayMusic;
import com.dorsaza.mivoro.services.SendMivoro;
import com.dorsaza.mivoro.utils.InformationUtils;
import com.dorsaza.mivoro.utils.Utils;
import com.facebook.Session;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.Activity;
import com.mivoro.api.models.Comment;
import com.mivoro.api.models.Flags;
import com.mivoro.api.models.Mivoro;
import com.mivoro.api.models.Recipients;
import com.mivoro.api.models.Rithms;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The main screen: the inbox (ActivityFeedFragment) under the side drawer. The viewer, the
 * recipients list and the web pages are added over it with a back stack entry, so Back returns to
 * the hidden screen. This activity starts the PlayMusic and SendMivoro services that CreateMivoro
 * only binds to, turns deep links from LandingPage into a viewer or a CreateMivoro launch, and
 * stores the server's search flag for the song screens.
 */
public class HomePage extends ActionBarActivity
	implements ActivityFeedFragment.IOnShareMivoroProgress, ActivityFeedFragment.IMenuOptionsSelected, ActivityFeedFragment.IMixPanel_ActivityFeed
	, ViewMivoroFragment.IMixPanel_ViewMivoro, CommentAdapter.IReplyMivoroSelected {

	/**
	 * The same file holds the session keys that signOut removes, plus "domain" and "searchOption",
	 * which signOut leaves in place.
	 */
	private final String PREFS_NAME = "mivoroPrefFile";
	private SharedPreferences mSharedPreferences;

	/**
	 * The feed is looked up by this tag in getActivityFeed. The other three tags only label the
	 * screens that addScreen adds.
	 */
	private final String TAG_ACTIVITY_FEED = "ActivityFeedTag";
	private final String TAG_VIEW_MIVORO = "ViewMivoroTag";
	private final String TAG_RECIPIENTS = "RecipientsTag";
	private final String TAG_WEBVIEW = "WebviewTag";

	/**
	 * Request code for SettingsPage, which answers RESULT_OK once the account was deactivated.
	 */
	private final int REQUEST_SETTINGS = 3000;

	/**
	 * Pages shown inside WebviewFragment from the feed's menu.
	 */
	private final String URL_TERMS = "http://www.signup-app.example/terms.html";
	private final String URL_PRIVACY = "http://www.signup-app.example/privacy.html";
	private final String URL_ABOUT = "http://www.signup-app.example/about.html";
	/**
	 * Used as the mailto target in OnFeedbackSelected.
	 */
	private final String FEEDBACK_EMAIL = "feedback@mivoro.example";

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Flushed in onDestroy so that queued events are sent before the screen goes away.
	 */
	private MixpanelAPI mixpanel;
	/**
	 * One dialog is reused for the deep-link fetch and for logout.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Explore mode: browsing without an account. Create and Find Friends then ask to sign up or
	 * log in instead.
	 */
	private boolean isExploreMode;

	/**
	 * Stays null until onServiceConnected runs, and is reset to null after a disconnect, so
	 * whatever servicePlayMusic returns may be null.
	 */
	private PlayMusic mService = null;
	private SendMivoro mServiceSendMivoro = null;
	/**
	 * Guards every use of mServiceSendMivoro. After a disconnect the field keeps its old
	 * reference, but this flag turns false.
	 */
	private boolean isServiceBoundSendMivoro;
	/**
	 * The share link the user last opened the chooser for. SendMivoro keeps its last link for
	 * good, so this tells a pending share from one already done.
	 */
	private String sharedLink;
	/**
	 * The share link whose banner was last started. The banner runs its own ticker, so it is only
	 * started again for a new link or once the upload is over.
	 */
	private String bannerLink;

	/**
	 * Kept so onDestroy can cancel the mivoro fetch and the flags fetch. The stat tasks are not
	 * kept.
	 */
	private TaskGetMivoro taskGetMivoro;
	private TaskGetGlobalFlags taskGetGlobalFlags;
	private TaskLogout taskLogout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InformationUtils.activateBugsense(this);
		// Debug builds report to a separate Mixpanel project.
		if (MivoroAPI._DEBUG)
			mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_DEBUG_TOKEN");
		else
			mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

		mSharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		progressDialog = new ProgressDialog(this);

		// Without extras the deep-link code stays 0, so openDeepLink does nothing and the plain
		// inbox shows.
		boolean isFromRegister = false;
		int deep_link_param = 0;
		String deep_link_param_value = "";
		String deep_link_param_tag = "";

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Passed to the feed below, which uses it for the welcome layers shown after
			// registration.
			isFromRegister = extras.getBoolean("isFromRegister");
			isExploreMode = extras.getBoolean("isInExploreMode");
			deep_link_param = extras.getInt("deep_link_param");
			// This can be null when the extra is missing. For code 2, Long.parseLong(null) then
			// throws NumberFormatException and the error toast shows.
			deep_link_param_value = extras.getString("deep_link_param_value");
			// Code 2 carries no tag; CreateMivoro needs a non-null one for the other codes.
			if (extras.getString("deep_link_param_tag") != null)
				deep_link_param_tag = extras.getString("deep_link_param_tag");
		}
		// The feed decides its own explore mode from the missing token, so both agree.
		if (mSharedPreferences.getString("user_token", "").length() == 0)
			isExploreMode = true;

		setContentView(R.layout.activity_drawer_layout);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// Same rows as the other drawers: Inbox, Create, Find Friends.
		ArrayList<SideItem> navList = new ArrayList<SideItem>();
		navList.add(new SideItem(getString(R.string.txtSideItem1), R.drawable.icon_inbox_purple, R.drawable.icon_inbox_white));
		navList.add(new SideItem(getString(R.string.txtSideItem5), R.drawable.icon_create_mivoro_medium_inactive, R.drawable.icon_create_mivoro_medium_active));
		navList.add(new SideItem(getString(R.string.txtSideItem3), R.drawable.icon_add_contacts_purple, R.drawable.icon_add_contacts_white));

		// The adapter gets the ListView too, and highlights rows with the two icons of each
		// SideItem.
		SideMenuAdapter navAdapter = new SideMenuAdapter(this, mDrawerList, R.layout.item_sideitem, navList);
		mDrawerList.setAdapter(navAdapter);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// setCurrentNavItem follows the feed's numbering (1 Find Friends, 2 Create), which
				// is the reverse of the row order for those two rows.
				if (position == 1)
					setCurrentNavItem(2);
				else if (position == 2)
					setCurrentNavItem(1);
				else
					setCurrentNavItem(0);
			}
		});

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.blank, R.string.blank) {

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				ActivityFeedFragment feed = getActivityFeed();
				if (feed != null)
					feed.removeAwesomeScreen();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// The second welcome layer shows once, after registration, when the user comes
				// back from the drawer to the inbox.
				ActivityFeedFragment feed = getActivityFeed();
				if (feed != null && feed.isVisible())
					feed.showAwesomeScreen();
			}
		};
		// Without this listener the toggle icon would not follow the drawer, and the open and
		// close hooks above would never run.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// From Honeycomb on, a transparent icon hides the logo next to the drawer indicator; older
		// versions show the launcher icon.
		if (Utils.hasHoneycomb())
			getSupportActionBar().setIcon(android.R.color.transparent);
		else
			getSupportActionBar().setIcon(R.drawable.ic_launcher);
		// The feed sets the same title in its onCreate; RecipiantsListFragment needs a title to
		// save before that.
		getSupportActionBar().setTitle(Utils.setFont(this, R.string.titleInbox, "action_bar"));

		// Position 0 is the inbox, this screen.
		mDrawerList.setItemChecked(0, true);

		// Screens over the feed hide the action bar or lock the drawer; back on the feed both
		// return.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {
				// A count of 0 means only the feed is left. The drawer that addScreen locked is
				// unlocked, the action bar a viewer may have hidden is shown again, and the title
				// the recipients list changed is reset.
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					getSupportActionBar().show();
					getSupportActionBar().setTitle(Utils.setFont(HomePage.this, R.string.titleInbox, "action_bar"));
				}
			}
		});

		// After a re-creation the fragment manager has put the feed back already.
		if (savedInstanceState == null) {
			// The tag lets getActivityFeed find this fragment. The fragment only becomes findable
			// once the transaction has run, which is why callers check for null.
			Fragment fragment = ActivityFeedFragment.newInstance(isFromRegister);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.simple_fragment, fragment, TAG_ACTIVITY_FEED).commit();
		}

		// CreateMivoro binds these with flag 0, which never starts a service, so they are started
		// here, on the first screen of a session.
		startService(new Intent(this, PlayMusic.class));
		startService(new Intent(this, SendMivoro.class));
		// The services were started first, so unbinding in onDestroy leaves them running. Only
		// signOut stops them.
		bindService();
		bindSendService();

		// The flags are fetched again on every create, including after a rotation.
		taskGetGlobalFlags = new TaskGetGlobalFlags();
		if (Utils.hasHoneycomb())
			taskGetGlobalFlags.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			taskGetGlobalFlags.execute();

		// The open-app stat is sent once per real launch, never after a re-creation, and never
		// without an account.
		if (savedInstanceState == null && !isExploreMode)
			sendStat(MivoroAPI.STAT_ID_OPEN_APP, null);

		// Only on a fresh create, so a rotation does not open the same link a second time.
		if (savedInstanceState == null)
			openDeepLink(deep_link_param, deep_link_param_value, deep_link_param_tag);
	}

	/**
	 * Codes from LandingPage: 2 is a mivoro link, opened here in the viewer. 1 (a song link), 3 and
	 * 4 (shared text) go to CreateMivoro, which picks the song from the tag and value. 0 is the
	 * plain inbox.
	 */
	private void openDeepLink(int deep_link_param, String value, String tag) {
		// For example, a value of "42" fetches mivoro 42 and opens it in the viewer once it
		// arrives, while "abc" only shows the error toast.
		if (deep_link_param == 2) {
			try {
				long mivoro_id = Long.parseLong(value);
				setProgressBar(getString(R.string.progressGetMivoro));
				// Kept in a field so onDestroy can cancel the fetch if the screen closes while the
				// dialog is up.
				taskGetMivoro = new TaskGetMivoro();
				if (Utils.hasHoneycomb())
					taskGetMivoro.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mivoro_id);
				else
					taskGetMivoro.execute(mivoro_id);
			} catch (NumberFormatException e) {
				Toast.makeText(this, R.string.errorOpenMivoro, Toast.LENGTH_SHORT).show();
			}
		} else if (deep_link_param == 1 || deep_link_param == 3 || deep_link_param == 4) {
			// The tag and value are forwarded as they came. CreateMivoro reads the "deep_link"
			// flag to know it should pick a song from them.
			Intent intent = new Intent(this, CreateMivoro.class);
			intent.putExtra("deep_link", true);
			intent.putExtra("deep_link_param_tag", tag);
			intent.putExtra("deep_link_param_value", value);
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home pops a screen shown over the feed (web page, recipients). On the feed it opens and
		// closes the drawer, and it must not reach the feed, which in explore mode turns every
		// item into the log-in prompt.
		if (item.getItemId() == android.R.id.home && getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
			return true;
		}

		// With no screen stacked over the feed, Home reaches the toggle, which opens or closes the
		// drawer and consumes the event.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the indicator in line with the drawer's restored open or closed state, which is
		// only known after onCreate.
		mDrawerToggle.syncState();
	}

	/**
	 * Numbering of ActivityFeedFragment: 0 the inbox (this screen, only closes the drawer), 1 Find
	 * Friends, 2 Create. In explore mode 1 and 2 ask to sign up or log in.
	 */
	public void setCurrentNavItem(int position) {
		// The welcome layer is removed before any navigation, so it is not left over the inbox.
		ActivityFeedFragment feed = getActivityFeed();
		if (feed != null)
			feed.removeAwesomeScreen();

		// Explore mode allows only position 0. Positions 1 and 2 show the prompt instead of
		// starting anything.
		if (isExploreMode && position != 0) {
			showLoginPrompt();
		} else {
			switch (position) {
				case 1:
					Intent intentFindFriends = new Intent(this, FindFriends.class);
					// Tells FindFriends to show its own side menu.
					intentFindFriends.putExtra("shouldHaveSideMenu", true);
					startActivity(intentFindFriends);
					break;
				case 2:
					Intent intentCreate = new Intent(this, CreateMivoro.class);
					startActivity(intentCreate);
					break;
			}
		}

		// The inbox row stays checked, since this screen stays underneath.
		mDrawerList.setItemChecked(0, true);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * The explore prompt, the same dialog the feed's menu shows: sign up or log in, both in SignUp,
	 * which replaces this screen.
	 */
	public void showLoginPrompt() {
		// Inflated without a parent, because the dialog supplies the frame.
		View view = getLayoutInflater().inflate(R.layout.dialog_login, null);
		Button btnCreate = (Button) view.findViewById(R.id.btnSignUp);
		Button btnLogin = (Button) view.findViewById(R.id.btnLogin);

		btnCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSignUp(false);
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSignUp(true);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		// The only dialog button, labelled Cancel, just closes the prompt. The two buttons in the
		// layout lead on to SignUp.
		builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * isLogin decides whether SignUp opens on log-in or on sign-up. Finishing here keeps HomePage
	 * off the back stack.
	 */
	private void openSignUp(boolean isLogin) {
		Intent intent = new Intent(this, SignUp.class);
		intent.putExtra("isLogin", isLogin);
		startActivity(intent);
		finish();
	}

	/**
	 * Returns null until the feed transaction from onCreate has run, and always when the tag is
	 * not found.
	 */
	private ActivityFeedFragment getActivityFeed() {
		return (ActivityFeedFragment) getSupportFragmentManager().findFragmentByTag(TAG_ACTIVITY_FEED);
	}

	/**
	 * Adds a screen over the one now on top, which is hidden and comes back on Back.
	 */
	private void addScreen(Fragment fragment, String tag) {
		// The drawer stays locked closed while any screen is stacked. The back-stack listener
		// unlocks it once the count drops to 0.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		// The newest fragment in the container, whether the feed or an earlier stacked screen.
		// Hiding it is recorded in the same back-stack entry, so popping that entry shows it
		// again.
		Fragment top = getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
		if (top != null)
			ft.hide(top);
		// The mivoro of a deep link can arrive after onSaveInstanceState.
		ft.add(R.id.simple_fragment, fragment, tag).addToBackStack(null).commitAllowingStateLoss();
	}

	/**
	 * The feed, reply comments and deep links all come through here. Each call stacks a new viewer
	 * on the current top, so a reply opens a viewer over a viewer.
	 */
	public void openMivoro(Mivoro mivoro) {
		ActivityFeedFragment feed = getActivityFeed();
		if (feed != null)
			feed.removeAwesomeScreen();
		addScreen(ViewMivoroFragment.newInstance(mivoro), TAG_VIEW_MIVORO);
		// The view stat carries the mivoro's id and is skipped in explore mode.
		if (!isExploreMode)
			sendStat(MivoroAPI.STAT_ID_VIEW_MIVORO, mivoro.mivoro_id);
	}

	/**
	 * Each stat runs in its own task and nobody waits for it. A null mivoro_id is passed through
	 * as is for stats that have no mivoro.
	 */
	private void sendStat(long stat_type_id, Long mivoro_id) {
		if (Utils.hasHoneycomb())
			new TaskSendStat().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stat_type_id, mivoro_id);
		else
			new TaskSendStat().execute(stat_type_id, mivoro_id);
	}

	/**
	 * Opened from the viewer, which runs with the action bar hidden. The list sets its own title
	 * and hides the bar again when it closes.
	 */
	public void onRecipientsSelected(ArrayList<Recipients> recipients) {
		// The bar is shown before the list is added, because the list sets its own title on it.
		getSupportActionBar().show();
		addScreen(new RecipiantsListFragment(recipients), TAG_RECIPIENTS);
	}

	private void openWebPage(String url, String title) {
		addScreen(WebviewFragment.newInstance(url, title), TAG_WEBVIEW);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK from settings means the account is gone; only the local session is left to
		// clear.
		if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK)
			signOut();

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		InformationUtils.activateFlurry(this);
		InformationUtils.activateUrbanAirship(this);

		// The feed never loads by itself, and its view exists from onStart on. Coming back to the
		// inbox reloads it, so a mivoro just sent shows up.
		ActivityFeedFragment feed = getActivityFeed();
		// The check skips a feed that is missing or has no view yet. After a return from
		// CreateMivoro or FindFriends, this is what reloads the inbox.
		if (feed != null && feed.getView() != null)
			feed.refreshActivityFeed();
	}

	@Override
	protected void onStop() {
		super.onStop();
		InformationUtils.deactivateFlurry(this);
		InformationUtils.deactivateUrbanAirship(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		InformationUtils.activateFacebookLogging(this);
	}

	@Override
	protected void onDestroy() {
		// Only a running task is cancelled. A cancelled AsyncTask does not run onPostExecute, so
		// no viewer or toast appears after the screen is gone.
		if (taskGetMivoro != null && taskGetMivoro.getStatus() == AsyncTask.Status.RUNNING)
			taskGetMivoro.cancel(true);

		if (taskGetGlobalFlags != null && taskGetGlobalFlags.getStatus() == AsyncTask.Status.RUNNING)
			taskGetGlobalFlags.cancel(true);

		// A dialog still showing on a destroyed activity would leak its window.
		stopProgressBar();
		mixpanel.flush();
		// unbindService throws when the connection was never registered.
		try {
			getApplicationContext().unbindService(mServiceConn);
		} catch (Exception e) {}

		try {
			getApplicationContext().unbindService(mServiceConnSendMivoro);
		} catch (Exception e) {}

		super.onDestroy();
	}

	/**
	 * May return null before the PlayMusic connection arrives or after it drops.
	 */
	public PlayMusic servicePlayMusic() {
		return mService;
	}

	/**
	 * Binds through the application context, as CreateMivoro does, so onDestroy unbinds through
	 * the same context.
	 */
	public void bindService() {
		// BIND_AUTO_CREATE creates the service if it is not running yet.
		Intent intent = new Intent(this, PlayMusic.class);
		getApplicationContext().bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void bindSendService() {
		Intent intent = new Intent(this, SendMivoro.class);
		getApplicationContext().bindService(intent, mServiceConnSendMivoro, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection mServiceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is the service's own MyBinder, which hands back the service instance.
			mService = ((PlayMusic.MyBinder) binder).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	private ServiceConnection mServiceConnSendMivoro = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The flag is set before the field, and both before OnCheckSharing, which reads both.
			isServiceBoundSendMivoro = true;
			mServiceSendMivoro = ((SendMivoro.MyBinder) binder).getService();
			// The feed may have asked before the connection arrived.
			OnCheckSharing();
		}

		// The field keeps its reference after a disconnect, but the cleared flag stops every later
		// use of it.
		public void onServiceDisconnected(ComponentName className) {
			isServiceBoundSendMivoro = false;
		}
	};

	/**
	 * Cancelable, so Back closes the dialog. The task keeps running, and its onPostExecute still
	 * opens the mivoro or signs out.
	 */
	public void setProgressBar(String text) {
		progressDialog.setCancelable(true);
		progressDialog.setMessage(text);
		progressDialog.show();
	}

	public void stopProgressBar() {
		// dismiss can throw once the window is gone.
		try {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception e) {}
	}

	/**
	 * Clears the session from the preferences, stops the services this screen started and
	 * returns to the landing page.
	 */
	private void signOut() {
		// Closing the Facebook session and clearing its token keeps the next launch from logging
		// the user straight back in through Facebook.
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();

		// Only the session and login keys are removed. "domain" and "searchOption" survive a
		// sign-out.
		SharedPreferences.Editor e = mSharedPreferences.edit();
		e.remove("user_token");
		e.remove("user_id");
		e.remove("username");
		e.remove("pic_url");
		e.remove("is_facebook_login");
		e.remove("facebook_id");
		e.remove("isTwitterLogedIn");
		e.remove("oauth_token");
		e.remove("oauth_token_secret");
		e.remove("twitterUserID");
		e.remove("twitterScreenName");
		// commit writes synchronously, so LandingPage already finds no token when it starts.
		e.commit();

		// Playback is paused before the services are stopped. If PlayMusic is not bound, the pause
		// fails and is ignored.
		onStopMusic();
		stopService(new Intent(this, PlayMusic.class));
		stopService(new Intent(this, SendMivoro.class));

		Intent intent = new Intent(this, LandingPage.class);
		// CLEAR_TOP removes any screens above an existing LandingPage, and NEW_TASK lets it start
		// as the root of a task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	// ActivityFeedFragment.IOnShareMivoroProgress

	@Override
	public void OnCheckSharing() {
		// Called both from the SendMivoro connection and from the feed. It does nothing until the
		// service is bound and the feed has a view.
		ActivityFeedFragment feed = getActivityFeed();
		if (!isServiceBoundSendMivoro || feed == null || feed.getView() == null)
			return;

		// A null link means there is nothing to share. A link equal to sharedLink means the user
		// already opened the chooser for it, so no banner is shown.
		String link = mServiceSendMivoro.getShareLink();
		if (link == null || link.equals(sharedLink))
			return;

		// While the upload runs, the banner's own ticker is already on its way for this link.
		if (!link.equals(bannerLink) || mServiceSendMivoro.isFinished()) {
			bannerLink = link;
			feed.setSharePosition(mServiceSendMivoro.getProgress());
		}
	}

	@Override
	public void OnActivateSharing() {
		// Without a bound service or a link there is nothing to share, and sharedLink stays as it
		// was.
		if (!isServiceBoundSendMivoro || mServiceSendMivoro.getShareLink() == null)
			return;

		// Recorded before the chooser opens, so the next OnCheckSharing stops showing the banner
		// for this link.
		sharedLink = mServiceSendMivoro.getShareLink();
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, sharedLink);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.txtShareTitle)));
	}

	// ActivityFeedFragment.IMenuOptionsSelected

	@Override
	public void OnMivoroSelected(Activity messageSelected) {
		openMivoro(messageSelected.mivoro);
	}

	@Override
	public void OnSettingsSelected() {
		startActivityForResult(new Intent(this, SettingsPage.class), REQUEST_SETTINGS);
	}

	@Override
	public void OnFeedbackSelected() {
		// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + FEEDBACK_EMAIL));
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txtFeedbackSubject));
		startActivity(Intent.createChooser(intent, getString(R.string.txtFeedbackChooser)));
	}

	@Override
	public void OnAboutSelected() {
		openWebPage(URL_ABOUT, getString(R.string.menuTitleAbout));
	}

	@Override
	public void OnTermsOfServiceSelected() {
		openWebPage(URL_TERMS, getString(R.string.titleTermsOfService));
	}

	@Override
	public void OnPrivacyPolicySelected() {
		openWebPage(URL_PRIVACY, getString(R.string.menuTitlePrivacyPolicy));
	}

	@Override
	public void OnLogoutSelected() {
		// The progress dialog stays up until TaskLogout calls signOut.
		setProgressBar(getString(R.string.progressLogout));
		taskLogout = new TaskLogout();
		if (Utils.hasHoneycomb())
			taskLogout.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			taskLogout.execute();
	}

	// CommentAdapter.IReplyMivoroSelected

	/**
	 * A comment that is a reply mivoro opens that mivoro in a new viewer over the current one.
	 */
	@Override
	public void OnReplyMivoroSelected(Comment comment) {
		if (comment.reply_mivoro != null)
			openMivoro(comment.reply_mivoro);
	}

	@Override
	public void onStopMusic() {
		try {
			mService.pauseMusic();
		} catch (Exception e) {}
	}

	// Mixpanel

	@Override
	public void OnMixPanel_DeleteActivity() {
		mixpanel.track(MixPanelConstants.PERFORM_MIVORO_DELETE, new JSONObject());
	}

	@Override
	public void OnMixPanel_ContactAdded(String source, int numOfAdds) {
		// JSONObject.put declares a checked JSONException, hence the try. On failure the event is
		// still tracked with whatever properties were added.
		JSONObject props = new JSONObject();
		try {
			props.put("Screen Source", source);
			props.put("Number of Users Added", numOfAdds);
		} catch (Exception e) {
		}
		mixpanel.track(MixPanelConstants.PERFORM_ADDED_CONTACT, props);
	}

	@Override
	public void OnMixPanel_ContactRemoved(String source) {
		JSONObject props = new JSONObject();
		try {
			props.put("Screen Source", source);
		} catch (Exception e) {
		}
		mixpanel.track(MixPanelConstants.PERFORM_REMOVE_CONTACT, props);
	}

	@Override
	public void OnMixPanel_OpenFindFriends(String source) {
		JSONObject props = new JSONObject();
		try {
			props.put("Screen Source", source);
		} catch (Exception e) {
		}
		mixpanel.track(MixPanelConstants.FIND_FRIENDS_OPEN, props);
	}

	@Override
	public void OnMixPanel_OpenFindFriendsThroughBanner() {
		mixpanel.track(MixPanelConstants.FRIEND_BANNER_PRESSED, new JSONObject());
	}

	@Override
	public void OnMixPanel_DismissFindFriendsBanner() {
		mixpanel.track(MixPanelConstants.FRIEND_BANNER_REMOVED, new JSONObject());
	}

	/**
	 * The recipients list reports under these names; the events are the feed's.
	 */
	@Override
	public void OnMixPanel_Contact_Added(String source, int numOfAdds) {
		OnMixPanel_ContactAdded(source, numOfAdds);
	}

	@Override
	public void OnMixPanel_Contact_Removed(String source) {
		OnMixPanel_ContactRemoved(source);
	}

	// Tasks

	class TaskGetMivoro extends AsyncTask<Long, Void, Rithms> {
		@Override
		protected Rithms doInBackground(Long... params) {
			// The default domain is 1. In explore mode the token is empty, and params[0] is the
			// mivoro id from the deep link.
			return MivoroAPI.getMivoro(mSharedPreferences.getInt("domain", 1),
					mSharedPreferences.getString("user_token", ""), params[0]);
		}

		@Override
		protected void onPostExecute(Rithms result) {
			super.onPostExecute(result);
			stopProgressBar();

			// Only the first entry of the answer is opened. A null answer or an empty list shows
			// the error toast.
			if (result != null && result.rithms != null && result.rithms.size() > 0)
				openMivoro(result.rithms.get(0));
			else
				Toast.makeText(HomePage.this, R.string.errorOpenMivoro, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stores the server's search_results_filter ("soundcloud", "itunes" or "all") as
	 * "searchOption", which the song search screens read. A failed call keeps the stored value.
	 */
	class TaskGetGlobalFlags extends AsyncTask<Void, Void, Flags> {
		@Override
		protected Flags doInBackground(Void... params) {
			return MivoroAPI.getGlobalFlags(mSharedPreferences.getInt("domain", 1),
					mSharedPreferences.getString("user_token", ""), null);
		}

		@Override
		protected void onPostExecute(Flags result) {
			super.onPostExecute(result);

			// Each level of the answer may be missing, and any missing level keeps the old
			// "searchOption".
			if (result != null && result.flags != null && result.flags.search_results_filter != null) {
				SharedPreferences.Editor e = mSharedPreferences.edit();
				e.putString("searchOption", result.flags.search_results_filter);
				e.commit();
			}
		}
	}

	/**
	 * Params: [0] stat type id, [1] mivoro id or null. The answer is not shown.
	 */
	class TaskSendStat extends AsyncTask<Long, Void, Void> {
		@Override
		protected Void doInBackground(Long... params) {
			// params[1] may be null, and a missing user id is sent as -1.
			MivoroAPI.sendStat(mSharedPreferences.getInt("domain", 1),
					mSharedPreferences.getString("user_token", ""), null, params[0], null, params[1],
					mSharedPreferences.getLong("user_id", -1));
			return null;
		}
	}

	/**
	 * The session is cleared whatever the server answers, so a failed call cannot keep the user
	 * signed in.
	 */
	class TaskLogout extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// The server's answer is not read. onPostExecute signs out in every case.
			MivoroAPI.logout(mSharedPreferences.getInt("domain", 1),
					mSharedPreferences.getString("user_token", ""));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The progress dialog is closed before signOut finishes this activity.
			stopProgressBar();
			signOut();
		}
	}
}
