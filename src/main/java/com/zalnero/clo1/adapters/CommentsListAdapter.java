/*
 * Binds each CommentsItem of the given list to a RecyclerView row built from the comments_item
 * layout. Items added to that list later appear once the caller calls one of the adapter's notify
 * methods.
 */
package com.zalnero.clo1.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnero.clo1.R;
import com.zalnero.clo1.data.CommentsItem;

import java.util.List;

/**
 * Shows each CommentsItem as a row. It runs over the list it is handed, not a copy.
 */
public class CommentsListAdapter extends RecyclerView.Adapter<CommentsListAdapter.ViewHolder> {

    private Context mContext;
    private List<CommentsItem> mCommentsItem;

    public CommentsListAdapter(Context context, List<CommentsItem> commentsItem) {
        mContext = context;
        mCommentsItem = commentsItem;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast throws unless the layout's root is a TextView. attachToRoot is false because
        // RecyclerView attaches the row itself.
        return new ViewHolder((TextView) LayoutInflater.from(mContext)
                .inflate(R.layout.comments_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.comment.setText(mCommentsItem.get(position).getComment());
    }

    @Override
    public int getItemCount() {
        return mCommentsItem.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Kept so that binding can set the text without looking the view up again.
         */
        TextView comment;

        ViewHolder(TextView itemView) {
            super(itemView);
            comment = itemView;
        }
    }
}
