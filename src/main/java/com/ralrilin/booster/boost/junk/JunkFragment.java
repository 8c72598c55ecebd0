/*
 * Runs the junk-cleaning screen: a header that shows the total junk size and storage usage, and an
 * expandable list with one group per junk source (large app junk, app junk, residual files, APK
 * files, memory), built from the scanner instances. loadData clears four parallel lists of layout
 * ids and view holder classes, then bindAdapter rebuilds them alongside groupDataList, so index i
 * in each list describes group i. Check toggles and residual cleanups refresh the header through
 * updateBoostButtonState, which goes straight to JunkDoneFragment once no junk is left; the clean
 * button also goes there after counting the click. Tapping a residual item opens a dialog that
 * lists its paths and can clean that one package. Scrolling the header shrinks the size text and
 * fades out the storage tip.
 */
package com.ralrilin.booster.boost.junk;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.FileScanner;
import com.ralrilin.booster.alarm.JunkScanner;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.alarm.ResidualJunkManager;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.DetailFragment;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.appinfo.BoostGroupData;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.boost.common.viewholder.BoostGroupViewHolder;
import com.ralrilin.booster.boost.common.viewholder.BoostItemViewHolder;
import com.ralrilin.booster.boost.junk.viewholder.APKJunkItemViewHolder;
import com.ralrilin.booster.boost.junk.viewholder.JunkAppItemViewHolder;
import com.ralrilin.booster.boost.junk.viewholder.ResidualDialogListView;
import com.ralrilin.booster.boost.junk.viewholder.ResidualJunkItemViewHolder;
import com.ralrilin.booster.boost.junk.viewholder.StubbornJunkGroupViewHolder;
import com.ralrilin.booster.common.format.FormattedSize;
import com.ralrilin.booster.common.expandablelist.adapter.ExpandableAdapter;
import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseGroupViewHolder;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseItemViewHolder;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.SystemUtils;
import com.ralrilin.booster.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 垃圾清理的Fragment
 */
public class JunkFragment extends DetailFragment {

    /**
     * Scanner instances from getInstance, taken once when the fragment is built; they supply the
     * header total, the list groups and the checked items in getGroupData.
     */
    private JunkScanner appJunk = JunkScanner.getInstance();
    private ResidualJunkManager residualJunk = ResidualJunkManager.getInstance();
    private MemoryScanner memoryJunk = MemoryScanner.getInstance();
    private FileScanner apkJunk = FileScanner.getInstance();

    //residual junk
    private ResidualDialog residualDialog;
    /**
     * The residual group made by the latest bindAdapter; onChildClicked looks up its current index
     * by identity, because the groups before it may or may not exist.
     */
    private BoostGroupData residualGroupData;
    /**
     * Paths of the residual item whose dialog was opened last; ResidualPathAdapter reads this
     * field directly, so it must be set before that adapter is attached.
     */
    private ArrayList<String> residualPaths;

    //header view
    protected TextView memorySizeValueView;
    protected TextView memorySizeUnitView;
    protected TextView memorySizeUnitTipView;
    protected TextView usedTipView;
    protected ImageView watermarkView;
    protected AnimationSet animationSet;
    /**
     * Height of usedTipView, measured in setupViews; onHeaderOffsetChanged uses it as the tip's
     * full height, reading it as this.headerHeight because a parameter there has the same name.
     */
    int headerHeight = 0;

    TranslateAnimation listAnimation;

   //list view
    List<Integer> groupLayoutIds = new ArrayList<Integer>();
    /**
     * These four lists run parallel to groupDataList: each group added in bindAdapter appends
     * exactly one entry to each, and removeEmptyGroups removes them together, so all five must
     * keep the same length and order.
     */
    List<Class<? extends BaseGroupViewHolder>> groupViewHolderClasses = new ArrayList<Class<? extends BaseGroupViewHolder>>();
    List<Integer> childLayoutIds = new ArrayList<Integer>();
    List<Class<? extends BaseItemViewHolder>> childViewHolderClasses = new ArrayList<Class<? extends BaseItemViewHolder>>();

