/*
 * Binds a list of comments to three row layouts: the current user's comments, other users'
 * comments, and a single show-more row. getItemViewType picks the layout from the isCollapsed flag
 * and the comment's user_id. getView uses that same answer both to inflate a new row and to fill a
 * recycled one through its ViewHolder. Tapping the show-more row hands control back to the owner
 * through IExpandComments. setCollapsed only flips the flag, so the row at position 2 changes type
 * the next time rows are bound.
 */
package com.dorsaza.mivoro.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsaza.mivoro.R;
import com.dorsaza.mivoro.utils.CircleTransformation;
import com.dorsaza.mivoro.utils.Utils;
import com.mivoro.api.models.Comment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CommentAdapter extends ArrayAdapter < Comment > {

    /**
     * Type ids must stay within 0 to MAX_COUNT minus one, because the list recycles rows per type
     * id. MORE_COMMENTS is also reused as the list position that the show-more row takes.
     */
    private final int ME_TYPE = 0;
    private final int OTHER_TYPE = 1;
    private final int MORE_COMMENTS = 2;
    private final int MAX_COUNT = 3;

    /**
     * Compared with each comment's user_id to choose between the me and other layouts.
     */
    private long user_id;
    private Context context;
    /**
     * The same list handed to the superclass, so objects.get(position) and getItem(position)
     * return the same comment.
     */
    private ArrayList < Comment > objects;
    private boolean isCollapsed;
    private IExpandComments callbackExpand;

    public interface IReplyMivoroSelected {
        void OnReplyMivoroSelected(Comment comment);
        void onStopMusic ();
    }

    public interface IExpandComments {
        void OnExpandComments();
    }

    public CommentAdapter(
            Context context,
            int textViewResourceId,
            ArrayList < Comment > objects,
            long user_id,
            IExpandComments callbackExpand,
            boolean isCollapsed) {

        super(context, textViewResourceId, objects);
        this.context = context;
        this.objects = objects;
        this.user_id = user_id;
        this.isCollapsed = isCollapsed;
        this.callbackExpand = callbackExpand;
    }

    public void setCollapsed(boolean collapsed) {
        isCollapsed = collapsed;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Comment item = getItem(position);
        ViewHolder holder;

        if (convertView == null) {

            holder = new ViewHolder();
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A recycled convertView already has the layout for this type, so inflation and the
            // holder lookups below happen only once per new row.
            switch (getItemViewType(position)) {
                case ME_TYPE:
                    convertView = li.inflate(R.layout.item_comment_me, null);
                    break;
                case OTHER_TYPE:
                    convertView = li.inflate(R.layout.item_comment_other, null);
                    break;
                case MORE_COMMENTS:
                    convertView = li.inflate(R.layout.item_comment_more, null);
                    break;
            }

            // All three layouts share these lookups. An id that a layout lacks leaves that holder
            // field null, so each case below touches only the views of its own layout.
            holder.imgUser = (ImageView) convertView.findViewById(R.id.imgUser);
            holder.txtUsername = (TextView) convertView.findViewById(R.id.txtUser);
            holder.txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);

            holder.layoutComment = (RelativeLayout) convertView.findViewById(R.id.layoutComment);
            holder.imgAlbumPic = (ImageView) convertView.findViewById(R.id.imgAlbumPic);
            holder.textShowAllComments = (TextView) convertView.findViewById(R.id.txtShowMore);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        switch (getItemViewType(position)) {

            case MORE_COMMENTS:
                // Runs the layout's own label back through Utils.setFont, so the wording itself
                // comes from the layout.
                holder.textShowAllComments.setText(Utils.setFont(context,holder.textShowAllComments.getText().toString(), "regular"));
                holder.textShowAllComments.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Expansion is left to the owner; nothing here changes isCollapsed or the
                        // list.
                        callbackExpand.OnExpandComments();
                    }
                });

                break;

            default:
                holder.txtUsername.setText(Utils.setFont(context,item.username, "bold"));

                if (item.user_photo != null && item.user_photo.length() != 0) {
                    Picasso.with(context).load(item.user_photo).transform(new CircleTransformation()).placeholder(R.drawable.user_default).error(R.drawable.user_default).into(holder.imgUser);
                } else {
                    Picasso.with(context).load(R.drawable.user_default).placeholder(R.drawable.user_default).error(R.drawable.user_default).into(holder.imgUser);
                }

                // Set message text
                if (item.reply_mivoro != null) {
                    // Visibility and text color are set in both branches because a recycled row
                    // may still carry the values of whatever reply or plain comment was bound to
                    // it before.
                    holder.imgAlbumPic.setVisibility(View.VISIBLE);
                    holder.txtMessage.setTextColor(context.getResources().getColor(R.color.actionBarStartLeft));

                    //Underline text
                    SpannableString mySpannableString = new SpannableString(context.getString(R.string.txtRepliedWithMivoro));
                    mySpannableString.setSpan(new UnderlineSpan(), 0, mySpannableString.length(), 0);
                    holder.txtMessage.setText(Utils.setFontUnderLine(context,mySpannableString.toString(), "medium"));

                    Picasso.with(context).load(item.reply_mivoro.photo_url).transform(new CircleTransformation()).placeholder(R.drawable.user_default).error(R.drawable.user_default).into(holder.imgAlbumPic);

                } else {
                    holder.txtMessage.setText(Utils.setFont(context,item.comment_body, "regular"));
                    holder.imgAlbumPic.setVisibility(View.GONE);

                    int colorLikeID = android.R.color.black;
                    // Only a body that is exactly one heart character turns red. Any other text
                    // stays black, including a heart with other characters around it.
                    if (item.comment_body.equals("\u2764")) {
                        colorLikeID = android.R.color.holo_red_dark;
                    }
                    int colorLike = context.getResources().getColor(colorLikeID);
                    holder.txtMessage.setTextColor(colorLike);
                }

                break;
        }

        return convertView;
    }

    @Override
    //TODO: this is a hack
    public int getItemViewType(int position) {
        // When collapsed, position 2 always renders as the show-more row whatever comment sits
        // there. MORE_COMMENTS (2) doubles as that position.
        if (isCollapsed && position == MORE_COMMENTS) {
            return MORE_COMMENTS;
        } else {
            // Outside the collapsed show-more slot, a comment whose user_id equals the adapter's
            // user_id gets the me layout and every other comment gets the other layout.
            return user_id == objects.get(position).user_id ? ME_TYPE : OTHER_TYPE;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Three, one for each type id above.
        return MAX_COUNT;
    }

    public static class ViewHolder {
        ImageView imgUser;
        ImageView imgAlbumPic;
        TextView txtUsername;
        TextView txtMessage;
        TextView textShowAllComments;
        RelativeLayout layoutComment;
    }
}
