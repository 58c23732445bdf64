/*
 * Shows a list of recipients, and a tap opens either a custom dialog for sending a mivoro and
 * toggling friendship or a plain confirm dialog. The list arrives in the arguments bundle and is
 * shared by the adapter, the dialogs and both background tasks. A toggle, from the dialog or from
 * the adapter through OnFriendshipChanged, flips is_contact at once, redraws, and starts
 * TaskAddFriend or TaskRemoveFriend. On failure the task flips the flag back, and it redraws the
 * open dialog if that dialog shows the same user. onCreate replaces the action bar title, and
 * onDestroy restores it and cancels running tasks.
 */
package com.dorsaza.mivoro.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.dorsaza.mivoro.HomePage;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.adapters.RecipientAdapter;
import com.dorsaza.mivoro.utils.CircleTransformation;
import com.dorsaza.mivoro.utils.Utils;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.Recipients;
import com.mivoro.api.models.ServerResponse;
import com.mivoro.api.models.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * List of recipients with a per-user dialog for sending a mivoro and toggling friendship. Toggles
 * update the UI first and a background task then sends the change.
 */
public class RecipiantsListFragment extends Fragment implements
		RecipientAdapter.OnFriendshipChanged {

	private ListView listRecipients;
	private HomePage homePage;
	private RecipientAdapter adapter;
	/**
	 * The action bar title from before this fragment replaced it; onDestroy puts it back.
	 */
	private String oldTitle;
	private ArrayList<Recipients> listOfUsers;
	/**
	 * This field and layoutBackground point at views in the most recently opened custom dialog,
	 * and setDialogFriendship draws into them.
	 */
	private ImageView imgIsContact;
	private RelativeLayout layoutBackground;
	/**
	 * The user_id of the user shown in the latest custom dialog; the tasks compare it to decide
	 * whether to redraw that dialog after a failure.
	 */
	private long dialog_user_id;
	/**
	 * Each field keeps only the latest task of its kind, so onDestroy can cancel at most the last
	 * add and the last remove.
	 */
	private TaskAddFriend taskAddFriend;
	private TaskRemoveFriend taskRemoveFriend;
	/**
	 * Holds the "domain" and "user_token" values that the tasks pass to each API call.
	 */
	private SharedPreferences mSharedPreferences;
	private final String PREFS_NAME = "mivoroPrefFile";
	private ViewMivoroFragment.IMixPanel_ViewMivoro callbackMixPanel;

	public RecipiantsListFragment() {
	}

	/**
	 * The list travels in the arguments bundle, so a fragment the system re-creates through the
	 * no-argument constructor gets it back in onCreate.
	 */
	public RecipiantsListFragment(ArrayList<Recipients> objects) {
		Bundle args = new Bundle();
		args.putParcelableArrayList("recipients", objects);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate, so the list exists before onActivityCreated builds the adapter over
		// it.
		listOfUsers = getArguments().getParcelableArrayList("recipients");
		mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		homePage = (HomePage) getActivity();
		// The old title is captured here, before setTitle below replaces it.
		oldTitle = homePage.getSupportActionBar().getTitle()
				.toString();
		homePage.getSupportActionBar().setTitle(
				Utils.setFont(homePage,
						R.string.actionbarTitleRecipients, "medium"));
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_recipiants, container,
				false);
		listRecipients = (ListView) v.findViewById(R.id.listRecipiants);

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		// A host without IMixPanel_ViewMivoro is accepted, and callbackMixPanel then stays null.
		try {
			callbackMixPanel = (ViewMivoroFragment.IMixPanel_ViewMivoro) activity;
		} catch (ClassCastException e) {
		}
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		callbackMixPanel = null;
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// Hides the action bar and restores the saved title in the medium font.
		homePage.getSupportActionBar().hide();
		homePage.getSupportActionBar().setTitle(
				Utils.setFont(homePage, oldTitle, "medium"));

		// Only tasks still RUNNING are cancelled; after cancel, AsyncTask calls onCancelled
		// instead of onPostExecute, so the toast and the revert are skipped.
		if (taskAddFriend != null
				&& taskAddFriend.getStatus() == AsyncTask.Status.RUNNING) {
			taskAddFriend.cancel(true);
		}

		if (taskRemoveFriend != null
				&& taskRemoveFriend.getStatus() == AsyncTask.Status.RUNNING) {
			taskRemoveFriend.cancel(true);
		}

		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		listRecipients
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						// The custom dialog needs ICS and a recipient with a user_id. Any other
						// case falls to the plain confirm dialog below, which also covers
						// recipients known only by recipient_name.
						if (Utils.hasICS()
								&& listOfUsers.get(position).user_id != null) {
							// Records which user this dialog shows, so that a failing task can
							// tell whether to redraw it.
							dialog_user_id = listOfUsers.get(position).user_id;
							View dialogView = getActivity()
									.getLayoutInflater().inflate(
											R.layout.dialog_send_mivoro,
											null);
							ImageView imgUserSend = (ImageView) dialogView
									.findViewById(R.id.imgUser);
							imgIsContact = (ImageView) dialogView
									.findViewById(R.id.imgButtonSymbol);
							TextView txtUser = (TextView) dialogView
									.findViewById(R.id.txtUser);
							layoutBackground = (RelativeLayout) dialogView
									.findViewById(R.id.layoutAccept);
							RelativeLayout layoutSend = (RelativeLayout) dialogView
									.findViewById(R.id.layoutSend);

							layoutSend
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// user_id is sent as a String, and isTeamMivoro is
											// true only when user_id is 1. For example, user_id 1
											// gives "1" and true, while 7 gives "7" and false.
											Intent intent = new Intent(
													getActivity(),
													CreateMivoro.class);
											intent.putExtra("username",
													listOfUsers.get(position).username);
											intent.putExtra("user_id", String
													.valueOf(listOfUsers
															.get(position).user_id));
											intent.putExtra(
													"isTeamMivoro",
													Long.valueOf(1).equals(listOfUsers.get(position).user_id));
											startActivity(intent);
										}
									});

							layoutBackground
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// This is an optimistic toggle: the flag, the dialog
											// and the list change before the server answers, and
											// the task reverses the flag if the call fails.
											if (!listOfUsers.get(position).is_contact) {
												listOfUsers
														.get(position).is_contact = true;
												setDialogFriendship(listOfUsers
														.get(position));
												adapter.notifyDataSetChanged();

												taskAddFriend = new TaskAddFriend();
												// From Honeycomb on, plain execute runs tasks one at
												// a time on a single thread, so the thread pool
												// executor is used to let adds and removes run side
												// by side.
												if (Utils.hasHoneycomb()) {
													taskAddFriend
															.executeOnExecutor(
																	AsyncTask.THREAD_POOL_EXECUTOR,
																	listOfUsers
																			.get(position));
												} else {
													taskAddFriend
															.execute(listOfUsers
																	.get(position));
												}
											} else {
												listOfUsers
														.get(position).is_contact = false;
												setDialogFriendship(listOfUsers
														.get(position));
												adapter.notifyDataSetChanged();

												taskRemoveFriend = new TaskRemoveFriend();
												if (Utils.hasHoneycomb()) {
													taskRemoveFriend
															.executeOnExecutor(
																	AsyncTask.THREAD_POOL_EXECUTOR,
																	listOfUsers
																			.get(position));
												} else {
													taskRemoveFriend
															.execute(listOfUsers
																	.get(position));
												}
											}
										}
									});

							// Tapping the photo toggles friendship in the same way as tapping
							// layoutBackground.
							imgUserSend
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											if (!listOfUsers.get(position).is_contact) {
												listOfUsers
														.get(position).is_contact = true;
												setDialogFriendship(listOfUsers
														.get(position));
												adapter.notifyDataSetChanged();

												taskAddFriend = new TaskAddFriend();
												if (Utils.hasHoneycomb()) {
													taskAddFriend
															.executeOnExecutor(
																	AsyncTask.THREAD_POOL_EXECUTOR,
																	listOfUsers
																			.get(position));
												} else {
													taskAddFriend
															.execute(listOfUsers
																	.get(position));
												}
											} else {
												listOfUsers
														.get(position).is_contact = false;
												setDialogFriendship(listOfUsers
														.get(position));
												adapter.notifyDataSetChanged();

												taskRemoveFriend = new TaskRemoveFriend();
												if (Utils.hasHoneycomb()) {
													taskRemoveFriend
															.executeOnExecutor(
																	AsyncTask.THREAD_POOL_EXECUTOR,
																	listOfUsers
																			.get(position));
												} else {
													taskRemoveFriend
															.execute(listOfUsers
																	.get(position));
												}
											}
										}
									});

							// Loads the photo through CircleTransformation, with user_default
							// shown while it loads and on error.
							Picasso.with(getActivity())
									.load(listOfUsers.get(position).photo_url)
									.transform(new CircleTransformation())
									.error(R.drawable.user_default)
									.placeholder(R.drawable.user_default)
									.into(imgUserSend);
							if (listOfUsers.get(position).username != null) {
								txtUser.setText(Utils
										.setFont(getActivity(), listOfUsers
												.get(position).username, "bold"));
							}
							// Draws the current friendship state into this dialog's views before
							// the dialog is shown.
							setDialogFriendship(listOfUsers.get(position));

							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setView(dialogView);
							builder.show();
						} else {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									getActivity());
							alertDialogBuilder
									.setTitle(R.string.alertTitleSendMivoro);
							// The message names the user by username when it is set, and by
							// recipient_name otherwise.
							alertDialogBuilder
									.setMessage(
											getString(
													R.string.alertMsgSendMivoro,
													listOfUsers.get(position).username != null
															? listOfUsers.get(position).username
															: listOfUsers.get(position).recipient_name))
									.setCancelable(true)
									.setPositiveButton(
											android.R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													Intent intent = new Intent(
															getActivity(),
															CreateMivoro.class);
													// A recipient without an account opens the
													// create screen with nobody chosen.
													if (listOfUsers.get(position).user_id != null) {
														intent.putExtra(
																"username",
																listOfUsers
																		.get(position).username);
														intent.putExtra(
																"user_id",
																String.valueOf(listOfUsers
																		.get(position).user_id));
														intent.putExtra(
																"isTeamMivoro",
																Long.valueOf(1).equals(listOfUsers
																		.get(position).user_id));
													}
													startActivity(intent);
													dialog.cancel();
												}
											})
									.setNegativeButton(
											android.R.string.cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											});
							AlertDialog alertDialog = alertDialogBuilder
									.create();
							alertDialog.show();
						}
					}
				});

		// The adapter shares listOfUsers and gets this fragment as its OnFriendshipChanged
		// listener.
		adapter = new RecipientAdapter(getActivity(), R.layout.item_recipient,
				listOfUsers, this);
		listRecipients.setAdapter(adapter);

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Draws the checkmark on the theme color for a contact, or the green plus on light grey
	 * otherwise. It draws into the views of the latest custom dialog, which are set only when such
	 * a dialog opens.
	 */
	public void setDialogFriendship(Recipients user) {
		int resource;
		int color;

		if (user.is_contact) {
			resource = R.drawable.icon_checkmark;
		} else {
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

	@Override
	public void onFriendshipAdded(Recipients user) {
		// indexOf relies on Recipients.equals. When the result is -1 the list is left unchanged,
		// but the add task still runs for the given user.
		int index = listOfUsers.indexOf(user);
		if (index != -1) {
			listOfUsers.get(index).is_contact = true;
		}
		adapter.notifyDataSetChanged();

		taskAddFriend = new TaskAddFriend();
		if (Utils.hasHoneycomb()) {
			taskAddFriend
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user);
		} else {
			taskAddFriend.execute(user);
		}
	}

	@Override
	public void onFriendshipRemoved(Recipients user) {
		int index = listOfUsers.indexOf(user);
		if (index != -1) {
			listOfUsers.get(index).is_contact = false;
		}
		adapter.notifyDataSetChanged();

		taskRemoveFriend = new TaskRemoveFriend();
		if (Utils.hasHoneycomb()) {
			taskRemoveFriend.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, user);
		} else {
			taskRemoveFriend.execute(user);
		}
	}

	/**
	 * Sends one add request carrying a one-element User list. onPostExecute then reports success
	 * with a toast and an analytics event, or reverts is_contact and redraws on failure.
	 */
	class TaskAddFriend extends AsyncTask<Recipients, Void, ServerResponse> {
		private Recipients recipients;

		protected ServerResponse doInBackground(Recipients... params) {
			// Kept in a field so that onPostExecute can undo the change on this same object.
			recipients = params[0];
			ArrayList<User> users = new ArrayList<User>();
			User user = new User();
			user.user_id = String.valueOf(recipients.user_id);
			users.add(user);
			// A missing domain defaults to 1 and a missing token to an empty string.
			return MivoroAPI
					.addUserToFriendList(
							mSharedPreferences.getInt("domain", 1),
							mSharedPreferences.getString("user_token", ""),
							users, false);
		}

		protected void onPostExecute(ServerResponse result) {
			super.onPostExecute(result);
			// The toasts and the list revert run only while the fragment is still attached, since
			// they need getActivity.
			if (isAdded()) {
				if (result != null && result.success == true) {
					callbackMixPanel
							.OnMixPanel_Contact_Added("Mivoro", 1);
					Toast.makeText(getActivity(), R.string.txtFriendAdded,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(),
							R.string.txtFriendAddedError, Toast.LENGTH_SHORT)
							.show();
					// Reverts both this object and the list entry found by indexOf; the two differ
					// only when the list holds an equal but separate object.
					recipients.is_contact = false;
					int index = listOfUsers.indexOf(recipients);
					if (index != -1) {
						listOfUsers.get(index).is_contact = false;
					}
					adapter.notifyDataSetChanged();

					// Redraws only when the latest custom dialog was opened for this same user_id,
					// because the dialog fields may belong to a dialog opened later for someone
					// else.
					if (recipients != null
							&& recipients.user_id != null
							&& recipients.user_id.equals(dialog_user_id)) {
						setDialogFriendship(recipients);
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Mirrors TaskAddFriend for removal, sending a single user_id string instead of a list.
	 */
	class TaskRemoveFriend extends
			AsyncTask<Recipients, Void, ServerResponse> {
		private Recipients recipients;

		protected ServerResponse doInBackground(Recipients... params) {
			recipients = params[0];
			User user = new User();
			user.user_id = String.valueOf(recipients.user_id);
			return MivoroAPI.removeUserFromContactList(
					mSharedPreferences.getInt("domain", 1),
					mSharedPreferences.getString("user_token", ""),
					user.user_id);
		}

		protected void onPostExecute(ServerResponse result) {
			super.onPostExecute(result);
			if (isAdded()) {
				if (result != null && result.success == true) {
					callbackMixPanel
							.OnMixPanel_Contact_Removed("Mivoro");
					Toast.makeText(getActivity(), R.string.txtFriendRemoved,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(),
							R.string.txtFriendRemovedError, Toast.LENGTH_SHORT)
							.show();
					// A failed removal restores is_contact to true on both the task's object and
					// the matching list entry.
					recipients.is_contact = true;
					int index = listOfUsers.indexOf(recipients);
					if (index != -1) {
						listOfUsers.get(index).is_contact = true;
					}
					adapter.notifyDataSetChanged();

					if (recipients != null
							&& recipients.user_id != null
							&& recipients.user_id.equals(dialog_user_id)) {
						setDialogFriendship(recipients);
					}
				}
			}
		}
	}
}
