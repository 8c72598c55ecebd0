/*
 * Shows an app row whose right-hand text is the app's junk size, layered on the shared binding of
 * the base holder.
 */
package com.ralrilin.booster.boost.appmanager.viewholder;

import android.view.View;

import com.ralrilin.booster.boost.appmanager.adapter.AppListAdapter.OnItemCheckedListener;
import com.ralrilin.booster.boost.appmanager.adapter.AppListAdapter.OnItemClickListener;
import com.ralrilin.booster.boost.appmanager.info.AppInfo;
import com.ralrilin.booster.common.format.FormattedSize;

/**
 * App junk ViewHolder
 *
 */

public class AppJunkSizeViewHolder
        extends BaseAppInfoViewHolder {

    public AppJunkSizeViewHolder(View itemView, OnItemClickListener onItemClickListener, OnItemCheckedListener onItemCheckedListener) {
        super(itemView, onItemClickListener,onItemCheckedListener);
    }

    @Override
    public void bindData(AppInfo data) {
        // The base binding runs first, because it resets the right-hand text to empty and hides
        // every view when data is null.
        super.bindData(data);
        if (data != null) {
            FormattedSize formattedSize = new FormattedSize(data.getJunkSize());
            // Value and unit are joined with no space between them.
            tvRight.setText(formattedSize.value + formattedSize.unit);
        }
    }
}
