/*
 * Shows a list of five ways to find friends (more users, Facebook, Twitter, address book,
 * Instagram) plus a username search box, and hands each choice to the hosting FindFriends
 * activity. Some rows hand off at once, others run a login or sharing step first: Facebook through
 * the hidden LoginButton and a Graph "me" request, Twitter through a background request-token task
 * that opens the authentication URL, and Instagram by drawing a 320dp share card into a PNG on
 * external storage and sending it to the Instagram app. The search box runs a background user
 * search and passes non-empty results to onSearchUser. One shared ProgressDialog is shown before
 * each slow step and dismissed when that step ends, fails, or the fragment pauses.
 */
package com.dorsaza.mivoro.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.LoginButton.OnErrorListener;
import com.dorsaza.mivoro.FindFriends;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.adapters.FindFriendsOptionsAdapter;
import com.dorsaza.mivoro.objects.FindFriendCategory;
import com.dorsaza.mivoro.utils.CircleTransformation;
import com.dorsaza.mivoro.utils.TwitterUtil;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.ActionTextSpan;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.Users;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import twitter4j.auth.RequestToken;

public class FindFriendsFragment extends Fragment {

	/**
	 * Page size sent with every username search.
	 */
	public static final int PAGE_LIMIT = 15;
	private EditText edtSearchUsers;
	private ListView listFindFriends;
	private ArrayList<FindFriendCategory> categories;
	private FindFriendsOptionsAdapter adapter;
	private FindFriends activity;
	/**
	 * Kept so onDestroy can cancel the search if it is still running.
	 */
	private TaskSearchUsername taskSearchUsername;
	private TaskLoginTwitter taskLoginTwitter;
	private Users usersSearched;
	private ProgressDialog progressDialog;
	private LoginButton btnFacebookLogin;
	private SharedPreferences mSharedPreferences;
	/**
	 * Set in onAttach and cleared in onDetach; it is the same host object as the activity field.
	 */
	private IMyFriendsSelected callbackContacts;
	private ActionTextSpan spanFont;
	/**
	 * Share card view, inflated again on each Instagram tap without a parent and drawn offscreen
	 * into a bitmap.
	 */
	private View instagramPicture;
	private DisplayMetrics metrics;
	private ImageView imgUserProfile;
	/**
	 * Picasso holds its targets weakly, so the profile photo's target is kept here until it is
	 * loaded.
	 */
	private Target profileTarget;
	/**
	 * Location of the rendered share card; set in onCreateView and deleted again in onResume.
	 */
	private String pathName;
	/**
	 * Offset sent with each search; nothing in this class changes it, so every search asks for the
	 * first PAGE_LIMIT results.
	 */
	private int page_offset = 0;
	private final String PREFS_NAME = "mivoroPrefFile";

	public static FindFriendsFragment newInstance() {
		return new FindFriendsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// This preferences file holds the login flags, username, pic_url, domain and user_token
		// read throughout this class.
		mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		progressDialog = new ProgressDialog(getActivity());
		// Assumes the host is FindFriends; onAttach enforces the same type before this runs.
		activity = (FindFriends) getActivity();
		spanFont = new ActionTextSpan(getActivity(), "regular");
		categories = new ArrayList<FindFriendCategory>();
		// Ids 0 to 4 match the list positions tested in the click handler, and categories.get(1),
		// get(2) and get(3) there depend on this insertion order.
		categories.add(new FindFriendCategory(0, R.string.txtTitleFindFriendsMoreUsers,R.drawable.icon_meet_more_users_circled, 							R.drawable.gradiant_more_users));
		categories.add(new FindFriendCategory(1, R.string.txtTitleFindFriendsFacebook,R.drawable.icon_facebook_circled, R.drawable.gradiant_facebook));
		categories.add(new FindFriendCategory(2, R.string.txtTitleFindFriendsTwitter,R.drawable.icon_twitter_circled, R.drawable.gradiant_twitter));
		categories.add(new FindFriendCategory(3, R.string.txtTitleFindFriendsAddressBook,R.drawable.icon_address_book_circled,R.drawable.gradiant_address_book));
		categories.add(new FindFriendCategory(4, R.string.txtTitleFindFriendsInstagram,R.drawable.icon_instagram_circled, R.drawable.gradiant_instagram));
		// Screen metrics are kept for converting the share card's 320dp size into pixels.
		metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		adapter = new FindFriendsOptionsAdapter(getActivity(), R.layout.item_find_friend_way,categories);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_find_friends, container,false);
		listFindFriends = (ListView) v.findViewById(R.id.listFindFriendsType);
		edtSearchUsers = (EditText) v.findViewById(R.id.edtSearchUser);
		btnFacebookLogin = (LoginButton) v.findViewById(R.id.btnFaceConnect);
		// Built on each view creation; the same path is written by the Instagram branch and
		// removed by onResume.
		pathName = Environment.getExternalStorageDirectory()+ "/Mivoro/instagramPhoto.png";
		edtSearchUsers.setHint(Utils.setFont(getActivity(), edtSearchUsers.getHint().toString(), "regular"));
		edtSearchUsers.setTypeface(spanFont.getCurrentTypeface());
		listFindFriends.setAdapter(adapter);

