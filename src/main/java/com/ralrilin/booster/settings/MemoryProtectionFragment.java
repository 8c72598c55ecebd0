/*
 * Settings screen with two toggle rows: enabling memory protection, and a scene option tied to the
 * floating panel. Turning protection on saves the preference. It then either schedules cleaner
 * checks or, when overlay or usage-access permission is missing, requests both. Turning protection
 * off stops the checks and disables the scene row. loadData re-reads both preferences on resume
 * and when a usage-access-granted event arrives, so checks start once permission returns. Every
 * state change posts a message whose handler redraws the whole list.
 */
package com.ralrilin.booster.settings;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.boost.floating.FloatBallPrefs;
import com.ralrilin.booster.common.BaseFragment;
import android.support.v7.widget.DividerItemDecoration;
import com.ralrilin.booster.common.recyclerview.MBRecyclerView;
import com.ralrilin.booster.permission.PermissionManager;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MemoryProtectionFragment extends BaseFragment {

    private LinearLayoutManager layoutManager;
    private SettingsAdapter adapter;
    private MBRecyclerView recyclerView;
    private List<SettingItem> items = new ArrayList<>();
    private View headView;
    private View emptyView;
    private SettingItem protectionItem, sceneItem;
    /**
     * The message content is ignored; any message refreshes every row from its SettingItem.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateLayout(R.layout.fragment_recycleview, inflater, container, savedInstanceState);
        setRightButtonVisible(false);
        setTitleRes(R.string.txt_title_settings_memory_protection);
        rightButton = titleView.findViewById(R.id.title_right_button);
        rightButton.setVisibility(View.GONE);

        headView = rootView.findViewById(R.id.recycler_view_head);
        headView.setVisibility(View.GONE);
        emptyView = rootView.findViewById(R.id.empty_view);

        // The initial checked state comes from the stored preference, and loadData sets it again
        // on resume.
        protectionItem = new SettingItem(getString(R.string.setting_memory_protection_enable), null);
        protectionItem.setCheckboxVisible(true);
        protectionItem.setChecked(BoostPrefs.canProtectMemory());
        // A row click only flips the item's flag and refreshes the list. Preference writes,
        // permission requests and scheduling happen in the checked-change listener below.
        protectionItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                protectionItem.setChecked(!protectionItem.isChecked());
                refreshHandler.sendEmptyMessage(0);
            }
        });

        protectionItem.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                protectionItem.setChecked(isChecked);
                Analytics.logEvent("Settings", "MemoryProtection_Enable", isChecked ? "YES" : "NO");
                BoostPrefs.setMemoryProtectionEnabled(isChecked);
                // The preference is saved even when permissions are missing, and no check is
                // scheduled here in that case. Scheduling waits for loadData, which runs on resume
                // or on the usage-access event and schedules whenever the preference is true.
                if (isChecked) {//start now
                    if (!PermissionManager.isUsageAccessGranted() || !PermissionManager.canDrawOverlays()) {
                        PermissionManager.requestOverlayPermission();
                        PermissionManager.getInstance().requestUsageAccess();
                    } else {
                        MBApplication.cleanerManager.scheduleCheck();
                        // sceneItem is read at call time. It is assigned further down in
                        // onCreateView, before the list is shown.
                        sceneItem.setEnabled(true);
                        refreshHandler.sendEmptyMessage(0);
                    }
                } else {
                    // Disabling stops the scheduled checks and greys out the scene row.
                    com.tormerio.app.analytics.Analytics.logEvent("FloatingWindow_Enable_Clicked");
                    MBApplication.cleanerManager.stopChecking();
                    sceneItem.setEnabled(false);
                    refreshHandler.sendEmptyMessage(0);
                }
            }
        });

        items.add(protectionItem);

        sceneItem = new SettingItem(getString(R.string.setting_memory_protection_scene), null);
        sceneItem.setCheckboxVisible(true);
        sceneItem.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sceneItem.setChecked(isChecked);
                FloatBallPrefs.setSceneEnabled(isChecked);

                // Unchecking the scene option shows the floating panel, and checking it calls
                // hideFloatPanel(true).
                if (!isChecked) {
                    Logger.debug("float5");
                    FloatWindowManager.getInstance().showFloatPanel();
                    com.tormerio.app.analytics.Analytics.logEvent("FloatingWindow_Launcher_Clicked");
                } else
                    FloatWindowManager.getInstance().hideFloatPanel(true);
            }
        });
        sceneItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sceneItem.setChecked(!sceneItem.isChecked());
                refreshHandler.sendEmptyMessage(0);
            }
        });

        // sceneItem is still created and updated by loadData when the row is not listed.
        if (FloatBallPrefs.isSceneAvailable())
            items.add(sceneItem);
        adapter = new SettingsAdapter();
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView = (MBRecyclerView) rootView.findViewById(R.id.expandableListView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(emptyView);
        // 1 selects vertical orientation for the divider.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), 1));
        adapter.setItems(items);
        return rootView;
    }

    @Override
    public void initViews() {

    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("onResume");
        // Reloading here picks up permission changes made in other screens before the user
        // returned.
        loadData();
    }

    @Override
    public void loadData() {
        Logger.debug("reloadUI PrefsUtils.canProtectMemory():" + BoostPrefs.canProtectMemory() + " Utils.isUsageAccessGranted():" + PermissionManager.isUsageAccessGranted());
        // isChanged holds the stored enable flag. When it is true, checks are scheduled again on
        // every load, and the scene row is enabled only while it is true.
        boolean isChanged = BoostPrefs.canProtectMemory();
        if (isChanged) {
            MBApplication.cleanerManager.scheduleCheck();
        }
        protectionItem.setChecked(isChanged);
        sceneItem.setChecked(FloatBallPrefs.isSceneEnabled());
        sceneItem.setEnabled(isChanged);
        refreshHandler.sendEmptyMessage(0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener; otherwise attaching
            // fails with a ClassCastException naming the activity.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment for the usage-access-granted event, so a grant arriving while
        // the screen exists reloads both rows.
        MBApplication.sessionTracker.addObserver(this, "PERMISSION_USAGE_ACCESS_GRANTED", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                loadData();
            }
        });
    }

    @Override
    public void onDestroy() {
        Logger.debug("onDestroy BoostFragment===================");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
