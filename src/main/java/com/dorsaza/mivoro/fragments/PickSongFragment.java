/*
 * Shows one category's songs in a grid, headed by two placeholder entries, and passes taps on real
 * songs to the host activity. newInstance stores the category in the arguments, and onCreateView
 * reads it back and wires the click listener. onActivityCreated then inserts the banner and blank
 * entries and builds the adapter over that same list, so grid positions and list indexes match.
 * activatePlay and deactivatePlay flip isPlaying flags on the shared list and refresh the adapter,
 * while setProgressBar and stopProgressBar drive one ProgressDialog created in onCreate.
 */
package com.dorsaza.mivoro.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dorsaza.mivoro.CreateMivoro;
import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.adapters.PickSongGridAdapter;
import com.mivoro.api.models.Category;
import com.mivoro.api.models.Song;

import java.util.ArrayList;

/**
 * Grid of one category's songs. The host activity must be a CreateMivoro that also implements
 * OnPickSongSelected.
 */
public class PickSongFragment extends Fragment {

	/**
	 * Its songs list is the very list the adapter shows, so flag changes made here appear after
	 * notifyDataSetChanged.
	 */
	private Category category;
	private GridView gridPickSong;
	private PickSongGridAdapter adapter;
	private CreateMivoro createMivoroActivity;
	/**
	 * Set in onAttach, cleared in onDetach, and handed to the adapter in onActivityCreated.
	 */
	private OnPickSongSelected callback;
	/**
	 * Created in onCreate, so setProgressBar and stopProgressBar work only after onCreate has run.
	 */
	private ProgressDialog progressDialog;

	public interface OnPickSongSelected {
		public void onPickSongSelected(Song song);

		public void onPickSongSelectedForPlay(Song song);

		public void onPickSongSelectedForPause();
	}

	/**
	 * Stores the category under the key "category", which onCreateView reads back.
	 */
	public static PickSongFragment newInstance(Category category) {
		PickSongFragment myFragment = new PickSongFragment();
		Bundle args = new Bundle();
		args.putParcelable("category", category);
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(getActivity());
		createMivoroActivity = (CreateMivoro) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_grid_pick_song, container,
				false);
		gridPickSong = (GridView) v.findViewById(R.id.gridPickSong);
		gridPickSong.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// positions 0 and 1 hold the banner and blank placeholder items
				if (position != 0 && position != 1) {
					((CreateMivoro) getActivity()).onPickSongSelected(category.songs
							.get(position));
				}
			}
		});

		// onActivityCreated runs after onCreateView, so category is already set when the
		// placeholders are inserted.
		category = getArguments().getParcelable("category");
		return v;
	}

	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter.onDestroy();
		}
		// Dismisses any progress dialog still showing, and then tells the host to pause playback.
		stopProgressBar();

		((CreateMivoro) getActivity()).onPickSongSelectedForPause();

		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		callback = (OnPickSongSelected) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		callback = null;
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// A missing category or song list falls back to empty ones, so the grid then shows only
		// the two placeholders.
		if (category == null) {
			category = new Category();
		}
		if (category.songs == null) {
			category.songs = new ArrayList<Song>();
		}

		Song songBanner = new Song();
		songBanner.title = category.name;
		songBanner.media_source_media_id = "-1";

		Song songBlank = new Song();
		songBlank.title = "";
		songBlank.media_source_media_id = "-2";

		// The banner and blank entries are added however few songs there are, so the songs start
		// at position 2, unless one of the first two entries already carries a placeholder id. A
		// second pass over the same list therefore does not add them twice.
		if (category.songs.size() < 2
				|| (!category.songs.get(0).media_source_media_id.equals("-1")
				&& !category.songs.get(1).media_source_media_id.equals("-2"))) {
			category.songs.add(0, songBanner);
			category.songs.add(1, songBlank);
		}

		// The adapter gets the same list object, so later isPlaying changes made by activatePlay
		// and deactivatePlay reach it.
		adapter = new PickSongGridAdapter(createMivoroActivity,
				R.layout.item_pick_song, category.songs, callback);
		gridPickSong.setAdapter(adapter);
		super.onActivityCreated(savedInstanceState);
	}

	public void setProgressBar(String text) {
		progressDialog.setCancelable(true);
		// The dialog is cancelable, and cancelling it dismisses it if it is still showing.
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
		try {
			// Exceptions from isShowing or dismiss are dropped, so onDestroy carries on to the
			// pause call.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Marks every entry whose media_source_media_id equals the song's as playing and clears all
	 * others. For example, for id "42" only entries with id "42" get true, and the placeholders
	 * with "-1" and "-2" get false. It uses adapter, so it needs onActivityCreated to have run.
	 */
	public void activatePlay(Song song) {
		for (Song song_new : category.songs) {
			if (song_new.media_source_media_id
					.equals(song.media_source_media_id)) {
				song_new.isPlaying = true;
			} else {
				song_new.isPlaying = false;
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Clears isPlaying on every entry and refreshes the grid; any exception in the loop or the
	 * refresh is dropped.
	 */
	public void deactivatePlay() {
		try {
			for (Song song_new : category.songs) {
				song_new.isPlaying = false;
			}
			adapter.notifyDataSetChanged();
		} catch (Exception ex) {
		}
	}
}
