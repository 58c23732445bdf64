/*
 * Binds each User in the list to a friend-invite row showing a circular photo, the username and,
 * for people reached only by phone number, the number and an invite label. Rows are recycled
 * through a ViewHolder kept in the view's tag, so each bind must reset every view it changes.
 * Tapping a row's button reads the row position from the button's tag. It then either asks for an
 * invite or flips is_contact on the shared list entry, and reports the action through
 * OnFriendshipChanged.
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
import com.mivoro.api.models.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FindFriendsAdapter extends ArrayAdapter<User> {

	private Context context;
	private OnFriendshipChanged friendshipListener;
	/**
	 * The same list handed to the ArrayAdapter superclass, so the click handler edits the very
	 * entries that getItem returns.
	 */
	private ArrayList<User> users;

	public FindFriendsAdapter(Context context, int resource, ArrayList<User> objects, OnFriendshipChanged friendshipListener) {
		super(context, resource, objects);
		this.context = context;
		users = objects;
		this.friendshipListener = friendshipListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final User item = getItem(position);

		final ViewHolder holder;

		// A null convertView means there is no row to recycle: a row is inflated and its child
		// views are cached in a holder stored as the tag, so later binds skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_friend_invite, null);

			holder.imgUser = (ImageView) convertView.findViewById(R.id.imgUser);
			holder.txtUsername = (TextView) convertView.findViewById(R.id.txtUsername);
			holder.txtPhone = (TextView) convertView.findViewById(R.id.txtPhone);
			holder.txtInvite = (TextView) convertView.findViewById(R.id.txtInvite);
			holder.imgButtonSymbol = (ImageView) convertView.findViewById(R.id.imgButtonSymbol);
			holder.layoutAccept = (RelativeLayout) convertView.findViewById(R.id.layoutAccept);
			holder.progressInvite = (ProgressBar) convertView.findViewById(R.id.progressInvite);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A missing or empty photo URL loads the bundled default image without the circle crop;
		// otherwise the remote photo is cropped to a circle, with the default shown while loading
		// and on error.
		if (item.photo_url == null || item.photo_url.length() == 0) {
			Picasso.with(context).load(R.drawable.user_default).placeholder(R.drawable.user_default).error(R.drawable.user_default).into(holder.imgUser);
		} else {
			Picasso.with(context).load(item.photo_url).transform(new CircleTransformation()).placeholder(R.drawable.user_default).error(R.drawable.user_default).into(holder.imgUser);
		}

		holder.txtUsername.setText(Utils.setFont(context, item.username, "medium"));

		// The phone line is visible only for entries with a phone number; this visibility is
		// applied after the branch below in both cases, so a recycled row never keeps the previous
		// entry's state.
		int phoneVisibile = item.phone_number == null ? View.GONE : View.VISIBLE;
		int imageResource = 0;
		int backgroundResource = 0;

		if (item.phone_number == null) {
			// Contact has no phone number, they are on the system

			holder.txtInvite.setVisibility(View.GONE);
			holder.imgButtonSymbol.setVisibility(View.VISIBLE);
			// An existing contact shows a checkmark on the add-friend state background; a
			// non-contact shows a green plus on the remove-friend state background.
			imageResource = item.is_contact ? R.drawable.icon_checkmark : R.drawable.icon_plus_green;
			backgroundResource = item.is_contact ? R.drawable.states_color_add_friend : R.drawable.states_color_remove_friend;
			holder.imgButtonSymbol.setImageResource(imageResource);

		} else {
			// Contacts have phone number, contacts are not on the system

			holder.txtPhone.setText(Utils.setFont(context, item.phone_number, "regular"));
			holder.imgButtonSymbol.setVisibility(View.GONE);
			holder.txtInvite.setVisibility(View.VISIBLE);
			// Phone-only entries use the remove-friend background and show the invite label in
			// place of a symbol.
			backgroundResource = R.drawable.states_color_remove_friend;
		}

		holder.txtPhone.setVisibility(phoneVisibile);
		holder.layoutAccept.setBackgroundResource(backgroundResource);
		// The current position is stored on the button at each bind, so the listener resolves the
		// entry from the tag at click time.
		holder.layoutAccept.setTag(position);
		holder.layoutAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Integer position = (Integer) v.getTag();

				// An entry with a phone number is never toggled; it only triggers an invite.
				// Otherwise is_contact is flipped first, so the listener receives the entry with
				// its new value.
				if (users.get(position).phone_number != null) {
					// Not on system
					friendshipListener.onFriendshipInvite(users.get(position));
				} else {
					if (users.get(position).is_contact) {
						users.get(position).is_contact = false;
						friendshipListener.onFriendshipRemoved(users.get(position));
					} else {
						users.get(position).is_contact = true;
						friendshipListener.onFriendshipAdded(users.get(position));
					}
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
		ProgressBar progressInvite;
	}

	/**
	 * Callbacks for the three row actions; each receives the entry from the adapter's list, and
	 * for add and remove is_contact has already been changed.
	 */
	public interface OnFriendshipChanged {

		public void onFriendshipAdded(User user);

		public void onFriendshipRemoved(User user);

		public void onFriendshipInvite(User user);
		
	}
}
