/*
 * Shows the CPU cool-down result screen. Depending on the "cpu_cool" argument, it either plays a
 * cooling animation or goes straight to the shared done screen. The animation path is a chain of
 * end callbacks: a 3-second snow growth, then a scale-and-fade of that snow, then a mask fade-in.
 * Only when the mask fade ends does it build the result Bundle and navigate to DoneFragment.
 * Alongside the chain, twelve snowflake views follow twelve screen-relative paths and the title
 * and content backgrounds fade between theme colours. The animating flag is set at the start of
 * the chain and cleared at its end, and blocks back navigation in between.
 */
package com.ralrilin.booster.boost.cpu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.CpuBooster;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.DoneFragment;
import com.ralrilin.booster.boost.MainFragment;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.BoostSettings;
import com.ralrilin.booster.boost.cpu.view.SnowFlake;
import com.ralrilin.booster.boost.cpu.view.SnowGrowView;
import com.ralrilin.booster.common.BaseFragment;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;

public class CpuDoneFragment extends BaseFragment {
    private FrameLayout snowMoveContainer;
    private RelativeLayout cpuCoolContent;
    private SnowGrowView snowGrowView;
    private View maskLayout;
    /**
     * Filled by initSnowPaths; the path at index i is paired with snowMoveContainer child i in
     * startSnowAnimations.
     */
    private List<Path> snowPaths;
    private AnimatorSet animatorSet;
    private ObjectAnimator backColorAnimator;
    private ObjectAnimator maskAlphaAnimator;
    /**
     * This field and snowFadeSet hold the running chain stages so cancelAnimations can stop them;
     * each is nulled once cancelled.
     */
    private ValueAnimator growAnimator;
    private AnimatorSet snowFadeSet;
    private CpuBooster cpuManager = CpuBooster.getInstance();
    /**
     * True from startCoolDownAnimation until the mask fade ends; while true, goBack does nothing
     * and isBackEnabled returns true without acting.
     */
    private boolean animating;
    /**
     * Set in onViewCreated; it selects the SCALE transition into DoneFragment only for the
     * direct-done case.
     */
    private boolean useScaleTransition;
    /**
     * Sum of the content card's bottom and the title height, refreshed on each root layout pass.
     */
    private int cardBottomOffset;


    @Override
    public void loadData() {
    }

    @Override
    public void initViews() {
        // The ordinal of themeMode is sent to DoneFragment as BUNDLE_DONE_FROM_FUNCTION.
        themeMode = ThemeColors.ModuleType.CPU;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateLayout(R.layout.fragment_cpu_done, inflater, container, savedInstanceState);

        // The counter rises on every view creation, so a recreated view counts again.
        BoostPrefs.setCpuDoneCount(BoostPrefs.getCpuDoneCount() + 1);
        setTitleRes(R.string.cpu_cool_down_title);
        setTitleBackgroundColor(ContextCompat.getColor(getContext(), R.color.cpu_cooled_title));
        // findViews must run after inflateLayout because it reads rootView.
        findViews();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindClickListener();

        // Expects an arguments Bundle; a missing "cpu_cool" entry leaves the screen idle, and a
        // value stored as a non-Integer would fail the cast.
        Integer cpuCool = (Integer) getArguments().get("cpu_cool");
        if (cpuCool != null) {
            switch (cpuCool) {
                // Value 1 plays the full animation and later opens the done screen with no
                // transition; 2 opens it at once with a scale transition; any other value does
                // neither.
                case 1:
                useScaleTransition = false;
                startCoolDownAnimation();
                break;
                case 2:
                useScaleTransition = true;
                showDirectDone();
                break;
                default:
                useScaleTransition = false;
                break;
            }
        }
    }

    @Override
    public void goBack() {
        // Ignored while animating, so that the chain itself is what reaches the done screen.
        if (!animating) {
            navigateTo(MainFragment.class);
        }
    }

