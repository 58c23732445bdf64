/*
 * Shows a grid of users fetched from the server, lets the user toggle which ones are selected, and
 * sends the selection to be added as friends. TaskGetRandomPeople fills the grid, either on its
 * own in onActivityCreated or after the onboarding yes button. The grid tap listener keeps
 * listOfSelectedPeople and each User's is_selected flag in step and slides in a bar showing the
 * selected count. The done bar starts TaskAddUsers, which posts the selection; both tasks read
 * domain and token from shared preferences and share one progress dialog. In onboarding mode,
 * skipping or a successful add opens HomePage and ends the host with ACTIVITY_QUIT.
 */
package com.dorsaza.mivoro.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsaza.mivoro.HomePage;
import com.dorsaza.mivoro.LandingPage;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.adapters.FindRandomPeopleAdapter;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.ActionTextSpan;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.ServerResponse;
import com.mivoro.api.models.User;
import com.mivoro.api.models.Users;

import java.util.ArrayList;

public class FindRandomPeopleFragment extends Fragment {
    /**
     * Name of the preferences file; both tasks read "domain" and "user_token" from it on their
     * background thread.
     */
    private final String PREFS_NAME = "mivoroPrefFile";
    private GridView gridPeople;
    private Button btnNo, btnYes;
    private RelativeLayout layoutAddPeople, layoutDone, layoutOnBoarding;
    private TextView txtAddUsers, txtTapToAdd;
    private RelativeLayout layoutContainer;
    private float screenDensity;
    private Animation animationIn, animationOut;
    private LayoutAnimationController controller;
    private SharedPreferences mSharedPreferences;

    private ProgressDialog progressDialog;
    /**
     * This is the same list instance handed to the adapter in onCreate, so addAll on it followed
     * by notifyDataSetChanged is how fetched users reach the grid.
     */
    private ArrayList<User> listOfPeople;
    /**
     * Holds the same User objects as listOfPeople; contains and remove match entries through
     * User's equals.
     */
    private ArrayList<User> listOfSelectedPeople;
    private FindRandomPeopleAdapter adapter;
    private ActionTextSpan spanFont;

    private TaskGetRandomPeople taskGetRandomPeople;
    private TaskAddUsers taskAddUsers;
    /**
     * Read from the arguments in onCreateView, which runs before onActivityCreated, so the check
     * there sees the real flag.
     */
    private boolean isFromOnBoarding;

    /**
     * Stays null when the host activity does not implement the interface; TaskAddUsers checks for
     * null before reporting.
     */
    private FindFriendsPeopleFragment.IMixPanel_FindFriends callbackMixPanel;

    /**
     * Stores the flag in the arguments bundle so a fragment re-created by the framework still
     * reads it in onCreateView.
     */
    public static FindRandomPeopleFragment newInstance(boolean isFromOnBoarding) {
        FindRandomPeopleFragment myFragment = new FindRandomPeopleFragment();

        Bundle args = new Bundle();
        args.putBoolean("isFromOnBoarding", isFromOnBoarding);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        progressDialog = new ProgressDialog(getActivity());
        listOfPeople = new ArrayList<>();
        listOfSelectedPeople = new ArrayList<>();
        spanFont = new ActionTextSpan(getActivity(), "regular");
        // The adapter is built before any view exists and keeps listOfPeople, which starts empty
        // until a fetch succeeds.
        adapter = new FindRandomPeopleAdapter(
                getActivity(), R.layout.item_random_people, listOfPeople);

        // Each animation is wrapped in a set, but only setIn feeds the layout animation
        // controller; animationIn and animationOut are also started directly on the add bar when
        // it shows or hides.
        AnimationSet setIn = new AnimationSet(true);
        animationIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_down_no_fade);
        animationIn.setDuration(250);
        setIn.addAnimation(animationIn);

