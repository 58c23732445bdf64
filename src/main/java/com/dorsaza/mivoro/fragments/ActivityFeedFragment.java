/*
 * Shows the user's inbox of Activity rows in a ListView, loads it from MivoroAPI with AsyncTasks,
 * and lets the user open, delete and befriend from the rows. onCreate checks the stored user_token
 * to choose explore mode (no token) or full mode, and builds the single listOfActivities that
 * ActivityFeedAdapter draws. The tasks change that list only in onPostExecute, on the UI thread,
 * and then call notifyDataSetChanged. Rows come in through pull-to-refresh or refreshActivityFeed
 * (TaskGetActivityFeed, which replaces the list) and through scrolling near the end
 * (TaskGetMoreActivityFeed, which appends a page); isNotGettingMoreActivities gates the paging.
 * Friend changes are applied to the list first and rolled back by their task on failure, and
 * deletes are confirmed in a dialog, reached by context menu on older platforms or by swipe on
 * newer ones. The host must be a HomePage that implements the three nested interfaces, and it
 * drives the upload banner through setSharePosition.
 */
package com.dorsaza.mivoro.fragments;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsaza.mivoro.CreateMivoro;
import com.dorsaza.mivoro.HomePage;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.SignUp;
import com.dorsaza.mivoro.adapters.ActivityFeedAdapter;
import com.dorsaza.mivoro.customviews.SwipeDismissListViewTouchListener;
import com.dorsaza.mivoro.utils.CircleTransformation;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.ActionTextSpan;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.Activity;
import com.mivoro.api.models.ActivityFeed;
import com.mivoro.api.models.ServerResponse;
import com.mivoro.api.models.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implements the pull-to-refresh listener (onRefreshStarted), the adapter's friendship callback
 * (onFriendshipAdded and onFriendshipRemoved) and the swipe listener's DismissCallbacks
 * (canDismiss and onDismiss), so this one object is handed to all three components.
 */
