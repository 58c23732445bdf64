package com.dorsaza.mivoro.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.utils.CircleTransformation;
import com.dorsaza.mivoro.utils.Utils;
import com.mivoro.api.models.Activity;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * List adapter for the activity feed. It has two row layouts, invite rows and mivoro rows, and
 * getItemViewType picks one from user_activity_type_id.
 */
public class ActivityFeedAdapter extends ArrayAdapter<Activity> {

	private long user_id;
	private Context context;
	private ArrayList<Activity> objects;
	private OnFriendshipChangedVIAActivity friendshipListener;
	private float screenDensity;
	private boolean isExploreMode;
	private Animation animationFade;
	private Calendar now;
	private DateFormat formatter;

	private final int DELAY_DISAPPEAR_TIME = 5000;

	/**
	 * The single %s is filled with the cover url chosen in getView, encoded as a query value. The
	 * box then shows whatever image this address returns, or the stub image on error.
	 */
	public static String BLUR_IMAGE_URL = "http://mivoro.example/bg/0?url=%s&key=YOUR_API_KEY";

	public interface OnFriendshipChangedVIAActivity {
		void onFriendshipAdded(Activity activity);

		void onFriendshipRemoved(Activity activity);
	}

	public ActivityFeedAdapter(Context context, int textViewResourceId, ArrayList<Activity> objects, OnFriendshipChangedVIAActivity friendshipListener, boolean isExploreMode, long user_id) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.objects = objects;
		this.user_id = user_id;

		this.friendshipListener = friendshipListener;
		this.isExploreMode = isExploreMode;

		// Every item.created string must match this pattern. A string that fails to parse is
		// caught in getView, and the time text is simply not set.
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");

		animationFade = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		// Replaces the platform fade_out duration, so the explore hint fades over one second.
		animationFade.setDuration(1000);

		screenDensity = Utils.getDensityValue(context);

