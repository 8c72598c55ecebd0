/*
 * Binds a BoostGroupData to a group header of the expandable list, showing the title, an optional
 * icon, the total checked size, a checkbox and, while collapsed, an item count. Clicking the
 * checkbox area does not change the data itself. Instead, it passes the requested new checked
 * state to the click listener given at construction. A null group hides every field, so a recycled
 * header shows nothing from an earlier bind.
 */
package com.ralrilin.booster.boost.common.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.appinfo.BoostGroupData;
import com.ralrilin.booster.common.format.FormattedSize;
import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseGroupViewHolder;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;

public class BoostGroupViewHolder extends BaseGroupViewHolder
{
    protected ImageView mIcon;
    protected TextView mTilte;
    protected TextView mSize;
    protected CheckBox checkBox;

    protected TextView mCountInfo;

    /**
     * Optional in the layout, so every use checks for null.
     */
    protected View layout_checkbox;
    protected View layout_count_info;

    public BoostGroupViewHolder(GroupExpandableListView listView, View itemView,
            BaseViewHolder.OnViewHolderClickedListener onViewHolderClickedListener)
    {
        super(listView, itemView, onViewHolderClickedListener);
        mIcon = (ImageView)itemView.findViewById(R.id.group_title_icon);
        mTilte = (TextView)itemView.findViewById(R.id.group_title);
        mSize = (TextView)itemView.findViewById(R.id.group_size);
        checkBox = (CheckBox)itemView.findViewById(R.id.ckb_is_selected);

        mCountInfo = (TextView)itemView.findViewById(R.id.txt_count_info);

        layout_checkbox = itemView.findViewById(R.id.layout_checkbox);
        layout_count_info = itemView.findViewById(R.id.layout_count_info);

        // The listener receives the opposite of the group's current checked state, read at click
        // time from the bound groupData.
        if(layout_checkbox != null)
        {
            layout_checkbox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(BoostGroupViewHolder.this.onViewHolderClickedListener != null)
                    {
                        BoostGroupViewHolder.this.onViewHolderClickedListener.onGroupChecked(
                                BoostGroupViewHolder.this.itemView,
                                BoostGroupViewHolder.this.groupPosition,
                                !BoostGroupViewHolder.this.groupData.isChecked(),
                                BoostGroupViewHolder.this.groupData);
                    }
                }
            });
        }
    }

    @Override
    public void bindData(int groupPosition, boolean isExpanded, BaseGroupData data)
    {
        // The cast below reads the holder's groupData field, not the data argument; a group that
        // is not a BoostGroupData throws there.
        super.bindData(groupPosition, isExpanded, data);
        BoostGroupData boostGroupData = (BoostGroupData)groupData;
        // Uses INVISIBLE so the header keeps its height, but removes the count area entirely.
        if(boostGroupData == null)
        {
            if(this.layout_checkbox != null)
                this.layout_checkbox.setVisibility(View.INVISIBLE);
            if(this.checkBox != null)
                this.checkBox.setVisibility(View.INVISIBLE);
            this.mTilte.setVisibility(View.INVISIBLE);
            this.mSize.setVisibility(View.INVISIBLE);
            this.mIcon.setVisibility(View.INVISIBLE);
            this.mCountInfo.setVisibility(View.INVISIBLE);
            this.layout_count_info.setVisibility(View.GONE);
        }
        else
        {
            // Keeps the data's expanded flag in step with the state the list passes to this bind.
            boostGroupData.setIsExpanded(isExpanded);
            if(!isExpanded)
            {
                this.layout_count_info.setVisibility(View.VISIBLE);
                this.mCountInfo.setVisibility(View.VISIBLE);
                // Counts all children, checked or not. A count of 0 or 1 uses the singular string,
                // while 3 uses the plural one.
                int count = boostGroupData.getChildrenCount();
                if(count > 1)
                    this.mCountInfo.setText(String.format(itemView.getContext().getText(R.string.txt_junk_group_count_items).toString(),count));
                else
                    this.mCountInfo.setText(String.format(itemView.getContext().getText(R.string.txt_junk_group_count_item).toString(),count));
            }
            else
            {
                this.layout_count_info.setVisibility(View.GONE);
            }
            this.mTilte.setVisibility(View.VISIBLE);
            this.mSize.setVisibility(View.VISIBLE);
            this.mTilte.setText(boostGroupData.getTitle());
            // A resource id of 0, the default, means no icon, and the icon view is removed from
            // the layout.
            if(boostGroupData.getIconRes() > 0)
            {
                this.mIcon.setVisibility(View.VISIBLE);
                this.mIcon.setBackgroundResource(boostGroupData.getIconRes());
            }
            else
            {
                this.mIcon.setVisibility(View.GONE);
            }
            // Shows only the size of checked children, so unchecking items lowers the header's
            // figure on the next bind.
            FormattedSize formattedSize = new FormattedSize(Float.valueOf(boostGroupData.getTotalSize()).longValue());
            this.mSize.setText(formattedSize.value+formattedSize.unit);
            // The checkbox is shown only through its container; if the container is absent, the
            // checkbox's visibility and state are left unchanged.
            if(this.layout_checkbox != null)
            {
                this.layout_checkbox.setVisibility(View.VISIBLE);
                if(this.checkBox != null)
                {
                    this.checkBox.setVisibility(View.VISIBLE);
                    this.checkBox.setChecked(groupData.isChecked());
                }
            }
        }
    }
}
