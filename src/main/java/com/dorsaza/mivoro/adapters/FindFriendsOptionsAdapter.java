/*
 * Turns each FindFriendCategory into a row of the given layout, in list order. getView inflates a
 * row only when the ListView offers none to recycle, and keeps the new row's icon and title views
 * in a ViewHolder stored in the view's tag, so a recycled row is rebound without another lookup.
 */
package com.dorsaza.mivoro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.objects.FindFriendCategory;
import com.dorsaza.mivoro.utils.Utils;

import java.util.ArrayList;

/**
 * Rows of the ways to find friends (more users, Facebook, Twitter, address book, Instagram): the
 * category's background, circled icon and title. Clicks are left to the ListView's
 * OnItemClickListener, which goes by position.
 */
public class FindFriendsOptionsAdapter extends ArrayAdapter<FindFriendCategory> {
	private Context context;
	private int resource;

	/**
	 * Kept in the row's tag; only rows inflated by this adapter carry one, so a convertView from
	 * any other source would fail the cast below.
	 */
	public static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle;
	}

	public FindFriendsOptionsAdapter(Context context, int resource, ArrayList<FindFriendCategory> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		FindFriendCategory row = getItem(position);

		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false because the ListView adds the row itself; parent only supplies
			// the layout params.
			convertView = inflater.inflate(resource, parent, false);

			holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// All three are set on every bind because rows are recycled.
		convertView.setBackgroundResource(row.getBackgroundResource());
		holder.imgIcon.setImageResource(row.getImageResource());
		holder.txtTitle.setText(Utils.setFont(context, row.getTitle(), "medium"));
		return convertView;
	}
}
