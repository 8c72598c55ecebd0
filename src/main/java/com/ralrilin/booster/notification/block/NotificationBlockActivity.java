/*
 * Shows the notifications the blocker has held back and lets the user act on them. onCreate builds
 * the views and a recycler list backed by the blocked-notification manager's list, and onResume
 * reloads that list and clears the new-block flag each time the screen comes back. Swiping an
 * entry unblocks its app, tapping dismisses the entry, and the delete button clears the whole list
 * with an exit animation. The adapter reports when it becomes empty so the delete button can hide,
 * and most user actions are logged to two analytics services.
 */
package com.ralrilin.booster.notification.block;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.common.BaseActivity;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BlockedNotificationManager;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.common.recyclerview.MBRecyclerView;
import com.ralrilin.booster.common.recyclerview.SwipeTouchHelper;
import com.ralrilin.booster.common.recyclerview.animation.ItemAnimationWrapper;

public class NotificationBlockActivity extends BaseActivity implements BlockListAdapter.EmptyStateListener {

    private MBRecyclerView recyclerView;
    private BlockListAdapter adapter;
    private View deleteView;

    private LinearLayoutManager layoutManager;
    private ItemAnimationWrapper itemAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_blocked);
        // Read here only for the analytics events sent when the screen was opened from the bar.
        String countText = BlockedNotificationManager.getInstance().getCountText();

        if(getIntent().getBooleanExtra("is_start_from_bar", false)) {
            Analytics.logEvent("Noti_NotiCneter_Bar_Clicked", "MessageSum", countText);
            com.ralrilin.booster.utils.Analytics.logEvent("Notify_NotiCenter", "Bar_Clicked", countText);

        }
        // Cleared here and again in onResume, so coming back to the screen also marks pending
        // blocks as seen.
        NotificationBlockPrefs.setNewBlockComing(false);

        // initViews must run first because it assigns recyclerView, which initRecyclerView
        // configures.
        initViews();
        initRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationBlockPrefs.setNewBlockComing(false);

        // Replaces the adapter data with the manager's current list, picking up notifications
        // blocked while the screen was away. The adapter already exists because onCreate runs
        // before onResume.
        adapter.setData(BlockedNotificationManager.getInstance().getNotificationList());

        String countText = BlockedNotificationManager.getInstance().getCountText();
        Analytics.logEvent("NotiDetail_Page_Viewed", "MessageSum", countText);
        com.ralrilin.booster.utils.Analytics.logEvent("Notify_Detail", "Page_Viewed", countText);

    }

    // BlockListAdapter.EmptyStateListener
    @Override
    public void onEmptyStateChanged(boolean isEmpty) {
        // The delete button has nothing to act on without entries, so it is hidden while the
        // adapter reports an empty list.
        deleteView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    private void initRecyclerView() {
        layoutManager = new LinearLayoutManager(this);
        adapter = new BlockListAdapter(BlockedNotificationManager.getInstance().getNotificationList(), this, true);
        // The same wrapper is added below as an item decoration, and the delete handler removes it
        // before running its exit animation.
        itemAnimator = new ItemAnimationWrapper(adapter, true);

        //initialize the recycler view
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(itemAnimator);
        SwipeTouchHelper swipeTouchHelper = new SwipeTouchHelper.Builder(recyclerView, new SwipeTouchHelper.SwipeListener() {
            @Override
            public boolean canSwipe(int position) {
                // Only rows the adapter marks dismissable can be swiped.
                return adapter.isDismissable(position);
            }

            @Override
            public void onSwiped(View view) {
                // Maps the swiped view back to its adapter position so the logging and the unblock
                // act on the same row.
                int index = recyclerView.getChildAdapterPosition(view);
                Analytics.logEvent("NotiDetail_Item_Slided", "PackageName", adapter.getPackageNameAt(index));
                com.ralrilin.booster.utils.Analytics.logEvent("Notify_Detail", "Item_Slided", adapter.getPackageNameAt(index));

                // A swipe unblocks the row's app, while a click only dismisses the entry.
                adapter.unblockAppAt(index);
            }
        })
                .setClickListener(new SwipeTouchHelper.ClickListener() {
                    @Override
                    public void onItemClick(int index) {
                        Analytics.logEvent("NotiDetail_Item_Clicked", "PackageName", adapter.getPackageNameAt(index));
                        com.ralrilin.booster.utils.Analytics.logEvent("Notify_Detail", "Item_Clicked", adapter.getPackageNameAt(index));

                        adapter.dismissItem(index);
                    }
                })
                .setLongClickEnabled(false)
                .setBackgrounds(R.drawable.setting_item_bg, R.drawable.setting_item_bg_selected)
                .build();
        // The helper is installed as the recycler's raw touch listener, so it handles both swipes
        // and clicks.
        recyclerView.setOnTouchListener(swipeTouchHelper);
    }

    private void initViews() {
        recyclerView = (MBRecyclerView) findViewById(R.id.notification_block_recyclerview);
        recyclerView.setEmptyView(findViewById(R.id.notification_block_empty));

        //title
        findViewById(R.id.title_setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("NotiDetail_Setting_Clicked");
                com.ralrilin.booster.utils.Analytics.logEvent("Notify_Detail", "Setting_Clicked");

                Intent intent = new Intent(NotificationBlockActivity.this, NotificationSettingActivity.class);
                intent.putExtra("SettingType", 1);
                // CLEAR_TOP with SINGLE_TOP reuses a settings activity already in the task instead
                // of stacking another.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                NotificationBlockActivity.this.overridePendingTransition(R.anim.push_left_in, 0);
            }
        });

        deleteView = findViewById(R.id.notification_btn_delete);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("NotiDetail_Remove_Clicked");
                com.ralrilin.booster.utils.Analytics.logEvent("Notify_Detail", "Remove_Clicked");

                // The manager's list is cleared first, then the adapter animates out only the rows
                // between the first and last visible positions.
                BlockedNotificationManager.getInstance().clearNotifications();
                // Removed before the exit animation runs; nothing in this class adds it back
                // afterwards.
                recyclerView.removeItemDecoration(itemAnimator);
                adapter.animateItemsOut(recyclerView, layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition());
            }
        });

        findViewById(R.id.title_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("NotiDetail_Back_Clicked");
                com.ralrilin.booster.utils.Analytics.logEvent("Notify_Detail", "Back_Clicked");

                NotificationBlockActivity.this.onBackPressed();
            }
        });
        // The cast requires the title view's background to be a GradientDrawable, whose fill is
        // recolored to the main module theme color.
        GradientDrawable gradientDrawable = (GradientDrawable) findViewById(R.id.title_view).getBackground();
        gradientDrawable.setColor(ThemeColors.getBackgroundColor(ThemeColors.ModuleType.MAIN));
    }

    @Override
    public void onBackPressed() {
        NotificationBlockActivity.this.finish();
        // Applied right after finish so this screen slides out to the right as the previous one
        // slides in.
        NotificationBlockActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }
}
