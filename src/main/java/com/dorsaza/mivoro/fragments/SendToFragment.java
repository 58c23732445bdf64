/*
 * Lets the user choose recipients for a song and theme, then hands them to the hosting
 * CreateMivoro activity. TaskGetLocalPeople builds one list of action rows, app friends from
 * MivoroAPI and phone contacts, which SendToAdapter shows under a header holding a search field.
 * Tapping rows, select-all and deleting in the field toggle Person.isChosen and go through
 * changeSendToStatus or TaskSelectUsers, which keep listOfSelectedPeople and rebuild the field as
 * image chips. The send menu item picks the activity callback by theme id, and themes other than
 * "0" and "16" also ask the server to build a share video when the fragment starts.
 */
package com.dorsaza.mivoro.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsaza.mivoro.CreateMivoro;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.adapters.SendToAdapter;
import com.dorsaza.mivoro.objects.Person;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.ActionTextSpan;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.Points;
import com.mivoro.api.models.ServerResponse;
import com.mivoro.api.models.Song;
import com.mivoro.api.models.Theme;
import com.mivoro.api.models.User;
import com.mivoro.api.models.Users;

import java.util.ArrayList;
import java.util.Collections;

public class SendToFragment extends Fragment implements SendToAdapter.OnSendToOptionsSelected {
	/**
	 * Preference file that supplies the "domain" and "user_token" values passed to both MivoroAPI
	 * calls in this class.
	 */
	private final String PREFS_NAME = "mivoroPrefFile";

	private Song song;
	private Theme theme;
	/**
	 * Passed on only by the photo callback, which the send item uses for theme id "16".
	 */
	private ArrayList<Points> points;
	private String pathName;
	private CreateMivoro mainActivity;
	private Resources res;
	private ProgressDialog progressDialog;
	private SharedPreferences mSharedPreferences;

	/**
	 * Inflated in onCreate and added as the list header in onCreateView, so each list position is
	 * one above its adapter index.
	 */
	private View headerView;
	private ListView listPeople;
	private EditText edtToPeople;
	private SendToAdapter adapter;
	private ActionTextSpan spanFont;

	/**
	 * Title the action bar had before this fragment replaced it; onDestroy puts it back.
	 */
	private String oldTitle;

	private TaskGetLocalPeople taskGetLocalPeople;
	private TaskSelectUsers taskSelectUsers;
	private TaskNotifyServerBuildVideo taskBuildVideo;

	/**
	 * isDeleting is true while code rather than the user rewrites the field, so afterTextChanged
	 * does not treat the shorter text as a deletion; isStartedTyping says whether startIndex is
	 * set for the current query.
	 */
	private boolean isDeleting, isStartedTyping;
	/**
	 * startIndex is where the typed query begins in the trimmed field text, after the chip names;
	 * currentLength is the length of the chip text last written, used to spot a user deleting into
	 * it.
	 */
	private int startIndex = 0, currentLength;
	private User selectedUser;

	/**
	 * listOfPeople backs the adapter; listOfSelectedPeople keeps selection order, and its last
	 * entry is the one a deletion in the field removes.
	 */
	private ArrayList<Person> listOfPeople, listOfSelectedPeople;
	/**
	 * Field text at the previous change, so afterTextChanged can work out how many characters were
	 * added or removed.
	 */
	private String oldText = "";

	/**
	 * Arguments live only in fields, so with this constructor song and theme stay null;
	 * onOptionsItemSelected then falls to its catch branch and sends with a temporary theme id
	 * "1".
	 */
	public SendToFragment() {
		super();
	}

	public SendToFragment(Song song) {
		super();
		this.song = song;
	}

	public SendToFragment(Song song, Theme theme) {
		this(song);
		this.theme = theme;
	}

	public SendToFragment(Song song, Theme theme, User selectedUser) {
		this(song);
		this.theme = theme;
		this.selectedUser = selectedUser;
	}

	/**
	 * Chains through the three-argument constructor, so song, theme and selectedUser are set
	 * before pathName.
	 */
	public SendToFragment(Song song, Theme theme, String pathName, User selectedUser) {
		this(song, theme, selectedUser);
		this.pathName = pathName;
	}

