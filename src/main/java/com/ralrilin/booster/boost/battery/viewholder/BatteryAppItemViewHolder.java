/*
 * Binds one app row of the battery list on top of the inherited item binding. It shows a usage bar
 * whose filled and empty parts share a total weight of 100, the usage value as text, and a marker
 * for selected items. Rows without data or without a package name hide these views but keep their
 * space.
 */
package com.ralrilin.booster.boost.battery.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.boost.common.viewholder.BoostItemViewHolder;
import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;

public class BatteryAppItemViewHolder extends BoostItemViewHolder {
    protected TextView txt_battery_app_use_energy_percent;
    protected View progress_layout;
    protected TextView progress_txt;
    protected TextView progress_txt_holder;
    protected TextView txt_battery_app_indicator_keep;

    public BatteryAppItemViewHolder(GroupExpandableListView parent, View itemView, BaseViewHolder.OnViewHolderClickedListener listener) {
        super(parent, itemView, listener);
        txt_battery_app_use_energy_percent = (TextView) itemView.findViewById(R.id.txt_battery_app_use_energy_percent);
        progress_layout = itemView.findViewById(R.id.progress_layout);
        progress_txt = (TextView) itemView.findViewById(R.id.progress_txt);
        progress_txt_holder = (TextView) itemView.findViewById(R.id.progress_txt_holder);
        txt_battery_app_indicator_keep = (TextView) itemView.findViewById(R.id.txt_battery_app_indicator_keep);
    }

    @Override
    public void bindData(int groupPosition, int positionInGroup, boolean isLast, BaseItemData data) {
        super.bindData(groupPosition, positionInGroup, isLast, data);

        // A null data passes this cast and reaches the else branch; data of any other type throws
        // ClassCastException.
        BoostItemData itemData = (BoostItemData) data;
        if (itemData != null && !TextUtils.isEmpty(itemData.getPackageName())) {
            progress_layout.setVisibility(View.VISIBLE);
            progress_txt.setVisibility(View.VISIBLE);
            progress_txt_holder.setVisibility(View.VISIBLE);
            txt_battery_app_use_energy_percent.setVisibility(View.VISIBLE);

            // Adding 1 and then truncating keeps a visible sliver at zero usage: progress 0.0
            // gives weight 1, and 37.6 gives 38, which leaves 62 for the holder, so the filled
            // part takes 38 of 100 shares.
            int weight = Float.valueOf(itemData.getProgress() + 1.0F).intValue();
            LinearLayout.LayoutParams progress_txt_params = (LinearLayout.LayoutParams) progress_txt.getLayoutParams();
            progress_txt_params.weight = weight;
            progress_txt.setLayoutParams(progress_txt_params);

            LinearLayout.LayoutParams progress_txt_holder_params = (LinearLayout.LayoutParams) progress_txt_holder.getLayoutParams();
            // The two weights always sum to 100, so the bar reads as a percentage as long as
            // weight stays within 0 to 100.
            progress_txt_holder_params.weight = 100 - weight;
            progress_txt_holder.setLayoutParams(progress_txt_holder_params);

            // mSize is inherited; here it shows the progress with two decimals in the default
            // locale, so 12.5 becomes 12.50.
            mSize.setText(String.format("%.2f", itemData.getProgress()));
            txt_battery_app_indicator_keep.setVisibility(itemData.isSelected() ? View.VISIBLE : View.INVISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row height and layout the same as a filled row.
            progress_layout.setVisibility(View.INVISIBLE);
            progress_txt.setVisibility(View.INVISIBLE);
            progress_txt_holder.setVisibility(View.INVISIBLE);
            txt_battery_app_indicator_keep.setVisibility(View.INVISIBLE);
            txt_battery_app_use_energy_percent.setVisibility(View.INVISIBLE);
        }
    }
}