public class ActivityFeedFragment extends Fragment implements OnRefreshListener,
        ActivityFeedAdapter.OnFriendshipChangedVIAActivity,
        SwipeDismissListViewTouchListener.DismissCallbacks {

    // data
    private ArrayList<Activity> listOfActivities;
    /**
     * Built once in onCreate over listOfActivities itself, so the adapter reads the same list
     * instance that the tasks clear, append to and remove from. Each such change has to be
     * followed by notifyDataSetChanged on the UI thread.
     */
    private ActivityFeedAdapter adapter;
    /**
     * Page size for TaskGetMoreActivityFeed and refreshActivityFeed. A page shorter than this is
     * read as the end of the feed: 7 rows back from a request for 15 stops further paging.
     */
    private final int PAGE_LIMIT = 15;
    /**
     * Row index the next page starts from. onScroll sets it to the current list size just before
     * TaskGetMoreActivityFeed starts. TaskGetActivityFeed resets it to 0 in onPreExecute because
     * its doInBackground reads this field instead of a parameter.
     */
    private int offset;
    /**
     * Name of the private preferences file that holds user_token, user_id, username, domain and
     * the onboarding and banner flags read in this class.
     */
    private final String PREFS_NAME = "mivoroPrefFile";
    private SharedPreferences mSharedPreferences;
    /**
     * user_id of the user whose send dialog is open, or -1 when none is open. The friend tasks
     * compare against it to decide whether a rollback must also repaint imgIsContact and
     * layoutBackground.
     */
    private long dialogUserId = -1;
    /**
     * Supplies the typeface for the welcome, progress and footer texts set in onCreateView and for
     * the explore dialog's cancel button.
     */
    private ActionTextSpan spanFont;

    // views
    private View footerView;
    /**
     * Spinner row inside footerView. It is hidden, and layoutFindFriends shown instead, once a
     * response shorter than requested marks the end of the feed.
     */
    private RelativeLayout layoutLoadingMore;
    private RelativeLayout layoutFindFriends;
    private ListView listActivityFeed;
    private RelativeLayout layoutWelcomeToInbox;
    private RelativeLayout layoutWelcome2ToInbox;
    private Button btnCreateAccountExplore;
    private TextView txtLoginExplore;
    private TextView txtFindFriends;
    private Button btnOk;
    private ImageView imgDismiss;
    private ImageView imgDismissLoader;
    private RelativeLayout layoutFindFriendsHeader;
    /**
     * Used instead of footerView in explore mode and offers sign-up and login. Both footers are
     * inflated in onCreate without a parent, so onCreateView can attach one of them to the list.
     */
    private View footerExplore;
    /**
     * Upload banner driven by setSharePosition and the runnable ticker. It is hidden in onPause
     * and by imgDismissLoader.
     */
    private RelativeLayout layoutSharingMivoro;
    private ProgressBar uploadProgressBar;
    /**
     * Value shown by uploadProgressBar. The runnable raises it by one per tick until it reaches
     * 100, and a tap on the banner only acts once it is at least 100.
     */
    private int uploadProgress = 0;
    private TextView txtProgressTitle;

    // handlers
    private HomePage mainActivity;

    // dialogs
    private ProgressDialog progressDialog;
    /**
     * Kept in a field so the custom login view's buttons, which are wired before the dialog
     * exists, can cancel the dialog that builder.show() returns.
     */
    private AlertDialog dialogExplore;

    // flags
    private boolean isNotGettingMoreActivities;
    /**
     * True when no user_token is stored. It selects the explore footer, the explore menu and the
     * login prompt, and it turns off paging, swipe dismiss and the context menu. It is assigned
     * only in onCreate.
     */
    private boolean isExploreMode;
    /**
     * Copied from the arguments in onCreateView. When true, the first welcome layout covers a
     * disabled list, and showAwesomeScreen may show the second one.
     */
    private boolean isFromRegister;

    // callbacks
    private IMenuOptionsSelected callbackViewMivoro;
    /**
     * The three callback fields hold the host activity cast in onAttach and are cleared in
     * onDetach. The tasks reach callbackMixPanel only after an isAdded check.
     */
    private IOnShareMivoroProgress callbackShareMivoro;
    private IMixPanel_ActivityFeed callbackMixPanel;

    // remove card
    private SwipeDismissListViewTouchListener onTouchListener;

    // Download
    private PullToRefreshLayout mPullToRefreshLayout;

    // Tasks
    private TaskGetActivityFeed taskGetActivityFeed;
    /**
     * Each task field keeps only the most recently started task of its kind, and that task is the
     * one onDestroy can cancel.
     */
    private TaskGetMoreActivityFeed taskGetMoreActivityFeed;
    private TaskAddFriend taskAddFriend;
    private TaskRemoveFriend taskRemoveFriend;
    private TaskDeleteActivity taskDeleteActivity;
    /**
     * layoutBackground and imgIsContact point into the most recently built ICS send dialog and
     * stay null until one is built. setFriendshipInDialog paints through them.
     */
    private RelativeLayout layoutBackground;
    private ImageView imgIsContact;

    // New screen instance
    public static ActivityFeedFragment newInstance(boolean isFromRegister) {
        // Stores the flag in the argument bundle, which the platform keeps when it re-creates the
        // fragment, rather than in a field. onCreateView reads it back with getArguments.
        ActivityFeedFragment myFragment = new ActivityFeedFragment();

        Bundle args = new Bundle();
        args.putBoolean("isFromRegister", isFromRegister);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);

        mSharedPreferences = getActivity()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // An empty or missing user_token has length 0, which turns explore mode on; any stored
        // token turns it off.
        isExploreMode = mSharedPreferences.getString("user_token", "").length() > 0 ? false : true;

        // Both footers are inflated here with a null parent and kept in fields, so onCreateView
        // can add whichever one the mode needs.
        footerView = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.footer_activity_feed, null, false);

        footerExplore = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.footer_explore, null, false);

        // If the host is not a HomePage, or setting the title throws, the exception is swallowed
        // and the action bar title stays as it was.
        try {
            // initialize handlers
            mainActivity = (HomePage) getActivity();
            mainActivity.getSupportActionBar().setTitle(Utils.setFont(mainActivity, R.string.titleInbox, "action_bar"));
        } catch (Exception ex) {

        }

        // data
        listOfActivities = new ArrayList<Activity>();
        // The last argument is the stored user_id, or -1 when none is stored, as in explore mode.
        adapter = new ActivityFeedAdapter(getActivity(),
                R.layout.item_activity_feed_invite, listOfActivities, this,
                isExploreMode, mSharedPreferences.getLong("user_id", -1));

        spanFont = new ActionTextSpan(mainActivity, "regular");

        // Created here so stopProgressBar always has a dialog to check, even before setProgressBar
        // has run.
        progressDialog = new ProgressDialog(getActivity());

        // put this at the end
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View v = inflater.inflate(R.layout.fragment_activity_feed, container,
                false);

        listActivityFeed = (ListView) v.findViewById(R.id.listActivityFeed);
        layoutWelcomeToInbox = (RelativeLayout) v
                .findViewById(R.id.layoutWelcomeToInbox);
        layoutWelcome2ToInbox = (RelativeLayout) v
                .findViewById(R.id.layoutWelcomeToInbox2);
        // These lookups search footerView and footerExplore, not v. The footers are separate views
        // that only become list rows when addFooterView runs below.
        layoutLoadingMore = (RelativeLayout) footerView
                .findViewById(R.id.layoutloading);
        layoutFindFriends = (RelativeLayout) footerView
                .findViewById(R.id.layoutFindFriends);
        TextView txtProgressText = (TextView) footerView
                .findViewById(R.id.txtProgressText);
        TextView txtProgressText2 = (TextView) footerView
                .findViewById(R.id.txtProgressText2);
        btnCreateAccountExplore = (Button) footerExplore
                .findViewById(R.id.btnCreateAccount);
        imgDismiss = (ImageView) v
                .findViewById(R.id.imgDismiss);
        imgDismissLoader = (ImageView) v
                .findViewById(R.id.imgDismissLoader);
        layoutFindFriendsHeader = (RelativeLayout) v
                .findViewById(R.id.layoutFindFriendsHeader);
        txtLoginExplore = (TextView) footerExplore
                .findViewById(R.id.txtFooterExploreBottom);
        btnOk = (Button) v.findViewById(R.id.btnOk);
        txtFindFriends = (TextView) v.findViewById(R.id.txtFindFriends);
        ImageView imgFancyArrow = (ImageView) v.findViewById(R.id.imgFancyArrow);
        layoutSharingMivoro = (RelativeLayout) v.findViewById(R.id.layoutProgressSharing);
        uploadProgressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        txtProgressTitle = (TextView) v.findViewById(R.id.txtProgressTitle);

        // Starts the banner bar empty; setSharePosition later moves it to the value the host
        // reports.
        uploadProgressBar.setProgress(0);

        TextView txtFooterExploreTop = (TextView) footerExplore
                .findViewById(R.id.txtFooterExploreTop);
        TextView txtWelcomeTitle = (TextView) v
                .findViewById(R.id.txtWelcomeTitle);
        TextView txtWelcomeTitle2 = (TextView) v
                .findViewById(R.id.txtWelcomeTitle2);
        TextView txtWelcomeTitle3 = (TextView) v
                .findViewById(R.id.txtWelcomeTitle3);
        TextView txtWelcomeTitle4 = (TextView) v
                .findViewById(R.id.txtWelcomeTitleB);
        TextView txtWelcomeTitle5 = (TextView) v
                .findViewById(R.id.txtWelcomeTitle2B);
        TextView txtWelcomeTitle6 = (TextView) v
                .findViewById(R.id.txtWelcomeTitle3B);

        txtWelcomeTitle.setTypeface(spanFont.getCurrentTypeface());
        txtWelcomeTitle2.setTypeface(spanFont.getCurrentTypeface());
        txtWelcomeTitle3.setTypeface(spanFont.getCurrentTypeface());
        txtWelcomeTitle4.setTypeface(spanFont.getCurrentTypeface());
        txtWelcomeTitle5.setTypeface(spanFont.getCurrentTypeface());
        txtWelcomeTitle6.setTypeface(spanFont.getCurrentTypeface());
        txtProgressText.setTypeface(spanFont.getCurrentTypeface());
        txtProgressText2.setTypeface(spanFont.getCurrentTypeface());
        txtFindFriends.setTypeface(spanFont.getCurrentTypeface());

        layoutWelcomeToInbox.setBackgroundResource(R.color.bg_welcome_1);

        // On ICS and later the layered background and the arrow image are tried first, with a flat
        // color as the fallback if decoding runs out of memory. On older versions the flat color
        // is used, and the arrow is loaded only if memory allows.
        if (Utils.hasICS()) {
            try {
                layoutWelcome2ToInbox.setBackgroundResource(R.drawable.layer_bg_inbox_2);
                imgFancyArrow.setImageResource(R.drawable.fancy_arrow_green);
            } catch (OutOfMemoryError e) {
                layoutWelcome2ToInbox.setBackgroundResource(R.color.bg_welcome_2);
            }
        } else {
            layoutWelcome2ToInbox.setBackgroundResource(R.color.bg_welcome_2);

            try {
                imgFancyArrow.setImageResource(R.drawable.fancy_arrow_green);
            } catch (OutOfMemoryError e) {

            }
        }

        btnOk.setTypeface(spanFont.getCurrentTypeface());
        // Rewraps the layout's own text with the regular font and an underline, so the link
        // wording comes from the layout resource.
        txtLoginExplore.setText(Utils.setFontUnderLine(getActivity(), txtLoginExplore.getText().toString(), "regular"));
        txtFooterExploreTop.setTypeface(spanFont.getCurrentTypeface());

        // Both explore-footer links finish the host before starting SignUp: isLogin is false for
        // account creation and true for login.
        btnCreateAccountExplore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SignUp.class);
                intent.putExtra("isLogin", false);
                getActivity().finish();
                startActivity(intent);
            }
        });

        txtLoginExplore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SignUp.class);
                intent.putExtra("isLogin", true);
                getActivity().finish();
                startActivity(intent);

            }
        });

        // Reading the flag here rather than in onCreate lets a re-created view get it again from
        // the arguments.
        isFromRegister = getArguments().getBoolean("isFromRegister");

        // for aweseome!
        if (isFromRegister) {
            // A fresh registration disables the list and shows the first welcome layout until
            // btnOk hides it and re-enables the list.
            listActivityFeed.setEnabled(false);
            layoutWelcomeToInbox.setVisibility(View.VISIBLE);
        } else {
            // Any entry that is not from registration records onboarding as done.
            // showAwesomeScreen checks this same flag before it shows the second welcome layout.
            if (!mSharedPreferences
                    .getBoolean("isOnBoardDone", false)) {

                Editor e = mSharedPreferences.edit();
                e.putBoolean("isOnBoardDone", true);
                e.commit();
            }
        }

        // Pull-to-refresh calls onRefreshStarted on this fragment for any child pulled inside the
        // layout.
        mPullToRefreshLayout = (PullToRefreshLayout) v
                .findViewById(R.id.ptr_layout);

        if (Utils.hasICS()) {
            ActionBarPullToRefresh.from(mainActivity)
                    .allChildrenArePullable().listener(this)
                    .setup(mPullToRefreshLayout);
        } else {
            ActionBarPullToRefresh.from(mainActivity)
                    .allChildrenArePullable().listener(this)
                    .setup(mPullToRefreshLayout);

        }

        // The footer follows the mode. Before API 19, ListView accepts footers only before
        // setAdapter, which is why this call comes first.
        if (!isExploreMode) {
            listActivityFeed.addFooterView(footerView);
        } else {
            listActivityFeed.addFooterView(footerExplore);
        }
        
        listActivityFeed.setAdapter(adapter);

        listActivityFeed.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // While the finger drags the list, swipe-to-dismiss is turned off so a vertical
                // scroll is not taken as a row swipe. The guard matches the condition under which
                // onActivityCreated creates onTouchListener, so the listener is non-null here.
                if (Utils.hasHoneycombMR1() && !isExploreMode) {
                    onTouchListener.setEnabled(scrollState != SCROLL_STATE_TOUCH_SCROLL);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Fires when the last visible row is within five rows of the end; totalItemCount
                // includes the footer. For example, 15 activities plus the footer make 16 rows,
                // and with first row 8 and 5 visible, 13 >= 11, so a page is requested.
                boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 5;

                // isNotGettingMoreActivities starts false and first becomes true when
                // TaskGetActivityFeed finishes, so no page is fetched before the first full load.
                // It is cleared before the task starts so that later scroll events do not start a
                // second page.
                if (loadMore && isNotGettingMoreActivities && !isExploreMode) {
                    if (Utils.isOnline(getActivity())) {
                        isNotGettingMoreActivities = false;
                        // The next page starts right after the rows already held; for example,
                        // offset is 30 after two full pages.
                        offset = listOfActivities.size();
                        taskGetMoreActivityFeed = new TaskGetMoreActivityFeed();
                        // executeOnExecutor exists only from Honeycomb on, and there plain
                        // execute() runs tasks one at a time on a single thread. The pool lets
                        // this task run alongside the others. The same branch recurs for every
                        // task in this class.
                        if (Utils.hasHoneycomb()) {
                            taskGetMoreActivityFeed.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, offset);
                        } else {
                            taskGetMoreActivityFeed.execute(offset);
                        }
                    } else {
                        // When offline nothing starts and the flag stays true, so the next scroll
                        // event tries again and shows the toast again.
                        Toast.makeText(getActivity(),
                                R.string.errorConnectToInternetActivityFeed,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        
        // register context menu
        if (!Utils.hasHoneycombMR1() && !isExploreMode) {
            // Below Honeycomb MR1 there is no swipe listener, so deletes go through the long-press
            // context menu instead.
            registerForContextMenu(listActivityFeed);
        }

        // close find friend view on inbox
        if (mSharedPreferences.getBoolean("isFindFriendActivityFeedClosed", false)) {
            // Once dismissed, the banner stays hidden on later views because imgDismiss stores
            // this flag.
            layoutFindFriendsHeader.setVisibility(View.GONE);
        }

        imgDismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackMixPanel.OnMixPanel_DismissFindFriendsBanner();
                layoutFindFriendsHeader.setVisibility(View.GONE);
                Editor e = mSharedPreferences.edit();
                e.putBoolean("isFindFriendActivityFeedClosed", true);
                e.commit();
            }
        });

        imgDismissLoader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutSharingMivoro.setVisibility(View.GONE);
                // Stops the ticker so it does not keep advancing a hidden bar.
                handler.removeCallbacks(runnable);
            }
        });

        layoutFindFriendsHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callbackMixPanel.OnMixPanel_OpenFindFriendsThroughBanner();
                callbackMixPanel.OnMixPanel_OpenFindFriends("Find Friends Banner");
                // Uses the same nav index 1 as a tap on the footer row in onItemClick.
                mainActivity.setCurrentNavItem(1);
            }
        });

        layoutSharingMivoro.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the bar reaches 100 are ignored. At 100 the banner is dismissed
                // through imgDismissLoader, which also stops the ticker, and then the host is
                // asked to start sharing.
                if(uploadProgress >= 100) {
                    imgDismissLoader.performClick();
                    callbackShareMivoro.OnActivateSharing();
                }
            }
        });

        listActivityFeed.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, final int position, long itemId) {

                // Footers come after the adapter's rows, so a position equal to the list size is
                // the footer row.
                if(position == listOfActivities.size()) {
                    mainActivity.setCurrentNavItem(1);
                } else {
                    // A row with a mivoro is marked read in memory (is_new_activity set to N)
                    // before the host is handed the activity.
                    if (listOfActivities.get(position).mivoro != null) {
                        if (listOfActivities.get(position).is_new_activity.equalsIgnoreCase("Y")) {
                            listOfActivities.get(position).is_new_activity = "N";
                        }
                        callbackViewMivoro.OnMivoroSelected(listOfActivities.get(position));

                    } else if (listOfActivities.get(position).user_activity_type_id == 3
                            || listOfActivities.get(position).user_activity_type_id == 6
                            || listOfActivities.get(position).user_activity_type_id == 7
                            || listOfActivities.get(position).user_activity_type_id == 9) {

                        // Only these activity types open the send dialog; other rows without a
                        // mivoro ignore the tap. Remember whose dialog is open so a failed friend
                        // task can repaint it.
                        dialogUserId = listOfActivities.get(position).user_id;

                        // ICS and later get a custom dialog with the user's photo, name, a send
                        // area and a friend toggle. Older versions get a plain OK/cancel alert
                        // that only offers sending.
                        if(Utils.hasICS()) {
                            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_send_mivoro, null);
                            ImageView imgUserSend = (ImageView) view.findViewById(R.id.imgUser);
                            // Stored in fields rather than locals so that setFriendshipInDialog
                            // and the friend tasks' rollback can repaint the open dialog later.
                            imgIsContact = (ImageView) view.findViewById(R.id.imgButtonSymbol);
                            TextView txtUser = (TextView) view.findViewById(R.id.txtUser);
                            layoutBackground = (RelativeLayout) view.findViewById(R.id.layoutAccept);
                            RelativeLayout layoutSend = (RelativeLayout) view.findViewById(R.id.layoutSend);

                            layoutSend.setOnClickListener(new OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                   // Opens CreateMivoro addressed to this row's user; the extras
                                   // carry the username and the user_id as a String.
                                   Intent intent = new Intent(getActivity(), CreateMivoro.class);
                                   intent.putExtra("username", listOfActivities.get(position).username);
                                   intent.putExtra("user_id",
                                                   String.valueOf(listOfActivities.get(position).user_id));
                                   intent.putExtra("isTeamMivoro", listOfActivities.get(position).user_id == 1);

                                   startActivity(intent);
                               }
                            });

                            // Friend toggle on the background area. The new state is applied to
                            // every row of the same user, to the list and to the dialog before the
                            // request is sent, and the task reverses it on failure. For example, a
                            // user shown in three rows has all three flipped to Y by one tap.
                            layoutBackground.setOnClickListener(new OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                   // The state is read from the row at tap time, so repeated taps
                                   // alternate between add and remove requests, and each tap
                                   // replaces the task field.
                                   if (listOfActivities.get(position).is_contact.equalsIgnoreCase("N")) {
                                       for (Activity activityReceived : listOfActivities) {
                                           if (listOfActivities.get(position).user_id == activityReceived.user_id) {
                                               activityReceived.is_contact = "Y";
                                           }
                                       }

                                       adapter.notifyDataSetChanged();

                                       setFriendshipInDialog(listOfActivities.get(position));

                                       taskAddFriend = new TaskAddFriend();

                                       if (Utils.hasHoneycomb()) {
                                           taskAddFriend.executeOnExecutor(
                                                   AsyncTask.THREAD_POOL_EXECUTOR,
                                                   listOfActivities.get(position));
                                       } else {
                                           taskAddFriend.execute(listOfActivities.get(position));
                                       }
                                   } else {
                                       for (Activity activityReceived : listOfActivities) {
                                           if (listOfActivities.get(position).user_id == activityReceived.user_id) {
                                               activityReceived.is_contact = "N";
                                           }
                                       }

                                       adapter.notifyDataSetChanged();

                                       setFriendshipInDialog(listOfActivities.get(position));

                                       taskRemoveFriend = new TaskRemoveFriend();

                                       if (Utils.hasHoneycomb()) {
                                           taskRemoveFriend.executeOnExecutor(
                                                   AsyncTask.THREAD_POOL_EXECUTOR,
                                                   listOfActivities.get(position));
                                       } else {
                                           taskRemoveFriend.execute(listOfActivities.get(position));
                                       }
                                   }
                               }
                            });

                            // Tapping the photo performs the same toggle as layoutBackground.
                            imgUserSend.setOnClickListener(new OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                   if (listOfActivities.get(position).is_contact.equals("N")) {
                                       for(Activity activityReceived: listOfActivities) {
                                           if (listOfActivities.get(position).user_id == activityReceived.user_id) {
                                               activityReceived.is_contact = "Y";
                                           }
                                       }

                                       adapter.notifyDataSetChanged();

                                       setFriendshipInDialog(listOfActivities.get(position));

                                       taskAddFriend = new TaskAddFriend();

                                       if (Utils.hasHoneycomb()) {
                                           taskAddFriend.executeOnExecutor(
                                                           AsyncTask.THREAD_POOL_EXECUTOR,
                                                           listOfActivities.get(position));
                                       } else {
                                           taskAddFriend.execute(listOfActivities.get(position));
                                       }
                                   } else {
                                       for(Activity activityReceived: listOfActivities) {
                                           if (listOfActivities.get(position).user_id == activityReceived.user_id) {
                                               activityReceived.is_contact = "N";
                                           }
                                       }

                                       adapter.notifyDataSetChanged();

                                       setFriendshipInDialog(listOfActivities.get(position));

                                       taskRemoveFriend = new TaskRemoveFriend();

                                       if (Utils.hasHoneycomb()) {
                                           taskRemoveFriend.executeOnExecutor(
                                                           AsyncTask.THREAD_POOL_EXECUTOR,
                                                           listOfActivities.get(position));
                                       } else {
                                           taskRemoveFriend.execute(listOfActivities.get(position));
                                       }
                                   }
                               }
                            });

                            // Picasso loads the photo through CircleTransformation, showing
                            // user_default while it loads and on error.
                            Picasso.with(getActivity())
                                    .load(listOfActivities.get(position).photo_url)
                                    .transform(new CircleTransformation())
                                    .error(R.drawable.user_default).placeholder(R.drawable.user_default)
                                    .into(imgUserSend);
                            // A null username leaves txtUser with the layout's own text.
                            if(listOfActivities.get(position).username != null) {
                                txtUser.setText(Utils.setFont(getActivity(),
                                        listOfActivities.get(position).username,
                                        "bold"));
                            }

                            // Paints the toggle for the current is_contact value before the dialog
                            // is shown.
                            setFriendshipInDialog(listOfActivities.get(position));

                            Builder builder = new Builder(getActivity());
                            builder.setView(view);
                            // The custom dialog has no buttons, so cancelling it (back or an
                            // outside tap) is where dialogUserId goes back to -1. After that, a
                            // failed friend task no longer repaints the dialog views.
                            builder.setOnCancelListener(new OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialogUserId = -1;
                                }
                            });

                            builder.show();
                        } else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                            alertDialogBuilder.setTitle(getString(R.string.alertTitleSendMivoro));
                            // The message is formatted with the row's username.
                            alertDialogBuilder.setMessage(getString(R.string.alertMsgSendMivoro, listOfActivities.get(position).username))
                                    .setCancelable(true)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Intent intent = new Intent(getActivity(), CreateMivoro.class);
                                                    intent.putExtra("username", listOfActivities.get(position).username);
                                                    intent.putExtra("user_id",
                                                            String.valueOf(listOfActivities.get(position).user_id));
                                                    intent.putExtra("isTeamMivoro", listOfActivities.get(position).user_id == 1);

                                                    startActivity(intent);
                                                    // Uses cancel rather than dismiss, so the cancel
                                                    // listener also clears dialogUserId after sending.
                                                    dialog.cancel();
                                                }
                                            })
                                    .setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            }).setOnCancelListener(new OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            dialogUserId = -1;
                                        }
                                    });

                            // create alert dialog
                            AlertDialog alertDialog = alertDialogBuilder.create();

                            // show it
                            alertDialog.show();
                        }
                    }
                }
            }
        });

        /**
         * Awesome Screen
         */
        layoutWelcome2ToInbox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any tap on the second welcome layout hides it.
                layoutWelcome2ToInbox.setVisibility(View.GONE);
            }
        });

        btnOk.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                layoutWelcomeToInbox.setVisibility(View.GONE);
                listActivityFeed.setEnabled(true);
            }
        });

        return v;
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        // The host must be a HomePage. The three casts below also need it to implement all three
        // interfaces; otherwise they throw ClassCastException here.
        if (!(activity instanceof HomePage)) {
            throw new ClassCastException("Activity does implement callbacks");
        }

        callbackShareMivoro = (IOnShareMivoroProgress) activity;
        callbackViewMivoro = (IMenuOptionsSelected) activity;
        callbackMixPanel = (IMixPanel_ActivityFeed) activity;

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Cleared so nothing calls into the old host after detachment. onOptionsItemSelected shows
        // errorNotAvailable while callbackViewMivoro is null.
        callbackViewMivoro = null;
        callbackShareMivoro = null;
        callbackMixPanel = null;

        super.onDetach();
    }

    /**
     * Shows the second welcome layout at most once: only for a registration entry and only while
     * isOnBoardDone is false, which it then commits as true. The adapter is redrawn in either
     * case.
     */
    public void showAwesomeScreen() {
        if (isFromRegister && !mSharedPreferences
                .getBoolean("isOnBoardDone", false)) {
            layoutWelcome2ToInbox.setVisibility(View.VISIBLE);

            Editor e = mSharedPreferences.edit();
            e.putBoolean("isOnBoardDone", true);
            e.commit();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Can run before onCreateView has set the layout, hence the null check; any exception is
     * swallowed.
     */
    public void removeAwesomeScreen() {
        try {
            if (layoutWelcome2ToInbox != null) {
                if (layoutWelcome2ToInbox.getVisibility() == View.VISIBLE) {
                    layoutWelcome2ToInbox.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Registered only on versions without swipe dismiss. The footer row, at position
     * listOfActivities.size(), gets no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Context-menu positions count list rows and the footer sits at listOfActivities.size(),
        // so only activity rows get the delete menu.
        if (((AdapterContextMenuInfo) menuInfo).position < listOfActivities.size()) {
            mainActivity.getMenuInflater().inflate(R.menu.activity_feed_context,
                    menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
                .getMenuInfo();

        switch (item.getItemId()) {
        case R.id.menuDelete:
            // info.position indexes listOfActivities directly; this holds because only a footer is
            // added, so positions before it match list indexes.
            deleteActivity(info.position);
            handled = true;
            break;

        default:
            handled = super.onContextItemSelected(item);
            break;
        }

        return handled;
    }

    @Override
    public void onPause() {
        // The banner is hidden on pause, but the ticker keeps its schedule until onDestroy or
        // imgDismissLoader removes it.
        layoutSharingMivoro.setVisibility(View.GONE);
        super.onPause();
    }

    @Override
    public void onResume() {
        if (callbackShareMivoro != null) {
            // On each resume the host is asked to check the sharing state, after onPause has
            // hidden the banner.
            callbackShareMivoro.OnCheckSharing();
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Only tasks in the RUNNING state are cancelled. A cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so its list and view updates do not run after destruction.
        if(taskGetActivityFeed != null) {
            if(taskGetActivityFeed.getStatus() == AsyncTask.Status.RUNNING) {
                taskGetActivityFeed.cancel(true);
            }
        }

        if(taskGetMoreActivityFeed != null) {
            if(taskGetMoreActivityFeed.getStatus() == AsyncTask.Status.RUNNING) {
                taskGetMoreActivityFeed.cancel(true);
            }
        }

        if(taskAddFriend != null) {
            if(taskAddFriend.getStatus() == AsyncTask.Status.RUNNING) {
                taskAddFriend.cancel(true);
            }
        }

        if(taskRemoveFriend != null) {
            if(taskRemoveFriend.getStatus() == AsyncTask.Status.RUNNING) {
                taskRemoveFriend.cancel(true);
            }
        }

        if(taskDeleteActivity != null) {
            if(taskDeleteActivity.getStatus() == AsyncTask.Status.RUNNING) {
                taskDeleteActivity.cancel(true);
            }
        }

        // Drops pending ticks so runnable does not touch the destroyed views.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Swipe-to-dismiss exists only from Honeycomb MR1 and only in full mode, mirroring the
        // context-menu registration in onCreateView. It is created here because listActivityFeed
        // only exists after onCreateView.
        if (Utils.hasHoneycombMR1() && !isExploreMode) {
            onTouchListener = new SwipeDismissListViewTouchListener(
                    listActivityFeed, this);

            listActivityFeed.setOnTouchListener(onTouchListener);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Explore mode gets its own menu, and onOptionsItemSelected turns any of its items into
        // the sign-up and login prompt.
        if (!isExploreMode) {
            inflater.inflate(R.menu.activity_feed, menu);
        } else {
            inflater.inflate(R.menu.activity_feed_explore, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Confirmation for a context-menu delete. The activity is looked up by position only when OK
     * is pressed, and the task removes it from the list once the server confirms.
     */
    public void deleteActivity(final int position) {
        Builder errorDialog = new Builder(getActivity());
        errorDialog.setTitle(R.string.alertTitleRemoveFromInbox);
        errorDialog.setMessage(R.string.alertMsgRemoveFromInbox);
        errorDialog.setCancelable(true);
        errorDialog.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // TaskDeleteActivity.onPostExecute closes this progress dialog through
                        // stopProgressBar whatever the result.
                        setProgressBar(getString(R.string.progressDeleteActivity));
                        taskDeleteActivity = new TaskDeleteActivity();
                        if(Utils.hasHoneycomb()) {
                            taskDeleteActivity.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                            listOfActivities.get(position));
                        } else {
                            taskDeleteActivity.execute(listOfActivities.get(position));
                        }

                        dialog.cancel();
                    }
                });

        errorDialog.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = errorDialog.create();
        alert.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In full mode, each known item is forwarded to callbackViewMivoro and returns true, or
        // shows errorNotAvailable while detached. An unknown id falls through to the super call.
        if (!isExploreMode) {
            switch (item.getItemId()) {
            case R.id.menuCreateMivoro:
                // Hides the second welcome layout, if it is showing, before switching to nav item
                // 2.
                if (layoutWelcome2ToInbox.getVisibility() == View.VISIBLE) {
                    layoutWelcome2ToInbox.setVisibility(View.GONE);
                }

                mainActivity.setCurrentNavItem(2);

                return true;
            case R.id.menuSettings:
                if (callbackViewMivoro != null) {
                    callbackViewMivoro.OnSettingsSelected();
                } else {
                    if (isAdded()) {
                        Toast.makeText(getActivity(),
                                R.string.errorNotAvailable, Toast.LENGTH_SHORT)
                                .show();
                    }
                }

                return true;
            case R.id.menuFeedback:
                if (callbackViewMivoro != null) {
                    callbackViewMivoro.OnFeedbackSelected();
                } else {
                    if (isAdded()) {
                        Toast.makeText(getActivity(),
                                R.string.errorNotAvailable, Toast.LENGTH_SHORT)
                                .show();
                    }
                }

                return true;
            case R.id.menuAbout:
                if (callbackViewMivoro != null) {
                    callbackViewMivoro.OnAboutSelected();
                } else {
                    if (isAdded()) {
                        Toast.makeText(getActivity(),
                                R.string.errorNotAvailable, Toast.LENGTH_SHORT)
                                .show();
                    }
                }

                return true;
            case R.id.menuTerms:
                if (callbackViewMivoro != null) {
                    callbackViewMivoro.OnTermsOfServiceSelected();
                } else {
                    if (isAdded()) {
                        Toast.makeText(getActivity(),
                                R.string.errorNotAvailable, Toast.LENGTH_SHORT)
                                .show();
                    }
                }

                return true;
            case R.id.menuPrivacyPolicy:
                if (callbackViewMivoro != null) {
                    callbackViewMivoro.OnPrivacyPolicySelected();
                } else {
                    if (isAdded()) {
                        Toast.makeText(getActivity(),
                                R.string.errorNotAvailable, Toast.LENGTH_SHORT)
                                .show();
                    }
                }

                return true;
            case R.id.menuLogout:

                if (callbackViewMivoro != null) {
                    callbackViewMivoro.OnLogoutSelected();
                } else {
                    if (isAdded()) {
                        Toast.makeText(getActivity(),
                                R.string.errorNotAvailable, Toast.LENGTH_SHORT)
                                .show();
                    }
                }

                return true;
            }
        } else {
            // In explore mode every menu item, whatever its id, opens the sign-up and login
            // prompt, and the method then returns the super result.
            if (Utils.hasICS()) {
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.dialog_login, null);

                TextView txtTitle = (TextView) view
                        .findViewById(R.id.txtTopLayoutDialogLogin);
                Button btnCreate = (Button) view.findViewById(R.id.btnSignUp);
                Button btnLogin = (Button) view.findViewById(R.id.btnLogin);

                txtTitle.setText(Utils.setFont(mainActivity, txtTitle.getText()
                        .toString(), "regular"));
                btnCreate.setText(Utils.setFont(mainActivity, btnCreate
                        .getText().toString(), "regular"));
                btnLogin.setText(Utils.setFont(mainActivity, btnLogin.getText()
                        .toString(), "regular"));

                // These buttons start SignUp before finishing the host, then cancel the dialog
                // held in dialogExplore.
                btnCreate.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), SignUp.class);
                        intent.putExtra("isLogin", false);
                        startActivity(intent);
                        getActivity().finish();
                        dialogExplore.cancel();
                    }
                });

                btnLogin.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), SignUp.class);
                        intent.putExtra("isLogin", true);
                        startActivity(intent);
                        getActivity().finish();
                        dialogExplore.cancel();
                    }
                });

                Builder builder = new Builder(getActivity());
                builder.setView(view);
                // The cancel action sits in the positive button slot. After show(), that button is
                // fetched to restyle it with the regular typeface at size 18.
                builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                dialogExplore = builder.show();
                Button btnCancel = dialogExplore.getButton(Dialog.BUTTON_POSITIVE);
                btnCancel.setTypeface(spanFont.getCurrentTypeface());
                btnCancel.setTextSize(18);
            } else {
                // Older versions get a plain alert with sign-up as the positive button and login
                // as the negative; both finish the host before starting SignUp.
                Builder errorDialog = new Builder(getActivity());
                errorDialog.setMessage(getString(R.string.txtExploreLogin));
                errorDialog.setCancelable(true);
                errorDialog.setPositiveButton(R.string.btnSignUp2,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(getActivity(),
                                        SignUp.class);
                                intent.putExtra("isLogin", false);
                                getActivity().finish();
                                startActivity(intent);

                                dialog.cancel();
                            }
                        });

                errorDialog.setNegativeButton(R.string.btnLogin,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(getActivity(),
                                        SignUp.class);
                                intent.putExtra("isLogin", true);
                                getActivity().finish();
                                startActivity(intent);

                                dialog.cancel();
                            }
                        });

                AlertDialog alert = errorDialog.create();
                alert.show();
            }

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Y, in any case, shows the checkmark on themeSelected; any other value, N included, shows the
     * green plus on lt_grey. Both views stay null until the first ICS send dialog is built, so
     * earlier calls change nothing.
     */
    public void setFriendshipInDialog(Activity activity) {
        int src = activity.is_contact
                .equalsIgnoreCase("Y") ? R.drawable.icon_checkmark
                : R.drawable.icon_plus_green;
        int colorState = activity.is_contact.equalsIgnoreCase("Y") ? R.color.themeSelected : R.color.lt_grey;

        if(imgIsContact != null) {
            imgIsContact.setImageResource(src);
        }

        if(layoutBackground != null) {
            layoutBackground.setBackgroundResource(colorState);
        }
    }

    /**
     * Each call builds a new dialog and replaces the field, so stopProgressBar only closes the
     * latest one. The cancel listener dismisses it when the user backs out.
     */
    public void setProgressBar(String text) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        progressDialog.setMessage(text);
        progressDialog.show();
    }

    /**
     * Any exception from the dialog is swallowed, so a task that finishes late does not end with
     * an exception here.
     */
    public void stopProgressBar() {
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onRefreshStarted(View view) {
        // A pull refresh re-fetches as many rows as are loaded, so paging depth survives it. For
        // example, 45 loaded rows request 45 from offset 0, while an empty list requests
        // PAGE_LIMIT (15).
        int downloadAmount = 0;

        if (listOfActivities.size() > 0) {
            downloadAmount = listOfActivities.size();
        } else {
            downloadAmount = PAGE_LIMIT;
        }

        taskGetActivityFeed = new TaskGetActivityFeed();
        if(Utils.hasHoneycomb()) {
            taskGetActivityFeed.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadAmount);
        } else {
            taskGetActivityFeed.execute(downloadAmount);
        }
    }

    /**
     * Callback methods
     */

    @Override
    public void onFriendshipAdded(Activity activity) {
        // Add started from the adapter: the same optimistic update as the dialog toggle, applied
        // to every row of that user but without a dialog repaint. TaskAddFriend reverts it on
        // failure.
        for(Activity activityReceived: listOfActivities) {
            if (activity.user_id == activityReceived.user_id) {
                activityReceived.is_contact = "Y";
            }
        }

        adapter.notifyDataSetChanged();

        taskAddFriend = new TaskAddFriend();
        if (Utils.hasHoneycomb()) {
            taskAddFriend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    activity);
        } else {
            taskAddFriend.execute(activity);
        }
    }

    @Override
    public void onFriendshipRemoved(Activity activity) {
        // Mirror of onFriendshipAdded that sets N; TaskRemoveFriend reverts it to Y on failure.
        for(Activity activityReceived: listOfActivities) {
            if (activity.user_id == activityReceived.user_id) {
                activityReceived.is_contact = "N";
            }
        }

        adapter.notifyDataSetChanged();

        taskRemoveFriend = new TaskRemoveFriend();
        if (Utils.hasHoneycomb()) {
            taskRemoveFriend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    activity);
        } else {
            taskRemoveFriend.execute(activity);
        }
    }

    /**
     * Tasks
     */

    class TaskAddFriend extends AsyncTask<Activity, Void, ServerResponse> {
        /**
         * Kept from doInBackground so onPostExecute knows which user to roll back.
         */
        private Activity activityReceived;

        @Override
        protected ServerResponse doInBackground(Activity... params) {
            activityReceived = params[0];
            // The API takes a list of users; here it holds only the target user, with user_id as a
            // String. domain defaults to 1 and the token to an empty string when they are not
            // stored.
            ArrayList<User> users = new ArrayList<User>();

            User user = new User();
            user.user_id = String.valueOf(activityReceived.user_id);
            users.add(user);

            return MivoroAPI.addUserToFriendList(
                    mSharedPreferences.getInt("domain", 1),
                    mSharedPreferences.getString("user_token", ""), users,
                    false);
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);

            // The isAdded guard prevents toasts and callbacks once the fragment is detached, when
            // getActivity and callbackMixPanel are null.
            if (isAdded()) {
                // A null result is treated like a refused one. On failure the state goes back to N
                // on the passed object and on every row with the same user_id, and the dialog is
                // repainted only if it is still open for that user.
                if (result != null && result.success) {
                    callbackMixPanel.OnMixPanel_ContactAdded("Inbox", 1);
                Toast.makeText(getActivity(), R.string.txtFriendAdded,
                        Toast.LENGTH_SHORT).show();
                } else {
                    activityReceived.is_contact = "N";

                    Toast.makeText(getActivity(), R.string.txtFriendAddedError,
                            Toast.LENGTH_SHORT).show();

                    for(Activity activityReceivedAll: listOfActivities) {
                        if (activityReceivedAll.user_id == activityReceived.user_id) {
                            activityReceivedAll.is_contact = "N";
                        }
                    }

                    if(activityReceived.user_id == dialogUserId) {
                        setFriendshipInDialog(activityReceived);
                    }

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    class TaskDeleteActivity extends AsyncTask<Activity, Void, ServerResponse> {
        /**
         * The activity being deleted, kept so onPostExecute removes that same object from the
         * list.
         */
        private Activity activity;

        @Override
        protected ServerResponse doInBackground(Activity... params) {
            activity = params[0];

            // The server receives the row's user_activity_id as a String.
            return MivoroAPI
                    .removeActivityFromFeed(
                            mSharedPreferences.getInt("domain", 1),
                            mSharedPreferences.getString("user_token", ""),
                            String.valueOf(activity.user_activity_id));
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);

            // stop progress bar no matter what
            stopProgressBar();

            if (isAdded()) {
                // The delete callback fires whether or not the server accepted the delete; the row
                // leaves the list only on success. If onDismiss already removed the row, the
                // remove call finds nothing and changes nothing.
                callbackMixPanel.OnMixPanel_DeleteActivity();

                if (result != null && result.success) {
                    Toast.makeText(mainActivity,
                            R.string.successActivityDelete, Toast.LENGTH_SHORT)
                            .show();
                    listOfActivities.remove(activity);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(mainActivity,
                            R.string.errorDeletingActivityFeed,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    class TaskGetActivityFeed extends AsyncTask<Integer, Void, ActivityFeed> {
        private int downloadAmount;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so paging is blocked and
            // offset is already 0 when the request reads it.
            isNotGettingMoreActivities = false;
            offset = 0;

            super.onPreExecute();
        }

        @Override
        protected ActivityFeed doInBackground(Integer... params) {
            // Kept for onPostExecute, which compares the number of returned rows against it.
            downloadAmount = params[0];

            return MivoroAPI.getActivityFeed(mSharedPreferences.getInt(
                    "domain", 1), mSharedPreferences.getString("user_token",
                    ""), downloadAmount, offset);
        }

        @Override
        protected void onPostExecute(ActivityFeed result) {
            super.onPostExecute(result);

            // Only a full success replaces the list; on failure the rows already shown stay. A
            // response with fewer rows than requested, say 9 of 15, means the feed has ended, so
            // the find-friends row replaces the spinner.
            if (result != null && result.success && result.activities != null) {
                listOfActivities.clear();

                listOfActivities.addAll(result.activities);

                if (listOfActivities.size() < downloadAmount) {
                    layoutFindFriends.setVisibility(View.VISIBLE);
                    layoutLoadingMore.setVisibility(View.GONE);
                }

                adapter.resetTime();
                adapter.notifyDataSetChanged();
            }

            // These steps run on success and failure alike: paging is re-enabled, the pull
            // indicator stops and any progress dialog closes.
            isNotGettingMoreActivities = true;
            mPullToRefreshLayout.setRefreshComplete();
            stopProgressBar();
        }
    }

    class TaskGetMoreActivityFeed extends
            AsyncTask<Integer, Void, ActivityFeed> {

        @Override
        protected ActivityFeed doInBackground(Integer... params) {
            // Fetches PAGE_LIMIT rows starting at the offset passed from onScroll.
            return MivoroAPI.getActivityFeed(mSharedPreferences.getInt(
                    "domain", 1), mSharedPreferences.getString("user_token",
                    ""), PAGE_LIMIT, params[0]);
        }

        @Override
        protected void onPostExecute(ActivityFeed result) {
            super.onPostExecute(result);

            if (result != null && result.activities != null && result.success) {
                stopProgressBar();

                // A row with no username gets the username stored in preferences, or an empty
                // string if none is stored.
                for (Activity activity : result.activities) {
                    if (activity.username == null) {
                        activity.username = mSharedPreferences.getString("username", "");
                    }
                }

                listOfActivities.addAll(result.activities);

                // A short page, for example 7 of 15, ends paging: the flag stays false, so
                // onScroll starts no other page until TaskGetActivityFeed sets it back. A full
                // page re-enables paging.
                if (result.activities.size() < PAGE_LIMIT) {
                    layoutFindFriends.setVisibility(View.VISIBLE);
                    layoutLoadingMore.setVisibility(View.GONE);
                    isNotGettingMoreActivities = false;
                } else {
                    isNotGettingMoreActivities = true;
                }

                adapter.resetTime();
                adapter.notifyDataSetChanged();
            } else if (result != null && result.success) {
                layoutFindFriends.setVisibility(View.VISIBLE);
                layoutLoadingMore.setVisibility(View.GONE);
                isNotGettingMoreActivities = false;
            }
        }
    }

    class TaskRemoveFriend extends AsyncTask<Activity, Void, ServerResponse> {
        private Activity activityReceived;

        @Override
        protected ServerResponse doInBackground(Activity... params) {
            activityReceived = params[0];

            // The User is built only to turn user_id into a String for the call.
            User user = new User();
            user.user_id = String.valueOf(activityReceived.user_id);
            return MivoroAPI.removeUserFromContactList(
                    mSharedPreferences.getInt("domain", 1),
                    mSharedPreferences.getString("user_token", ""),
                    user.user_id);
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);

            if (isAdded()) {
                // Mirrors TaskAddFriend: a null or refused result restores Y on the passed object
                // and on all matching rows, and repaints the dialog if it is still open for that
                // user.
                if (result != null && result.success) {
                callbackMixPanel.OnMixPanel_ContactRemoved("Inbox");
                Toast.makeText(getActivity(), R.string.txtFriendRemoved,
                        Toast.LENGTH_SHORT).show();
                } else {
                    activityReceived.is_contact = "Y";

                    Toast.makeText(getActivity(),
                            R.string.txtFriendRemovedError, Toast.LENGTH_SHORT)
                            .show();

                    for(Activity activityReceivedAll: listOfActivities) {
                        if (activityReceived.user_id == activityReceivedAll.user_id) {
                            activityReceivedAll.is_contact = "Y";
                        }
                    }

                    adapter.notifyDataSetChanged();

                    if(activityReceived.user_id == dialogUserId) {
                        setFriendshipInDialog(activityReceived);
                    }
                }
            }
        }
    }

    @Override
    public boolean canDismiss(int position) {
        // Allows every adapter row, 0 to getCount()-1, and refuses the footer row just past them.
        // For example, with 15 rows, positions 0 to 14 may be swiped and 15 may not.
        return position <= adapter.getCount() - 1;
    }

    @Override
    public void onDismiss(ListView listView, final int[] reverseSortedPositions) {
        // A swipe is confirmed first: OK deletes the rows, while Cancel or back puts the row back
        // through returnView.
        if (isAdded()) {
            // Any exception while building or showing the dialog is swallowed.
            try {
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
                errorDialog.setTitle(R.string.alertTitleRemoveFromInbox);
                errorDialog.setMessage(R.string.alertMsgRemoveFromInbox);
                errorDialog.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // For each position still inside the adapter, the row view is
                                // removed, a delete task starts and the row leaves the list at
                                // once, before the server answers. A failed delete then shows an
                                // error toast while the row stays gone until the next refresh.
                                // Positions past the adapter's end only show the error toast.
                                for (int position : reverseSortedPositions) {
                                    if (position < adapter.getCount()) {
                                        Activity activity = adapter.getItem(position);

                                        try {
                                            onTouchListener.deleteView();
                                        } catch (Exception ex) {

                                        }

                                        // Each position gets its own task object, and only the
                                        // last one is kept in taskDeleteActivity for onDestroy.
                                        taskDeleteActivity = new TaskDeleteActivity();
                                        if (Utils.hasHoneycomb()) {
                                            taskDeleteActivity.executeOnExecutor(
                                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                                    activity);
                                        } else {
                                            taskDeleteActivity.execute(activity);
                                        }

                                        listOfActivities.remove(activity);
                                    } else {
                                        Toast.makeText(mainActivity,
                                                R.string.errorDeletingActivityFeed,
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    adapter.notifyDataSetChanged();
                                }

                                dialog.dismiss();
                            }
                        });

                errorDialog.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                onTouchListener.returnView();
                                dialog.dismiss();
                            }
                        });

                // Back or an outside tap cancels the dialog, which also restores the swiped row.
                errorDialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onTouchListener.returnView();
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = errorDialog.create();
                alert.show();
            } catch(Exception ex) {

            }
        }
    }

    public void refreshActivityFeed() {
        // Unlike a pull refresh, this always asks for the first PAGE_LIMIT rows, so a list paged
        // deeper shrinks back to at most 15 rows.
        if (Utils.isOnline(getActivity())) {
            taskGetActivityFeed = new TaskGetActivityFeed();
            if (Utils.hasHoneycomb()) {
                taskGetActivityFeed.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        PAGE_LIMIT);
            } else {
                taskGetActivityFeed.execute(PAGE_LIMIT);
            }
        } else {
            Toast.makeText(getActivity(),
                    R.string.errorConnectToInternetActivityFeed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restarts the banner ticker from the value the host reports. Removing callbacks first keeps a
     * single chain of ticks.
     */
    public void setSharePosition(int progress) {
        txtProgressTitle.setText(getString(R.string.progressHeaderUploadingMivoro));
        layoutSharingMivoro.setVisibility(View.VISIBLE);
        uploadProgress = progress;
        handler.removeCallbacks(runnable);
        handler.post(runnable);
    }

    /**
     * A Handler built without a Looper binds to the thread that constructs the fragment. runnable
     * touches views, so that thread has to be the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Each tick adds 1 and reschedules itself after 150 ms until 100 is reached, then shows the
     * done title. Starting from 40 it takes 60 ticks, about 8.9 seconds, because the first tick
     * runs at once.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            uploadProgress++;
            uploadProgressBar.setProgress(uploadProgress);

            if(uploadProgress < 100) {
                handler.postDelayed(runnable, 150);
            } else {
                txtProgressTitle.setText(getString(R.string.progressHeaderUploadingMivoroDone));
                handler.removeCallbacks(runnable);
            }
        }
    };

    /**
     * Host hooks for the upload banner: OnCheckSharing is called from onResume, and
     * OnActivateSharing when the finished banner is tapped.
     */
    public interface IOnShareMivoroProgress {
        public void OnCheckSharing();

        public void OnActivateSharing();
    }

    /**
     * OnMivoroSelected receives a tapped row that has a mivoro. The other methods answer the
     * full-mode options menu items.
     */
    public interface IMenuOptionsSelected {
        void OnMivoroSelected(Activity messageSelected);
        void OnSettingsSelected();
        void OnFeedbackSelected();
        void OnAboutSelected();
        void OnTermsOfServiceSelected();
        void OnPrivacyPolicySelected();
        void OnLogoutSelected();
    }

    /**
     * Event hooks fired from this fragment: delete results, friend adds with source Inbox and
     * count 1, removals, and banner opens and dismissals.
     */
    public interface IMixPanel_ActivityFeed {
        void OnMixPanel_DeleteActivity();

        void OnMixPanel_ContactAdded(String source, int numOfAdds);

        void OnMixPanel_ContactRemoved(String source);

        void OnMixPanel_OpenFindFriends(String source);

        void OnMixPanel_OpenFindFriendsThroughBanner();

        void OnMixPanel_DismissFindFriendsBanner();
    }
}
