/*
 * Group header for junk app lists, showing an icon, a title, the total size, a check box and,
 * while collapsed, a child count. The constructor binds the views and sends taps on the check box
 * area to onGroupChecked with the negation of the current check state. It uses the groupPosition
 * and groupData that the base class stores during bindData. bindData also writes the list's
 * expansion state back into the group data.
 */
package com.ralrilin.booster.boost.junk.viewholder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.appinfo.BoostGroupData;
import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseGroupViewHolder;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;
import com.ralrilin.booster.common.format.FormattedSize;

public class JunkAppGroupViewHolder extends BaseGroupViewHolder {

    protected ImageView mIcon;
    protected TextView mTilte;
    protected TextView mSize;
    protected CheckBox checkBox;
    protected TextView mCountInfo;

    protected View layout_checkbox;
    protected View layout_count_info;
    public JunkAppGroupViewHolder(GroupExpandableListView expandableListView, View itemView, BaseViewHolder.OnViewHolderClickedListener onViewHolderClickedListener) {
        super(expandableListView, itemView, onViewHolderClickedListener);

        mIcon = (ImageView) itemView.findViewById(R.id.group_title_icon);
        mTilte = (TextView) itemView.findViewById(R.id.group_title);
        mSize = (TextView) itemView.findViewById(R.id.group_size);
        checkBox = (CheckBox) itemView.findViewById(R.id.ckb_is_selected);
        mCountInfo = (TextView) itemView.findViewById(R.id.txt_count_info);
        layout_checkbox = itemView.findViewById(R.id.layout_checkbox);
        layout_count_info = itemView.findViewById(R.id.layout_count_info);


        // The check box area may be missing from the layout, so the listener is attached only when
        // it exists. The tap passes the inverted state and leaves the actual change to the
        // listener.
        if(layout_checkbox !=null) {
            layout_checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (JunkAppGroupViewHolder.this.onViewHolderClickedListener != null)
                        JunkAppGroupViewHolder.this.onViewHolderClickedListener.onGroupChecked(JunkAppGroupViewHolder.this.itemView, groupPosition, !groupData.isChecked(), groupData);
                }
            });
        }
    }

    @Override
    public void bindData(int groupPosition, boolean isExpanded, BaseGroupData groupData) {
        super.bindData(groupPosition, isExpanded, groupData);

        // Reads the groupData field set by the super call, not the parameter.
        BoostGroupData boostGroupData = (BoostGroupData) this.groupData;
        // Without group data, every part is hidden. The count layout uses GONE so it gives up its
        // space, while the others keep theirs with INVISIBLE.
        if (boostGroupData == null) {
            layout_checkbox.setVisibility(View.INVISIBLE);
            checkBox.setVisibility(View.INVISIBLE);
            mTilte.setVisibility(View.INVISIBLE);
            mSize.setVisibility(View.INVISIBLE);
            mIcon.setVisibility(View.INVISIBLE);
            mCountInfo.setVisibility(View.INVISIBLE);
            layout_count_info.setVisibility(View.GONE);
        } else {

            // Copies the list's current expansion into the data, so later reads of isExpanded
            // match what is shown.
            boostGroupData.setIsExpanded(isExpanded);

            // The count is shown only while the group is collapsed. For example, 3 children picks
            // the plural string formatted with 3, while 1 or 0 picks the singular string.
            if(!isExpanded) {
                layout_count_info.setVisibility(View.VISIBLE);
                mCountInfo.setVisibility(View.VISIBLE);

                int count = boostGroupData.getChildrenCount();
                if (count > 1) {
                    mCountInfo.setText(String.format(itemView.getContext().getText(R.string.txt_junk_group_count_items).toString(), count));
                } else {
                    mCountInfo.setText(String.format(itemView.getContext().getText(R.string.txt_junk_group_count_item).toString(), count));
                }
            }
            else{
                layout_count_info.setVisibility(View.GONE);
            }
            mTilte.setVisibility(View.VISIBLE);
            mSize.setVisibility(View.VISIBLE);

            mTilte.setText(boostGroupData.getTitle());

            // Icon resource ids above 0 are set as the background; 0 or less removes the icon with
            // GONE.
            if (boostGroupData.getIconRes() > 0) {
                mIcon.setVisibility(View.VISIBLE);
                mIcon.setBackgroundResource(boostGroupData.getIconRes());
            } else {
                mIcon.setVisibility(View.GONE);
            }
            // The total size is converted to long before formatting. Value and unit are joined
            // into one text with no separator.
            FormattedSize sizeInfo = new FormattedSize(Float.valueOf(boostGroupData.getTotalSize()).longValue());
            mSize.setText(sizeInfo.value + sizeInfo.unit);
            if(layout_checkbox != null){
                layout_checkbox.setVisibility(View.VISIBLE);
                if(checkBox !=null){
                    checkBox.setVisibility(View.VISIBLE);
                    // The check box follows the stored group data's checked flag.
                    checkBox.setChecked(this.groupData.isChecked());
                }
            }
        }
    }
}
