/*
 * Builds the app's main dashboard screen. It picks a list or grid layout from a config flag, shows
 * or hides the ad, cooler, battery and boost controls, and wires click handlers that count taps in
 * BoostPrefs, log analytics and navigate to the memory, junk, battery, CPU, app-manager or
 * boost-result screens. updateDashboard fills the readings once the root view is laid out and
 * again from loadData, counting each number up from 0 through ObjectAnimator property names that
 * resolve to the public setters below. A Timer refreshes the CPU temperature every 8 seconds on
 * the UI thread. A battery-state observer overwrites the battery reading and cancels the battery
 * count-up, and onDestroy stops both.
 */
package com.ralrilin.booster.boost;

import android.animation.ArgbEvaluator;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormerio.affiliateads.AdFactory;
import com.tormerio.affiliateads.StartButton;
import com.tormerio.affiliateads.UI.HSStyleButton;
import com.tormerio.app.analytics.Analytics;
import com.tormerio.commons.config.HSConfig;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.AppListManager;
import com.ralrilin.booster.alarm.BatteryMonitor;
import com.ralrilin.booster.alarm.BlockedNotificationManager;
import com.ralrilin.booster.alarm.CpuBooster;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.appmanager.AppManagerActivity;
import com.ralrilin.booster.boost.battery.BatteryFragment;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.view.DashboardBar;
import com.ralrilin.booster.boost.cpu.CpuFragment;
import com.ralrilin.booster.boost.cpu.CpuUsageMonitor;
import com.ralrilin.booster.boost.junk.JunkFragment;
import com.ralrilin.booster.boost.memory.MemoryDoneFragment;
import com.ralrilin.booster.boost.memory.MemoryFragment;
import com.ralrilin.booster.common.BaseFragment;
import com.ralrilin.booster.config.AnimationConfig;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.DisplayUtils;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.SystemUtils;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Inherits rootView, titleView, notificationButton and themeMode from BaseFragment and navigates
 * through its navigateToDefault, navigateWithRedirect and navigateToWithTransition helpers.
 */
public class MainFragment extends BaseFragment {

    private DashboardBar dashboardBar;

    private TextView memoryPercentText;
    private TextView junkSizeText;
    private TextView batteryPercentText;
    private TextView cpuTemperatureText;
    private TextView cpuTemperatureSymbolView;
    private ImageView appManagerIcon;
    private View memoryBtnView;
    private View junkBtnView;
    private View batteryBtnView;
    private View contentView;
    private View batteryIcon;
    private View cpuAppManagerView;
    private View boostBtnBg;
    private View boostLayout;
    private View boostBtn;
    private View frameLayoutButtons;
    private View dashboardBarLayout;

    private ImageView titleCoolerButton;
    private FrameLayout affiliateAdContainer;
    private Timer cpuTimer;

    private ValueAnimator batteryAnimator;
    private ValueAnimator cpuTemperatureAnimator;
    /**
     * Parallel tables with 14 entries each: batteryIcons[i] is the icon for levels above
     * batteryLevels[i-1] and up to batteryLevels[i], and index 0 covers exactly 0, so both arrays
     * must keep the same length and order.
     */
    private final int[] batteryLevels;
    private final int[] batteryIcons;

    /**
     * previousColorIndex is the AnimationConfig.colors index the background last animated to;
     * batteryLevelIndex holds the target index that buildBackColorSequence last computed.
     */
    private int previousColorIndex;
    private int batteryLevelIndex;

    private static final int[] cpuTemperatureIcons = {
            R.mipmap.cpu_temperature_main_20_down,
            R.mipmap.cpu_temperature_main_20_28,
            R.mipmap.cpu_temperature_main_29_39,
            R.mipmap.cpu_temperature_main_40_49,
            R.mipmap.cpu_temperature_main_50_up
    };

