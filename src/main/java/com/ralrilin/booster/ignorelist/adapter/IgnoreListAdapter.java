/*
 * Binds the apps already on an ignore list to rows with an icon, a label and a remove button. The
 * fragment supplies the list through setApps, and each bind records the row's package in its view
 * holder. Tapping remove logs analytics and removes that package from the MemoryPrefs or
 * BatteryPrefs exclude list, chosen by IgnoreListFragment's static dataSource. The adapter never
 * changes its list itself; IgnoreListFragment's observers change the shared list and call
 * notifyDataSetChanged.
 */
package com.ralrilin.booster.ignorelist.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.battery.BatteryPrefs;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.boost.memory.MemoryPrefs;
import com.ralrilin.booster.ignorelist.IgnoreListFragment;
import com.ralrilin.booster.utils.ClickUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IgnoreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty so getItemCount returns 0 before any setApps call.
     */
    private List<BoostItemData> apps = new ArrayList<>();

    public IgnoreListAdapter() {
        // Stable ids let RecyclerView match rows across notifyDataSetChanged, using the ids from
        // getItemId.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new IgnoreItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ignore_list_item_vertical, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof IgnoreItemViewHolder) {
            // The bound package is stored in the holder, so a recycled holder's button always acts
            // on the row it shows now.
            final BoostItemData item = apps.get(position);
            ((IgnoreItemViewHolder) holder).setIcon(item.getIcon());
            ((IgnoreItemViewHolder) holder).setName(item.getLabel());
            ((IgnoreItemViewHolder) holder).setPackageName(item.getPackageName());
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // There is a single row type, so onCreateViewHolder always builds an IgnoreItemViewHolder.
        return 0;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public long getItemId(final int position) {
        BoostItemData item = apps.get(position);
        // The id is the item's hashCode; a null entry gets 0.
        return item != null ? item.hashCode() : 0;
    }

    public void setApps(List<BoostItemData> items) {
        // The given list is kept as is, not copied, so later changes by the caller appear after a
        // notify call.
        apps = items;
        notifyDataSetChanged();
    }

    public static class IgnoreItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private Button removeButton;
        private String packageName;

        public IgnoreItemViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.app_icon);
            nameView = (TextView) itemView.findViewById(R.id.app_name);
            removeButton = (Button) itemView.findViewById(R.id.btn_action);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps within ClickUtils' fast-double-click window are ignored.
                    if (ClickUtils.isFastDoubleClick()) {
                        return;
                    }
                    // A holder whose package is null or empty does nothing on a tap.
                    if (!TextUtils.isEmpty(packageName)) {
                        Map<String, String> infoMap = new ArrayMap<>();
                        infoMap.put("PackageName", packageName);
                        // The remove tap is logged with the package in both analytics libraries,
                        // before the list-specific events.
                        Analytics.logEvent("IgnoreList_Remove_Clicked", infoMap);
                        com.ralrilin.booster.utils.Analytics.logEvent("IgnoreList", "Remove_Clicked", packageName);
                        // The two checks are separate. A dataSource other than 0 or 1 logs only
                        // the general events and changes no exclude list.
                        if (IgnoreListFragment.dataSource == 0) {
                            Analytics.logEvent("MemoryIgnoreList_Remove_Clicked");
                            com.ralrilin.booster.utils.Analytics.logEvent("MemoryIgnoreList", "Remove_Clicked");
                            MemoryPrefs.getInstance().removeFromExcludeList(packageName);
                        }
                        if (IgnoreListFragment.dataSource == 1) {
                            Analytics.logEvent("BatteryIgnoreList_Remove_Clicked");
                            com.ralrilin.booster.utils.Analytics.logEvent("BatteryIgnoreList", "Remove_Clicked");
                            BatteryPrefs.getInstance().removeFromExcludeList(packageName);
                        }
                    }

                }
            });
        }

        public void setIcon(Drawable icon) {
            iconView.setImageDrawable(icon);
        }

        public void setName(String text) {
            nameView.setText(text);
        }

        public void setPackageName(String text) {
            // Overwritten on every bind, which keeps it in step with the row being shown.
            packageName = text;
        }
    }
}
