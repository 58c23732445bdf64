/*
 * Runs the onboarding pages for finding and inviting friends inside one fragment container. The
 * invite screen comes first, and each option the user picks adds a new page over the hidden
 * previous one on the back stack. The pages are Facebook, Twitter or address-book friends, or a
 * final find-more screen. Facebook login goes through the SDK's LoginButton and UiLifecycleHelper.
 * Twitter login is a browser OAuth round trip: one task fetches a request token and opens the
 * browser, and the redirect intent's oauth_verifier is exchanged by a second task, which stores
 * the tokens in preferences. Shared fields currentFragment and currentTag track the top page, and
 * publishFacebookStory renders a share image offscreen and uploads it.
 */
package com.dorsaza.mivoro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.dorsaza.mivoro.fragments.FindFriendsPeopleFragment;
import com.dorsaza.mivoro.fragments.FindRandomPeopleFragment;
import com.dorsaza.mivoro.fragments.InviteFriendsFragment;
import com.dorsaza.mivoro.objects.FindFriendCategory;
import com.dorsaza.mivoro.utils.CircleTransformation;
import com.dorsaza.mivoro.utils.InformationUtils;
import com.dorsaza.mivoro.utils.TwitterUtil;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.ActionTextSpan;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mivoro.api.MivoroAPI;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Fragments call back through the two implemented interfaces, either to move to another page or to
 * report analytics events.
 */
