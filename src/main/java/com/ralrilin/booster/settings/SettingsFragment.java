/*
 * Builds the settings screen. It creates one SettingItem per row, puts them under group header
 * items, and fills a shared list in a fixed order. A section is added only when its remote config
 * switch (default true) or feature state allows it. Checkbox listeners apply the new value to
 * preferences or feature managers, and row taps flip the stored state; both then ask the adapter
 * to redraw. Ignore-list badges come from background count scans, rerun whenever session events
 * report an app added to or removed from a list. loadData later re-syncs the same list with
 * current config, and onDestroy cancels scans and closes the dialog.
 */
package com.ralrilin.booster.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.app.market.MarketUtils;
import com.tormerio.commons.config.HSConfig;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BatteryMonitor;
import com.ralrilin.booster.alarm.BlockedNotificationManager;
import com.ralrilin.booster.alarm.ChargingModuleManager;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.boost.hardware.DisplayInfo;
import com.ralrilin.booster.common.BaseFragment;
import android.support.v7.widget.DividerItemDecoration;
import com.ralrilin.booster.common.recyclerview.MBRecyclerView;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;
import com.ralrilin.booster.notification.block.NotificationUtils;
import com.ralrilin.booster.ignorelist.IgnoreListFragment;
import com.ralrilin.booster.sortedtasks.SortedListTaskTwo;
import com.ralrilin.booster.sortedtasks.SortedListTaskOne;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.DisplayUtils;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SettingsFragment extends BaseFragment {

    private MBRecyclerView recyclerView;

    private SettingsAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * The same list instance is handed to the adapter, so any addition or removal here, followed
     * by notifyDataSetChanged, changes what is shown.
     */
    private List<SettingItem> settingItems = new ArrayList<>();

    private SettingItem batteryIgnoreListItem;
    private SettingItem boostIgnoreListItem;
    private SettingItem chargingItem;
    private SettingItem temperatureItem;

    /**
     * Kept so the choice callback can dismiss it, and so onDestroy can close it if it is still
     * open.
     */
    private AlertDialog temperatureDialog;

    private View emptyView;
    private View headerView;

    private SettingItem memoryProtectionGroupItem;
    private SettingItem memoryProtectionItem;
    private SettingItem notifyToolbarGroupItem;
    private SettingItem notifyToolbarItem;
    private SettingItem notificationBlockItem;



    /**
     * Each field holds the scan currently running for its badge, or null once that scan has
     * delivered a result; a refresh cancels a running scan before starting another.
     */
    private SortedListTaskOne memoryIgnoreTask;
    private SortedListTaskTwo batteryIgnoreTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateLayout(R.layout.fragment_recycleview, inflater, container, savedInstanceState);
        setRightButtonVisible(false);

        setTitleRes(R.string.txt_title_settings);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fast repeated taps are dropped so that one back press is not handled twice.
                if (ClickUtils.isFastDoubleClick()) {
                    return;
                }
                goBack();
            }
        });

        rightButton = titleView.findViewById(R.id.title_right_button);
        rightButton.setVisibility(View.GONE);

        headerView = rootView.findViewById(R.id.recycler_view_head);
        headerView.setVisibility(View.GONE);

        emptyView = rootView.findViewById(R.id.empty_view);

        //Memory protection

        memoryProtectionGroupItem = new SettingItem(getString(R.string.setting_group_memory_protection), null);
        memoryProtectionGroupItem.setGroup(true);

        memoryProtectionItem = new SettingItem(getString(R.string.setting_memory_protection), getString(R.string.setting_memory_protection_tip));
        // The badge carries the on or off text taken from the saved preference when the screen is
        // built; loadData refreshes it when data is reloaded.
        memoryProtectionItem.setBadge(BoostPrefs.isMemoryProtectionEnabled() ? getString(R.string.setting_memory_protection_on) : getString(R.string.setting_memory_protection_off));
        memoryProtectionItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickUtils.isFastDoubleClick()) {
                    return;
                }

                com.ralrilin.booster.utils.Analytics.logEvent("Settings", "MemoryProtection_Clicked");
                Analytics.logEvent("Settings_memory_protection_Clicked");
                navigateToDefault(MemoryProtectionFragment.class);
            }
        });

        // Notify Toolbar

        notifyToolbarGroupItem = new SettingItem(getString(R.string.setting_group_notify_toolbar), null);
        notifyToolbarGroupItem.setGroup(true);

        notifyToolbarItem = new SettingItem(getString(R.string.setting_notify_toolbar), getString(R.string.setting_notify_toolbar_tip));
        notifyToolbarItem.setCheckboxVisible(true);
        notifyToolbarItem.setChecked(BoostPrefs.isNotifyToolbarEnabled());
        notifyToolbarItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row tap flips the item's stored state and redraws the list, which moves the
                // checkbox to match.
                boolean newChecked = !notifyToolbarItem.isChecked();
                notifyToolbarItem.setChecked(newChecked);
                adapter.notifyDataSetChanged();
            }
        });
        notifyToolbarItem.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps the item in step with the checkbox so the next redraw does not revert it,
                // then applies the setting to the notification manager.
                notifyToolbarItem.setChecked(isChecked);
                MBApplication.notificationManager.setEnabled(isChecked);

                com.ralrilin.booster.utils.Analytics.logEvent("Settings", "NotificationEnable_Clicked", isChecked ? "ON" : "OFF");

                // The ArrayMap carries the single ON/OFF value sent as the event's parameters.
                Map<String,String> addValues = new ArrayMap<>();
                addValues.put("isChecked",isChecked? "ON":"OFF");
                Analytics.logEvent("Settings_NotificationEnable_Clicked",addValues);
            }
        });

        // Notification block kit

        String mDescriptionString = MBApplication.getInstance().getResources().getString(R.string.notification_setting_activity_description);
        String mTitleString = MBApplication.getInstance().getResources().getString(R.string.notification_block_title);

        // Title and description come from remote config, with the local strings read above as
        // defaults.
        notificationBlockItem = new SettingItem(HSConfig.getString(mTitleString, "Application", "Notification", "NotificationName"), HSConfig.getString(mDescriptionString , "Application", "Notification", "SettingDescription"));
        notificationBlockItem.setCheckboxVisible(true);
        boolean enable = BlockedNotificationManager.isBlockAllowed();
        notificationBlockItem.setChecked(enable);
        // Re-applies the allowed state as the enabled state every time the screen is built, while
        // the remote switch leaves the cleaner on; loadData does the same.
        if (BlockedNotificationManager.isActive()) {
            BlockedNotificationManager.setBlockEnabled(enable);
        }
        notificationBlockItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newChecked = !notificationBlockItem.isChecked();
                notificationBlockItem.setChecked(newChecked);
                adapter.notifyDataSetChanged();
            }
        });
        notificationBlockItem.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without notification access the user is sent to grant it first
                if (isChecked && !NotificationUtils.isNotificationListenerEnabled()) {
                    Analytics.logEvent("Setting_Noti_Enabled");
                    com.ralrilin.booster.utils.Analytics.logEvent("Setting", "Noti_Enabled");
                    // The item's stored state is not updated in this branch, so the next redraw
                    // sets the box back to the stored value.
                    NotificationUtils.openNotificationBlockPage(getActivity());
                } else {
                    if (isChecked) {
                        Analytics.logEvent("Setting_Noti_Enabled");
                        com.ralrilin.booster.utils.Analytics.logEvent("Setting", "Noti_Enabled");
                        BlockedNotificationManager.getInstance().startMonitoring(true);
                    } else {
                        Analytics.logEvent("Setting_Noti_Disabled");
                        com.ralrilin.booster.utils.Analytics.logEvent("Setting", "Noti_Disabled");
                        BlockedNotificationManager.getInstance().stopMonitoring();
                    }

                    // Stored only after monitoring has been started or stopped, so the item
                    // reflects the applied state.
                    notificationBlockItem.setChecked(isChecked);
                }
            }
        });

        //Charging lockscreen

        SettingItem chargingGroupItem = new SettingItem(getString(R.string.setting_group_charging), null);
        chargingGroupItem.setGroup(true);

        chargingItem = new SettingItem(getString(R.string.setting_charging), getString(R.string.setting_charging_tip));
        chargingItem.setCheckboxVisible(true);
        // Starts from the module's current enabled state; loadData and the CHARGING_BOOST_OPENED
        // event keep it in step later.
        chargingItem.setChecked(ChargingModuleManager.isChargingModuleEnabled());
        chargingItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newChecked = !chargingItem.isChecked();
                Logger.debug("Charging  " + newChecked);
                chargingItem.setChecked(newChecked);
                adapter.notifyDataSetChanged();

            }
        });
        chargingItem.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                chargingItem.setChecked(isChecked);
                Logger.debug("Charging  " + isChecked);
                ChargingModuleManager.setChargingModuleEnabled(isChecked);
                Analytics.logEvent("Settings_Charge_Clicked","isChecked",isChecked ? "ON" : "OFF");
                com.ralrilin.booster.utils.Analytics.logEvent("ChargeLocker", "Settings_Charge_Clicked", isChecked ? "ON" : "OFF");
            }
        });



        //Ignore list
        SettingItem ignoreListGroupItem = new SettingItem(getString(R.string.setting_group_ignore_list), null);
        ignoreListGroupItem.setGroup(true);

        // Memory ignore list
        boostIgnoreListItem = new SettingItem(getString(R.string.setting_boost_ignore_list), getString(R.string.setting_boost_ignore_list_tip));
        // The arrow marks rows that open another screen; the badge is filled in later with the
        // count of ignored apps.
        boostIgnoreListItem.setArrowVisible(true);
        boostIgnoreListItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastDoubleClick()) {
                    return;
                }

                Analytics.logEvent("Settings_memoryIgnoreList_Clicked");
                com.ralrilin.booster.utils.Analytics.logEvent("Settings", "memoryIgnoreList_Clicked");
                Bundle param = new Bundle();
                // Source 0 asks the ignore list screen for the memory list; the battery row passes
                // 1.
                param.putInt("BUNDLE_PARAM_IGNORE_DATA_SOURCE", 0);
                navigateToWithBundle(IgnoreListFragment.class, param);
            }
        });
        // Adding an app to or removing one from the memory ignore list reruns the count scan, so
        // the badge stays current while this screen is open.
        MBApplication.sessionTracker.addObserver(this, "EXCLUDE_APP_LIST_ADD", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                refreshMemoryIgnoreList();
            }
        });
        MBApplication.sessionTracker.addObserver(this, "EXCLUDE_APP_LIST_REMOVE", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                refreshMemoryIgnoreList();
            }
        });

        // Battery ignore list
        batteryIgnoreListItem = new SettingItem(getString(R.string.setting_battery_ignore_list), getString(R.string.setting_battery_ignore_list_tip));
        batteryIgnoreListItem.setArrowVisible(true);
        batteryIgnoreListItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastDoubleClick()) {
                    return;
                }

                Analytics.logEvent("Settings_batteryIgnoreList_Clicked");
                com.ralrilin.booster.utils.Analytics.logEvent("Settings", "batteryIgnoreList_Clicked");

                Bundle param = new Bundle();
                param.putInt("BUNDLE_PARAM_IGNORE_DATA_SOURCE", 1);
                navigateToWithBundle(IgnoreListFragment.class, param);
            }
        });
        // The battery list has its own add and remove events, each of which reruns the battery
        // count scan.
        MBApplication.sessionTracker.addObserver(this, "BATTERY_EXCLUDE_APP_LIST_ADD", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                refreshBatteryIgnoreList();
            }
        });
        MBApplication.sessionTracker.addObserver(this, "BATTERY_EXCLUDE_APP_LIST_REMOVE", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                refreshBatteryIgnoreList();
            }
        });

        //General
        SettingItem generalGroupItem = new SettingItem(getString(R.string.setting_group_general), null);
        generalGroupItem.setGroup(true);
        //temperature
        boolean isF = BoostPrefs.isFahrenheit();
        // The tip names the current unit. The checkbox stays hidden, so the check state only
        // mirrors the Fahrenheit preference.
        temperatureItem = new SettingItem(getString(R.string.setting_temperature), isF ? getString(R.string.setting_temperature_f_tip) : getString(R.string.setting_temperature_c_tip));
        temperatureItem.setCheckboxVisible(false);
        temperatureItem.setChecked(BoostPrefs.isFahrenheit());
        temperatureItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Analytics.logEvent("Setting_Temperature_Clicked");
                com.ralrilin.booster.utils.Analytics.logEvent("Settings", "Temperature_Clicked");


                // Captured when the dialog opens, so the choice callback can tell whether the unit
                // changed and log only real changes.
                final boolean origin = BoostPrefs.isFahrenheit();

                // Choice 0 is Fahrenheit, choice 1 is Celsius
                temperatureDialog = new AlertDialog.Builder(getContext(), R.style.dialog_setting)
                        .setTitle(R.string.setting_temperature)
                        .setSingleChoiceItems(new String[]{getString(R.string.setting_temperature_f_tip), getString(R.string.setting_temperature_c_tip)}, !origin ? 1 : 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Logger.debug("which:" + which);
                                // Example: on Celsius the dialog opens with index 1 selected.
                                // Picking index 0 gives isF true, which differs from origin false,
                                // so the unit is saved and logged as Fahrenheit on.
                                boolean isF = (which == 0);
                                // The dialog is closed and the field cleared before the unit is
                                // applied, so onDestroy does not dismiss it a second time.
                                if (temperatureDialog != null) {
                                    temperatureDialog.dismiss();
                                    temperatureDialog = null;
                                }
                                setTemperatureUnit(isF);

                                if (origin != isF) {
                                    com.ralrilin.booster.utils.Analytics.logEvent("Settings", isF ? "Temperature_F_On" : "Temperature_C_On");
                                    Analytics.logEvent(isF ? "Setting_Temperature_F_On" : "Setting_Temperature_C_On");
                                }
                            }
                        })
                        .show();

                // The window exists only after show, so its width is set here: screen width minus
                // 20 dp, with height kept. On a 1080 px wide screen at 3 px per dp that gives 1080
                // - 60 = 1020 px.
                WindowManager.LayoutParams attributes = temperatureDialog.getWindow().getAttributes();
                DisplayInfo info = new DisplayInfo();
                temperatureDialog.getWindow().setLayout(info.getWidth() - DisplayUtils.dpToPx(20), attributes.height);
            }
        });

        // rate us

        SettingItem rateUsItem = new SettingItem(getString(R.string.setting_rate_us), null);
        // No tip is given, so the row shows only its title.
        rateUsItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastDoubleClick()) {
                    return;
                }

                // Opens the store page for this app's own package name.
                MarketUtils.openMarket(getContext().getPackageName());

                Analytics.logEvent("Settings_RateUs_Clicked");
                com.ralrilin.booster.utils.Analytics.logEvent("Settings", "RateUs_Clicked");
            }
        });

        // feed back
        SettingItem feedbackItem = new SettingItem(getString(R.string.setting_feedback), null);
        feedbackItem.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickUtils.isFastDoubleClick()) {
                    return;
                }

                sendFeedback();

                Analytics.logEvent("Settings_Feedback_Clicked");
                com.ralrilin.booster.utils.Analytics.logEvent("Settings", "Feedback_Clicked");
            }
        });




        // Cleared first so that rebuilding the view does not append a second copy of every row to
        // the kept list.
        settingItems.clear();
        // Each config switch defaults to true, so a missing config value still shows its section.
        if (HSConfig.getBoolean(true, "Application", "FunctionSwitch", "enableFloatWindow")) {
            settingItems.add(memoryProtectionGroupItem);
            settingItems.add(memoryProtectionItem);
        }

        if (HSConfig.getBoolean(true, "Application", "FunctionSwitch", "enableNotifyToolBar")) {
            settingItems.add(notifyToolbarGroupItem);
            settingItems.add(notifyToolbarItem);
        }

        // The block row has no header of its own; it follows the notify toolbar header when that
        // section is present.
        if (BlockedNotificationManager.isActive()) {
            settingItems.add(notificationBlockItem);
        }

        if (HSConfig.getBoolean(true, "Application", "FunctionSwitch", "enableCharging")) {
            settingItems.add(chargingGroupItem);
            settingItems.add(chargingItem);
        }

        // The ignore list header and the memory row are always added; the battery row depends on
        // battery monitoring being enabled.
        settingItems.add(ignoreListGroupItem);
        settingItems.add(boostIgnoreListItem);

        if (BatteryMonitor.getInstance().isBatteryEnabled()) {
            settingItems.add(batteryIgnoreListItem);
        }

        settingItems.add(generalGroupItem);
        settingItems.add(temperatureItem);
        settingItems.add(rateUsItem);
        settingItems.add(feedbackItem);

        // The adapter must exist before the refresh calls below, because their results call
        // adapter.notifyDataSetChanged.
        adapter = new SettingsAdapter();
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayout.VERTICAL, false);
        recyclerView = (MBRecyclerView) rootView.findViewById(R.id.expandableListView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(emptyView);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), 1));

        adapter.setItems(settingItems);
        refreshBatteryIgnoreList();
        refreshMemoryIgnoreList();

        // The event data is cast to boolean as the new charging state, and the row is redrawn only
        // when it differs from the stored one. Example: the row is unchecked and the event carries
        // true, so the item becomes checked and the list redraws.
        MBApplication.sessionTracker.addObserver(this,"CHARGING_BOOST_OPENED", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (chargingItem != null && chargingItem.isChecked() != (boolean)data)
                {
                    chargingItem.setChecked((boolean)data);
                    adapter.notifyDataSetChanged();
                }

            }
        });

        return rootView;
    }

    private void refreshBatteryIgnoreList() {
        // Cancels a scan still in flight before starting a fresh count.
        if (batteryIgnoreTask != null) {
            batteryIgnoreTask.cancel(true);
        }
        batteryIgnoreTask = new SortedListTaskTwo(new ScanCallbacks.ScanListener() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onProgress(ScanProgress scanProgress) {

            }

            @Override
            public void onResult(List<BoostItemData> boostItemDatas) {
                // The badge is the number of apps the scan returned, so three ignored apps give
                // "3". Clearing the field afterwards leaves the next refresh nothing to cancel.
                batteryIgnoreListItem.setBadge(String.valueOf(boostItemDatas.size()));
                adapter.notifyDataSetChanged();
                batteryIgnoreTask = null;
            }
        });

        batteryIgnoreTask.execute();
    }

    private void refreshMemoryIgnoreList() {
        // Follows the same pattern as the battery refresh, counting the memory ignore list for its
        // row's badge.
        if (memoryIgnoreTask != null) {
            memoryIgnoreTask.cancel(true);
        }
        memoryIgnoreTask = new SortedListTaskOne(new ScanCallbacks.ScanListener() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onProgress(ScanProgress scanProgress) {

            }

            @Override
            public void onResult(List<BoostItemData> boostItemDatas) {
                boostIgnoreListItem.setBadge(String.valueOf(boostItemDatas.size()));
                adapter.notifyDataSetChanged();
                memoryIgnoreTask = null;
            }
        });

        memoryIgnoreTask.execute();
    }

    private void setTemperatureUnit(boolean isF) {
        // The preference is saved first. The item's check state and tip are then set to the new
        // unit, and the list is redrawn to show it.
        BoostPrefs.setFahrenheit(isF);
        temperatureItem.setChecked(isF);
        temperatureItem.setTip(isF ? getString(R.string.setting_temperature_f_tip) : getString(R.string.setting_temperature_c_tip));
        Logger.debug("isF:" + isF);
        adapter.notifyDataSetChanged();
    }

    private void sendFeedback() {
        // Stays empty when the package lookup fails, and the subject is still built.
        String appVersionName = "";
        try {
            appVersionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String toEmailAdr = HSConfig.getString("", "Application", "Feedback", "ToEmailAdress");
        String subject = HSConfig.getString("", "Application", "Feedback", "Subject");
        // The configured subject is a format string, filled with version name, device model and OS
        // release in that order.
        subject = String.format(subject, appVersionName, Build.MODEL, Build.VERSION.RELEASE);
        Intent i = SystemUtils.buildEmailIntent( toEmailAdr, subject, HSConfig.getString("", "Application", "Feedback", "Footer") );
        getActivity().startActivity(i);
        // The custom transition replaces the default animation for the email activity just
        // started.
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean isBackEnabled() {
        // Each query logs a back event before returning false.
        com.ralrilin.booster.utils.Analytics.logEvent("Settings", "Back_Clicked");
        return false;
    }

    @Override
    public void loadData() {


        // Re-syncs the list with current config and feature state when data is reloaded. Rows
        // re-added here go to the end of the list, so their order can differ from the one
        // onCreateView built.
        boolean newNotifyEnabled = HSConfig.getBoolean(true, "Application", "FunctionSwitch", "enableNotifyToolBar");

        if (newNotifyEnabled) {

            if (!settingItems.contains(notifyToolbarGroupItem)) {
                settingItems.add(notifyToolbarGroupItem);
            }

            if (!settingItems.contains(notifyToolbarItem)) {
                settingItems.add(notifyToolbarItem);
            }

        } else {

            // Only the toolbar row is removed here. Its header stays because the block row may
            // still need it; it is removed further down once both are off.
            settingItems.remove(notifyToolbarItem);
            // The toolbar is switched off as well as hidden.
            MBApplication.notificationManager.setEnabled(false);
        }

        boolean isNotificationBlockEnabled = BlockedNotificationManager.isBlockAllowed();

        if (BlockedNotificationManager.isActive()) {
            BlockedNotificationManager.setBlockEnabled(isNotificationBlockEnabled);
            // The block row sits under the toolbar header, so the header is re-added first if the
            // toolbar branch found it missing.
            if (!settingItems.contains(notifyToolbarGroupItem)) {
                settingItems.add(notifyToolbarGroupItem);
            }

            if (!settingItems.contains(notificationBlockItem)) {
                settingItems.add(notificationBlockItem);
            }

            notificationBlockItem.setChecked(isNotificationBlockEnabled);
        } else {
            settingItems.remove(notificationBlockItem);
        }

        // Example: with the toolbar switch off and blocking inactive, both rows were removed above
        // and now the header goes too; if either is on, the header is kept.
        if (!newNotifyEnabled && !BlockedNotificationManager.isActive()) {
            settingItems.remove(notifyToolbarGroupItem);
        }


        boolean memoryProtectionEnable = HSConfig.getBoolean(true, "Application", "FunctionSwitch", "enableFloatWindow");
        if (memoryProtectionEnable) {
            if (!settingItems.contains(memoryProtectionGroupItem)) {
                settingItems.add(memoryProtectionGroupItem);
            }

            if (!settingItems.contains(memoryProtectionItem)) {
                settingItems.add(memoryProtectionItem);
            }

            // Check state and badge are refreshed from the preference, which may have changed
            // while another screen was shown.
            memoryProtectionItem.setChecked(BoostPrefs.isMemoryProtectionEnabled());
            memoryProtectionItem.setBadge(BoostPrefs.isMemoryProtectionEnabled() ? getString(R.string.setting_memory_protection_on) : getString(R.string.setting_memory_protection_off));

        } else {
            settingItems.remove(memoryProtectionGroupItem);
            settingItems.remove(memoryProtectionItem);

            // Turning the switch off also stops the cleaner manager's checking, not only the row.
            MBApplication.cleanerManager.stopChecking();
        }

        // The charging row is refreshed even when its section is not in the list.
        chargingItem.setChecked(ChargingModuleManager.isChargingModuleEnabled());

        adapter.notifyDataSetChanged();
    }

    @Override
    public void initViews() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement OnFragmentInteractionListener; otherwise
            // attachment fails with a ClassCastException that names the activity.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        // Closes a temperature dialog that is still showing, then cancels any running count scans
        // and clears their fields, all before the base teardown.
        if (temperatureDialog != null) {
            temperatureDialog.dismiss();
        }

        if (batteryIgnoreTask != null) {
            batteryIgnoreTask.cancel(true);
            batteryIgnoreTask = null;
        }

        if (memoryIgnoreTask != null) {
            memoryIgnoreTask.cancel(true);
            memoryIgnoreTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
