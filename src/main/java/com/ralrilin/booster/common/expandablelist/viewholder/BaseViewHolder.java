package com.ralrilin.booster.common.expandablelist.viewholder;

import android.view.View;

import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;

/**
 * A row view of an expandable list and the listener its clicks and checks go to.
 */
public abstract class BaseViewHolder implements View.OnClickListener {

    public interface OnViewHolderClickedListener {
        void onGroupClicked(View v, int groupPosition, BaseGroupData groupData);

        void onGroupChecked(View v, int groupPosition, boolean isChecked, BaseGroupData groupData);

        void onChildClicked(View v, int groupPosition, int childPosition, BaseItemData childData);

        void onChildChecked(View v, int groupPosition, int childPosition, BaseItemData childData);
    }

    public View itemView;
    public OnViewHolderClickedListener onViewHolderClickedListener;

    public BaseViewHolder(GroupExpandableListView listView, View itemView, OnViewHolderClickedListener listener) {
        this.itemView = itemView;
        this.onViewHolderClickedListener = listener;
        itemView.setOnClickListener(this);
    }
}