    public MainFragment() {
        batteryLevels = new int[]{0, 5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 95, 99, 100};
        batteryIcons = new int[]{
                R.mipmap.battery_0,
                R.mipmap.battery_1_5,
                R.mipmap.battery_6_10,
                R.mipmap.battery_11_20,
                R.mipmap.battery_21_30,
                R.mipmap.battery_31_40,
                R.mipmap.battery_41_50,
                R.mipmap.battery_51_60,
                R.mipmap.battery_61_70,
                R.mipmap.battery_71_80,
                R.mipmap.battery_81_90,
                R.mipmap.battery_91_95,
                R.mipmap.battery_96_99,
                R.mipmap.battery_100
        };
        // Starting at the last color means the first buildBackColorSequence call walks from the
        // end of AnimationConfig.colors toward the theme's index.
        previousColorIndex = AnimationConfig.colors.length - 1;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Must run before every titleView and rootView lookup below, since those read from the
        // inflated layout.
        inflateLayout(getLayoutId(), inflater, container, savedInstanceState);

        setTitleBarStyle(false);
        setRightButtonVisible(true);

        AdFactory.getInstance().clearCache();

        affiliateAdContainer = (FrameLayout) titleView.findViewById(R.id.layout_affiliatead_button);
        // When this flag is false, the container is hidden and no ad button is created at all.
        boolean enableAffiliateAd = HSConfig.getBoolean(true, new String[]{"Application", "FunctionSwitch", "enableAffiliateAD"});
        if (enableAffiliateAd) {
            affiliateAdContainer.setVisibility(View.VISIBLE);
            StartButton affiliateAdButton = AdFactory.getInstance().create(getContext(), "Button1", "assets://pic2");
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            affiliateAdContainer.addView(affiliateAdButton, frameLayoutParams);
            affiliateAdButton.setContentChangeListener(new HSStyleButton.ContentChangeListener() {
                @Override
                public void onContentChange(String contentName, List<String> changeItems) {
                }
            });

        } else {
            affiliateAdContainer.setVisibility(View.GONE);
        }

        titleCoolerButton = (ImageView) titleView.findViewById(R.id.title_cooler_button);
        boolean enableCpu = CpuBooster.getInstance().isCpuEnabledInConfig();
        // The click listener is attached even when the button is GONE, but a GONE view receives no
        // taps.
        titleCoolerButton.setVisibility(enableCpu ? View.VISIBLE : View.GONE);
        titleCoolerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap that ClickUtils reports as a fast repeat is dropped, so a double tap
                // navigates once.
                if (!ClickUtils.isFastDoubleClick()) {
                    navigateToDefault(CpuFragment.class);
                    Analytics.logEvent("Main_CPU_Clicked");
                }
            }
        });

        // Fills the view fields that the listeners below and the timer's showCpuTemperature depend
        // on, so it has to precede both.
        findViews();

        startCpuTimer();

        dashboardBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick()) {
                    // Incrementing before reading makes the logged Times include this tap; the
                    // count goes both to the keyed event and to the Main category event as the
                    // label Times_N.
                    BoostPrefs.increaseDashboardClickTimes();
                    final int times = BoostPrefs.getDashboardClickTimes();
                    Analytics.logEvent("Main_Dashboardbar_Clicked", "Times", String.valueOf(times));
                    com.ralrilin.booster.utils.Analytics.logEvent("Main",
                            "Dashboardbar_Clicked", "Times_" + times);
                }
            }
        });

        memoryBtnView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick()) {
                    BoostPrefs.increaseMemoryClickTimes();
                    final int times = BoostPrefs.getMemoryClickTimes();
                    Analytics.logEvent("Main_Memory_Clicked", "Times", String.valueOf(times));
                    com.ralrilin.booster.utils.Analytics.logEvent("Main",
                            "Memory_Clicked", "Times_" + times);

                    // In list layout both transition arguments are LIRO; in grid layout the first
                    // becomes SCALE. Battery and junk use the same rule.
                    if (HSConfig.getBoolean(true, new String[]{"Application", "NewMainScreen", "ListScreenVisibility"})) {
                        navigateWithRedirect(MemoryFragment.class, null, Transition.LIRO, Transition.LIRO);
                    } else {
                        navigateWithRedirect(MemoryFragment.class, null, Transition.SCALE, Transition.LIRO);
                    }
                }
            }
        });

        // Registered with this fragment as owner. Cancelling batteryAnimator stops the 0-to-N
        // count-up from overwriting the fresh value, and intValue truncates, so 57.9 shows as 57.
        MBApplication.sessionTracker.addObserver(this, "SYSTEM_BATTERY_STATE_CHANGED", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                com.tormerio.commons.utils.Logger.debug("HS_BATTERY_STATE_CHANGED:" + BatteryMonitor.getInstance().getBatteryPercent());
                int batteryLeft = Float.valueOf(BatteryMonitor.getInstance().getBatteryPercent()).intValue();
                com.tormerio.commons.utils.Logger.debug("battery_level_remaining: " + batteryLeft);
                if (batteryAnimator != null) {
                    batteryAnimator.cancel();
                }
                batteryPercentText.setText(String.valueOf(batteryLeft));
                batteryIcon.setBackgroundResource(getBatteryIcon(batteryLeft));
            }
        });

        cpuAppManagerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.logEvent("Main_AppManager_Clicked");

                Intent intent = new Intent(v.getContext(), AppManagerActivity.class);
                // Starts through the view's context, then overrides the pending transition on the
                // host activity; overridePendingTransition only affects a transition if it comes
                // right after startActivity. This handler has no fast-double-click check.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                v.getContext().startActivity(intent);

                if (HSConfig.getBoolean(true, new String[]{"Application", "NewMainScreen", "ListScreenVisibility"})) {
                    getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                } else {
                    getActivity().overridePendingTransition(R.anim.scale_in, R.anim.scale_out);
                }
            }
        });

        batteryBtnView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick()) {
                    BoostPrefs.increaseBatteryClickTimes();

                    String page;

                    // The page label only feeds analytics and does not change the destination:
                    // unchecked session gives Done, checked and unexpired gives Detail, otherwise
                    // Scanning. It is read before navigating, so it reflects state at tap time.
                    if (!BatteryMonitor.getInstance().isSessionChecked()) {
                        page = "Done";
                    } else if (!BatteryMonitor.getInstance().isScanExpired()) {
                        page = "Detail";
                    } else {
                        page = "Scanning";
                    }

                    if (HSConfig.getBoolean(true, new String[]{"Application", "NewMainScreen", "ListScreenVisibility"})) {
                        navigateWithRedirect(BatteryFragment.class, null, Transition.LIRO, Transition.LIRO);
                    } else {
                        navigateWithRedirect(BatteryFragment.class, null, Transition.SCALE, Transition.LIRO);
                    }

                    // The counter was already incremented at the top, so Times includes this tap.
                    final int times = BoostPrefs.getBatteryClickTimes();
                    final Map<String, String> map = new ArrayMap<String, String>();
                    map.put("Page", page);
                    map.put("Times", String.valueOf(times));
                    Analytics.logEvent("Main_Battery_Clicked", map);
                    com.ralrilin.booster.utils.Analytics.logEvent("Main",
                            "Battery_Clicked",
                            "-Page_" + page + "-Times_" + String.valueOf(times));
                }
            }
        });

        junkBtnView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!ClickUtils.isFastDoubleClick()) {
                    BoostPrefs.increaseJunkClickTimes();

                    final int times = BoostPrefs.getJunkClickTimes();
                    Analytics.logEvent("Main_Junk_Clicked", "Times", String.valueOf(times));
                    com.ralrilin.booster.utils.Analytics.logEvent("Main",
                            "Junk_Clicked", "Times_" + String.valueOf(times));
                    Bundle bundle = new Bundle();
                    // JunkFragment receives the key PAGE_IN_FROM with the value 101; the memory
                    // and battery screens get a null bundle instead.
                    bundle.putInt("PAGE_IN_FROM", 101);
                    if (HSConfig.getBoolean(true, new String[]{"Application", "NewMainScreen", "ListScreenVisibility"})) {
                        navigateWithRedirect(JunkFragment.class, bundle, Transition.LIRO, Transition.LIRO);
                    } else {
                        navigateWithRedirect(JunkFragment.class, bundle, Transition.SCALE, Transition.LIRO);
                    }

                }
            }
        });

        // boostBtnBg has to be found here because setBackColor writes to it, and the color
        // animation starts only later in updateDashboard.
        boostBtnBg = rootView.findViewById(R.id.btn_boost_bg);
        boostLayout = rootView.findViewById(R.id.layout_btn_boost);
        boostBtn = rootView.findViewById(R.id.btn_boost);

        boolean isBtnBoostShow = HSConfig.getBoolean(true, new String[]{"Application", "NewMainScreen", "BoostVisibility"});

        Logger.debug("isBtnBoostShow:" + isBtnBoostShow);

        if (isBtnBoostShow) {
            boostLayout.setVisibility(View.VISIBLE);

            View.OnClickListener boostClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (!ClickUtils.isFastDoubleClick()) {
                        BoostPrefs.increaseBoostClickTimes();
                        final int times = BoostPrefs.getBoostClickTimes();
                        // Only the event name depends on MemoryScanner.isAvailable (Boost vs
                        // Boosted); both branches end and log the same way and navigate
                        // identically below.
                        if (MemoryScanner.getInstance().isAvailable()) {
                            Analytics.logEvent("Main_Boost_Clicked", "Times", String.valueOf(times));
                            Analytics.endEvent("Main_Boost_Clicked");
                            com.ralrilin.booster.utils.Analytics.logEvent("Main",
                                    "Boost_Clicked", "Times_" + String.valueOf(times));
                        } else {
                            Analytics.logEvent("Main_Boosted_Clicked", "Times", String.valueOf(times));
                            Analytics.endEvent("Main_Boosted_Clicked");
                            com.ralrilin.booster.utils.Analytics.logEvent("Main",
                                    "Boosted_Clicked", "Times_" + String.valueOf(times));
                        }

                        final Bundle bundle = new Bundle();
                        // Opens MemoryDoneFragment directly with BOOST_MODE 0 and the TIBO
                        // transition, without passing through MemoryFragment.
                        bundle.putInt("BOOST_MODE", 0);
                        navigateToWithTransition(MemoryDoneFragment.class, bundle, Transition.TIBO);
                    }

                }
            };
            // The listener goes on the whole boostLayout, so a tap anywhere in it, not only on
            // boostBtn, triggers the boost.
            boostLayout.setOnClickListener(boostClickListener);
        } else {
            boostLayout.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onRootViewLaidOut() {
        super.onRootViewLaidOut();
        // The dashboard waits for the first layout pass before animating.
        updateDashboard();
    }

    // Hook for temperature updates; currently does nothing.
    private void onCpuTemperatureChanged(float cpuTemperature) {
    }

    /**
     * Looks up the dashboard views, sets the °C/°F symbol from BoostPrefs, and sizes the button
     * row from how many buttons are shown.
     */
    private void findViews() {
        appManagerIcon = (ImageView) rootView.findViewById(R.id.main_appmanager_icon);
        contentView = rootView.findViewById(R.id.content_view);
        dashboardBar = (DashboardBar) rootView.findViewById(R.id.dashboardbar);
        memoryBtnView = rootView.findViewById(R.id.memory_btn_view);
        memoryPercentText = (TextView) rootView.findViewById(R.id.txt_memory_percent_value);
        junkBtnView = rootView.findViewById(R.id.junk_btn_view);
        junkSizeText = (TextView) rootView.findViewById(R.id.txt_junk_size_value);
        batteryBtnView = rootView.findViewById(R.id.battery_btn_view);
        batteryPercentText = (TextView) rootView.findViewById(R.id.txt_battery_percent_value);
        batteryIcon = rootView.findViewById(R.id.main_battery_icon);
        cpuAppManagerView = rootView.findViewById(R.id.cpu_appmanager_view);
        cpuTemperatureText = (TextView) rootView.findViewById(R.id.txt_cpu_temperature);
        cpuTemperatureSymbolView = (TextView) rootView.findViewById(R.id.tv_cpu_temperature_symbol);
        cpuTemperatureSymbolView.setText(BoostPrefs.isFahrenheit() ? getString(R.string.temperature_f) : getString(R.string.temperature_c));

        boostBtn = rootView.findViewById(R.id.btn_boost);
        dashboardBarLayout = rootView.findViewById(R.id.layout_dashboardbar);

        boolean listEnabled = HSConfig.getBoolean(true, new String[]{"Application", "NewMainScreen", "ListScreenVisibility"});

        // calculate the weight of frame_layout_buttons based on the number of buttons
        frameLayoutButtons = rootView.findViewById(R.id.frame_layout_buttons);
        LinearLayout.LayoutParams relativeLayoutParams = (LinearLayout.LayoutParams) frameLayoutButtons.getLayoutParams();

        // Weight starts at 4 buttons. In list layout it drops by one for a disabled battery and
        // one for a disabled app list, then is multiplied by 4; for example, both disabled gives
        // (4-1-1)*4 = 8, while grid layout always gets 16.
        int weight = 4;

        if (listEnabled) {
            final boolean batteryEnabled = BatteryMonitor.getInstance().isBatteryEnabled();
            // Only the battery button's visibility is changed here; the app-list case changes the
            // weight alone.
            batteryBtnView.setVisibility(batteryEnabled ? View.VISIBLE : View.GONE);
            if (!batteryEnabled) {
                weight--;
            }

            if (!AppListManager.getInstance().isAppEnabled()) {
                weight--;
            }
        }
        relativeLayoutParams.weight = weight * 4;
        // The margin needs dashboardBarLayout's measured height, so it is read inside this
        // callback rather than directly. For example, a 200px bar on a density where 30dp is 90px
        // gives topMargin 110, placing the boost button 30dp above the bar's bottom edge.
        addLayoutListener(frameLayoutButtons, new Runnable() {
            @Override
            public void run() {
                final int dashboardBarHeight = dashboardBarLayout.getHeight();
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) boostLayout.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                layoutParams.topMargin = dashboardBarHeight - DisplayUtils.dpToPx(30);
            }
        });
    }

    /**
     * Target of the backColor animator: each animated frame paints the same color on the title,
     * content, dashboard bar and boost background.
     */
    public void setBackColor(int color) {
        setTitleBackgroundColor(color);
        contentView.setBackgroundColor(color);
        dashboardBar.setBackgroundColor(color);
        boostBtnBg.setBackgroundColor(color);
    }

    /**
     * Called by reflection from ObjectAnimator through the property name txtMemoryPercentValue, so
     * renaming this method or making it non-public breaks the animation. The same holds for the
     * three setters below and setBackColor.
     */
    public void setTxtMemoryPercentValue(final int value) {
        memoryPercentText.setText(String.valueOf(value));
    }

    /**
     * Despite the junk label, updateDashboard feeds this the storage usage percent.
     */
    public void setTxtJunkPercentValue(int value) {
        junkSizeText.setText(String.valueOf(value));
    }

    public void setTxtBatteryPercentValue(int value) {
        batteryPercentText.setText(String.valueOf(value));
    }

    /**
     * The timer's showCpuTemperature writes the same TextView, so during the one-second count-up
     * either source may show last.
     */
    public void setTxtCpuTemperature(int value) {
        cpuTemperatureText.setText(String.valueOf(value));
    }

    private void updateDashboard() {
        // The bar value comes from ThemeColors, not from the readings animated below.
        dashboardBar.setValue(ThemeColors.getBarValue());

        // The used-memory percent is truncated to int before animating, for example 63.8 becomes
        // 63.
        ValueAnimator memAnimator = ObjectAnimator.ofInt(this, "txtMemoryPercentValue", 0, (int) MemoryScanner.getInstance().getUsedPercent());
        memAnimator.setDuration(1000);
        memAnimator.setEvaluator(new IntEvaluator());
        memAnimator.start();

        ValueAnimator junkAnimator = ObjectAnimator.ofInt(this, "txtJunkPercentValue", 0, SystemUtils.getStorageUsagePercent());
        junkAnimator.setDuration(1000);
        junkAnimator.setEvaluator(new IntEvaluator());
        junkAnimator.start();

        final int batteryLeft = Float.valueOf(BatteryMonitor.getInstance().getBatteryPercent()).intValue();

        com.tormerio.commons.utils.Logger.debug("battery_level_remaining: " + batteryLeft);
        // The icon is set at once to its final level while the number counts up beside it.
        batteryIcon.setBackgroundResource(getBatteryIcon(batteryLeft));

        // Kept in a field, unlike the other animators, so the battery observer and onDestroy can
        // cancel it.
        batteryAnimator = ObjectAnimator.ofInt(this, "txtBatteryPercentValue", 0, batteryLeft);
        batteryAnimator.setDuration(1000);
        batteryAnimator.setEvaluator(new IntEvaluator());
        batteryAnimator.start();

        // ofInt receives the whole color path, and ArgbEvaluator blends between neighboring
        // entries, so every intermediate theme color is passed through within the one second.
        ValueAnimator colorAnimator = ObjectAnimator.ofInt(this, "backColor", buildBackColorSequence());
        colorAnimator.setDuration(1000);
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.start();

        final int temp = (int) CpuUsageMonitor.getCpuTemperature();
        // Truncates to whole Celsius before converting, whereas showCpuTemperature converts the
        // float first, so the two can differ by a degree in Fahrenheit mode.
        final int tempShown = BoostPrefs.isFahrenheit() ? (int) SystemUtils.celsiusToFahrenheit(temp) : temp;
        cpuTemperatureSymbolView.setText(BoostPrefs.isFahrenheit() ? getString(R.string.temperature_f) : getString(R.string.temperature_c));
        cpuTemperatureAnimator = ObjectAnimator.ofInt(this, "txtCpuTemperature", 0, tempShown);
        cpuTemperatureAnimator.setDuration(1000);
        cpuTemperatureAnimator.setEvaluator(new IntEvaluator());
        cpuTemperatureAnimator.start();

        // Passes the truncated Celsius value, while the timer passes the raw float.
        onCpuTemperatureChanged(temp);
    }

    /**
     * Builds the color path from previousColorIndex to the theme's index, both ends included. For
     * example, going from 5 to 2 gives length 4 and step j = -1, so the path is colors[5], [4],
     * [3], [2]. j is only computed when the two indices differ, so it never divides by zero; equal
     * indices give two copies of one color so the animator still has two values. The stored index
     * then becomes the next starting point.
     */
    private int[] buildBackColorSequence() {
        batteryLevelIndex = ThemeColors.getColorIndex(themeMode);
        int[] colorChangeSequence;
        if (previousColorIndex != batteryLevelIndex) {
            int arrayLength = Math.abs(batteryLevelIndex - previousColorIndex) + 1;
            colorChangeSequence = new int[arrayLength];
            int j = (batteryLevelIndex - previousColorIndex) / Math.abs(batteryLevelIndex - previousColorIndex);
            for (int i = 0; i < arrayLength; i++) {
                colorChangeSequence[i] = AnimationConfig.colors[previousColorIndex + j * i];
            }
        } else {
            colorChangeSequence = new int[]{AnimationConfig.colors[previousColorIndex], AnimationConfig.colors[previousColorIndex]};
        }
        previousColorIndex = batteryLevelIndex;

        return colorChangeSequence;
    }

    /**
     * Reads the CPU temperature on the Timer thread right away and then every 8 seconds. Each call
     * cancels any previous Timer and creates a new one. The one in cpuTimer is cancelled in onDestroy.
     */
    private void startCpuTimer() {
        // run executes on the Timer's own thread. A null activity, such as after detach, skips the
        // update, and view changes are posted to the UI thread because views may only be touched
        // there.
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                final float cpuTemperature = CpuUsageMonitor.getCpuTemperature();
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showCpuTemperature(cpuTemperature);
                            onCpuTemperatureChanged(cpuTemperature);
                        }
                    });
                }
            }
        };
        if (cpuTimer != null) {
            cpuTimer.cancel();
        }
        cpuTimer = new Timer();
        // No initial delay, then a fixed-delay repeat every 8000 ms measured from the previous
        // run.
        cpuTimer.schedule(task, 0L, 8000L);
    }

    private void showCpuTemperature(float cpuTemperature) {
        // isCpuC holds the isFahrenheit result, so true shows the Fahrenheit value and symbol.
        boolean isCpuC = BoostPrefs.isFahrenheit();
        String value = isCpuC ? String.valueOf((int) SystemUtils.celsiusToFahrenheit(cpuTemperature)) : String.valueOf((int) cpuTemperature);
        cpuTemperatureText.setText(value);
        // Strings come from the application instance instead of Fragment.getString, which throws
        // when the fragment is not attached.
        cpuTemperatureSymbolView.setText(isCpuC ? MBApplication.getInstance().getString(R.string.temperature_f) : MBApplication.getInstance().getString(R.string.temperature_c));
    }

    /**
     * Level 0 maps to the first icon. Any other level returns the icon at the first i where
     * batteryLevels[i-1] < level <= batteryLevels[i]; for example, 57 falls in (50, 60], giving i
     * = 7 and battery_51_60. Levels below 0 or above 100 fall through and return 0.
     */
    private int getBatteryIcon(int batteryLevel) {
        if (batteryLevel == 0) {
            return batteryIcons[0];
        } else {
            for (int i = 1; i < batteryLevels.length; i++) {
                if (batteryLevel > batteryLevels[i - 1]
                        && batteryLevel <= batteryLevels[i]) {
                    return batteryIcons[i];
                }
            }
            return 0;
        }
    }

    @Override
    public boolean isBackEnabled() {
        // Returning false here tells the base class that back is not enabled on this main screen.
        return false;
    }

    @Override
    public void loadData() {
        // Refreshes the notification button, the temperature and the dashboard, then logs a page
        // view with From=Reload and the current storage percent.
        com.tormerio.commons.utils.Logger.debug("reloadUI");

        // The notification button takes its current icon (new, badge or plain).
        if (BlockedNotificationManager.isActive()) {
            notificationButton.setBackgroundResource(getNotificationButtonIcon());
            notificationButton.setVisibility(View.VISIBLE);
            // Re-applies the blocking state from the allowed flag on every load, while the
            // remote switch leaves the cleaner on.
            BlockedNotificationManager.setBlockEnabled(BlockedNotificationManager.isBlockAllowed());
        } else {
            notificationButton.setVisibility(View.GONE);
        }

        // Updates the temperature right away instead of waiting for the next timer tick.
        showCpuTemperature(CpuUsageMonitor.getCpuTemperature());

        // Each call restarts every count-up from 0 and continues the color path from the index the
        // previous call stored.
        updateDashboard();

        final Map<String, String> map = new ArrayMap<String, String>();
        map.put("From", "Reload");
        map.put("Storage", String.valueOf(SystemUtils.getStorageUsagePercent()));
        Analytics.logEvent("Main_Page_Viewed", map);
    }

    @Override
    public void initViews() {
        // Sets the theme that buildBackColorSequence passes to ThemeColors.getColorIndex to pick
        // the target color.
        themeMode = ThemeColors.ModuleType.MAIN;
    }

    private int getLayoutId() {
        // The same ListScreenVisibility flag also selects transitions and button-row weighting, so
        // this layout choice and those behaviors stay consistent.
        return HSConfig.getBoolean(true, new String[]{"Application", "NewMainScreen", "ListScreenVisibility"}) ? R.layout.fragment_main_line : R.layout.fragment_main_grid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Cancels the battery count-up and drops its listeners, then cancels the Timer so no more
        // temperature tasks are scheduled.
        super.onDestroy();
        if (batteryAnimator != null) {
            batteryAnimator.cancel();
            batteryAnimator.removeAllUpdateListeners();
        }
        if (cpuTimer != null) {
            cpuTimer.cancel();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
