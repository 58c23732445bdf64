/*
 * Searches SoundCloud, iTunes or both for a keyword and lists the results; tapping one hands a
 * Song to the parent CreateMivoro. A search action in the keyword box cancels earlier search tasks
 * and starts one AsyncTask, chosen by the "searchOption" preference. Each task clears the shared
 * listOfSearch in onPreExecute, fetches a SearchResponse in the background, appends its results in
 * onPostExecute and notifies the adapter built over that same list in onActivityCreated. The title
 * swap, task cancellation and progress dialog follow the fragment's lifecycle, ending in
 * onDestroy.
 */
package com.dorsaza.mivoro.fragments;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsaza.mivoro.CreateMivoro;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.adapters.SearchedSongListAdapter;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.ActionTextSpan;
import com.mivoro.api.API_SoundCloud;
import com.mivoro.api.ITunes;
import com.mivoro.api.models.Song;
import com.mivoro.api.models.itunes.SearchResponse;
import com.mivoro.api.models.itunes.SearchReturn;

import java.util.ArrayList;

/**
 * Shows song search results from SoundCloud, iTunes or both, chosen by the "searchOption"
 * preference. Tapping a row builds a Song and passes it to CreateMivoro.onSearchSongSelected.
 */
public class SearchedSong extends Fragment {
	
	/**
	 * The same preferences file name as ResetPassword; "searchOption" is read from it.
	 */
	private final String PREFS_NAME = "mivoroPrefFile";
	
	/**
	 * The adapter is built over this exact list object, so the tasks clear and refill it in place;
	 * assigning a new list after onActivityCreated would leave the adapter showing the old one.
	 */
	private ArrayList<SearchReturn> listOfSearch;
	
	// The song adapter
	private SearchedSongListAdapter adapter;

	// The progress dialog

	private ProgressDialog progressDialog;

	/**
	 * Stays null if reading the title fails in onCreate, in which case onDestroy does not restore
	 * it.
	 */
	private String oldTitle;

	// The parent activity
	private CreateMivoro createMivoroActivity;

	// The layout items
	private EditText edtSongKeyword;
	private ListView listSearchedSong;
	
	// Callback for a selected search result
	public interface OnSearchSongSelected {
		public void onSearchSongSelected(Song song);
	}

	// The threads
	private TaskSearchiTunes taskSearchiTunes;
	private TaskSearchSoundCloud taskSearchSoundCloud;
	/**
	 * Each search field keeps its latest task, so a new search and onDestroy can cancel it.
	 */
	private TaskSearchAll taskSearchAll;
	
	private SharedPreferences mSharedPreferences;
	
	// The fonts
	private ActionTextSpan spanFont;
	
	/**
	 * The framework recreates fragments through the public no-argument constructor; listOfSearch
	 * then starts null and onCreate creates an empty list.
	 */
	public SearchedSong() {
	}
	
	/**
	 * The given list is stored without a copy, so the next search clears the caller's list as
	 * well.
	 */
	public SearchedSong(ArrayList<SearchReturn> objects) {
		this.listOfSearch = objects;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.createMivoroActivity = (CreateMivoro) getActivity();
		// A failure here is swallowed; the title is left unchanged and oldTitle stays null.
		try
		{
			oldTitle = createMivoroActivity.getSupportActionBar().getTitle().toString();
			createMivoroActivity.getSupportActionBar().setTitle(Utils.setFont(this.createMivoroActivity, R.string.actionbarTitleSearchResults, "medium"));
		}catch(Exception e){
			
		}
		spanFont = new ActionTextSpan(createMivoroActivity, "regular");
		mSharedPreferences = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Must be non-null before onActivityCreated hands the list to the adapter.
		if(listOfSearch == null)
			listOfSearch = new ArrayList<SearchReturn>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_list, container, false);
		edtSongKeyword = (EditText) v.findViewById(R.id.edtSongTitle);
		listSearchedSong = (ListView) v.findViewById(R.id.listSongSearch);

		edtSongKeyword.setHint(Utils.setFont(getActivity(), edtSongKeyword.getHint().toString(), "regular"));
		edtSongKeyword.setTypeface(spanFont.getCurrentTypeface());
		
		// Click listener for any of the results
		listSearchedSong.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Song selectedSong = new Song();
				// The position indexes listOfSearch directly, which matches the rows because the
				// adapter shows this same list.
				SearchReturn result = listOfSearch.get(position);
				
