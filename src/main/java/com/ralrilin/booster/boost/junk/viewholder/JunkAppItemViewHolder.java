/*
 * Child row for a junk app. It adds a formatted size to the BoostItemViewHolder binding and, below
 * Android 6.0 (API 23), turns off clicks on the whole row.
 */
package com.ralrilin.booster.boost.junk.viewholder;

import android.os.Build;
import android.view.View;

import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.boost.common.viewholder.BoostItemViewHolder;
import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;
import com.ralrilin.booster.common.format.FormattedSize;

public class JunkAppItemViewHolder extends BoostItemViewHolder {

    public JunkAppItemViewHolder(GroupExpandableListView expandableListView, View itemView, BaseViewHolder.OnViewHolderClickedListener onViewHolderClickedListener) {
        super(expandableListView, itemView, onViewHolderClickedListener);

        // Below API 23, the row is made non-clickable and its click listener is removed, so
        // tapping the row itself triggers nothing.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            itemView.setClickable(false);
            itemView.setOnClickListener(null);
        }
    }

    @Override
    public void bindData(int groupPosition, int childPosition, boolean isLastChild, BaseItemData itemData) {
        super.bindData(groupPosition, childPosition, isLastChild, itemData);

        BoostItemData appItemData = (BoostItemData) itemData;

        long spaceSizeLong = appItemData.getSize();

        // FormattedSize splits the size into a value and a unit, which are written one after the
        // other into mSize.
        FormattedSize spaceSize = new FormattedSize(Float.valueOf(spaceSizeLong).longValue());
        mSize.setText(spaceSize.value);
        mSize.append(spaceSize.unit);
    }
}
