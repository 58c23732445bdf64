/*
 * Adapts two parallel string arrays to spinner rows, with one layout and one binding path for both
 * the closed spinner and its drop-down. getRow inflates or recycles a row, keeps its two text
 * views in a ViewHolder in the view's tag, and fills them from the arrays at the given position.
 */
package com.dorsaza.mivoro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.utils.Utils;

/**
 * Privacy choices of the settings screen, each a title with a description under it. The closed
 * spinner and the drop-down list show the same row. Positions follow the arrays: 0 everyone,
 * 1 contacts only.
 */
public class PrivacySpinnerAdapter extends ArrayAdapter<String> {
	private Context context;
	private int resource;
	private String[] titles;
	private String[] descriptions;

	public static class ViewHolder {
		TextView txtTitle;
		TextView txtDesc;
	}

	/**
	 * titles and descriptions must have the same length; titles gives the count.
	 */
	public PrivacySpinnerAdapter(Context context, int resource, String[] titles, String[] descriptions) {
		// The superclass gets titles only, so getCount and getItem come from titles; descriptions
		// is read by the same index, and a shorter array throws ArrayIndexOutOfBoundsException.
		super(context, resource, titles);
		this.context = context;
		this.resource = resource;
		this.titles = titles;
		this.descriptions = descriptions;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getRow(position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getRow(position, convertView, parent);
	}

	private View getRow(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(resource, parent, false);

			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtPrivacyTitle);
			holder.txtDesc = (TextView) convertView.findViewById(R.id.txtPrivacyDesc);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// Both views are set on every bind, because a recycled row still holds the text of another
		// position.
		holder.txtTitle.setText(Utils.setFont(context, titles[position], "medium"));
		holder.txtDesc.setText(Utils.setFont(context, descriptions[position], "regular"));
		return convertView;
	}
}