		resetTime();

	}

	/**
	 * Captures "now" once. Every row measures its elapsed time against this same instant until
	 * resetTime is called again, so the ages shown stay consistent with each other while
	 * scrolling.
	 */
	public void resetTime() {
		now = Calendar.getInstance();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Activity item = getItem(position);
		ViewHolder holder;

		// getViewTypeCount returns 2, so a recycled view is only offered to a row of the same
		// type. The holder's views therefore always match the layout being bound.
		if (convertView == null) {

			holder = new ViewHolder();
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			switch (getItemViewType(position)) {
				case INVITE_TYPE:
					convertView = li.inflate(R.layout.item_activity_feed_invite, null);
					break;
				case MIVORO_TYPE:
					convertView = li.inflate(R.layout.item_activity_feed_mivoro, null);
					break;
			}

			// Both layouts share this holder. An id that a layout lacks leaves its field null,
			// which is why layoutAccept and imgBox are null-checked below.
			holder.imgTheme = (ImageView) convertView.findViewById(R.id.imgTheme);
			holder.txtSong = (TextView) convertView.findViewById(R.id.txtSong);
			holder.txtUsername = (TextView) convertView.findViewById(R.id.txtUsername);
			holder.txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);
			holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
			holder.imgBox = (ImageView) convertView.findViewById(R.id.layoutMivoroView);
			holder.layoutAccept = (RelativeLayout) convertView.findViewById(R.id.layoutAccept);
			holder.imgButtonInvite = (ImageView) convertView.findViewById(R.id.imgButtonSymbol);
			holder.imgArrow = (ImageView) convertView.findViewById(R.id.imgArrow);
			holder.imgNew = (ImageView) convertView.findViewById(R.id.imgNew);
			holder.layoutRight = (RelativeLayout) convertView.findViewById(R.id.layoutRight);
			holder.layoutExplore = (RelativeLayout) convertView.findViewById(R.id.layoutExplore);
			holder.txtExplore = (TextView) convertView.findViewById(R.id.txtExplore);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		switch (getItemViewType(position)) {

			case INVITE_TYPE:
				holder.txtUsername.setText(Utils.setFont(context, item.username, "bold"));

				// set message text
				int visibilityMessage;
				if (item.message != null) {
					visibilityMessage = View.VISIBLE;
				} else {
					visibilityMessage = View.GONE;
				}
				holder.txtMessage.setVisibility(visibilityMessage);

				if (item.message != null) {

					// line is broken by \n before "Add" instead of by word length
					String messageFormated;
					// Types 6, 7 and 9 keep the message as sent. Every other invite message gets a
					// line break before each "Add", e.g. "x wants to Add you" becomes "x wants to
					// \nAdd you".
					if (item.user_activity_type_id == 6 || item.user_activity_type_id == 7 || item.user_activity_type_id == 9) {
						messageFormated = item.message;
					} else {
						messageFormated = item.message.replace("Add", "\nAdd");
					}

					try {
						holder.txtMessage.setText(Utils.setFont(context, messageFormated, "regular"));
					} catch (Exception e) {
						holder.txtMessage.setText("");
					}

				} // end if message is !=null

				int resourceCheck;
				// is_contact must be non-null. Only "Y", in any case, counts as a contact.
				if (item.is_contact.equalsIgnoreCase("Y")) {
					resourceCheck = R.drawable.icon_checkmark;
				} else {
					resourceCheck = R.drawable.icon_plus_green;
				}

				int resourceCheckBackground;
				if (item.is_contact.equalsIgnoreCase("Y")) {
					resourceCheckBackground = R.drawable.states_color_add_friend;
				} else {
					resourceCheckBackground = R.drawable.states_color_remove_friend;
				}

				if (holder.layoutAccept != null) {
					holder.layoutAccept.setBackgroundResource(resourceCheckBackground);
				}

				try {
					holder.imgButtonInvite.setImageResource(resourceCheck);
				} catch (Exception ignored) {
				}

				// Set user photo technique
				if (item.photo_url != null && item.photo_url.length() != 0) {
					Picasso.with(context).load(item.photo_url).transform(new CircleTransformation()).placeholder(R.drawable.user_default).error(R.drawable.user_default).into(holder.imgTheme);
				} else {
					Picasso.with(context).load(R.drawable.user_default).placeholder(R.drawable.user_default).error(R.drawable.user_default).into(holder.imgTheme);
				}

				try {

					// The position is read back from the tag at click time. The click flips
					// is_contact on the model item and then notifies the listener, so the listener
					// receives the item already in its new state. The icon changes only on the
					// next bind.
					holder.layoutRight.setTag(position);
					holder.layoutRight.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Integer position = (Integer) v.getTag();
							if (objects.get(position).is_contact.equalsIgnoreCase("Y")) {
								objects.get(position).is_contact = "N";
								friendshipListener.onFriendshipRemoved(objects.get(position));

							} else {
								objects.get(position).is_contact = "Y";
								friendshipListener.onFriendshipAdded(objects.get(position));
							}
						}
					});
				} catch (Exception ignored) {
				}

				break;

			case MIVORO_TYPE:

				// set mivoro image
				if (item.mivoro.photo_url != null) {

					String url;

					// The full-size cover is used only on Honeycomb or later with density 2.0 or
					// more. Otherwise size tokens are rewritten, e.g. "a-t500x500.jpg" becomes
					// "a-large.jpg" and "600x600" becomes "150x150". A url holding neither token
					// passes through unchanged.
					if (!Utils.hasHoneycomb() || screenDensity < 2.0) {
						// request a smaller cover for low density screens or older Android versions
						url = item.mivoro.photo_url.replace("t500x500", "large");
						url = url.replace("600x600", "150x150");
					} else {
						// deliver the original cover url for high density screens
						url = item.mivoro.photo_url;
					}

					String urlBlur = String.format(BLUR_IMAGE_URL, Uri.encode(url));

					if (holder.imgBox != null) {
						Picasso.with(context).load(urlBlur).error(R.drawable.ic_music_stub).into(holder.imgBox);
					} // end imgBox!=null
				} else {
					// no cover url: show the stub image
					if (holder.imgBox != null) {
						Picasso.with(context).load(R.drawable.ic_music_stub).into(holder.imgBox);
					} // end check if image !=null

				}

				// set image icon
				if (holder.imgTheme != null) {
					// Mivoro rows need item.mivoro and item.mivoro.theme to be non-null, since both
					// are dereferenced here.
					Picasso.with(context).load(item.mivoro.theme.icon_url).into(holder.imgTheme);
				}

				// If this mivoro belongs to me, show the recipient
				if (item.mivoro != null && user_id == item.mivoro.user_id) {

					String txtToString = "to: ";
					if (item.mivoro.recipients != null && item.mivoro.recipients.size() > 0) {
						if (item.mivoro.recipients.get(0).username != null) {
							txtToString += item.mivoro.recipients.get(0).username;
						} else {
							// fall back to the recipient name when no username is known
							if (item.mivoro.recipients.get(0).recipient_name != null) {
								txtToString += item.mivoro.recipients.get(0).recipient_name;
							}
						}
						// Example: three recipients whose first username is u1 give "to: u1 + 2
						// others".
						int sizeOfRecepients = item.mivoro.recipients.size();

						if (sizeOfRecepients > 1) {
							txtToString += " + " + String.valueOf(sizeOfRecepients - 1) + " others";
						}

						try {
							holder.txtUsername.setText(Utils.setFont(context, txtToString, "regular"));
						} catch (Exception e) {
							holder.txtUsername.setText("");
						}

					} else {
						holder.txtUsername.setText("");
					} // end if item.mivoro.recipients.size()
				} else {
					// Else if this is received from friend!
					String txtFromString = "from: ";

					if (item.mivoro.username != null) {
						try {
							txtFromString += item.mivoro.username;
							holder.txtUsername.setText(Utils.setFont(context, txtFromString, "regular"));
						} catch (Exception e) {
							holder.txtUsername.setText("");
						}

					} else {
						holder.txtUsername.setText("");
					}

				}

				int new_sticker_visible;

				// is_new_activity must be non-null. "Y", in any case, shows the new sticker.
				if (item.is_new_activity.equalsIgnoreCase("Y")) {
					new_sticker_visible = View.VISIBLE;
				} else {
					new_sticker_visible = View.GONE;
				}

				try {
					holder.imgNew.setVisibility(new_sticker_visible);
				} catch (Exception ignored) {
				}

				int visibilityMessageMivoro;

				// && binds tighter than ||, so this reads as (mivoro message and type 1, 2 or 4) or
				// (activity message and type 5 or 8). That is the same split as the text choice
				// below, so the view is visible exactly when text is set.
				if (item.mivoro.message != null && (item.user_activity_type_id == 1 || item.user_activity_type_id == 2 || item.user_activity_type_id == 4) || item.message != null && (item.user_activity_type_id == 5 || item.user_activity_type_id == 8)) {
					visibilityMessageMivoro = View.VISIBLE;
				} else {
					visibilityMessageMivoro = View.GONE;
				}

				holder.txtMessage.setVisibility(visibilityMessageMivoro);

				if (item.mivoro.message != null && (item.user_activity_type_id == 1 || item.user_activity_type_id == 2 || item.user_activity_type_id == 4)) {
					// set message text
					holder.txtMessage.setText(Utils.setFont(context, item.mivoro.message, "regular"));
				} else if (item.message != null && (item.user_activity_type_id == 8 || item.user_activity_type_id == 5)) {
					// set message text
					holder.txtMessage.setText(Utils.setFont(context, item.message, "regular"));
				}

				// show time elapsed since the activity was created
				try {
					// Elapsed time is the last resetTime instant minus created. For example, an
					// activity created 90 s before the reset gives 90000 ms. A null or unparseable
					// date is swallowed.
					java.util.Date date = formatter.parse(item.created);
					if (date != null) {
						holder.txtTime.setText(Utils.setFont(context, Utils.getTimeDifferenceShort(now.getTimeInMillis() - date.getTime(), context), "bold"));
					}
				} catch (Exception ignored) {
				}

				holder.txtSong.setText(Utils.setFont(context, item.mivoro.title, "medium"));

				holder.imgTheme.setVisibility(View.VISIBLE);

				// In explore mode only the second row (position 1) shows the hint. The hint fades
				// and is hidden DELAY_DISAPPEAR_TIME (5000 ms) later.
				if (isExploreMode && position == 1) {

					holder.layoutExplore.setVisibility(View.VISIBLE);
					holder.txtExplore.setText(Utils.setFont(context, holder.txtExplore.getText().toString(), "medium"));
					// A final local copy is needed because the anonymous Runnable can capture only
					// final locals, and holder is not final.
					final RelativeLayout tempExploreLayout = holder.layoutExplore;

					holder.layoutExplore.postDelayed(new Runnable() {
						@Override
						public void run() {
							tempExploreLayout.startAnimation(animationFade);
							tempExploreLayout.setVisibility(View.GONE);
						}
					}, DELAY_DISAPPEAR_TIME);
				}

				break;
		}

		return convertView;
	}

	/**
	 * @param position
	 * @return Invite type with additional information about
	 *         received/sent invites Mivoro type with different
	 *         visualisation based on what type of mivoro was send/recv
	 */
	@Override
	public int getItemViewType(int position) {

		// Types 1, 2, 4, 5 and 8 are mivoro rows. Every other id, including unknown ones, becomes
		// an invite row.
		if (super.getItem(position).user_activity_type_id == 1 || super.getItem(position).user_activity_type_id == 2 || super.getItem(position).user_activity_type_id == 4
				|| super.getItem(position).user_activity_type_id == 5
				|| super.getItem(position).user_activity_type_id == 8) {
			return MIVORO_TYPE;
		}

		return INVITE_TYPE;

	}

	@Override
	public int getViewTypeCount() {
		// This must equal the number of distinct values getItemViewType returns (0 and 1), because
		// the list sizes its recycle pools from it.
		return MAX_COUNT;
	}

	/**
	 * View type values must lie in 0..getViewTypeCount()-1, because the list indexes its recycler
	 * by them.
	 */
	private final int INVITE_TYPE = 0;
	private final int MIVORO_TYPE = 1;
	private final int MAX_COUNT = 2;

	public static class ViewHolder {
		ImageView imgTheme;
		ImageView imgBox;
		ImageView imgButtonInvite;
		ImageView imgArrow;
		ImageView imgNew;
		TextView txtSong;
		TextView txtUsername;
		TextView txtMessage;
		TextView txtTime;
		RelativeLayout layoutAccept;
		RelativeLayout layoutRight;
		RelativeLayout layoutExplore;
		TextView txtExplore;
	}
}
