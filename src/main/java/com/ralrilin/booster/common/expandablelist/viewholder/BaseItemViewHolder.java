package com.ralrilin.booster.common.expandablelist.viewholder;

import android.view.View;

import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;

/**
 * A child row. A click on the row goes to onChildClicked; a click handed on from any other view
 * of the row (its check area) goes to onChildChecked.
 */
public class BaseItemViewHolder extends BaseViewHolder {

    public int groupPosition;
    public int childPosition;
    public BaseItemData itemData;

    public BaseItemViewHolder(GroupExpandableListView listView, View itemView, OnViewHolderClickedListener listener) {
        super(listView, itemView, listener);
    }

    public void bindData(int groupPosition, int childPosition, boolean isLastChild, BaseItemData itemData) {
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
        this.itemData = itemData;
    }

    @Override
    public void onClick(View v) {
        if (onViewHolderClickedListener == null) {
            return;
        }
        if (v == itemView) {
            onViewHolderClickedListener.onChildClicked(v, groupPosition, childPosition, itemData);
        } else {
            onViewHolderClickedListener.onChildChecked(v, groupPosition, childPosition, itemData);
        }
    }
}
