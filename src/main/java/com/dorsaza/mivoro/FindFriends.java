/*
 * An activity that hosts the find-friends screen, showing FindFriendsFragment under a side drawer
 * when the launch intent asks for one, or without a drawer otherwise. Each selection callback from
 * the fragments hides the current fragment and adds a new one above it on the back stack, then
 * sends an analytics event through Mixpanel. When the activity is opened or re-delivered with a
 * data URI, it exchanges the Twitter oauth_verifier for an access token off the main thread, saves
 * the token in shared preferences and tells the find-friends fragment. publishFacebookStory makes
 * sure the session holds publish permission, renders a share card with the username and round
 * profile photo into a bitmap, saves it as a PNG, and uploads it to Facebook behind a progress
 * dialog.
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
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.dorsaza.mivoro.adapters.SideMenuAdapter;
import com.dorsaza.mivoro.fragments.FindFriendsFragment;
import com.dorsaza.mivoro.fragments.FindFriendsPeopleFragment;
import com.dorsaza.mivoro.fragments.FindRandomPeopleFragment;
import com.dorsaza.mivoro.fragments.MyContactsFragment;
import com.dorsaza.mivoro.objects.FindFriendCategory;
import com.dorsaza.mivoro.objects.SideItem;
import com.dorsaza.mivoro.utils.CircleTransformation;
import com.dorsaza.mivoro.utils.InformationUtils;
import com.dorsaza.mivoro.utils.TwitterUtil;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.ActionTextSpan;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.Users;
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
 * The two interfaces are the channel from the hosted fragments back into this activity:
 * FindFriendsFragment reports which source the user picked, and FindFriendsPeopleFragment reports
 * contact and invite actions for analytics.
 */
