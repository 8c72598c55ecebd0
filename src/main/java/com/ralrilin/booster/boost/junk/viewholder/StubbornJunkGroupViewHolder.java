/*
 * Group header for stubborn junk, with an icon, a title, the total size and a clean button. The
 * holder itself is the clean button's click listener, so the onClick it inherits receives those
 * taps. bindData hides the whole layout with GONE when there is no group data, and otherwise fills
 * the icon, title and size.
 */
package com.ralrilin.booster.boost.junk.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.appinfo.BoostGroupData;
import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseGroupViewHolder;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;
import com.ralrilin.booster.common.format.FormattedSize;

public class StubbornJunkGroupViewHolder extends BaseGroupViewHolder {

    private ImageView mIcon;
    private TextView mTilte;
    private TextView mSize;
    private View stubborn_junk_layout, btn_clean;

    public StubbornJunkGroupViewHolder(GroupExpandableListView expandableListView, View itemView, BaseViewHolder.OnViewHolderClickedListener onViewHolderClickedListener) {
        super(expandableListView, itemView, onViewHolderClickedListener);

        mIcon = (ImageView) itemView.findViewById(R.id.group_title_icon);
        mTilte = (TextView) itemView.findViewById(R.id.group_title);
        mSize = (TextView) itemView.findViewById(R.id.mSize);


        stubborn_junk_layout = itemView.findViewById(R.id.stubborn_junk_layout);
        btn_clean = itemView.findViewById(R.id.btn_clean);
        // The holder is the click listener, so clean taps reach the onClick it inherits.
        btn_clean.setOnClickListener(this);

    }

    @Override
    public void bindData(int groupPosition, boolean isExpanded, BaseGroupData groupData) {
        super.bindData(groupPosition, isExpanded, groupData);

        // Reads the groupData field set by the super call, not the parameter.
        BoostGroupData boostGroupData = (BoostGroupData) this.groupData;
        // Null data hides the whole layout at once instead of hiding each view.
        if (boostGroupData == null) {
            stubborn_junk_layout.setVisibility(View.GONE);
        } else {
            stubborn_junk_layout.setVisibility(View.VISIBLE);

            // Icon resource ids above 0 are set as the background; 0 or less removes the icon with
            // GONE.
            if (boostGroupData.getIconRes() > 0) {
                mIcon.setVisibility(View.VISIBLE);
                mIcon.setBackgroundResource(boostGroupData.getIconRes());
            } else {
                mIcon.setVisibility(View.GONE);
            }

            mTilte.setText(boostGroupData.getTitle());
            mSize.setVisibility(View.VISIBLE);

            // The total size is converted to long, and its value and unit are joined into one
            // string with no separator.
            FormattedSize sizeInfo = new FormattedSize(Float.valueOf(boostGroupData.getTotalSize()).longValue());
            mSize.setText(sizeInfo.value + sizeInfo.unit);
        }
    }
}
