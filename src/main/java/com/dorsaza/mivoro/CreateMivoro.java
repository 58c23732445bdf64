/*
 * Drives song selection, theme creation, recipient choice and sending from one activity. Launch
 * extras can preset a recipient user, a reply id and a team flag, or request a deep link. A deep
 * link resolves a song through one of three background lookups, or through a search on the
 * suggestions screen, and the lookups end in onPickSongSelected. Fragment callbacks move the flow
 * forward, with currentFragment marking the screen to hide next. The PlayMusic binding plays
 * previews, calling back into onFinishedLoading once a stream is ready. The SendMivoro binding
 * receives the final share text, and the analytics callbacks send their events to Mixpanel, which
 * is flushed in onDestroy.
 */
package com.dorsaza.mivoro;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dorsaza.mivoro.adapters.SideMenuAdapter;
import com.dorsaza.mivoro.fragments.CreateMivoroFragment;
import com.dorsaza.mivoro.fragments.PickSongFragment;
import com.dorsaza.mivoro.fragments.SearchedSong;
import com.dorsaza.mivoro.fragments.SendMivoroFragment;
import com.dorsaza.mivoro.fragments.SendToFragment;
import com.dorsaza.mivoro.fragments.SongSuggestionsFragment;
import com.dorsaza.mivoro.objects.Person;
import com.dorsaza.mivoro.objects.SideItem;
import com.dorsaza.mivoro.services.PlayMusic;
import com.dorsaza.mivoro.services.SendMivoro;
import com.dorsaza.mivoro.utils.InformationUtils;
import com.dorsaza.mivoro.utils.Utils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mivoro.api.API_SoundCloud;
import com.mivoro.api.ITunes;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.Category;
import com.mivoro.api.models.Points;
import com.mivoro.api.models.Song;
import com.mivoro.api.models.Theme;
import com.mivoro.api.models.User;
import com.mivoro.api.models.itunes.SearchResponse;
import com.mivoro.api.models.itunes.SearchReturn;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Hosts the whole create flow: suggestions, then a picked or searched song, then the create
 * screen, the recipient list and the final send screen. Each step is added over the last one and
 * hides it, with a back stack entry, so Back returns to the hidden screen with its state intact.
 * The activity also holds the PlayMusic and SendMivoro service bindings that the fragments reach
 * through it.
 */