				if(result.collectionName != null)
					selectedSong.album = result.collectionName;
				if(result.artistName != null)
					selectedSong.artist = result.artistName;
				if(result.previewUrl != null)
					selectedSong.itunes_preview_url = result.previewUrl;
				// Always set, even when the result's other optional fields are null.
				selectedSong.media_source_media_id = Long.toString(result.trackId);
				if(result.artworkUrl100 != null)
				{
					// On Honeycomb and later, the 100x100 artwork URL is rewritten to request
					// 600x600, for example ".../100x100bb.jpg" becomes ".../600x600bb.jpg"; older
					// versions keep the small image.
					if(Utils.hasHoneycomb())
						selectedSong.photo_url = result.artworkUrl100.replace("100x100", "600x600");
					else
						selectedSong.photo_url = result.artworkUrl100;
				}
				selectedSong.mivoro_media_source_id = (int) result.mivoro_media_source;
				selectedSong.title = result.trackName;
				if(result.trackViewUrl != null)
					selectedSong.itunes_track_url = result.trackViewUrl;
				
				createMivoroActivity.onSearchSongSelected(selectedSong);
			}
			
		});
		
		edtSongKeyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
		        // Only the search action is consumed; any other action returns false so the
		        // default handling still runs.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	if(Utils.isOnline(getActivity()))
		        	{
		        		if(edtSongKeyword.getText().toString().length() > 0)
		        		{
		        			 // Hide the virtual keyboard
		        			hideKeyboard();
		        			
		        			// A search still running for an earlier keyword is dropped, so its
		        			// results do not join the new ones.
		        			if (taskSearchSoundCloud != null) taskSearchSoundCloud.cancel(true);
		        			if (taskSearchiTunes != null) taskSearchiTunes.cancel(true);
		        			if (taskSearchAll != null) taskSearchAll.cancel(true);
		        			
		        			// The preference is read once per branch. Any value other than the
		        			// three handled ones starts no task and shows no dialog, although the
		        			// keyboard has already been hidden and earlier tasks cancelled.
		        			if(mSharedPreferences.getString("searchOption", "soundcloud").equals("soundcloud"))
		        			{
		        				// Set the progress bar
			        			setProgressBar(getString(R.string.progressSearchResults));
		        		        taskSearchSoundCloud = new TaskSearchSoundCloud();
		        		        if(Utils.hasHoneycomb()){
		        		        	taskSearchSoundCloud.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { edtSongKeyword.getText().toString() });
		        		        }
		        		        else
		        		        	taskSearchSoundCloud.execute(new String[] { edtSongKeyword
		        							.getText().toString() });
		        			}
		        			else if(mSharedPreferences.getString("searchOption", "soundcloud").equals("itunes"))
		        			{
		        				// Set the progress bar
			        			setProgressBar(getString(R.string.progressSearchResults));
		        		        taskSearchiTunes = new TaskSearchiTunes();
		        		        if(Utils.hasHoneycomb()){
		        		        	taskSearchiTunes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { edtSongKeyword.getText().toString() });
		        		        }
		        		        else
		        		        	taskSearchiTunes.execute(new String[] { edtSongKeyword
		        							.getText().toString() });
		        			}
		        			else if(mSharedPreferences.getString("searchOption", "soundcloud").equals("all"))
		        			{
		        				// Set the progress bar
			        			setProgressBar(getString(R.string.progressSearchResults));
			        			taskSearchAll = new TaskSearchAll();
			        			if(Utils.hasHoneycomb()){
			        				taskSearchAll.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { edtSongKeyword.getText().toString() });
			        			}
			        			else
			        				taskSearchAll.execute(new String[] { edtSongKeyword
			        							.getText().toString() });
		        			}
		        		}
		        		else
		        		{
		        			// Shown when the keyword box is empty.
		        			Toast.makeText(createMivoroActivity, R.string.errorEmptyiTunesSearch, Toast.LENGTH_SHORT).show();
		        		}
		        	}
		        	else
		        	{   
		        		Toast.makeText(createMivoroActivity, R.string.errorConnectToInternetGeneral, Toast.LENGTH_SHORT).show();
		        	}
		            // The search action counts as handled even when an offline or empty-keyword
		            // toast was shown instead of a search.
		            handled = true;
		        }
		        return handled;

			}
		});

		return v;
	}

	public void hideKeyboard() {
		try
		{
			 // Hide the virtual keyboard
		   	InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
		                Context.INPUT_METHOD_SERVICE);
		   	// Throws when no view has focus; the surrounding catch ignores that case.
		   	inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		}catch(Exception e){
			
		}
	}

	@Override
	public void onDestroy() {

		// adapter is null when onActivityCreated never ran.
		if (adapter != null)
			adapter.onDestroy();
		

    	if(oldTitle != null)
    	{
    		createMivoroActivity.getSupportActionBar().setTitle(Utils.setFont(getActivity(), oldTitle, "medium"));
    	}
    	
		// Only RUNNING tasks are cancelled; a task still pending in an executor queue is left
		// alone.
		if (taskSearchSoundCloud != null
				&& taskSearchSoundCloud.getStatus() == AsyncTask.Status.RUNNING) {
			taskSearchSoundCloud.cancel(true);
		}
		
		if (taskSearchiTunes != null
				&& taskSearchiTunes.getStatus() == AsyncTask.Status.RUNNING) {
			taskSearchiTunes.cancel(true);
		}
		
		if (taskSearchAll != null
				&& taskSearchAll.getStatus() == AsyncTask.Status.RUNNING) {
			taskSearchAll.cancel(true);
		}
		// A cancelled task never reaches its stopProgressBar, so the dialog is dismissed here.
		stopProgressBar();
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Custom Adapter
		adapter = new SearchedSongListAdapter(getActivity(),
				R.layout.item_search_results, listOfSearch);
		// listSearchedSong comes from onCreateView, which runs before onActivityCreated.
		if (listSearchedSong != null && adapter != null) {
			listSearchedSong.setAdapter(adapter);
		}
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The threads
	 */
	class TaskSearchSoundCloud extends AsyncTask<String, Void, SearchResponse> {

		/**
		 * Runs on the UI thread, so old results disappear before the new fetch starts.
		 */
		protected void onPreExecute() {
			if (listOfSearch == null)
				listOfSearch = new ArrayList<SearchReturn>();
			listOfSearch.clear();
			super.onPreExecute();
		}

		protected SearchResponse doInBackground(String... params) {

			// Asks for at most 25 results.
			return API_SoundCloud.searchSoundCloud(params[0], "YOUR_SOUNDCLOUD_CLIENT_ID", 25);
		}

		@Override
		protected void onPostExecute(SearchResponse result) {
			super.onPostExecute(result);
			if (result != null && result.resultCount > 0) {
				if (listOfSearch == null)
					listOfSearch = new ArrayList<SearchReturn>();
				listOfSearch.addAll(result.results);
			}
			
			// Called even when nothing was added, so a failed or empty search shows the cleared,
			// empty list.
			adapter.notifyDataSetChanged();
			stopProgressBar();
		}
	}
	
	class TaskSearchiTunes extends AsyncTask<String, Void, SearchResponse> {

		protected void onPreExecute() {
			if (listOfSearch == null)
				listOfSearch = new ArrayList<SearchReturn>();
			listOfSearch.clear();
			super.onPreExecute();
		}

		protected SearchResponse doInBackground(String... params) {

			return ITunes.searchiTunes(params[0], 25);
		}

		@Override
		protected void onPostExecute(SearchResponse result) {
			super.onPostExecute(result);
			if (result != null && result.resultCount > 0) {
				if (listOfSearch == null)
					listOfSearch = new ArrayList<SearchReturn>();
				listOfSearch.addAll(result.results);
			}
			
			adapter.notifyDataSetChanged();
			stopProgressBar();
		}
	}
	
	class TaskSearchAll extends AsyncTask<String, Void, SearchResponse> {
		
		/**
		 * Accumulates the counts from both sources and becomes the combined resultCount.
		 */
		private int downloadedAmount = 0;
		
		protected void onPreExecute() {
			if (listOfSearch == null)
				listOfSearch = new ArrayList<SearchReturn>();
			listOfSearch.clear();
			super.onPreExecute();
		}

		protected SearchResponse doInBackground(String... params) {

			SearchResponse search = new SearchResponse();
			search.results = new ArrayList<SearchReturn>();
			
			// iTunes is queried first with a limit of 15, and SoundCloud gets the rest of 25. For
			// example, 12 iTunes results lead to a SoundCloud limit of 13; a null or empty iTunes
			// response leaves SoundCloud a limit of 25.
			SearchResponse itunes = ITunes.searchiTunes(params[0], 15);
			if(itunes != null && itunes.resultCount > 0)
			{
				search.results.addAll(itunes.results);
				downloadedAmount = itunes.resultCount;
				
			}	
				
			SearchResponse soundcloud = API_SoundCloud.searchSoundCloud(params[0], "YOUR_SOUNDCLOUD_CLIENT_ID", 25 - downloadedAmount);
			if(soundcloud != null && soundcloud.resultCount > 0)
			{
				search.results.addAll(soundcloud.results);
				downloadedAmount += soundcloud.resultCount;
				
			}
			
			// This is the sum of the two reported counts, which onPostExecute then checks against
			// zero.
			search.resultCount = downloadedAmount;
			
			return search;
		}

		@Override
		protected void onPostExecute(SearchResponse result) {
			super.onPostExecute(result);
			if (result != null && result.resultCount > 0) {
				if (listOfSearch == null)
					listOfSearch = new ArrayList<SearchReturn>();
				listOfSearch.addAll(result.results);
			}
			
			adapter.notifyDataSetChanged();
			stopProgressBar();
		}
	}

	/*
	 * Setup the progress bar
	 */

	public void setProgressBar(String text) {
		// A new dialog replaces the field on each search, so stopProgressBar dismisses only the
		// latest one.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
		});
		progressDialog.setMessage(text);

		progressDialog.show();
	}

	public void stopProgressBar() {

		try {
			// Before the first search, progressDialog is null; onDestroy still calls this method,
			// and the catch absorbs the resulting exception.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		} catch (Exception e) {

		}
	}

}