public class FindFriends extends ActionBarActivity implements FindFriendsFragment.IMyFriendsSelected,
        FindFriendsPeopleFragment.IMixPanel_FindFriends {
    /**
     * Name of the preference file that holds the Twitter token data written by the task below,
     * plus the username and pic_url read when the share card is built.
     */
    private final String PREFS_NAME = "mivoroPrefFile";
    /**
     * Tag given to the base FindFriendsFragment so the Twitter task can find it again in the
     * fragment manager.
     */
    private final String TAG_FIND_FRIENDS = "TAG_FIND_FRIENDS";
    private SharedPreferences mSharedPreferences;

    private DisplayMetrics metrics;

    //Fragment being used
    private Fragment currentFragment;

    /**
     * Taken from the "shouldHaveSideMenu" intent extra and false when there are no extras. When
     * false, the drawer fields below stay null, so drawer code checks this flag or tests
     * mDrawerLayout for null first.
     */
    private boolean shouldHaveSideMenu;

    //Side Menu Fragment
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;

    //Twitter information attributes
    private TaskGetTwitterInformation taskGetTwitterInfo;

    //Instagram task
    private String pathName;
    /**
     * Off-screen share card inflated anew by each publish attempt. It is held in a field because
     * the Picasso callback fills and renders it after the load finishes.
     */
    private View instagramPicture;
    /**
     * Photo view inside the share card, set from the loaded circular bitmap before the card is
     * rendered.
     */
    private ImageView imgUserProfile;
    // Picasso holds its target only weakly, so the profile photo target is kept here until it loads.
    private Target profilePhotoTarget;

    //For ProgressDialog
    private ProgressDialog progressDialog;

    /**
     * Supplies the "regular" typeface given to the username label on the share card.
     */
    private ActionTextSpan spanFont;

    //Twitter Task
    class TaskGetTwitterInformation extends AsyncTask<String, Void, AccessToken> {
        @Override
        protected AccessToken doInBackground(String... params) {
            Twitter twitter = TwitterUtil.getInstance().getTwitter();
            RequestToken requestToken = TwitterUtil.getInstance().getRequestToken("oauth://mivoroAppHome", false);
            AccessToken accessToken = null;
            try {
                // params[0] is the oauth_verifier query parameter that initControlTwitter read
                // from the callback URI.
                accessToken = twitter.getOAuthAccessToken(requestToken, params[0]);
            } catch (Exception e) {
                // The exception is dropped and accessToken stays null, which onPostExecute treats
                // as failure and reports with an error toast.
                e.getLocalizedMessage();
            }
            return accessToken;
        }

        @Override
        protected void onPostExecute(AccessToken result) {
            super.onPostExecute(result);

            // Runs on the main thread. A non-null token is saved as user id, token, secret and
            // screen name, together with the logged-in flag. commit writes synchronously, so these
            // values are already stored when the fragment is told.
            if (result != null) {
                SharedPreferences.Editor e = mSharedPreferences.edit();
                e.putLong("twitterUserID", result.getUserId());
                e.putString("oauth_token", result.getToken());
                e.putString("oauth_token_secret", result.getTokenSecret());
                e.putString("twitterScreenName", result.getScreenName());
                e.putBoolean("isTwitterLogedIn", true);
                e.commit();
                // The fragment is notified only while the find-friends list is current.
                if (currentFragment instanceof FindFriendsFragment) {
                    // The fragment is found by its tag; the null check covers the case where no
                    // fragment with that tag is attached.
                    FindFriendsFragment fragment = (FindFriendsFragment) getSupportFragmentManager().
                            findFragmentByTag(TAG_FIND_FRIENDS);
                    if (fragment != null) {
                        fragment.twitterLoggedIn();
                    }
                }
            } else {
                Toast.makeText(FindFriends.this, R.string.errorObtainTwitterInfo, Toast.LENGTH_LONG).show();
            }
        }
    }

    //Facebook attributes
    private static final List<String> PERMISSIONS = Arrays
            .asList("publish_actions");
    /**
     * Gets each lifecycle call of this activity (create, resume, pause, destroy, save state,
     * activity result) and sends Facebook session changes to callback.
     */
    private UiLifecycleHelper uiHelper;
    private Session session;
    /**
     * Set when a publish starts and left true while a publish-permission request is pending, so
     * the next opened session state in onSessionStateChange calls publishFacebookStory again. It
     * is cleared once the permission is found.
     */
    private boolean isPostToFacebookActive;
    String fbPhotoAddress = null;

    /**
     * Every session state change goes through onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state,
                         Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    //Mixpanel Tracker
    private MixpanelAPI mixpanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is created and given onCreate first, so its session tracking is active before
        // any other setup runs.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        InformationUtils.activateBugsense(this);

        // The Mixpanel project token is picked by MivoroAPI._DEBUG, which keeps debug and release
        // events in separate projects.
        if (MivoroAPI._DEBUG)
            mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_DEV_TOKEN");
        else
            mixpanel = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_PROD_TOKEN");

        shouldHaveSideMenu = false;

        // With no extras the flag stays false and the plain layout without a drawer is used.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            shouldHaveSideMenu = extras.getBoolean("shouldHaveSideMenu");
        }

        // Drawer branch: the layout, the nav list, the toggle and the action bar setup all depend
        // on the drawer layout being present.
        if (shouldHaveSideMenu) {
            setContentView(R.layout.activity_drawer_layout);

            //Initialize Drawer Layout
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerList = (ListView) findViewById(R.id.left_drawer);

            // Set the adapter for the list view
            ArrayList<SideItem> navList = new ArrayList<SideItem>();
            // List order fixes the positions handled in setCurrentNavItem: 0 opens HomePage, 1
            // opens CreateMivoro, 2 is this screen.
            navList.add(new SideItem(getString(R.string.txtSideItem1),
                    R.drawable.icon_inbox_purple, R.drawable.icon_inbox_white));
            navList.add(new SideItem(getString(R.string.txtSideItem5),
                    R.drawable.icon_create_mivoro_medium_inactive,
                    R.drawable.icon_create_mivoro_medium_active));
            navList.add(new SideItem(getString(R.string.txtSideItem3),
                    R.drawable.icon_add_contacts_purple,
                    R.drawable.icon_add_contacts_white));

            // The adapter gets the list view as well as the items, alongside the two icons each
            // SideItem carries.
            SideMenuAdapter navAdapter = new SideMenuAdapter(this, mDrawerList, R.layout.item_sideitem, navList);
            mDrawerList.setAdapter(navAdapter);

            // Clicks go to setCurrentNavItem, which opens the matching activity and closes the
            // drawer.
            mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setCurrentNavItem(position);
                }
            });

            // ActionBarDrawerToggle ties together the the proper interactions
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.blank, R.string.blank);

            // Set the drawer toggle as the DrawerListener
            mDrawerLayout.setDrawerListener(mDrawerToggle);

            // Home-as-up makes taps on the app icon reach onOptionsItemSelected, where the drawer
            // toggle handles them.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // On Honeycomb and later the icon is transparent so that only the drawer indicator
            // shows; older versions show the launcher icon.
            if (Utils.hasHoneycomb())
                getSupportActionBar().setIcon(android.R.color.transparent);
            else
                getSupportActionBar().setIcon(R.drawable.ic_launcher);
            getSupportActionBar().setTitle(Utils.setFont(FindFriends.this, getString(R.string.titleFindFriends), "medium"));

            currentFragment = FindFriendsFragment.newInstance();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // replace with TAG_FIND_FRIENDS puts the base fragment into the container; overlays
            // added later by the selection callbacks sit on top of it.
            ft.replace(R.id.simple_fragment, currentFragment, TAG_FIND_FRIENDS).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();

            // Position 2 is this screen, so it is checked to start with.
            mDrawerList.setItemChecked(2, true);
        } else {
            // Without a drawer, a single-container layout holds the same base fragment.
            setContentView(R.layout.layout_fragment);

            currentFragment = FindFriendsFragment.newInstance();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.simple_fragment, currentFragment, TAG_FIND_FRIENDS).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        }

        // One dialog is created here and reused by setProgressBar and stopProgressBar for every
        // Facebook upload.
        progressDialog = new ProgressDialog(FindFriends.this);

        // Destination of the rendered share card, in a Mivoro folder under external storage; each
        // publish overwrites the same file.
        pathName = Environment.getExternalStorageDirectory() + "/Mivoro/instagramPhoto.png";
        spanFont = new ActionTextSpan(this, "regular");

        // Loaded before initControlTwitter starts the task whose onPostExecute writes into this
        // preference object.
        mSharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Covers the case where the activity is created directly by the Twitter callback URI.
        initControlTwitter();

        //Display metrics
        metrics = new DisplayMetrics();
        // Screen metrics are needed to turn the 320dp share-card size into pixels.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    /**
     * The flag is tested first, so mDrawerToggle, which is null without a drawer, is never touched
     * in that case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (shouldHaveSideMenu && mDrawerToggle.onOptionsItemSelected(item))
            return true;
        // Handle your other action bar items...
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The InformationUtils services started here are stopped in onStop, which keeps them tied
        // to the time the activity is visible.
        InformationUtils.activateFlurry(this);

        InformationUtils.activateUrbanAirship(this);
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

        // The Facebook helper must see resume and pause so it can track the active session while
        // the activity is in front.
        uiHelper.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        uiHelper.onDestroy();

        // Sends any Mixpanel events still queued before the activity goes away.
        mixpanel.flush();
    }

    @Override
    protected void onPause() {
        super.onPause();

        uiHelper.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after state restore so the drawer indicator matches whether the drawer is open.
        if (shouldHaveSideMenu)
            mDrawerToggle.syncState();
    }

    /**
     * Items 0 and 1 start other activities, and position 2 only closes the drawer. Before ICS the
     * check is moved back to item 2 so this screen stays highlighted.
     */
    public void setCurrentNavItem(int position) {
        switch (position) {
            case 0:
                if (!Utils.hasICS()) {
                    mDrawerList.setItemChecked(position, false);
                    mDrawerList.setItemChecked(2, true);
                }

                Intent intentHome = new Intent(FindFriends.this, HomePage.class);
                startActivity(intentHome);
                break;
            case 1:
                if (!Utils.hasICS()) {
                    mDrawerList.setItemChecked(position, false);
                    mDrawerList.setItemChecked(2, true);
                }

                Intent intentSong = new Intent(FindFriends.this, CreateMivoro.class);
                startActivity(intentSong);
                break;
            default:
                //Nothing.
        }

        // In this file the method is reached only from the drawer click listener, so mDrawerLayout
        // and mDrawerList are set here.
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Keep the new intent so the Twitter callback data is read from it
        setIntent(intent);
        // Repeats the token exchange from onCreate for a callback URI that reaches an activity
        // that is already running.
        initControlTwitter();
    }

    /**
     * Any data URI on the current intent starts the task. For example, a URI ending in
     * "?oauth_verifier=abc" passes "abc", and a URI without that parameter passes null.
     */
    public void initControlTwitter() {
        Uri data = getIntent().getData();
        if (data != null) {
            String verifier = data
                    .getQueryParameter("oauth_verifier");
            taskGetTwitterInfo = new TaskGetTwitterInformation();
            // From Honeycomb on, plain execute runs tasks one at a time on a serial executor, so
            // the thread pool keeps this network call from queuing behind other AsyncTasks.
            if (Utils.hasHoneycomb())
                taskGetTwitterInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, verifier);
            else
                taskGetTwitterInfo.execute(verifier);
        }
    }

    /**
     * Facebook login and permission dialogs return here. The result goes to the active session and
     * to the helper so that the pending request can finish and raise a session state change.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Facebook
        if (Session.getActiveSession() != null) {
            Session.getActiveSession()
                    .onActivityResult(this, requestCode, resultCode, data);
            uiHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * When the session opens with a publish pending, for example just after the user grants
     * publish_actions, publishFacebookStory runs again and this time finds the permission.
     */
    private void onSessionStateChange(Session session, SessionState state,
                                      Exception exception) {
        if (state.isOpened()) {
            if (isPostToFacebookActive) {
                //Post to Facebook.
                publishFacebookStory();
            }
        } else if (state.isClosed()) {
            // DoNothing.
        }
    }

    /**
     * Locks the drawer closed (when there is one) and shows the action bar, then puts
     * MyContactsFragment over the hidden current fragment with a plain commit.
     */
    @Override
    public void onContactsSelected() {
        if (mDrawerLayout != null)
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        getSupportActionBar().show();
        //Start MyContacts fragment.
        Fragment fragment = MyContactsFragment.newInstance();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);

        // Hiding instead of replacing keeps the base fragment and its state alive; popping the
        // back stack undoes both the add and the hide, so the base fragment is shown again.
        if (currentFragment != null)
            ft.hide(currentFragment);

        ft.add(R.id.simple_fragment, fragment).addToBackStack(null).commit();
    }

    /**
     * Returns null when the activity was started without a side menu.
     */
    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * True when every element of subset is in superset, so an empty subset gives true. For
     * example, ["publish_actions"] against ["public_profile"] gives false at the first element.
     */
    private boolean isSubsetOf(Collection<String> subset,
                               Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * When publish permission is missing, it asks for it and returns; the session callback then
     * calls this method again. With the permission present, it posts on the open session, or first
     * opens one and fetches the user.
     */
    public void publishFacebookStory() {
        // Set before the check so that, if a permission request starts, onSessionStateChange knows
        // to resume publishing.
        isPostToFacebookActive = true;
        session = Session.getActiveSession();
        List<String> permissions = session.getPermissions();
        if (!isSubsetOf(PERMISSIONS, permissions)) {
            try {
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                        this, PERMISSIONS);
                // The request is asynchronous. Its answer comes through onActivityResult and then
                // a session state change, not as a return value here.
                session.requestNewPublishPermissions(newPermissionsRequest);
            } catch (Exception e) {
            }
        } else {
            // Cleared so that later session changes do not start another post.
            isPostToFacebookActive = false;

            if (!session.isOpened()) {
                // Opens the session with the login UI allowed; the card is built only after a "me"
                // request returns a user.
                Session.openActiveSession(this, true, new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state,
                                     Exception exception) {
                        if (session.isOpened()) {
                            Request.newMeRequest(session,
                                    new Request.GraphUserCallback() {
                                        @Override
                                        public void onCompleted(GraphUser user,
                                                                Response response) {
                                            // With no user nothing more happens, and no dialog or
                                            // toast is shown.
                                            if (user != null) {
                                                setProgressBar(getString(R.string.progressPostingFacebookPhoto));

                                                LayoutInflater mInflater = (LayoutInflater) FindFriends.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                                // Inflated without a parent, so the view is never
                                                // attached and has to be measured and laid out by
                                                // hand before it can be drawn.
                                                instagramPicture = mInflater.inflate(R.layout.fragment_share_instagram_v2, null, false);

                                                TextView txtUsername = (TextView) instagramPicture.findViewById(R.id.txtBottom);
                                                imgUserProfile = (ImageView) instagramPicture.findViewById(R.id.imgUserPhoto);

                                                txtUsername.setTypeface(spanFont.getCurrentTypeface());

                                                // With no stored username the label reads just "@".
                                                txtUsername.setText("@" + mSharedPreferences.getString("username", ""));
                                                // When a photo URL is stored, the card is rendered
                                                // only after Picasso delivers the round bitmap;
                                                // otherwise it is rendered at once without a photo.
                                                if (!mSharedPreferences.getString("pic_url", "").equals("")) {
                                                    // profilePhotoTarget holds a strong reference to the
                                                    // target until Picasso calls it back.
                                                    Picasso.with(FindFriends.this)
                                                            .load(mSharedPreferences.getString("pic_url", ""))
                                                            .transform(new CircleTransformation())
                                                            .into(profilePhotoTarget = new Target() {
                                                                @Override
                                                                public void onBitmapFailed(Drawable errorDrawable) {
                                                                    // A failed photo load ends the attempt: the dialog
                                                                    // is dismissed, an error is shown and nothing is
                                                                    // uploaded.
                                                                    stopProgressBar();
                                                                    Toast.makeText(FindFriends.this, R.string.errorUploadToFacebook, Toast.LENGTH_SHORT).show();
                                                                }

                                                                @Override
                                                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                                                    imgUserProfile.setImageBitmap(bitmap);


                                                                    // A square ARGB bitmap, Utils.dpToPx(320, metrics)
                                                                    // pixels on each side, is the canvas the card is
                                                                    // drawn into.
                                                                    Bitmap clusterBitmap = Bitmap.createBitmap(Utils.dpToPx(320, metrics), Utils.dpToPx(320, metrics), Bitmap.Config.ARGB_8888);
                                                                    Canvas canvas = new Canvas(clusterBitmap);
                                                                    instagramPicture.setDrawingCacheEnabled(true);
                                                                    // A detached view has zero size until it is measured
                                                                    // and laid out. EXACTLY specs force it to the canvas
                                                                    // size so that its drawing cache holds the whole
                                                                    // card.
                                                                    instagramPicture.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY),
                                                                            View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
                                                                    instagramPicture.layout(0, 0, instagramPicture.getMeasuredWidth(), instagramPicture.getMeasuredHeight());
                                                                    // The cached rendering of the card is copied onto
                                                                    // the bitmap at the origin.
                                                                    canvas.drawBitmap(instagramPicture.getDrawingCache(), 0f, 0f, new Paint());
                                                                    try {
                                                                        // A failed file write is only logged, and the upload
                                                                        // still goes ahead with the bitmap in memory.
                                                                        FileOutputStream out = new FileOutputStream(pathName);
                                                                        clusterBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                                                        out.close();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    facebookPost(clusterBitmap);
                                                                }

                                                                @Override
                                                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                                                }
                                                            });
                                                } else {
                                                    // Same card rendering as in the load callback, used
                                                    // when no profile photo URL is stored.
                                                    Bitmap clusterBitmap = Bitmap.createBitmap(Utils.dpToPx(320, metrics), Utils.dpToPx(320, metrics), Bitmap.Config.ARGB_8888);
                                                    Canvas canvas = new Canvas(clusterBitmap);
                                                    instagramPicture.setDrawingCacheEnabled(true);
                                                    instagramPicture.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY),
                                                            View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
                                                    instagramPicture.layout(0, 0, instagramPicture.getMeasuredWidth(), instagramPicture.getMeasuredHeight());
                                                    canvas.drawBitmap(instagramPicture.getDrawingCache(), 0f, 0f, new Paint());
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
            } else {
                // The session is already open here, so the card is built straight away with the
                // same steps as the branch above.
                if (session != null) {
                    setProgressBar(getString(R.string.progressPostingFacebookPhoto));

                    LayoutInflater mInflater = (LayoutInflater) FindFriends.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    instagramPicture = mInflater.inflate(R.layout.fragment_share_instagram_v2, null, false);

                    TextView txtUsername = (TextView) instagramPicture.findViewById(R.id.txtBottom);
                    imgUserProfile = (ImageView) instagramPicture.findViewById(R.id.imgUserPhoto);

                    txtUsername.setTypeface(spanFont.getCurrentTypeface());

                    txtUsername.setText("@" + mSharedPreferences.getString("username", ""));
                    // As in the branch above, a stored photo URL delays rendering until the round
                    // bitmap arrives.
                    if (!mSharedPreferences.getString("pic_url", "").equals("")) {
                        Picasso.with(FindFriends.this)
                                .load(mSharedPreferences.getString("pic_url", ""))
                                .transform(new CircleTransformation())
                                .into(profilePhotoTarget = new Target() {
                                    @Override
                                    public void onBitmapFailed(Drawable errorDrawable) {
                                        // A failed photo load stops the attempt before anything is
                                        // uploaded.
                                        stopProgressBar();
                                        Toast.makeText(FindFriends.this, R.string.errorUploadToFacebook, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                        imgUserProfile.setImageBitmap(bitmap);


                                        // Renders the card at its 320dp square size, saves the PNG
                                        // and uploads the bitmap.
                                        Bitmap clusterBitmap = Bitmap.createBitmap(Utils.dpToPx(320, metrics), Utils.dpToPx(320, metrics), Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(clusterBitmap);
                                        instagramPicture.setDrawingCacheEnabled(true);
                                        instagramPicture.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY),
                                                View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
                                        instagramPicture.layout(0, 0, instagramPicture.getMeasuredWidth(), instagramPicture.getMeasuredHeight());
                                        canvas.drawBitmap(instagramPicture.getDrawingCache(), 0f, 0f, new Paint());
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
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                                    }
                                });
                    } else {
                        // No photo URL: the card is rendered straight away without a profile
                        // picture.
                        Bitmap clusterBitmap = Bitmap.createBitmap(Utils.dpToPx(320, metrics), Utils.dpToPx(320, metrics), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(clusterBitmap);
                        instagramPicture.setDrawingCacheEnabled(true);
                        instagramPicture.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
                        instagramPicture.layout(0, 0, instagramPicture.getMeasuredWidth(), instagramPicture.getMeasuredHeight());
                        canvas.drawBitmap(instagramPicture.getDrawingCache(), 0f, 0f, new Paint());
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
    }

    /**
     * Uploads the bitmap as a photo on the active session. The callback always dismisses the
     * dialog, shows toasts only while the activity is not finishing, and counts the upload as done
     * only when the response has a non-empty string "id".
     */
    private void facebookPost(Bitmap clusterBitmap) {
        // Start callback when callback is received for image uploading.
        Request.Callback uploadPhotoRequestCallback = new Request.Callback() {
            public void onCompleted(Response response) {
                stopProgressBar();
                if (!FindFriends.this.isFinishing()) {
                    // A response error shows the error toast; the id check below runs afterwards
                    // and shows its own result.
                    if (response.getError() != null) {
                        Toast.makeText(FindFriends.this, R.string.errorUploadToFacebook, Toast.LENGTH_SHORT).show();
                    }
                    if (response != null && response.getGraphObject() != null
                            && response.getGraphObject().getProperty("id") != null) {
                        // Object has the Id
                        Object graphResponse = response.getGraphObject().getProperty("id");
                        // Success needs a non-empty string id. An id that is missing, empty or not
                        // a string takes the error path.
                        if (graphResponse != null && graphResponse instanceof String
                                && !TextUtils.isEmpty((String) graphResponse)) {// Photo
                            // has
                            // been
                            // uploaded.
                            Toast.makeText(FindFriends.this, R.string.successUploadToFacebook, Toast.LENGTH_SHORT).show();
                        } else {// Object does not have id, it.
                            Toast.makeText(FindFriends.this, R.string.errorUploadToFacebook, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(FindFriends.this, R.string.errorUploadToFacebook, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        Request request = Request.newUploadPhotoRequest(
                Session.getActiveSession(), clusterBitmap,
                uploadPhotoRequestCallback);
        // The parameters are read and set back unchanged, so the upload carries only what
        // newUploadPhotoRequest put in.
        Bundle params = request.getParameters();
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * The dialog can be cancelled with back, which only dismisses it; the upload keeps running,
     * and stopProgressBar later finds it hidden.
     */
    public void setProgressBar(String text) {
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        });
        progressDialog.setMessage(text);
        progressDialog.show();
    }

    /**
     * Can be called when the dialog is not showing or its window is gone, because any exception
     * from dismiss is ignored.
     */
    public void stopProgressBar() {
        try {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception err) {
        }
    }

    //Implementation for IMyFriendsSelected.

    @Override
    public void onMeetNewPeopleSelected() {
        // The source is tracked first. Unlike the other selections, this one hides the action bar
        // while the random-people fragment is on screen.
        OnMixPanel_Source("Meet New Users");

        getSupportActionBar().hide();

        Fragment fragment = FindRandomPeopleFragment.newInstance(false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);

        if (currentFragment != null)
            ft.hide(currentFragment);

        ft.add(R.id.simple_fragment, fragment);
        // commitAllowingStateLoss lets the transaction go through after the state has been saved
        // without throwing, but that change may be missing after a restore.
        ft.addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * The same overlay pattern, with the chosen category passed into FindFriendsPeopleFragment.
     */
    @Override
    public void onFacebookFriendsSelected(FindFriendCategory category) {
        OnMixPanel_Source("Facebook Friends");

        Fragment fragment = FindFriendsPeopleFragment.newInstance(category, false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);

        if (currentFragment != null)
            ft.hide(currentFragment);

        ft.add(R.id.simple_fragment, fragment);
        ft.addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Same as the Facebook case, except for the tracked source.
     */
    @Override
    public void onTwitterFriendsSelected(FindFriendCategory category) {
        OnMixPanel_Source("Twitter Friends");

        Fragment fragment = FindFriendsPeopleFragment.newInstance(category, false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);

        if (currentFragment != null)
            ft.hide(currentFragment);

        ft.add(R.id.simple_fragment, fragment);
        ft.addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Same overlay flow, tracked as "Address Book".
     */
    @Override
    public void onAddressBookPeopleSelected(FindFriendCategory category) {
        OnMixPanel_Source("Address Book");

        Fragment fragment = FindFriendsPeopleFragment.newInstance(category, false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);

        if (currentFragment != null)
            ft.hide(currentFragment);

        ft.add(R.id.simple_fragment, fragment);
        ft.addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void onSearchUser(Users users, String username) {
        OnMixPanel_Source("User Search");

        // The search result and the typed username go straight into the fragment's constructor
        // instead of a newInstance factory.
        Fragment fragment = new FindFriendsPeopleFragment(users, username, false);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);

        // The back-stack entry is recorded when the transaction commits, so calling it before add
        // still makes the whole hide-and-add reversible.
        ft.addToBackStack(null);
        if (currentFragment != null)
            ft.hide(currentFragment);

        ft.add(R.id.simple_fragment, fragment).commitAllowingStateLoss();
    }

    /**
     * Sends PERFORM_FIND_FRIENDS with a "Screen Source" property. If put throws, the exception is
     * ignored and the event is still sent with the properties it already has.
     */
    public void OnMixPanel_Source(String source) {
        JSONObject props = new JSONObject();
        try {
            props.put("Screen Source", source);
        } catch (Exception e) {
        }
        mixpanel.track(MixPanelConstants.PERFORM_FIND_FRIENDS, props);
    }

    /**
     * Tracks added contacts with their source and count, for example ("Address Book", 3).
     */
    @Override
    public void OnMixPanel_Contact_Added(String source, int numOfAdds) {
        JSONObject props = new JSONObject();
        try {
            props.put("Screen Source", source);
            props.put("Number of Users Added", numOfAdds);
        } catch (Exception e) {
        }
        mixpanel.track(MixPanelConstants.PERFORM_ADDED_CONTACT, props);
    }

    /**
     * Tracks a removed contact with the screen it was removed from.
     */
    @Override
    public void OnMixPanel_Contact_Removed(String source) {
        JSONObject props = new JSONObject();
        try {
            props.put("Screen Source", source);
        } catch (Exception e) {
        }
        mixpanel.track(MixPanelConstants.PERFORM_REMOVE_CONTACT, props);
    }

    /**
     * The invite channel is stored under "Post Type", not "Screen Source".
     */
    @Override
    public void OnMixPanel_Invite(String source) {
        JSONObject props = new JSONObject();
        try {
            props.put("Post Type", source);
        } catch (Exception e) {
        }
        mixpanel.track(MixPanelConstants.INVITE, props);
    }

    /**
     * An Instagram invite is tracked as a general invite with post type "Instagram".
     */
    @Override
    public void onMixPanel_InstagramInvite() {
        OnMixPanel_Invite("Instagram");
    }
}
