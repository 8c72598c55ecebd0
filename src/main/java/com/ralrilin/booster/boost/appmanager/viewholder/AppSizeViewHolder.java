/*
 * Shows an app row whose right-hand text is the app's total size, layered on the shared binding of
 * the base holder.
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

public class AppSizeViewHolder extends BaseAppInfoViewHolder {

    public AppSizeViewHolder(View itemView, OnItemClickListener onItemClickListener, OnItemCheckedListener onItemCheckedListener) {
        super(itemView, onItemClickListener,onItemCheckedListener);
    }

    @Override
    public void bindData(AppInfo data) {
        // The base binding must run first: it clears the right-hand text and handles a null item
        // by hiding the row's views.
        super.bindData(data);
        if (data != null) {
            FormattedSize formattedSize = new FormattedSize(data.getAppSize());
            // Value and unit are joined directly, with no separator.
            tvRight.setText(formattedSize.value + formattedSize.unit);
        }
    }
}
