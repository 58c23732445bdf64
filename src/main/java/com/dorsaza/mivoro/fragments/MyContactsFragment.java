/*
 * Shows the user's contact list, fetched from the server in the background, and lets the user open
 * a per-contact dialog that either starts the CreateMivoro activity for that contact or toggles
 * friendship. One list of User objects is shared by the ListView adapter, the dialog handlers and
 * three AsyncTask subclasses. A friendship toggle flips is_contact at once, refreshes the list and
 * the open dialog, then runs an add or remove request; if that request fails, the flag is put
 * back. The same requests also run when the adapter reports a change through its
 * OnFriendshipChanged callbacks. The lifecycle order matters: onCreate builds the list and adapter
 * and swaps the action-bar title, onActivityCreated starts the load, and onDestroy cancels running
 * tasks and restores the action bar.
 */
package com.dorsaza.mivoro.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsaza.mivoro.CreateMivoro;
import com.dorsaza.mivoro.FindFriends;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.adapters.FindFriendsAdapter;
import com.dorsaza.mivoro.utils.CircleTransformation;
import com.dorsaza.mivoro.utils.Utils;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.ServerResponse;
import com.mivoro.api.models.User;
import com.mivoro.api.models.Users;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

public class MyContactsFragment extends Fragment implements FindFriendsAdapter.OnFriendshipChanged {

    private ProgressDialog progressDialog;
    private ListView listFriends;
    /**
     * Backing list for the adapter, which receives this same instance in onCreate, so changes only
     * show after notifyDataSetChanged.
     */
    private ArrayList<User> users;
    private FindFriendsAdapter adapter;
    private TaskGetContacts taskGetContacts;
    private TaskAddFriend taskAddFriend;
    private TaskRemoveFriend taskRemoveFriend;
    /**
     * Together with layoutBackground, points at the views of the most recently built contact
     * dialog; each tap on a row overwrites both, so setDialogFriendship always paints the latest
     * dialog.
     */
    private ImageView imgIsContact;
    private RelativeLayout layoutBackground;
    private SharedPreferences mSharedPreferences;
    /**
     * Same preference file the tasks read the domain and user_token from.
     */
    private final String PREFS_NAME = "mivoroPrefFile";
    /**
     * Action-bar title captured in onCreate and put back in onDestroy.
     */
    private String oldTitle;
    /**
     * User id of the contact shown in the latest custom dialog; it stays null until one opens, so
     * a task failure only repaints the dialog when it belongs to the same user.
     */
    private String dialog_user_id;
    private ActionBarActivity activity;
    //////////////////////////////////
    // MIX PANEL
    //////////////////////////////////
    private FindFriendsPeopleFragment.IMixPanel_FindFriends callbackFindFriends;

