/*
 * Renders a list of SettingItem objects in a RecyclerView using two layouts: view type 0 for group
 * header rows and 1 for ordinary rows, chosen from isGroup. One view holder type serves both
 * layouts and rebuilds every part of the row from the item on each bind, including its listeners,
 * so a recycled view carries no earlier row's callbacks. The list passed to setItems is kept by
 * reference; the owner mutates it and calls notifyDataSetChanged to redraw. Item ids come from
 * each item's hashCode.
 */
package com.ralrilin.booster.settings;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilin.booster.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {



    public static class SettingViewHolder extends RecyclerView.ViewHolder {

        private View itemView;
        private TextView titleView;
        private TextView tipView;
        private TextView badgeView;
        private ImageView arrowView;
        private CheckBox checkBox;

        public SettingViewHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.txt_title);
            tipView = (TextView) itemView.findViewById(R.id.txt_tip);
            badgeView = (TextView) itemView.findViewById(R.id.txt_badge);
            arrowView = (ImageView) itemView.findViewById(R.id.img_more_indicator);
            checkBox = (CheckBox) itemView.findViewById(R.id.ckb_is_selected);

            // Every part starts hidden and is shown only by a setter that has content for it. If a
            // view is missing from the inflated layout, findViewById returns null and the first
            // call on it throws. The catch stops there, so views after it keep their inflated
            // visibility, and the null check in each setter covers the missing one.
            try {
                titleView.setVisibility(View.GONE);
                tipView.setVisibility(View.GONE);
                arrowView.setVisibility(View.GONE);
                checkBox.setVisibility(View.GONE);
                badgeView.setVisibility(View.GONE);

            }catch (Exception e)
            {

            }
        }

        public void bind (SettingItem item)
        {
            setTitle(item.getTitle());
            setTip(item.getTip());
            setBadge(item.getBadge());
            // The previous bind's listener is cleared before the checkbox state is set, so that
            // change reaches no item callback; the new listener is attached afterwards.
            setCheckChangeListener(null);
            setCheckbox(item.isCheckboxVisible(),item.isChecked());
            setArrowVisible(item.isArrowVisible());
            setItemClickListener(item.getClickListener());
            setCheckChangeListener(item.getCheckedChangeListener());
            setItemEnabled(item.isEnabled());

        }

        public void setTitle (String title)
        {
            if (titleView != null) {
                if (TextUtils.isEmpty(title))
                {
                    titleView.setVisibility(View.GONE);
                }else {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(title);
                }
            }
        }

        public void setTip (String tip)
        {
            if (tipView != null) {
                // TextUtils.isEmpty treats null and an empty string alike, so group rows, whose
                // tip is null, hide the tip view entirely.
                if (TextUtils.isEmpty(tip))
                {
                    tipView.setVisibility(View.GONE);
                }else {
                    tipView.setVisibility(View.VISIBLE);
                    tipView.setText(tip);
                }
            }
        }

        public void setBadge (String badge)
        {
            if (badgeView != null) {
                // Unlike title and tip, the badge view is made visible whatever its content, so an
                // empty badge still takes its place in the row.
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText(String.valueOf(badge));
            }
        }

        public void setCheckbox (boolean visible, boolean checked)
        {
            if (checkBox != null) {
                if (visible) {
                    checkBox.setVisibility(View.VISIBLE);
                    // The check state is applied only when the checkbox is visible; a hidden
                    // checkbox keeps whatever state its previous bind left.
                    checkBox.setChecked(checked);
                } else {
                    checkBox.setVisibility(View.GONE);
                }
            }
        }

        public void setArrowVisible (boolean visible)
        {
            if (arrowView != null) {
                if (visible) {
                    arrowView.setVisibility(View.VISIBLE);

                } else {
                    arrowView.setVisibility(View.GONE);
                }
            }
        }

        public void setItemClickListener (final View.OnClickListener listener)
        {
            if (itemView != null) {
                // A new wrapper is set on each bind even when the listener is null, which makes
                // the row clickable; the null check inside means a tap on such a row does nothing.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClick(v);
                        }
                    }
                });
            }
        }

        public void setCheckChangeListener (final CompoundButton.OnCheckedChangeListener listener)
        {
            if (checkBox != null) {
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (listener != null) {
                            listener.onCheckedChanged(buttonView, isChecked);
                        }
                    }
                });
            }
        }

        public void setItemEnabled (boolean enabled)
        {
            // This runs only when the layout has a checkbox, so rows without one are never dimmed.
            // A disabled row drops to 40% opacity and loses the listener that bind just attached.
            // It is then forced unchecked with no callback, whatever the item's stored state.
            if (checkBox != null) {
                checkBox.setEnabled(enabled);
                itemView.setEnabled(enabled);
                if (!enabled) {
                    itemView.setAlpha(0.4f);
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(false);
                } else {
                    itemView.setAlpha(1.0f);
                }
            }
        }
    }

    private List<SettingItem> items = new ArrayList<>();

    public SettingsAdapter() {
        // Stable ids let RecyclerView match rows across notifyDataSetChanged, which the fragment
        // calls after every change.
        setHasStableIds(true);
    }

    public void setItems (List<SettingItem> settingItemList)
    {
        items = settingItemList;
        notifyDataSetChanged();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // getItemViewType returns 0 for group items, which inflates the header layout; any other
        // type inflates the normal row.
        return viewType == 0 ?
                new SettingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_setting_group, parent, false)) :
                new SettingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_setting_item, parent, false));
    }




    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SettingViewHolder) {
            SettingItem item = items.get(position);
            ((SettingViewHolder) holder).bind(item);
        }
    }
    @Override
    public int getItemViewType(int position) {
        return (items.get(position)).isGroup() ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        SettingItem item = items.get(position);
        // SettingItem does not override hashCode, so the id follows object identity. The same
        // instance keeps its id as its fields change and as it moves within the list.
        return item != null ? item.hashCode() : 0;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
