/*
 * Binds search results to rows showing the track title, an optional artist, a cover image and a
 * small icon for the media source. Rows are recycled through a ViewHolder kept in each view's tag,
 * so every getView call resets each view an earlier row may have changed. When artworkUrl100 is
 * present, the cover loads through Picasso with a size token chosen by screen density. When it is
 * null, the cover comes from the images_fallback array, picked by hashing the track id. That
 * TypedArray is obtained in the constructor and released by onDestroy.
 */
package com.dorsaza.mivoro.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.utils.Utils;
import com.mivoro.api.API_SoundCloud;
import com.mivoro.api.ITunes;
import com.mivoro.api.models.itunes.SearchReturn;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchedSongListAdapter extends ArrayAdapter<SearchReturn>{
	private Context context;
	private float screenDensity;
	public static class ViewHolder {
		ImageView imgIcon;
		ImageView imgLocationIndicator;
		TextView txtTitle;
		TextView txtArtist;
	}

	/**
	 * Kept for the adapter's whole life so that getView can index it by hash; onDestroy recycles
	 * it and sets it to null.
	 */
	private TypedArray listOfRandomAlbumImages;

	public SearchedSongListAdapter(Context context, int textViewResourceId, ArrayList<SearchReturn> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;

		listOfRandomAlbumImages = context.getResources().obtainTypedArray(R.array.images_fallback);
		screenDensity = context.getResources().getDisplayMetrics().density;
	}


	@Override
	public View getView(int parentPosition, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		SearchReturn row = getItem(parentPosition);

		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_search_results, null);

			holder.imgLocationIndicator = (ImageView) convertView.findViewById(R.id.imgSongLocation);
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgAlbumCover);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtSongTitle);
			holder.txtArtist = (TextView) convertView.findViewById(R.id.txtSongArtist);

			convertView.setTag(holder);

		} else
			holder = (ViewHolder) convertView.getTag();



		// Resets to the stub first, because a recycled row may still show the previous track's
		// cover while the new one loads; its pending load is cancelled.
		Picasso.with(context).cancelRequest(holder.imgIcon);
		holder.imgIcon.setImageResource(R.drawable.ic_music_stub);
		holder.txtTitle.setText(Utils.setFont(context, row.trackName, "medium"));
		if(row.artistName != null && row.artistName.length() > 0) {
			holder.txtArtist.setText(Utils.setFont(context, row.artistName, "regular"));

			if(holder.txtArtist.getVisibility() == View.GONE)
				holder.txtArtist.setVisibility(View.VISIBLE);

		}else
			holder.txtArtist.setVisibility(View.GONE);

		if(row.artworkUrl100 != null) {
			String photo_url = null;

			// Low-density or pre-Honeycomb devices swap the size tokens down. With density 1.5, a
			// URL containing "600x600" is requested with "150x150" instead. Devices at density 2
			// or more swap "large" up to "t500x500".
			if(screenDensity<2 || !Utils.hasHoneycomb())
				photo_url = row.artworkUrl100.replace("t500x500", "large").replace("600x600", "150x150");
			else
				photo_url = row.artworkUrl100.replace("large", "t500x500");

			Picasso.with(context).load(photo_url).placeholder(R.drawable.ic_music_stub).error(R.drawable.ic_music_stub).into(holder.imgIcon);
		} else {
			// pick a fallback cover from the last hex digit of the track id's md5
			String md5 = Utils.md5(""+row.trackId);
			// The last hex digit gives an index from 0 to 15, and the same track id always maps to
			// the same image. For example, a final digit 'c' gives 12.
			int imageIndex = Integer.parseInt(md5.substring(md5.length()-1),16);

			// Clamps the index to the last image when the array has fewer than 16 entries. With 10
			// images, index 12 becomes 9.
			if(imageIndex > listOfRandomAlbumImages.length()-1)
				imageIndex = listOfRandomAlbumImages.length()-1;

			holder.imgIcon.setImageResource(listOfRandomAlbumImages.getResourceId(imageIndex, 0));
		}


		// The icon is shown again here because a recycled row may have hidden it. Only SoundCloud
		// and iTunes have an icon.
		if(holder.imgLocationIndicator.getVisibility() == View.GONE)
			holder.imgLocationIndicator.setVisibility(View.VISIBLE);

		// Matches the source against the constants of the two API classes; any other value hides
		// the indicator.
		if(row.mivoro_media_source == API_SoundCloud.MEDIA_SOURCE_SOUNDCLOUD) {
			holder.imgLocationIndicator.setImageResource(R.drawable.soundcloud);
		}else if(row.mivoro_media_source == ITunes.MEDIA_SOURCE_ITUNES) {
			holder.imgLocationIndicator.setImageResource(R.drawable.itunes);
		}else
			holder.imgLocationIndicator.setVisibility(View.GONE);
		
		return convertView;
	}

	/**
	 * After this call the fallback branch of getView can no longer index the array, so call it
	 * only once the list no longer binds rows through this adapter.
	 */
	public void onDestroy() {
		listOfRandomAlbumImages.recycle();
		listOfRandomAlbumImages = null;
	}
}
