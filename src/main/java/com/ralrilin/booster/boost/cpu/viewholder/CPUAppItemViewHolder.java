/*
 * Shows one app row in the CPU boost list, adding a temperature-style bar on top of the shared
 * boost row that the superclass binds. The constructor looks up the bar views once, and bindData
 * fills them on each bind. A row whose data has a package name shows the rate with two decimals
 * and splits the bar by that rate. A row with no package name hides the bar.
 */
package com.ralrilin.booster.boost.cpu.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.boost.common.viewholder.BoostItemViewHolder;
import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;

/**
 * if no package name then don't display the temperature.
 */
public class CPUAppItemViewHolder extends BoostItemViewHolder {
    private ImageView cpuTempImageView;
    private FrameLayout progressFrameLayout;
    private LinearLayout grayTempLinearLayout;
    private View cpuTempFakeView;

    public CPUAppItemViewHolder(GroupExpandableListView parent, View itemView, BaseViewHolder.OnViewHolderClickedListener listener) {
        super(parent, itemView, listener);
        cpuTempImageView = itemView.findViewById(R.id.iv_cpu_temperature_color);
        progressFrameLayout = itemView.findViewById(R.id.progress_layout);
        grayTempLinearLayout = itemView.findViewById(R.id.cpu_gray_temperature_layout);
        cpuTempFakeView = itemView.findViewById(R.id.cpu_fake_view);
    }

    @Override
    public void bindData(int groupPosition, int childPosition, boolean isSelected, BaseItemData data) {
        // The superclass binds the common row fields first, so this override only adjusts the
        // CPU-specific views.
        super.bindData(groupPosition, childPosition, isSelected, data);

        BoostItemData itemData = (BoostItemData) data;

        // Null data or an empty package name hides the bar. INVISIBLE rather than GONE keeps the
        // row's layout the same size as rows that show it.
        if (itemData != null && !TextUtils.isEmpty(itemData.getPackageName())) {
            progressFrameLayout.setVisibility(View.VISIBLE);
            cpuTempImageView.setVisibility(View.VISIBLE);
            mSize.setText(String.format("%.2f", itemData.getRate()));

            // The rate is cut to an int and split against 100 between two weighted siblings. For
            // example, a rate of 37.8 gives the spacer view weight 37 and the colored image weight
            // 63, so the image fills the remaining 63 percent.
            int weight = Float.valueOf(itemData.getRate()).intValue();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cpuTempFakeView.getLayoutParams();
            params.weight = weight;
            cpuTempFakeView.setLayoutParams(params);

            LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) cpuTempImageView.getLayoutParams();
            params2.weight = 100 - weight;
            cpuTempImageView.setLayoutParams(params2);
        } else {
            progressFrameLayout.setVisibility(View.INVISIBLE);
            cpuTempImageView.setVisibility(View.INVISIBLE);
        }
    }
}
