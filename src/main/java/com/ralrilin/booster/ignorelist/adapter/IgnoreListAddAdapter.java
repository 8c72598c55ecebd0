/*
 * Binds the apps that can be added to an ignore list to rows with an icon, a label and an add
 * button. The row layout is shared with the remove list; the view holder relabels and restyles its
 * button. The fragment supplies the list through setApps, and each bind stores the row's package
 * in the holder. Tapping add puts that package into the MemoryPrefs or BatteryPrefs exclude list,
 * picked by IgnoreListAddFragment's static dataSource; the list shown is not changed here.
 */
package com.ralrilin.booster.ignorelist.adapter;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.battery.BatteryPrefs;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.boost.memory.MemoryPrefs;
import com.ralrilin.booster.ignorelist.IgnoreListAddFragment;
import com.ralrilin.booster.utils.ClickUtils;

import java.util.ArrayList;
import java.util.List;

public class IgnoreListAddAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Empty until setApps, so the list shows no rows before the loader finishes.
     */
    private List<BoostItemData> apps = new ArrayList<>();

    public IgnoreListAddAdapter() {
        // Stable ids come from getItemId and let RecyclerView keep track of rows when the data
        // changes.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AddItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ignore_list_item_vertical, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AddItemViewHolder) {
            // The package is stored in the holder on each bind, so a recycled holder adds the app
            // it now shows.
            final BoostItemData item = apps.get(position);
            ((AddItemViewHolder) holder).setIcon(item.getIcon());
            ((AddItemViewHolder) holder).setName(item.getLabel());
            ((AddItemViewHolder) holder).setPackageName(item.getPackageName());
        }
    }

    @Override
    public int getItemViewType(final int position) {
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
        // The given list is kept, not copied. IgnoreListAddFragment edits that same list and then
        // notifies.
        apps = items;
        notifyDataSetChanged();
    }

    public static class AddItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private Button actionButton;
        private String packageName;

        public AddItemViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.app_icon);
            nameView = (TextView) itemView.findViewById(R.id.app_name);
            actionButton = (Button) itemView.findViewById(R.id.btn_action);
            // The shared row layout's button is turned into an add button, with the add label and
            // background.
            actionButton.setText(R.string.ignore_list_add);
            actionButton.setBackgroundResource(R.drawable.selector_btn_ignorelist_add);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps within ClickUtils' fast-double-click window are ignored.
                    if (ClickUtils.isFastDoubleClick()) {
                        return;
                    }
                    // A null or empty package does nothing.
                    if (!TextUtils.isEmpty(packageName)) {
                        // Separate checks; a dataSource other than 0 or 1 adds the package to no
                        // exclude list.
                        if (IgnoreListAddFragment.dataSource == 0) {
                            MemoryPrefs.getInstance().addToExcludeList(packageName);
                        }
                        if (IgnoreListAddFragment.dataSource == 1) {
                            BatteryPrefs.getInstance().addToExcludeList(packageName);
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
            // Set on every bind, so it always names the app in the row now shown.
            packageName = text;
        }
    }
}
