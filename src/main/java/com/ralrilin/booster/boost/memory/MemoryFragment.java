/*
 * Shows the memory boost screen: it loads or reuses the scanner's app list, shows it as one
 * expandable group, animates the header figure up to the total size of the checked apps, and opens
 * MemoryDoneFragment on boost or when nothing was found. setupHeader must run before setupViews,
 * because setupViews and every later handler use the views it finds. setupViews starts a scan or
 * reuses the last one. Either path ends in showBoostOrDone, which calls revealContent (binding the
 * adapter and starting both animations) or navigates away at once. Every checkbox change goes
 * through updateBoostButtonState, which rewrites the header figure from the scanner's checked
 * total, while onHeaderOffsetChanged shrinks the header as the list scrolls.
 */
package com.ralrilin.booster.boost.memory;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.DetailFragment;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.appinfo.BoostGroupData;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.boost.common.viewholder.BoostGroupViewHolder;
import com.ralrilin.booster.boost.common.viewholder.BoostItemViewHolder;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;
import com.ralrilin.booster.common.format.FormattedSize;
import com.ralrilin.booster.common.expandablelist.adapter.ExpandableAdapter;
import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class MemoryFragment extends DetailFragment {
    /**
     * Length in milliseconds of both the size count-up and the background colour animation started
     * in revealContent.
     */
    private static final int ANIMATION_DURATION = 800;

    /**
     * Full height of the used-memory tip, captured in setupViews; onHeaderOffsetChanged scales the
     * tip down from it and restores it when the header returns to the top.
     */
    private int usedTipHeight = 0;

    private ImageView watermarkView;
    private TextView dataSizeValueView;
    private TextView dataSizeUnitView;
    private TextView dataSizeUnitTipView;

    private TextView dataUsedTipView;

    /**
     * Start value for the memorySize animation in revealContent.
     */
    private float memorySizeValue = 0;
    private ValueAnimator memoryAnimator;
    private ValueAnimator backColorAnimator;

    /**
     * Scanner that holds the scanned items and their checked state; the list, the header figure,
     * the used-percent tip and getGroupData all read from it.
     */
    private MemoryScanner memoryModel = MemoryScanner.getInstance();

    /**
     * Kept so onDestroy can unregister it; it stays null when setupExpandableList reuses an
     * unexpired scan.
     */
    private ScanCallbacks.ScanListener memoryListener;

    public MemoryFragment() {
        // Passes the layout, the title and the MEMORY theme type to DetailFragment.
        super(R.layout.fragment_detail_memory, R.string.txt_title_memory_boost, ThemeColors.ModuleType.MEMORY);
    }

    @Override
    public void setupHeader(View header) {
        Logger.debug("onCreateView");

        setProgressVisible(true);
        com.tormerio.app.analytics.Analytics.logEvent("Memory_Page_Viewed");
        Analytics.logEvent("Memory", "Page_Viewed");

        watermarkView = (ImageView) rootView.findViewById(R.id.img_watermark);
        watermarkView.setImageDrawable(MBApplication.getAppContext().getResources().getDrawable(R.mipmap.watermark_memory));

        dataSizeValueView = (TextView) header.findViewById(R.id.txt_data_size_value);
        dataSizeValueView.setText(String.valueOf(0));

        dataSizeUnitView = (TextView) header.findViewById(R.id.txt_data_size_unit);
        dataSizeUnitView.setText("KB");

        dataSizeUnitTipView = (TextView) header.findViewById(R.id.txt_data_size_unit_tip);

        dataUsedTipView = (TextView) header.findViewById(R.id.txt_data_used_tip);
    }

    @Override
    public void setupViews() {
        // The height is read once, before any scrolling, so onHeaderOffsetChanged can shrink the
        // tip in proportion and later restore it; a view not yet laid out reports 0 here.
        usedTipHeight = dataUsedTipView.getHeight();
        setupExpandableList();
    }

    @Override
    public void updateBoostButtonState() {
        super.updateBoostButtonState();
        // Re-reads the scanner's checked total so every change of selection updates the number in
        // the header.
        setMemorySize(memoryModel.getCheckedSize());
    }

    @Override
    public void bindAdapter() {
        // Rebuilds the list from scratch: every scanned item is checked and attached to a single
        // running-apps group, and with no items no group is added and the list stays empty.
        groupDataList = new ArrayList<>();
        if (!memoryModel.getItems().isEmpty()) {
            List<BoostItemData> scannedAppInfos = memoryModel.getItems();
            BoostGroupData memoryDataGroup = new BoostGroupData(MBApplication.getAppContext().getResources().getString(R.string.txt_memory_group_running), true);
            memoryDataGroup.setIconRes(R.mipmap.group_memory_icon);
            if (scannedAppInfos.size() > 0) {
                for (BoostItemData info : scannedAppInfos) {
                    info.setIsChecked(true);
                    info.setGroupData(memoryDataGroup);
                    memoryDataGroup.addChild(info);
                }
                groupDataList.add(memoryDataGroup);
            }
        }
        adapter = new ExpandableAdapter(expandableListView, R.layout.expandable_group, BoostGroupViewHolder.class, R.layout.expandable_child, BoostItemViewHolder.class);
        adapter.setDataSource(groupDataList);
        expandableListView.setAdapter(adapter);

        // All groups start expanded.
        for (int i = 0; i < adapter.getGroupCount(); ++i) {
            expandableListView.expandGroup(i);
        }

        adapter.setOnViewHolderClickedListener(new BaseViewHolder.OnViewHolderClickedListener() {
            @Override
            public void onGroupClicked(View v, int groupPosition, BaseGroupData groupData) {
                // A group click only toggles expansion and changes no checked state, so the boost
                // button and the header figure are left alone.
                if (groupData.isExpanded()) {
                    expandableListView.collapseGroup(groupPosition);
                } else {
                    expandableListView.expandGroup(groupPosition);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onGroupChecked(View v, int groupPosition, boolean isChecked, BaseGroupData groupData) {
                // After a check change the rows are refreshed and updateBoostButtonState re-reads
                // the checked total for the header.
                groupData.setIsChecked(isChecked);
                adapter.notifyDataSetChanged();
                updateBoostButtonState();
            }

            @Override
            public void onChildClicked(View v, int groupPosition, int childPosition, BaseItemData itemData) {
                // A click anywhere on a child row toggles it in the same way its checkbox does.
                itemData.switchCheckedState();
                adapter.notifyDataSetChanged();
                updateBoostButtonState();
            }

            @Override
            public void onChildChecked(View v, int groupPosition, int childPosition, BaseItemData itemData) {
                itemData.switchCheckedState();
                adapter.notifyDataSetChanged();
                updateBoostButtonState();
            }
        });
    }

    @Override
    public List<BoostItemData> getGroupData() {
        // Only the checked items are handed on for boosting.
        return memoryModel.getCheckedItems();
    }

    @Override
    public void onBoostClick(View view) {
        BoostPrefs.increaseBoostTimes();//计数+1操作放在点击事件统计前方
        // The count is read after the increment, so the logged Times value includes this click.
        int memoryBoostTimes = BoostPrefs.getBoostTimes();
        com.tormerio.app.analytics.Analytics.logEvent("Memory_Boost_Clicked", "Times", String.valueOf(memoryBoostTimes));
        com.tormerio.app.analytics.Analytics.endEvent("Memory_Boost_Clicked");
        Analytics.logEvent("Memory", "Boost_Clicked", "Times_" + String.valueOf(memoryBoostTimes));
        Bundle data = new Bundle();
        // BOOST_MODE 1 is the same value showBoostOrDone passes when nothing was found, so
        // MemoryDoneFragment is opened the same way on both paths.
        data.putInt("BOOST_MODE", 1);
        navigateToWithBundle(MemoryDoneFragment.class, data);
    }

    @Override
    public void onHeaderOffsetChanged(int offset, int headerHeight, int headerHeightMinimum) {
        // The header can collapse by at most this many pixels.
        float maxScroll = headerHeight - headerHeightMinimum;
        float memoryTextSize = MBApplication.getAppContext().getResources().getDimensionPixelOffset(R.dimen.memory_size_text_size);
        float unitTextSize = MBApplication.getAppContext().getResources().getDimensionPixelOffset(R.dimen.unit_text_size);
        float unitTipTextSize = MBApplication.getAppContext().getResources().getDimensionPixelOffset(R.dimen.unit_text_tip_size);
        float memoryTextSizeMin = MBApplication.getAppContext().getResources().getDimensionPixelOffset(R.dimen.memory_size_text_size_scaled_min);
        float unitTextSizeMin = MBApplication.getAppContext().getResources().getDimensionPixelOffset(R.dimen.unit_text_size_scaled_min);
        float unitTipTextSizeMin = MBApplication.getAppContext().getResources().getDimensionPixelOffset(R.dimen.unit_text_tip_size_scaled_min);
        // Three ranges: at or above the top, everything returns to full size; within maxScroll,
        // the header height and text sizes shrink linearly with progress = offset / maxScroll;
        // past maxScroll, they are held at their minimums.
        if (offset <= 0) {
            headerLayoutParams.height = headerHeight;

            dataSizeUnitView.setTranslationY(0);
            dataSizeUnitView.setTranslationX(0);
            dataSizeValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, memoryTextSize);
            dataSizeUnitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitTextSize);
            dataSizeUnitTipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitTipTextSize);
            dataUsedTipView.setAlpha(1.0f);
            dataUsedTipView.setVisibility(View.VISIBLE);
            dataUsedTipView.setHeight(usedTipHeight);

            dataUsedTipView.setTranslationY(0);
        } else if (offset <= maxScroll) {
            headerLayoutParams.height = Float.valueOf(headerHeight - offset).intValue();
            // Worked example: headerHeight 600 and a minimum of 200 give maxScroll 400, and offset
            // 100 then gives progress 0.25, a 500 px header and each text size a quarter of the
            // way from full to minimum.
            float progress = offset / maxScroll;
            dataSizeValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, memoryTextSize - ((memoryTextSize - memoryTextSizeMin) * progress));
            dataSizeUnitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitTextSize - ((unitTextSize - unitTextSizeMin) * progress));
            dataSizeUnitTipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitTipTextSize - ((unitTipTextSize - unitTipTextSizeMin) * progress));

            //数据溢出效果
            float dataOverflowAlpha = 1.0f - progress * 5.0f;
            // The tip fades five times faster than the header collapses: progress 0.1 gives alpha
            // 0.5 and half the tip height, and from progress 0.2 onward the tip is hidden with
            // GONE.
            if (dataOverflowAlpha <= 0) {
                dataUsedTipView.setAlpha(0.0f);
                dataUsedTipView.setVisibility(View.GONE);
            } else {
                dataUsedTipView.setVisibility(View.VISIBLE);
                dataUsedTipView.setAlpha(dataOverflowAlpha);
                // Shifting the tip up by the whole offset makes it drift with the scroll while it
                // fades.
                dataUsedTipView.setTranslationY(-offset);
                dataUsedTipView.setHeight(Float.valueOf(dataOverflowAlpha * usedTipHeight).intValue());
            }
        } else if (offset > maxScroll) {
            // Holds the height at headerHeight - maxScroll, the smallest height the header
            // reaches.
            headerLayoutParams.height = Float.valueOf(headerHeight - maxScroll).intValue();
            dataUsedTipView.setVisibility(View.GONE);
            dataSizeUnitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitTextSizeMin);
            dataSizeUnitTipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitTipTextSizeMin);
            dataSizeValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, memoryTextSizeMin);
        }

        // The returned views replace the fields after every resize, as setMemorySize also does
        // after every text change.
        dataSizeValueView = ViewUtils.ensureTrailingNewline(dataSizeValueView);
        dataSizeUnitView = ViewUtils.ensureTrailingNewline(dataSizeUnitView);
        dataSizeUnitTipView = ViewUtils.ensureTrailingNewline(dataSizeUnitTipView);
        // The new height was written into headerLayoutParams and takes effect only after a layout
        // request.
        headerView.requestLayout();
    }


    protected void setupExpandableList() {
        Logger.debug("updateData");

        // intValue truncates the percent, so 63.8 is shown as 63.
        final Float percent = memoryModel.getUsedPercent();
        dataUsedTipView.setText(String.format(getText(R.string.txt_memory_used_tip).toString(), percent.intValue()));

        // An expired scan is rerun and the screen waits for its onResult; otherwise the stored
        // items are used at once.
        if (memoryModel.isScanExpired()) {
            memoryListener = new ScanCallbacks.ScanListener() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onProgress(ScanProgress progress) {
                }

                @Override
                public void onResult(List<BoostItemData> data) {
                    showBoostOrDone();
                }
            };
            memoryModel.startScan(memoryListener);
        }else {
            showBoostOrDone();
        }
    }

    private void showBoostOrDone() {
        // With no scanned items the list is skipped: prepareSession is called and the user goes
        // straight to MemoryDoneFragment.
        setProgressVisible(false);
        if (memoryModel.getItems().size() > 0) {
            revealContent();
        } else {
            memoryModel.prepareSession();
            Bundle data = new Bundle();
            data.putInt("BOOST_MODE", 1);
            navigateToWithBundle(MemoryDoneFragment.class, data);
        }
    }

    @Override
    protected void revealContent() {
        // bindAdapter runs first so the list already holds the items when super.revealContent
        // runs.
        bindAdapter();
        super.revealContent();
        // A running count-up is cancelled before a new one replaces it.
        if (memoryAnimator != null) {
            memoryAnimator.cancel();
        }

        // ObjectAnimator drives the memorySize property by calling setMemorySize on each frame,
        // counting from memorySizeValue up to the checked total as a float.
        memoryAnimator = ObjectAnimator.ofFloat(this, "memorySize", memorySizeValue, Long.valueOf(memoryModel.getCheckedSize()).floatValue());
        memoryAnimator.setDuration(ANIMATION_DURATION);
        memoryAnimator.setEvaluator(new FloatEvaluator());
        memoryAnimator.start();

        // The backColor property is animated through a setBackColor(int) setter across the theme's
        // colour list, and ArgbEvaluator blends the colour channels instead of the raw ints.
        backColorAnimator = ObjectAnimator.ofInt(this, "backColor", ThemeColors.getBackColors(themeMode));
        backColorAnimator.setDuration(ANIMATION_DURATION);
        backColorAnimator.setEvaluator(new ArgbEvaluator());
        backColorAnimator.start();
    }

    /**
     * Public because the memorySize animator reaches it by reflection; the float is truncated to a
     * whole count, and FormattedSize splits that count into the number and the unit shown in the
     * header.
     */
    public void setMemorySize(float value) {
        FormattedSize sizeShown = new FormattedSize(Float.valueOf(value).longValue());
        dataSizeValueView.setText(sizeShown.value);
        dataSizeUnitView.setText(sizeShown.unit);
        dataSizeValueView = ViewUtils.ensureTrailingNewline(dataSizeValueView);
        dataSizeUnitView = ViewUtils.ensureTrailingNewline(dataSizeUnitView);
        dataSizeUnitTipView = ViewUtils.ensureTrailingNewline(dataSizeUnitTipView);
    }

    @Override
    protected void setBoostButtonEnabled(boolean enabled) {
        super.setBoostButtonEnabled(enabled);
        if (enabled) {
            ((TextView) boostButton).setTextColor(ContextCompat.getColor(MBApplication.getAppContext(), R.color.btn_boost_text_enable));
        } else {
            ((TextView) boostButton).setTextColor(ContextCompat.getColor(MBApplication.getAppContext(), R.color.btn_boost_text_disable));
        }
    }

    @Override
    public boolean isBackEnabled() {
        // Logs each back press, then defers to the base decision.
        Analytics.logEvent("Memory", "Back_Clicked");
        return super.isBackEnabled();
    }

    @Override
    public void loadData() {
        Logger.debug("reloadUI");
    }

    @Override
    public void onDestroy() {
        // Unregisters the scan listener and stops both animators so they stop calling into this
        // fragment's views after destruction.
        super.onDestroy();
        memoryModel.removeScanListener(memoryListener);
        if (memoryAnimator != null) {
            memoryAnimator.cancel();
            memoryAnimator.removeAllUpdateListeners();
        }
        if (backColorAnimator != null) {
            backColorAnimator.cancel();
            backColorAnimator.removeAllUpdateListeners();
        }
    }
}
