/*
 * Lists apps in a RecyclerView sorted by label ignoring case, plus an optional trailing footer
 * row. Each row has a checkbox showing whether BlockedNotificationManager has the package blocked.
 * Tapping a row flips the checkbox, logs a block or unblock event through two Analytics classes,
 * and writes the new state to BlockedNotificationManager. The Done event names are used when
 * showFooter is set. Each row's advice line comes from a separate manager query and is only set
 * when the row is bound.
 */
package com.ralrilin.booster.notification.block;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BlockedNotificationManager;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.utils.Analytics;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int ITEM_VIEW_TYPE_APP = 0;
    private static final int ITEM_VIEW_TYPE_FOOTER = 1;

    /**
     * Sorted in place on construction and in setApps, so the caller's list is reordered too.
     */
    private List<BoostItemData> apps;
    private boolean showFooter;

    public NotificationSettingAdapter(List<BoostItemData> list, boolean showFooter) {
        this.apps = list;
        this.showFooter = showFooter;
        Collections.sort(this.apps, new Comparator<BoostItemData>() {
            @Override
            public int compare(BoostItemData o1, BoostItemData o2) {
                // compareToIgnoreCase orders apple before Banana, where a plain compareTo would
                // put Banana first.
                return o1.getLabel().compareToIgnoreCase(o2.getLabel());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for an unknown view type; getItemViewType only yields the two handled.
        RecyclerView.ViewHolder viewHolder = null;
        View v;
        switch (viewType) {
            case ITEM_VIEW_TYPE_APP:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_notification_setting_app, parent, false);
                viewHolder = new AppSettingViewHolder(v);
                break;
            case ITEM_VIEW_TYPE_FOOTER:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.expandable_footview, parent, false);
                viewHolder = new FooterViewHolder(v);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Footer rows have nothing to bind, and every other position indexes apps directly.
        if (holder.getItemViewType() != ITEM_VIEW_TYPE_FOOTER) {
            final BoostItemData info = apps.get(position);
            final AppSettingViewHolder viewHolder = (AppSettingViewHolder) holder;
            viewHolder.getIconView().setImageDrawable(info.getIcon());
            viewHolder.getNameText().setText(info.getLabel());
            // Advice visibility uses isPackageBlocked, while the checkbox below uses
            // isBlockedPackage; these are two separate queries.
            if (BlockedNotificationManager.getInstance().isPackageBlocked(info.getPackageName())){
                viewHolder.getAdviceText().setVisibility(View.VISIBLE);
                viewHolder.getAdviceText().setText(MBApplication.getApplication().getString(R.string.notification_setting_app_block_advice));
                // A rule value of 0 removes CENTER_VERTICAL so the name makes room for the advice
                // line. Both branches set the rule because holders are recycled between rows of
                // either kind.
                RelativeLayout.LayoutParams nameLayoutParams = (RelativeLayout.LayoutParams) viewHolder.getNameText().getLayoutParams();
                nameLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                viewHolder.getNameText().setLayoutParams(nameLayoutParams);
            }else {
                viewHolder.getAdviceText().setVisibility(View.GONE);
                RelativeLayout.LayoutParams nameLayoutParams = (RelativeLayout.LayoutParams) viewHolder.getNameText().getLayoutParams();
                nameLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                viewHolder.getNameText().setLayoutParams(nameLayoutParams);
            }

            final boolean isBlocked = BlockedNotificationManager.getInstance().isBlockedPackage(info.getPackageName());
            viewHolder.getBlockText().setVisibility(isBlocked ? View.VISIBLE : View.GONE);
            viewHolder.getCheckBox().setChecked(isBlocked);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new state is the inverse of what the checkbox shows, so each tap toggles
                    // it; the checkbox is the only state the click reads.
                    boolean blocked = !viewHolder.getCheckBox().isChecked();
                    // showFooter picks the event names, using the Done variants when the footer is
                    // shown.
                    if (showFooter) {
                        if (blocked) {
                            com.tormerio.app.analytics.Analytics.logEvent("Noti_Setting_Done_Block_App", "PackageName", info.getPackageName());
                            Analytics.logEvent("Notify_Setting_Done", "Block_App", info.getPackageName());
                        } else {
                            com.tormerio.app.analytics.Analytics.logEvent("Noti_Setting_Done_UnBlock_App", "PackageName", info.getPackageName());
                            Analytics.logEvent("Notify_Setting_Done", "UnBlock_App", info.getPackageName());
                        }
                    } else {
                        if (blocked) {
                            com.tormerio.app.analytics.Analytics.logEvent("Noti_Setting_Block_App", "PackageName", info.getPackageName());
                            Analytics.logEvent("Notify_Setting", "Block_App", info.getPackageName());
                        } else {
                            com.tormerio.app.analytics.Analytics.logEvent("Noti_Setting_UnBlock_App", "PackageName", info.getPackageName());
                            Analytics.logEvent("Notify_Setting", "UnBlock_App", info.getPackageName());
                        }
                    }
                    // Only the block label and checkbox change here; the advice line keeps its
                    // look until the row is bound again.
                    viewHolder.getBlockText().setVisibility(blocked ? View.VISIBLE : View.GONE);
                    viewHolder.getCheckBox().setChecked(blocked);
                    BlockedNotificationManager.getInstance().setPackageBlocked(info.getPackageName(), blocked);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Unlike the blocked-notification list, the footer is counted even when apps is empty, so
        // position 0 is then the footer.
        return showFooter ? apps.size() + 1 : apps.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isFooterAt(position) ? ITEM_VIEW_TYPE_FOOTER : ITEM_VIEW_TYPE_APP;
    }

    public void setApps(List<BoostItemData> apps) {
        // Replaces the list reference and sorts the new list in place before redrawing.
        this.apps = apps;
        Collections.sort(this.apps, new Comparator<BoostItemData>() {
            @Override
            public int compare(BoostItemData o1, BoostItemData o2) {
                return o1.getLabel().compareToIgnoreCase(o2.getLabel());
            }
        });
        notifyDataSetChanged();
    }

    private boolean isFooterAt(int position) {
        // Goes through getItemCount, so when shown the footer is always the last position.
        return showFooter && isLastPosition(position);
    }

    private boolean isLastPosition(int position) {
        return this.getItemCount() - 1 == position;
    }

    private static class AppSettingViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView nameText;
        private final TextView adviceText;
        private final TextView blockText;
        private final CheckBox checkBox;

        public AppSettingViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.app_icon_image);
            this.nameText = (TextView) itemView.findViewById(R.id.app_name_text);
            this.adviceText = (TextView) itemView.findViewById(R.id.app_advice_text);
            this.blockText = (TextView) itemView.findViewById(R.id.app_block_text);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.app_block_checkbox);
        }

        public TextView getBlockText() {
            return blockText;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public ImageView getIconView() {
            return icon;
        }

        public TextView getNameText() {
            return nameText;
        }

        public TextView getAdviceText(){
            return adviceText;
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }
}
