/*
 * Shows the large-junk results from the JunkScanner singleton as one expandable, pre-checked group
 * under a header with the total size and the storage usage percent, and starts cleaning through a
 * junk float window. setupHeader binds the header views and then calls updateBoostButtonState to
 * fill them. bindAdapter builds the list, and its check listeners call updateBoostButtonState
 * again. onBoostClick needs the accessibility service. When the service is off, it shows one
 * permission dialog at a time, and every close path clears the accessibilityDialog field so a new
 * dialog can be shown later.
 */
package com.ralrilin.booster.boost.junk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.JunkScanner;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.boost.common.appinfo.BoostGroupData;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.boost.common.viewholder.BoostGroupViewHolder;
import com.ralrilin.booster.boost.common.viewholder.BoostItemViewHolder;
import com.ralrilin.booster.common.expandablelist.adapter.ExpandableAdapter;
import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;
import com.ralrilin.booster.common.format.FormattedSize;
import com.ralrilin.booster.permission.PermissionManager;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.SystemUtils;
import com.ralrilin.booster.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class StubbornJunkFragment extends JunkFragment {
    /**
     * The permission dialog on screen, or null. The close button, the enable button, the cancel
     * listener and the dismiss listener all reset it to null.
     */
    private Dialog accessibilityDialog;

    @Override
    public void setupHeader(final View view) {
        // initial views
        setTitleRes(R.string.txt_stubborn_junk_title);

        // The watermark starts INVISIBLE rather than GONE, so it still takes its space in the
        // header layout.
        watermarkView = (ImageView) rootView.findViewById(R.id.img_watermark);
        watermarkView.setImageDrawable(getContext().getResources().getDrawable(R.mipmap.watermark_stubborn_junk));
        watermarkView.setVisibility(View.INVISIBLE);
        // These header views are fields shared with updateBoostButtonState, so they must be bound
        // before that method is called at the end of setupHeader.
        memorySizeValueView = (TextView) rootView.findViewById(R.id.txt_data_size_value);
        memorySizeUnitView = (TextView) rootView.findViewById(R.id.txt_data_size_unit);
        memorySizeUnitTipView = (TextView) rootView.findViewById(R.id.txt_data_size_unit_tip);
        usedTipView = (TextView) rootView.findViewById(R.id.txt_data_used_tip);

        ((TextView) boostButton).setText(R.string.btn_stubborn_junk_clean);

        // Fills the header at once with the current scan totals and usage percent.
        updateBoostButtonState();
        Analytics.logEvent("StubbornJunkDetail_Viewed");
    }

    @Override
    public void updateBoostButtonState() {
        // The parent's logic runs first. The header text below then comes from JunkScanner's
        // large-junk size, not from the list's checked items.
        super.updateBoostButtonState();

        int usedValue = SystemUtils.getStorageUsagePercent();
        long totalValue = JunkScanner.getInstance().getLargeJunkSize();

        // FormattedSize splits the byte count into a display value and a unit, which go into two
        // separate views.
        FormattedSize size = new FormattedSize(totalValue);

        // The storage usage percent is inserted into the tip's format string.
        usedTipView.setText(String.format(getText(R.string.txt_junk_used_tip).toString(), usedValue));
        memorySizeValueView.setText(size.value);
        memorySizeUnitView.setText(size.unit);
        memorySizeUnitTipView.setText(getContext().getString(R.string.txt_stubborn_junk_found));

        // The returned views are stored back into the fields, so later updates use whatever
        // ensureTrailingNewline returns.
        memorySizeValueView = ViewUtils.ensureTrailingNewline(memorySizeValueView);
        memorySizeUnitView = ViewUtils.ensureTrailingNewline(memorySizeUnitView);
        memorySizeUnitTipView = ViewUtils.ensureTrailingNewline(memorySizeUnitTipView);
    }

    @Override
    public void bindAdapter() {
        Logger.debug("initListAdapter");

        // The group list is new on every call, but the layout-id and holder-class lists are
        // appended to. One group type is always added, and one child type only when there are
        // results.
        groupDataList = new ArrayList<>();

        groupLayoutIds.add(Integer.valueOf(R.layout.expandable_group));
        groupViewHolderClasses.add(BoostGroupViewHolder.class);

        List<BoostItemData> residualJunkItemDataList = JunkScanner.getInstance().getLargeJunkApps();
        // With no large-junk apps, no child type and no group are added, so the adapter gets an
        // empty data source and shows no rows.
        if (residualJunkItemDataList.size() > 0) {
            childViewHolderClasses.add(BoostItemViewHolder.class);
            childLayoutIds.add(Integer.valueOf(R.layout.expandable_child));

            BoostGroupData groupData = new BoostGroupData(MBApplication.getInstance().getResources().getString(R.string.txt_stubborn_junk_group), true);
            groupData.setIconRes(R.mipmap.small_trash_can);

            // Every item starts checked and is linked both ways with the group: the item records
            // its group, and the group lists the item as a child.
            for (BoostItemData itemData : residualJunkItemDataList) {
                itemData.setIsChecked(true);
                itemData.setGroupData(groupData);
                groupData.addChild(itemData);
            }

            groupDataList.add(groupData);
        }

        adapter = new ExpandableAdapter(expandableListView, groupLayoutIds, groupViewHolderClasses, childLayoutIds, childViewHolderClasses);
        adapter.setDataSource(groupDataList);
        expandableListView.setAdapter(adapter);
        // Groups are expanded only after setAdapter, and only those whose data reports isExpanded.
        for (int i = 0; i < adapter.getGroupCount(); ++i) {
            if(groupDataList.get(i).isExpanded())
                expandableListView.expandGroup(i);
        }
        adapter.setOnViewHolderClickedListener(new BaseViewHolder.OnViewHolderClickedListener() {
            @Override
            public void onGroupClicked(View view, int groupPosition, BaseGroupData groupData) {
                // Toggles the group open or closed. notifyDataSetChanged then rebinds the holders
                // so they show the new state.
                if(groupData.isExpanded())
                    expandableListView.collapseGroup(groupPosition);
                else
                    expandableListView.expandGroup(groupPosition);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onGroupChecked(View view, int groupPosition, boolean isChecked, BaseGroupData groupData) {
                // A group check change stores the new state, redraws the list and refreshes the
                // header.
                groupData.setIsChecked(isChecked);
                adapter.notifyDataSetChanged();
                updateBoostButtonState();
            }

            @Override
            public void onChildClicked(View view, int groupPosition, int childPosition, BaseItemData itemData) {}

            @Override
            public void onChildChecked(View view, int groupPosition, int childPosition, BaseItemData itemData) {
                // The holder does not pass a new state, so the item flips its own checked flag
                // here.
                itemData.switchCheckedState();
                adapter.notifyDataSetChanged();
                updateBoostButtonState();
            }

        });
        setBackColor(ThemeColors.getBackgroundColor(themeMode));
    }

    @Override
    public void onBoostClick(View view) {
        // Both analytics calls run before the guards, so they are recorded even when the method
        // then returns early.
        Analytics.logEvent("StubbornJunkDetail_Clean_Clicked");
        Analytics.endEvent("StubbornJunk_Clean_Clicked");
        // Does nothing when the fragment has no context or the device is below API 18
        // (JELLY_BEAN_MR2).
        if (getContext() == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        // With accessibility already on, the junk float window opens directly. Otherwise a dialog
        // is built only when none is showing, so repeated taps do not stack dialogs.
        if (PermissionManager.isAccessibilityEnabled()) {
            FloatWindowManager.getInstance().showJunkFloat();
        } else if (accessibilityDialog == null || !accessibilityDialog.isShowing()) {
            accessibilityDialog = new Dialog(getContext(), R.style.dialog);
            accessibilityDialog.setContentView(R.layout.accessibility_permission_alert_stubbornjunk);
            View closeImageView = accessibilityDialog.findViewById(R.id.close_image_view);
            View enableTextView = accessibilityDialog.findViewById(R.id.enable_text_view);
            closeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fast double taps are ignored. dismiss also triggers the dismiss listener,
                    // which clears the field a second time.
                    if (!ClickUtils.isFastDoubleClick()) {
                        if (accessibilityDialog != null) {
                            accessibilityDialog.dismiss();
                            accessibilityDialog = null;
                        }
                    }
                }
            });
            enableTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ClickUtils.isFastDoubleClick()) {
                        // Passes a callback that opens the junk float window; when it runs is up
                        // to PermissionManager. The dialog is dismissed right after the request
                        // starts.
                        PermissionManager.getInstance().requestAccessibilityPermission(new Runnable() {
                            @Override
                            public void run() {
                                FloatWindowManager.getInstance().showJunkFloat();
                            }
                        });
                        if (accessibilityDialog != null) {
                            accessibilityDialog.dismiss();
                            accessibilityDialog = null;
                        }
                        Analytics.logEvent("Authorization_Button_Clicked");
                    }
                }
            });
            // Cancelling with back or an outside tap also clears the field, so the next clean tap
            // builds a fresh dialog.
            accessibilityDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    accessibilityDialog = null;
                }
            });
            accessibilityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    accessibilityDialog = null;
                }
            });
            accessibilityDialog.show();
            Analytics.logEvent("Authorization_Alert_Viewed");
        }
    }

    @Override
    public List<BoostItemData> getGroupData() {
        // Copies the scanner's list into a new list, so callers can add to or remove from it
        // without changing the scanner's list. The items themselves are shared.
        List<BoostItemData> resultList = new ArrayList<>();
        resultList.addAll(JunkScanner.getInstance().getLargeJunkApps());
        return resultList;
    }

    @Override
    public void goBack() {
        navigateTo((Class) null);
    }

    @Override
    public boolean isBackEnabled() {
        // Always calls goBack and then returns true.
        goBack();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still held when the fragment is destroyed. The dismiss listener then
        // sets the field to null.
        if (accessibilityDialog != null) {
            accessibilityDialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
