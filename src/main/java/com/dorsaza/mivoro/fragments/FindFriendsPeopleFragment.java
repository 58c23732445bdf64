/*
 * Shows a list of people the user can befriend, message or invite, filled from one of four
 * sources: a first page of username search results passed to the constructor (with more pages
 * fetched while scrolling), the user's Facebook friends, Twitter friends, or the device address
 * book. The last three are sent to the server to find matching accounts. Every source feeds the
 * single listOfPeople that FindFriendsAdapter draws, and the AsyncTasks change that list only in
 * onPostExecute, on the main thread. Friendship toggles flip is_contact at once, start
 * TaskAddFriend or TaskRemoveFriend, and put the flag back if the server call fails. onCreate must
 * run before onCreateView and onActivityCreated, because it builds the adapter, footer and
 * progress dialog they use; onDestroy cancels still-running tasks and restores the action bar.
 */
package com.dorsaza.mivoro.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.dorsaza.mivoro.CreateMivoro;
import com.dorsaza.mivoro.FindFriends;
import com.dorsaza.mivoro.OnBoard;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.adapters.FindFriendsAdapter;
import com.dorsaza.mivoro.objects.FindFriendCategory;
import com.dorsaza.mivoro.utils.CircleTransformation;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.ActionTextSpan;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.ServerResponse;
import com.mivoro.api.models.SocialInvite;
import com.mivoro.api.models.User;
import com.mivoro.api.models.Users;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class FindFriendsPeopleFragment extends Fragment implements FindFriendsAdapter.OnFriendshipChanged{
	
	///////////////////////////////////
	//GLOBAL VARIABLES////////////////
	///////////////////////////////////
	private ArrayList<User> listOfPeople;
	/**
	 * First page of search results given to the constructor. When it is non-null the fragment is
	 * in search mode: the invite button is hidden and the list starts with these users.
	 */
	private Users users;
	/**
	 * Search term from the constructor. When it is non-null, the loading footer and the scroll
	 * listener are added, and the same term is sent again for every further page.
	 */
	private String searchUsername;
	private ActionBarActivity activity;
	private IMixPanel_FindFriends callbackMixPanel;
	/**
	 * Category read from the arguments. onActivityCreated treats ID 1 as Facebook, 2 as Twitter
	 * and 3 as the address book; in search mode it is null and the friendship tasks report "User
	 * Search".
	 */
	private FindFriendCategory categoryChosen;
	private FindFriendsAdapter adapter;
	/**
	 * Footer row with a progress label, shown under search results while another page may exist
	 * and removed once a short or failed page arrives.
	 */
	private View footerView;
	private TextView txtProgressText;
	/**
	 * Index of the first user to request in the next search page. It is reset to the list size
	 * before each fetch, so with 40 rows loaded the next request starts at 40.
	 */
	private int page_offset;
	/**
	 * isNotGettingMorePeople is true when another search page may exist and none is being
	 * fetched. isReadyForScroll stays false until onActivityCreated has set up the list, so early
	 * scroll events load nothing.
	 */
	private boolean isFromOnBoard,isReadyForScroll,isNotGettingMorePeople;
	private InputMethodManager imm;
	/**
	 * Stays null if the action bar setup in onCreate throws; every font call that uses it sits in
	 * a try block for that reason.
	 */
	private ActionTextSpan spanFont;
	/**
	 * user_id of the person whose dialog was opened last, "-1" until then. The add and remove
	 * tasks compare against it so they only repaint the dialog's button when it belongs to the
	 * same person.
	 */
	private String dialog_user_id;
    /**
     * One progress dialog shared by all tasks; setProgressBar reuses it and stopProgressBar closes
     * it.
     */
    private ProgressDialog progressDialog;
    private final String PREFS_NAME = "mivoroPrefFile";
    /**
     * Preferences that hold the server domain, user_token, username and the Twitter OAuth token,
     * secret, user ID and screen name read by the tasks.
     */
    private SharedPreferences mSharedPreferences;
	
	//OBJECTS FOR THREADS//////////////
    private TaskAddFriend taskAddFriend;
    private TaskSearchUsername taskSearchUsername;
    private TaskGetLocalPeople taskGetLocalPeople;
    private TaskRemoveFriend taskRemoveFriend;
    private TaskGetLocalPeopleForFacebook taskFacebookPeople;
    private TaskGetLocalPeopleForTwitter taskTwitterPeople;
    private TaskPostTweet taskPostTweet;
    private TaskGetSocialInvite taskGetSocialInvite;

	///////////////////////////////////
	//LAYOUT/////////////////////////
	///////////////////////////////////
	private ListView listPeople;
	/**
	 * Views of the most recently built person dialog. setDialogFriendship writes to them, so they
	 * must be set before it is first called.
	 */
	private ImageView imgIcon,imgIsContact;
	private RelativeLayout layoutButton,layoutBackground,layoutNoPeople;
	private TextView txtTitle,txtNoPeople;
	
	/**
	 * No-argument constructor the framework uses when it recreates the fragment; newInstance uses
	 * it too.
	 */
	public FindFriendsPeopleFragment(){}
	
	/**
	 * Search-mode constructor. These values are held only in fields, not in the arguments Bundle,
	 * so a fragment recreated through the empty constructor starts with them null.
	 */
	public FindFriendsPeopleFragment(Users users,String username,boolean isFromOnBoard){
		this.users = users;
		this.searchUsername = username;
		this.isFromOnBoard = isFromOnBoard;
	}
	
	/**
	 * Stores the category and onboarding flag in the arguments Bundle, which survives recreation;
	 * onCreateView reads them back.
	 */
	public static FindFriendsPeopleFragment newInstance(FindFriendCategory findFriendCategory,boolean isFromOnBoard) {
    	FindFriendsPeopleFragment myFragment = new FindFriendsPeopleFragment();
        Bundle args = new Bundle();
        args.putParcelable("findFriendCategory", findFriendCategory);
        args.putBoolean("isFromOnBoard", isFromOnBoard);
        myFragment.setArguments(args);
        return myFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		activity = (ActionBarActivity) getActivity();
	    progressDialog = new ProgressDialog(getActivity());
		listOfPeople = new ArrayList<User>();
		dialog_user_id = "-1";
		imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The adapter shares listOfPeople itself, so every later change to that list must be
		// followed by notifyDataSetChanged on the main thread.
		adapter = new FindFriendsAdapter(getActivity(),R.layout.item_friend_invite,listOfPeople,this);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
	              Context.LAYOUT_INFLATER_SERVICE);
	    footerView = inflater.inflate(R.layout.footer_activity_feed, null, false);
		txtProgressText = (TextView)footerView.findViewById(R.id.txtProgressText);
		// A first page that reaches PAGE_LIMIT means another page may exist, so scrolling is
		// allowed to fetch; a shorter page means the results are complete. The next fetch starts
		// after the users already held.
		if(users != null && users.users != null){
			isNotGettingMorePeople = users.users.size() >= FindFriendsFragment.PAGE_LIMIT;
			page_offset = users.users.size();
		}
		// getSupportActionBar can return null; the exception is swallowed and spanFont then stays
		// null.
		try{
	        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	        activity.getSupportActionBar().setHomeButtonEnabled(false);
	        spanFont = new ActionTextSpan(activity,"regular");
		}catch(Exception e){}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.fragment_poeple_list, container, false);
		
		//INFLATE LAYOUT
		listPeople = (ListView)v.findViewById(R.id.listPeople);
		layoutButton = (RelativeLayout)v.findViewById(R.id.layoutButton);
		imgIcon = (ImageView)v.findViewById(R.id.imgIcon);
		txtTitle = (TextView)v.findViewById(R.id.txtTitle);
		txtNoPeople = (TextView)v.findViewById(R.id.txtNoPeople);
		layoutNoPeople = (RelativeLayout)v.findViewById(R.id.layoutNoPeople);
		
		//GET ARGUMENTS
		if(getArguments() != null){
			if(getArguments().containsKey("findFriendCategory"))
				categoryChosen = getArguments().getParcelable("findFriendCategory");
			// getBoolean gives false when the key is missing. This line only runs when arguments
			// exist, so the constructor's value survives in search mode.
			isFromOnBoard = getArguments().getBoolean("isFromOnBoard");
		}

		//SET FONTS
		try{
			txtNoPeople.setTypeface(spanFont.getCurrentTypeface());
			txtTitle.setTypeface(spanFont.getCurrentTypeface());
		}catch(Exception e){}
		
		txtProgressText.setText(getString(R.string.progressFooterUsers));
		// Search results come from the user, so the category invite button is not shown.
		if(users != null) layoutButton.setVisibility(View.GONE);
		// The footer is added before setAdapter, which older ListView versions require. It is
		// added as not selectable, so it takes no item clicks.
		if(searchUsername != null)
			listPeople.addFooterView(footerView, null, false);
		
		listPeople.setAdapter(adapter);
		if(searchUsername != null){
			listPeople.setOnScrollListener(new AbsListView.OnScrollListener() {
					
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						//LOAD THE NEXT PAGE WHEN NEAR THE END OF THE LIST
						boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount-5;
				        if(loadMore && isNotGettingMorePeople && isReadyForScroll){
				        	// The flag is cleared before the task starts, so the many scroll
				        	// callbacks that arrive during the fetch do not launch a second
				        	// request.
				        	isNotGettingMorePeople = false;
				        	page_offset = listOfPeople.size();
				        	taskSearchUsername = new TaskSearchUsername();
			        		// The thread-pool executor lets this task run alongside the others
			        		// instead of queuing behind them on the serial default executor.
			        		if(Utils.hasHoneycomb()) taskSearchUsername.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{searchUsername});
			        		else taskSearchUsername.execute(new String[]{searchUsername});
				        }
					}
			});
		}
		 
		// The empty-state view appears when the address book yields nobody; tapping it leaves the
		// screen.
		layoutNoPeople.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();				
			}
		});
		
		listPeople.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, final int position,long rowId) {
				// Only rows without a phone number react here; address-book rows carry a phone
				// number and are skipped. Since the footer is not selectable and there is no
				// header, position is a direct index into listOfPeople.
				if(listOfPeople.get(position).phone_number == null || 
						listOfPeople.get(position).phone_number.length() == 0){
					//CHECK API LEVEL
					if(Utils.hasICS()){	
						// Remembered so a friendship task that finishes later knows whether this
						// dialog shows the same person.
						dialog_user_id = listOfPeople.get(position).user_id;
						View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_send_mivoro, null);
						ImageView imgUserSend = (ImageView)view.findViewById(R.id.imgUser);
						imgIsContact = (ImageView)view.findViewById(R.id.imgButtonSymbol);
						TextView txtUser = (TextView)view.findViewById(R.id.txtUser);
						layoutBackground = (RelativeLayout)view.findViewById(R.id.layoutAccept);
						RelativeLayout layoutSend = (RelativeLayout)view.findViewById(R.id.layoutSend);
						
						// Opens CreateMivoro addressed to this person; user_id is passed as a
						// string, and isTeamMivoro is true only for user_id "1".
						layoutSend.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(getActivity(), CreateMivoro.class);
							    intent.putExtra("username", listOfPeople.get(position).username);
							    intent.putExtra("user_id", String.valueOf(listOfPeople.get(position).user_id));
							    // A user_id of "1" tells CreateMivoro the recipient is the team
							    // account.
							    intent.putExtra("isTeamMivoro", listOfPeople.get(position).user_id.equals("1"));
							    startActivity(intent); 
							}
						});
						
						// Flips is_contact first and repaints both the dialog and the list before
						// the server call, so the tap shows at once; the add or remove task sets
						// the flag back if the call fails.
						layoutBackground.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								//CHECK TO SEE IF FRIEND OR NOT
								if(!listOfPeople.get(position).is_contact){
									listOfPeople.get(position).is_contact = true;
									setDialogFriendship(listOfPeople.get(position));
									adapter.notifyDataSetChanged();
									taskAddFriend = new TaskAddFriend();
									if(Utils.hasHoneycomb()) taskAddFriend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,listOfPeople.get(position));
							        else taskAddFriend.execute(listOfPeople.get(position));
								}else{
									listOfPeople.get(position).is_contact = false;
									setDialogFriendship(listOfPeople.get(position));
									adapter.notifyDataSetChanged();
									taskRemoveFriend = new TaskRemoveFriend();
									if(Utils.hasHoneycomb()) taskRemoveFriend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,listOfPeople.get(position));
							        else taskRemoveFriend.execute(listOfPeople.get(position));
								}
							}
						});
						
						// Tapping the photo toggles friendship exactly as tapping the button
						// background does.
						imgUserSend.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								//CHECK TO SEE IF FRIEND OR NOT
								if(!listOfPeople.get(position).is_contact){
									listOfPeople.get(position).is_contact = true;
									setDialogFriendship(listOfPeople.get(position));
									adapter.notifyDataSetChanged();
									taskAddFriend = new TaskAddFriend();
									if(Utils.hasHoneycomb()) taskAddFriend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,listOfPeople.get(position));
							        else taskAddFriend.execute(listOfPeople.get(position));
								}else{
									listOfPeople.get(position).is_contact = false;
									setDialogFriendship(listOfPeople.get(position));
									adapter.notifyDataSetChanged();
									taskRemoveFriend = new TaskRemoveFriend();
									if(Utils.hasHoneycomb()) taskRemoveFriend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,listOfPeople.get(position));
							        else taskRemoveFriend.execute(listOfPeople.get(position));
								}
							}
						});
						
						// Loads the photo as a circle, showing the default user image while it
						// loads and if the load fails.
						Picasso.with(getActivity()).load(listOfPeople.get(position).photo_url).
							transform(new CircleTransformation()).error(R.drawable.user_default).
							placeholder(R.drawable.user_default).into(imgUserSend);
						
						if(listOfPeople.get(position).username != null){
							txtUser.setText(Utils.setFont(getActivity(),listOfPeople.get(position).username, "bold"));
						}
						
						//SET THE APPROPRIATE COLOR TO FRIENDSHIP BUTTON
						setDialogFriendship(listOfPeople.get(position));
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setView(view);
						builder.show();
					}else{
						//JUST SHOW THE USER A DIALOG SAYING ALERT
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
						 
						// set title
						alertDialogBuilder.setTitle(R.string.alertTitleSendMivoro);
				 
						// set dialog message
						alertDialogBuilder
							.setMessage(getString(R.string.alertMsgSendMivoro,listOfPeople.get(position).username))
							.setCancelable(true)
							.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									Intent intent = new Intent(getActivity(), CreateMivoro.class);
								    intent.putExtra("username", listOfPeople.get(position).username);
								    intent.putExtra("user_id", String.valueOf(listOfPeople.get(position).user_id));
								    intent.putExtra("isTeamMivoro", listOfPeople.get(position).user_id.equals("1"));
								    startActivity(intent); 
									dialog.cancel();
								}
							  })
							.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
								}
							});
				 
							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();
				 
							// show it
							alertDialog.show();
					}
				}
			}
		});
		return v;
	}
    
    @Override
    public void onResume() {	
		try{
    		// getCurrentFocus can be null when nothing has focus; the NullPointerException this
    		// causes is swallowed and the keyboard is left as is.
    		if(imm.isActive()){
    			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    		}
    	}catch(Exception e){}
		super.onResume();
    }

	@Override
	public void onAttach(Activity activity) {
        try {
        	// A host that does not implement IMixPanel_FindFriends leaves callbackMixPanel null.
        	callbackMixPanel = (IMixPanel_FindFriends) activity;
         } catch (ClassCastException e) {
         }
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Cleared so the detached host is not called or held after detach.
		callbackMixPanel = null;
		super.onDetach();
	}
	
	@Override
    public void onDestroy(){ 
		//STOP ANY OPEN TASKS FIRST
		if(taskAddFriend != null && taskAddFriend.getStatus() == AsyncTask.Status.RUNNING){
			taskAddFriend.cancel(true);
		}
		if(taskRemoveFriend != null && taskRemoveFriend.getStatus() == AsyncTask.Status.RUNNING){
			taskRemoveFriend.cancel(true);
		}
		if(taskGetLocalPeople != null && taskGetLocalPeople.getStatus() == AsyncTask.Status.RUNNING){
			taskGetLocalPeople.cancel(true);
		}
		if(taskFacebookPeople != null && taskFacebookPeople.getStatus() == AsyncTask.Status.RUNNING){
			taskFacebookPeople.cancel(true);
		}
		if(taskPostTweet != null && taskPostTweet.getStatus() == AsyncTask.Status.RUNNING){
			taskPostTweet.cancel(true);
		}
		if(taskSearchUsername != null && taskSearchUsername.getStatus() == AsyncTask.Status.RUNNING){
			taskSearchUsername.cancel(true);
		}
		if(taskGetSocialInvite != null && taskGetSocialInvite.getStatus() == AsyncTask.Status.RUNNING){
			taskGetSocialInvite.cancel(true);
		}
		// Unlocks the host's drawer again when the host is FindFriends and has a drawer.
		if (activity instanceof FindFriends) {
			if(((FindFriends)activity).getDrawerLayout() != null)
				((FindFriends)activity).getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
		// Gives the up and home buttons back, which onCreate switched off; during onboarding the
		// action bar is hidden again.
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity.getSupportActionBar().setHomeButtonEnabled(true);
	    if(isFromOnBoard) activity.getSupportActionBar().hide();
        super.onDestroy();
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Search mode: shows the first page. A page shorter than PAGE_LIMIT has no successor, so
		// the footer goes at once; with a limit of 20, a first page of 7 removes it.
		if(users != null){
			listOfPeople.addAll(users.users);
			adapter.notifyDataSetChanged();
			if(listOfPeople.size() < FindFriendsFragment.PAGE_LIMIT) listPeople.removeFooterView(footerView);
		}else if(categoryChosen != null && categoryChosen.getID() == 1){
			//GET THE USERS FACEBOOK FRIENDS
			setProgressBar(getString(R.string.progressGettingFacebookFriends));
			imgIcon.setImageResource(R.drawable.icon_facebook);
			txtTitle.setText(getString(R.string.btnFacebookInvite));
			layoutButton.setBackgroundResource(R.drawable.facebook_button_states);
			
			// Asks for the friends of the active Facebook session in the background; the callback
			// gathers their IDs, and only a non-empty ID list starts the server matching task.
			Request request = Request.newMyFriendsRequest(Session.getActiveSession(),
					new Request.GraphUserListCallback() {
						

						@Override
						public void onCompleted(List<GraphUser> users, Response response) {
                            final ArrayList<String> listOfFacebookIDs = new ArrayList<String>();

							try{
								if(users != null && users.size() > 0){	
									for (GraphUser user : users) {
										listOfFacebookIDs.add(user.getId());
									}
								}
								
								if(listOfFacebookIDs != null && listOfFacebookIDs.size() > 0){
									taskFacebookPeople = new TaskGetLocalPeopleForFacebook();
									if(Utils.hasHoneycomb()) taskFacebookPeople.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,listOfFacebookIDs);
							        else taskFacebookPeople.execute(listOfFacebookIDs);
								}
							}catch(Exception e){}				}
					});

			request.executeAsync();
			
			layoutButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Records "Facebook" as the invite source, then asks the host to publish a
					// story; the host is cast to FindFriends or OnBoard according to
					// isFromOnBoard.
					callbackMixPanel.OnMixPanel_Invite("Facebook");
					if(!isFromOnBoard){
						((FindFriends)getActivity()).publishFacebookStory();
					}else{
						((OnBoard)activity).publishFacebookStory();
					}
				}
			});
										
		}else if(categoryChosen != null && categoryChosen.getID() == 2){
			//GET FRIENDS OF TWITTER
			setProgressBar(getString(R.string.progressGettingTwitterFriends));
			imgIcon.setImageResource(R.drawable.icon_twitter);
			txtTitle.setText(getString(R.string.btnTwitterInvite));
			layoutButton.setBackgroundResource(R.drawable.twitter_button_states);

			// Runs without parameters; the task reads the Twitter credentials from preferences
			// itself.
			taskTwitterPeople = new TaskGetLocalPeopleForTwitter();
			if(Utils.hasHoneycomb()) taskTwitterPeople.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        else taskTwitterPeople.execute();
			
			layoutButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					callbackMixPanel.OnMixPanel_Invite("Twitter");
					// The user's own name goes into the editable invite text, and the stored
					// Twitter screen name into the dialog message.
					final String username = mSharedPreferences.getString("username", "");
					
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					final EditText input = new EditText(getActivity());

					alert.setTitle(getString(R.string.alertTitleTwitter));
					alert.setMessage(getString(R.string.alertMsgTwitter,mSharedPreferences.getString("twitterScreenName", "")));
					input.setText(getString(R.string.inviteTwitterMessage,username));
					alert.setView(input);
						alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						  setProgressBar(getString(R.string.progressPostingTwitterFriends));
						  taskPostTweet = new TaskPostTweet();
						  // tweetText must be set before execute, because doInBackground reads the
						  // field rather than a parameter.
						  taskPostTweet.tweetText = input.getText().toString();
						  if(Utils.hasHoneycomb()) taskPostTweet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						    else taskPostTweet.execute();
						}
					});
				
					alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						    dialog.cancel();
						}
					});
				
					alert.show();
				}
			});
		}else if(categoryChosen != null && categoryChosen.getID() == 3){
			//GET ADDRESS BOOK
			setProgressBar(getString(R.string.progressGettingAddressBook));
			// The address-book view has no invite button; invites are sent per person from the
			// list.
			layoutButton.setVisibility(View.GONE);
			taskGetLocalPeople = new TaskGetLocalPeople();
            if(Utils.hasHoneycomb()) taskGetLocalPeople.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else taskGetLocalPeople.execute();
		}
		// Set after the list is filled or its loading has started, so scroll events during setup
		// do not fetch a search page.
		isReadyForScroll = true;		
		
	}

	/**
	 * A friend gets a checkmark on the theme colour; anyone else gets a green plus on light grey.
	 * It paints the most recently built dialog, so it needs imgIsContact and layoutBackground to
	 * be set already.
	 */
	public void setDialogFriendship(User user){
		int resource = user.is_contact ? R.drawable.icon_checkmark : R.drawable.icon_plus_green;
		int color = user.is_contact ? R.color.themeSelected : R.color.lt_grey;
		imgIsContact.setImageResource(resource);
		layoutBackground.setBackgroundResource(color);
	}
	
	/**
	 * The dialog can be cancelled with back; its cancel listener dismisses it if it is still
	 * showing.
	 */
	public void setProgressBar(String text){
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (progressDialog.isShowing()){
                    progressDialog.dismiss();
                    }

            }
        });
        progressDialog.setMessage(text);
        progressDialog.show();
	}
	
	/**
	 * Exceptions are swallowed, for example when the dialog's window is already gone.
	 */
	public void stopProgressBar(){
		try{
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		}catch(Exception e){}
	}

	///////////////////////////////////////
	//  INTERFACE METHODS FOR ADAPTER  ///
	/////////////////////////////////////
	@Override
	public void onFriendshipAdded(User user) {
		//ADD USER AS A FRIEND VIA UI
	    int index =	listOfPeople.indexOf(user);
    	if(index != -1) listOfPeople.get(index).is_contact = true;
		adapter.notifyDataSetChanged();
		taskAddFriend = new TaskAddFriend();
		if(Utils.hasHoneycomb()) taskAddFriend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,user);
        else taskAddFriend.execute(user);
		
	}

	@Override
	public void onFriendshipRemoved(User user) {
		//REMOVE USER AS A FRIEND VIA UI
		int index =	listOfPeople.indexOf(user);
		if(index != -1) listOfPeople.get(index).is_contact = false;
		adapter.notifyDataSetChanged();
		taskRemoveFriend = new TaskRemoveFriend();
		if(Utils.hasHoneycomb()) taskRemoveFriend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,user);
        else taskRemoveFriend.execute(user);
	}

	@Override
	public void onFriendshipInvite(User user) {
		//GET INVITE INFORMATION AND INVITE VIA TEXT MESSAGE
		setProgressBar("Getting Invite Information...");
		taskGetSocialInvite = new TaskGetSocialInvite(user);
		if(Utils.hasHoneycomb()) taskGetSocialInvite.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else taskGetSocialInvite.execute();
	}
	
	///////////////////////////////////
    ////  MIX PANEL INTERFACE  ///////
    ////////////////////////////////
    public interface IMixPanel_FindFriends {
    	//CALLBACKS TO SEND THINGS TO MIXPANEL///
    	public void OnMixPanel_Invite(String source);
    	public void OnMixPanel_Contact_Added(String source,int count);
    	public void OnMixPanel_Contact_Removed(String source);
	}
	
	/////////////////////////////
	///THREAD TO GET SOCIAL INVITE /////////
	/////////////////////////////
	class TaskGetSocialInvite extends AsyncTask<ArrayList<String>,Void,SocialInvite>{

		private User user;
		
		public TaskGetSocialInvite(User user){
			this.user = user;
		}
		@Override
		protected SocialInvite doInBackground(ArrayList<String>... params) {
			return MivoroAPI.getSocialInvite(mSharedPreferences.getInt("domain", 1),
		    		mSharedPreferences.getString("user_token", ""),null);
		}
		
		@Override
		protected void onPostExecute(SocialInvite result) {
			super.onPostExecute(result);
			stopProgressBar();
			// On success, builds an SMS to the person's phone number whose text names the current
			// user and carries the invite URL the server returned.
			if(result != null && result.success){
				try{
					callbackMixPanel.OnMixPanel_Invite("SMS");
					String username = mSharedPreferences.getString("username", "");
					String smsto = "smsto:"+user.phone_number;
					Uri uri = Uri.parse(smsto);
						// getDefaultSmsPackage exists from API 19; the text goes both in
						// EXTRA_TEXT and in sms_body so either kind of SMS app can read it.
						if(Utils.hasKitkat()){
							try{
							    String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(activity);
							    Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
							    sendIntent.setType("text/plain");
							    sendIntent.setData(uri);
							    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.inviteAddressBookMessage,username,result.url));
							    sendIntent.putExtra("sms_body", getString(R.string.inviteAddressBookMessage,username,result.url)); 
							    // With no default SMS app the package is left unset, and the
							    // system picks a handler for ACTION_SENDTO.
							    if (defaultSmsPackageName != null) {	        
							        sendIntent.setPackage(defaultSmsPackageName);
							    }
							    activity.startActivity(sendIntent);	
							} catch(ActivityNotFoundException e) {
							    AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
								errorDialog.setTitle(R.string.alertTitleErrorSendSMS);
								errorDialog.setMessage(R.string.alertMsgErrorSendSMS);
								errorDialog.setCancelable(true);
								errorDialog.setPositiveButton(android.R.string.ok,
							        new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int id) {
							            dialog.cancel();
							        }
								});
								AlertDialog alert = errorDialog.create();
								alert.show();
							}
						}else{
							try
							{
								// ACTION_VIEW with an smsto URI and sms_body opens the messaging
								// app with the text filled in.
								Intent sendIntent = new Intent(Intent.ACTION_VIEW);
							    sendIntent.setData(uri);
							    sendIntent.putExtra("sms_body", getString(R.string.inviteAddressBookMessage,username,result.url));
							    activity.startActivity(sendIntent);
							} catch(ActivityNotFoundException e) {
								AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
								errorDialog.setTitle(R.string.alertTitleErrorSendSMS);
								errorDialog.setMessage(R.string.alertMsgErrorSendSMS);
								errorDialog.setCancelable(true);
								errorDialog.setPositiveButton(android.R.string.ok,
								        new DialogInterface.OnClickListener() {
								        public void onClick(DialogInterface dialog, int id) {
								            dialog.cancel();
								        }
									});
								AlertDialog alert = errorDialog.create();
								alert.show();
							}
						}
					}catch(Exception e){
						try{
							Toast.makeText(getActivity(), R.string.errorSendingSMS, Toast.LENGTH_SHORT).show();
						}catch(Exception e2){}
					}
				}else{
					try{
						Toast.makeText(getActivity(), R.string.errorSocialInviteGeneral, Toast.LENGTH_SHORT).show();
					}catch(Exception e){}
				}
		}
	}
	
	/////////////////////////////////////////////////
	//THREAD TO POST TWEET ///////
	///////////////////////////////////////////////
	class TaskPostTweet extends AsyncTask<User, Void, ServerResponse> { 
		/**
		 * Text to post; set by the caller before execute.
		 */
		String tweetText;

		@Override
		protected ServerResponse doInBackground(User... params) {
			// Builds a Twitter client from the stored OAuth token and secret and posts the text
			// the user edited. An error is only printed, and the result is always null.

				//SET UP TWITTER VARIABLES
			String token = mSharedPreferences.getString("oauth_token", "");
			String secret = mSharedPreferences.getString("oauth_token_secret", "");
			
			AccessToken accessToken = new AccessToken(token, secret);
			ConfigurationBuilder cb = new ConfigurationBuilder();
			cb.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
			cb.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
			cb.setUseSSL(true);
			Configuration configuration = cb.build();
			TwitterFactory tf = new TwitterFactory(configuration);
			Twitter twitter = tf.getInstance();
			twitter.setOAuthAccessToken(accessToken);
			
			try {
				twitter.updateStatus(tweetText);
			} catch (TwitterException e) {
				e.printStackTrace();
			}

			return null;	
		}

	    @Override
	    protected void onPostExecute(ServerResponse result) {
	    	stopProgressBar();
	        super.onPostExecute(result);
	    }
	}

	/////////////////////////////////////////////////
	//THREAD TO COMPARE to get TWITTER PEOPLE//////
	///////////////////////////////////////////////
	class TaskGetLocalPeopleForTwitter extends AsyncTask<ArrayList<String>, Void, Users> { 

		@Override
		protected Users doInBackground(ArrayList<String>... params) {
			// Twitter IDs are gathered as strings so they can go to the same matching call used
			// for Facebook IDs.
			ArrayList<String> listOfTwitterIds = new ArrayList<String>();
			
			//GET TWITTER IDS
			long lCursor = -1;
			long userId = mSharedPreferences.getLong("twitterUserID", -1);

			try{
				//SET UP TWITTER VARIABLES
				String token = mSharedPreferences.getString("oauth_token", "");
				String secret = mSharedPreferences.getString("oauth_token_secret", "");
				
				AccessToken accessToken = new AccessToken(token, secret);
				ConfigurationBuilder cb = new ConfigurationBuilder();
				cb.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
				cb.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
				cb.setUseSSL(true);
				Configuration configuration = cb.build();
				TwitterFactory tf = new TwitterFactory(configuration);
				Twitter twitter = tf.getInstance();
				twitter.setOAuthAccessToken(accessToken);
				
				IDs ids;
				// Fetches page after page until hasNext is false. A TwitterException or
				// IllegalStateException ends the loop, and the IDs gathered so far are still
				// matched.
				do
				{
					ids = twitter.getFriendsIDs(userId, lCursor);
		        	 for (long i : ids.getIDs()) 
		         	 {
		         		try{
		         			// An OutOfMemoryError on one ID skips it and the loop keeps going.
		         			listOfTwitterIds.add(String.valueOf(i));
		         		}catch(OutOfMemoryError e){}
		        	 }
		        	 //MOVE ON TO THE NEXT PAGE OF IDS
		        	 lCursor = ids.getNextCursor();
		         	
				}while( ids.hasNext() );
			} catch (TwitterException e) {
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			// Runs even when no IDs were gathered, so the server is called with an empty list in
			// that case.
			return MivoroAPI.compareToMivoroUserEmails(mSharedPreferences.getInt("domain", 1),
		    		mSharedPreferences.getString("user_token", ""),listOfTwitterIds,MivoroAPI.UserType.TWITTER);	
		}
		
		@Override
		protected void onPostExecute(Users result){
			super.onPostExecute(result);
			
			//STOP PROGRESS BAR ON ITS WONDERFUL JOURNEY....GOOD BYE IT!!!!
			stopProgressBar();
			if(result != null && result.success && result.users != null){
				// Matches are inserted at the front, but the full sort that follows decides the
				// final order.
				listOfPeople.addAll(0,result.users);
			}
			//SORT THE LIST
			Collections.sort(listOfPeople);
			adapter.notifyDataSetChanged();
		}
	}
	/////////////////////////////////////////////////
	//THREAD TO COMPARE to get FACEBOOK PEOPLE //////
	///////////////////////////////////////////////
	class TaskGetLocalPeopleForFacebook extends AsyncTask<ArrayList<String>, Void, Users> { 


		@Override
		protected Users doInBackground(ArrayList<String>... params) {
			// params[0] is the list of Facebook friend IDs from the Graph request callback.
			return MivoroAPI.compareToMivoroUserEmails(mSharedPreferences.getInt("domain", 1),
		    		mSharedPreferences.getString("user_token", ""),params[0],MivoroAPI.UserType.FACEBOOK);	
		}
		
		@Override
		protected void onPostExecute(Users result){
			super.onPostExecute(result);
			
			//STOP PROGRESS BAR ON ITS WONDERFUL JOURNEY....GOOD BYE IT!!!!
			stopProgressBar();	
			if(result != null && result.success && result.users != null){
				listOfPeople.addAll(0,result.users);
			}
			//SORT THE LIST
			Collections.sort(listOfPeople);
			adapter.notifyDataSetChanged();
		}
	}
	/////////////////////////////////////////////////
	//THREAD TO COMPARE to get ADDRESS BOOK PEOPLE //////
	///////////////////////////////////////////////
	class TaskGetLocalPeople extends AsyncTask<Void, Void, Users> { 
		/**
		 * Contacts read in the background; onPostExecute adds them to listOfPeople on the main
		 * thread, since the list's adapter shares that list.
		 */
		private ArrayList<User> addressBookPeople = new ArrayList<User>();

		@Override
		protected Users doInBackground(Void... params) {
			// Contacts with a phone number are collected as local rows without a user_id. Only
			// emails longer than 4 characters are sent to the server for matching. Any failure
			// reading contacts still sends whatever was collected.
			ArrayList<String> userEmailAddress = new ArrayList<String>();
			try{
				  // The phone table has one row per number, so a contact with two numbers gives
				  // two local rows.
				  Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,null,null, null);
				  
				  while (phones.moveToNext())
				  {
					  String name=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					  String phoneNumber=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					  String imageURL = null;
					  try{
						  // A missing photo column makes this throw; the contact is then kept
						  // without a photo.
						  imageURL = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
					  }catch(Exception e){}
					  // Only contacts with a non-empty number become rows, since the list reaches
					  // them through their number.
					  if(phoneNumber != null && phoneNumber.length() > 0){
						  User addressBookUser = new User(); 
						  addressBookUser.username = name;
						  if(imageURL != null) addressBookUser.photo_url = imageURL;
						  addressBookUser.phone_number = phoneNumber;
						  addressBookPeople.add(addressBookUser);
					  }
				  }
				  phones.close();
				  
				  Cursor emailCur = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
				  while (emailCur.moveToNext()
						    ) {
					    String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					    if(email != null && email.length() > 4){
					    	userEmailAddress.add(email);
					    }
				  }
				  emailCur.close();
				  
			}catch(Exception e){}
			// Called even when no emails were gathered, so the server may be asked about an empty
			// list.
			return MivoroAPI.compareToMivoroUserEmails(mSharedPreferences.getInt("domain", 1),
		    		mSharedPreferences.getString("user_token", ""),userEmailAddress,MivoroAPI.UserType.ADDRESS_BOOK);	
		}
		
		@Override
		protected void onPostExecute(Users result){
			super.onPostExecute(result);
			
			 //STOP PROGRESS BAR ON ITS WONDERFUL JOURNEY....GOOD BYE IT!!!!
				stopProgressBar();
				// Local contacts are added and sorted first; server matches are then inserted at
				// the top without sorting, so they stay first in the order the server gave them.
				listOfPeople.addAll(addressBookPeople);
				Collections.sort(listOfPeople);
				if(result != null && result.success && result.users != null){
					listOfPeople.addAll(0,result.users);
				}
				adapter.notifyDataSetChanged();
				// With nothing from either source, the list is swapped for the empty-state view,
				// which leaves the screen when tapped.
				if(listOfPeople == null || listOfPeople.size() == 0){
					layoutNoPeople.setVisibility(View.VISIBLE);
					listPeople.setVisibility(View.GONE);
				}
			}
	}
	
	/////////////////////////////
	///USER SEARCH THREAD /////////
	/////////////////////////////
	class TaskSearchUsername extends AsyncTask<String, Void, Users> { 

		@Override
		protected Users doInBackground(String... params) {
			// Asks for one page of users starting at page_offset.
			return MivoroAPI.searchUsers(mSharedPreferences.getInt("domain", 1),
		    		mSharedPreferences.getString("user_token", ""),null,params[0],null,null,null,false,FindFriendsFragment.PAGE_LIMIT,page_offset);
		}
		
		@Override
		protected void onPostExecute(Users result) {
			super.onPostExecute(result);
			stopProgressBar();
			if(result != null && result.success && result.users != null){
				// A page shorter than PAGE_LIMIT is the last one, so the footer goes and paging
				// stops; a full page allows the next fetch. With a limit of 20, a page of 7 ends
				// paging.
				if(result.users.size() < FindFriendsFragment.PAGE_LIMIT){
					listPeople.removeFooterView(footerView);
					isNotGettingMorePeople = false;
				}else{  
					isNotGettingMorePeople = true;
				}
	    		
	 			listOfPeople.addAll(result.users);
				adapter.notifyDataSetChanged();
			}else{
				listPeople.removeFooterView(footerView);
				isNotGettingMorePeople = false;
			}
		}
	}

	
	
	/////////////////////////////
	///ADD A FRIEND THREAD /////////
	/////////////////////////////
	class TaskAddFriend extends AsyncTask<User, Void, ServerResponse> { 

		private User user;
		@Override
		protected ServerResponse doInBackground(User... params) {
			// Kept in a field so onPostExecute can revert this user's flag if the call fails.
			user = params[0];
			ArrayList<User> users = new ArrayList<User>();
			users.add(user);
			return MivoroAPI.addUserToFriendList(mSharedPreferences.getInt("domain", 1),
		    		mSharedPreferences.getString("user_token", ""),users,false);
		}
		
		@Override
		protected void onPostExecute(ServerResponse result) {
			super.onPostExecute(result);
			
			// Skips all UI work if the fragment was detached before the call returned.
			if(isAdded()){
				if(result != null && result.success){
					// Labels where the friend was found by the category shown; search results have
					// no category.
					String friendshipSource;
					if(categoryChosen != null && categoryChosen.getID() == 1)
						friendshipSource = "Facebook Friends";
					else if(categoryChosen != null && categoryChosen.getID() == 2)
						friendshipSource = "Twitter Friends";
					else if(categoryChosen != null && categoryChosen.getID() == 3)
						friendshipSource = "Address Book";
					else
						friendshipSource = "User Search";
					
					//MIX PANEL TO SEE WHERE ADDED CONTACTS FORM
					if(callbackMixPanel !=null)
						callbackMixPanel.OnMixPanel_Contact_Added(friendshipSource,1);
					Toast.makeText(getActivity(),R.string.txtFriendAdded, Toast.LENGTH_SHORT).show();
				}else{
					// Undoes the earlier optimistic change on both the task's object and the equal
					// object found in the list, then repaints the row and, if it is open for this
					// person, the dialog.
					user.is_contact = false;
					Toast.makeText(getActivity(),R.string.txtFriendAddedError, Toast.LENGTH_SHORT).show();

					int index =	listOfPeople.indexOf(user);
					if(index != -1) listOfPeople.get(index).is_contact = false;
					adapter.notifyDataSetChanged();
					if(user.user_id.equals(dialog_user_id)) setDialogFriendship(user);							
				}
			}
		}
	}
	
	/////////////////////////////
	///REMOVED A FRIEND THREAD /////////
	/////////////////////////////
	class TaskRemoveFriend extends AsyncTask<User, Void, ServerResponse> { 

		private User user;
		@Override
		protected ServerResponse doInBackground(User... params) {
			// The server removes the contact by user_id alone.
			user = params[0];
			return MivoroAPI.removeUserFromContactList(mSharedPreferences.getInt("domain", 1),
		    		mSharedPreferences.getString("user_token", ""),user.user_id);
		}
		
		@Override
		protected void onPostExecute(ServerResponse result) {
			super.onPostExecute(result);
			
			// Nothing is shown if the fragment was detached before the call returned.
			if(isAdded()){
				if(result != null && result.success){
					String friendshipSource;
					if(categoryChosen != null && categoryChosen.getID() == 1)
						friendshipSource = "Facebook Friends";
					else if(categoryChosen != null && categoryChosen.getID() == 2)
						friendshipSource = "Twitter Friends";
					else if(categoryChosen != null && categoryChosen.getID() == 3)
						friendshipSource = "Address Book";
					else
						friendshipSource = "User Search";
					
					//MIX PANEL TO SEE WHERE REMOVED CONTACTS FROM
					if(callbackMixPanel !=null)
						callbackMixPanel.OnMixPanel_Contact_Removed(friendshipSource);
					Toast.makeText(getActivity(),R.string.txtFriendRemoved, Toast.LENGTH_SHORT).show();
				}else{
					// Sets the person back to a friend on both the task's object and the list's
					// copy, then repaints the list and the matching dialog.
					user.is_contact = true;
					Toast.makeText(getActivity(),R.string.txtFriendRemovedError, Toast.LENGTH_SHORT).show();

					int index =	listOfPeople.indexOf(user);
					if(index != -1) listOfPeople.get(index).is_contact = true;
					adapter.notifyDataSetChanged();
					if(user.user_id.equals(dialog_user_id)) setDialogFriendship(user);							
				}
			}
		}
	}
}