    public static MyContactsFragment newInstance(){
        return new MyContactsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate, so the activity must already be attached; the cast requires
        // an ActionBarActivity host.
        activity = ((ActionBarActivity)getActivity());
        mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        users = new ArrayList<User>();
        adapter = new FindFriendsAdapter(activity, R.layout.item_friend_invite, users, this);
        try{
            // Any exception while swapping the title, such as a missing action bar or a null
            // title, is swallowed, and oldTitle may then stay null.
            oldTitle = activity.getSupportActionBar().getTitle().toString();
            activity.getSupportActionBar().setTitle(Utils.setFont(activity, R.string.actionbarTitleMyFriends, "medium"));
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			activity.getSupportActionBar().setHomeButtonEnabled(false);
        }catch (Exception e){}
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_my_contacts, container, false);
        listFriends = (ListView)v.findViewById(R.id.listSongSearch);
        listFriends.setAdapter(adapter);
        listFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View clickedView, final int position, long id) {
                // On devices where Utils.hasICS() is true, a custom dialog is built; otherwise a
                // plain OK/Cancel alert only offers to start CreateMivoro.
                if(Utils.hasICS()){
                    dialog_user_id = users.get(position).user_id;
                    View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_send_mivoro, null);
                    ImageView imgUserSend = (ImageView)view.findViewById(R.id.imgUser);
                    imgIsContact = (ImageView)view.findViewById(R.id.imgButtonSymbol);
                    TextView txtUser = (TextView)view.findViewById(R.id.txtUser);
                    layoutBackground = (RelativeLayout)view.findViewById(R.id.layoutAccept);
                    RelativeLayout layoutSend = (RelativeLayout)view.findViewById(R.id.layoutSend);
                    layoutSend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), CreateMivoro.class);
                            intent.putExtra("username", users.get(position).username);
                            intent.putExtra("user_id", String.valueOf(users.get(position).user_id));
                            // The flag is true only for the contact whose user_id is exactly "1".
                            intent.putExtra("isTeamMivoro", users.get(position).user_id.equals("1") );
                            startActivity(intent);
                        }
                    });
                    // The background and the photo both toggle friendship in the same way:
                    // optimistic flip, dialog and list repaint, then the server request; the
                    // task's onPostExecute reverts the flag if the request fails.
                    layoutBackground.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!users.get(position).is_contact){
                                users.get(position).is_contact = true;
                                setDialogFriendship(users.get(position));
                                adapter.notifyDataSetChanged();
                                taskAddFriend = new TaskAddFriend();
                                if(Utils.hasHoneycomb()){
                                    // The thread-pool executor lets requests run in parallel where
                                    // Utils.hasHoneycomb() holds; older devices fall back to
                                    // execute().
                                    taskAddFriend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, users.get(position));
                                }else{
                                    taskAddFriend.execute(users.get(position));
                                }
                            }else{
                                users.get(position).is_contact = false;
                                setDialogFriendship(users.get(position));
                                adapter.notifyDataSetChanged();
                                taskRemoveFriend = new TaskRemoveFriend();
                                if(Utils.hasHoneycomb()){
                                    taskRemoveFriend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, users.get(position));
                                }else{
                                    taskRemoveFriend.execute(users.get(position));
                                }
                            }
                        }
                    });
                    imgUserSend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!users.get(position).is_contact){
                                users.get(position).is_contact = true;
                                setDialogFriendship(users.get(position));
                                adapter.notifyDataSetChanged();
                                taskAddFriend = new TaskAddFriend();
                                if(Utils.hasHoneycomb()){
                                    taskAddFriend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, users.get(position));
                                }else{
                                    taskAddFriend.execute(users.get(position));
                                }
                            }else{
                                users.get(position).is_contact = false;
                                setDialogFriendship(users.get(position));
                                adapter.notifyDataSetChanged();
                                taskRemoveFriend = new TaskRemoveFriend();
                                if(Utils.hasHoneycomb()){
                                    taskRemoveFriend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, users.get(position));
                                }else{
                                    taskRemoveFriend.execute(users.get(position));
                                }
                            }
                        }
                    });
                    Picasso.with(getActivity())
                            .load(users.get(position).photo_url)
                            .transform(new CircleTransformation())
                            .error(R.drawable.user_default)
                            .placeholder(R.drawable.user_default)
                            .into(imgUserSend);
                    // A null username leaves the dialog's text view as inflated.
                    if(users.get(position).username != null) txtUser.setText(Utils.setFont(getActivity(), users.get(position).username, "bold"));
                    // Paints the checkmark or plus icon for the current state before the dialog is
                    // shown; imgIsContact and layoutBackground were just set above, so the right
                    // views are used.
                    setDialogFriendship(users.get(position));

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(view);
                    builder.show();
                }else{
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(R.string.alertTitleSendMivoro);
                    alertDialogBuilder.setMessage(getString(R.string.alertMsgSendMivoro,  users.get(position).username)).setCancelable(true)
                            .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(getActivity(), CreateMivoro.class);
                                    intent.putExtra("username", users.get(position).username);
                                    intent.putExtra("user_id", String.valueOf(users.get(position).user_id));
                                    intent.putExtra("isTeamMivoro", users.get(position).user_id.equals("1") );
                                    startActivity(intent);
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }

        });
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            // The host activity must implement the interface; otherwise a ClassCastException with
            // a clearer message is thrown while the fragment attaches.
            callbackFindFriends = (FindFriendsPeopleFragment.IMixPanel_FindFriends) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IMixPanel_FindFriends");
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Cleared so nothing holds the activity after detach; the task callbacks only use it after
        // checking isAdded().
        callbackFindFriends = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Only tasks still RUNNING are cancelled; finished or pending ones are left alone.
        if(taskGetContacts !=null && taskGetContacts.getStatus().equals(AsyncTask.Status.RUNNING)){
            taskGetContacts.cancel(true);
        }
        if(taskAddFriend !=null && taskAddFriend.getStatus().equals(AsyncTask.Status.RUNNING)){
            taskAddFriend.cancel(true);
        }
        if(taskRemoveFriend !=null && taskRemoveFriend.getStatus().equals(AsyncTask.Status.RUNNING)){
            taskRemoveFriend.cancel(true);
        }
        // Casts the host to FindFriends, so this fragment is only valid inside that activity; the
        // drawer is unlocked again when the screen closes.
        if(((FindFriends)activity).getDrawerLayout() != null) {
            ((FindFriends)activity).getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        // Reverses the action-bar changes made in onCreate, restoring the saved title.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        activity.getSupportActionBar().setTitle(Utils.setFont(activity, oldTitle, "medium"));
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Created here, before the load starts, because setProgressBar and stopProgressBar both
        // use this dialog.
        progressDialog = new ProgressDialog(getActivity());
        // When offline, only a toast is shown and the list stays empty; nothing retries later.
        if(Utils.isOnline(getActivity())){
            setProgressBar(getString(R.string.progressGetContactList));
            taskGetContacts = new TaskGetContacts();
            if(Utils.hasHoneycomb()){
                taskGetContacts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
                taskGetContacts.execute();
            }
        }else{
            Toast.makeText(getActivity(), R.string.errorConnectToInternetGeneral, Toast.LENGTH_SHORT).show();
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Loads the friend list once per fragment creation and appends it to the shared list.
     */
    class TaskGetContacts extends AsyncTask<String, Void, Users> {

        @Override
        protected Users doInBackground(String... params) {
            // Domain and token come from the shared preferences; the call runs off the UI thread.
            return MivoroAPI.getFriends(mSharedPreferences.getInt("domain", 1), mSharedPreferences.getString("user_token", ""), null);
        }

        @Override
        protected void onPostExecute(Users result) {
            super.onPostExecute(result);
            stopProgressBar();
            if (result != null && result.success) {
                // Every returned user is marked as a contact before the merge, so each row starts
                // with the checkmark state.
                for(User user: result.users){
                    user.is_contact = true;
                }
                users.addAll(result.users);
                // Sorting uses the User type's natural ordering, so User must be Comparable.
                Collections.sort(users);
                adapter.notifyDataSetChanged();
            } else {
                if (result == null) {
                    Toast.makeText(getActivity(), R.string.errorGeneral, Toast.LENGTH_SHORT).show();
                } else {
                    String errorMsg = "";
                    if (result.errors != null) {
                        for (com.mivoro.api.models.Error error : result.errors) {
                            // Only codes from 1000 to 1999 count, and a later match overwrites an
                            // earlier one; for codes 1500 then 1700 the 1700 description is shown,
                            // for a lone 2500 the generic message is used. A non-numeric code
                            // makes parseInt throw.
                            if (Integer.parseInt(error.error_code) >= 1000 && Integer.parseInt(error.error_code) < 2000) {
                                errorMsg = error.error_description;
                            }
                        }
                    }
                    if (errorMsg.length() == 0) errorMsg = getString(R.string.errorGeneral);
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(getActivity());
                    errorDialog.setTitle(R.string.alertTitleError);
                    errorDialog.setMessage(errorMsg);
                    errorDialog.setCancelable(true);
                    errorDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert = errorDialog.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * Sends one add-friend request and, on failure, reverts the optimistic is_contact change made
     * by the caller.
     */
    class TaskAddFriend extends AsyncTask<User, Void, ServerResponse> {

        private User user;

        @Override
        protected ServerResponse doInBackground(User... params) {
            // Stored so onPostExecute can revert this exact user.
            user = params[0];
            // This local list is only the request payload and hides the fragment's users field
            // inside this method.
            ArrayList<User> users = new ArrayList<User>();
            users.add(user);
            return MivoroAPI.addUserToFriendList(mSharedPreferences.getInt("domain", 1), mSharedPreferences.getString("user_token", ""), users, false);
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);
            // Skips all UI work if the fragment was detached while the request ran, because
            // getActivity() would no longer be usable.
            if (MyContactsFragment.this.isAdded()) {
                if (result != null && result.success) {
                    callbackFindFriends.OnMixPanel_Contact_Added("Contacts", 1);
                    Toast.makeText(getActivity(), R.string.txtFriendAdded, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), R.string.txtFriendAddedError, Toast.LENGTH_SHORT).show();
                    // Reverts both the passed object and the list entry found by indexOf, because
                    // the adapter may hand over a different but equal instance; indexOf returns -1
                    // when none matches.
                    user.is_contact = false;
                    int index = users.indexOf(user);
                    if(index != -1) users.get(index).is_contact = false;
                    adapter.notifyDataSetChanged();
                    // Repaints the dialog only if it still shows this user, so a later dialog for
                    // someone else keeps its own state.
                    if(user.user_id.equals(dialog_user_id)){
                        setDialogFriendship(user);
                    }
                }
            }
        }
    }

    /**
     * Mirror of TaskAddFriend for removal: sends the user_id and, on failure, sets is_contact back
     * to true in the list and the dialog.
     */
    class TaskRemoveFriend extends AsyncTask<User, Void, ServerResponse> {

        private User user;

        @Override
        protected ServerResponse doInBackground(User... params) {
            user = params[0];
            return MivoroAPI.removeUserFromContactList(mSharedPreferences.getInt("domain", 1), mSharedPreferences.getString("user_token", ""), user.user_id);
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);
            // Same isAdded guard as in TaskAddFriend, so a finished request does nothing after the
            // fragment is detached.
            if (MyContactsFragment.this.isAdded()) {
                if (result != null && result.success) {
                    callbackFindFriends.OnMixPanel_Contact_Removed("Contacts");
                    Toast.makeText(getActivity(), R.string.txtFriendRemoved, Toast.LENGTH_SHORT).show();
                } else {
                    user.is_contact = true;
                    Toast.makeText(getActivity(), R.string.txtFriendRemovedError, Toast.LENGTH_SHORT).show();
                    int index = users.indexOf(user);
                    if(index != -1) users.get(index).is_contact = true;
                    adapter.notifyDataSetChanged();
                    if(user.user_id.equals(dialog_user_id)){
                        setDialogFriendship(user);
                    }
                }
            }
        }
    }

    /**
     * Maps the contact state to an icon and a background: contacts get the checkmark and
     * themeSelected, others the green plus and lt_grey. It needs a dialog to have been built
     * first, since it draws on the views saved from the last row tap.
     */
    public void setDialogFriendship(User user){
        int resource, color;
        if(user.is_contact){
            resource = R.drawable.icon_checkmark;
        }else{
            resource = R.drawable.icon_plus_green;
        }
        if (user.is_contact) {
            color = R.color.themeSelected;
        } else {
            color = R.color.lt_grey;
        }
        imgIsContact.setImageResource(resource);
        layoutBackground.setBackgroundResource(color);
    }

    /**
     * The dialog can be cancelled by the user; cancelling only hides it and does not stop the
     * running load.
     */
    public void setProgressBar(String text) {
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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

    public void stopProgressBar() {
        // Exceptions from dismissing are ignored, for example when the dialog's window is no
        // longer attached.
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adapter callback for an add made from a row: updates the matching list entry, refreshes the
     * list and sends the request; the request is still sent when the user is not in the list.
     */
    @Override
    public void onFriendshipAdded(User user) {
        int index = users.indexOf(user);
        if(index != -1) users.get(index).is_contact = true;
        adapter.notifyDataSetChanged();
        taskAddFriend = new TaskAddFriend();
        if(Utils.hasHoneycomb()){
            taskAddFriend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user);
        }else{
            taskAddFriend.execute(user);
        }
    }

    @Override
    public void onFriendshipRemoved(User user) {
        int index = users.indexOf(user);
        if(index != -1){
            users.get(index).is_contact = false;
        }
        adapter.notifyDataSetChanged();
        taskRemoveFriend = new TaskRemoveFriend();
        if(Utils.hasHoneycomb()){
            taskRemoveFriend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user);
        }else{
            taskRemoveFriend.execute(user);
        }
    }

    @Override
    public void onFriendshipInvite(User user) {
    }
}