    /**
     * Passes the layout, title and theme module type up to DetailFragment.
     */
    public JunkFragment() {
        super(R.layout.fragment_detail_junk, R.string.junk_clean_title, ThemeColors.ModuleType.JUNK);
    }

    @Override
    public void setupHeader(View headerView) {
        // The watermark stays invisible until revealContent makes it visible and fades it in.
        watermarkView = (ImageView) rootView.findViewById(R.id.img_watermark);
        watermarkView.setImageDrawable(MBApplication.getContext().getResources().getDrawable(R.mipmap.watermark_junk));
        watermarkView.setVisibility(View.INVISIBLE);
        memorySizeValueView = (TextView) rootView.findViewById(R.id.txt_data_size_value);
        memorySizeUnitView = (TextView) rootView.findViewById(R.id.txt_data_size_unit);
        memorySizeUnitTipView = (TextView) rootView.findViewById(R.id.txt_data_size_unit_tip);
        usedTipView = (TextView) rootView.findViewById(R.id.txt_data_used_tip);

        ((TextView) boostButton).setText(R.string.btn_junk_clean);

        // Fills the header size and usage text at once; this call can also navigate to the done
        // screen when no junk is left.
        updateBoostButtonState();

        Map<String, String> map = new HashMap<>();
        // Maps the entry code in the arguments to a source label for analytics; any other code
        // logs an empty map. getArguments() must not be null here.
        switch (getArguments().getInt("PAGE_IN_FROM")) {
            case 100:
                map.put("from", "Done");
                break;
            case 101:
                map.put("from", "Main");
                break;
            case 102:
                map.put("from", "Toast");
                break;
            default:
                break;
        }
        com.tormerio.app.analytics.Analytics.logEvent("Junk_Page_Viewed", map);
        Analytics.logEvent("Junk", "Page_Viewed");
    }

    @Override
    public void setupViews() {
        // Read before the reveal animation so the tip's natural height can be restored later while
        // the header scrolls.
        headerHeight = usedTipView.getHeight();
        revealContent();
    }

    @Override
    public void updateBoostButtonState() {
        super.updateBoostButtonState();

        // The total adds the large-junk size to the other four scanner totals; FormattedSize
        // splits it into a value and a unit, shown in separate views.
        int usedPercent = SystemUtils.getStorageUsagePercent();
        long totalJunk = appJunk.getTotalSize() + appJunk.getLargeJunkSize()
                + apkJunk.getTotalSize()
                + residualJunk.getTotalSize() + memoryJunk.getTotalSize();
        FormattedSize fs = new FormattedSize(totalJunk);
        // The string resource takes the usage percent as its format argument, for example 73.
        String usedTipText = String.format(getText(R.string.txt_junk_used_tip).toString(), usedPercent);
        usedTipView.setText(usedTipText);
        memorySizeValueView.setText(fs.value);
        memorySizeUnitView.setText(fs.unit);

        memorySizeValueView = ViewUtils.ensureTrailingNewline(memorySizeValueView);
        memorySizeUnitView = ViewUtils.ensureTrailingNewline(memorySizeUnitView);
        memorySizeUnitTipView = ViewUtils.ensureTrailingNewline(memorySizeUnitTipView);

        // When there is no large junk and the other four totals add up to zero, the user is sent
        // straight to the done screen. Large junk is tested through hasLargeJunk instead of
        // through its size.
        if (!(appJunk.hasLargeJunk())
                && appJunk.getTotalSize() + apkJunk.getTotalSize() + residualJunk.getTotalSize() +
                memoryJunk.getTotalSize() == 0) {
            setupExpandableList();
        }
    }


