/*
 * Shows an app row with the app size on the right and a single line of text on the left: the
 * install-date line is hidden and the name's bottom padding is removed.
 */
package com.ralrilin.booster.boost.appmanager.viewholder;

import android.view.View;

import com.ralrilin.booster.boost.appmanager.adapter.AppListAdapter.OnItemCheckedListener;
import com.ralrilin.booster.boost.appmanager.adapter.AppListAdapter.OnItemClickListener;
import com.ralrilin.booster.boost.appmanager.info.AppInfo;
import com.ralrilin.booster.common.format.FormattedSize;

/**
 * App ViewHolder
 *
 */

public class FrequencyViewHolder
        extends BaseAppInfoViewHolder {

    public FrequencyViewHolder(View itemView, OnItemClickListener onItemClickListener, OnItemCheckedListener onItemCheckedListener) {
        super(itemView, onItemClickListener,onItemCheckedListener);
    }

    @Override
    public void bindData(AppInfo data) {
        super.bindData(data);
        if (data != null) {
            // Runs after the base binding, which made the date line visible. The name keeps its
            // left, top and right padding unchanged.
            tvLeftBottom.setVisibility(View.GONE);
            tvLeftTop.setPadding(tvLeftTop.getPaddingLeft(), tvLeftTop.getPaddingTop(), tvLeftTop.getPaddingRight(), 0);
            FormattedSize formattedSize = new FormattedSize(data.getAppSize());
            tvRight.setText(formattedSize.value + formattedSize.unit);
        }
    }

}
