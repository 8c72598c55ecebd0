/*
 * Lists scanned APK files in an expandable list with an installed group and an uninstalled group,
 * and deletes the checked files through the shared FileScanner singleton. setupGroupList reads the
 * scanner's items once and sorts each by its file's isInstalled flag. Only non-empty groups enter
 * groupDataList, which the adapter shows. Each check or toggle changes the item data, re-reads the
 * scanner's checked size to relabel the delete button, and redraws the list. After a clean, the
 * returned items are removed from both groups and emptied groups are dropped; once no group is
 * left, the cover view replaces the list.
 */
package com.ralrilin.booster.boost.appmanager.apkfiles;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.FileScanner;
import com.ralrilin.booster.boost.common.appinfo.BoostGroupData;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.BaseActivity;
import com.ralrilin.booster.common.format.FormattedSize;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;
import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.adapter.ExpandableAdapter;
import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseGroupViewHolder;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseItemViewHolder;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;
import com.ralrilin.booster.utils.DisplayUtils;
import com.ralrilin.booster.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApkFilesActivity extends BaseActivity {
    /**
     * Height in pixels of the blank footer row added under the list, converted once from 80 dp
     * when the class loads.
     */
    private static final int footerHeight = DisplayUtils.dpToPx(80);
    private ImageView backButton;
    private Button deleteButton;
    private ViewGroup coverView;

    private ExpandableAdapter adapter;
    /**
     * Parallel lists handed to ExpandableAdapter; each holds one entry here, pairing the group
     * layout with its view holder class and the item layout with its own.
     */
    private List<Integer> groupLayoutIds = new ArrayList<>();
    private List<Integer> itemLayoutIds = new ArrayList<>();
    private List<Class<? extends BaseGroupViewHolder>> groupViewHolders = new ArrayList<>();
    private List<Class<? extends BaseItemViewHolder>> itemViewHolders = new ArrayList<>();
    /**
     * Only groups with at least one child are kept here, so an empty list means nothing is left to
     * delete.
     */
    protected ArrayList<BaseGroupData> groupDataList = new ArrayList<>();

    /**
     * Kept as fields even after removal from groupDataList, because the delete handler reads their
     * checked state for analytics.
     */
    private BoostGroupData installedGroup;
    private BoostGroupData uninstalledGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apkfiles);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Relabels the button whenever the activity comes back to the front, from the scanner's
        // current checked size.
        updateDeleteButton();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * Order matters: the top bar step finds the back and delete buttons and the cover view, which
     * the listener and empty-state steps then use.
     */
    private void initViews() {
        setupTopBar();
        setupClickListeners();
        setupGroupList();

        updateEmptyState();

    }

    private void setupTopBar() {
        ViewGroup topbar = (ViewGroup) findViewById(R.id.activity_apkfiles_topbar);
        backButton = (ImageView) topbar.findViewById(R.id.title_back_button);
        TextView titleLabel = (TextView) topbar.findViewById(R.id.title_label);
        View rightButton = topbar.findViewById(R.id.title_right_button);
        rightButton.setVisibility(View.GONE);
        topbar.setBackgroundColor(ContextCompat.getColor(this, R.color.header_background));
        titleLabel.setText(getResources().getString(R.string.am_apkfiles));
        deleteButton = (Button) findViewById(R.id.activity_apkfiles_btnDelete);
        coverView = (ViewGroup) findViewById(R.id.activity_apkfiles_vgCover);
        // Runs only once the delete button has been found; onResume repeats it later.
        updateDeleteButton();

    }

    private void setupClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("ApkFiles_Back_Clicked");
                onBackPressed();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics values are gathered before the clean starts, while the checked items
                // are still present.
                long clearSize = FileScanner.getInstance().getCheckedSize();
                Map<String, String> map = new HashMap<>();
                map.put("ApkFiles_Size", String.valueOf(clearSize));
                map.put("Installed_Selected_Condition", String.valueOf(installedGroup.isChecked()));
                map.put("Uninstalled_Selected_Condition", String.valueOf(uninstalledGroup.isChecked()));
                int num = FileScanner.getInstance().getCheckedItems().size();
                map.put("ApkFiles_Delete_Count", String.valueOf(num));
                // Joins the checked labels with ", " and no trailing separator, so labels A, B and
                // C give "A, B, C", and no checked items give an empty string.
                String apps = "";
                for (int i = 0; i < num; i++) {
                    if (i == num - 1) {
                        apps += FileScanner.getInstance().getCheckedItems().get(i).getLabel();
                    } else {
                        apps += FileScanner.getInstance().getCheckedItems().get(i).getLabel() + ", ";
                    }
                }

                map.put("ApkFiles_Delete_AppNames", apps);
                Analytics.logEvent("ApkFiles_Delete_Clicked", map);

                // The listener's completion and progress callbacks are empty; all list updates
                // happen in onResult.
                FileScanner.getInstance().startClean(new ScanCallbacks.ScanListener() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onProgress(ScanProgress scanProgress) {

                    }

                    @Override
                    public void onResult(List<BoostItemData> boostItemDataList) {
                        Logger.debug("apps.size:" + boostItemDataList.size());
                        // Each returned item is removed from both groups because this code does
                        // not track which group holds it.
                        for (BoostItemData apkFile : boostItemDataList) {
                            installedGroup.removeChild(apkFile);
                            uninstalledGroup.removeChild(apkFile);
                        }
                        // Emptied groups leave groupDataList, so no header is drawn without
                        // children and updateEmptyState can test the list size.
                        if (installedGroup.getChildrenCount() == 0) {
                            groupDataList.remove(installedGroup);
                        }
                        if (uninstalledGroup.getChildrenCount() == 0) {
                            groupDataList.remove(uninstalledGroup);
                        }
                        updateEmptyState();
                        adapter.notifyDataSetChanged();
                        updateDeleteButton();
                    }
                });

            }
        });
    }

    private void setupGroupList() {
        // Both groups start unchecked and expanded, with the select-all string as subtitle.
        installedGroup = new BoostGroupData(getString(R.string.am_installed), false);
        installedGroup.setSubtitle(getString(R.string.am_selectall));
        installedGroup.setIsExpanded(true);
        uninstalledGroup = new BoostGroupData(getString(R.string.am_uninstalled), false);
        uninstalledGroup.setSubtitle(getString(R.string.am_selectall));
        uninstalledGroup.setIsExpanded(true);
        groupLayoutIds.add(R.layout.list_item_apkfiles_group);
        itemLayoutIds.add(R.layout.list_item_super_uninstaller);
        groupViewHolders.add(ApkFileGroupViewHolder.class);
        itemViewHolders.add(ApkFileItemViewHolder.class);
        List<BoostItemData> apkFiles = FileScanner.getInstance().getItems();
        // Recomputes the scanner's selected size before the groups are built, so the first button
        // label matches the current checks.
        FileScanner.getInstance().recalculateSelectedSize();
        // An item goes to installed when its file's isInstalled flag is true, otherwise to
        // uninstalled.
        for (int i = 0; i < apkFiles.size(); i++) {
            if (apkFiles.get(i).file.isInstalled) {
                installedGroup.addChild(apkFiles.get(i));
            } else {
                uninstalledGroup.addChild(apkFiles.get(i));
            }
        }
        // Installed is added before uninstalled, so position 0 is installed when it has children
        // and uninstalled otherwise.
        if (installedGroup.getChildrenCount() > 0) {
            groupDataList.add(installedGroup);
        }
        if (uninstalledGroup.getChildrenCount() > 0) {
            groupDataList.add(uninstalledGroup);
        }
        GroupExpandableListView groupListView = (GroupExpandableListView) findViewById(R.id.activity_apkfiles_groupListView);
        // One layout and holder class for groups and one for items, so every row of a kind is
        // built the same way.
        adapter = new ExpandableAdapter(groupListView,
                groupLayoutIds, groupViewHolders,
                itemLayoutIds, itemViewHolders);
        adapter.setDataSource(groupDataList);
        TextView footerView = new TextView(this);
        footerView.setHeight(footerHeight);
        // The blank footer is added before setAdapter is called on the list.
        groupListView.addFooterView(footerView);
        groupListView.setAdapter(adapter);

        // Expands each group flagged as expanded; both are flagged at creation, so every shown
        // group opens.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (groupDataList.get(i).isExpanded()) {
                groupListView.expandGroup(i);
            }
        }

        adapter.setOnViewHolderClickedListener(new BaseViewHolder.OnViewHolderClickedListener() {
            @Override
            public void onGroupClicked(View view, int groupPosition, BaseGroupData groupData) {
            }

            @Override
            public void onGroupChecked(View view, int groupPosition, boolean isChecked, BaseGroupData groupData) {
                // Stores the new group check state, then relabels the button from the scanner's
                // checked size and redraws the rows.
                groupData.setIsChecked(isChecked);
                updateDeleteButton();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildClicked(View view, int groupPosition, int childPosition, BaseItemData itemData) {
                // A row click toggles the item's own checked flag, the same as ticking its box
                // below.
                itemData.setIsChecked(!itemData.isChecked());
                updateDeleteButton();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildChecked(View view, int groupPosition, int childPosition, BaseItemData itemData) {
                // Toggles the stored flag rather than taking a state from the callback, which
                // passes none.
                itemData.setIsChecked(!itemData.isChecked());
                updateDeleteButton();
                adapter.notifyDataSetChanged();
            }
        });
    }


    private void updateDeleteButton() {
        long apksize = FileScanner.getInstance().getCheckedSize();
        // With nothing checked the button is disabled and shows the plain label; otherwise the
        // size is appended, so a FormattedSize value "12.3" and unit "MB" give "<label> (12.3MB)".
        if (apksize == 0) {
            deleteButton.setEnabled(false);
            deleteButton.setText(R.string.am_delete);
        } else {
            deleteButton.setEnabled(true);
            FormattedSize formattedSize = new FormattedSize(apksize);
            deleteButton.setText(String.format("%s (%s%s)", getString(R.string.am_delete), formattedSize.value, formattedSize.unit));
        }
    }

    private void updateEmptyState() {
        // Empty once both groups have been dropped: the cover shows and the delete button is
        // hidden.
        boolean isEmpty = groupDataList.size() == 0;
        coverView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }


}
