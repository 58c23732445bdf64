/*
 * Draws side-menu rows from SideItem objects, styling each one by whether the owning ListView
 * reports its position as checked. A checked row gets white text, the item's selected icon and the
 * backgroundSideMenu background. Other rows get txtSideMenu text, the normal icon and the unchosen
 * state drawable. Because the checked state is read from the ListView on each bind, a row's look
 * changes only when the list redraws it.
 */
package com.dorsaza.mivoro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.objects.SideItem;
import com.dorsaza.mivoro.utils.Utils;

import java.util.ArrayList;

public class SideMenuAdapter extends ArrayAdapter<SideItem>{
	private Context context;

	public static class ViewHolder {
		LinearLayout layoutSideItem;
		ImageView imgIcon;
		TextView txtTitle;
	}

	private ListView listViewParent;

	public SideMenuAdapter(Context context, ListView parentView, int textViewResourceId, ArrayList<SideItem> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		// Held only so that getView can ask which position is checked.
		listViewParent = parentView;
	}


	@Override
	public View getView(int parentPosition, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		SideItem row = getItem(parentPosition);

		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_sideitem, null);

			holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgSideIcon);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtSideTitle);
			holder.layoutSideItem = (LinearLayout) convertView.findViewById(R.id.layoutSideItem);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// The three values below are all derived from the same isItemChecked test, so the text,
		// icon and background always agree on the row's state.
		int colorStateListText = listViewParent.isItemChecked(parentPosition)?android.R.color.white:R.color.txtSideMenu;
		int imageResource = listViewParent.isItemChecked(parentPosition)?row.getImageResourceSelected():row.getImageResource();
		int colorStateListBg = listViewParent.isItemChecked(parentPosition)?R.color.backgroundSideMenu:R.drawable.states_color_sidemenu_unchosen;
		
		holder.imgIcon.setImageResource(imageResource);
		holder.layoutSideItem.setBackgroundResource(colorStateListBg);
		// The text color is resolved from a color resource id into an actual color before it is
		// set.
		holder.txtTitle.setTextColor(context.getResources().getColor(colorStateListText));
		holder.txtTitle.setText(Utils.setFont(context, row.getTitle(), "bold"));
		return convertView;
	}
}
