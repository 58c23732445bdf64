/*
 * Shows a grid of song suggestion categories loaded from the server, plus a search box that
 * queries SoundCloud, iTunes or both, depending on the stored "searchOption" preference.
 * onActivityCreated either restores the category list from saved state or starts
 * TaskGetSongSuggestions, which inserts a header and a spacer, sorts the list and binds it to the
 * grid. Each search runs as an AsyncTask whose onPostExecute passes results to the host
 * CreateMivoro through onSearchRequest, while grid taps go to onSongCategorySelected. All tasks
 * share one progressDialog, opened by setProgressBar and closed by stopProgressBar, and onDestroy
 * cancels any task still running.
 */
package com.dorsaza.mivoro.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsaza.mivoro.CreateMivoro;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.adapters.SongSuggestionGridAdapter;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.ActionTextSpan;
import com.mivoro.api.API_SoundCloud;
import com.mivoro.api.ITunes;
import com.mivoro.api.MivoroAPI;
import com.mivoro.api.models.Category;
import com.mivoro.api.models.SongSuggestion;
import com.mivoro.api.models.itunes.SearchResponse;
import com.mivoro.api.models.itunes.SearchReturn;

import java.util.ArrayList;
import java.util.Collections;

public class SongSuggestionsFragment extends Fragment {

	/**
	 * Set in onAttach only when the activity implements the interface, and cleared in onDetach.
	 * performSearch calls it before each search with the source name.
	 */
	public IMiXPanel_SongSuggestion callbackMixPanel;

	private GridView gridSongSuggestions;
	private EditText edtSongKeyword;

	private SongSuggestionGridAdapter adapter;

	/**
	 * Grid positions match list indexes, so after a successful load, indexes 0 and 1 hold the
	 * inserted header and spacer.
	 */
	private ArrayList<Category> listOfCategories;

	/**
	 * Replaced on every setProgressBar call, so stopProgressBar dismisses only the most recently
	 * created dialog.
	 */
	private ProgressDialog progressDialog;

	/**
	 * One field per task kind, so onDestroy can find and cancel whichever is running.
	 */
	private TaskSearchiTunes taskSearchiTunes;
	private TaskGetSongSuggestions taskGetSongSuggestions;
	private TaskSearchSoundCloud taskSearchSoundCloud;
	private TaskSearchAll taskSearchAll;

	private CreateMivoro createMivoroActivity;

	private ActionTextSpan spanFont;

	private final String PREFS_NAME = "mivoroPrefFile";
	private SharedPreferences mSharedPreferences;

	public SongSuggestionsFragment() {

	}

	public interface IMiXPanel_SongSuggestion {
		public void onMixPanel_SearchSong(String source);
	}

	/**
	 * The host activity is called with methods of these same names through createMivoroActivity.
	 */
	public interface OnPickSongSelected {
		public void onSongCategorySelected(Category category);
	}

	public interface OnSearchRequest {
		public void onSearchRequest(ArrayList<SearchReturn> results);
	}

	public interface OnListenSelected {
		public void onListenSelected();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		progressDialog = new ProgressDialog(getActivity());
		// The host activity must be a CreateMivoro. Results and category picks are passed to it
		// directly.
		createMivoroActivity = (CreateMivoro) getActivity();

		listOfCategories = new ArrayList<Category>();

		// The file holds the search source, domain and user token read below.
		mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		spanFont = new ActionTextSpan(getActivity(), "regular");

		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_grid_song_suggestions, container, false);

		edtSongKeyword = (EditText) v.findViewById(R.id.edtSongTitle);
		gridSongSuggestions = (GridView) v.findViewById(R.id.gridSongSuggestion);

		// The hint is reset as font-styled text, and the typeface covers the text the user types.
		edtSongKeyword.setHint(Utils.setFont(getActivity(), edtSongKeyword.getHint().toString(), "regular"));
		edtSongKeyword.setTypeface(spanFont.getCurrentTypeface());

