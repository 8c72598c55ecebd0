/*
 * Shows the CPU cooler detail screen: a header with the CPU temperature, a status label, a
 * thermometer graphic and a tinted background, above an expandable list of running apps that can
 * be checked before cooling. setupHeader binds the views and starts a timer that reads the
 * temperature off the main thread and posts each reading to the main thread. The first reading
 * builds the thermometer and animates the text and color; later readings update them in place.
 * Five Celsius bands (below 20, 20 to 29, 29 to 40, 40 to 50, 50 and up) pick the status text, the
 * color and the images. onHeaderOffsetChanged shrinks the header as the list scrolls, and
 * onBoostClick moves on to CpuDoneFragment.
 */
package com.ralrilin.booster.boost.cpu;

import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.CpuBooster;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.DetailFragment;
import com.ralrilin.booster.boost.battery.viewholder.BatteryGroupViewHolder;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.appinfo.BoostGroupData;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.boost.cpu.viewholder.CPUAppItemViewHolder;
import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.adapter.ExpandableAdapter;
import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;
import com.ralrilin.booster.common.expandablelist.data.BaseItemData;
import com.ralrilin.booster.common.expandablelist.viewholder.BaseViewHolder;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.DisplayUtils;
import com.ralrilin.booster.utils.SystemUtils;
import com.ralrilin.booster.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CpuFragment extends DetailFragment {

    /**
     * Loaded once, when the class is first used. Indices 0 to 4 are read, one per temperature
     * band, so the resource array must hold at least five colors. Entry 0 is also the start color
     * of the first background animation.
     */
    private static int[] temperatureColors = MBApplication.getContext().getResources().getIntArray(R.array.cpu_temperature_colors);

    /**
     * Two entries per band: the even index is the static outer image and the odd index is the
     * inner image that setupExpandableList makes pulse. For example, 35 degrees uses entries 4 and
     * 5.
     */
    private static int[] thermometerImages = {
            R.mipmap.thermometer_30_down,//< 20
            R.mipmap.thermometer_30_down,
            R.mipmap.thermometer_31_38_1,// 20-29
            R.mipmap.thermometer_31_38,
            R.mipmap.thermometer_39_44_1,//29-40
            R.mipmap.thermometer_39_44,
            R.mipmap.thermometer_45_54_1,//40-50
            R.mipmap.thermometer_45_54,
            R.mipmap.thermometer_55_up_1,//>=50
            R.mipmap.thermometer_55_up
    };

    /**
     * Snapshot of CpuBooster's items taken in bindAdapter; it is cleared and refilled on each
     * call.
     */
    private List<BoostItemData> runningApps = new ArrayList<>();

    /**
     * Last color the background was animated to. Later readings start a new animation only when
     * their band's color differs from it.
     */
    private int currentBackColor;

    private LinearLayout batteryTextLayout;    //电量等级布局
    private ImageView thermometerImage;
    private View cpuShapeView;
    private FrameLayout thermometerLayout;
    private TextView statusText, temperatureText, temperatureSymbolText, boostButtonText;

    private Timer temperatureTimer; //获取当前温度

    private int thermometerHeight = 0;  //温度计图片高度
    private int statusOffsetX = 0;//状态文字偏移量

    /**
     * True until the header first enters the partial-collapse range, so CPU_Upthrust is logged at
     * most once per fragment instance.
     */
    private boolean upthrustPending = true;

    public CpuFragment() {
        super(R.layout.fragment_detail_cpu, R.string.cpu_cooler, ThemeColors.ModuleType.CPU);
    }

    @Override
    public void loadData() {

    }

    @Override
    public void initViews() {

    }

    @Override
    public void setupHeader(View headerView) {
        // The same event goes to both analytics APIs; the second call also passes a category.
        Analytics.logEvent("CPUDetail_Viewed");
        com.ralrilin.booster.utils.Analytics.logEvent("CPU", "CPUDetail_Viewed");

        temperatureSymbolText = (TextView) rootView.findViewById(R.id.tv_temperature_symbol);
        // The unit symbol follows the same preference that decides whether readings are converted
        // to Fahrenheit before they are shown.
        temperatureSymbolText.setText(BoostPrefs.isFahrenheit() ? getString(R.string.temperature_f) : getString(R.string.temperature_c));
        temperatureSymbolText = ViewUtils.ensureTrailingNewline(temperatureSymbolText);
        batteryTextLayout = (LinearLayout) rootView.findViewById(R.id.layout_battery_text);
        temperatureText = ((TextView) rootView.findViewById(R.id.tv_cpu_temperature));
        cpuShapeView = rootView.findViewById(R.id.iv_cpu_shape);
        thermometerLayout = (FrameLayout) rootView.findViewById(R.id.layout_thermometers);
        expandableListView = ((GroupExpandableListView) rootView.findViewById(R.id.expandableListView));
        statusText = ((TextView) rootView.findViewById(R.id.tv_cpu_status));
        boostButtonText = (TextView) rootView.findViewById(R.id.btn_boost_text);

        // The first reading is taken at once; the timer is cancelled in onDestroy.
        startTemperatureTimer();
        setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores a second tap that comes too quickly, so goBack is not run twice.
                if (ClickUtils.isFastDoubleClick()) {
                    return;
                }
                goBack();
            }
        });

    }

    @Override
    public void setupViews() {
        // These are the expanded-state values that onHeaderOffsetChanged scales from. They need
        // the views to be laid out already, because getHeight and getLeft return zero before
        // layout.
        thermometerHeight = thermometerLayout.getHeight();
        // Distance the status text shifts left when the header is fully collapsed, which leaves it
        // 5 dp from its parent's left edge. For example, left 120 px with 5 dp = 15 px gives 105.
        statusOffsetX = statusText.getLeft() - DisplayUtils.dpToPx(5);
        revealContent();
    }

    @Override
    public void bindAdapter() {
        // Each call rebuilds the list from CpuBooster, so binding again does not duplicate rows.
        runningApps.clear();
        runningApps.addAll(CpuBooster.getInstance().getItems());
        List<BaseGroupData> groupData = new ArrayList<>();
        // Builds a single group titled with the app count; every app starts checked and is linked
        // back to the group. With no running apps the group is never added, so the adapter gets an
        // empty list and shows no rows.
        BoostGroupData group = new BoostGroupData(String.format(getString(R.string.txt_cpu_group_running), runningApps.size()), true);
        if (runningApps.size() > 0) {
            for (BoostItemData item : runningApps) {
                item.setIsChecked(true);
                item.setGroupData(group);
                group.addChild(item);
            }
            groupData.add(group);
        }

        adapter = new ExpandableAdapter(expandableListView, R.layout.expandable_group, BatteryGroupViewHolder.class, R.layout.cpu_app_list_view, CPUAppItemViewHolder.class);
        adapter.setDataSource(groupData);
        expandableListView.setAdapter(adapter);

        // Opens every group at first, so the apps are visible without tapping the header.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }
        adapter.setOnViewHolderClickedListener(new BaseViewHolder.OnViewHolderClickedListener() {
            @Override
            public void onGroupClicked(View view, int groupPosition, BaseGroupData groupData) {
                // Opens or closes the group based on its current state, then redraws.
                if (groupData.isExpanded()) {
                    expandableListView.collapseGroup(groupPosition);
                } else {
                    expandableListView.expandGroup(groupPosition);
                }
                adapter.notifyDataSetChanged();
            }


            @Override
            public void onGroupChecked(View view, int groupPosition, boolean isChecked, BaseGroupData groupData) {
                groupData.setIsChecked(isChecked);
                adapter.notifyDataSetChanged();
                // Refreshes the boost button after every selection change, here and in
                // onChildChecked.
                updateBoostButtonState();
            }

            @Override
            public void onChildClicked(View view, int groupPosition, int childPosition, BaseItemData child) {

            }

            @Override
            public void onChildChecked(View view, int groupPosition, int childPosition, BaseItemData child) {
                child.switchCheckedState();
                adapter.notifyDataSetChanged();
                updateBoostButtonState();
            }
        });

    }

    @Override
    public List<BoostItemData> getGroupData() {
        // Returns CpuBooster's checked items rather than the local runningApps snapshot.
        return CpuBooster.getInstance().getCheckedItems();
    }

    @Override
    public void onBoostClick(View view) {
        Analytics.logEvent("CPUDetail_Cool_Clicked");
        // The click is logged and ended as a single event before navigating.
        Analytics.endEvent("CPUDetail_Cool_Clicked");

        Bundle bundle = new Bundle();
        // CpuDoneFragment receives cpu_cool set to 1.
        bundle.putInt("cpu_cool", 1);
        navigateToWithBundle(CpuDoneFragment.class, bundle);
    }

    @Override
    protected int getHeaderHeightMin() {
        // The header collapses down to the mid header height rather than a smaller minimum.
        return MBApplication.getContext().getResources().getDimensionPixelOffset(R.dimen.observable_list_header_height_mid);
    }

    @Override
    public void onHeaderOffsetChanged(int offset, int maxOffset, int minOffset) {
        // Offsets from 0 up to this range blend between the expanded and collapsed layouts. For
        // example, maxOffset 600 and minOffset 200 give a range of 400.
        float headerHeightRange = maxOffset - minOffset;

        float statusSmallSize = MBApplication.getContext().getResources().getDimensionPixelOffset(R.dimen.cpu_status_small_size);
        float statusLargeSize = MBApplication.getContext().getResources().getDimensionPixelOffset(R.dimen.cpu_status_large_size);
        float temperatureSmallSize = MBApplication.getContext().getResources().getDimensionPixelOffset(R.dimen.cpu_temperature_small_size);
        float temperatureLargeSize = MBApplication.getContext().getResources().getDimensionPixelOffset(R.dimen.cpu_temperature_large_size);

        LinearLayout.LayoutParams thermometerLayoutParams = ((LinearLayout.LayoutParams) thermometerLayout.getLayoutParams());
        LinearLayout.LayoutParams batteryTextLayoutParams = (LinearLayout.LayoutParams) batteryTextLayout.getLayoutParams();

        // At the top or above it, the header uses the full expanded layout: large text, the CPU
        // shape opaque, and the thermometer at its measured height.
        if (offset <= 0) {  //max-max
            headerLayoutParams.height = maxOffset;
            thermometerLayout.setVisibility(View.VISIBLE);
            cpuShapeView.setVisibility(View.VISIBLE);

            cpuShapeView.setAlpha(1f);
            thermometerLayoutParams.height = thermometerHeight;
            thermometerLayoutParams.weight = 2;

            statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, statusLargeSize);
            temperatureText.setTextSize(TypedValue.COMPLEX_UNIT_PX, temperatureLargeSize);
            temperatureSymbolText.setTextSize(TypedValue.COMPLEX_UNIT_PX, temperatureLargeSize);

            batteryTextLayoutParams.leftMargin = 0;
            statusText.setTranslationX(0);

        } else if (offset <= headerHeightRange) {  //max-mid(header折叠)
            if (upthrustPending) {
                Analytics.logEvent("CPU_Upthrust");
                upthrustPending = false;
            }
            // The header loses one pixel per pixel of offset. In the example, offset 400 leaves
            // 200, which matches the collapsed branch.
            headerLayoutParams.height = Float.valueOf(maxOffset - offset).intValue();

            // Fraction of the range scrolled, from 0 to 1; offset 100 gives 0.25.
            float offsetPersent = (float) offset / headerHeightRange;
            thermometerLayout.setVisibility(View.VISIBLE);

            // The CPU shape fades five times faster than the rest, so it is fully hidden at 0.2 of
            // the range. At 0.1 its alpha is 0.5; at 0.25 it is already invisible.
            float cpuShapeAlpha = 1 - offsetPersent * 5;
            if (cpuShapeAlpha <= 0) {
                cpuShapeView.setAlpha(0);
                cpuShapeView.setVisibility(View.INVISIBLE);
            } else {
                cpuShapeView.setVisibility(View.VISIBLE);
                cpuShapeView.setAlpha(cpuShapeAlpha);
            }

            // Thermometer height and weight shrink linearly to zero as the header collapses.
            thermometerLayoutParams.height = Float.valueOf(thermometerHeight * (1 - offsetPersent)).intValue();
            thermometerLayoutParams.weight = 2 * (1 - offsetPersent);

            // Linear blend from the large size to the small one. With 40 px large, 20 px small and
            // 0.25 scrolled, the result is 35 px.
            float temperatureSize = temperatureLargeSize - (temperatureLargeSize - temperatureSmallSize) * offsetPersent;
            float statusSize = statusLargeSize - (statusLargeSize - statusSmallSize) * offsetPersent;

            statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, statusSize);
            temperatureText.setTextSize(TypedValue.COMPLEX_UNIT_PX, temperatureSize);
            temperatureSymbolText.setTextSize(TypedValue.COMPLEX_UNIT_PX, temperatureSize);

            // The text block moves right by up to 20 dp while the status text slides left by up to
            // statusOffsetX, both in proportion to the fraction.
            batteryTextLayoutParams.leftMargin = Float.valueOf(DisplayUtils.dpToPx(20) * offsetPersent).intValue();
            statusText.setTranslationX(Float.valueOf(-statusOffsetX * offsetPersent).intValue());

        } else {    //mid-min（header折叠完成）
            // Past the range, the header uses a fixed collapsed layout; the thermometer is taken
            // out of layout with GONE rather than only hidden.
            headerLayoutParams.height = minOffset;
            thermometerLayout.setVisibility(View.GONE);
            cpuShapeView.setVisibility(View.INVISIBLE);

            statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, statusSmallSize);
            temperatureText.setTextSize(TypedValue.COMPLEX_UNIT_PX, temperatureSmallSize);
            temperatureSymbolText.setTextSize(TypedValue.COMPLEX_UNIT_PX, temperatureSmallSize);

            batteryTextLayoutParams.leftMargin = DisplayUtils.dpToPx(20);
            statusText.setTranslationX(-statusOffsetX);
        }

        statusText = ViewUtils.ensureTrailingNewline(statusText);
        temperatureText = ViewUtils.ensureTrailingNewline(temperatureText);
        temperatureSymbolText = ViewUtils.ensureTrailingNewline(temperatureSymbolText);
        // The layout params were changed in place above, so a relayout is needed for them to take
        // effect.
        headerView.requestLayout();

    }

    @Override
    protected void setBoostButtonEnabled(boolean isEnable) {
        // Keeps the base behavior and only swaps the label color between the enabled and disabled
        // colors.
        super.setBoostButtonEnabled(isEnable);
        if (isEnable) {
            boostButtonText.setTextColor(ContextCompat.getColor(MBApplication.getContext(), R.color.btn_boost_text_enable));
        } else {
            boostButtonText.setTextColor(ContextCompat.getColor(MBApplication.getContext(), R.color.btn_boost_text_disable));
        }
    }

    @SuppressWarnings("unused")
    public void setCpuTemperatureTextView(float cpuTemperature) {
        temperatureText.setText(String.valueOf((int) cpuTemperature));
        temperatureText = ViewUtils.ensureTrailingNewline(temperatureText);
    }

    private void showTemperature(float cpuTemperature) {
        // The reading arrives from the timer, so the fragment may already be detached; without an
        // activity nothing is shown.
        if (getActivity() != null) {
            statusText.setText(getStatusText(cpuTemperature));
            statusText = ViewUtils.ensureTrailingNewline(statusText);
            showThermometerImages(cpuTemperature);
            // Must run after showThermometerImages, which creates the thermometerImage this
            // animates.
            setupExpandableList();

            // Counts up from 0 to the reading over one second, converted to Fahrenheit first when
            // that unit is chosen. The band checks always use the unconverted Celsius value.
            ObjectAnimator temperatureAnimator = ObjectAnimator.ofFloat(this, "cpuTemperatureTextView", 0, BoostPrefs.isFahrenheit() ? SystemUtils.celsiusToFahrenheit(cpuTemperature) : cpuTemperature);
            temperatureAnimator.setDuration(1000);
            temperatureAnimator.setEvaluator(new FloatEvaluator());
            temperatureAnimator.start();

            currentBackColor = getBackColorFor(cpuTemperature);
            // ObjectAnimator looks up a setter named for backColor on this fragment. ArgbEvaluator
            // blends each color channel, so the background fades from the first band's color to
            // the current band's.
            ObjectAnimator bgColorAnimator = ObjectAnimator.ofInt(this, "backColor", temperatureColors[0], currentBackColor);
            bgColorAnimator.setDuration(1000);
            bgColorAnimator.setEvaluator(new ArgbEvaluator());
            bgColorAnimator.start();

        }

    }

    private void setupExpandableList() {
        // Pulses the thermometer image between transparent and opaque, one second each way, with
        // no end.
        AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
        alphaAnim.setDuration(1000);
        alphaAnim.setRepeatCount(Animation.INFINITE);
        alphaAnim.setRepeatMode(Animation.REVERSE);
        alphaAnim.setInterpolator(new LinearInterpolator());

        thermometerImage.startAnimation(alphaAnim);

    }

    private void showThermometerImages(float cpuTemperature) {
        if (getActivity() != null) {
            FragmentActivity context = getActivity();
            // Builds two new image views on each call and stacks them centered in
            // thermometerLayout. The outer image is added last, so it is drawn on top.
            ImageView outerCircleImage = new ImageView(context);
            thermometerImage = new ImageView(context);
            outerCircleImage.setAdjustViewBounds(true);
            thermometerImage.setAdjustViewBounds(true);

            // Bands are checked on the raw Celsius value; a reading of exactly 29 falls into the
            // third band, entries 4 and 5.
            if (cpuTemperature < 20) {//Cool
                outerCircleImage.setImageResource(thermometerImages[0]);
                thermometerImage.setImageResource(thermometerImages[1]);
            } else if (cpuTemperature >= 20 && cpuTemperature < 29) {//Normal
                outerCircleImage.setImageResource(thermometerImages[2]);
                thermometerImage.setImageResource(thermometerImages[3]);
            } else if (cpuTemperature >= 29 && cpuTemperature < 40) {//Heat
                outerCircleImage.setImageResource(thermometerImages[4]);
                thermometerImage.setImageResource(thermometerImages[5]);
            } else if (cpuTemperature >= 40 && cpuTemperature < 50) {//Overheat
                outerCircleImage.setImageResource(thermometerImages[6]);
                thermometerImage.setImageResource(thermometerImages[7]);
            } else {//Excessive Heat
                outerCircleImage.setImageResource(thermometerImages[8]);
                thermometerImage.setImageResource(thermometerImages[9]);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;

            thermometerLayout.addView(thermometerImage, params);
            thermometerLayout.addView(outerCircleImage, params);

        }
    }

    private String getStatusText(float cpuTemperature) {
        // Uses the same bands as showThermometerImages and getBackColorFor, so changing a
        // threshold means changing all three.
        if (cpuTemperature < 20) {
            return MBApplication.getContext().getString(R.string.cpu_status_cool);
        } else if (cpuTemperature >= 20 && cpuTemperature < 29) {
            return MBApplication.getContext().getString(R.string.cpu_status_normal);
        } else if (cpuTemperature >= 29 && cpuTemperature < 40) {
            return MBApplication.getContext().getString(R.string.cpu_status_heat);
        } else if (cpuTemperature >= 40 && cpuTemperature < 50) {
            return MBApplication.getContext().getString(R.string.cpu_status_overheat);
        } else {
            return MBApplication.getContext().getString(R.string.cpu_status_excessive_heat);
        }
    }

    private int getBackColorFor(float cpuTemperature) {
        // Returns one of five colors; for example, 45 degrees returns temperatureColors[3].
        if (cpuTemperature < 20) {
            return temperatureColors[0];
        } else if (cpuTemperature >= 20 && cpuTemperature < 29) {
            return temperatureColors[1];
        } else if (cpuTemperature >= 29 && cpuTemperature < 40) {
            return temperatureColors[2];
        } else if (cpuTemperature >= 40 && cpuTemperature < 50) {
            return temperatureColors[3];
        } else {
            return temperatureColors[4];
        }
    }

    private void startTemperatureTimer() {
        TimerTask updateTempTask = new TimerTask() {
            // Read and written only inside the posted Runnable, so it is only touched on the main
            // thread.
            private boolean firstRun = true;

            @Override
            public void run() {
                // Read on the timer's own thread; all UI work is posted to the main thread below.
                final float cpuTemperature = CpuUsageMonitor.getCpuTemperature();
                MBApplication.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        // first reading animates the whole header, later readings update it in place
                        if (firstRun) {
                            showTemperature(cpuTemperature);
                            firstRun = false;
                        } else {
                            // Later readings set the text directly, without the count-up
                            // animation.
                            setCpuTemperatureTextView(BoostPrefs.isFahrenheit() ? SystemUtils.celsiusToFahrenheit(cpuTemperature) : cpuTemperature);
                            statusText.setText(getStatusText(cpuTemperature));
                            statusText = ViewUtils.ensureTrailingNewline(statusText);
                            int color = getBackColorFor(cpuTemperature);
                            // Animates only when the band changes, starting from the last target
                            // color. It then records the new target so the next reading compares
                            // against it.
                            if (color != currentBackColor) {
                                ObjectAnimator bgColorAnimator = ObjectAnimator.ofInt(CpuFragment.this, "backColor", currentBackColor, color);
                                bgColorAnimator.setDuration(1000);
                                bgColorAnimator.setEvaluator(new ArgbEvaluator());
                                bgColorAnimator.start();
                                currentBackColor = color;
                            }
                        }
                    }
                });

            }
        };

        temperatureTimer = new Timer();
        // Runs at once and then every 20 seconds until onDestroy cancels the timer.
        temperatureTimer.schedule(updateTempTask, 0, 20000);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further scheduled readings; clearing the field keeps this check correct
        // if onDestroy runs again.
        if (temperatureTimer != null) {
            temperatureTimer.cancel();
            temperatureTimer = null;
        }
    }

}
