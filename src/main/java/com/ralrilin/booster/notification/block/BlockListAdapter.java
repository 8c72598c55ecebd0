/*
 * Shows blocked notifications in a RecyclerView as a flat list of date headers, each followed by
 * that day's notifications newest first, plus an optional footer row. The input is sorted into
 * seven day buckets (today, yesterday, then two to six days ago) held in groups. items is rebuilt
 * from groups after each change and skips empty buckets, so the two lists must be kept in step.
 * dismissItem opens a notification and then drops every entry of its package from that day, and
 * unblockAppAt removes one entry. Each change reports to an EmptyStateListener whether any
 * notification row is left, and date headers are also supplied through HeaderViewProvider.
 */
package com.ralrilin.booster.notification.block;

import android.app.PendingIntent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BlockedNotificationManager;
import com.ralrilin.booster.alarm.BlockedNotificationManager.NotificationInfo;
import com.ralrilin.booster.common.recyclerview.header.HeaderViewProvider;
import com.ralrilin.booster.notification.DateTimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BlockListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements HeaderViewProvider {
    private static final int ITEM_VIEW_TYPE_APP = 0;
    private static final int ITEM_VIEW_TYPE_GROUP = 1;
    private static final int ITEM_VIEW_TYPE_FOOTER = 2;

    /**
     * Raw mixed list in display order: AppGroup entries for headers and NotificationInfo entries
     * for rows. Adapter position i maps to items.get(i), except the footer, which sits at
     * items.size().
     */
    private List items;
    /**
     * Always seven buckets indexed by days ago, empty ones included; items is derived from this
     * list.
     */
    private List<AppGroup> groups;
    /**
     * Even when true, the footer is only counted while items is non-empty.
     */
    private boolean showFooter;

    private EmptyStateListener listener;

    /**
     * The listener must be non-null, because the constructor already reports the initial empty
     * state to it.
     */
    public BlockListAdapter(List<NotificationInfo> items, EmptyStateListener emptyStateListener, boolean showFooter) {
        this.groups = groupByDay(items);
        this.items = buildDisplayList(groups);
        this.listener = emptyStateListener;
        this.showFooter = showFooter;
        notifyEmptyState();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case ITEM_VIEW_TYPE_APP:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_notification_block_app, parent, false);
                viewHolder = new AppViewHolder(view);
                break;
            case ITEM_VIEW_TYPE_GROUP:
                View groupView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_notification_block_group, parent, false);
                viewHolder = new DateHeaderViewHolder(groupView);
                break;
            case ITEM_VIEW_TYPE_FOOTER:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.expandable_footview, parent, false);
                viewHolder = new FooterViewHolder(v);
                break;
            default:
                // Not reached in practice, since getItemViewType only yields the three handled
                // types.
                viewHolder = null;
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        switch (holder.getItemViewType()) {
            case ITEM_VIEW_TYPE_GROUP:
                AppGroup group = (AppGroup) items.get(position);
                DateHeaderViewHolder groupVH = (DateHeaderViewHolder) holder;
                groupVH.getDateText().setText(group.getTitle());
                break;
            case ITEM_VIEW_TYPE_APP:
                NotificationInfo info = (NotificationInfo) items.get(position);
                AppViewHolder appViewHolder = (AppViewHolder) holder;
                appViewHolder.itemView.setBackgroundResource(R.drawable.setting_item_bg);
                appViewHolder.getIconView().setImageDrawable(info.getAppIcon());
                appViewHolder.getNameText().setText(info.getTitle());
                appViewHolder.getDescriptionText().setText(info.getText());
                appViewHolder.getTimeText().setText(DateTimeUtils.formatTime(info.getPostTime()));
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        int count = items.size();
        // With showFooter and 5 items the count is 6 and position 5 is the footer; with no items
        // the footer is dropped and the count is 0.
        return (showFooter && count != 0) ? count + 1 : count;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer test must come first, because the footer position equals items.size() and
        // items.get would fail there.
        return isFooterAt(position) ? ITEM_VIEW_TYPE_FOOTER :
                (items.get(position) instanceof AppGroup ? ITEM_VIEW_TYPE_GROUP : ITEM_VIEW_TYPE_APP);
    }

    // A date header uses its own position; apps and the footer share the position of the header above them.
    @Override
    public long getItemId(int position) {
        // position == items.size() is the footer slot, tested first so items.get is never called
        // past the end.
        if (position != items.size() && items.get(position) instanceof AppGroup) {
            return position;
        }
        // For items [G0, a, b, G3, c], positions 1 and 2 get id 0 and position 4 gets id 3.
        return findPreviousGroupIndex(position);
    }

    @Override
    public RecyclerView.ViewHolder createGroupViewHolder(ViewGroup parent) {
        // The HeaderViewProvider hooks reuse the same layout and binding as the in-list date
        // headers.
        return inflateGroupHeader(parent);
    }

    @Override
    public void bindGroupViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGroupHeader((DateHeaderViewHolder) holder, position);
    }

    public void bindGroupHeader(DateHeaderViewHolder holder, int position) {
        // A position holding a notification leaves the holder's text as it was.
        if (items.get(position) instanceof AppGroup) {
            AppGroup group = (AppGroup) items.get(position);
            holder.getDateText().setText(group.getTitle());
        }
    }

    public DateHeaderViewHolder inflateGroupHeader(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification_block_group, parent, false);
        return new DateHeaderViewHolder(view);
    }

    public void setData(List<NotificationInfo> data) {
        // Replaces both groups and items; nothing from the previous data is kept.
        this.groups = groupByDay(data);
        this.items = buildDisplayList(groups);
        notifyDataSetChanged();
        notifyEmptyState();
    }

    public void dismissItem(final int position) {
        // Headers, the footer and out-of-range positions are ignored.
        if (!isDismissable(position)) {
            return;
        }
        final NotificationInfo info = (NotificationInfo) items.get(position);
        // A null or cancelled content intent falls back to launching the notification's app by
        // package name.
        PendingIntent contentIntent = info.getContentIntent();
        if (contentIntent != null) {
            try {
                contentIntent.send();
            } catch (PendingIntent.CanceledException e) {
                NotificationUtils.launchApp(info.getPackageName());
            }
        } else {
            NotificationUtils.launchApp(info.getPackageName());
        }
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. After the delay, the task removes the captured info's package from the group
        // that still holds that info, and removes nothing if no group does.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                removeSamePackageApps(info);
                notifyEmptyState();
            }
        }, 1000);
    }

    public boolean isDismissable(int position) {
        return !isFooterAt(position) && isValidPosition(position) && getItemViewType(position) == ITEM_VIEW_TYPE_APP;
    }

    /**
     * Positions are widened by one row on each side unless already at 0 or at getItemCount(). For
     * example, 3 and 8 with 10 rows give 2 and 9, so 7 children are animated.
     */
    public void animateItemsOut(RecyclerView list, int firstPosition, int lastPosition) {
        int startPos = firstPosition == 0 ? firstPosition : firstPosition - 1;
        int endPos = lastPosition == getItemCount() ? lastPosition : lastPosition + 1;
        int visibleItemCount = endPos - startPos;
        for (int i = 0; i < visibleItemCount; i++) {
            // Children are taken by index among the RecyclerView's attached views, not by adapter
            // position, and missing ones are skipped.
            View child = list.getChildAt(i);
            if (child == null) {
                continue;
            }
            Animation slideLeft = AnimationUtils.loadAnimation(MBApplication.getApplication(), R.anim.slide_out_left);
            slideLeft.setDuration(300);
            // fillAfter keeps each view at its slid-out place until the data is cleared and the
            // list rebinds.
            slideLeft.setFillAfter(true);
            // Offsets run backwards: with 7 children, child 6 starts at once and child 0 after 600
            // ms, so child 0 finishes last.
            slideLeft.setStartOffset(100 * (visibleItemCount - 1 - i));
            // The clearing below is registered on child 0 alone, the last to finish; when
            // getChildAt(0) is null, nothing clears the lists.
            if (i == 0) {
                slideLeft.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Clears only the adapter's own lists. Unlike the remove methods,
                                // it does not touch BlockedNotificationManager.
                                items.clear();
                                groups.clear();
                                notifyDataSetChanged();
                                notifyEmptyState();
                            }
                        }, 200);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
            }
            child.startAnimation(slideLeft);
        }
    }

    /**
     * Removes only this one entry, both from its group and from BlockedNotificationManager, and
     * header positions do nothing. position must be below items.size(), because items.get runs
     * before any check.
     */
    public void unblockAppAt(int position) {
        Object item = items.get(position);
        if (item instanceof NotificationInfo) {
            removeApp((NotificationInfo) item);
            notifyEmptyState();
        }
    }

    public String getPackageNameAt(int position) {
        // Only notification rows have a package: a date header, the footer or a position outside
        // the list gives null.
        if (isDismissable(position)) {
            return ((NotificationInfo) items.get(position)).getPackageName();
        }
        return null;
    }

    /**
     * Scans upward for the nearest header and returns 0 when none is found above.
     */
    private long findPreviousGroupIndex(int position) {
        for (int i = position - 1; i >= 0; i--) {
            if (items.get(i) instanceof AppGroup) {
                return i;
            }
        }
        return 0;
    }

    private void removeApp(NotificationInfo info) {
        for (AppGroup group : groups) {
            List<NotificationInfo> apps = group.getApps();
            // Matching uses NotificationInfo.equals, and only the first group holding the entry is
            // changed.
            if (apps.contains(info)) {
                apps.remove(info);
                BlockedNotificationManager.getInstance().removeNotification(info);
                break;
            }
        }
        // Rebuilding drops the header of any group that became empty.
        refreshItems();
    }

    private void removeSamePackageApps(NotificationInfo info) {
        for (AppGroup group : groups) {
            List<NotificationInfo> apps = group.getApps();
            if (apps.contains(info)) {
                removeSamePackageFrom(apps, info);
                break;
            }
        }
        refreshItems();
    }

    private void removeSamePackageFrom(List<NotificationInfo> apps, NotificationInfo target) {
        // Matches are collected first and removed afterwards, because removing inside the for-each
        // loop would throw ConcurrentModificationException.
        List<NotificationInfo> removeList = new ArrayList<>();
        for (NotificationInfo anInfo : apps) {
            // Package names compare exactly, case included. Every match in this day's group is
            // removed, while entries of the same package on other days stay.
            if (anInfo.getPackageName().equals(target.getPackageName())) {
                removeList.add(anInfo);
            }
        }
        apps.removeAll(removeList);
        BlockedNotificationManager.getInstance().removeNotifications(removeList);
    }

    private boolean isFooterAt(int position) {
        // Goes through getItemCount, so with no items there is no footer position at all.
        return showFooter && isLastPosition(position);
    }

    private boolean isLastPosition(int position) {
        return this.getItemCount() - 1 == position;
    }

    private void refreshItems() {
        items = buildDisplayList(groups);
        notifyDataSetChanged();
    }

    private boolean isValidPosition(int position) {
        return position >= 0 && position < items.size();
    }

    /**
     * Produces [header, its rows..., next header, ...] in bucket order, so today comes first, and
     * empty buckets get no header.
     */
    private List buildDisplayList(List<AppGroup> groups) {
        List displayList = new ArrayList();
        for (AppGroup group : groups) {
            if (!group.isEmpty()) {
                displayList.add(group);
                // Side effect: each group's own list is sorted in place, newest postTime first.
                // Long.compare avoids the overflow a subtraction of times could hit.
                Collections.sort(group.getApps(), new Comparator<NotificationInfo>() {
                    @Override
                    public int compare(NotificationInfo o1, NotificationInfo o2) {
                        return Long.compare(o2.getPostTime(), o1.getPostTime());
                    }
                });
                displayList.addAll(group.getApps());
            }
        }
        return displayList;
    }

    private List<AppGroup> groupByDay(List<NotificationInfo> data) {
        // Days ago 0 to 6 map to list indexes 0 to 6, so a notification with daysSince 3 goes to
        // index 3, titled by formatDaysAgo(3).
        final int maxDaysAgo = 7;
        List<AppGroup> groupedList = new ArrayList<>();
        for (int i = 0; i < maxDaysAgo; i++) {
            AppGroup group = new AppGroup();
            groupedList.add(group);
            if (i == 0) {
                group.setTitle(MBApplication.getApplication().getString(R.string.notification_block_today_text));
            } else if (i == 1) {
                group.setTitle(MBApplication.getApplication().getString(R.string.notification_block_yesterday_text));
            } else {
                group.setTitle(DateTimeUtils.formatDaysAgo(i));
            }
        }
        for (NotificationInfo info : data) {
            long daysAgo = DateTimeUtils.daysSince(info.getPostTime());
            // Negative values and anything 7 or more days old are dropped and never shown.
            if (daysAgo >= 0 && daysAgo < maxDaysAgo) {
                groupedList.get((int) daysAgo).addApp(info);
            }
        }
        return groupedList;
    }

    private void notifyEmptyState() {
        listener.onEmptyStateChanged(isEmptyState());
    }

    /**
     * True when no notification row is left, even if headers remain; an empty items list is the
     * quick case.
     */
    private boolean isEmptyState() {
        if (items.isEmpty()) {
            return true;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof NotificationInfo) {
                return false;
            }
        }
        return true;
    }

    /**
     * Package-visible rather than private because the public bindGroupHeader and
     * inflateGroupHeader use it in their signatures.
     */
    static class DateHeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView dateText;

        public DateHeaderViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.notification_block_date);
        }

        public TextView getDateText() {
            return dateText;
        }
    }

    /**
     * Holds a day's title and a live, mutable list of its notifications. getApps hands out that
     * list itself, which the adapter sorts and prunes in place.
     */
    private static class AppGroup {
        private String title;
        private List<NotificationInfo> apps;

        public AppGroup() {
            this.apps = new ArrayList();
        }

        public List<NotificationInfo> getApps() {
            return apps;
        }

        public boolean isEmpty() {
            return apps.isEmpty();
        }

        public void addApp(NotificationInfo info) {
            this.apps.add(info);
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return apps.toString();
        }
    }

    /**
     * Footer row with no bound data.
     */
    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View view) {
            super(view);
        }
    }

    private static class AppViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView nameText;
        private final TextView descriptionText;
        private final TextView timeText;

        public AppViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.app_icon_image);
            this.nameText = (TextView) itemView.findViewById(R.id.app_name_text);
            this.descriptionText = (TextView) itemView.findViewById(R.id.app_description_text);
            this.timeText = (TextView) itemView.findViewById(R.id.notification_posted_time);
        }

        public TextView getTimeText() {
            return timeText;
        }

        public ImageView getIconView() {
            return icon;
        }

        public TextView getNameText() {
            return nameText;
        }

        public TextView getDescriptionText() {
            return descriptionText;
        }
    }

    /**
     * Receives true when no notification row is left. It is called after construction, setData,
     * each removal and the clear at the end of animateItemsOut.
     */
    public interface EmptyStateListener {
        void onEmptyStateChanged(boolean isEmpty);
    }
}
