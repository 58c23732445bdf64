/*
 * Lists themes, showing the title of the theme at selectedPosition in the themeSelected color and
 * all others in white. The theme's name picks its icon. "Normal" shows none, "Video" and "Photo"
 * show a small built-in icon, and any other name loads icon_url through Picasso, cropped to a
 * circle, into the large icon. changeSelected moves the highlight.
 */
package com.dorsaza.mivoro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.utils.CircleTransformation;
import com.dorsaza.mivoro.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ThemeAdapter extends ArrayAdapter<com.mivoro.api.models.Theme>{
	private Context context;
	/**
	 * Starts at 0, so the first theme is highlighted until changeSelected is called.
	 */
	private int selectedPosition;

	public static class ViewHolder {
		LinearLayout layoutSideItem;
		ImageView imgIcon;
		ImageView imgIconSmall;
		TextView txtTitle;
	}

	public ThemeAdapter(Context context,  int textViewResourceId, ArrayList<com.mivoro.api.models.Theme> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		selectedPosition = 0;
	}


	@Override
	public View getView(int parentPosition, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		com.mivoro.api.models.Theme row = getItem(parentPosition);

		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_create_mivoro_gallery, null);

			holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
			holder.imgIconSmall = (ImageView) convertView.findViewById(R.id.imgIconSmall);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.txtTitle.setText(Utils.setFont(context, row.name, "medium"));

		// The color is recomputed on every bind, so a recycled row loses the highlight when it
		// shows another position.
		int color = selectedPosition==parentPosition?context.getResources().getColor(R.color.themeSelected):context.getResources().getColor(android.R.color.white);
		holder.txtTitle.setTextColor(color);
		holder.imgIcon.setVisibility(View.VISIBLE);

		// Names are compared exactly and are case-sensitive. Each branch sets both icons'
		// visibility, because a recycled row may have shown either one.
		if(row.name.equals("Normal")) {
			holder.imgIcon.setVisibility(View.INVISIBLE);
			holder.imgIconSmall.setVisibility(View.INVISIBLE);
		}else if(row.name.equals("Video")) {
			holder.imgIcon.setVisibility(View.INVISIBLE);
			holder.imgIconSmall.setVisibility(View.VISIBLE);
			holder.imgIconSmall.setImageResource(R.drawable.icon_video);
		}else if(row.name.equals("Photo")) {
			holder.imgIcon.setVisibility(View.INVISIBLE);
			holder.imgIconSmall.setVisibility(View.VISIBLE);
			holder.imgIconSmall.setImageResource(R.drawable.icon_photo);
		}else {
			holder.imgIconSmall.setVisibility(View.INVISIBLE);
			holder.imgIcon.setVisibility(View.VISIBLE);
			Picasso.with(context).load(row.icon_url).transform(new CircleTransformation()).into(holder.imgIcon);
		}
		
		
		return convertView;
	}
	
	/**
	 * Only stores the index. Rows show the new highlight the next time getView runs for them.
	 */
	public void changeSelected(int position) {
		this.selectedPosition = position;
	}
}
