/*
 * Shows the battery saver detail screen: a collapsible header with remaining battery time, a
 * battery level graphic and estimated savings, above an expandable list of apps grouped by whether
 * they are checked for optimizing. When the header views are set up, observers are registered so
 * that battery state changes refresh the button and header, and finished scans rebuild the list.
 * setupViews runs after layout, records full-size measurements, then calls loadData, which either
 * moves to BatteryDoneFragment, requests a scan, or builds the list. Checking apps updates the
 * exclude list in BatteryPrefs and the estimated saving, and the optimize button picks a basic or
 * super optimize path from the SDK level, the accessibility state and remote config.
 */
package com.ralrilin.booster.boost.battery;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.config.HSConfig;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BatteryMonitor;
import com.ralrilin.booster.alarm.ChargingModuleManager;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.DetailFragment;
import com.ralrilin.booster.boost.battery.viewholder.BatteryAppItemViewHolder;
import com.ralrilin.booster.boost.battery.viewholder.BatteryGroupViewHolder;
import com.ralrilin.booster.boost.battery.viewholder.ChargingBoostControlViewHolder;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.boost.common.appinfo.BoostGroupData;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.expandablelist.adapter.ExpandableAdapter;
import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;
import com.ralrilin.booster.config.AnimationConfig;
import com.ralrilin.booster.permission.PermissionManager;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.DisplayUtils;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Detail screen for the battery module; the layout, title and theme module type are fixed in the
 * constructor and passed to DetailFragment.
 */
public class BatteryFragment extends DetailFragment {
    /**
     * Filled in setupHeader in order img_battery1 to img_battery6, so index 0 is the lowest level
     * segment and updateBatteryLevel shows segments from index 0 up.
     */
    private ArrayList<ImageView> batteryImages = new ArrayList<>();
    // the list slide-in animation only runs when this is 1
    private int enterMode = 1;

    /**
     * Shared monitor that supplies the session state, the sorted app list, the remaining time and
     * the battery percent used throughout this screen.
     */
    private BatteryMonitor batteryManager = BatteryMonitor.getInstance();
    /**
     * Kept so stopAnimations can dismiss the permission dialog if the fragment is destroyed while
     * it is showing.
     */
    private PermissionAlert optimizeDialog;
    private int[] groupColors = new int[]{-12268459, -16735489, -96254, -229114, -362229, -495599, -695016, -894178,
            -1226965, -1093850, -1425615, -1558986};

    private int[] batteryThresholds = new int[]{0, 2, 5, 9, 13, 17, 20, 23, 26, 29, 30};
    /**
     * Snapshot of the monitor's sorted apps taken in bindAdapter; getEstimatedSaving,
     * isListChanged and the blink speed all read this copy rather than the live list.
     */
    private List<BoostItemData> appList = new ArrayList<>();

    private TextView savedValueText;

    private FrameLayout.LayoutParams blockLayoutParams;
    private LinearLayout.LayoutParams savedLayoutParams;
    private LinearLayout.LayoutParams iconLayoutParams;
    private LinearLayout.LayoutParams textLayoutParams;

    private TextView savedTipText;
    private TextView optimizeText;
    private TextView optimizeSaveMinText;

    private View iconLayout;
    private View savedLayout;
    private View blockLayout;
    /**
     * Full-size measurements taken once in setupViews; onHeaderOffsetChanged scales them down as
     * the header collapses and restores them at offset zero.
     */
    private int savedHeight = 0;
    private int iconHeight = 0;
    private int blockWidth = 0;
    private View textLayout;

    private TextView remainingHourText;
    private TextView remainingHourUnitText;
    private TextView remainingMinuteUnitText;
    private TextView remainingTipText;
    private TextView remainingMinuteText;
    /**
     * Height of the list, used as the start offset so the slide-in begins with the list just below
     * its final place.
     */
    private int slideDistance;
    /**
     * One shared animation instance; startBlinkAnimation cancels the old one before creating a new
     * one, and stopAnimations cancels it on destroy.
     */
    private AlphaAnimation blinkAnimation;

    public BatteryFragment() {
        super(R.layout.fragment_detail_battery, R.string.battery_saver, ThemeColors.ModuleType.BATTERY);
    }