    /**
     * Builds the groups in a fixed order: stubborn, app junk, residual, APK, memory. A source adds
     * a group only when it has items, and every added group pushes one entry into each of the four
     * parallel lists. loadData clears those lists before calling this.
     */
    @Override
    public void bindAdapter() {

        //stubborn junk group
        if (JunkScanner.getInstance().hasLargeJunk()) {
            // Stubborn items all start checked, and the group starts collapsed. When present it is
            // always group 0, which onGroupClicked depends on.
            List<BoostItemData> largeJunkItemList = JunkScanner.getInstance().getLargeJunkApps();
            BoostGroupData stubbornGroupData = new BoostGroupData(MBApplication.getContext().getResources().getString(R.string.txt_junk_stubborn_indicator), true);
            stubbornGroupData.setIconRes(R.mipmap.stubborn_junk_indicator);
            stubbornGroupData.setIsExpanded(false);
            for (BoostItemData item : largeJunkItemList) {
                item.setIsChecked(true);
                item.setGroupData(stubbornGroupData);
                stubbornGroupData.addChild(item);
            }
            groupLayoutIds.add(R.layout.fragment_junk_stubborn_item);
            groupViewHolderClasses.add(StubbornJunkGroupViewHolder.class);
            childViewHolderClasses.add(BoostItemViewHolder.class);
            childLayoutIds.add(R.layout.expandable_child);
            groupDataList.add(stubbornGroupData);
            com.tormerio.app.analytics.Analytics.logEvent("Junk_StubbornJunk_Viewed");
        }

        //junk group
        if (appJunk.isAvailable()) {
            List<BoostItemData> junkAppList = appJunk.getItems();
            // An empty list adds neither a group nor any layout or view holder entries.
            if (junkAppList.size() > 0) {
                groupLayoutIds.add(R.layout.expandable_group);
                groupViewHolderClasses.add(BoostGroupViewHolder.class);
                childViewHolderClasses.add(JunkAppItemViewHolder.class);

                // Below API level 23 app junk children use a layout without a checkbox; from 23 on
                // they use the normal child layout.
                if (Build.VERSION.SDK_INT < 23) {
                    childLayoutIds.add(R.layout.expandable_child_no_checkbox);
                } else {
                    childLayoutIds.add(R.layout.expandable_child);
                }

                BoostGroupData junkGroupData = new BoostGroupData(MBApplication.getContext().getResources().getString(R.string.txt_junk_group), true);
                junkGroupData.setIconRes(R.mipmap.group_junk_icon);

                for (BoostItemData item : junkAppList) {
                    item.setIsChecked(true);
                    item.setGroupData(junkGroupData);
                    junkGroupData.addChild(item);
                }
                groupDataList.add(junkGroupData);
            }
        }

        //residual junk group
        List<BoostItemData> residualGroupList = residualJunk.getItems();
        // Unlike the other sources, the residual group is not gated on an isAvailable check; it
        // depends only on getItems being non-empty.
        if (residualGroupList.size() > 0) {
            BoostGroupData residualGroup = new BoostGroupData(MBApplication.getContext().getResources().getString(R.string.txt_junk_group_residual), true);
            residualGroup.setIconRes(R.mipmap.residual_app_icon);

            for (BoostItemData residualData : residualGroupList) {
                residualData.setIsChecked(true);
                residualData.setGroupData(residualGroup);
                // Every residual child gets the same drawable as its icon, in place of any per-app
                // icon.
                residualData.setIcon(getResources().getDrawable(R.mipmap.residual_group_icon));
                residualGroup.addChild(residualData);
            }

            groupLayoutIds.add(R.layout.expandable_group);
            groupViewHolderClasses.add(BoostGroupViewHolder.class);

            childLayoutIds.add(R.layout.expandable_child_residual);

            childViewHolderClasses.add(ResidualJunkItemViewHolder.class);

            groupDataList.add(residualGroup);
            // Kept so that onChildClicked can tell which group holds the residual items.
            residualGroupData = residualGroup;

            Map<String, String> junkSize = new HashMap<>();
            // Buckets the residual size into 5 MB ranges for analytics. Example: 12 MB gives 12/5
            // = 2, so "11-15M"; under 5 MB gives "1-5M"; a junkInt above 100 (from 505 MB up)
            // gives "496-500M".
            int junkInt = (int) (residualJunk.getTotalSize() / (5 * 1024 * 1024));
            String junk = String.valueOf(junkInt * 5 + 1) + "-" + String.valueOf(junkInt * 5 + 5) + "M";
            if (junkInt < 1) {
                junk = "1-5M";
            } else if (junkInt > 100) {
                junk = "496-500M";
            }
            junkSize.put("junksize", junk);
            com.tormerio.app.analytics.Analytics.logEvent("junk_scan_residual_viewed", junkSize);
        }

        //apk junk group
        if (apkJunk.isAvailable()) {
            List<BoostItemData> junkList = apkJunk.getItems();
            if (junkList.size() > 0) {
                BoostGroupData apkGroup = new BoostGroupData(MBApplication.getContext().getResources().getString(R.string.txt_junk_group_apk), true);
                apkGroup.setIconRes(R.mipmap.group_apk_icon);

                for (BoostItemData item : junkList) {
                    // Files that are not valid are skipped. An installed APK whose file version is
                    // newer than the installed one starts unchecked; for example, file version 12
                    // over installed version 10 stays unchecked, and any other valid file starts
                    // checked.
                    if (item.file.isValid) {
                        if (item.file.isInstalled && item.file.versionCode > item.file.installedVersionCode) {
                            item.setIsChecked(false);
                        } else {
                            item.setIsChecked(true);
                        }

                        item.setGroupData(apkGroup);
                        apkGroup.addChild(item);
                    }
                }
                groupLayoutIds.add(R.layout.expandable_group);
                groupViewHolderClasses.add(BoostGroupViewHolder.class);
                childViewHolderClasses.add(APKJunkItemViewHolder.class);
                childLayoutIds.add(R.layout.expandable_child_apk_junk);

                groupDataList.add(apkGroup);
            }
        }

        //memory junk group
        if (memoryJunk.isAvailable()) {
            // Memory items all start checked and use the plain child layout with
            // BoostItemViewHolder.
            List<BoostItemData> junkList = memoryJunk.getItems();
            if (junkList.size() > 0) {
                BoostGroupData memoryGroup = new BoostGroupData(getString(R.string.txt_memory_junk_group), true);
                memoryGroup.setIconRes(R.mipmap.group_memory_icon);

                for (BoostItemData item : junkList) {
                    item.setIsChecked(true);
                    item.setGroupData(memoryGroup);
                    memoryGroup.addChild(item);
                }
                groupLayoutIds.add(R.layout.expandable_group);
                groupViewHolderClasses.add(BoostGroupViewHolder.class);
                childViewHolderClasses.add(BoostItemViewHolder.class);
                childLayoutIds.add(R.layout.expandable_child);

                groupDataList.add(memoryGroup);
            }
        }


        // The adapter takes the four parallel lists, so their lengths must match groupDataList
        // before the data source is set.
        adapter = new ExpandableAdapter(expandableListView, groupLayoutIds, groupViewHolderClasses, childLayoutIds, childViewHolderClasses);
        adapter.setDataSource(groupDataList);
        expandableListView.setAdapter(adapter);

        // Expands only groups whose isExpanded is true; the stubborn group is set to false above,
        // so it starts collapsed.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (groupDataList.get(i).isExpanded() == true) {
                expandableListView.expandGroup(i);
            }
        }

        adapter.setOnViewHolderClickedListener(new BaseViewHolder.OnViewHolderClickedListener() {

            @Override
            public void onGroupClicked(View v, int groupPosition, BaseGroupData groupData) {

                // When large junk exists the stubborn group sits at position 0, so tapping it
                // opens StubbornJunkFragment instead of toggling expansion.
                if (JunkScanner.getInstance().hasLargeJunk() && groupPosition == 0) {
                    navigateToDefault(StubbornJunkFragment.class);
                    com.tormerio.app.analytics.Analytics.logEvent("Junk_StubbornJunk_Clicked");
                } else {
                    if (groupData.isExpanded()) {
                        expandableListView.collapseGroup(groupPosition);
                    } else {
                        expandableListView.expandGroup(groupPosition);
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onGroupChecked(View v, int groupPosition, boolean isChecked, BaseGroupData groupData) {
                // Applies the group check state, then redraws the list and recomputes the header
                // and button state from the new selection.
                groupData.setIsChecked(isChecked);
                adapter.notifyDataSetChanged();
                updateBoostButtonState();
            }

            @Override
            public void onChildClicked(View v, final int groupPosition, final int childPosition, BaseItemData childData) {
                final BoostItemData itemData = (BoostItemData) childData;
                // The residual group's index: the groups before it come and go, so it is looked up.
                int residualPosition = groupDataList.indexOf(residualGroupData);

                // indexOf gives -1 when the residual group is not in the list; groupPosition is
                // never -1, so clicks on children of other groups do nothing.
                if (groupPosition == residualPosition) {
                    // The showing flag blocks a second dialog while one is open. It is set before
                    // the content is built, so repeated taps are ignored, and dismiss clears it.
                    if (residualDialog == null || !residualDialog.isDialogShowing()) {
                        residualDialog = new ResidualDialog(getActivity(), R.style.residual_dialog);
                        residualDialog.setDialogShowing(true);
                        residualDialog.setContentView(R.layout.dialog_item_residual_detail);

                        String label = itemData.getLabel();
                        String sizeStr = new FormattedSize(itemData.getSize()).text;
                        residualPaths = itemData.getNames();

                        Logger.debug("pathsList:" + residualPaths + " " + itemData.getLabel() + " " + itemData.getPackageName());

                        final String packageName = itemData.getPackageName();

                        // If the label, size or paths are missing, the flag is cleared and the
                        // method returns before show(), so no dialog appears.
                        if (label == null || sizeStr == null || residualPaths == null || residualPaths.size() <= 0) {
                            residualDialog.setDialogShowing(false);
                            return;
                        }

                        ((TextView) residualDialog.findViewById(R.id.tv_app_name)).setText(label);
                        ((TextView) residualDialog.findViewById(R.id.tv_junk_size)).setText(sizeStr);

                        // The rank value is shown as the file count and the score as the folder
                        // count, with a plural ending when above 1. Example: rank 1, score 3 gives
                        // "1 junk file, 3 junk folders."
                        String fileTip = itemData.getRank() > 1 ? " junk files, " : " junk file, ";
                        String folderTip = itemData.getScore() > 1 ? " junk folders." : " junk folder.";
                        ((TextView) residualDialog.findViewById(R.id.tv_files)).setText(String.format(Locale.ENGLISH, "%d" + fileTip + "%d" + folderTip, itemData.getRank(), itemData.getScore()));
                        ((ResidualDialogListView) residualDialog.findViewById(R.id.lv_residual_path)).setAdapter(new ResidualPathAdapter());


                        residualDialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                com.tormerio.app.analytics.Analytics.logEvent("Residual_Inner_Alert_Cancel");
                                Analytics.logEvent("junk", "Residual_innerAlert_Cancel");
                                residualDialog.dismiss();
                            }
                        });
                        residualDialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                com.tormerio.app.analytics.Analytics.logEvent("Residual_Inner_Alert_Clean");
                                Analytics.logEvent("junk", "Residual_innerAlert_Clean");
                                residualDialog.dismiss();
                                // Cleans the residual files for this package name; only onResult
                                // reacts, and the progress and completion callbacks are left
                                // empty.
                                ResidualJunkManager.getInstance().cleanApp(packageName, new ScanCallbacks.ScanListener() {
                                    @Override
                                    public void onProgress(ScanProgress scanProgress) {

                                    }

                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onResult(List<BoostItemData> list) {
                                        Logger.info("cleaned");
                                        // Removes the item from the group at the position captured
                                        // when the dialog opened, drops groups that are now empty
                                        // while keeping the parallel lists aligned, then refreshes
                                        // the list and header.
                                        groupDataList.get(groupPosition).removeChild(itemData);
                                        removeEmptyGroups();
                                        adapter.notifyDataSetChanged();
                                        updateBoostButtonState();
                                    }
                                });
                            }
                        });
                        com.tormerio.app.analytics.Analytics.logEvent("Residual_Inner_Alert_Viewed");
                        Analytics.logEvent("junk", "Residual_innerAlert_Viewed");
                        residualDialog.show();
                    }
                }
            }

            @Override
            public void onChildChecked(View v, int groupPosition, int childPosition, BaseItemData childData) {
                // Flips the child's own check state, then redraws and recomputes the header and
                // button state.
                childData.switchCheckedState();
                adapter.notifyDataSetChanged();
                updateBoostButtonState();
            }
        });

        // Sets the background to the theme color for the current mode.
        setBackColor(ThemeColors.getBackgroundColor(themeMode));
    }

    @Override
    public List<BoostItemData> getGroupData() {
        // Collects the checked items in the order APK, app, residual, memory. Residual items are
        // added without an isAvailable check, the same as in bindAdapter.
        List<BoostItemData> resultList = new ArrayList<>();
        if (apkJunk.isAvailable()) {
            resultList.addAll(apkJunk.getCheckedItems());
        }
        if (appJunk.isAvailable()) {
            resultList.addAll(appJunk.getCheckedItems());
        }
        resultList.addAll(residualJunk.getCheckedItems());
        if (memoryJunk.isAvailable()) {
            resultList.addAll(memoryJunk.getCheckedItems());
        }
        return resultList;
    }


    @Override
    public void onBoostClick(View v) {
        // The stored clean count is increased first and then read back, so the logged Times value
        // includes this click, for example 1 on the first clean.
        BoostPrefs.setCleanCount(BoostPrefs.getCleanCount() + 1);
        int boostCount = BoostPrefs.getCleanCount();
        com.tormerio.app.analytics.Analytics.logEvent("Junk_Clean_Clicked", "Times", String.valueOf(boostCount));
        Analytics.logEvent("Junk", "Clean_Clicked", "Times_" + String.valueOf(boostCount));
        // After the click is counted, this navigates to the done screen.
        setupExpandableList();
    }

    /**
     * Picks the done-screen mode and navigates. Checked items in app, residual or APK junk set
     * status 1; any memory items (all of them, not only checked ones) turn 1 into 3, or 0 into 2.
     * Status 1 sends BOOST_MODE 2, status 2 sends 1, status 3 sends 0, and status 0 puts no
     * BOOST_MODE in the bundle.
     */
    private void setupExpandableList() {
        int junkDoneStatus = 0;

        if (appJunk.getCheckedItems().size() > 0 || residualJunk.getCheckedItems().size() > 0 || apkJunk.getCheckedItems().size() > 0) {
            junkDoneStatus = 1;
        }

        if (memoryJunk.getItems().size() > 0) {
            junkDoneStatus = junkDoneStatus == 1 ? 3 : 2;
        }

        Bundle bundle = new Bundle();
        switch (junkDoneStatus) {
            case 1:
                bundle.putInt("BOOST_MODE", 2);
                break;
            case 2:
                bundle.putInt("BOOST_MODE", 1);
                break;
            case 3:
                bundle.putInt("BOOST_MODE", 0);
                break;
        }
        navigateToWithBundle(JunkDoneFragment.class, bundle);
    }

    @Override
    public void onHeaderOffsetChanged(int offset, int headerHeight, int height) {
        // The distance the header can collapse. Example: headerHeight 600 and height 200 give
        // toolbarArea 400.
        final int toolbarArea = headerHeight - height;
        float memorySizeTextSize = MBApplication.getContext().getResources().getDimension(R.dimen.memory_size_text_size);
        float unitTextSize = MBApplication.getContext().getResources().getDimension(R.dimen.unit_text_size);
        float unitTipTextSize = MBApplication.getContext().getResources().getDimension(R.dimen.unit_text_tip_size);
        float memorySizeTextSizeMin = MBApplication.getContext().getResources().getDimension(R.dimen.memory_size_text_size_scaled_min);
        float unitTextSizeMin = MBApplication.getContext().getResources().getDimensionPixelSize(R.dimen.unit_text_size_scaled_min);
        float unitTipTextSizeMin = MBApplication.getContext().getResources().getDimensionPixelSize(R.dimen.unit_text_tip_size_scaled_min);

        // Three ranges: no offset restores full sizes, an offset within toolbarArea interpolates,
        // and a larger offset clamps to the minimum sizes.
        if (offset <= 0) {
            headerLayoutParams.height = headerHeight;
            memorySizeValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, memorySizeTextSize);
            memorySizeUnitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitTextSize);
            memorySizeUnitTipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitTipTextSize);
            usedTipView.setAlpha(1);
            usedTipView.setVisibility(View.VISIBLE);
            usedTipView.setHeight(this.headerHeight);
            usedTipView.setTranslationY(0);
        } else if (offset <= toolbarArea) {
            headerLayoutParams.height = Float.valueOf(headerHeight - offset).intValue();

            // progress runs from 0 to 1 across toolbarArea, and each text size moves linearly from
            // its full size toward its minimum. Example: offset 100 of 400 gives progress 0.25, so
            // each size loses a quarter of its range.
            float progress = (float) offset / (float) toolbarArea;
            memorySizeValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, memorySizeTextSize - progress * (memorySizeTextSize - memorySizeTextSizeMin));
            memorySizeUnitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitTextSize - progress * (unitTextSize - unitTextSizeMin));
            memorySizeUnitTipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitTipTextSize - progress * (unitTipTextSize - unitTipTextSizeMin));

            // The tip fades five times faster than the header collapses. Example: progress 0.1
            // gives alpha 0.5, and the tip is shrunk to half of this.headerHeight; from progress
            // 0.2 on it is hidden.
            float alpha = 1 - progress * 5;
            if (alpha <= 0) {
                usedTipView.setAlpha(0);
                usedTipView.setVisibility(View.GONE);
            } else {
                usedTipView.setVisibility(View.VISIBLE);
                usedTipView.setAlpha(alpha);
                usedTipView.setTranslationY(-offset);
                usedTipView.setHeight(Float.valueOf(alpha * this.headerHeight).intValue());
            }
        } else if (offset > toolbarArea) {
            // Holds the header at its collapsed height, headerHeight minus toolbarArea, for
            // example 200, and pins every text to its minimum size.
            headerLayoutParams.height = Float.valueOf(headerHeight - toolbarArea).intValue();
            usedTipView.setVisibility(View.GONE);
            memorySizeUnitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitTextSizeMin);
            memorySizeUnitTipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitTipTextSizeMin);
            memorySizeValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, memorySizeTextSizeMin);
        }

        memorySizeValueView = ViewUtils.ensureTrailingNewline(memorySizeValueView);
        memorySizeUnitView = ViewUtils.ensureTrailingNewline(memorySizeUnitView);
        memorySizeUnitTipView = ViewUtils.ensureTrailingNewline(memorySizeUnitTipView);

        // Required for the new headerLayoutParams height to take effect.
        headerView.requestLayout();
    }


    @Override
    protected void setBoostButtonEnabled(boolean isEnable) {
        super.setBoostButtonEnabled(isEnable);
        // Switches the boost button text color to match its enabled state.
        if (isEnable) {
            ((TextView) boostButton).setTextColor(ContextCompat.getColor(MBApplication.getContext(), R.color.btn_boost_text_enable));
        } else {
            ((TextView) boostButton).setTextColor(ContextCompat.getColor(MBApplication.getContext(), R.color.btn_boost_text_disable));
        }
    }

    @Override
    protected void revealContent() {
        super.revealContent();
        // One half-second fade-in is shared by the watermark and the storage tip, so both fade in
        // together.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500);

        watermarkView.setVisibility(View.VISIBLE);
        watermarkView.startAnimation(fadeIn);
        usedTipView.startAnimation(fadeIn);

        // The list starts offset by its own height, below its resting place, and slides up to 0
        // while slowing down.
        listAnimation = new TranslateAnimation(0, 0, expandableListView.getHeight(), 0);
        listAnimation.setInterpolator(new DecelerateInterpolator());
        listAnimation.setDuration(getResources().getInteger(R.integer.junk_list_trans_duration));
        expandableListView.startAnimation(listAnimation);
    }

    @Override
    public void loadData() {
        // Everything is cleared before the rebuild; otherwise bindAdapter would append duplicate
        // groups and duplicate entries to the parallel lists.
        groupDataList.clear();

        groupLayoutIds.clear();
        groupViewHolderClasses.clear();
        childViewHolderClasses.clear();
        childLayoutIds.clear();

        bindAdapter();
        // Resets the scroll state to offset 0 after the new adapter is bound.
        onScrollChanged(0, true, false);

        updateBoostButtonState();
    }

    @Override
    public boolean isBackEnabled() {
        // Logs the back press, then leaves the decision to DetailFragment.
        Analytics.logEvent("Junk", "Back_Clicked");
        return super.isBackEnabled();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops any running animations so that none keeps going after the fragment is destroyed.
        if (listView != null) {
            listView.clearAnimation();
        }

        if (animationSet != null) {
            animationSet.cancel();
            animationSet.reset();
            animationSet = null;
        }

        if (listAnimation != null) {
            listAnimation.cancel();
            listAnimation.reset();
        }
    }

    /**
     * Feeds the residual dialog's path list with one row per entry in residualPaths; the item id
     * is simply the position.
     */
    private class ResidualPathAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return getPath(position);
        }

        @Override
        public int getCount() {
            return residualPaths.size();
        }

        public String getPath(int position) {
            return residualPaths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; when the fragment has no activity it
            // inflates with the application context.
            if (convertView == null) {
                convertView = View.inflate(getActivity() == null ? MBApplication.getContext() : getActivity(), R.layout.residual_dialog_path_item, null);
            }
            ((TextView) convertView.findViewById(R.id.tv_path)).setText(getPath(position));
            return convertView;
        }
    }

    /**
     * Dialog that tracks its own showing flag: the caller sets it to true before building and
     * showing the dialog, and dismiss sets it back to false.
     */
    private class ResidualDialog extends Dialog {
        private boolean showing = false;

        public ResidualDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public void dismiss() {
            super.dismiss();
            showing = false;
        }

        public boolean isDialogShowing() {
            return showing;
        }

        public void setDialogShowing(boolean showing) {
            this.showing = showing;
        }
    }

    /**
     * Removes every group that has no children, together with its entries in the four parallel
     * lists. After a removal, i is stepped back so the group that moved into slot i is checked
     * too.
     */
    private void removeEmptyGroups() {
        for (int i = 0; i < this.groupDataList.size(); i++) {
            if (this.groupDataList.get(i).getChildrenCount() < 1) {
                // i is a primitive int, so List<Integer>.remove(int) removes by index, not by
                // value.
                groupLayoutIds.remove(i);
                groupViewHolderClasses.remove(i);
                childViewHolderClasses.remove(i);
                childLayoutIds.remove(i);
                groupDataList.remove(i);
                i--;
            }
        }
    }
}
