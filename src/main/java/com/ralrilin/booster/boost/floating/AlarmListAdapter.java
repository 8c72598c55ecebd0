/*
 * RecyclerView adapter that shows one horizontal item per BoostItemData, binding each item's icon
 * (or a fallback drawable when it has none) into an AlarmViewHolder. The list is swapped wholesale
 * through setItems, which triggers a full refresh, and stable IDs come from each item's hashCode
 * so the RecyclerView can match rows across those refreshes.
 */
package com.ralrilin.booster.boost.floating;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;

import java.util.ArrayList;
import java.util.List;

public class AlarmListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<BoostItemData> items = new ArrayList<>();

    int defaultItemType = 0;

    public AlarmListAdapter() {
        // Stable IDs make RecyclerView rely on getItemId to track rows, so that method must return
        // the same value for the same item across setItems calls.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

            // Every position uses this one layout, matching the single view type returned by
            // getItemViewType.
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarm_list_item_horizontal, parent, false);
            AlarmViewHolder viewHolder = new AlarmViewHolder(itemView);
            return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder hd, int position) {
        if (hd instanceof AlarmViewHolder) {
            BoostItemData itemData = items.get(position);
            // A null entry skips binding, so a recycled holder keeps the icon it showed for its
            // previous item.
            if (itemData != null) {
                ((AlarmViewHolder) hd).setIcon(itemData.getIcon() == null ? MBApplication.getInstance().getResources().getDrawable(R.mipmap.junk_icon)
                        : itemData.getIcon());
                ((AlarmViewHolder) hd).setLabel(itemData.getPackageName());
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        BoostItemData itemData = items.get(position);
        // Items that are equal by hashCode get the same ID; a null entry maps to 0.
        return itemData != null ? itemData.hashCode() : 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<BoostItemData> items) {
        // The caller's list is kept by reference rather than copied, and notifyDataSetChanged
        // redraws every row.
        this.items = items;
        notifyDataSetChanged();
    }


    public static class AlarmViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView iconView;

        private String label;

        public AlarmViewHolder(View itemView) {
            super(itemView);
            // The icon view must exist in the inflated layout under this id; the whole item view
            // is the click target.
            iconView = (ImageView) itemView.findViewById(R.id.app_icon);
            itemView.setOnClickListener(this);
        }

        public void setIcon(Drawable drawable) {
            iconView.setImageDrawable(drawable);
        }

        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        public void onClick(View view) {
        }
    }
}
