/*
 * Fills rows for a list of users, each with a photo, a username and a circular background that
 * marks whether the user is selected. The constructor draws three circular bitmaps once from
 * drawable resources. getView reuses them for every row, choosing the selected or unselected
 * circle and showing the semi-transparent overlay only on selected users. A bitmap already held on
 * the user takes priority over loading its photo by URL. Rows are recycled through a ViewHolder
 * stored in each view's tag.
 */
package com.dorsaza.mivoro.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.utils.CircleTransformation;
import com.dorsaza.mivoro.utils.Utils;
import com.mivoro.api.models.User;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FindRandomPeopleAdapter extends ArrayAdapter<User> {

	private Context context;
	private Paint paint;
	/**
	 * Circular copies of the three resources, built once in the constructor and shared by all rows
	 * instead of being redrawn per bind.
	 */
	private Bitmap circleBitmapSelected, circleBitmapUnselected, circleBitmapOverlay;

	public FindRandomPeopleAdapter(Context context, int resource, ArrayList<User> objects) {
		super(context, resource, objects);
		this.context = context;

		BitmapFactory.Options options = new BitmapFactory.Options();

		// Before Honeycomb the sources are decoded at half width and height (inSampleSize 2), so a
		// 200x200 image becomes 100x100 and needs a quarter of the memory.
		if (!Utils.hasHoneycomb()) {
			options.inSampleSize = 2;
		}
		options.inDither = false;
		options.inPurgeable = true;

		Bitmap resourceUnselected = BitmapFactory.decodeResource(context.getResources(), R.drawable.white, options);
		Bitmap resourceSelected = BitmapFactory.decodeResource(context.getResources(), R.drawable.selected, options);
		Bitmap resourceOverlay = BitmapFactory.decodeResource(context.getResources(), R.drawable.semi_transparent, options);

		// ARGB_8888 targets keep the area outside the circle transparent; each target matches its
		// decoded source's size.
		circleBitmapUnselected = Bitmap.createBitmap(resourceUnselected.getWidth(), resourceUnselected.getHeight(), Bitmap.Config.ARGB_8888);
		circleBitmapSelected = Bitmap.createBitmap(resourceSelected.getWidth(), resourceSelected.getHeight(), Bitmap.Config.ARGB_8888);
		circleBitmapOverlay = Bitmap.createBitmap(resourceOverlay.getWidth(), resourceOverlay.getHeight(), Bitmap.Config.ARGB_8888);

		// Each CLAMP shader paints its source image through whatever shape is drawn with the
		// paint, here a circle.
		BitmapShader shaderUnselected = new BitmapShader(resourceUnselected, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		BitmapShader shaderSelected = new BitmapShader(resourceSelected, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		BitmapShader shaderOverlay = new BitmapShader(resourceOverlay, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		// A single Paint is reused: its shader is swapped before each drawCircle, so each bitmap
		// must be drawn right after its own shader is set.
		paint = new Paint();
		paint.setShader(shaderUnselected);
		Canvas paintCanvas = new Canvas(circleBitmapUnselected);
		// The center sits at half width and half height, with a radius of half the width; for a
		// 120x120 source that is a circle at (60, 60) of radius 60 filling the square. Integer
		// division drops an odd pixel, so a width of 121 also gives a radius of 60.
		paintCanvas.drawCircle(resourceUnselected.getWidth() / 2, resourceUnselected.getHeight() / 2, resourceUnselected.getWidth() / 2, paint);

		paint.setShader(shaderSelected);
		paintCanvas = new Canvas(circleBitmapSelected);
		paintCanvas.drawCircle(resourceSelected.getWidth() / 2, resourceSelected.getHeight() / 2, resourceSelected.getWidth() / 2, paint);

		paint.setShader(shaderOverlay);
		paintCanvas = new Canvas(circleBitmapOverlay);
		paintCanvas.drawCircle(resourceOverlay.getWidth() / 2, resourceOverlay.getHeight() / 2, resourceOverlay.getWidth() / 2, paint);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		User item = getItem(position);

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_random_people, null);

			holder.imgUser = (ImageView) convertView.findViewById(R.id.imgUser);
			holder.imgUserBack = (ImageView) convertView.findViewById(R.id.imgUserBackground);
			holder.imgUserGradiant = (ImageView) convertView.findViewById(R.id.imgGradiant);
			holder.txtUsername = (TextView) convertView.findViewById(R.id.txtUserTitle);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A user with a photo_bitmap shows it directly. The recycled view's pending Picasso
		// request is cancelled first, so a late load cannot overwrite that bitmap.
		if (item.photo_bitmap == null) {
			if (item.photo_url == null || item.photo_url.length() == 0) {
				Picasso.with(context).load(R.drawable.user_default).placeholder(R.drawable.user_default).error(R.drawable.user_default).into(holder.imgUser);
			} else {
				Picasso.with(context).load(item.photo_url).transform(new CircleTransformation()).placeholder(R.drawable.user_default).error(R.drawable.user_default).into(holder.imgUser);
			}
		} else if (item.photo_bitmap != null) {
			Picasso.with(context).cancelRequest(holder.imgUser);
			holder.imgUser.setImageBitmap(item.photo_bitmap);
		}

		holder.txtUsername.setText(Utils.setFont(context, item.username, "medium"));

		Bitmap background = null;
		// Selected users get the selected circle and a visible overlay; unselected ones get the
		// plain circle and a hidden overlay. Both are set on every bind because views are
		// recycled.
		int gradiantVisibility = item.is_selected ? View.VISIBLE : View.GONE;

		if (item.is_selected) {
			background = circleBitmapSelected;
		} else {
			background = circleBitmapUnselected;
		}

		holder.imgUserBack.setImageBitmap(background);
		holder.imgUserGradiant.setImageBitmap(circleBitmapOverlay);
		holder.imgUserGradiant.setVisibility(gradiantVisibility);

		return convertView;
	}

	public static class ViewHolder {
		ImageView imgUser;
		ImageView imgUserBack;
		ImageView imgUserGradiant;
		TextView txtUsername;
	}
}