		listFindFriends.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, final long id) {
				// Positions follow the category order from onCreate; before each hand-off to the
				// activity the drawer is locked closed.
				if (position == 0) {
					if (activity.getDrawerLayout() != null)
						activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					activity.onMeetNewPeopleSelected();
				} else if (position == 1) {
					// Either the saved flag or a live session counts as logged in; isLoggedIn also
					// rewrites the flag to match the session.
					if (mSharedPreferences.getBoolean("is_facebook_login", false)|| isLoggedIn()) {
						if (activity.getDrawerLayout() != null)
							activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
						activity.onFacebookFriendsSelected(categories.get(1));
					} else {
						// The dialog is shown and the hidden Facebook button is clicked to start
						// login; the status callback set below receives the session changes.
						setProgressBar(getString(R.string.progressFacebookConnect));
						btnFacebookLogin.performClick();
						btnFacebookLogin.setOnErrorListener(new OnErrorListener() {
							@Override
							public void onError(FacebookException error) {
							
							}
						});
						btnFacebookLogin.setSessionStatusCallback(new Session.StatusCallback() {

							@Override
							public void call(Session session, SessionState state,
									Exception exception) {
								// Only an opened session proceeds; the "me" request is used as a
								// completion signal, since its user and response are not read, and
								// any other state just dismisses the dialog.
								if (session.isOpened()) {
									Request.newMeRequest(session,
											new Request.GraphUserCallback() {
												@Override
												public void onCompleted(GraphUser user,
														Response response) {
													
													if (activity.getDrawerLayout() != null)
														activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
													activity.onFacebookFriendsSelected(categories.get(1));
													stopProgressBar();
												}
											}).executeAsync();
								}else{
									stopProgressBar();
								}
							}
						});
					}
				} else if (position == 2) {
					// Without the saved Twitter flag a request token is fetched first; otherwise
					// the activity is told directly, as twitterLoggedIn also does.
					if (!mSharedPreferences.getBoolean("isTwitterLogedIn", false)) {
						taskLoginTwitter = new TaskLoginTwitter();
						// On Honeycomb and later the thread pool lets this task run alongside
						// other AsyncTasks instead of queueing on the serial default.
						if (Utils.hasHoneycomb()) {
							taskLoginTwitter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[] {});
						} else {
							taskLoginTwitter.execute(new Void[] {});
						}
					} else {
						if (activity.getDrawerLayout() != null)
							activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
						activity.onTwitterFriendsSelected(categories.get(2));
					}
				} else if (position == 3) {
					if (activity.getDrawerLayout() != null)
						activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					activity.onAddressBookPeopleSelected(categories.get(3));
				} else if (position == 4) {
						// The share card shows "@" plus the saved username, or only "@" when none
						// is stored.
						setProgressBar(getString(R.string.progressPostingInstagramFriends));
						LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
						instagramPicture = mInflater.inflate(R.layout.fragment_share_instagram_v2,null,false);
						TextView txtUsername = (TextView) instagramPicture.findViewById(R.id.txtBottom);
						imgUserProfile = (ImageView) instagramPicture.findViewById(R.id.imgUserPhoto);
						txtUsername.setTypeface(spanFont.getCurrentTypeface());
						txtUsername.setText("@"+ mSharedPreferences.getString("username", ""));
						// With a stored photo URL the card is rendered only after Picasso delivers
						// the circle-cropped photo; with none, it is rendered at once with the
						// layout's own image.
						if(!mSharedPreferences.getString("pic_url", "").equals("")){
							Picasso.with(getActivity())
							.load(mSharedPreferences.getString("pic_url", ""))
							.transform(new CircleTransformation())
							.into(profileTarget = new Target() {
								@Override
								public void onPrepareLoad(Drawable placeHolderDrawable) {

								}

								@Override
								public void onBitmapLoaded(Bitmap bitmap,
										LoadedFrom from) {
									imgUserProfile.setImageBitmap(bitmap);
									// A square bitmap of 320dp per side becomes the image that is
									// saved and shared.
									Bitmap clusterBitmap = Bitmap.createBitmap(Utils.dpToPx(320, metrics), Utils.dpToPx(320, metrics),Config.ARGB_8888);
									final Canvas canvas = new Canvas(clusterBitmap);
									instagramPicture.setDrawingCacheEnabled(true);
									// EXACTLY specs force the parentless view to the bitmap's
									// size, and layout must run before the drawing cache can be
									// drawn onto the canvas.
									instagramPicture.measure(MeasureSpec.makeMeasureSpec(canvas.getWidth(),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(canvas.getHeight(),MeasureSpec.EXACTLY));
									instagramPicture.layout(0, 0, instagramPicture.getMeasuredWidth(),instagramPicture.getMeasuredHeight());
									canvas.drawBitmap(instagramPicture.getDrawingCache(), 0, 0,new Paint());
									try {
										// The parent folder is created if missing; write errors
										// are only printed and instagramPost still runs with the
										// same path.
										new File(pathName).getParentFile().mkdirs();
										FileOutputStream out = new FileOutputStream(pathName);
										clusterBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
										out.close();
									} catch (Exception e) {e.printStackTrace();}
									instagramPost(pathName);
								}

								@Override
								public void onBitmapFailed(
										Drawable errorDrawable) {
									// A failed photo load ends the flow with a toast and nothing
									// is posted.
									stopProgressBar();
									Toast.makeText(activity, R.string.errorSocialInviteGeneral, Toast.LENGTH_SHORT).show();
								}	   
							});
						}else{
							// Same rendering as the photo branch, run synchronously on the click.
							Bitmap clusterBitmap = Bitmap.createBitmap(Utils.dpToPx(320, metrics), Utils.dpToPx(320, metrics),Config.ARGB_8888);
							final Canvas canvas = new Canvas(clusterBitmap);
							instagramPicture.setDrawingCacheEnabled(true);
							instagramPicture.measure(MeasureSpec.makeMeasureSpec(canvas.getWidth(),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(canvas.getHeight(),MeasureSpec.EXACTLY));
							instagramPicture.layout(0, 0, instagramPicture.getMeasuredWidth(),instagramPicture.getMeasuredHeight());
							canvas.drawBitmap(instagramPicture.getDrawingCache(), 0, 0,new Paint());
							try {
								new File(pathName).getParentFile().mkdirs();
								FileOutputStream out = new FileOutputStream(pathName);
								clusterBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
								out.close();
							} catch (Exception e) {e.printStackTrace();}
							instagramPost(pathName);
						}
						
				}
			}
		});

		edtSearchUsers.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the search action is handled; other actions return false so the editor
				// processes them normally.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Empty text gives a toast and no request; offline gives a different toast,
					// and neither shows the dialog.
					if (edtSearchUsers.getText().length() > 0) {
						hideKeyboard();
						if (Utils.isOnline(getActivity())) {
							setProgressBar(getString(R.string.progressSearchingUsers));
							taskSearchUsername = new TaskSearchUsername();
							if (Utils.hasHoneycomb()) {
								taskSearchUsername.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[] { edtSearchUsers.getText().toString() });
							} else {
								taskSearchUsername.execute(new String[] { edtSearchUsers.getText().toString() });
							}
						} else {
							Toast.makeText(getActivity(),R.string.errorConnectToInternetGeneral,Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(getActivity(), R.string.errorEnter1Char,Toast.LENGTH_SHORT).show();
					}
					// The action counts as consumed even when only a toast was shown.
					handled = true;
				}
				return handled;
			}
		});
		return v;
	}

	public interface IMyFriendsSelected {
		public void onSearchUser(Users users, String username);

		public void onMeetNewPeopleSelected();

		public void onFacebookFriendsSelected(FindFriendCategory category);

		public void onTwitterFriendsSelected(FindFriendCategory category);

		public void onContactsSelected();

		public void onAddressBookPeopleSelected(FindFriendCategory category);
		
		public void onMixPanel_InstagramInvite();
	}

	@Override
	public void onAttach(Activity activity) {
		// Only a FindFriends host is accepted; any other activity makes attach fail with
		// ClassCastException.
		if (activity instanceof FindFriends)
			callbackContacts = (IMyFriendsSelected) activity;
		else
			throw new ClassCastException("Activity does implement callbacks");
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		callbackContacts = null;
		super.onDetach();
	}

	@Override
	public void onPause() {
		stopProgressBar();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Only tasks still running are cancelled; their onPostExecute also checks isAdded in case
		// they finish after detach.
		if (taskSearchUsername != null)
			if (taskSearchUsername.getStatus() == AsyncTask.Status.RUNNING)
				taskSearchUsername.cancel(true);
		if (taskLoginTwitter != null)
			if (taskLoginTwitter.getStatus() == AsyncTask.Status.RUNNING)
				taskLoginTwitter.cancel(true);
		super.onDestroy();
	}

	public void hideKeyboard() {
		// Uses the search field's window token, so the field must already be laid out.
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtSearchUsers.getWindowToken(), 0);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_friends, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected = false;
		switch (item.getItemId()) {
		case R.id.menuFindFriends:
			// The menu's find-friends item goes to onContactsSelected when a host is attached; any
			// other item goes to the superclass.
			if (callbackContacts != null) {
				callbackContacts.onContactsSelected();
			}
			isSelected = true;
			break;
		default:
			isSelected = super.onOptionsItemSelected(item);
			break;
		}

		return isSelected;
	}

	@Override
	public void onResume() {
		// Each resume deletes any leftover share card, for example after returning from the
		// Instagram app.
		File fcheck = new File(pathName);
		if(fcheck.exists()){
			fcheck.delete();
		}
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Reads the active Facebook session and writes the result into "is_facebook_login" on every
	 * call, so the flag follows the session.
	 */
	public boolean isLoggedIn() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			Editor e = mSharedPreferences.edit();
			e.putBoolean("is_facebook_login", true);
			e.commit();
			return true;
		} else {
			Editor e = mSharedPreferences.edit();
			e.putBoolean("is_facebook_login", false);
			e.commit();
			return false;
		}
	}


	class TaskSearchUsername extends AsyncTask<String, Void, Users> {
		@Override
		protected Users doInBackground(String... params) {
			// Falls back to domain 1 and an empty token when the preferences lack them; only the
			// first parameter is used as the search text.
			return MivoroAPI.searchUsers(mSharedPreferences.getInt("domain", 1),
					mSharedPreferences.getString("user_token", ""), null,
					params[0], null, null, null, false, PAGE_LIMIT, page_offset);
		}

		@Override
		protected void onPostExecute(Users result) {
			super.onPostExecute(result);
			// Nothing is touched if the fragment was removed while the request ran.
			if (isAdded()) {
				stopProgressBar();
				// A successful reply with a null or empty list shows errorNoUsers; a successful
				// reply with users goes to onSearchUser with the field's current text; a null or
				// failed reply only dismisses the dialog.
				if (result != null && result.success
						&& ((result.users != null && result.users.size() == 0)
						|| result.users == null)) {
					Toast.makeText(activity, R.string.errorNoUsers,Toast.LENGTH_SHORT).show();
				} else if (result != null && result.success) {
					usersSearched = result;
					activity.onSearchUser(usersSearched, edtSearchUsers.getText().toString());
				}
			}
		}

	}

	public void instagramPost(String pathName){
		// When detached, only the dialog is dismissed.
		if (isAdded()) {
			callbackContacts.onMixPanel_InstagramInvite();
			// The launch intent serves as an installed check: null sends the user to the store
			// page instead of sharing.
			Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
			if (intent != null) {
				try {
					// Sends the PNG as a file URI to the Instagram package only; a failure to
					// start it shows a toast.
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("image/*");
					shareIntent.setPackage("com.instagram.android");
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + pathName));
					startActivity(shareIntent);
				} catch (Exception e) {
					Toast.makeText(getActivity(), R.string.errorInstagramPost,Toast.LENGTH_SHORT).show();
				}
			} else {
				// bring user to the market
				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				marketIntent.setData(Uri.parse("market://details?id=com.instagram.android"));
				startActivity(marketIntent);
			}
		}
		// Runs on every path, so the dialog started by the Instagram click always ends here.
		stopProgressBar();
	}
	
	public void setProgressBar(String text) {
		// Back press dismisses the dialog but does not cancel whatever task it was shown for.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
		});
		progressDialog.setMessage(text);
		progressDialog.show();
	}

	public void stopProgressBar() {
		// Exceptions from dismissing, such as when the window is already gone, are swallowed.
		try {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	class TaskLoginTwitter extends AsyncTask<Void, Void, RequestToken> {

		@Override
		protected RequestToken doInBackground(Void... data) {
			// The request token is fetched off the main thread; null means it could not be
			// obtained.
			return TwitterUtil.getInstance().getRequestToken("oauth://mivoroAppHome",false);
		}

		@Override
		protected void onPostExecute(RequestToken result) {
			super.onPostExecute(result);
			if (isAdded()) {
				stopProgressBar();
				if (result != null) {
					try{
						// The authentication URL is switched to https before it is opened in a
						// browser; any error opening it gives a toast.
						String url = result.getAuthenticationURL().replace("http://", "https://");
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
					}catch(Exception e){
						Toast.makeText(getActivity(),R.string.errorObtainTwitterInfoFindFriends, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getActivity(),R.string.errorObtainTwitterInfo, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Locks the drawer first, but hands off to the Twitter friends screen only while the host
	 * activity is present and not finishing.
	 */
	public void twitterLoggedIn() {
		if (activity.getDrawerLayout() != null)
			activity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		if(getActivity() != null && !getActivity().isFinishing()){
			activity.onTwitterFriendsSelected(categories.get(2));
		}
	}
}
