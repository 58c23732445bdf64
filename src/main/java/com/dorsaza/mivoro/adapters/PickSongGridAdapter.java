/*
 * Fills grid cells for a list of songs: entries whose media id is "-1" or "-2" are shown as banner
 * titles, and all others as album cells with title, artist, artwork and a play or pause button.
 * Artwork comes from the song's photo URL, rewritten to a size suited to the screen, or else from
 * a fallback image picked stably from the media id. The play button's listener is attached once
 * per inflated cell and reads the current position from the button's tag, which getView refreshes
 * on every bind. It then passes the song, or a pause request, to the OnPickSongSelected callback.
 * onDestroy releases the fallback image array.
 */
package com.dorsaza.mivoro.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.fragments.PickSongFragment;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.SquareImageView;
import com.mivoro.api.API_SoundCloud;
import com.mivoro.api.models.Song;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PickSongGridAdapter extends ArrayAdapter<Song> {

	private Context context;
	/**
	 * Screen density factor, used to choose between smaller and larger artwork URLs.
	 */
	private float screenDensity;
	private TypedArray listOfRandomAlbumImages;
	private PickSongFragment.OnPickSongSelected callback;
	private ArrayList<Song> items;

	public PickSongGridAdapter(Context context, int resource, ArrayList<Song> objects, PickSongFragment.OnPickSongSelected callback) {
		super(context, resource, objects);
		this.context = context;
		screenDensity = Utils.getDensityValue(context);
		this.callback = callback;
		this.items = objects;
		// Typed array of fallback album images; it stays open until onDestroy recycles it.
		listOfRandomAlbumImages = context.getResources().obtainTypedArray(R.array.images_fallback);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Song item = getItem(position);

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			LayoutInflater layoutInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			convertView = layoutInflater.inflate(R.layout.item_pick_song, null);

			holder.imgIcon = (SquareImageView) convertView.findViewById(R.id.imgSong);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtSongTitle);
			holder.txtArtist = (TextView) convertView.findViewById(R.id.txtSongArtist);
			holder.txtBanner = (TextView) convertView.findViewById(R.id.txtTitlePickSong);
			holder.layoutTop = (RelativeLayout) convertView.findViewById(R.id.layoutAlbum);
			holder.imgPlaySong = (ImageView) convertView.findViewById(R.id.imgPreviewSong);

			// Attached only when a cell is inflated; because it reads the position from the tag at
			// click time, a recycled cell acts on the song it currently shows. A song not marked
			// isPlaying is sent for play; otherwise a pause is requested.
			holder.imgPlaySong.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Integer pos = (Integer) v.getTag();
					if (!items.get(pos).isPlaying) {
						callback.onPickSongSelectedForPlay(items.get(pos));
					} else {
						callback.onPickSongSelectedForPause();
					}
				}
			});

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (item.media_source_media_id.equals("-1") || item.media_source_media_id.equals("-2")) {
			// Banner entry: show only its title
			holder.layoutTop.setVisibility(View.GONE);
			holder.txtBanner.setVisibility(View.VISIBLE);
			holder.txtBanner.setText(Utils.setFont(context, item.title, "medium"));
		} else {
			holder.layoutTop.setVisibility(View.VISIBLE);
			holder.txtBanner.setVisibility(View.GONE);
			// A SoundCloud song hides the artist and lets the title use two lines.
			if (item.mivoro_media_source_id == API_SoundCloud.MEDIA_SOURCE_SOUNDCLOUD) {
				holder.txtArtist.setVisibility(View.GONE);
				holder.txtTitle.setMaxLines(2);
			} else {
				holder.txtArtist.setVisibility(View.VISIBLE);
				holder.txtArtist.setText(Utils.setFont(context, item.artist, "regular"));
				holder.txtTitle.setMaxLines(1);
			}
			holder.txtTitle.setText(Utils.setFont(context, item.title, "medium"));

			String photoURL = null;

			// A recycled cell's pending load is cancelled, so it cannot replace this cell's image.
			Picasso.with(context).cancelRequest(holder.imgIcon);
			if (item.photo_url != null) {
				// Below density 2.0 or before Honeycomb, the URL's sizes are swapped down
				// ("t500x500" to "large", "600x600" to "150x150"); otherwise "large" is swapped up
				// to "t500x500".
				if (screenDensity < 2.0 || !Utils.hasHoneycomb()) {
					photoURL = item.photo_url.replace("t500x500", "large").replace("600x600", "150x150");
				} else {
					photoURL = item.photo_url.replace("large", "t500x500");
				}
				// If loading runs out of memory, the stub music image is loaded in place of the
				// photo.
				try {
					Picasso.with(context).load(photoURL).placeholder(R.drawable.ic_music_stub).error(R.drawable.ic_music_stub).into(holder.imgIcon);
				} catch (OutOfMemoryError e) {
					Picasso.with(context).load(R.drawable.ic_music_stub).placeholder(R.drawable.ic_music_stub).error(R.drawable.ic_music_stub).into(holder.imgIcon);
				}
			} else if (listOfRandomAlbumImages != null) {
				// Pick a fallback album image from the last hex digit of the media id's MD5
				String md5 = Utils.md5("" + item.media_source_media_id);
				md5 = md5.substring(md5.length() - 1);
				int randomAlbum = Integer.parseInt(md5, 16);
				if (randomAlbum > listOfRandomAlbumImages.length() - 1) {
					randomAlbum = listOfRandomAlbumImages.length() - 1;
				}
				// getResourceId returns the default 0 when the entry at that index is not a
				// resource.
				holder.imgIcon.setImageResource(listOfRandomAlbumImages.getResourceId(randomAlbum, 0));
			} else {
				holder.imgIcon.setImageResource(R.drawable.ic_music_stub);
			}

			// The button icon follows isPlaying on every bind, so a recycled cell does not keep
			// the previous song's icon.
			if (!item.isPlaying) {
				holder.imgPlaySong.setImageResource(R.drawable.songs_icon_play);
			} else {
				holder.imgPlaySong.setImageResource(R.drawable.icon_pause_circle);
			}
		}

		// Also set for banner cells, so the tag always matches the cell's current position.
		holder.imgPlaySong.setTag(position);

		return convertView;
	}

	public static class ViewHolder {
		SquareImageView imgIcon;
		ImageView imgPlaySong;
		TextView txtTitle;
		TextView txtArtist;
		TextView txtBanner;
		RelativeLayout layoutTop;
	}

	/**
	 * Recycles the typed array and clears the field; any later bind then takes the stub-image
	 * branch, because the fallback array is null.
	 */
	public void onDestroy() {
		listOfRandomAlbumImages.recycle();
		listOfRandomAlbumImages = null;
	}

}
