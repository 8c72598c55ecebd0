/*
 * Base holder for list rows of type T. A click on the whole item view reports the holder's adapter
 * position to the click listener, and subclasses supply bindData to fill the row for one item.
 */
package com.ralrilin.booster.boost.appmanager.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralrilin.booster.boost.appmanager.adapter.AppListAdapter.OnItemClickListener;

/**
 * Basic ViewHolder
 *
 */

public abstract class MBRecyclerViewHolder<T> extends RecyclerView.ViewHolder {

    protected OnItemClickListener onItemClickListener;

    public MBRecyclerViewHolder(View itemView,
                                final OnItemClickListener onItemClickListener) {
        super(itemView);

        this.onItemClickListener = onItemClickListener;

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it reflects where the holder sits now,
                // not where it was bound.
                onItemClickListener.onItemClick(getAdapterPosition());
            }
        });

    }

    public abstract void bindData(T data);
}