public class CreateMivoro extends ActionBarActivity 
	implements SongSuggestionsFragment.OnPickSongSelected, SongSuggestionsFragment.OnSearchRequest, PickSongFragment.OnPickSongSelected, PlayMusic.OnServiceLoading, CreateMivoroFragment.OnStartTheme, SendToFragment.OnSendMivoro
	, SearchedSong.OnSearchSongSelected, SendMivoroFragment.ISendMivoroVIAService, CreateMivoroFragment.IMixPanel_CreateMivoro, SendMivoroFragment.IMixPanel_SendMivoro, SongSuggestionsFragment.IMiXPanel_SongSuggestion {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private MixpanelAPI mixpanel;
	/**
	 * Passed unchanged to every SendMivoroFragment and stays 0 when the launch had no extras.
	 */
	private long replyMivoroId;
	/**
	 * When non-null it is passed to SendToFragment as an extra constructor argument. It stays null
	 * when there are no extras or when the launch is a deep link.
	 */
	private User user;
	/**
	 * The three lookup tasks are kept in fields so that onDestroy can cancel any of them that is
	 * still running.
	 */
	private TaskLookupSoundcloud taskLookupSoundcloud;
	private TaskLookupSoundcloudSearch taskLookupSoundcloudSearch;
	private TaskLookupiTunes taskLookupiTunes;

	/**
	 * Each screen is added under one of these tags and found again with findFragmentByTag. Both
	 * the pick path and the search path add the create screen under TAG_CREATE_SONG.
	 */
	private final String TAG_SONG_SUGGESTION = "SongSuggestionTag";
	private final String TAG_PICK_SONG = "PickSongTag";
	private final String TAG_SEARCH_SONG = "SearchTag";
	private final String TAG_CREATE_SONG = "CreateTag";
	private final String TAG_SEND_TO = "SendToTag";
	private final String TAG_FINISH_TAG = "FinishTag";
	
	/**
	 * Holds the fragment added last. The send-to and send steps hide it before adding their own
	 * screen, and setCurrentNavItem resets it to null.
	 */
	private Fragment currentFragment;
	private ProgressDialog progressDialog;
	/**
	 * Reported as the suggestion category when a mivoro is sent. It becomes the picked category's
	 * name, "Search" after a search, or "Deep Link" for a deep-link launch.
	 */
	private String categoryName = "Search";
	/**
	 * Request code for FindFriends, started from the send-to screen. Its result refreshes
	 * SendToFragment's list whatever the result code is.
	 */
	private final int ADD_FRIENDS_THROUGH_SEND_TO = 2000;
	
	/**
	 * Both services stay null until their connections report in, so any use before then must allow
	 * for null.
	 */
	private PlayMusic mService = null;
	private SendMivoro mServiceSendMivoro = null;
	private boolean isServiceBound;
	private boolean isServiceBoundSendMivoro;
	/**
	 * Set when a preview is requested from the pick list. onFinishedLoading then starts playback
	 * once the service has loaded the stream, and pausing or stopping clears it.
	 */
	private boolean isAboutToPlayForPickSong = false;
	/**
	 * Read from the launch extras and added to the send and share analytics events.
	 */
	private boolean isTeamMivoro = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InformationUtils.activateBugsense(this);
        if (MivoroAPI._DEBUG) 
        {
            mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_DEBUG_TOKEN");
        }
        else
        {
        	mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        }
                
        progressDialog = new ProgressDialog(this);
        
        // These defaults hold when the intent has no extras, so no deep-link lookup runs.
        boolean deep_link = false;
        String deep_link_param_tag = "";
        String deep_link_param_value = "";
        
        Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			user = new User();
			user.username = extras.getString("username");
			user.user_id = extras.getString("user_id");
			// Bundle.getLong returns 0 when the extra is absent, so 0 here means the mivoro is not
			// a reply.
			replyMivoroId = extras.getLong("reply_to_mivoro");
			isTeamMivoro = extras.getBoolean("isTeamMivoro");
			deep_link = extras.getBoolean("deep_link");
			deep_link_param_tag = extras.getString("deep_link_param_tag");
			deep_link_param_value = extras.getString("deep_link_param_value");
			// A deep link drops the preset user, so SendToFragment is later built with the
			// constructors that take no user.
			if (deep_link)
				user = null;
		}
		
        setContentView(R.layout.activity_drawer_layout);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        
        ArrayList<SideItem> navList = new ArrayList<SideItem>();
        // The order of this list fixes the positions that setCurrentNavItem switches on: 0 opens
        // HomePage, 1 is this screen and 2 opens FindFriends.
        navList.add(new SideItem(getString(R.string.txtSideItem1), R.drawable.icon_inbox_purple, R.drawable.icon_inbox_white));
        navList.add(new SideItem(getString(R.string.txtSideItem5), R.drawable.icon_create_mivoro_medium_inactive, R.drawable.icon_create_mivoro_medium_active));
        navList.add(new SideItem(getString(R.string.txtSideItem3), R.drawable.icon_add_contacts_purple, R.drawable.icon_add_contacts_white));

        SideMenuAdapter navAdapter = new SideMenuAdapter(this, mDrawerList, R.layout.item_sideitem, navList);
        mDrawerList.setAdapter(navAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				setCurrentNavItem(position);
			}
			
		});
        
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.blank, R.string.blank);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        if (Utils.hasHoneycomb())
        	getSupportActionBar().setIcon(android.R.color.transparent);
        else
        	getSupportActionBar().setIcon(com.dorsaza.mivoro.R.drawable.ic_launcher);

        // Marks position 1, this screen's own entry, as the checked drawer item.
        mDrawerList.setItemChecked(1, true);
                
    	// The suggestions screen goes in with replace and no back stack entry, so Back from it
    	// leaves the activity.
    	currentFragment = new SongSuggestionsFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.simple_fragment,currentFragment,TAG_SONG_SUGGESTION).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        
        // The progress dialog shown here is dismissed by stopProgressBar at the end of each lookup
        // task, on success and on failure alike.
        if (deep_link) {
        	categoryName = "Deep Link";
        	setProgressBar(getString(R.string.progressDeepLinkGetSong));
        	// The tag picks the lookup: an iTunes track id, a SoundCloud track id, or shared text.
        	// Any other tag treats the value as a SoundCloud search and uses its first result.
        	if (deep_link_param_tag.equals("itunes_track_id"))
        	{
        		taskLookupiTunes = new TaskLookupiTunes();
        		// From Honeycomb on, plain execute runs AsyncTasks one at a time on a shared
        		// serial executor. The thread pool lets the lookup run without waiting behind
        		// other tasks.
        		if (Utils.hasHoneycomb())
					taskLookupiTunes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { deep_link_param_value });
				else
					taskLookupiTunes.execute(new String[] { deep_link_param_value });
        	} 
        	else if (deep_link_param_tag.equals("soundcloud_track_id"))
        	{
        		taskLookupSoundcloud = new TaskLookupSoundcloud();
        		if (Utils.hasHoneycomb())
					taskLookupSoundcloud.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { deep_link_param_value });
				else
					taskLookupSoundcloud.execute(new String[] { deep_link_param_value });
        	}
        	else if (deep_link_param_tag.equals("sharing_from_other"))
        	{
        		// The suggestions transaction was only committed, so it is executed now to attach
        		// the fragment before performSearch is called on it.
        		getSupportFragmentManager().executePendingTransactions();
        		((SongSuggestionsFragment)currentFragment).performSearch(deep_link_param_value);
        	}
        	else
        	{
        		taskLookupSoundcloudSearch = new TaskLookupSoundcloudSearch();
        		if (Utils.hasHoneycomb())
        			taskLookupSoundcloudSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { deep_link_param_value });
        		else
        			taskLookupSoundcloudSearch.execute(new String[] { deep_link_param_value });
        	}
        }
		// Both bindings pass flag 0, so binding does not create either service, and the connection
		// callbacks fire only once the service is running. They bind through the application
		// context, which is also the context that onDestroy unbinds through.
		bindSendService();
		bindService();
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
	    // The drawer toggle takes the home button press and opens or closes the drawer; other
	    // items fall through to the default handling.
	    if (mDrawerToggle.onOptionsItemSelected(item)) {
	      return true;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
    
	@Override
		protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
		// Brings the drawer indicator into line with the drawer's open state after the activity
		// has been restored.
		mDrawerToggle.syncState();
	}
    
    /**
     * Any position other than 0 or 2, including this screen's own entry, only closes the drawer.
     * Before ICS, the check is moved back to item 1, so the drawer shows this screen while the
     * other activity opens.
     */
    public void setCurrentNavItem(int position)
	{
		currentFragment = null;
		switch (position)
		{
			case(0):
				if (!Utils.hasICS())
				{
					mDrawerList.setItemChecked(position, false);
					mDrawerList.setItemChecked(1, true);
				}
				Intent intentHome = new Intent(this, HomePage.class);
				startActivity(intentHome);
				break;
			case(2):
				if (!Utils.hasICS())
				{
					mDrawerList.setItemChecked(position, false);
					mDrawerList.setItemChecked(1, true);
				}
				Intent intentFindFriends = new Intent(this, FindFriends.class);
				intentFindFriends.putExtra("shouldHaveSideMenu", true);
				startActivity(intentFindFriends);
				break;
		}
		mDrawerLayout.closeDrawer(mDrawerList);
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 1000 is the RecordVideoV2 result started by onVideoThemeStarted. Its
		// "srcFile" is passed to the create screen.
		if (resultCode == RESULT_OK && requestCode == 1000 && data != null)
		{
			CreateMivoroFragment oldFragment = (CreateMivoroFragment) getSupportFragmentManager().findFragmentByTag(TAG_CREATE_SONG);
			String source = data.getStringExtra("srcFile");
			oldFragment.onShowVideoTheme(source);
		}
		
		// Request code 1001 is the DrawOnPhoto result. It carries the file and the drawn points
		// back to the create screen.
		if (resultCode == RESULT_OK && requestCode == 1001 && data != null)
		{
			CreateMivoroFragment oldFragment = (CreateMivoroFragment) getSupportFragmentManager().findFragmentByTag(TAG_CREATE_SONG);
			ArrayList<Points> points = data.getParcelableArrayListExtra("points");
			oldFragment.onDrawPhotoTheme(data.getStringExtra("srcFile"),points);
		}
		
		// Runs for any result code, so the list is refreshed even when FindFriends was cancelled.
		if (requestCode == ADD_FRIENDS_THROUGH_SEND_TO)
		{
			SendToFragment oldFragment = (SendToFragment)getSupportFragmentManager().findFragmentByTag(TAG_SEND_TO);
			if (oldFragment != null)
				oldFragment.refreshFindList();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		// cancel(true) makes a running task skip onPostExecute, so no fragment is added and no
		// toast is shown for an activity that is being destroyed.
		if (taskLookupiTunes != null && taskLookupiTunes.getStatus() == AsyncTask.Status.RUNNING)
			taskLookupiTunes.cancel(true);
		
		if (taskLookupSoundcloud != null && taskLookupSoundcloud.getStatus() == AsyncTask.Status.RUNNING)
			taskLookupSoundcloud.cancel(true);
		
		if (taskLookupSoundcloudSearch != null && taskLookupSoundcloudSearch.getStatus() == AsyncTask.Status.RUNNING)
			taskLookupSoundcloudSearch.cancel(true);

		// Sends any analytics events still queued before the activity goes away.
		mixpanel.flush();
		try
		{
			// unbindService throws when the connection was never bound, so each unbind is wrapped
			// on its own and one failure does not skip the other.
			getApplicationContext().unbindService(mServiceConn);
		}catch (Exception e){}
		
		try
		{
			getApplicationContext().unbindService(mServiceConnSendMivoro);
		}catch (Exception e){}
		
		super.onDestroy();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
        // These calls pair with the deactivate calls in onStop, so each start of the activity is
        // matched by a stop.
        InformationUtils.activateFlurry(this);
        InformationUtils.activateUrbanAirship(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		InformationUtils.deactivateFlurry(this);
		InformationUtils.deactivateUrbanAirship(this);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		InformationUtils.activateFacebookLogging(this);
	}

	@Override
	public void onSongCategorySelected(Category category) 
	{
		// The chosen category name is kept for the send event. The suggestions screen is hidden
		// rather than removed, so Back shows it again with its state intact.
		categoryName = category.name;
		System.gc();
		SongSuggestionsFragment oldFragment = (SongSuggestionsFragment)getSupportFragmentManager().findFragmentByTag(TAG_SONG_SUGGESTION);
		Fragment fragment = PickSongFragment.newInstance(category);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
		if (oldFragment != null)
			ft.hide(oldFragment);
		// commitAllowingStateLoss lets the transaction go through even after the activity's state
		// has been saved, where plain commit would throw, at the cost of losing it on restore.
		ft.add(R.id.simple_fragment, fragment,TAG_PICK_SONG).addToBackStack(null).commitAllowingStateLoss();
		currentFragment = fragment;
	}
	
	@Override
	public void onSearchRequest(ArrayList<SearchReturn> objects) 
	{
		categoryName = "Search";
		System.gc();
		try
		{
			SongSuggestionsFragment oldFragment = (SongSuggestionsFragment)getSupportFragmentManager().findFragmentByTag(TAG_SONG_SUGGESTION);
			// Any exception while building or adding the results screen is caught and reported
			// with a toast instead.
			Fragment fragment = new SearchedSong(objects);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
			if (oldFragment != null)
				ft.hide(oldFragment);
			ft.add(R.id.simple_fragment,fragment,TAG_SEARCH_SONG).addToBackStack(null).commitAllowingStateLoss();
			currentFragment = fragment;	
		}catch (Exception e)
		{
			Toast.makeText(this, R.string.errorCantBuy, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onPickSongSelected(Song song) 
	{
		// Stops any preview and clears the pick screen's play state before leaving the list. This
		// is also the entry point used by all three deep-link lookups.
		onPickSongSelectedForPause();
		
		System.gc();
		// While creating, the drawer is locked closed and the action bar is hidden. The three
		// onFinishedCreating callbacks show the action bar again.
		if (mDrawerLayout != null)
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		PickSongFragment oldFragment = (PickSongFragment)getSupportFragmentManager().findFragmentByTag(TAG_PICK_SONG);
		SongSuggestionsFragment oldSongSuggestion = (SongSuggestionsFragment)getSupportFragmentManager().findFragmentByTag(TAG_SONG_SUGGESTION);
		getSupportActionBar().hide();
		
		Fragment fragment = com.dorsaza.mivoro.fragments.CreateMivoroFragment.newInstance(song);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
		ft.add(R.id.simple_fragment,fragment,TAG_CREATE_SONG).addToBackStack(null);
		// Both earlier screens are hidden because this step can be reached from the pick list, or
		// straight from suggestions through a deep link.
		if (oldFragment != null)
			ft.hide(oldFragment);
		if (oldSongSuggestion != null)
			ft.hide(oldSongSuggestion);
		ft.commit();
		currentFragment = fragment;	
	}
	
	@Override
	public void onVideoThemeStarted() 
	{
		// The result comes back through onActivityResult under request code 1000.
		startActivityForResult(new Intent(this, RecordVideoV2.class),1000);
	}
	
	@Override
	public void onPhotoThemeStarted(String filename) 
	{
		Intent intent = new Intent(this, DrawOnPhoto.class);
		intent.putExtra("fileName", filename);
		// The result comes back under request code 1001 with the drawn points. The Pre4 variant
		// starts the same activity with "isPre4" set.
		startActivityForResult(intent, 1001);
	}
	
	@Override
	public void onPhotoThemeStartedPre4(String filename) {
		Intent intent = new Intent(this, DrawOnPhoto.class);
		intent.putExtra("isPre4", true);
		intent.putExtra("fileName", filename);
		startActivityForResult(intent, 1001);
	}
	
	@Override
	public void onSearchSongSelected(Song song) 
	{
		System.gc();
		SearchedSong oldFragment = (SearchedSong)getSupportFragmentManager().findFragmentByTag(TAG_SEARCH_SONG);
		getSupportActionBar().hide();
		if (mDrawerLayout != null)
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		// The search path builds the same create screen under TAG_CREATE_SONG, so later steps find
		// it no matter which path led here.
		Fragment fragment = com.dorsaza.mivoro.fragments.CreateMivoroFragment.newInstance(song);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
		if (oldFragment != null)
			ft.hide(oldFragment);
		ft.add(R.id.simple_fragment, fragment, TAG_CREATE_SONG).addToBackStack(null).commit();
		currentFragment = fragment;	
	}
	
	@Override
	public void onFinishedCreatingWithTheme(Song song, Theme theme) 
	{
		System.gc();
		try
		{
			// Pauses the service when the create screen reports that it is playing. The catch also
			// covers a service that has not connected yet.
			CreateMivoroFragment openFragment = (CreateMivoroFragment)getSupportFragmentManager().findFragmentByTag(TAG_CREATE_SONG);
			if (openFragment != null && openFragment.isPlaying())
				mService.pauseMusic();
		}catch (Exception e){}
		getSupportActionBar().show();
		SendToFragment fragment;
		// The SendToFragment constructor is chosen by whether a preset user came with the launch.
		// The video and photo variants below make the same choice with their extra arguments.
		if (user == null)
			fragment = new SendToFragment(song, theme);
		else
			fragment = new SendToFragment(song, theme, user);
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
		if (currentFragment != null)
			ft.hide(currentFragment);
		ft.add(R.id.simple_fragment, fragment, TAG_SEND_TO).addToBackStack(null).commit();
		currentFragment = fragment;	
		
	}
	
	@Override
	public void onFinishedCreatingWithVideo(Song song, Theme theme,
			String pathName) 
	{
		System.gc();
		// Logs the completed video theme before moving to the recipient screen. The photo variant
		// below logs its own completion event the same way.
		OnMixPanel_VideoThemeCompleted();
		try
		{
			CreateMivoroFragment openFragment = (CreateMivoroFragment)getSupportFragmentManager().findFragmentByTag(TAG_CREATE_SONG);
			if (openFragment != null && openFragment.isPlaying())
				mService.pauseMusic();
		}catch (Exception e){}
		getSupportActionBar().show();
		SendToFragment fragment;
		if (user == null)
			fragment = new SendToFragment(song, theme, pathName);
		else
			fragment = new SendToFragment(song, theme, pathName, user);
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
		if (currentFragment != null)
			ft.hide(currentFragment);
		ft.add(R.id.simple_fragment, fragment, TAG_SEND_TO).addToBackStack(null).commit();
		currentFragment = fragment;	
	}
	
	@Override
	public void onFinishedCreatingWithPhoto(Song song, Theme theme,
			String pathName, ArrayList<Points> points) 
	{
		System.gc();
		OnMixPanel_PhotoThemeCompleted();
		try
		{
			CreateMivoroFragment openFragment = (CreateMivoroFragment)getSupportFragmentManager().findFragmentByTag(TAG_CREATE_SONG);
			if (openFragment != null && openFragment.isPlaying())
				mService.pauseMusic();
		}catch (Exception e){}
		
		getSupportActionBar().show();
		SendToFragment fragment;
		if (user == null)
			fragment = new SendToFragment(song, theme, pathName, points);
		else
			fragment = new SendToFragment(song, theme, pathName, points, user);
		
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
		if (currentFragment != null)
			ft.hide(currentFragment);
		ft.add(R.id.simple_fragment, fragment, TAG_SEND_TO).addToBackStack(null).commit();
		currentFragment = fragment;			
	}
	
	@Override
	public void onSendMivoroWithTheme(Song song,
			ArrayList<com.dorsaza.mivoro.objects.Person> listOfSelectedPeople, Theme theme)
	{
		System.gc();
		getSupportActionBar().hide();
		// The reply id from the launch is passed along with the recipients and theme; 0 means the
		// mivoro is not a reply.
		Fragment fragment = new SendMivoroFragment(song, listOfSelectedPeople,theme, replyMivoroId);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
		if (currentFragment != null)
			ft.hide(currentFragment);
		ft.add(R.id.simple_fragment, fragment, TAG_FINISH_TAG).addToBackStack(null).commit();
		currentFragment = fragment;		
	}
	
	@Override
	public void onSendMivoroWithVideo(Song song,
			ArrayList<com.dorsaza.mivoro.objects.Person> listOfSelectedPeople,
			Theme theme, String path)
	{
		System.gc();
		getSupportActionBar().hide();
		Fragment fragment = new SendMivoroFragment(song, listOfSelectedPeople,theme, path, replyMivoroId);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (currentFragment != null)
			ft.hide(currentFragment);
		ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down).add(R.id.simple_fragment, fragment, TAG_FINISH_TAG).addToBackStack(null).commit();
		currentFragment = fragment;	
	}
	
	@Override
	public void onSendMivoroWithPhoto(Song song,
			ArrayList<com.dorsaza.mivoro.objects.Person> listOfSelectedPeople,
			Theme theme, String path, ArrayList<Points> listOfPoints) 
	{
		System.gc();
		getSupportActionBar().hide();
		Fragment fragment = new SendMivoroFragment(song, listOfSelectedPeople,theme, path, listOfPoints, replyMivoroId);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
		if (currentFragment != null)
			ft.hide(currentFragment);
		ft.add(R.id.simple_fragment, fragment, TAG_FINISH_TAG).addToBackStack(null).commit();
		currentFragment = fragment;	
	}
	
	/**
	 * Opens FindFriends without the side menu. Its result triggers the send-to refresh in
	 * onActivityResult.
	 */
	public void onFindFriends()
	{
		Intent intent = new Intent(this, FindFriends.class);
		intent.putExtra("shouldHaveSideMenu", false);
		startActivityForResult(intent, ADD_FRIENDS_THROUGH_SEND_TO);
	}

	@Override
	public void onFinishedLoading() 
	{
		// Called by PlayMusic after a stream has loaded, because onServiceConnected registers this
		// activity as its loading interface. It enables play on the create screen and resumes
		// playback if that screen says it is playing. It then starts the pick-list preview if one
		// was requested.
		CreateMivoroFragment openFragment = (CreateMivoroFragment)getSupportFragmentManager().findFragmentByTag(TAG_CREATE_SONG);
		if (openFragment != null)
		{
			openFragment.activatePlay();
			if (openFragment.isPlaying())
				mService.playMusic();
		}
		
		if (isAboutToPlayForPickSong)
			mService.playMusic();
	}
	
	@Override
	public void onFinishedPlaying() 
	{
	}
	
	@Override
	public void onSongCrashed() 
	{
	}
	
	/**
	 * Returns null until the PlayMusic connection has been made.
	 */
	public PlayMusic servicePlayMusic() 
	{
		return mService;
	}
	
	public void bindService() 
	{
	    Intent intent = new Intent(this,PlayMusic.class);            
	    getApplicationContext().bindService	(intent, mServiceConn, 0);
	}
	
	public void bindSendService()
	{
		Intent intent = new Intent(this,SendMivoro.class);            
	    getApplicationContext().bindService	(intent, mServiceConnSendMivoro, 0);
	}

	private ServiceConnection mServiceConn = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className,IBinder binder) 
		{
			isServiceBound = true;
			// The binder is cast to PlayMusic's own binder type to reach the service instance.
			mService = ((PlayMusic.MyBinder) binder).getService();
			// Registers this activity as the service's loading interface, which is what makes
			// onFinishedLoading run.
			mService.setLoadingInterface(CreateMivoro.this);
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			isServiceBound = false;
		}
	};

	public boolean isServiceBound() 
	{
		return this.isServiceBound;
	}
	
	public DrawerLayout getDrawerLayout()
	{
		return this.mDrawerLayout;
	}
	
	public void setProgressBar(String text)
	{
		// The single dialog is reused. Because it is not cancelable, Back does not dismiss it, and
		// it stays up until stopProgressBar is called.
		progressDialog.setCancelable(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {
				    if (progressDialog.isShowing())
				    	progressDialog.dismiss();
					}
				});
		progressDialog.setMessage(text);
		progressDialog.show();
	}
	
	public void stopProgressBar()
	{
		try
		{
			// Dismissing can throw when the window is already gone, for example when a lookup
			// finishes late, so any exception is ignored.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}catch (Exception e){}
	}
	
	@Override
	public void onPickSongSelectedForPlay(Song song) 
	{
		// The flag is set before changeSong, so the onFinishedLoading callback knows to start
		// playback. A source that is neither SoundCloud nor iTunes changes no stream, but the pick
		// screen still shows the song as playing.
		this.isAboutToPlayForPickSong = true;
		if (servicePlayMusic() != null)
		{
			if (song.mivoro_media_source_id == API_SoundCloud.MEDIA_SOURCE_SOUNDCLOUD)
			{
				// SoundCloud stream URLs get the client id appended as a query parameter. iTunes
				// previews are played from their URL as given.
				servicePlayMusic().changeSong(song.soundcloud_stream_url + "?client_id=" + "YOUR_SOUNDCLOUD_CLIENT_ID");
			}else if (song.mivoro_media_source_id == ITunes.MEDIA_SOURCE_ITUNES)
			{
				servicePlayMusic().changeSong(song.itunes_preview_url);
			}
			
			PickSongFragment openFragment = (PickSongFragment)getSupportFragmentManager().findFragmentByTag(TAG_PICK_SONG);
			if (openFragment != null)
				openFragment.activatePlay(song);
		}
		else 
			Toast.makeText(this, R.string.errorUnableToPlaySong, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onPickSongSelectedForPause() 
	{
		// Clears the pending preview, pauses the service, and resets the pick screen's play
		// control if that screen exists.
		this.isAboutToPlayForPickSong = false;
		this.stopMusic();
		PickSongFragment openFragment = (PickSongFragment)getSupportFragmentManager().findFragmentByTag(TAG_PICK_SONG);
		if (openFragment != null)
			openFragment.deactivatePlay();
	}
	
	public void stopMusic()
	{
		try
		{
			this.isAboutToPlayForPickSong = false;
			// The catch covers a service that is still null because it has not connected.
			servicePlayMusic().pauseMusic();
		}catch (Exception e){}
	}
	
	class TaskLookupSoundcloud extends AsyncTask<String, Void, com.mivoro.api.models.soundcloud.Song>
	{
		@Override
		protected com.mivoro.api.models.soundcloud.Song doInBackground(String...params) 
		{
			// Fetches one SoundCloud track by the deep-link id on the background thread.
			return API_SoundCloud.getSoundCloudTrack(params[0], "YOUR_SOUNDCLOUD_CLIENT_ID");
		}
		
		@Override
		protected void onPostExecute(com.mivoro.api.models.soundcloud.Song result)
		{
			super.onPostExecute(result);
			
			if (result != null)
			{		    
				// Artist and album are set to empty strings because the lookup result does not
				// fill them.
				Song selectedSong = new Song();
				selectedSong.artist = "";
				selectedSong.album = "";
				selectedSong.media_source_media_id = String.valueOf(result.id);
				// The stream URL is stored only for streamable tracks, and it goes in the
				// itunes_preview_url field.
				if (result.streamable)
					selectedSong.itunes_preview_url = result.stream_url;
				// From Honeycomb on, "100x100" in the artwork URL is replaced by "600x600", so
				// "a-100x100.jpg" becomes "a-600x600.jpg". Older versions keep the URL unchanged.
				if (result.artwork_url != null)
					if (Utils.hasHoneycomb())
						selectedSong.photo_url = result.artwork_url.replace("100x100", "600x600");
					else
						selectedSong.photo_url = result.artwork_url;
				selectedSong.title = result.title;
				selectedSong.itunes_track_url = result.permalink_url;
				selectedSong.mivoro_media_source_id = API_SoundCloud.MEDIA_SOURCE_SOUNDCLOUD;
				
				onPickSongSelected(selectedSong);
			} 
			else
				Toast.makeText(CreateMivoro.this, "Could not locate your selected Song.", Toast.LENGTH_SHORT).show();
			
			// Runs on both branches, so the dialog opened in onCreate is always dismissed.
			stopProgressBar();
		}
	}
	
	class TaskLookupiTunes extends AsyncTask<String, Void, SearchResponse>
	{
		@Override
		protected SearchResponse doInBackground(String...params) 
		{
			return ITunes.getSong(params[0]);
		}
		
		@Override
		protected void onPostExecute(SearchResponse result)
		{
			super.onPostExecute(result);
			
			// Goes on only when the response reports at least one result and the list is
			// non-empty. Only the first entry is used.
			if (result != null && result.resultCount > 0 && result.results != null && result.results.size() > 0) 
			{	
				Song selectedSong = new Song();
				SearchReturn track = result.results.get(0);
				// Fields that are null in the response are skipped, so the Song keeps its default
				// values for them.
				if (track.collectionName != null)
					selectedSong.album = track.collectionName;
				if (track.artistName != null)
					selectedSong.artist = track.artistName;
				if (track.previewUrl != null)
					selectedSong.itunes_preview_url = track.previewUrl;
				selectedSong.media_source_media_id = Long.toString(track.trackId);
				if (track.artworkUrl100 != null)
					if (Utils.hasHoneycomb())
						selectedSong.photo_url = track.artworkUrl100.replace("100x100", "600x600");
					else
						selectedSong.photo_url = track.artworkUrl100;
				
				// The result's source id is narrowed to int. This decides which URL
				// onPickSongSelectedForPlay plays for this song.
				selectedSong.mivoro_media_source_id = (int)track.mivoro_media_source;
				selectedSong.title = track.trackName;
				if (track.trackViewUrl != null)
					selectedSong.itunes_track_url = track.trackViewUrl;
				
				onPickSongSelected(selectedSong);
			} 
			else
				Toast.makeText(CreateMivoro.this, R.string.errorCantBuy, Toast.LENGTH_SHORT).show();

			stopProgressBar();
		}
	}
	
	class TaskLookupSoundcloudSearch extends AsyncTask<String, Void, SearchResponse>
	{
		@Override
		protected SearchResponse doInBackground(String...params) 
		{
			// Searches SoundCloud with the deep-link value and builds the song from the first
			// entry of the response.
			return API_SoundCloud.searchSoundCloud(params[0], "YOUR_SOUNDCLOUD_CLIENT_ID", 1);
		}
		
		@Override
		protected void onPostExecute(SearchResponse result)
		{
			super.onPostExecute(result);
			
			// Only resultCount is checked before the first entry is read. The fields are then
			// copied in the same way as in the iTunes lookup.
			if (result != null && result.resultCount > 0)
			{	
				Song selectedSong = new Song();
				if (result.results.get(0).collectionName != null)
					selectedSong.album = result.results.get(0).collectionName;
				if (result.results.get(0).artistName != null)
					selectedSong.artist = result.results.get(0).artistName;
				if (result.results.get(0).previewUrl != null)
					selectedSong.itunes_preview_url = result.results.get(0).previewUrl;
				selectedSong.media_source_media_id = Long.toString(result.results.get(0).trackId);
				if (result.results.get(0).artworkUrl100 != null)
					if (Utils.hasHoneycomb())
						selectedSong.photo_url = result.results.get(0).artworkUrl100.replace("100x100", "600x600");
					else
						selectedSong.photo_url = result.results.get(0).artworkUrl100;
				
				selectedSong.mivoro_media_source_id = (int)result.results.get(0).mivoro_media_source;
				selectedSong.title = result.results.get(0).trackName;
				if (result.results.get(0).trackViewUrl != null)
					selectedSong.itunes_track_url = result.results.get(0).trackViewUrl;
				
				onPickSongSelected(selectedSong);
			} 
			else
				Toast.makeText(CreateMivoro.this, R.string.errorCantBuy, Toast.LENGTH_SHORT).show();
			
			stopProgressBar();
		}
	}
	
	private ServiceConnection mServiceConnSendMivoro = new ServiceConnection() 
	{
		// Stores the SendMivoro instance and sets the flag that onSendMivoroViaService checks
		// before handing over text.
		public void onServiceConnected(ComponentName className,IBinder binder) 
		{
			isServiceBoundSendMivoro = true;
			mServiceSendMivoro = ((SendMivoro.MyBinder) binder).getService();
		}
		
		public void onServiceDisconnected(ComponentName className) 
		{
			isServiceBoundSendMivoro = false;
		}
	};

	@Override
	public void onSendMivoroViaService(ArrayList<Person> people, Song song, Theme theme, String path, String msg, String user_token, int domain, long replyMivoroId, boolean isShared)
	{
	}

	@Override
	public void onSendMivoroViaService(String text) 
	{
		// Nothing happens until SendMivoro has connected. Once the text is handed over, the
		// activity finishes and the service continues the share on its own.
		if (isServiceBoundSendMivoro)
		{
			mServiceSendMivoro.shareMivoro(text);
			finish();
		}
	}
	
	@Override
	public void OnMixPanel_Badge(String type, String source, Song song) {
		JSONObject props = new JSONObject();
		try {
			// JSONObject.put can throw. If it does, the properties added so far are kept and the
			// event is still tracked with them; the other analytics methods work the same way.
			props.put("Source", type);
			props.put("Screen Source", source);
			props.put("Song Artist", song.artist);
			props.put("Song Title", song.title);
		} catch (Exception e) {
		}
		mixpanel.track(MixPanelConstants.PERFORM_BADGE_CLICK, props);		
	}

	@Override
	public void onMixPanel_Send(long mivoroID, Song song, String type) {
		JSONObject props = new JSONObject();
		try {
			props.put("Mivoro ID", mivoroID);
			props.put("Song Artist", song.artist);
			props.put("Song Title", song.title);
			props.put("Type", type);
			// isTeamMivoro comes from the launch extra and stays false when there are no extras.
			props.put("Is Team Mivoro", isTeamMivoro);
		} catch (Exception e) {
		}
		mixpanel.track(MixPanelConstants.COMMENT, props);
	}

	@Override
	public void onMixPanel_Share(Song song, String type) {
		JSONObject props = new JSONObject();
		try {
			props.put("Song Artist", song.artist);
			props.put("Song Title", song.title);
			props.put("Type", type);
			props.put("Is Team Mivoro", isTeamMivoro);
		} catch (Exception e) {
		}
		mixpanel.track(MixPanelConstants.PERFORM_MIVORO_SHARE, props);
	}

	@Override
	public void OnMixPanel_VideoThemeStart() {
		JSONObject props = new JSONObject();
		mixpanel.track(MixPanelConstants.VIDEO_START, props);
	}

	@Override
	public void OnMixPanel_PhotoThemeStart() {
		JSONObject props = new JSONObject();
		mixpanel.track(MixPanelConstants.PICTURE_START, props);
	}

	public void OnMixPanel_VideoThemeCompleted() {
		JSONObject props = new JSONObject();
		mixpanel.track(MixPanelConstants.VIDEO_COMPLETED, props);
	}

	public void OnMixPanel_PhotoThemeCompleted() {
		JSONObject props = new JSONObject();
		mixpanel.track(MixPanelConstants.PICTURE_COMPLETED, props);
	}

	@Override
	public void onMixPanel_MivoroSend(Song song, boolean isReply, int numberOfRecipiants, Theme theme, long replyMivoroID, String mivoroID, boolean crosspost, boolean hasMessage) {
		JSONObject props = new JSONObject();
		try {
			// The category saved at selection time is sent along, so "Search" or "Deep Link" shows
			// up when no category was picked.
			props.put("Song Suggestion Category", categoryName);
			props.put("Song Artist", song.artist);
			props.put("Song Title", song.title);
			props.put("Theme Name", theme.name);
			props.put("Number of Recipients", numberOfRecipiants);
			props.put("Crosspost", "Android");
			props.put("Message", hasMessage);
			props.put("Is Reply", isReply);
			props.put("Mivoro ID", mivoroID);
			// The reply fields are added only for replies, and the reply song fields repeat the
			// current song's artist and title.
			if (isReply) {
				props.put("Reply to Mivoro ID", replyMivoroID);
				props.put("Reply to Song Artist", song.artist);
				props.put("Reply to Song Title", song.title);
			}
			props.put("Is Team Mivoro", isTeamMivoro);
			props.put("Crosspost Instagram ", false);
			props.put("Crosspost Facebook ", false);
			props.put("Crosspost Twitter ", false);
		} catch (Exception e) {
		}
		mixpanel.track(MixPanelConstants.PERFORM_MIVORO_SEND, props);
	}

	@Override
	public void onMixPanel_SendSMS() {
		JSONObject props = new JSONObject();
		mixpanel.track(MixPanelConstants.SEND_BY_SMS, props);
	}

	@Override
	public void onMixPanel_SearchSong(String type) {
		JSONObject props = new JSONObject();
		try {
			props.put("Search Source", type);
		} catch (Exception e) {
		}
		mixpanel.track(MixPanelConstants.SEARCH_SONG, props);
	}

	@Override
	public void OnMixPanel_Play(String type, Song song, long duration, boolean isFinished) {
		// A duration of zero or less sends no event at all, so only plays that actually ran are
		// tracked.
		if (duration > 0) {
			JSONObject props = new JSONObject();
			try {
				props.put("Screen Source", type);
				props.put("Song Artist", song.artist);
				props.put("Song Title", song.title);
				props.put("Duration", duration);
				props.put("Song Completed", isFinished);
			} catch (Exception e) {
			}
			mixpanel.track(MixPanelConstants.PERFORM_MIVORO_PLAY, props);
		}
	}
}
