/*
 * Binds a battery list group header using the inherited group binding, then hides the header's
 * size text and icon.
 */
package com.ralrilin.booster.boost.battery.viewholder;

import android.view.View;

import com.ralrilin.booster.boost.common.viewholder.BoostGroupViewHolder;
import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;

public class BatteryGroupViewHolder extends BoostGroupViewHolder {
    public BatteryGroupViewHolder(GroupExpandableListView parent, View itemView, BaseViewHolder.OnViewHolderClickedListener listener) {
        super(parent, itemView, listener);
    }

    @Override
    public void bindData(int groupPosition, boolean isExpanded, BaseGroupData data) {
        super.bindData(groupPosition, isExpanded, data);
        // This runs after super.bindData so that these settings override it; INVISIBLE keeps the
        // size slot's space, while GONE removes the icon's space.
        mSize.setVisibility(View.INVISIBLE);
        mIcon.setVisibility(View.GONE);
    }
}
