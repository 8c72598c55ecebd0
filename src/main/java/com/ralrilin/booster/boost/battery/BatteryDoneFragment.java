/*
 * Shows the battery-saver completion screen and then hands off to the shared done screen. Creating
 * the view bumps a stored done counter, colours the title bar and ends the battery monitor
 * session. Once the root view is laid out, a delayed task reads the saved minutes from BoostPrefs,
 * formats them two ways and navigates to DoneFragment with a bundle. Back navigation logs an
 * analytics event and returns to MainFragment.
 */
package com.ralrilin.booster.boost.battery;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BatteryMonitor;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.DoneFragment;
import com.ralrilin.booster.boost.MainFragment;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.common.BaseFragment;
import com.ralrilin.booster.config.AnimationConfig;
import com.ralrilin.booster.utils.Logger;

public class BatteryDoneFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateLayout(R.layout.fragment_battery_done, inflater, container, savedInstanceState);

        // Runs on every view creation, so a recreated view counts as another completion.
        BoostPrefs.setBatteryDoneCount(BoostPrefs.getBatteryDoneCount() + 1);

        setTitleRes(R.string.battery_saver);
        // Uses the last entry of AnimationConfig.colorsCopy; an empty array would throw
        // ArrayIndexOutOfBoundsException here.
        applyTheme(AnimationConfig.colorsCopy[AnimationConfig.colorsCopy.length - 1]);

        BatteryMonitor.getInstance().endSession();

        return rootView;
    }

    @Override
    public void onRootViewLaidOut() {

        // The redirect is posted on the fragment's handler rather than run inline, so the laid-out
        // page stays on screen for half a second first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showResultPage();
            }
        }, 500);
    }


    @Override
    public void loadData() {
    }

    @Override
    public void initViews() {
        // showResultPage reads themeMode later; its ordinal tells DoneFragment which module sent
        // the result.
        themeMode = ThemeColors.ModuleType.BATTERY;
    }

    public void applyTheme(int color) {
        setTitleBackgroundColor(color);
    }

    @Override
    public void goBack() {
        Logger.debug("popTo");
        resetState();
        navigateTo(MainFragment.class);
    }

    @Override
    public boolean isBackEnabled() {
        Logger.debug("onBackPressed");
        Analytics.logEvent("BatteryDone_Dismiss", "Dismiss_Way", "system_back");
        goBack();
        // goBack has already navigated before true is returned.
        return true;
    }

    private void resetState() {
    }

    private void showResultPage() {

        int result = BoostPrefs.getBatterySaveTime(); // min.
        String time = formatDuration(result);

        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_DONE_FROM_FUNCTION", themeMode.ordinal());
        bundle.putString("BUNDLE_DONE_TITLE", getString(R.string.done_battery_title));
        bundle.putString("BUNDLE_DONE_FIRST_TITLE", getString(R.string.done_battery_first_title));
        // The first tip gets the short form, so 125 minutes becomes "2 h 5 m".
        bundle.putString("BUNDLE_DONE_FIRST_TIP", String.format(getString(R.string.done_battery_first_tip), time));
        bundle.putCharSequence("BUNDLE_DONE_SECOND_TIP", formatSecondTip(getString(R.string.done_battery_second_tip), result));
        // The raw minute count is passed as a long next to the formatted texts, so DoneFragment
        // gets the number as well as the wording.
        bundle.putLong("BUNDLE_DONE_RESULT", result);

        navigateWithRedirect(DoneFragment.class, bundle, Transition.NONE, Transition.LIRO);
    }

    // highlights the formatted duration inside the tip text
    private SpannableString formatSecondTip(String secondTip, int duration) {

        // Splits minutes into whole hours and the remainder, so 125 gives 2 and 5 and the inserted
        // text is "2 h 5 min" (9 characters). A zero part is left out, so 60 gives "1 h ".
        int hourInt = duration / 60;
        int minInt = duration % 60;

        String result = "";
        if (hourInt > 0) {
            result += hourInt + " h ";
        }

        if (minInt > 0) {
            result += minInt + " min";
        }

        // The span starts where the %1$s placeholder sits in the unformatted template. That
        // matches the inserted text's position as long as nothing before the placeholder changes
        // length when formatted. The end adds the inserted text's length.
        int start = secondTip.indexOf("%1$s");
        int end = start + result.length();

        SpannableString ss = new SpannableString(String.format(secondTip, result));
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFF50D242);
        ss.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Uses the same hour and minute split as formatSecondTip but the shorter " m" suffix. A value
     * of 0 yields an empty string, and 60 yields "1 h " with a trailing space.
     */
    private String formatDuration(int minute) {
        int hourInt = minute / 60;
        int minInt = minute % 60;
        String result = "";
        if (hourInt > 0) {
            result += hourInt + " h ";
        }

        if (minInt > 0) {
            result += minInt + " m";
        }
        return result;
    }
}
