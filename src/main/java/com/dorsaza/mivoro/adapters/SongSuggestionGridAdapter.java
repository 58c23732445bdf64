/*
 * Fills a grid of suggestion cells from Category items. Category ids "-1" and "-2" mark banner
 * cells that show only a title. All other cells show the category name over a square cover loaded
 * through Picasso. The cover source depends on the device: low-density or pre-Honeycomb devices
 * use photo_url_nobar_lowres with its size token shrunk, and others load photo_url.
 */
package com.dorsaza.mivoro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.utils.Utils;
import com.dorsaza.mivoro.widgets.SquareImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SongSuggestionGridAdapter extends ArrayAdapter<com.mivoro.api.models.Category> {
	private Context context;
	private float screenDensity;

	public static class ViewHolder {
		RelativeLayout layoutAlbum;
		SquareImageView imgIcon;
		TextView txtTitle;
		TextView txtBannerTitle;
	}

	public SongSuggestionGridAdapter(Context context, int textViewResourceId, ArrayList<com.mivoro.api.models.Category> objects) {
		super(context, textViewResourceId, objects);
		// Read once per adapter and used on every bind to choose between the low-res and full
		// cover.
		screenDensity = Utils.getDensityValue(context);
		this.context = context;
	}

	@Override
	public View getView(int parentPosition, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		com.mivoro.api.models.Category row = getItem(parentPosition);

		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_song_suggestion_high_res, null);

			holder.layoutAlbum = (RelativeLayout) convertView.findViewById(R.id.layoutAlbum);
			holder.imgIcon = (SquareImageView) convertView.findViewById(R.id.imgSongSuggestion);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtCategoryTitle);
			holder.txtBannerTitle = (TextView) convertView.findViewById(R.id.txtTitleSuggestedSongs);

			convertView.setTag(holder);

		} else
			holder = (ViewHolder) convertView.getTag();



		// Each branch sets the visibility of both the album block and the banner title, because a
		// recycled cell may have been the other kind.
		if(row.song_suggestion_category_id.equals("-1") || row.song_suggestion_category_id.equals("-2")) { //banner row, shown as a title only
			holder.layoutAlbum.setVisibility(View.GONE);
			holder.txtBannerTitle.setVisibility(View.VISIBLE);
			holder.txtBannerTitle.setText(Utils.setFont(context, row.name, "medium"));
		} else {
			String photo_url = null;
			holder.layoutAlbum.setVisibility(View.VISIBLE);
			holder.txtBannerTitle.setVisibility(View.GONE);		
			holder.txtTitle.setText(Utils.setFont(context, row.name, "medium"));	
			// The stub goes on first, so a recycled cell never shows the previous cover while
			// loading or when there is no low-res URL; its pending load is cancelled.
			Picasso.with(context).cancelRequest(holder.imgIcon);
			holder.imgIcon.setImageResource(R.drawable.ic_music_stub);	
			
			// At density 1.5, a low-res URL containing "600x600" is requested with "100x100". If
			// the low-res URL is null, photo_url stays null, no load starts, and the cell keeps
			// the stub.
			if(screenDensity<2 || !Utils.hasHoneycomb()) {
				if(row.photo_url_nobar_lowres == null)  holder.imgIcon.setImageResource(R.drawable.ic_music_stub);
				else
					photo_url = row.photo_url_nobar_lowres.replace("600x600", "100x100");
				
				if(photo_url != null) Picasso.with(context).load(photo_url).placeholder(R.drawable.ic_music_stub).error(R.drawable.ic_music_stub).into(holder.imgIcon);
			}else
				Picasso.with(context).load(row.photo_url).placeholder(R.drawable.ic_music_stub).error(R.drawable.ic_music_stub).into(holder.imgIcon);
		}

		return convertView;
	}
}