    @Override
    public void setupHeader(View headerView) {
        Logger.debug("onCreateView");

        Analytics.logEvent("Battery_Page_Viewed");
        com.ralrilin.booster.utils.Analytics.logEvent("Battery","Page_Viewed");

        iconLayout = rootView.findViewById(R.id.layout_battery_icon);
        blockLayout = rootView.findViewById(R.id.layout_battery_block);
        //add battery images.
        for (int i = 1; i <= 6; i++) {
            // Resolves ids by name, so the layout must declare img_battery1 to img_battery6; a
            // missing id makes findViewById return null and later visibility calls on that image
            // would fail.
            int identifier = getResources().getIdentifier("img_battery" + i, "id", MBApplication.getInstance().getPackageName());
            ImageView imgView = (ImageView) rootView.findViewById(identifier);
            batteryImages.add(imgView);
        }
        textLayout = rootView.findViewById(R.id.layout_battery_text);
        remainingTipText = (TextView) rootView.findViewById(R.id.txt_battery_remaining_tip);
        remainingHourText = (TextView) rootView.findViewById(R.id.txt_battery_remaining_hour);
        remainingHourUnitText = (TextView) rootView.findViewById(R.id.txt_battery_remaining_hour_unit);
        remainingMinuteText = (TextView) rootView.findViewById(R.id.txt_battery_remaining_minute);
        remainingMinuteUnitText = (TextView) rootView.findViewById(R.id.txt_battery_remaining_minute_unit);
        savedLayout = rootView.findViewById(R.id.layout_battery_saved);
        savedTipText = (TextView) rootView.findViewById(R.id.txt_battery_saved_tip);
        savedValueText = (TextView) rootView.findViewById(R.id.txt_battery_saved_value);
        optimizeText = (TextView) rootView.findViewById(R.id.btn_optimize_txt);
        optimizeSaveMinText = (TextView) rootView.findViewById(R.id.btn_optimize_save_min);
        // Observers are registered with this fragment as the owner so onDestroy can remove them
        // all with one removeObservers call.
        MBApplication.sessionTracker.addObserver(this, "SYSTEM_BATTERY_STATE_CHANGED", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                updateBoostButtonState();
            }
        });

        // A scan started by loadData ends here, so the list is built or the screen leaves once
        // fresh scan results exist.
        MBApplication.sessionTracker.addObserver(this, "SCAN_BATTERY_FINISHED", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                setupExpandableList();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fast repeated taps are ignored so goBack and the analytics events fire once per
                // deliberate tap.
                if (!ClickUtils.isFastDoubleClick()) {
                    Analytics.logEvent("BatteryDetail_Back_Clicked");
                    com.ralrilin.booster.utils.Analytics.logEvent("Battery","Detail_Back_Clicked");

                    goBack();
                }
            }
        });
    }

    @Override
    protected int getHeaderHeightMin() {
        // The collapsed header uses the mid list header height from resources as its floor.
        return MBApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.observable_list_header_height_mid);
    }

    @Override
    public void setupViews() {
        savedHeight = savedLayout.getHeight();
        iconHeight = iconLayout.getHeight();
        blockWidth = blockLayout.getWidth();
        savedLayoutParams = (LinearLayout.LayoutParams) savedLayout.getLayoutParams();
        iconLayoutParams = (LinearLayout.LayoutParams) iconLayout.getLayoutParams();
        textLayoutParams = (LinearLayout.LayoutParams) textLayout.getLayoutParams();
        blockLayoutParams = (FrameLayout.LayoutParams) blockLayout.getLayoutParams();

        slideDistance = listView.getHeight();
        // enterMode comes from the fragment arguments in onCreate; when arguments exist without
        // the key, Bundle.getInt returns 0 and the slide-in is skipped.
        if (enterMode == 1) {
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, slideDistance, 0);
            translateAnimation.setInterpolator(new DecelerateInterpolator());
            translateAnimation.setDuration(AnimationConfig.durationW);
            listView.startAnimation(translateAnimation);
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        // Data is loaded only after the measurements above, since loading may rebuild the list or
        // leave the screen.
        loadData();
        revealContent();
    }

    @Override
    public void updateBoostButtonState() {
        // Recomputes the saving from the currently checked apps and pushes it to the saved value,
        // the button labels and the button enabled state, then refreshes the header time and
        // battery graphic.
        super.updateBoostButtonState();
        int saveMin = getEstimatedSaving();
        savedValueText.setText(formatDuration(saveMin));
        updateOptimizeButton(saveMin);

        // A saving of zero, for example when no app is checked, disables the boost button so
        // nothing runs with an empty selection.
        if (saveMin == 0) {
            boostButton.setEnabled(false);
        } else {
            boostButton.setEnabled(true);
        }
        updateRemainingTime();

        updateBatteryLevel(BatteryMonitor.getInstance().getBatteryPercent());

    }

    @Override
    public void bindAdapter() {
        final List<Integer> groupLayouts = new ArrayList<>();
        final List groupVhList = new ArrayList<>();
        final List<Integer> childLayouts = new ArrayList<>();
        final List childVhList = new ArrayList<>();


        groupDataList = new ArrayList<>();

        // Remote config switch that defaults to true when the key is absent.
        boolean enableBoostControl = HSConfig.getBoolean(true, new String[]{"Application", "ChargeLocker", "BatterySwitch"});

        // The charging control row appears only when the charging module is off and the config
        // switch allows it; it starts collapsed and holds one empty child item.
        if (!ChargingModuleManager.isChargingModuleEnabled() && enableBoostControl) {

            BoostGroupData chargingGroupData = new BoostGroupData(MBApplication.getInstance().getResources().getString(R.string.charge_boost_control_title), true);
            chargingGroupData.setIconRes(R.mipmap.charge_boost_control_icon);
            chargingGroupData.setIsExpanded(false);
            chargingGroupData.addChild(new BaseItemData());

            // Each layout is appended together with its view holder class, so the layout and
            // holder lists stay index-aligned for the adapter.
            groupLayouts.add(R.layout.fragment_battery_charging_control_item);
            groupVhList.add(ChargingBoostControlViewHolder.class);

            groupDataList.add(chargingGroupData);


            Analytics.logEvent("BatteryDetail_ChargeSwitch_Viewed");
            com.ralrilin.booster.utils.Analytics.logEvent("ChargeLocker","BatteryDetail_ChargeSwitch_Viewed");
        }
        groupLayouts.add(R.layout.expandable_group);
        groupVhList.add(BatteryGroupViewHolder.class);
        childLayouts.add(R.layout.expandable_child_batery);
        childVhList.add(BatteryAppItemViewHolder.class);

        appList = new ArrayList<>();
        appList.addAll(batteryManager.sortAppsByUsage());


        List<BoostItemData> runningList = new ArrayList<>();
        List<BoostItemData> adviceList = new ArrayList<>();
        // Splits the apps by their checked flag, e.g. five apps with two checked give a running
        // group of two and an advice group of three.
        for (BoostItemData data : appList) {
            if (data.isChecked()) {
                runningList.add(data);
            } else {
                adviceList.add(data);
            }
        }

        if (runningList.size() > 0) {
            BoostGroupData runningGroupData = new BoostGroupData(MBApplication.getInstance().getResources().getString(R.string.txt_battery_group_running), true);
            for (BoostItemData data : runningList) {
                // Each child is linked back to its new group, replacing any group link from an
                // earlier bind.
                data.setGroupData(runningGroupData);
                runningGroupData.addChild(data);
            }
            groupDataList.add(runningGroupData);
        }

        if (adviceList.size() > 0) {
            BoostGroupData adviceGroupData = new BoostGroupData(getString(R.string.txt_battery_group_advice), true);
            for (BoostItemData data : adviceList) {
                data.setIsChecked(false);
                data.setGroupData(adviceGroupData);
                adviceGroupData.addChild(data);
            }
            groupDataList.add(adviceGroupData);
        }


        adapter = new ExpandableAdapter(expandableListView, groupLayouts, groupVhList, childLayouts, childVhList);
        adapter.setDataSource(groupDataList);
        expandableListView.setAdapter(adapter);
        // Groups flagged as expanded are opened after the adapter is attached; the charging group
        // was set collapsed above, so it stays closed.
        for (int groupPos = 0; groupPos < adapter.getGroupCount(); groupPos++) {
            BaseGroupData groupDataItem = groupDataList.get(groupPos);
            if (groupDataItem.isExpanded()) {
                expandableListView.expandGroup(groupPos);
            }
        }


        adapter.setOnViewHolderClickedListener(new BaseViewHolder.OnViewHolderClickedListener() {
            @Override
            public void onGroupClicked(View viewClicked, int groupPos, BaseGroupData groupData) {
                // Tapping a group header toggles it by the data's expanded flag, then refreshes
                // the adapter to redraw the group row.
                if (groupData.isExpanded()) {
                    expandableListView.collapseGroup(groupPos);
                } else {
                    expandableListView.expandGroup(groupPos);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onChildClicked(View viewClicked, int groupPos, int childPos, BaseItemData childData) {


            }

            @Override
            public void onGroupChecked(View viewClicked, int groupPos, boolean isChecked, BaseGroupData groupData) {
                // After the group flag changes, the exclude list is synced to each child's current
                // checked state: checked children are removed from it and unchecked ones added.
                // The analytics event is logged once per child inside the loop.
                groupData.setIsChecked(isChecked);
                adapter.notifyDataSetChanged();

                updateBoostButtonState();
                //update the ignore list.
                List childList = groupData.getChildren();
                for (BaseItemData data : (List<BaseItemData>) childList) {
                    BoostItemData itemData = (BoostItemData) data;
                    if (itemData.isChecked()) {
                        BatteryPrefs.getInstance().removeFromExcludeList(((BoostItemData) data).getPackageName());
                    } else {
                        BatteryPrefs.getInstance().addToExcludeList(((BoostItemData) data).getPackageName());
                    }
                    Analytics.logEvent("Battery_Group_CheckBox_Clicked");
                    com.ralrilin.booster.utils.Analytics.logEvent("Battery","Group_CheckBox_Clicked");
                }


            }

            @Override
            public void onChildChecked(View viewClicked, int groupPos, int childPos, BaseItemData childData) {
                // Toggles the child, then refreshes the list and button before syncing the exclude
                // list, so the saving shown matches the new state.
                childData.switchCheckedState();

                adapter.notifyDataSetChanged();
                updateBoostButtonState();
                BoostItemData boostItemData = (BoostItemData) childData;
                String check = "";
                if (boostItemData.isChecked()) {
                    check = "Check";
                    BatteryPrefs.getInstance().removeFromExcludeList(((BoostItemData) boostItemData).getPackageName());
                } else {
                    check = "UnCheck";
                    BatteryPrefs.getInstance().addToExcludeList(((BoostItemData) boostItemData).getPackageName());
                }
                Map<String, String> analyticMap = new ArrayMap<>();
                analyticMap.put("Result", check);
                Analytics.logEvent("Battery_child_CheckBox_Clicked", analyticMap);
                com.ralrilin.booster.utils.Analytics.logEvent("Battery","vhild_CheckBox_Clicked","Result_"+check);

            }
        });

        // Applies the theme background after the list is rebuilt.
        setBackColor(ThemeColors.getBackgroundColor(themeMode));
    }

    @Override
    public List<BoostItemData> getGroupData() {
        // Returns the monitor's checked apps, not the appList snapshot.
        return batteryManager.getCheckedApps();
    }

    @Override
    public void onBoostClick(View v) {
        // The count is increased before the path is chosen, so the Times value logged by either
        // optimize method is read after this increase.
        BoostPrefs.increaseOptimizeCount();
        Logger.debug("VERSION.SDK_INT:" + Build.VERSION.SDK_INT);
        // Below API 18 only the basic optimize runs; on newer versions an enabled accessibility
        // service leads to super optimize, otherwise requestOptimize decides whether to ask first.
        if (Build.VERSION.SDK_INT < 18) {
            startBasicOptimize();
        } else {
            if (PermissionManager.isAccessibilityEnabled()) {
                Logger.debug("isAccessibilityGranted true");
                startSuperOptimize();
            } else {
                Logger.debug("isAccessibilityGranted false");
                requestOptimize();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read here, before views exist, so setupViews can decide whether to play the
            // slide-in.
            enterMode = getArguments().getInt("battery_enter_mode");
        }
    }

    /**
     * Hides each zero part of the remaining time with its unit, e.g. 0 h 45 min shows only "45"
     * and its unit, 2 h 0 min shows only "2" and its unit, and 0 h 0 min shows just the tip text.
     */
    private void updateRemainingTime() {
        long remainingHour = BatteryMonitor.getInstance().getRemainingHours();
        long remainingMinutes = BatteryMonitor.getInstance().getRemainingMinutes();
        if (remainingHour == 0) {
            remainingHourText.setVisibility(View.GONE);
            remainingHourUnitText.setVisibility(View.GONE);
        } else {
            remainingHourText.setVisibility(View.VISIBLE);
            remainingHourUnitText.setVisibility(View.VISIBLE);
            remainingHourText.setText(String.valueOf(remainingHour));
        }

        if (remainingMinutes == 0) {
            remainingMinuteText.setVisibility(View.GONE);
            remainingMinuteUnitText.setVisibility(View.GONE);
        } else {
            remainingMinuteText.setVisibility(View.VISIBLE);
            remainingMinuteUnitText.setVisibility(View.VISIBLE);
            remainingMinuteText.setText(String.valueOf(remainingMinutes));
        }
        // Each text field is replaced with the view the helper returns, so later code works on
        // that returned view.
        remainingTipText = ViewUtils.ensureTrailingNewline(remainingTipText);
        remainingHourText = ViewUtils.ensureTrailingNewline(remainingHourText);
        remainingHourUnitText = ViewUtils.ensureTrailingNewline(remainingHourUnitText);
        remainingMinuteText = ViewUtils.ensureTrailingNewline(remainingMinuteText);
        remainingMinuteUnitText = ViewUtils.ensureTrailingNewline(remainingMinuteUnitText);
    }

    @Override
    public void onHeaderOffsetChanged(int offset, int fullHeight, int miniHeight) {
        // The distance over which the header collapses, e.g. full 600 px and mini 200 px give 400
        // px of travel.
        float totalDelta = fullHeight - miniHeight;
        float tipSizeBig = MBApplication.getInstance().getResources().getDimension(R.dimen.battery_remaining_time_tip_size);
        float remainingTimeSizeBig = MBApplication.getInstance().getResources().getDimension(R.dimen.battery_remaining_time_value);

        float remainingUnitSizeBig = MBApplication.getInstance().getResources().getDimension(R.dimen.battery_remaining_time_unit);

        float tipSizeSmall = MBApplication.getInstance().getResources().getDimension(R.dimen.battery_remaining_time_tip_size_min);
        float remainingTimeSizeSmall = MBApplication.getInstance().getResources().getDimension(R.dimen.battery_remaining_time_value_min);
        float remainingUnitSizeSmall = MBApplication.getInstance().getResources().getDimension(R.dimen.battery_remaining_time_unit_min);


        if (offset <= 0) {
            // Restores every measurement taken in setupViews, so scrolling back to the top undoes
            // all scaling and fading.
            headerLayoutParams.height = fullHeight;
            iconLayout.setVisibility(View.VISIBLE);
            iconLayoutParams.height = iconHeight;
            iconLayoutParams.weight = 3.0f;
            blockLayoutParams.width = blockWidth;
            textLayoutParams.leftMargin = 0;

            remainingTipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipSizeBig);
            remainingHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, remainingTimeSizeBig);
            remainingHourUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, remainingUnitSizeBig);
            remainingMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, remainingTimeSizeBig);
            remainingMinuteUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, remainingUnitSizeBig);

            savedLayout.setVisibility(View.VISIBLE);
            savedLayout.setAlpha(1);
            savedLayoutParams.height = savedHeight;
            savedLayout.setTranslationY(0);
        } else if (offset <= totalDelta) {
            headerLayoutParams.height = Float.valueOf(fullHeight - offset).intValue();

            // Fraction of the collapse done, e.g. offset 100 of 400 gives 0.25: the icon height
            // becomes 75 percent of its full value, its weight 2.25, the block width 75 percent,
            // and the text margin 5 dp converted to pixels.
            float progress = offset / totalDelta;
            iconLayout.setVisibility(View.VISIBLE);
            iconLayoutParams.height = Float.valueOf(iconHeight * (1 - progress)).intValue();
            iconLayoutParams.weight = 3.0f * (1 - progress);
            blockLayoutParams.width = Float.valueOf(blockWidth * (1 - progress)).intValue();
            textLayoutParams.leftMargin = Float.valueOf(DisplayUtils.dpToPx(20) * progress).intValue();

            // Text sizes move linearly from the big dimension to the small one, reaching the small
            // size exactly at progress 1.
            float remainSize = remainingTimeSizeBig - (remainingTimeSizeBig - remainingTimeSizeSmall) * progress;
            float unitSize = remainingUnitSizeBig - (remainingUnitSizeBig - remainingUnitSizeSmall) * progress;
            float tipSize = tipSizeBig - (tipSizeBig - tipSizeSmall) * progress;
            remainingTipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipSize);
            remainingHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, remainSize);
            remainingHourUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitSize);
            remainingMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, remainSize);
            remainingMinuteUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitSize);


            // The saved block fades five times faster than the collapse and is gone after 20
            // percent, e.g. progress 0.1 gives alpha 0.5 and half its height, while progress 0.25
            // gives a negative alpha and hides it.
            float alpha = 1 - progress * 5;
            if (alpha <= 0) {
                savedLayout.setAlpha(0);
                savedLayout.setVisibility(View.GONE);
            } else {
                savedLayout.setVisibility(View.VISIBLE);
                savedLayout.setAlpha(alpha);
                // Moving it up by the offset keeps the fading block in step with the header as it
                // shrinks.
                savedLayout.setTranslationY(-offset);
                savedLayoutParams.height = Float.valueOf(alpha * savedHeight).intValue();
            }
        } else {
            // Past the collapse range everything is pinned to the small end: the icon hidden, the
            // block width zero, the full 20 dp margin and the small text sizes.
            headerLayoutParams.height = miniHeight;
            iconLayout.setVisibility(View.GONE);
            blockLayoutParams.width = 0;
            textLayoutParams.leftMargin = DisplayUtils.dpToPx(20);
            remainingTipText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tipSizeSmall);
            remainingHourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, remainingTimeSizeSmall);
            remainingHourUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, remainingUnitSizeSmall);
            remainingMinuteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, remainingTimeSizeSmall);
            remainingMinuteUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, remainingUnitSizeSmall);
            savedLayout.setVisibility(View.GONE);
        }
        remainingTipText = ViewUtils.ensureTrailingNewline(remainingTipText);
        remainingHourText = ViewUtils.ensureTrailingNewline(remainingHourText);
        remainingHourUnitText = ViewUtils.ensureTrailingNewline(remainingHourUnitText);
        remainingMinuteText = ViewUtils.ensureTrailingNewline(remainingMinuteText);
        remainingMinuteUnitText = ViewUtils.ensureTrailingNewline(remainingMinuteUnitText);
        // The layout params were changed in place, so a layout request is needed before the new
        // sizes take effect.
        headerView.requestLayout();
    }

    @Override
    protected void setBoostButtonEnabled(boolean enabled) {
        // The two text labels inside the button follow the enabled state with the enabled or
        // disabled text colors.
        super.setBoostButtonEnabled(enabled);
        if (enabled) {
            optimizeText.setTextColor(ContextCompat.getColor(MBApplication.getInstance(), R.color.btn_boost_text_enable));
            optimizeSaveMinText.setTextColor(ContextCompat.getColor(MBApplication.getInstance(), R.color.btn_boost_text_enable));
        } else {
            optimizeText.setTextColor(ContextCompat.getColor(MBApplication.getInstance(), R.color.btn_boost_text_disable));
            optimizeSaveMinText.setTextColor(ContextCompat.getColor(MBApplication.getInstance(), R.color.btn_boost_text_disable));
        }
    }

    /**
     * Turns minutes into hours and minutes, e.g. 125 gives "2h 5m", 45 gives "45m", 60 gives "1h
     * 0m" and 0 gives "0m"; the hours part is left out when it is zero.
     */
    private String formatDuration(int totalMin) {
        String durationStr = "";
        int hour = (int) (totalMin / 60);
        if (hour > 0) {
            durationStr = hour + "h" + " ";
        }

        int minute = (int) (totalMin % 60);
        if (minute >= 0) {
            durationStr += minute + "m";
        }
        return durationStr;
    }

    private void updateOptimizeButton(int saveTime) {
        // Both labels come from remote config and default to an empty string.
        String topTitle = HSConfig.getString("", new String[]{"Application", "BatteryModule", "OptimizeButton", "ButtonDisplayStyle", "foreString"});
        String bottomTitle = HSConfig.getString("", new String[]{"Application", "BatteryModule", "OptimizeButton", "ButtonDisplayStyle", "laterString"});
        optimizeText.setText(topTitle);
        // An empty bottom string clears the second label; otherwise the saving is formatted into
        // it and wrapped in parentheses, e.g. a config of "save %s" with 125 minutes shows "(save
        // 2h 5m)".
        if (TextUtils.isEmpty(bottomTitle)) {
            optimizeSaveMinText.setText("");
        } else {
            bottomTitle = String.format(bottomTitle, formatDuration(saveTime));
            optimizeSaveMinText.setText("(" + bottomTitle + ")");
        }

    }

    /**
     * Reports a change when the sizes differ or any snapshot item is missing from the monitor's
     * current list, e.g. the same size with one app swapped out still counts as changed; the check
     * relies on the items' equals method.
     */
    private boolean isListChanged() {

        boolean ischanged = false;
        if (appList.size() != batteryManager.sortAppsByUsage().size()) {
            ischanged = true;
        }
        if (!ischanged) {
            for (BoostItemData boostItemData : appList) {
                if (batteryManager.sortAppsByUsage().contains(boostItemData)) {

                } else {
                    ischanged = true;
                    break;
                }
            }
        }
        return ischanged;
    }

    /**
     * Leaves for BatteryDoneFragment when the session is not checked or the monitor has no apps,
     * and in the no-apps case also marks the battery as optimized; otherwise it rebuilds the list
     * only when the apps changed, keeping expansion and scroll state on repeated calls.
     */
    public void setupExpandableList() {
        if (!batteryManager.isSessionChecked() || batteryManager.sortAppsByUsage().size() == 0) {
            if (batteryManager.sortAppsByUsage().size() == 0) {
                BoostPrefs.markBatteryOptimized();
            }
            navigateToDefault(BatteryDoneFragment.class);
        } else {
            if (isListChanged()) {
                bindAdapter();
            }
        }
    }


    /**
     * Logs the click with the current count, resets the saved optimize state in BatteryPrefs, then
     * shows the battery float window with argument 1.
     */
    private void startSuperOptimize() {
        int times = BoostPrefs.getOptimizeCount();
        Map<String, String> analyticMap = new ArrayMap<>();
        analyticMap.put("OptimizeMethod", "Super");
        analyticMap.put("Times", String.valueOf(times));
        Analytics.logEvent("Battery_Optimize_Clicked", analyticMap);
        Analytics.endEvent("Battery_Optimize_Clicked");
        com.ralrilin.booster.utils.Analytics.logEvent("Battery","Detail_Optimize_Clicked","OptimizeMethod_Super-Times_"+String.valueOf(times));
        BatteryPrefs.getInstance().resetOptimizeState();
        FloatWindowManager.getInstance().showBatteryFloat(1);
    }

    /**
     * Same logging as the super path but labeled Basic; it leaves the optimize state untouched and
     * shows the float window with argument 2.
     */
    private void startBasicOptimize() {
        int times = BoostPrefs.getOptimizeCount();
        Map<String, String> analyticMap = new ArrayMap<>();
        analyticMap.put("OptimizeMethod", "Basic");
        analyticMap.put("Times", String.valueOf(times));
        Analytics.logEvent("Battery_Optimize_Clicked", analyticMap);
        Analytics.endEvent("Battery_Optimize_Clicked");
        com.ralrilin.booster.utils.Analytics.logEvent("Battery","Detail_Optimize_Clicked","OptimizeMethod_Basic-Times_"+String.valueOf(times));
        FloatWindowManager.getInstance().showBatteryFloat(2);
    }

    /**
     * Asks before optimizing only when the config flag, which defaults to true, is on and
     * BoostPrefs says the alert should be shown; in every other case it goes straight to basic
     * optimize.
     */
    public void requestOptimize() {

        boolean enableAuth = HSConfig.getBoolean(true, new String[]{"Application", "BatteryModule", "Authorization", "Condition", "Enable"});

        if (!enableAuth) {
            startBasicOptimize();
        } else {
            if (!BoostPrefs.shouldShowPermissionAlert()) {
                startBasicOptimize();
            } else {
                // A detached fragment has no context for the dialog, so the call ends without
                // optimizing or counting an alert.
                if (getContext() == null) {
                    return;
                }
                // The alert count is increased before the dialog is shown, so it counts dialogs
                // shown, whatever the user picks.
                BatteryPrefs.getInstance().incrementAlertShowCount();

                // The dialog offers the full saving for super optimize and half of it for basic,
                // e.g. 45 minutes shows "45m" and "22m" through integer division.
                String superTime = formatDuration(getEstimatedSaving());
                String basicTime = formatDuration(getEstimatedSaving() / 2);
                optimizeDialog = new PermissionAlert(superTime, basicTime);
                optimizeDialog.setListener(new PermissionAlert.AlertListener() {
                    @Override
                    public void onBasicClick() {
                        startBasicOptimize();
                    }

                    @Override
                    public void onSuperClick() {
                        startSuperOptimize();
                    }
                });
                // Each choice in the dialog starts the matching optimize path; the dialog is kept
                // in a field so stopAnimations can dismiss it.
                optimizeDialog.showAlert(getActivity());
            }
        }
    }

    /**
     * Hides every segment and clears its running animation, then builds a new blink that is not
     * yet started; updateBatteryLevel starts it on the top visible segment.
     */
    public void startBlinkAnimation() {
        //hide all battery images.
        for (ImageView imageView : batteryImages) {
            imageView.clearAnimation();
            imageView.setAlpha(255);
            imageView.setVisibility(View.INVISIBLE);
        }
        if (blinkAnimation != null) {
            blinkAnimation.cancel();
        }
        blinkAnimation = new AlphaAnimation(1.0f, 0.5f);
        final int size = appList.size();
        // More apps blink faster: up to 10 apps gives 1000 ms per pass, 11 to 20 gives 800 ms and
        // more than 20 gives 500 ms.
        Long duration = size<=10?1000L:(size<=20?800L:500L);
        blinkAnimation.setDuration(duration);
        blinkAnimation.setInterpolator(new AccelerateInterpolator());
        // Reverse repeat makes the segment fade from full to half alpha and back, repeating for as
        // long as it runs.
        blinkAnimation.setRepeatCount(Integer.MAX_VALUE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);

    }

    /**
     * Resets the graphic, then maps the percent to the top segment to show, e.g. 50 gives index 2,
     * so segments 0 to 2 are shown and segment 2 blinks.
     */
    public void updateBatteryLevel(float level) {
        startBlinkAnimation();

        Logger.debug("batteryLevel:" + level);

        // Values at or below 25, and any value outside 0 to 100 such as a negative or over-100
        // reading, leave the index at 0, showing one segment.
        int index = 0;
        if (level <= 25) {
            index = 0;
        }

        if (level > 25 && level <= 35) {
            index = 1;
        }
        if (level > 35 && level <= 65) {
            index = 2;
        }
        if (level > 65 && level <= 85) {
            index = 3;
        }
        if (level > 85 && level <= 95) {
            index = 4;
        }
        if (level > 95 && level <= 100) {
            index = 5;
        }

        Logger.debug("animIndex:" + index);
        // The loop makes segments visible up to the index and stops after starting the blink
        // there, so higher segments stay invisible from the reset.
        for (int i = 0; i < batteryImages.size(); i++) {
            ImageView imageView = batteryImages.get(i);
            if (i <= index) {
                imageView.setVisibility(View.VISIBLE);
            }
            if (i == index) {
                imageView.startAnimation(blinkAnimation);
                break;
            }
        }
    }

    /**
     * Adds up the estimate for each checked app in the snapshot, e.g. checked apps of 30 and 15
     * minutes give 45; below API 16 the total is halved to 22 by integer division.
     */
    public int getEstimatedSaving() {
        int estimatedSaving = 0;
        for (BoostItemData data : appList) {
            if (data.isChecked()) {
                estimatedSaving += data.estimateMinutes();
            }
        }
        int finalSaving;
        if (Build.VERSION.SDK_INT < 16) {
            finalSaving = (int) (estimatedSaving / 2);
        } else {
            finalSaving = estimatedSaving;
        }
        return finalSaving;
    }

    @Override
    public boolean isBackEnabled() {
        // Logs every back request before the parent decides whether back is allowed.
        com.ralrilin.booster.utils.Analytics.logEvent("Battery","Back_Clicked");
        return super.isBackEnabled();
    }

    @Override
    public void loadData() {
        if (!batteryManager.isSessionChecked()) {
            navigateToDefault(BatteryDoneFragment.class);
        } else {
            Analytics.logEvent("BatteryDetail_Page_Viewed");
            com.ralrilin.booster.utils.Analytics.logEvent("Battery","Detail_Page_Viewed");
            if (batteryManager.isScanExpired() || batteryManager.sortAppsByUsage().size() == 0) {
                batteryManager.requestScan();
            } else {
                setupExpandableList();
            }
        }
    }

    /**
     * Both resources are checked for null since the blink and the dialog are created only on some
     * paths.
     */
    public void stopAnimations() {
        if (blinkAnimation != null) {
            blinkAnimation.cancel();
        }
        if (optimizeDialog != null) {
            optimizeDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the observers stops later battery or scan notifications from touching the views
        // of this destroyed fragment.
        stopAnimations();
        MBApplication.sessionTracker.removeObservers(this);
    }
}