        AnimationSet setOut = new AnimationSet(true);
        animationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_up_no_fade);
        animationOut.setDuration(250);
        setOut.addAnimation(animationOut);

        // The delay is a fraction of the child animation length, so with 250 ms each child of the
        // add bar starts 62.5 ms after the previous one.
        controller = new LayoutAnimationController(setIn, 0.25f);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_meet_new_users, container, false);

        gridPeople = (GridView) v.findViewById(R.id.gridPeople);
        layoutAddPeople = (RelativeLayout) v.findViewById(R.id.layoutAddPeople);
        layoutOnBoarding = (RelativeLayout) v.findViewById(R.id.layoutOnBoarding);
        btnNo = (Button) v.findViewById(R.id.btnNoThanks);
        btnYes = (Button) v.findViewById(R.id.btnYes);
        txtTapToAdd = (TextView) v.findViewById(R.id.txtTapToAdd);
        txtAddUsers = (TextView) v.findViewById(R.id.txtAddUsers);
        layoutDone = (RelativeLayout) v.findViewById(R.id.layoutBtnDone);
        TextView txtNewUser = (TextView) v.findViewById(R.id.txtNewUser);
        layoutContainer = (RelativeLayout) v.findViewById(R.id.layoutBack);
        RelativeLayout layoutOverlay = (RelativeLayout) v.findViewById(R.id.layoutOverlay);

        screenDensity = Utils.getDensityValue(getActivity());
        isFromOnBoarding = getArguments().getBoolean("isFromOnBoarding");

        // Blurred drawables are used only on ICS or later at density 2.0 or more; anything else
        // gets flat colors, and an OutOfMemoryError while loading the onboarding image falls back
        // to a color too.
        if (Utils.hasICS() && screenDensity >= 2.0) {
            layoutContainer.setBackgroundResource(R.drawable.blurred_bg);

            try {
                layoutOnBoarding.setBackgroundResource(R.drawable.meet_more_users_blur_bg);
            } catch (OutOfMemoryError oomError) {
                layoutOnBoarding.setBackgroundResource(R.color.bg_meet_new_people);
            }

            layoutOverlay.setBackgroundResource(R.drawable.overlay);
        }
        else {
            layoutContainer.setBackgroundResource(R.color.bg_meet_new_people);
            layoutOnBoarding.setBackgroundResource(R.color.bg_meet_new_people);
            layoutOverlay.setBackgroundResource(R.color.overlay);
        }

        txtTapToAdd.setTypeface(spanFont.getCurrentTypeface());
        txtAddUsers.setTypeface(spanFont.getCurrentTypeface());

        btnNo.setTypeface(spanFont.getCurrentTypeface());
        btnYes.setTypeface(spanFont.getCurrentTypeface());
        txtNewUser.setTypeface(spanFont.getCurrentTypeface());

        layoutAddPeople.setLayoutAnimation(controller);
        gridPeople.setAdapter(adapter);

        // In onboarding mode the grid stays disabled and no fetch runs until btnYes is pressed.
        if (isFromOnBoarding) {
            gridPeople.setEnabled(false);
            layoutOnBoarding.setVisibility(View.VISIBLE);
        }

        gridPeople.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles membership: a selected user is removed, any other is added, and
                // is_selected mirrors the result so the adapter can draw the state.
                if (listOfSelectedPeople.contains(listOfPeople.get(position))) {
                    listOfSelectedPeople.remove(listOfPeople.get(position));
                    listOfPeople.get(position).is_selected = false;
                }
                else {
                    listOfSelectedPeople.add(listOfPeople.get(position));
                    listOfPeople.get(position).is_selected = true;
                }

                adapter.notifyDataSetChanged();

                // The bar only animates in on the change from GONE, so further taps just update
                // the count; for example selecting a third user sets the text from the count 3.
                // When the count returns to 0 it slides out.
                if (listOfSelectedPeople.size() > 0) {
                    if (layoutAddPeople.getVisibility() == View.GONE) {
                        layoutAddPeople.startAnimation(animationIn);
                        layoutAddPeople.setVisibility(View.VISIBLE);
                    }

                    txtAddUsers.setText(getString(R.string.txtAddUsers,
                            listOfSelectedPeople.size()));
                }
                else {
                    layoutAddPeople.startAnimation(animationOut);
                    layoutAddPeople.setVisibility(View.GONE);
                }
            }
        });

        layoutDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected a toast is shown and no request is sent.
                if (listOfSelectedPeople.size() > 0) {
                    setProgressBar(getString(R.string.progressAddingUsers));

                    taskAddUsers = new TaskAddUsers();
                    // On Honeycomb and later the task uses the thread pool executor, so it is not
                    // queued behind other AsyncTasks on the default serial executor.
                    if (Utils.hasHoneycomb()) {
                        taskAddUsers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else {
                        taskAddUsers.execute();
                    }
                }
                else {
                    Toast.makeText(getActivity(), R.string.errorEmptyRandomPerson, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        // Skipping onboarding opens HomePage flagged as from register, returns result ACTIVITY_QUIT and
        // closes the host activity. A successful add in onboarding does the same.
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HomePage.class);
                intent.putExtra("isFromRegister", true);

                startActivity(intent);
                getActivity().setResult(LandingPage.ACTIVITY_QUIT);
                getActivity().finish();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the fetch that onActivityCreated skipped in onboarding mode, after
                // enabling the grid and hiding the prompt.
                gridPeople.setEnabled(true);
                layoutOnBoarding.setVisibility(View.GONE);
                setProgressBar(getString(R.string.progressGettingUsers));

                taskGetRandomPeople = new TaskGetRandomPeople();
                if (Utils.hasHoneycomb()) {
                    taskGetRandomPeople.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    taskGetRandomPeople.execute();
                }
            }
        });

        return  v;
    }

    @Override
    public void onDestroy() {
        // Outside onboarding the host's action bar is shown again; this casts the host to
        // ActionBarActivity.
        if (!isFromOnBoarding) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().show();
        }

        // Only running tasks are cancelled; after cancel(true) AsyncTask calls onCancelled instead
        // of onPostExecute, so no UI update follows destruction.
        if (taskGetRandomPeople != null &&
                taskGetRandomPeople.getStatus() == AsyncTask.Status.RUNNING) {
            taskGetRandomPeople.cancel(true);
        }

        if (taskAddUsers != null &&
                taskAddUsers.getStatus() == AsyncTask.Status.RUNNING) {
            taskAddUsers.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first fetch runs here only when online and outside onboarding; offline, a toast is
        // shown and the grid stays empty.
        if (Utils.isOnline(getActivity())) {
            if (!isFromOnBoarding) {
                setProgressBar(getString(R.string.progressGettingUsers));

                taskGetRandomPeople = new TaskGetRandomPeople();
                if (Utils.hasHoneycomb()) {
                    taskGetRandomPeople.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    taskGetRandomPeople.execute();
                }
            }
        }
        else {
            Toast.makeText(getActivity(), R.string.errorConnectToInternetGeneral,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // A host that does not implement the interface throws ClassCastException, which is
            // swallowed, leaving the callback null.
            callbackMixPanel = (FindFriendsPeopleFragment.IMixPanel_FindFriends) activity;
        }
        catch (ClassCastException cce) { }

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Cleared so a task that finishes later cannot report through a detached activity.
        callbackMixPanel = null;
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_feed, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sets a progress dialog when an action is invoked by a user to ensure that
     * the user is unable to perform any further transactions that might affect the process
     * of the current transaction.
     *
     * @param progressText message shown in the dialog
     */
    public void setProgressBar(String progressText) {
        // The dialog can be cancelled with back, which only dismisses it; any running task keeps
        // going and calls stopProgressBar itself when done.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });

        progressDialog.setMessage(progressText);
        progressDialog.show();
    }

    /** Stops the progress dialog. */
    public void stopProgressBar() {
        // Any exception from isShowing or dismiss is swallowed, so a late call from a finishing
        // task cannot crash.
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        catch(Exception ignore) {}
    }

    class TaskGetRandomPeople extends AsyncTask<Void, Void, Users> {

        @Override
        protected Users doInBackground(Void... param) {

            // Runs off the main thread; domain falls back to 1 when no value is stored.
            return MivoroAPI.getRandomUsers(
                    mSharedPreferences.getInt("domain", 1),
                    mSharedPreferences.getString("user_token", "")
            );
        }

        @Override
        protected void onPostExecute(Users result) {
            super.onPostExecute(result);

            // A null or unsuccessful result leaves the grid unchanged, and the dialog is stopped
            // either way; new users are appended to the list, not replacing it.
            if (result != null && result.success) {
                listOfPeople.addAll(result.users);
                adapter.notifyDataSetChanged();
            }

            stopProgressBar();
        }

    }

    class TaskAddUsers extends AsyncTask<Void, Void, ServerResponse> {

        @Override
        protected ServerResponse doInBackground(Void... param) {

            // Sends the whole current selection; the trailing true is passed through as given.
            return MivoroAPI.addUserToFriendList(
                    mSharedPreferences.getInt("domain", 1),
                    mSharedPreferences.getString("user_token", ""),
                    listOfSelectedPeople, true
            );
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);

            // The dialog is stopped before the isAdded check, so it is dismissed even when the
            // fragment is no longer attached.
            stopProgressBar();

            // UI work is skipped when the fragment is detached, since getActivity would then be
            // null.
            if (isAdded()) {
                if (result != null && result.success) {
                    if (callbackMixPanel != null) {
                        // Reports a fixed source label and the number of users that were sent.
                        callbackMixPanel.OnMixPanel_Contact_Added(
                                "Meet New Users", listOfSelectedPeople.size()
                        );
                    }

                    // Outside onboarding a success toast is shown, the action bar restored and the
                    // host finished.
                    if (!isFromOnBoarding) {
                        Toast.makeText(getActivity(), R.string.txtFriendAdded, Toast.LENGTH_SHORT)
                                .show();
                        ((ActionBarActivity) getActivity()).getSupportActionBar().show();
                        getActivity().finish();
                    }
                    else {
                        // Onboarding success takes the same path as btnNo; any exception while
                        // starting HomePage or finishing is swallowed.
                        try {
                            Intent intent = new Intent(getActivity(), HomePage.class);
                            intent.putExtra("isFromRegister", isFromOnBoarding);

                            startActivity(intent);
                            getActivity()
                                    .setResult(LandingPage.ACTIVITY_QUIT);
                            getActivity().finish();
                        }
                        catch(Exception ignore) {}
                    }
                }
                else {
                    // A null or unsuccessful result only shows an error toast, keeping the
                    // selection so the user can press done again.
                    Toast.makeText(getActivity(), R.string.txtFriendAddedError,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

    }
}