	public SendToFragment(Song song, Theme theme, String pathName) {
		this(song, theme);
		this.pathName = pathName;
	}

	public SendToFragment(Song song, Theme theme, String pathName, ArrayList<Points> points) {
		this(song, theme, pathName);
		this.points = points;
	}

	public SendToFragment(Song song, Theme theme, String pathName, ArrayList<Points> points, User selectedUser) {
		this(song, theme, pathName, selectedUser);
		this.points = points;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Makes the fragment add its send menu item through onCreateOptionsMenu.
		setHasOptionsMenu(true);
		mainActivity = (CreateMivoro) getActivity();

		spanFont = new ActionTextSpan(mainActivity, "regular");

		listOfPeople = new ArrayList<Person>();
		listOfSelectedPeople = new ArrayList<Person>();

		// The action bar or its title may be missing; any exception is swallowed, so the title
		// swap is best effort.
		try {
			oldTitle = mainActivity.getSupportActionBar().getTitle().toString();
			mainActivity.getSupportActionBar().setTitle(Utils.setFont(mainActivity, getString(R.string.actionbarTitleSendTo), "medium"));
			mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			mainActivity.getSupportActionBar().setHomeButtonEnabled(false);
		} catch (Exception e) {
		}
		mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the list does not exist yet; onCreateView attaches it.
		headerView = inflater.inflate(R.layout.header_sendto, null, false);

		res = mainActivity.getResources();

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_send_to, container, false);

		listPeople = (ListView) v.findViewById(R.id.listSendTo);
		edtToPeople = (EditText) headerView.findViewById(R.id.edtSearchPeople);
		listPeople.addHeaderView(headerView);
		edtToPeople.setTypeface(spanFont.getCurrentTypeface());