    @Override
    public boolean isBackEnabled() {
        Logger.debug("onBackPressed" + animating);
        // When not animating, it logs the display time, stops any held animators, leaves, and
        // returns false; while animating it returns true with no other effect.
        if (!animating) {
            Analytics.logEvent("CPUDone_Dismiss", "Dismiss_Way", "System_Back");
            long adStartTime = BoostPrefs.getSessionStartTime();
            long timeDelta = System.currentTimeMillis() - adStartTime;
            // The +1 counts a partial second as a whole one: 0 ms gives "1s" and 2500 ms gives "3s".
            int timeDeltaSecond = (int) (timeDelta / 1000) + 1;
            String timeDeltaSecondStr = timeDeltaSecond + "s";
            // The same figure is logged under the same event name to two different Analytics
            // classes.
            Analytics.logEvent("Ad_Display_Time", "Time", timeDeltaSecondStr);
            com.ralrilin.booster.utils.Analytics.logEvent("Ad_Display_Time", "Time", timeDeltaSecondStr);

            cancelAnimations();
            goBack();
            return false;
        }
        return true;
    }

    @Override
    public void onRootViewLaidOut() {
        // Reads layout positions, which only hold real values once the views have been laid out.
        cardBottomOffset = cpuCoolContent.getBottom() + titleView.getHeight();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops the chain so that no end callback navigates or touches views after detaching.
        cancelAnimations();
    }

