/*
 * Supplies the pages of a pager that shows one Theme per page with its name and icon.
 * instantiateItem inflates each page fresh, adds it to the pager's container and returns the page
 * view itself as the key. That is why isViewFromObject compares by identity and why destroyItem
 * can cast the key back to a View to remove it. setPrimaryItem records the page the pager
 * currently shows, so callers can read it through getViewPrimary.
 */
package com.dorsaza.mivoro.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.utils.Utils;
import com.mivoro.api.models.Theme;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CreateMivoroOptionsPageAdapter
extends PagerAdapter {

    /**
     * Held by reference, so getCount and instantiateItem always read the caller's current list.
     */
    private ArrayList < Theme > listOfPageOptions;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Null until the pager first calls setPrimaryItem.
     */
    private View mCurrentView;

    //Constructor
    public CreateMivoroOptionsPageAdapter(Context context, ArrayList < Theme > objects) {
        this.listOfPageOptions = objects;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    //PageAdapter implementation
    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        View view = inflater.inflate(R.layout.item_create_mivoro_gallery, null);
        final Theme item = listOfPageOptions.get(position);

        // The holder is local to this call and never stored, since each page is built once and not
        // recycled.
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.imgIcon);
        holder.title = (TextView) view.findViewById(R.id.txtTitle);

        holder.title.setText(Utils.setFont(context,item.name, "medium"));
        holder.title.setTextColor(context.getResources().getColor(android.R.color.white));

        holder.icon.setVisibility(View.VISIBLE);

        // Normal theme keeps the layout's default icon; others get their own
        if (item.name.equals("Normal")) {
            holder.icon.setVisibility(View.VISIBLE);
        } else if (item.name.equals("Video")) {
            holder.icon.setImageResource(R.drawable.icon_video);
        } else if (item.name.equals("Photo")) {
            holder.icon.setImageResource(R.drawable.icon_photo);
        } else {
            Picasso.with(context).load(item.icon_url).into(holder.icon);
        }

        // Index 0 places the new page first among the container's children; the pager positions
        // pages itself.
        collection.addView(view, 0);
        return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mCurrentView = (View) object;
    }

    public View getViewPrimary() {
        return mCurrentView;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return listOfPageOptions.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    private class ViewHolder {
        ImageView icon;
        TextView title;
    }
}