		listPeople.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header, so the adapter item is position - 1; rows with id
				// "-99" or "-98" are action rows and are never toggled.
				if (position != 0 && !adapter.getItem(position - 1).user_id.equals("-99")
						&& !adapter.getItem(position - 1).user_id.equals("-98")) {
					// Set before the filter reset and changeSendToStatus, whose setText would
					// otherwise shorten the field and trigger the removal branch.
					isDeleting = true;
					adapter.getFilter().filter("");
					// Finds the same Person in the full list so the flag changes on the object
					// shared by the adapter and the selected list.
					int index = listOfPeople.indexOf(adapter.getItem(position - 1));
					startIndex = 0;
					isStartedTyping = false;
					if (index != -1) {
						Person myUser = listOfPeople.get(index);
						myUser.isChosen = !myUser.isChosen;
						adapter.notifyDataSetChanged();
						changeSendToStatus(myUser);
					}
				}
			}
		});

		listPeople.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listPeople.requestFocus();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		edtToPeople.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Keeps the caret after the chips so new text is always typed at the end.
				edtToPeople.setSelection(edtToPeople.getText().length());
			}
		});

		edtToPeople.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty field starts a new query, so startIndex is worked out again on the next
				// change.
				if (s.toString().length() == 0)
					isStartedTyping = false;

				String enteredValue = s.toString().trim();
				// Records where the query starts. After chips "Ann " the trimmed text is "Ann", so
				// startIndex is 3, and typing "b" gives "Ann b", whose text from index 3 trims to
				// "b". A first letter in an empty field has length 1, giving startIndex 0, so the
				// letter itself is the query.
				if (!isStartedTyping) {
					if (enteredValue.length() == 1)
						startIndex = enteredValue.length() - 1;
					else
						startIndex = enteredValue.length();
					if (startIndex < 0)
						startIndex = 0;
					isStartedTyping = true;
				}
				// A single character added or removed re-filters on the text after startIndex; if
				// startIndex is past the end of the trimmed text, subSequence throws and the
				// change is ignored.
				if (s.toString().length() - oldText.length() == 1) {
					try {
						String substring = enteredValue.subSequence(startIndex, enteredValue.length()).toString().trim();
						adapter.getFilter().filter(substring);
					} catch (Exception e) {
					}
				} else if (s.toString().length() - oldText.length() == -1) {
					try {
						String substring = enteredValue.subSequence(startIndex, enteredValue.length()).toString().trim();
						adapter.getFilter().filter(substring);
					} catch (Exception e) {
					}
				} else if (s.toString().length() - oldText.length() < 0 && !s.toString().contains("*")) {
					// Deleting part of a selected name removes the last selected person
					if (s.length() < currentLength && !isDeleting) {
						// currentLength is above zero only once chip text has been written, so the
						// selected list has a last entry to remove.
						isDeleting = true;
						adapter.getFilter().filter("");
						startIndex = 0;
						isStartedTyping = false;
						Person myUser = listOfSelectedPeople.get(listOfSelectedPeople.size() - 1);
						myUser.isChosen = false;
						adapter.notifyDataSetChanged();
						changeSendToStatus(myUser);
					}
				}
				// Updated on every change, including code-driven setText calls, so each delta
				// compares two consecutive states.
				oldText = s.toString();
			}
		});
		return v;
	}

	@Override
	public void onDestroy() {
		// cancel(true) keeps a running task's onPostExecute from running, so it cannot touch views
		// or lists after the fragment is gone.
		if (taskGetLocalPeople != null && taskGetLocalPeople.getStatus() == AsyncTask.Status.RUNNING)
			taskGetLocalPeople.cancel(true);
		if (taskSelectUsers != null && taskSelectUsers.getStatus() == AsyncTask.Status.RUNNING)
			taskSelectUsers.cancel(true);
		if (taskBuildVideo != null && (taskBuildVideo.getStatus() == AsyncTask.Status.RUNNING))
			taskBuildVideo.cancel(true);

		try {
			mainActivity.getSupportActionBar().setTitle(Utils.setFont(mainActivity, oldTitle, "medium"));
		} catch (Exception e) {
			if (oldTitle != null && mainActivity != null)
				mainActivity.getSupportActionBar().setTitle(oldTitle);
		}
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		progressDialog = new ProgressDialog(getActivity());
		setProgressBar(getString(R.string.progressLoadingFriends));
		taskGetLocalPeople = new TaskGetLocalPeople();
		// On Honeycomb and later, execute() runs tasks one after another, so the thread pool lets
		// the friend load and the video build run at the same time.
		if (Utils.hasHoneycomb())
			taskGetLocalPeople.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			taskGetLocalPeople.execute();

		// Themes "0" and "16" send a local file through pathName, so only other themes ask the
		// server to build a video.
		if (theme != null && !theme.mivoro_theme_id.equals("0") && !theme.mivoro_theme_id.equals("16")) {
			taskBuildVideo = new TaskNotifyServerBuildVideo();
			if (Utils.hasHoneycomb())
				taskBuildVideo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				taskBuildVideo.execute();
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Hides the action bar and re-enables the home-as-up button that onCreate turned off.
		mainActivity.getSupportActionBar().hide();
		mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mainActivity.getSupportActionBar().setHomeButtonEnabled(true);
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sendto, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bFinished = false;
		switch (item.getItemId()) {
		case R.id.menuActionSend:
			try {
				// Id "1" and any id other than "0" or "16" use the theme callback; "16" sends
				// pathName and points as a photo; "0" sends pathName as a video.
				if (theme.mivoro_theme_id.equals("1")) {
					mainActivity.onSendMivoroWithTheme(song, listOfSelectedPeople, theme);
				}
				else if (theme.mivoro_theme_id.equals("0") || theme.mivoro_theme_id.equals("16")) {
					if (theme.mivoro_theme_id.equals("16"))
						mainActivity.onSendMivoroWithPhoto(song, listOfSelectedPeople, theme, pathName, points);
					else if (theme.mivoro_theme_id.equals("0")) {
						mainActivity.onSendMivoroWithVideo(song, listOfSelectedPeople, theme, pathName);
					}
				}
				else {
					mainActivity.onSendMivoroWithTheme(song, listOfSelectedPeople, theme);
				}
			} catch (Exception e) {
				// Reached when theme is null, for example: the selection is still sent, with a
				// throwaway theme of id "1".
				Theme themeTemp = new Theme();
				themeTemp.mivoro_theme_id = "1";
				mainActivity.onSendMivoroWithTheme(song, listOfSelectedPeople, themeTemp);
			}
			bFinished = true;
			break;
		default:
			bFinished = super.onOptionsItemSelected(item);
			break;
		}
		return bFinished;
	}

	public void setProgressBar(String text) {
		// Each call replaces the field with a new dialog, so stopProgressBar dismisses only the
		// latest one.
		progressDialog = new ProgressDialog(getActivity());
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

	public void stopProgressBar() {
		// Guards against progressDialog being null or already detached; any exception is ignored.
		try {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * Send callbacks the menu item invokes on the host activity; each gets the current selection
	 * list.
	 */
	public interface OnSendMivoro {
		public void onSendMivoroWithVideo(Song song, ArrayList<Person> persons, Theme theme, String pathName);

		public void onSendMivoroWithTheme(Song song, ArrayList<Person> persons, Theme theme);

		public void onSendMivoroWithPhoto(Song song, ArrayList<Person> persons, Theme theme, String pathName, ArrayList<Points> points);
	}

	@Override
	public void onFindFriendsSelected() {
		mainActivity.onFindFriends();
	}

	/**
	 * Fills listOfPeople in this order: the "sendOption2" row (id "-99"), find friends ("-98"),
	 * sorted app friends, the "sendOption1" row ("-99"), then sorted phone contacts ("-1").
	 */
	class TaskGetLocalPeople extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// A missing token is sent as an empty string; a null or unsuccessful response leaves
			// only the action rows and the phone contacts.
			Users users = MivoroAPI.getFriends(mSharedPreferences.getInt("domain", 1),
					mSharedPreferences.getString("user_token", ""), null);

			Person temp = new Person();
			temp.username = getString(R.string.sendOption2);
			temp.user_id = "-99";
			temp.resourceDrawable = R.drawable.icon_sms;

			listOfPeople.add(temp);

			temp = new Person();
			temp.username = getString(R.string.sendOption3);
			temp.user_id = "-98";
			temp.resourceDrawable = R.drawable.icon_find_friends;

			listOfPeople.add(temp);

			if (users != null && users.success) {
				if (users.users != null && users.users.size() > 0) {
					ArrayList<Person> tempArray = new ArrayList<Person>();
					for (User user : users.users) {
						Person tempPerson = new Person();
						tempPerson.username = user.username;
						if (user.photo_url != null)
							tempPerson.photo_url = user.photo_url;
						tempPerson.user_id = user.user_id;
						tempPerson.email = user.email;
						// Marks app friends; onSelectAllSelected selects only people with this
						// flag, so phone contacts are left out of select-all.
						tempPerson.isContact = true;
						tempArray.add(tempPerson);
					}
					Collections.sort(tempArray);
					listOfPeople.addAll(tempArray);
				}
			}

			temp = new Person();
			temp.username = getString(R.string.sendOption1);
			temp.user_id = "-99";
			temp.resourceDrawable = R.drawable.icon_sms;

			listOfPeople.add(temp);

			ArrayList<Person> tempArrayLocal = new ArrayList<Person>();

			// Phone.CONTENT_URI returns one row per phone number, so a contact with two numbers
			// appears twice.
			Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

			if (phones != null) {
				while (phones.moveToNext()) {
					String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					String imageURL = null;
					try {
						// getColumnIndex returns -1 if the column is absent, and getString then
						// throws; the contact is still added, without an image.
						imageURL = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
					} catch (Exception e) {
					}

					// Rows with no name or no number are skipped, so every phone entry has both.
					if (phoneNumber != null && phoneNumber.length() > 0 && name != null && name.length() > 0) {
						Person tempPerson = new Person();
						tempPerson.username = name;
						tempPerson.phone_number = phoneNumber;
						if (imageURL != null)
							tempPerson.imageURL = imageURL;
						tempPerson.user_id = "-1";

						tempArrayLocal.add(tempPerson);
					}
				}
			}

			Collections.sort(tempArrayLocal);
			listOfPeople.addAll(tempArrayLocal);

			if (phones != null)
				phones.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Marks the preselected user's row, then hands a separate Person to
			// changeSendToStatus, so that new object, not the row, goes into listOfSelectedPeople.
			if (selectedUser != null) {
				for (Person person : listOfPeople) {
					if (person.user_id.equals(selectedUser.user_id)) {
						person.isChosen = true;
					}
				}
				Person tempPerson = new Person();
				tempPerson.user_id = selectedUser.user_id;
				tempPerson.username = selectedUser.username;
				tempPerson.isChosen = true;
				changeSendToStatus(tempPerson);
			}

			try {
				// The adapter is made only now, so taps and filtering have no adapter until
				// loading ends.
				adapter = new SendToAdapter(getActivity(), R.layout.item_send_to, listOfPeople, SendToFragment.this);
				listPeople.setAdapter(adapter);
			} catch (Exception e) {
			}

			if (listOfSelectedPeople != null && listOfSelectedPeople.size() > 0) {
				for (Person user : listOfPeople) {
					// contains uses Person.equals to decide which rows are marked as already
					// chosen.
					if (listOfSelectedPeople.contains(user))
						user.isChosen = true;
				}
			}

			stopProgressBar();
		}

	}

	public void refreshFindList() {
		// A new list, because the task appends to listOfPeople on its own thread while the adapter
		// still shows the old one; onPostExecute hands the new list to a new adapter.
		listOfPeople = new ArrayList<Person>();
		setProgressBar(getString(R.string.progressLoadingFriends));
		// Uses plain execute, unlike the other task starts, which choose the thread pool on
		// Honeycomb and later.
		taskGetLocalPeople = (TaskGetLocalPeople) new TaskGetLocalPeople().execute();
	}

	@Override
	public void onSelectAllSelected(boolean isSelectAll) {
		ArrayList<Person> tempUsers = new ArrayList<Person>();
		// Stays true until the task rewrites the field, so that rewrite is not taken as a user
		// deletion.
		isDeleting = true;
		// Picks app friends whose isChosen equals isSelectAll, and the task sets them to
		// !isSelectAll. With isSelectAll true, chosen friends are cleared and removed; with false,
		// unchosen friends are chosen and added.
		for (Person user : listOfPeople) {
			if (!user.user_id.equals("-98") && !user.user_id.equals("-99") && user.isContact
					&& user.isChosen != !isSelectAll) {
				tempUsers.add(user);
			}
		}
		taskSelectUsers = new TaskSelectUsers(!isSelectAll);
		if (Utils.hasHoneycomb())
			taskSelectUsers.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tempUsers);
		else
			taskSelectUsers.execute(tempUsers);
	}

	public void changeSendToStatus(Person myUser) {
		String newText = edtToPeople.getText().toString();
		if (myUser.isChosen) {
			String temp = "";
			if (newText.length() > 0)
				temp = newText + "*" + myUser.username;
			else
				temp = myUser.username;
			// Appended last, so a later deletion in the field removes this person first.
			listOfSelectedPeople.add(myUser);
		} else {
			// Removal uses Person.equals to find the entry.
			listOfSelectedPeople.remove(myUser);
			String currentText = edtToPeople.getText().toString();
			try {
				String[] splitText = currentText.split(myUser.username);
				if (splitText.length > 1) {
					String buildText = splitText[0] + splitText[1];
					currentText = buildText;
				} else if (splitText.length == 1) {
					currentText = splitText[0];
					String[] split = currentText.split(myUser.username + "");
					if (split.length > 1) {
						String build = split[0] + split[1];
						currentText = build;
					}
					String[] splits = currentText.split(myUser.username);
					try {
						if (splits[0] == null) {
						}
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}

		}
		// Rebuild the field so each selected person is shown as an image chip
		SpannableStringBuilder sb = new SpannableStringBuilder();
		// Start offset of the next name. For "Ann" and "Bo" the text is "Ann Bo ", with image
		// spans over [0,3) and [4,6), and currentLength becomes 7.
		int currentCount = 0;
		for (Person user : listOfSelectedPeople) {
			String spanString = user.username;
			if (spanString != null && spanString.length() > 0) {
				// A name whose bitmap fails is skipped entirely, so its text is not appended and
				// the offsets of later spans stay aligned.
				try {
					BitmapDrawable bd = getBitmapFromText(spanString);
					bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());

					sb.append(spanString);
					sb.setSpan(new ImageSpan(bd), currentCount, spanString.length() + currentCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					currentCount += spanString.length() + 1;
					sb.append(" ");
				} catch (Exception e) {
				}
			}
		}
		currentLength = sb.length();
		// setText fires afterTextChanged while isDeleting is still set by the caller; it is
		// cleared only after the text and caret are in place.
		edtToPeople.setText(sb);
		edtToPeople.setSelection(edtToPeople.getText().length());
		isDeleting = false;
	}

	/**
	 * Renders a name through the R.layout.textview layout and turns it into a drawable for an
	 * ImageSpan.
	 */
	private BitmapDrawable getBitmapFromText(String message) {
		LayoutInflater inflater;
		inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TextView view = (TextView) inflater.inflate(R.layout.textview, null);
		view.setText(message);
		return extractBitmapFromTextView(view);
	}

	public BitmapDrawable extractBitmapFromTextView(View view) {
		// UNSPECIFIED specs let the view take its natural text size; measure and layout must both
		// run before it can be drawn.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, heightSpec);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.translate(-view.getScrollX(), -view.getScrollY());
		view.draw(c);
		view.setDrawingCacheEnabled(true);
		Bitmap cacheBmp = view.getDrawingCache();
		// Copies the cache bitmap so the returned drawable still has its pixels after
		// destroyDrawingCache.
		Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
		view.destroyDrawingCache();
		return new BitmapDrawable(res, viewBmp);
	}

	/**
	 * Selects or clears a batch of people, then rebuilds the chip text once for the whole batch.
	 */
	class TaskSelectUsers extends AsyncTask<ArrayList<Person>, Void, Song> {
		private boolean isSelected;
		private String stringAsText;
		private SpannableStringBuilder sb;
		private ArrayList<Person> people;

		public TaskSelectUsers(boolean isSelected) {
			super();
			this.isSelected = isSelected;
			stringAsText = "";
			sb = new SpannableStringBuilder();
		}

		@Override
		protected Song doInBackground(ArrayList<Person>... params) {
			// The people are only handed on: the chosen flags, the selected list and the field
			// belong to the main thread, so onPostExecute changes them there.
			people = params[0];
			return null;
		}

		@Override
		protected void onPostExecute(Song result) {
			super.onPostExecute(result);

			// Starts from the current field text; the field is then rebuilt from the chosen people
			// below.
			stringAsText = edtToPeople.getText().toString();
			if (isSelected) {
				for (Person person : people) {
					person.isChosen = true;
					if (stringAsText.length() > 0) {
						stringAsText += "*" + person.username;
					} else {
						stringAsText = person.username;
					}
				}
				listOfSelectedPeople.addAll(people);
				stringAsText.trim();
			} else {
				for (Person person : people)
					person.isChosen = false;
				listOfSelectedPeople.removeAll(people);
				stringAsText = "";
			}
			// Either way the field is built from who is still chosen, phone contacts included.
			int currentCount = 0;
			if (listOfSelectedPeople == null)
				return;

			for (Person user : listOfSelectedPeople) {
				if (user.username != null) {
					String spanString = user.username;
					BitmapDrawable bd = getBitmapFromText(spanString);
					bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
					sb.append(spanString);
					sb.setSpan(new ImageSpan(bd), currentCount, spanString.length() + currentCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					currentCount += spanString.length() + 1;
					sb.append(" ");
				}
			}
			currentLength = sb.length();

			isDeleting = false;

			edtToPeople.setText(sb);
			edtToPeople.setSelection(edtToPeople.getText().length());

			// Refreshes the list so the changed isChosen flags are shown.
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Asks the server to build a share video for the song and theme; the response is not used.
	 */
	class TaskNotifyServerBuildVideo extends AsyncTask<String, Void, ServerResponse> {

		@Override
		protected ServerResponse doInBackground(String... params) {
			// Reads song and theme, so it relies on onActivityCreated starting it only when theme
			// is non-null, and song must also be set.
			return MivoroAPI.buildShareVideo(mSharedPreferences.getInt("domain", 1),
					mSharedPreferences.getString("user_token", ""), song.mivoro_media_source_id, song.media_source_media_id, theme.mivoro_theme_id);
		}

		@Override
		protected void onPostExecute(ServerResponse result) {
			super.onPostExecute(result);
		}
	}
}
