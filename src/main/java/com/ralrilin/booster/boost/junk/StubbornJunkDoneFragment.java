/*
 * Shows the page reached after a stubborn-junk clean and quickly hands off to DoneFragment. Once
 * the root view is laid out, a delayed post calls showDonePage. That method logs the page view and
 * reads the last clean size from JunkPreferences. It formats the size as value plus unit and puts
 * the titles and tips into a bundle, with the size in the second tip highlighted by spans. System
 * back and goBack both lead to MainFragment.
 */
package com.ralrilin.booster.boost.junk;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.DoneFragment;
import com.ralrilin.booster.boost.MainFragment;
import com.ralrilin.booster.common.BaseFragment;
import com.ralrilin.booster.common.format.FormattedSize;
import com.ralrilin.booster.config.AnimationConfig;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.Logger;

public class StubbornJunkDoneFragment extends BaseFragment {

    @Override
    public void initViews() {
        // themeMode is later sent as its ordinal under BUNDLE_DONE_FROM_FUNCTION, so it must be
        // set before showDonePage runs.
        themeMode = ThemeColors.ModuleType.STUBBORN_JUNK;

    }

    @Override
    public void loadData() {

    }

    @Override
    public boolean isBackEnabled() {
        Logger.debug("onBackPressed");

        com.tormerio.app.analytics.Analytics.logEvent("StubbornJunk_DonePage_Dismiss", "Dismiss_Way", "system_back");

        goBack();

        return true;
    }

    @Override
    public void goBack() {
        navigateTo(MainFragment.class);
    }

    @Override
    public void onRootViewLaidOut() {

        // Waits 500 ms after layout before building the result bundle and moving on to
        // DoneFragment.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showDonePage();
            }
        }, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        childFragmentManager = getChildFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateLayout(R.layout.fragment_stubborn_junk_done, inflater, container, savedInstanceState);

        setTitleRes(R.string.txt_stubborn_junk_title);

        setBgColor(AnimationConfig.colorsCopy[AnimationConfig.colorsCopy.length - 1]);

        return rootView;
    }

    public void setBgColor(int color) {
        rootView.setBackgroundColor(color);
        setTitleBackgroundColor(color);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showDonePage() {
        com.tormerio.app.analytics.Analytics.logEvent("StubbornJunkDone_Page_Viewed");
        Analytics.logEvent("StubbornJunk", "Done_Page_Viewed");

        // The stored long passes through float to int. A float above Integer.MAX_VALUE narrows to
        // Integer.MAX_VALUE, and values above 2^24 keep only float precision.
        int size = Float.valueOf(JunkPreferences.getInstance().getLastCleanSize()).intValue();
        FormattedSize formattedSize = new FormattedSize(size);
        String boostSize = formattedSize.value + " " + formattedSize.unit;

        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_DONE_FROM_FUNCTION", themeMode.ordinal());
        bundle.putString("BUNDLE_DONE_TITLE", getString(R.string.done_hidden_junk_title));
        bundle.putString("BUNDLE_DONE_FIRST_TITLE", getString(R.string.done_hidden_junk_first_title));
        // The first tip embeds the size as plain text, while the second gets color and size spans
        // from buildTipSpan.
        String firstTip = String.format(getString(R.string.done_hidden_junk_first_tip), boostSize);
        bundle.putString("BUNDLE_DONE_FIRST_TIP", firstTip);
        String secondTip = getString(R.string.done_hidden_junk_second_tip);
        SpannableString spanSecondTip = buildTipSpan(secondTip, boostSize);
        bundle.putCharSequence("BUNDLE_DONE_SECOND_TIP", spanSecondTip);

        navigateWithRedirect(DoneFragment.class, bundle, Transition.NONE, Transition.LIRO);
    }

    /**
     * Takes the highlight range from the unformatted template: start is where %1$s sits, and end
     * adds the content length. For tip "Freed %1$s" and content "12 MB", start is 6 and end is 11,
     * which covers "12 MB" in "Freed 12 MB". This holds only when nothing before the placeholder
     * changes length during formatting. A template without %1$s gives a start of -1, which setSpan
     * rejects.
     */
    private SpannableString buildTipSpan(String tip, String content) {
        int startIndex = tip.indexOf("%1$s");
        int endIndex = startIndex + content.length();
        String formatString = String.format(tip, content);

        final int HIGH_LIGHT = 0xff50d242;

        SpannableString builder = new SpannableString(formatString);
        ForegroundColorSpan orangeSpan = new ForegroundColorSpan(HIGH_LIGHT);
        builder.setSpan(orangeSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // getDimension returns pixels, and the cast truncates the value for AbsoluteSizeSpan,
        // which takes pixels by default.
        float d = getResources().getDimension(R.dimen.boost_done_textsize);
        AbsoluteSizeSpan isSpan = new AbsoluteSizeSpan((int) d);
        builder.setSpan(isSpan, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        return builder;
    }

}
