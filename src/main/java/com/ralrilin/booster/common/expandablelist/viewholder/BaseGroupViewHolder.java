package com.ralrilin.booster.common.expandablelist.viewholder;

import android.view.View;

import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;

/**
 * A group row. Its clicks go to onGroupClicked; the group does not expand by itself.
 */
public class BaseGroupViewHolder extends BaseViewHolder {

    public int groupPosition;
    public BaseGroupData groupData;

    public BaseGroupViewHolder(GroupExpandableListView listView, View itemView, OnViewHolderClickedListener listener) {
        super(listView, itemView, listener);
    }

    public void bindData(int groupPosition, boolean isExpanded, BaseGroupData groupData) {
        this.groupPosition = groupPosition;
        this.groupData = groupData;
    }

    @Override
    public void onClick(View v) {
        if (onViewHolderClickedListener != null) {
            onViewHolderClickedListener.onGroupClicked(v, groupPosition, groupData);
        }
    }
}