		gridSongSuggestions.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		    {
		    	// The first two cells are the header and a blank spacer
		    	if(position != 0 && position != 1) {
		    		createMivoroActivity.onSongCategorySelected(listOfCategories.get(position));
		    	}
		    }
		 });

		edtSongKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Only the keyboard's search action is handled and consumed by returning true.
		        // Other actions return false and keep their default behaviour.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {

		        	if(edtSongKeyword.getText().toString().length() > 0) {
		        		performSearch(edtSongKeyword.getText().toString());
						hideKeyboard();
		        	} else
				    	Toast.makeText(createMivoroActivity, R.string.errorEmptyiTunesSearch,Toast.LENGTH_SHORT).show();

		            return true;
		        }
		        return false;
		    }
		});

        return v;
	}

	/**
	 * Needs a connection first. The "searchOption" preference defaults to "soundcloud", and a
	 * stored value other than the three checked starts nothing and shows no dialog. Each branch
	 * builds a new task because an AsyncTask instance can run only once.
	 */
	public void performSearch(String searchWord) {

    	if(Utils.isOnline(getActivity())) {

            if(mSharedPreferences.getString("searchOption", "soundcloud").equals("soundcloud")) {

            	callbackMixPanel.onMixPanel_SearchSong("Soundcloud");

            	setProgressBar(getString(R.string.progressSearchResults));

            	taskSearchSoundCloud = new TaskSearchSoundCloud();

	            // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool
	            // lets the search run alongside another task such as the suggestions load.
	            if(Utils.hasHoneycomb())
	            	taskSearchSoundCloud.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchWord);
	            else
	            	taskSearchSoundCloud.execute(searchWord);

            } else if(mSharedPreferences.getString("searchOption", "soundcloud").equals("itunes")) {

            	callbackMixPanel.onMixPanel_SearchSong("iTunes");

            	setProgressBar(getString(R.string.progressSearchResults));

            	taskSearchiTunes = new TaskSearchiTunes();

            	if(Utils.hasHoneycomb())
	            	taskSearchiTunes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchWord);
	            else
	            	taskSearchiTunes.execute(searchWord);

            } else if(mSharedPreferences.getString("searchOption", "soundcloud").equals("all")) {

            	callbackMixPanel.onMixPanel_SearchSong("Soundcloud+iTunes");

            	setProgressBar(getString(R.string.progressSearchResults));

            	taskSearchAll = new TaskSearchAll();

            	if(Utils.hasHoneycomb())
	            	taskSearchAll.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchWord);
	            else
	            	taskSearchAll.execute(searchWord);

            }

    	} else
    			Toast.makeText(getActivity(), "Could not connect to internet. Please connect to the internet and try again.", Toast.LENGTH_SHORT).show();

    }

	@Override
	public void onAttach(Activity activity) {

		try
        {
            // If the activity does not implement the interface, the cast fails, the exception is
            // ignored and the field stays null.
            this.callbackMixPanel = (IMiXPanel_SongSuggestion) activity;
        }
        catch (ClassCastException e)
        {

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

		// Only RUNNING tasks are cancelled. cancel(true) interrupts the background thread, and the
		// framework then calls onCancelled instead of onPostExecute.
		if(taskGetSongSuggestions != null && taskGetSongSuggestions.getStatus() == AsyncTask.Status.RUNNING)
			taskGetSongSuggestions.cancel(true);

		if(taskSearchSoundCloud != null && taskSearchSoundCloud.getStatus() == AsyncTask.Status.RUNNING)
			taskSearchSoundCloud.cancel(true);

		if(taskSearchiTunes != null && taskSearchiTunes.getStatus() == AsyncTask.Status.RUNNING)
			taskSearchiTunes.cancel(true);

		if(taskSearchAll != null && taskSearchAll.getStatus() == AsyncTask.Status.RUNNING)
			taskSearchAll.cancel(true);

		// A cancelled task never reaches its stopProgressBar, so the dialog is dismissed here.
		stopProgressBar();

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Saving the list lets onActivityCreated restore the grid without another network call. A
		// list still loading is empty and is not saved, so the re-created screen fetches again.
		if(listOfCategories.size() > 0)
			outState.putParcelableArrayList("listCategories", listOfCategories);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {

		// Runs on every resume, so the title is restored when this screen comes back into view.
		createMivoroActivity.getSupportActionBar().setTitle(Utils.setFont(createMivoroActivity, R.string.actionbarTitlePickSong, "medium"));

		super.onResume();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {

		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Present only when a non-empty list was saved, so the grid is rebuilt from the bundle
		// without a network request.
		if(savedInstanceState != null && savedInstanceState.containsKey("listCategories")) {

			listOfCategories = savedInstanceState.getParcelableArrayList("listCategories");

			adapter = new SongSuggestionGridAdapter(createMivoroActivity, R.layout.item_song_suggestion, listOfCategories);
	    	gridSongSuggestions.setAdapter(adapter);

		} else {

			// Offline, only a toast is shown and the grid stays empty until the fragment is
			// created again.
			if(Utils.isOnline(getActivity())) {

		    	setProgressBar(getString(R.string.progressGetSongs));

		    	taskGetSongSuggestions = new TaskGetSongSuggestions();

		    	if(Utils.hasHoneycomb())
			    	taskGetSongSuggestions.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			    else
			    	taskGetSongSuggestions.execute();

	    	} else
	    			Toast.makeText(getActivity(), "Could not connect to internet. Please connect to the internet and try again.", Toast.LENGTH_SHORT).show();

		}
		super.onActivityCreated(savedInstanceState);
	}

	public void hideKeyboard() {

		try {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus returns null when no view has focus. The resulting exception is
			// swallowed, so the keyboard simply stays as it is.
			inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch(Exception e) {

		}
	}

	/**
	 * Requests up to 25 iTunes results and keeps the search word so an empty result can be retried
	 * on SoundCloud.
	 */
	class TaskSearchiTunes extends AsyncTask<String, Void, SearchResponse> {

		private String searchedWord;

		@Override
		protected SearchResponse doInBackground(String... params) {

			this.searchedWord = params[0];

			return ITunes.searchiTunes(params[0], 25);
		}

		@Override
		protected void onPostExecute(SearchResponse result) {

			super.onPostExecute(result);

        	hideKeyboard();

        	// Stays "" when the text field is gone, and the SoundCloud retry then searches with an
        	// empty string.
        	String searchedString = "";

        	if(edtSongKeyword != null) {

        		if(searchedWord.length() > 0) {
        			searchedString = searchedWord;

        		}

        	}

        	// Results go to the host, a null response shows the unreachable error, and zero
        	// results leave the dialog open for the SoundCloud task to close.
        	if(result != null && result.resultCount > 0 && result.results != null) {

        		stopProgressBar();

        		createMivoroActivity.onSearchRequest(result.results);

        	} else if(result == null) {

        		stopProgressBar();

        		Toast.makeText(getActivity(), R.string.errorServerUnreachable, Toast.LENGTH_SHORT).show();

        	} else if(result != null && result.resultCount == 0) {

        		// No iTunes results, fall back to SoundCloud; kept in its field so onDestroy cancels it
        		taskSearchSoundCloud = (TaskSearchSoundCloud) new TaskSearchSoundCloud().execute(searchedString);
        	}

        }
	}

	class TaskSearchSoundCloud extends AsyncTask<String, Void, SearchResponse> {

		@Override
		protected SearchResponse doInBackground(String... params) {
			// Asks for at most 25 results, the same cap the iTunes-only search uses.
			return API_SoundCloud.searchSoundCloud(params[0], "YOUR_SOUNDCLOUD_CLIENT_ID", 25);
		}

		@Override
		protected void onPostExecute(SearchResponse result) {

			super.onPostExecute(result);

			stopProgressBar();

			// A null response and an empty one both end in the same no-results toast.
			if(result != null && result.resultCount > 0) {

				createMivoroActivity.onSearchRequest(result.results);

			} else {

				try {
			    	// getActivity returns null once the fragment is detached. The try keeps a late
			    	// result from crashing, and no message appears in that case.
			    	Toast.makeText(getActivity(), R.string.errorNoResultsFoundiTunes,Toast.LENGTH_SHORT).show();
				} catch(Exception e) {

				}

			}

			stopProgressBar();
		}
	}

	/**
	 * Fills one list of up to 25 results: iTunes first with at most 15, then SoundCloud with the
	 * remaining slots.
	 */
	class TaskSearchAll extends AsyncTask<String, Void, SearchResponse> {

		private int downloadedAmount = 0;

		@Override
		protected SearchResponse doInBackground(String... params) {

			SearchResponse search = new SearchResponse();
			search.results = new ArrayList<SearchReturn>();

			// A null or empty iTunes reply is skipped, and downloadedAmount then stays 0.
			SearchResponse itunes = ITunes.searchiTunes(params[0], 15);

			if(itunes != null && itunes.resultCount > 0) {

				search.results.addAll(itunes.results);
				downloadedAmount = itunes.resultCount;

			}

			// Example: 15 iTunes hits leave 25 - 15 = 10 SoundCloud slots, while a failed iTunes
			// call leaves all 25.
			SearchResponse soundcloud = API_SoundCloud.searchSoundCloud(params[0], "YOUR_SOUNDCLOUD_CLIENT_ID", 25 - downloadedAmount);

			if(soundcloud != null && soundcloud.resultCount > 0) {

				search.results.addAll(soundcloud.results);
				downloadedAmount += soundcloud.resultCount;

			}

			// The response is never null, so onPostExecute reports failure only when both sources
			// returned nothing.
			search.resultCount = downloadedAmount;

			return search;
		}

		@Override
		protected void onPostExecute(SearchResponse result) {

			super.onPostExecute(result);

			stopProgressBar();

			if(result != null && result.resultCount > 0) {

				createMivoroActivity.onSearchRequest(result.results);

			} else {

				try {
			    	Toast.makeText(getActivity(), R.string.errorNoResultsFoundiTunes, Toast.LENGTH_SHORT).show();
				} catch(Exception e) {

				}

			}

			stopProgressBar();
		}
	}

	class TaskGetSongSuggestions extends AsyncTask<Void, Void, SongSuggestion> {

		@Override
		protected SongSuggestion doInBackground(Void... params) {

			// The domain defaults to 1 and the user token to an empty string when the preferences
			// hold neither.
			return MivoroAPI.getSongSuggestions(mSharedPreferences.getInt("domain", 1), mSharedPreferences.getString("user_token", ""), true);
		}

		@Override
		protected void onPostExecute(SongSuggestion result) {

			super.onPostExecute(result);

			// The result can arrive after the fragment is detached, when getActivity and the views
			// are no longer usable, so it is then dropped.
			if(isAdded()) {

				stopProgressBar();

				if(result != null && result.success && result.categories != null && result.categories.size() > 0) {

					listOfCategories = result.categories;

	        		// The grid's click listener ignores positions 0 and 1, so after sorting these
	        		// two entries must come first.
	        		Category categoryFront = new Category();
	        		categoryFront.name = "Suggested Songs";
	        		categoryFront.song_suggestion_category_id = "-1";
	        		categoryFront.display_order = "-2";

	        		Category categoryBlank = new Category();
	        		categoryBlank.name = "";
	        		categoryBlank.song_suggestion_category_id = "-2";
	        		categoryBlank.display_order = "-1";

	        		listOfCategories.add(0, categoryFront);
	        		listOfCategories.add(1, categoryBlank);

	        		// remove(Object) relies on Category.equals, so this probe, which sets only an
	        		// id, removes an entry only if equals matches on that id. At most the first
	        		// match is removed.
	        		Category recentlyPlayedSuggestion = new Category();
	        		recentlyPlayedSuggestion.song_suggestion_category_id = "1";

	        		listOfCategories.remove(recentlyPlayedSuggestion);

	        		// Sorts by Category's natural ordering and changes the list that the saved
	        		// state and the click listener index into.
	        		Collections.sort(listOfCategories);

					adapter = new SongSuggestionGridAdapter(createMivoroActivity, R.layout.item_song_suggestion, listOfCategories);
					gridSongSuggestions.setAdapter(adapter);

				} else if(result != null && (result == null || result.errors != null) ) {
					Toast.makeText(getActivity(), R.string.errorRetrievingiTunesSearch,Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), R.string.errorServerUnreachable,Toast.LENGTH_SHORT).show();
				}

			}

		}
	}

	/**
	 * Builds a new dialog on each call. Back or an outside touch cancels it, and the listener
	 * makes sure it is dismissed.
	 */
	public void setProgressBar(String text) {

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

	/**
	 * Any exception from checking or dismissing is ignored. A second call after dismissal finds
	 * isShowing false and does nothing, so tasks may call it more than once.
	 */
	public void stopProgressBar() {

		try {
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch(Exception e) {

		}

	}

}
