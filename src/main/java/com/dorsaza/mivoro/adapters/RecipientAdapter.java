/*
 * Binds each Recipients entry to a row with a circular photo, a display name and an add/remove
 * contact button. Tapping the button reads the row position from its tag, flips is_contact on the
 * entry in the shared list and reports the new state through OnFriendshipChanged. Rows are
 * recycled through a ViewHolder held in each view's tag.
 */
package com.dorsaza.mivoro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.utils.CircleTransformation;
import com.dorsaza.mivoro.utils.Utils;
import com.mivoro.api.models.Recipients;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RecipientAdapter extends ArrayAdapter<Recipients> {

	private Context context;
	/**
	 * The same list given to the ArrayAdapter superclass, so edits made in the click handler
	 * change the entries that getItem returns.
	 */
	private ArrayList<Recipients> users;
	private OnFriendshipChanged friendshipListener;

	public RecipientAdapter(Context context, int resource, ArrayList<Recipients> objects, OnFriendshipChanged friendshipListener) {
		super(context, resource, objects);
		this.context = context;
		users = objects;
		this.friendshipListener = friendshipListener;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Recipients item = getItem(position);

		final ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_recipient, null);

			holder.imgUser = (ImageView) convertView.findViewById(R.id.imgUser);
			holder.txtUsername = (TextView) convertView.findViewById(R.id.txtUsername);
			holder.imgButtonSymbol = (ImageView) convertView.findViewById(R.id.imgButtonSymbol);
			holder.layoutAccept = (RelativeLayout) convertView.findViewById(R.id.layoutAccept);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A missing or empty photo URL loads the default image uncropped; otherwise the photo is
		// cropped to a circle, with the default as placeholder and error image.
		if (item.photo_url == null || item.photo_url.length() == 0) {
			Picasso.with(context).load(R.drawable.user_default).placeholder(R.drawable.user_default).error(R.drawable.user_default).into(holder.imgUser);
		} else {
			Picasso.with(context).load(item.photo_url).transform(new CircleTransformation()).placeholder(R.drawable.user_default).error(R.drawable.user_default).into(holder.imgUser);
		}

		// A recipient without an account (a phone contact) has no username: its name is shown.
		if (item.username != null && item.username.length() > 0) {
			holder.txtUsername.setText(Utils.setFont(context, item.username, "medium"));
		} else {
			holder.txtUsername.setText(Utils.setFont(context, item.recipient_name, "medium"));
		}

		int imageResource = 0;
		int backgroundResource = 0;

		holder.imgButtonSymbol.setVisibility(View.VISIBLE);
		// is_contact true shows a checkmark on the add-friend state background; false shows a
		// green plus on the remove-friend state background.
		imageResource = item.is_contact ? R.drawable.icon_checkmark : R.drawable.icon_plus_green;
		backgroundResource = item.is_contact ? R.drawable.states_color_add_friend : R.drawable.states_color_remove_friend;

		holder.imgButtonSymbol.setImageResource(imageResource);
		holder.layoutAccept.setBackgroundResource(backgroundResource);
		// The position is stored on the button at each bind, so the listener finds the current
		// entry at click time.
		holder.layoutAccept.setTag(position);
		holder.layoutAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Integer position = (Integer) v.getTag();

				// The flag is flipped before the callback runs, so the listener sees the new
				// is_contact value.
				if (users.get(position).is_contact) {
					users.get(position).is_contact = false;
					friendshipListener.onFriendshipRemoved(users.get(position));
				} else {
					users.get(position).is_contact = true;
					friendshipListener.onFriendshipAdded(users.get(position));
				}
			}

		});

		return convertView;
	}

	public static class ViewHolder {
		ImageView imgUser;
		TextView txtUsername;
		TextView txtPhone;
		TextView txtInvite;
		ImageView imgButtonSymbol;
		RelativeLayout layoutAccept;
		RelativeLayout layoutAdd;
		ProgressBar progressInvite;
	}

	/**
	 * Add and remove callbacks; each receives the list entry after its is_contact has been
	 * updated.
	 */
	public interface OnFriendshipChanged {

		public void onFriendshipAdded(Recipients recipient);

		public void onFriendshipRemoved(Recipients recipient);
	}

}
