/*
 * Backs a filterable list of Person rows used to pick recipients, with two row layouts: a header
 * for user_id "-99" and a person row for every other id. A person row with user_id "-98" shows two
 * buttons instead, find friends and select all, which report through the OnSendToOptionsSelected
 * callback. Other person rows show a name, an optional number, a chosen mark and a profile
 * picture. getFilter replaces filterItems with a filtered copy of originalList, and getCount,
 * getItem and getView all read filterItems. The visible rows are therefore whatever the last
 * filter published. isSelectAll is flipped by the select-all button and decides how that button is
 * drawn.
 */
package com.dorsaza.mivoro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.objects.Person;
import com.dorsaza.mivoro.utils.CircleTransformation;
import com.dorsaza.mivoro.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SendToAdapter extends ArrayAdapter<Person> implements Filterable{
	/**
	 * The list the adapter shows. It is the same object as originalList until a filter publishes a
	 * new list.
	 */
	private ArrayList<Person> filterItems;	
	private Context context;
	private OnSendToOptionsSelected callback;
	/**
	 * Starts true, so the select-all button first shows its checkmark state.
	 */
	private boolean isSelectAll;

	/**
	 * Must equal the number of distinct values getItemViewType returns (TYPE_HEADER and
	 * TYPE_PERSON), so the list keeps recycled views of each type apart.
	 */
	private final int MAX_COUNT = 2;
	private final int TYPE_HEADER = 0;
	private final int TYPE_PERSON = 1;

	public static class ViewHolder {
		ImageView imgProfile;
		ImageView imgChosen;
		RelativeLayout layoutFriends;
		RelativeLayout layoutFindFriendsOptions;
		RelativeLayout layoutFindFriends;
		RelativeLayout layoutSelectAll;
		TextView txtName;
		TextView txtNumber;
		ImageView imgHeader;
		TextView txtFindFriends;
		TextView txtHeaderName;
		ImageView imgSelectAll;
		TextView txtSelectAll;
	}

	public interface OnSendToOptionsSelected {
		public void onFindFriendsSelected();
		public void onSelectAllSelected(boolean isSelected);
	}

	private ArrayList<Person> originalList;

	public SendToAdapter(Context context, int resource, ArrayList<Person> items, OnSendToOptionsSelected callbackOptionsSelected) {
		super(context, resource, items);
		callback = callbackOptionsSelected;
		isSelectAll = true;
		// Both fields refer to the list passed in, so the adapter shows the caller's list directly
		// until a filter runs.
		originalList = items;
		filterItems = originalList;
		this.context = context;
	}		

	public View getView(final int position, View convertView, ViewGroup parent) {	
		ViewHolder holder = null;
		final Person row = filterItems.get(position);

		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Because view types are declared, a recycled convertView always comes from the same
			// layout type, so the holder built here stays valid for that type.
			switch(getItemViewType(position)) {
			case TYPE_HEADER:
				convertView = li.inflate(R.layout.item_send_to_header, null);
				break;
			case TYPE_PERSON:
				convertView = li.inflate(R.layout.item_send_to, null);
				break;
			}

			// findViewById returns null for ids not present in the inflated layout. Only the
			// fields belonging to the matching layout are used below.
			holder.layoutFindFriendsOptions = (RelativeLayout) convertView.findViewById(R.id.layoutFindFriends);
			holder.layoutFriends = (RelativeLayout) convertView.findViewById(R.id.layoutPerson);			
			holder.layoutFindFriends = (RelativeLayout) convertView.findViewById(R.id.layoutFind);
			holder.layoutSelectAll = (RelativeLayout) convertView.findViewById(R.id.layoutSelectAll);

			holder.txtSelectAll = (TextView) convertView.findViewById(R.id.txtSelectAll);
			holder.imgSelectAll = (ImageView) convertView.findViewById(R.id.imgSelectAll);
			holder.txtFindFriends = (TextView) convertView.findViewById(R.id.txtFindFriends);
			holder.imgHeader = (ImageView) convertView.findViewById(R.id.imgHeader);
			holder.txtHeaderName = (TextView) convertView.findViewById(R.id.txtHeaderName);

			holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
			holder.imgChosen = (ImageView) convertView.findViewById(R.id.imgChosen);
			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			holder.txtNumber = (TextView) convertView.findViewById(R.id.txtNumber);

			convertView.setTag(holder);			
		} else
			holder = (ViewHolder) convertView.getTag();

		switch(getItemViewType(position)) {
		case TYPE_HEADER:
			//Set correct logo 
			holder.imgHeader.setImageResource(row.resourceDrawable);
			// Only the header whose username equals the sendOption1 string shows its logo.
			// INVISIBLE still keeps the logo's space, so header titles stay aligned.
			if(row.username.equals(context.getString(R.string.sendOption1))) {
				holder.imgHeader.setVisibility(View.VISIBLE);
			} else {
				holder.imgHeader.setVisibility(View.INVISIBLE);
			}
			holder.txtHeaderName.setText(Utils.setFont(context, row.username, "medium"));
			break;
		case TYPE_PERSON:
			holder.txtName.setText(Utils.setFont(context, row.username, "medium"));
			// The "-98" row reuses the person layout: it hides the friend details and shows the
			// two option buttons.
			if(row.user_id.equals("-98")) {
				holder.layoutFriends.setVisibility(View.GONE);
				holder.layoutFindFriendsOptions.setVisibility(View.VISIBLE);

				//handle find friend and select all button behaviour
				int selectAllButtonText = isSelectAll?R.string.txtButtonSendToOption2:R.string.txtButtonSendToOption3;
				int selectAllButtonType = isSelectAll?R.drawable.states_btn_sendall:R.drawable.states_btn_sendnone;
				int selectAllButtonIcon = isSelectAll?R.drawable.icon_checkmark:R.drawable.icon_cross;

				holder.txtSelectAll.setText(Utils.setFont(context, selectAllButtonText, "medium"));
				holder.layoutSelectAll.setBackgroundResource(selectAllButtonType);
				holder.imgSelectAll.setImageResource(selectAllButtonIcon);


				holder.txtFindFriends.setText(Utils.setFont(context, R.string.txtButtonSendToOption1, "medium"));
				holder.layoutFindFriends.setTag(position);

				// Listeners are set again on every bind, so a recycled row never keeps a listener
				// from another row.
				holder.layoutFindFriends.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v) {
						callback.onFindFriendsSelected();			
					}
				});

				holder.layoutSelectAll.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Flips the flag and reports the new value. The button itself changes its
						// look only when getView runs again for this row.
						isSelectAll = !isSelectAll;
						callback.onSelectAllSelected(isSelectAll);
					}
				});

			} else {
				holder.layoutFriends.setVisibility(View.VISIBLE);
				holder.layoutFindFriendsOptions.setVisibility(View.GONE);

				// Both branches set the visibility, because a recycled row may have hidden or
				// shown the number.
				if(row.phone_number != null) {
					holder.txtNumber.setVisibility(View.VISIBLE);
					holder.txtNumber.setText(Utils.setFont(context, row.phone_number, "regular"));
				}else
					holder.txtNumber.setVisibility(View.GONE);

				int idResource = row.isChosen?R.drawable.checkbox_selected:R.drawable.icon_empty_select;
				holder.imgChosen.setImageResource(idResource);


				// The picture is chosen in this order: the in-memory bitmap, then photo_url (an
				// empty one means the default), then imageURL, then the default. A load still pending
				// for a recycled row is cancelled first.
				Picasso.with(context).cancelRequest(holder.imgProfile);
				if(row.photo_bitmap != null) {
					holder.imgProfile.setImageBitmap(row.photo_bitmap);
				} else if(row.photo_url != null) {

					if(row.photo_url.length() == 0) { //empty url: show the default picture
						Picasso.with(context).load(R.drawable.user_default).transform(new CircleTransformation()).placeholder(R.drawable.user_default).error(R.drawable.user_default).into(holder.imgProfile);
					} else {
						Picasso.with(context).load(row.photo_url).transform(new CircleTransformation()).placeholder(R.drawable.user_default).error(R.drawable.user_default).into(holder.imgProfile);
					}
				
				}  else if(row.imageURL != null) {

					Picasso.with(context).load(row.imageURL).transform(new CircleTransformation()).placeholder(R.drawable.user_default).error(R.drawable.user_default).into(holder.imgProfile);

				} else
					holder.imgProfile.setImageResource(R.drawable.user_default);
			}
			break;		
		}	
		return convertView;
	}


	@Override
	public Filter getFilter() {
		Filter filter = new Filter(){

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				// publishResults runs on the UI thread after performFiltering finishes. Swapping
				// the list and then notifying keeps getCount and getView consistent.
				filterItems = (ArrayList<Person>) results.values;    
				notifyDataSetChanged();
			}	

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {			
				FilterResults results=new FilterResults();            
				ArrayList<Person> filteredList = new ArrayList<Person>();

				// originalList is set in the constructor, so this only rebuilds it from
				// filterItems if the caller passed null.
				if(originalList == null){
					originalList= new ArrayList<Person>(filterItems); 
				}
				// An empty or null query restores the full unfiltered list.
				if(constraint == null || constraint.length() == 0){
					results.count = originalList.size();
					results.values = originalList;
				}else{
					constraint=constraint.toString().toLowerCase();            
					for(int i=0;i<originalList.size();i++){

						String data=originalList.get(i).username;

						//Filter only for people and not other fixed values in list
						if(data.toLowerCase().contains(constraint.toString()) || originalList.get(i).user_id.equals("-99") || originalList.get(i).user_id.equals("-98"))  {
							filteredList.add(originalList.get(i));
						}
					}
					results.count = filteredList.size();
					results.values = filteredList;
				}
				return results;
			}
		};

		return filter;
	}

	@Override
	public int getItemViewType(int position) {
		Person item = getItem(position);
		// Every id except "-99" counts as a person row, including the "-98" option row.
		if(!item.user_id.equals("-99"))
			return TYPE_PERSON;
		else
			return TYPE_HEADER;
	}

	@Override
	public int getViewTypeCount() {
		return MAX_COUNT;
	}

	@Override
	public int getCount() {
		return filterItems.size();
	}

	@Override
	public Person getItem(int position) {
		return filterItems.get(position);
	}
}