    private void bindClickListener() {
        setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fast repeat taps are dropped; during the animation a tap only logs an event and
                // stays on the page.
                if (!ClickUtils.isFastDoubleClick()) {
                    if (animating) {
                        Analytics.logEvent("CPU_CleanPage_Viewed", "Dismiss_Way", "Other");
                    } else {
                        goBack();
                    }
                }
            }
        });
    }

    /**
     * Listeners are removed before cancel() because cancel() also dispatches onAnimationEnd,
     * which would otherwise continue the chain.
     */
    private void cancelAnimations() {
        if (snowFadeSet != null) {
            snowFadeSet.removeAllListeners();
            snowFadeSet.cancel();
            snowFadeSet = null;
        }

        if (growAnimator != null) {
            growAnimator.removeAllListeners();
            growAnimator.cancel();
            growAnimator = null;
        }

        if (animatorSet != null) {
            animatorSet.removeAllListeners();
            animatorSet.cancel();
            animatorSet = null;
        }

        // No listener removal is needed here, since backColorAnimator is never given one.
        if (backColorAnimator != null) {
            backColorAnimator.cancel();
            backColorAnimator = null;
        }

        if (maskAlphaAnimator != null) {
            maskAlphaAnimator.removeAllListeners();
            maskAlphaAnimator.cancel();
            maskAlphaAnimator = null;
        }
    }

    private void startCoolDownAnimation() {
        animating = true;
        // Ends the booster session, then applies the boost with the total and checked item counts.
        CpuBooster.getInstance().onSessionEnd();

        // Apply current boost
        cpuManager.applyCpuBoost(cpuManager.getItems().size(), cpuManager.getCheckedItems().size());

        // Paths and flakes are built in matching order and count, twelve each, because
        // startSnowAnimations pairs them by index.
        initSnowPaths();
        addSnowViews();

        // The grow stage's end callback starts playSnowFadeOut, so the rest of the chain hangs on
        // this listener.
        growAnimator = snowGrowView.play(3000, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                playSnowFadeOut();
            }
        });

        // The background colour and flake motion run alongside the grow stage rather than being
        // chained to it.
        startBackColorAnimation();
        startSnowAnimations();
    }

    private void showDirectDone() {
        Analytics.logEvent("CPUDirectDone");
        // Draws the grow view directly and hides it, so no chain stage runs and animating stays
        // false; back navigation therefore works at once.
        snowGrowView.setDrawDirect(true);
        snowGrowView.setVisibility(View.INVISIBLE);
        openDoneActivity();
    }

    private void findViews() {
        snowGrowView = (SnowGrowView) rootView.findViewById(R.id.snow_grow_view);
        cpuCoolContent = (RelativeLayout) rootView.findViewById(R.id.rl_cpu_cool_content);
        snowMoveContainer = (FrameLayout) rootView.findViewById(R.id.fl_snow_move_container);
        maskLayout = rootView.findViewById(R.id.mask_layout);
        // Stays hidden until fadeInMask shows it.
        maskLayout.setVisibility(View.GONE);
    }

    // Setter for the "backColor" property animated by backColorAnimator
    public void setBackColor(int color) {
        // ObjectAnimator calls this by reflection on each frame for "backColor", so it must stay
        // public with this name and a single int parameter.
        setTitleBackgroundColor(color);
        cpuCoolContent.setBackgroundColor(color);
    }

    private void initSnowPaths() {
        // Coordinates are integer fractions of the screen: eighths of the width and tenths of the
        // height. Negative fractions or fractions above one start or end flakes off screen. For
        // example, on a 1080x1920 screen the first path starts at (-135, -192) and ends at (540,
        // 1728).
        int width = SystemUtils.getScreenWidth();
        int height = SystemUtils.getScreenHeight();
        snowPaths = new ArrayList<>();

        Path path;

        path = new Path();
        path.moveTo(-(width * 1) / 8, -(height * 1) / 10);
        path.cubicTo(width * 2 / 8, height / 10, width / 8, height * 8 / 10, width * 4 / 8, height * 9 / 10);
        snowPaths.add(path);

        path = new Path();
        path.moveTo(width * 9 / 8, height * 1 / 10);
        path.quadTo(width * 5 / 8, height * 1 / 10, width * 6 / 8, height * 9 / 10);
        snowPaths.add(path);

        path = new Path();
        path.moveTo(width * 7 / 8, -(height * 1) / 10);
        path.quadTo(width * 1 / 8, height * 1 / 10, -(width * 1) / 8, height * 11 / 10);
        snowPaths.add(path);

        path = new Path();
        path.moveTo(width * 4 / 8, -(height * 1) / 10);
        path.quadTo(width * 9 / 8, height * 5 / 10, width * 4 / 8, height * 11 / 10);
        snowPaths.add(path);

        path = new Path();
        path.moveTo(width * 6 / 8, -(height * 1) / 10);
        path.quadTo(width * 2 / 8, height * 2 / 10, width * 2 / 8, height * 9 / 10);
        snowPaths.add(path);

        path = new Path();
        path.moveTo(width * 5 / 8, height * 6 / 10);
        path.quadTo(width * 7 / 8, height * 8 / 10, width * 7 / 8, height * 10 / 10);
        snowPaths.add(path);

        path = new Path();
        path.moveTo(width * 4 / 8, -(height * 1) / 10);
        path.quadTo(width * 7 / 8, height * 3 / 10, width * 2 / 8, height * 8 / 10);
        snowPaths.add(path);

        path = new Path();
        path.moveTo(-(width * 5) / 8, height * 1 / 10);
        path.cubicTo(width * 3 / 8, height * 1 / 10, width * 6 / 8, height * 9 / 10, width * 10 / 8, height * 7 / 10);
        snowPaths.add(path);

        path = new Path();
        path.moveTo(width * 8 / 8, height * 4 / 10);
        path.quadTo(width * 5 / 8, height * 10 / 10, -(width * 3) / 8, height * 12 / 10);
        snowPaths.add(path);

        path = new Path();
        path.moveTo(width * 2 / 8, -(height * 1) / 10);
        path.quadTo(width * 3 / 8, height * 8 / 10, width * 9 / 8, height * 8 / 10);
        snowPaths.add(path);

        path = new Path();
        path.moveTo(width * 5 / 8, -(height * 1) / 10);
        path.quadTo(width * 6 / 8, height * 6 / 10, -(width * 1) / 8, height * 6 / 10);
        snowPaths.add(path);

        path = new Path();
        path.moveTo(width * 6 / 8, height * 4 / 10);
        path.quadTo(width * 2 / 8, height * 5 / 10, width * 2 / 8, height * 11 / 10);
        snowPaths.add(path);

    }

    private void addSnowViews() {
        // Each flake gets its own FlakeParams pair; the order of the addView calls decides which
        // path each flake follows.
        SnowFlake.FlakeParams params = new SnowFlake.FlakeParams(0.4f, 1.0f);
        SnowFlake snowView = new SnowFlake(getContext(), params);
        snowMoveContainer.addView(snowView);


        params = new SnowFlake.FlakeParams(0.3f, 0.7f);
        snowView = new SnowFlake(getContext(), params);
        snowMoveContainer.addView(snowView);

        params = new SnowFlake.FlakeParams(0.1f, 0.5f);
        snowView = new SnowFlake(getContext(), params);
        snowMoveContainer.addView(snowView);

        params = new SnowFlake.FlakeParams(0.3f, 0.65f);
        snowView = new SnowFlake(getContext(), params);
        snowMoveContainer.addView(snowView);

        params = new SnowFlake.FlakeParams(0.1f, 0.4f);
        snowView = new SnowFlake(getContext(), params);
        snowMoveContainer.addView(snowView);

        params = new SnowFlake.FlakeParams(0.1f, 0.41f);
        snowView = new SnowFlake(getContext(), params);
        snowMoveContainer.addView(snowView);

        params = new SnowFlake.FlakeParams(0.2f, 0.32f);
        snowView = new SnowFlake(getContext(), params);
        snowMoveContainer.addView(snowView);

        params = new SnowFlake.FlakeParams(0.3f, 0.3f);
        snowView = new SnowFlake(getContext(), params);
        snowMoveContainer.addView(snowView);

        params = new SnowFlake.FlakeParams(0.4f, 0.5f);
        snowView = new SnowFlake(getContext(), params);
        snowMoveContainer.addView(snowView);

        params = new SnowFlake.FlakeParams(0.1f, 0.55f);
        snowView = new SnowFlake(getContext(), params);
        snowMoveContainer.addView(snowView);

        params = new SnowFlake.FlakeParams(0.3f, 0.45f);
        snowView = new SnowFlake(getContext(), params);
        snowMoveContainer.addView(snowView);

        params = new SnowFlake.FlakeParams(0.6f, 0.81f);
        snowView = new SnowFlake(getContext(), params);
        snowMoveContainer.addView(snowView);
    }

    private void startBackColorAnimation() {
        int[] colors = MBApplication.getInstance().getResources().getIntArray(R.array.cpu_temperature_colors);

        // Runs from the last colour in cpu_temperature_colors to the first over 2000 ms.
        // ArgbEvaluator blends each colour channel separately, while plain int interpolation would
        // pass through unrelated colours.
        int startColor = colors[colors.length - 1];
        int endColor = colors[0];
        backColorAnimator = ObjectAnimator.ofInt(this, "backColor", new int[]{startColor, endColor});
        backColorAnimator.setDuration(2000);
        backColorAnimator.setEvaluator(new ArgbEvaluator());
        backColorAnimator.start();

    }

    private void startSnowAnimations() {
        for (int i = 0; i < snowPaths.size(); i++) {
            Path path = snowPaths.get(i);
            // A child must exist at each path index i; the container is expected to hold only the
            // flakes added by addSnowViews, in their added order.
            SnowFlake snowView = (SnowFlake) snowMoveContainer.getChildAt(i);
            snowView.setPath(path);
            snowView.playAnimation();
        }
    }

    private void playSnowFadeOut() {
        // snow scale down & fade out
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(snowGrowView, "scaleX", new float[]{1f, 0f});
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(snowGrowView, "scaleY", new float[]{1f, 0f});
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(snowGrowView, "alpha", new float[]{1f, 0f});
        snowFadeSet = new AnimatorSet();
        snowFadeSet.playTogether(animator1, animator2, animator3);
        // The set waits 500 ms after the grow stage ends, then shrinks and fades the snow over 400
        // ms.
        snowFadeSet.setDuration(400);
        snowFadeSet.setStartDelay(500);
        snowFadeSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                snowGrowView.setVisibility(View.INVISIBLE);
                // The CPU is marked boosted only when the fade finishes; detaching earlier cancels
                // the chain and skips this step.
                BoostSettings.markCpuBoosted();
                fadeInMask();
            }
        });
        snowFadeSet.start();
    }

    private void fadeInMask() {
        // The mask starts GONE, so it is made visible before its alpha rises from 0 to 1 over 500
        // ms.
        maskLayout.setVisibility(View.VISIBLE);
        maskAlphaAnimator = ObjectAnimator.ofFloat(maskLayout, "alpha", new float[]{0f, 1f});
        maskAlphaAnimator.setDuration(500);
        maskAlphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Analytics.logEvent("CPU_CleanPage_Viewed", "Dismiss_Way", "Finish");
                // Cleared before navigation so that goBack and back presses work again.
                animating = false;
                Analytics.logEvent("CPUDone_Page_Viewed");
                if (cpuCoolContent != null) {
                    cpuCoolContent.setVisibility(View.GONE);
                }
                openDoneActivity();
            }
        });
        maskAlphaAnimator.start();
    }

    private void openDoneActivity() {
        // In Celsius mode the raw reading is truncated for both the text and the result, for
        // example 45.7 gives "45" and 45. Fahrenheit converts the truncated Celsius value and then
        // truncates again.
        boolean isUseF = BoostPrefs.isFahrenheit();
        // The converted, int-cast temperature; it is shown, and passed as BUNDLE_DONE_RESULT, only in
        // Fahrenheit mode.
        int temperature = (int) SystemUtils.celsiusToFahrenheit((int) CpuUsageMonitor.getCpuTemperature());
        String temperatureNum = isUseF ? String.valueOf(temperature) : String.valueOf((int) CpuUsageMonitor.getCpuTemperature());
        String temperatureStr = temperatureNum +
                (isUseF ? MBApplication.getInstance().getString(R.string.temperature_f) : MBApplication.getInstance().getString(R.string.temperature_c));
        // The count shown in the second tip comes from getCpuUsage.
        String coolDownAppNum = String.valueOf(BoostSettings.getCpuUsage());

        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_DONE_FROM_FUNCTION", themeMode.ordinal());
        bundle.putString("BUNDLE_DONE_TITLE", getString(R.string.done_cpu_title));
        bundle.putString("BUNDLE_DONE_FIRST_TITLE", getString(R.string.done_cpu_first_title));
        bundle.putString("BUNDLE_DONE_FIRST_TIP", String.format(getString(R.string.done_cpu_first_tip), temperatureStr));
        bundle.putCharSequence("BUNDLE_DONE_SECOND_TIP", buildCountSpan(getString(R.string.done_cpu_second_tip), coolDownAppNum));
        bundle.putLong("BUNDLE_DONE_RESULT", isUseF ? temperature : (long) CpuUsageMonitor.getCpuTemperature());
        // SCALE applies only when the screen was reached through the direct-done case; the
        // animated path uses NONE.
        Transition transitionFrom = useScaleTransition ? Transition.SCALE : Transition.NONE;
        navigateWithRedirect(DoneFragment.class, bundle, transitionFrom,Transition.LIRO);
    }

    private SpannableString buildCountSpan(String spannableText, String num) {
        // The singular form is used only for exactly "1"; "0" and all larger counts get " Apps".
        String appStr = "1".equals(num) ? " App" : " Apps";
        String content = num + appStr;
        // Offsets are taken in the unformatted template and still hold after formatting, because
        // format puts the content at the placeholder's index as long as nothing before it changes
        // length. The template must contain "%1$s", or the start index is -1.
        int spanStart = spannableText.indexOf("%1$s");
        int spanEnd = spanStart + content.length();
        int numEnd = spanStart + num.length();
        SpannableString countSpan = new SpannableString(String.format(spannableText, content));
        // With num "3", content is "3 Apps", so the green colour covers 6 characters from
        // spanStart while the larger size covers only the "3".
        countSpan.setSpan(new ForegroundColorSpan(0xFF50D242), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        countSpan.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.boost_done_textsize)),
                spanStart, numEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return countSpan;
    }

}
