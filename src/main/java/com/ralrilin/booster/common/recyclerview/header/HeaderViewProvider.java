package com.ralrilin.booster.common.recyclerview.header;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * An adapter that draws group header rows: the pinned header is made and bound through it. The
 * adapter's item id of a position is the position of its group's header.
 */
public interface HeaderViewProvider {

    RecyclerView.ViewHolder createGroupViewHolder(ViewGroup parent);

    void bindGroupViewHolder(RecyclerView.ViewHolder holder, int position);
}