public class OnBoard extends ActionBarActivity implements
		InviteFriendsFragment.OnInviteOptionSelected,FindFriendsPeopleFragment.IMixPanel_FindFriends{

	/**
	 * Every lifecycle override below forwards to the matching helper method, so the Facebook SDK
	 * sees the same lifecycle as the activity.
	 */
	private UiLifecycleHelper uiHelper;
	
	/**
	 * Assigned only in publishFacebookStory. The other methods read Session.getActiveSession()
	 * directly.
	 */
	private Session session;
	
	/**
	 * Holds the login flags, the Twitter tokens, and the username and pic_url read when building
	 * the share image.
	 */
	private final String PREFS_NAME = "mivoroPrefFile";
	
	private SharedPreferences mSharedPreferences;
	
	/**
	 * The page currently on top. Adding the next page hides it, and onBackPressed reads it back
	 * from the container after a pop.
	 */
	private Fragment currentFragment;

	/**
	 * currentTag takes one of these three values. Only TAG_FIND_MORE changes behaviour, in
	 * onBackPressed.
	 */
	public static final String TAG_INVITE = "InviteFriendsTag";
	public static final String TAG_INVITE_SPECIFIC = "InviteSpecificTag";
	public static final String TAG_FIND_MORE = "FindMoreUsersTag";
	
	/**
	 * Indexed 0 to 3 as more users, Facebook, Twitter and address book. OnSocialOptionSelected
	 * maps its positions 0, 1 and 2 to indexes 1, 2 and 3.
	 */
	private ArrayList<FindFriendCategory> categories;
	
	private String currentTag;
	
	/**
	 * setProgressBar replaces this with a new dialog each time, so stopProgressBar can only
	 * dismiss the most recent one.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Stays true while publish permission is being requested. When the session reopens,
	 * onSessionStateChange sees the flag and calls publishFacebookStory again.
	 */
	private boolean isPostToFacebookActive;
	
	/**
	 * Checked against the session's granted permissions before any photo is posted.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	
	/**
	 * Kept so onDestroy can cancel it if it is still running.
	 */
	private TaskGetTwitterInformation taskGetTwitterInfo;
	
	private TaskLoginTwitter taskLoginTwitter;
	
	private LoginButton bnFaceLogin;
	
	/**
	 * The share layout, inflated without a parent and drawn offscreen into a bitmap.
	 */
	private View instagramPicture;
	
	private ImageView imgUserProfile;
	
	/**
	 * Picasso holds its target only weakly, so the profile photo target is kept here until it
	 * loads.
	 */
	private Target profilePhotoTarget;
	
	/**
	 * Each post overwrites this PNG. If the file can't be opened, the error is printed and the
	 * upload still goes ahead from the in-memory bitmap.
	 */
	private String pathName;
	
	/**
	 * Passed to Utils.dpToPx to size the 320dp share bitmap.
	 */
	private DisplayMetrics metrics;

	private ActionTextSpan spanFont;
	
	/**
	 * Set to false in onDestroy. The Facebook me-request callback checks it before touching
	 * fragments.
	 */
	public boolean isActivityActive;
	
	private MixpanelAPI mixpanel; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The callback field is already set here, because instance field initializers run at
		// construction, before onCreate.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		
		// MivoroAPI._DEBUG picks which analytics project receives the events.
		if(MivoroAPI._DEBUG)
			mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_DEBUG_TOKEN");
		else
			mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
		
		InformationUtils.activateBugsense(this);
		
		// Loaded before initControlTwitter, whose task writes the Twitter tokens through this
		// reference.
		mSharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		// call setContentView to the right layout
		setContentView(R.layout.layout_fragment);
		
		// Created up front so stopProgressBar, which runs on every onPause, always has a non-null
		// dialog to check.
		progressDialog = new ProgressDialog(this);
		
		pathName = Environment.getExternalStorageDirectory() + "/Mivoro/instagramPhoto.png";
		
		spanFont = new ActionTextSpan(this, "regular");
		
		// Filled once here and reused for every share image.
		metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    currentTag = TAG_INVITE;
		currentFragment = InviteFriendsFragment.newInstance();
		// The first screen has no back-stack entry, so back from it leaves onboarding.
		getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down)
								  .add(R.id.simple_fragment, currentFragment).commit();
		
		isActivityActive = true;
		
		// Every friend-finding page is built from one of these entries. The indexes are fixed by
		// the get(1), get(2) and get(3) calls further down.
		categories = new ArrayList<FindFriendCategory>();
		categories.add(new FindFriendCategory(0, R.string.txtTitleFindFriendsMoreUsers, R.drawable.icon_meet_more_users_circled, R.drawable.more_users_layout_states));
		categories.add(new FindFriendCategory(1, R.string.txtTitleFindFriendsFacebook, R.drawable.icon_facebook_circled, R.drawable.facebook_layout_states));
		categories.add(new FindFriendCategory(2, R.string.txtTitleFindFriendsTwitter, R.drawable.icon_twitter_circled, R.drawable.twitter_layout_states));
		categories.add(new FindFriendCategory(3, R.string.txtTitleFindFriendsAddressBook, R.drawable.icon_address_book_circled, R.drawable.address_book_layout_states));
		
		// Handles the case where this activity was launched by the Twitter OAuth redirect itself.
		initControlTwitter();
		
		// The button is driven programmatically through performClick in OnSocialOptionSelected.
		// Its callback pushes the Facebook page once login succeeds.
		bnFaceLogin = (LoginButton) findViewById(R.id.btnFaceConnect);
		bnFaceLogin.setReadPermissions( Arrays.asList("basic_info", "email"));
		bnFaceLogin.setSessionStatusCallback(new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// Only an opened session goes on to fetch the user; failed or closed states do
				// nothing here.
				if (session.isOpened()) {
		            Request.newMeRequest(session, new Request.GraphUserCallback() {
		                public void onCompleted(GraphUser user, Response response) {
		                	Session session = Session.getActiveSession();
		                	// The page is pushed only when a non-empty token and a user are both
		                	// present, and the activity has not been destroyed.
		                	if(session.getAccessToken() != null && session.getAccessToken().length()>0 && user!=null) {
		                		if(!OnBoard.this.isActivityActive)
									return;
		                		
		                		try {
		                			OnBoard.this.currentTag = TAG_INVITE_SPECIFIC;
		    						Fragment fragment = FindFriendsPeopleFragment.newInstance(OnBoard.this.categories.get(1), true);
		    						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		    						ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
		    						if (OnBoard.this.currentFragment != null)
		    				            ft.hide(OnBoard.this.currentFragment);
		    				        ft.add(com.dorsaza.mivoro.R.id.simple_fragment, fragment);
		    				        // commitAllowingStateLoss is used because this callback is
		    				        // asynchronous and may arrive after the activity state was
		    				        // saved.
		    				        ft.addToBackStack(null).commitAllowingStateLoss();
		    				        OnBoard.this.currentFragment = fragment;
		    				        // Dismisses the connecting dialog that OnSocialOptionSelected
		    				        // showed before clicking the login button.
		    				        OnBoard.this.stopProgressBar();
								} catch (Exception e) {
								}
		                		
		                	}
		                }
		            }).executeAsync();
		        }
			}
		});
		
	    // On Honeycomb and later the action bar icon is replaced with a transparent one.
	    if(Utils.hasHoneycomb())
            getSupportActionBar().setIcon(android.R.color.transparent);
	    

	}
	
	@Override
	public void onBackPressed() {
		// From the find-more screen, back leaves onboarding for HomePage with result ACTIVITY_QUIT
		// instead of popping that fragment.
		if(this.currentTag.equals(TAG_FIND_MORE)) {
			Intent intent = new Intent(this, HomePage.class);
			intent.putExtra("isFromRegister", true);
			startActivity(intent);
			setResult(LandingPage.ACTIVITY_QUIT);
	        finish();
		} else {
			super.onBackPressed();
			// The page under the popped one is on top again; the next page hides that one.
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.simple_fragment);
		}
		
	}
	

    /**
     * Receives every session state change that the UiLifecycleHelper reports.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
    /**
     * Acts only when the session opens while a post is pending, which is the path taken after a
     * publish-permission request returns. The closed state is ignored.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
        	
        	if(isPostToFacebookActive)
        		this.publishFacebookStory();
        	
        } else if (state.isClosed()) {
        }
    }
    
     
   /**
    * Receives the Twitter OAuth redirect when it comes back to this already running activity. The
    * verifier travels as a query parameter of the intent data.
    */
   @Override
   protected void onNewIntent(Intent intent) {

    	Uri uri = intent.getData();
    	
    	if(uri != null) {
    		String oauth_verifier = uri.getQueryParameter("oauth_verifier");

    		taskGetTwitterInfo = new TaskGetTwitterInformation();
    		// From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
    		// executor is chosen to avoid waiting behind other tasks.
    		if(Utils.hasHoneycomb())
            	taskGetTwitterInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oauth_verifier);
            else
            	taskGetTwitterInfo.execute(oauth_verifier);
    	}
         
        super.onNewIntent(intent);
    }

	@Override
    protected void onStart() {
        super.onStart();

        // Analytics sessions are opened here and closed in the matching onStop.
        InformationUtils.activateUrbanAirship(this);
        InformationUtils.activateFlurry(this);
    }
	
	@Override
    protected void onStop() {
        super.onStop();

        InformationUtils.deactivateUrbanAirship(this);
        InformationUtils.deactivateFlurry(this);
    }
	
	@Override
    protected void onResume() {
        super.onResume();

        InformationUtils.activateFacebookLogging(this);
        
        uiHelper.onResume();
    }
	
	@Override
	public void onSaveInstanceState(Bundle savedState) {
	    super.onSaveInstanceState(savedState);
	    uiHelper.onSaveInstanceState(savedState);
	}
	
	/**
	 * Returning from the login or permission screens delivers the result here. It is forwarded
	 * only if a Facebook session exists.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if(Session.getActiveSession() != null) {
	    	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	    	uiHelper.onActivityResult(requestCode, resultCode, data);
	    }
	    
	}
	
	@Override
	public void onDestroy() {

		// Flushes queued analytics events before the activity goes away.
		mixpanel.flush();
		
		this.isActivityActive = false;


		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so neither Twitter task
		// touches this destroyed activity afterwards.
		if(taskLoginTwitter!=null)
			if(taskLoginTwitter.getStatus()==AsyncTask.Status.RUNNING)
				taskLoginTwitter.cancel(true);
		
		if(taskGetTwitterInfo!=null)
			if(taskGetTwitterInfo.getStatus()==AsyncTask.Status.RUNNING)
				taskGetTwitterInfo.cancel(true);
		
		super.onDestroy();
		
		uiHelper.onDestroy();
	    
	}

    
    /**
     * Does the same work as onNewIntent, but for the intent that first started the activity. It
     * does nothing when there is no data URI.
     */
    public void initControlTwitter() {
    	Uri uri = getIntent().getData();

		if (uri != null) {
			String oauth_verifier = uri.getQueryParameter("oauth_verifier");
						
			taskGetTwitterInfo = new TaskGetTwitterInformation();
			if(Utils.hasHoneycomb())
	        	taskGetTwitterInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, oauth_verifier);
	        else
	        	taskGetTwitterInfo.execute(oauth_verifier);
		}

	}

    
    /**
     * Fetches a Twitter request token off the main thread, then opens the authorization page in a
     * browser. The redirect returns to onNewIntent or onCreate.
     */
    class TaskLoginTwitter extends AsyncTask<Void, Void, RequestToken> {

		@Override
		protected RequestToken doInBackground(Void... params) {
			return TwitterUtil.getInstance().getRequestToken("oauth://mivoroAppOnBoard", false);
		}
		
        @Override
        protected void onPostExecute(RequestToken result) {
        	super.onPostExecute(result);
        	
        	stopProgressBar();

        	if(result != null) {
    			try {
			        String authUrl = result.getAuthenticationURL();
			        authUrl = authUrl.replace("http://", "https://");
			
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
		        } catch (Exception e) {
		        	Toast.makeText(OnBoard.this, R.string.errorObtainTwitterInfoFindFriends, Toast.LENGTH_LONG).show();
				}
        	} else {
        		// A null token means the request failed, so the user only sees an error and no
        		// browser opens.
        		Toast.makeText(OnBoard.this, R.string.errorObtainTwitterInfo, Toast.LENGTH_LONG).show();
        	}
        }
      
	}
    
    /**
     * Exchanges the verifier from the redirect for an access token. Any exception during the
     * exchange is printed, and the task returns null.
     */
    class TaskGetTwitterInformation extends AsyncTask<String, Void, AccessToken> {

		@Override
		protected AccessToken doInBackground(String... params) {
			Twitter twitter = TwitterUtil.getInstance().getTwitter();
			RequestToken requestToken = TwitterUtil.getInstance().getRequestToken("oauth://mivoroApp");
			AccessToken accessToken = null;
			try {
				accessToken = twitter.getOAuthAccessToken(requestToken, params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
			return accessToken;
		}
		
        @Override
        protected void onPostExecute(AccessToken result) {
        	super.onPostExecute(result);
        	
        	if(result!=null) {
        		// Saves the user id, screen name and token pair. The isTwitterLogedIn flag lets
        		// OnSocialOptionSelected skip the login next time.
        		SharedPreferences.Editor e = mSharedPreferences.edit();
				e.putLong("twitterUserID", result.getUserId());
				e.putString("twitterScreenName", result.getScreenName());
				e.putString("oauth_token", result.getToken());
				e.putString("oauth_token_secret", result.getTokenSecret());
				e.putBoolean("isTwitterLogedIn", true);
				e.commit();
				
				// Shows the Twitter friends page once the tokens are stored.
				OnBoard.this.currentTag = TAG_INVITE_SPECIFIC;
				Fragment fragment = FindFriendsPeopleFragment.newInstance(OnBoard.this.categories.get(2), true);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
				if (OnBoard.this.currentFragment != null)
		            ft.hide(OnBoard.this.currentFragment);
		        ft.add(com.dorsaza.mivoro.R.id.simple_fragment, fragment);
		        ft.addToBackStack(null).commitAllowingStateLoss();
		        OnBoard.this.currentFragment = fragment;
        	} else {
        		// On failure, the dialog is dismissed and an error toast is shown.
        		OnBoard.this.stopProgressBar();
        		Toast.makeText(OnBoard.this, R.string.errorObtainTwitterInfo, Toast.LENGTH_LONG).show();
        	}
        }
      
	}


	/**
	 * Hides the action bar and moves to the find-more page, which sets currentTag so that back
	 * later exits to HomePage.
	 */
	@Override
	public void onContinueSelected() {
		
		getSupportActionBar().hide();
		
		currentTag = TAG_FIND_MORE;
		Fragment fragment = FindRandomPeopleFragment.newInstance(true);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
		if (currentFragment != null)
	        ft.hide(currentFragment);
		// A plain commit is used because this method runs from a user action, while the activity
		// state is not yet saved.
		ft.addToBackStack(null).add(com.dorsaza.mivoro.R.id.simple_fragment, fragment).commit();
		currentFragment = fragment;
	}
	
	/**
	 * Position 0 is Facebook, 1 is Twitter and 2 is the address book. The action bar is shown
	 * again in case onContinueSelected hid it.
	 */
	@Override
	public void OnSocialOptionSelected(int position) {
		getSupportActionBar().show();
		
		switch (position) {
		case 0:
			// The || short-circuits, so isLoggedIn and its preference write run only when the
			// stored flag is false. For example, flag false with an open session returns true and
			// stores true for the next time.
			if(mSharedPreferences.getBoolean("is_facebook_login", false) || isLoggedIn()) {

				currentTag = TAG_INVITE_SPECIFIC;
				Fragment fragment = FindFriendsPeopleFragment.newInstance(categories.get(1), true);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
				if (currentFragment != null)
		            ft.hide(currentFragment);
		        ft.add(com.dorsaza.mivoro.R.id.simple_fragment, fragment);
		        ft.addToBackStack(null).commitAllowingStateLoss();
		        currentFragment = fragment;
			} else {
				// Not logged in yet, so the button's status callback pushes the Facebook page
				// after login completes.
				this.setProgressBar(getString(R.string.progressFacebookConnect));
				bnFaceLogin.performClick();
			}
			
			
			
			break;
		case 1:
			// A stored Twitter login goes straight to the Twitter page. Otherwise the OAuth round
			// trip starts.
			if(mSharedPreferences.getBoolean("isTwitterLogedIn", false)) {
				currentTag = TAG_INVITE_SPECIFIC;
				Fragment fragment = FindFriendsPeopleFragment.newInstance(categories.get(2), true);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
				if (currentFragment != null)
		            ft.hide(currentFragment);
		        ft.add(com.dorsaza.mivoro.R.id.simple_fragment, fragment);
		        ft.addToBackStack(null).commitAllowingStateLoss();
		        currentFragment = fragment;
			} else {
				taskLoginTwitter = new TaskLoginTwitter();
				if(Utils.hasHoneycomb())
		        	taskLoginTwitter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        else
		        	taskLoginTwitter.execute();
			}
			
			break;
		// The address-book page needs no login, so it is always pushed directly.
		case 2:
			currentTag = TAG_INVITE_SPECIFIC;
			Fragment fragment = FindFriendsPeopleFragment.newInstance(categories.get(3), true);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
			if (currentFragment != null)
	            ft.hide(currentFragment);
	        ft.add(com.dorsaza.mivoro.R.id.simple_fragment, fragment);
	        ft.addToBackStack(null).commitAllowingStateLoss();
	        currentFragment = fragment;
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onPause() {
		
		// Dismisses any dialog before the activity leaves the foreground.
		stopProgressBar();
		
		super.onPause();
	    uiHelper.onPause();
	}
	
	/**
	 * Stores is_facebook_login to match the live session on every call, writing the flag as a side
	 * effect of the check.
	 */
	public boolean isLoggedIn() {

	    Session session = Session.getActiveSession();
	    if (session != null && session.isOpened()) {
	    	SharedPreferences.Editor e = mSharedPreferences.edit();
			e.putBoolean("is_facebook_login", true);
			e.commit();
	        return true;
	    } else {
	    	SharedPreferences.Editor e = mSharedPreferences.edit();
			e.putBoolean("is_facebook_login", false);
			e.commit();
	        return false;
	    }
	}
	
	/**
	 * Returns true when every element of subset is in superset, which includes the case of an
	 * empty subset.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
	    for (String string : subset) {
	        if (!superset.contains(string)) {
	            return false;
	        }
	    }
	    return true;
	}
	
	/**
	 * Renders a share image and posts it to Facebook. While publish permission is missing, it
	 * requests the permission and leaves isPostToFacebookActive set, so onSessionStateChange calls
	 * this method again when the session reopens. It opens a closed session first, otherwise it
	 * renders and uploads straight away.
	 */
	public void publishFacebookStory() {
		
		isPostToFacebookActive = true;
	    session = Session.getActiveSession();

	    List<String> permissions = session.getPermissions();
	    if (!isSubsetOf(PERMISSIONS, permissions)) {
            try {
                // An exception thrown by the permission request is discarded, and the pending flag
                // stays set.
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
            } catch (Exception e) {
            	
			}
	    } else {
	    	
	    	// Permission is now granted, so the flag is cleared to stop later session openings
	    	// from posting again.
	    	isPostToFacebookActive = false;
	    	
	    	if(!session.isOpened()) {
	    		// The true argument lets the SDK show its login screen if one is needed.
	    		Session.openActiveSession(this, true, new Session.StatusCallback() {

	    			// callback when session changes state
	    			@Override
	    			public void call(Session session, SessionState state, Exception exception) {
	    				if (session.isOpened()) {
	    					Request.newMeRequest(session, new Request.GraphUserCallback() {
	    						// callback after Graph API response with user
	    						// object
	    						@Override
	    						public void onCompleted(GraphUser user, Response response) {
	    							if(user!=null) {

	    								setProgressBar(getString(R.string.progressPostingFacebookPhoto));
	    								
	    								LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    								// The view is inflated with no parent and never attached,
	    								// so it must be measured and laid out by hand before it
	    								// can be drawn.
	    								instagramPicture = mInflater.inflate(R.layout.fragment_share_instagram_v2, null, false);
	    								
	    								TextView txtUsername = (TextView) instagramPicture.findViewById(R.id.txtBottom);
	    								imgUserProfile = (ImageView) instagramPicture.findViewById(R.id.imgUserPhoto);
	    								txtUsername.setTypeface(spanFont.getCurrentTypeface());
	    								
	    								// With no stored username, the text becomes a lone "@".
	    								txtUsername.setText("@"+mSharedPreferences.getString("username", ""));
	    								
	    								// Without a stored picture URL, the image is drawn at once
	    								// with the default image view. Otherwise drawing waits
	    								// until the photo has loaded.
	    								if(!mSharedPreferences.getString("pic_url", "").equals("")) {
	    									
	    									// The photo is cropped to a circle before it reaches
	    									// onBitmapLoaded. Assigning the target to the field
	    									// keeps it strongly reachable.
	    									Picasso.with(OnBoard.this).load(mSharedPreferences.getString("pic_url", "")).transform(new CircleTransformation()).into(profilePhotoTarget = new Target()
	    						           { 
	    		                              @Override
	    		                              public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) 
	    		                              { 
	    		                            	  imgUserProfile.setImageBitmap(bitmap);
	    		                            	  
	    		                            	  // The image is square, because both sides are 320dp
	    		                            	  // converted to pixels with the screen metrics.
	    		                            	  Bitmap clusterBitmap = Bitmap.createBitmap(Utils.dpToPx(320, metrics), Utils.dpToPx(320, metrics), Bitmap.Config.ARGB_8888);
	    		                            	  Canvas canvas = new Canvas(clusterBitmap);
	    		                            	  
	    		                            	  instagramPicture.setDrawingCacheEnabled(true);
	    										  // Measuring with EXACTLY to the canvas size forces
	    										  // the detached layout to fill the whole bitmap. The
	    										  // layout call then gives it bounds, so the drawing
	    										  // cache has content.
	    										  instagramPicture.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
	    										  instagramPicture.layout(0, 0, instagramPicture.getMeasuredWidth(), instagramPicture.getMeasuredHeight());
	    										  
	    										  canvas.drawBitmap(instagramPicture.getDrawingCache(), 0, 0, new Paint());
	    										  
	    										  try {
	    												FileOutputStream out = new FileOutputStream(pathName);
	    												// PNG is lossless, so the quality value 100 does not
	    												// change the output. The file is a side copy, and
	    												// the upload uses clusterBitmap directly.
	    												clusterBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	    												out.close();
	    											} catch (Exception e) {
	    												e.printStackTrace();
	    											}
	    										  
	    										  facebookPost(clusterBitmap);
	    		                              } 
	    		                              @Override
	    		                              public void onBitmapFailed(Drawable errorDrawable) { 
	    		                              	// If the photo fails to load, nothing is posted and
	    		                              	// an error toast is shown.
	    		                              	stopProgressBar();
	    		                              	Toast.makeText(OnBoard.this, R.string.errorUploadToFacebook, Toast.LENGTH_SHORT).show();
	    		                              } 

	    		                              @Override
	    		                              public void onPrepareLoad(Drawable placeHolderDrawable) { 
	    		                              } 
	    						           });
	    									
	    								} else {
	    									
	    									// Renders the same 320dp square, but without a profile
	    									// photo.
	    									Bitmap clusterBitmap = Bitmap.createBitmap(Utils.dpToPx(320, metrics), Utils.dpToPx(320, metrics), Bitmap.Config.ARGB_8888);
	    									Canvas canvas = new Canvas(clusterBitmap);
	    									
	    									instagramPicture.setDrawingCacheEnabled(true);
	    									instagramPicture.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
	    									instagramPicture.layout(0, 0, instagramPicture.getMeasuredWidth(), instagramPicture.getMeasuredHeight());
	    									
	    									canvas.drawBitmap(instagramPicture.getDrawingCache(), 0, 0, new Paint());
	    									
	    									try {
	    										FileOutputStream out = new FileOutputStream(pathName);
	    										clusterBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	    										out.close();
	    									} catch (Exception e) {
	    										e.printStackTrace();
	    									}
	    									
	    									facebookPost(clusterBitmap);
	    								}
	    								
	    								
	    							}
	    						}
	    					}).executeAsync();
	    				}
	    			}
	    		});
	    	} else if(session != null) {
	    		// The session is already open, so the image is rendered in the same way as the
	    		// branch above, without another me request.
	    		setProgressBar(getString(R.string.progressPostingFacebookPhoto));
				
				LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				instagramPicture = mInflater.inflate(R.layout.fragment_share_instagram_v2, null, false);
				
				TextView txtUsername = (TextView) instagramPicture.findViewById(R.id.txtBottom);
				imgUserProfile = (ImageView) instagramPicture.findViewById(R.id.imgUserPhoto);
				txtUsername.setTypeface(spanFont.getCurrentTypeface());
				
				txtUsername.setText("@"+mSharedPreferences.getString("username", ""));
				
				if(!mSharedPreferences.getString("pic_url", "").equals("")) {
					
					// This uses the same circle crop, strong target reference and rendering steps
					// as the open-session path above.
					Picasso.with(OnBoard.this).load(mSharedPreferences.getString("pic_url", "")).transform(new CircleTransformation()).into(profilePhotoTarget = new Target()
			           { 
			              @Override
			              public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) 
			              { 
			            	  imgUserProfile.setImageBitmap(bitmap);
			            	  
			            	  Bitmap clusterBitmap = Bitmap.createBitmap(Utils.dpToPx(320, metrics), Utils.dpToPx(320, metrics), Bitmap.Config.ARGB_8888);
			            	  Canvas canvas = new Canvas(clusterBitmap);
			            	  
			            	  instagramPicture.setDrawingCacheEnabled(true);
							  instagramPicture.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
							  instagramPicture.layout(0, 0, instagramPicture.getMeasuredWidth(), instagramPicture.getMeasuredHeight());
							  
							  canvas.drawBitmap(instagramPicture.getDrawingCache(), 0, 0, new Paint());
							  
							  try {
									FileOutputStream out = new FileOutputStream(pathName);
									clusterBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
									out.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							  
							  facebookPost(clusterBitmap);
			              } 
			              @Override
			              public void onBitmapFailed(Drawable errorDrawable) { 
			              	stopProgressBar();
			              	Toast.makeText(OnBoard.this, R.string.errorUploadToFacebook, Toast.LENGTH_SHORT).show();
			              } 

			              @Override
			              public void onPrepareLoad(Drawable placeHolderDrawable) { 
			              } 
			           });
					
				} else {
					
					Bitmap clusterBitmap = Bitmap.createBitmap(Utils.dpToPx(320, metrics), Utils.dpToPx(320, metrics), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(clusterBitmap);
					
					instagramPicture.setDrawingCacheEnabled(true);
					instagramPicture.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
					instagramPicture.layout(0, 0, instagramPicture.getMeasuredWidth(), instagramPicture.getMeasuredHeight());
					
					canvas.drawBitmap(instagramPicture.getDrawingCache(), 0, 0, new Paint());
					
					try {
						FileOutputStream out = new FileOutputStream(pathName);
						clusterBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					facebookPost(clusterBitmap);
				}
	    	}
	    }
	}

	/**
	 * Uploads the bitmap through the active session. Success counts only when the response has no
	 * error and its id property is a non-empty string.
	 */
	private void facebookPost(Bitmap clusterBitmap) {
		
		Request.Callback uploadPhotoRequestCallback = new Request.Callback() {
		    @Override
		    public void onCompleted(Response response) {
		    	
		    	// The dialog is dismissed first, so it closes even when the activity is finishing.
		    	stopProgressBar();

		    	// No toast is shown once the activity is finishing.
		    	if(OnBoard.this.isFinishing())
					return;
		    	
		    	if(response!=null && response.getError() == null) {
		    		
		    		Object graphResponse = response.getGraphObject().getProperty("id");
					if (graphResponse == null || !(graphResponse instanceof String) || TextUtils.isEmpty((String) graphResponse)) {
						Toast.makeText(OnBoard.this, R.string.errorUploadToFacebook, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(OnBoard.this, R.string.successUploadToFacebook, Toast.LENGTH_SHORT).show();
					}
		    	} else {
		    		Toast.makeText(OnBoard.this, R.string.errorUploadToFacebook, Toast.LENGTH_SHORT).show();
		    	}
		    }
		};

		Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), clusterBitmap, uploadPhotoRequestCallback);
		
		Bundle parameters = request.getParameters();
	     
	    request.setParameters(parameters);
	    request.executeAsync();
	    
	}

	/**
	 * Each call builds a new dialog, so a second call leaves the earlier dialog out of reach of
	 * stopProgressBar.
	 */
	public void setProgressBar(String text) {
		
		progressDialog = new ProgressDialog(OnBoard.this);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// This dismisses whichever dialog the field points to when the cancel happens.
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			}

		});
		progressDialog.setMessage(text);
		progressDialog.show();
		
	}
	
	/**
	 * Any exception from isShowing or dismiss is ignored, for example when the window has already
	 * gone.
	 */
	public void stopProgressBar() {

		try {
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception e) {
			
		}
			
	}
	
	/**
	 * Sends an analytics event with the screen that added the contacts and how many were added.
	 */
	@Override
	public void OnMixPanel_Contact_Added(String source, int numOfAdds) {
		JSONObject props = new JSONObject(); 
    	try {
			props.put("Screen Source", source);
			props.put("Number of Users Added", numOfAdds);
		} catch (Exception e) {}
		mixpanel.track(MixPanelConstants.PERFORM_ADDED_CONTACT, props);
	}

	/**
	 * Sends an analytics event with the screen that removed a contact.
	 */
	@Override
	public void OnMixPanel_Contact_Removed(String source) {
		JSONObject props = new JSONObject(); 
    	try {
			props.put("Screen Source", source);
		} catch (Exception e) {}
		mixpanel.track(MixPanelConstants.PERFORM_REMOVE_CONTACT, props);
	}

	/**
	 * Sends an analytics event with the post type, which arrives in the source parameter.
	 */
	@Override
	public void OnMixPanel_Invite(String source) {
		JSONObject props = new JSONObject(); 
    	try {
			props.put("Post Type", source);
		} catch (Exception e) {}
		mixpanel.track(MixPanelConstants.INVITE, props);
	}
}
