/*
 * Runs the completion screen shown after a clean or boost task: it fills the title and tip texts
 * from its arguments, adds an AdContainerFragment child into the ad area, and plays a chain of
 * animations. The tips fade and slide in, and 800 ms after that set ends the large robot shrinks
 * and moves onto the small robot's place while the tips fade out. The data tip then scales in and
 * the hidden ad scroll area slides up into view. Both back paths log a dismiss event, report how
 * long ads were shown, return to MainFragment and ask for a rating. Scrolling the ad area logs a
 * pull-down and a pull-to-bottom event at most once each.
 */
package com.ralrilin.booster.boost;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.ad.AdContainerFragment;
import com.ralrilin.booster.boost.ad.AdEventTracker;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.view.RobotView;
import com.ralrilin.booster.common.FragmentHostActivity;
import com.ralrilin.booster.common.BaseFragment;
import com.ralrilin.booster.common.observablescroll.ObservableScrollView;
import com.ralrilin.booster.common.observablescroll.ScrollListener;
import com.ralrilin.booster.common.observablescroll.ScrollState;
import com.ralrilin.booster.config.AnimationConfig;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.SystemUtils;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.Logger;

import java.util.Observable;
import java.util.Observer;

/**
 * 完成页面
 */
public class DoneFragment extends BaseFragment {

    /**
     * Large robot that is animated onto robotView's position; robotView is the small target that
     * switches to the smile animation once the move ends.
     */
    private RobotView robotHolder;
    private RobotView robotView;
    private View doneLayout;


    private View doneTipsLayout;
    private TextView firstTitleText;
    private TextView firstTipText;
    private TextView dataSizeTipText;
    private View dataTipLayout;
    /**
     * Animators for the data tip scale-in, the tips entry and the robot move; each is created new
     * when its step runs.
     */
    private AnimatorSet tipAnimator;
    private AnimatorSet enterAnimator;
    private AnimatorSet robotAnimator;
    private AdContainerFragment adFragment;
    private View adBackgroundLayout;
    private ObservableScrollView adScrollView;
    private View adContainer;
    /**
     * Once pullBottomTracked is set, the scroll callback no longer calls trackAdScroll, so neither
     * flag changes after that.
     */
    private boolean pullDownTracked;
    private boolean pullBottomTracked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both session observers act only while this fragment is the host's current fragment, so a
        // session start or end seen while another screen is showing does nothing here; the host
        // must be a FragmentHostActivity or the cast throws.
        MBApplication.sessionTracker.addObserver(this, "hs.app.session.SESSION_START", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (getActivity() != null
                        && ((FragmentHostActivity) getActivity()).getCurrentFragment() == DoneFragment.this) {
                    // Restarting the session moves the start time that
                    // AdEventTracker.reportAdDisplayTime later measures from.
                    BoostPrefs.resetSession();
                }
            }
        });

        MBApplication.sessionTracker.addObserver(this, "hs.app.session.SESSION_END", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (getActivity() != null
                        && ((FragmentHostActivity) getActivity()).getCurrentFragment() == DoneFragment.this) {
                    AdEventTracker.reportAdDisplayTime();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateLayout(R.layout.fragment_done, inflater, container, savedInstanceState);

        robotHolder = (RobotView) rootView.findViewById(R.id.robot_holder);
        robotView = (RobotView) rootView.findViewById(R.id.robot);
        doneLayout = rootView.findViewById(R.id.layout_done);

        adBackgroundLayout = rootView.findViewById(R.id.ad_background_layout);
        adScrollView = (ObservableScrollView) rootView.findViewById(R.id.ad_scroll_view);
        adContainer = rootView.findViewById(R.id.ad_container_view);

        doneTipsLayout = rootView.findViewById(R.id.layout_done_tips);
        firstTitleText = (TextView) rootView.findViewById(R.id.txt_done_first_title);
        firstTipText = (TextView) rootView.findViewById(R.id.txt_done_first_tip);
        dataTipLayout = rootView.findViewById(R.id.layout_data_tip);
        dataSizeTipText = (TextView) rootView.findViewById(R.id.txt_data_size_tip);

        if (getArguments() != null) {
            try {
                // The stored int is an ordinal into ModuleType.values(); an out-of-range value
                // throws, is caught and printed, and leaves themeMode as it was.
                themeMode = ThemeColors.ModuleType.values()[getArguments().getInt("BUNDLE_DONE_FROM_FUNCTION")];
            } catch (Exception e) {
                e.printStackTrace();
            }

            setTitle(getArguments().getString("BUNDLE_DONE_TITLE"));
            firstTitleText.setText(getArguments().getString("BUNDLE_DONE_FIRST_TITLE"));
            firstTipText.setText(getArguments().getString("BUNDLE_DONE_FIRST_TIP"));
            try {
                // The second tip may carry styling, so it is read as any CharSequence; if that
                // read throws, the plain string is used instead.
                CharSequence spannableString = getArguments().getCharSequence("BUNDLE_DONE_SECOND_TIP");
                dataSizeTipText.setText(spannableString);
            } catch (Exception e) {
                e.printStackTrace();
                String tip = getArguments().getString("BUNDLE_DONE_SECOND_TIP");
                dataSizeTipText.setText(tip);
            }
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isFastDoubleClick drops a second tap that comes too soon, so one press logs and
                // navigates only once.
                if (!ClickUtils.isFastDoubleClick()) {
                    // "software_back" marks the title bar button, as against "system_back" in
                    // isBackEnabled.
                    com.tormerio.app.analytics.Analytics.logEvent(themeMode.name() + "_Done_Dismiss", "Dismiss_Way", "software_back");
                    AdEventTracker.reportAdDisplayTime();
                    goBack();
                }
            }
        });

        // The title bar takes the last entry of AnimationConfig.colors.
        setTitleBackgroundColor(AnimationConfig.colors[AnimationConfig.colors.length - 1]);
        doneLayout.setVisibility(View.VISIBLE);
        // The ad area stays invisible and transparent until showAdContent runs at the end of the
        // animation chain.
        adScrollView.setVisibility(View.INVISIBLE);
        adScrollView.setBackgroundColor(Color.TRANSPARENT);
        adFragment = new AdContainerFragment();
        Bundle arguments = new Bundle();
        // The ad container gets the same ordinal so it knows which task led to this screen.
        arguments.putInt("BUNDLE_DONE_FROM_FUNCTION", this.themeMode.ordinal());
        adFragment.setArguments(arguments);
        // commitAllowingStateLoss lets the add go through even if the activity state has already
        // been saved.
        childFragmentManager.beginTransaction().add(R.id.ad_container_view, adFragment).commitAllowingStateLoss();
        playEnterAnimation();
        adScrollView.setScrollViewCallbacks(new ScrollListener() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
                Logger.debug("onScrollChanged:" + scrollY + " firstscroll:" + firstScroll + " dragging:" + dragging);
                // After the bottom has been tracked, later scrolls skip trackAdScroll and so no
                // longer call trackViews from here.
                if (!DoneFragment.this.pullBottomTracked) {
                    trackAdScroll(adScrollView);
                }
            }

            @Override
            public void onDownMotionEvent() {
            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {
            }
        });
        Logger.debug("onCreateView");
        return rootView;
    }

    @Override
    public void onShown() {
        // Sizes the ad background to the ad container's current height so it matches what the
        // child fragment has laid out when the screen is shown; a container not yet laid out gives
        // a height of 0.
        robotHolder.setShowMode(RobotView.ShowMode.APPEAR_ANIMATION);
        FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) adBackgroundLayout.getLayoutParams();
        layoutParams1.height = adContainer.getHeight();
        adBackgroundLayout.setLayoutParams(layoutParams1);
    }

    /**
     * Fades the tips in over 600 ms while they slide up 100 px over 300 ms, both on an
     * accelerating curve; the set ends when its longer child ends, and 800 ms after that the robot
     * step begins.
     */
    private void playEnterAnimation() {
        enterAnimator = new AnimatorSet();

        ObjectAnimator alphaAnimator1 = ObjectAnimator.ofFloat(doneTipsLayout, "alpha", 0, 1);
        alphaAnimator1.setDuration(600);
        ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(doneTipsLayout, "translationY", 100, 0);
        translationYAnimator.setDuration(300);


        enterAnimator.play(alphaAnimator1).with(translationYAnimator);
        enterAnimator.setInterpolator(new AccelerateInterpolator());
        enterAnimator.start();
        enterAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The delay keeps the finished tips on screen before the robot step starts fading
                // them out.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playRobotAnimation();
                    }
                }, 800);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Moves the large robot holder onto the small robot: the scale is the size ratio of the two
     * views, and the translation is the difference of their screen positions. For example a 300 px
     * wide holder at (100, 400) and a 120 px wide robot at (40, 250) give scaleX 0.4, translationX
     * -60 and translationY -150, so both top-left corners meet.
     */
    private void playRobotAnimation() {
        ObjectAnimator alphaAnimator1 = ObjectAnimator.ofFloat(doneTipsLayout, "alpha", 1, 0);
        alphaAnimator1.setDuration(300);
        alphaAnimator1.start();
        int[] robotLocation = new int[2];
        robotView.getLocationOnScreen(robotLocation);
        int[] holderLocation = new int[2];
        robotHolder.getLocationOnScreen(holderLocation);

        robotAnimator = new AnimatorSet();

        float robotScaleX = (float) robotView.getWidth() / robotHolder.getWidth();
        float robotScaleY = (float) robotView.getHeight() / robotHolder.getHeight();
        // A top-left pivot keeps the holder's origin fixed while it scales, which is why the plain
        // position difference lands it exactly on the target.
        robotHolder.setPivotX(0);
        robotHolder.setPivotY(0);

        ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(robotHolder, "scaleX", 1, robotScaleX);
        ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(robotHolder, "scaleY", 1, robotScaleY);
        ObjectAnimator translationXAnimation = ObjectAnimator.ofFloat(robotHolder, "translationX", 0, robotLocation[0] - holderLocation[0]);
        ObjectAnimator translationYAnimation = ObjectAnimator.ofFloat(robotHolder, "translationY", 0, robotLocation[1] - holderLocation[1]);

        robotAnimator.play(scaleYAnimation).with(scaleXAnimation).with(translationXAnimation).with(translationYAnimation);
        // The move lasts 400 ms after a 100 ms start delay, so it begins while the 300 ms tip
        // fade-out is still running.
        robotAnimator.setDuration(400);
        robotAnimator.setStartDelay(100);
        robotAnimator.start();
        robotAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // When the move ends the done layout leaves the layout, the small robot smiles,
                // and the data tip grows from its top-left corner with a fade over 400 ms while
                // the ad area starts to slide in.
                doneLayout.setVisibility(View.GONE);
                robotView.setShowMode(RobotView.ShowMode.SMILE_ANIMATION);
                dataTipLayout.setPivotX(0);
                dataTipLayout.setPivotY(0);

                ObjectAnimator scaleTipXAnimation = ObjectAnimator.ofFloat(dataTipLayout, "scaleX", 0, 1);
                ObjectAnimator scaleTipYAnimation = ObjectAnimator.ofFloat(dataTipLayout, "scaleY", 0, 1);
                ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(dataTipLayout, "alpha", 0, 1);
                tipAnimator = new AnimatorSet();
                tipAnimator.play(scaleTipYAnimation).with(scaleTipXAnimation).with(alphaAnimation);
                tipAnimator.setDuration(400);
                tipAnimator.start();

                showAdContent();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Navigates to MainFragment first, then asks HomeActivity for a rate alert with the
     * BUNDLE_DONE_RESULT value; missing arguments or a host of another type throw and are only
     * printed, so the navigation still stands.
     */
    @Override
    public void goBack() {
        navigateTo(MainFragment.class);
        try {
            ((HomeActivity) getActivity()).showRateAlert(getArguments().getLong("BUNDLE_DONE_RESULT"), themeMode);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Handles the system back key itself and returns true to mark it consumed; unlike the title
     * button there is no double-click guard here.
     */
    @Override
    public boolean isBackEnabled() {
        com.tormerio.app.analytics.Analytics.logEvent(themeMode.name() + "_Done_Dismiss", "Dismiss_Way", "system_back");
        AdEventTracker.reportAdDisplayTime();
        goBack();
        return true;
    }

    @Override
    public void loadData() {
    }

    /**
     * Reads the source task the same way as onCreateView, but falls back to ModuleType.MAIN when
     * the stored ordinal is invalid.
     */
    @Override
    public void initViews() {
        try {
            if (getArguments() != null) {
                themeMode = ThemeColors.ModuleType.values()[getArguments().getInt("BUNDLE_DONE_FROM_FUNCTION")];
            }
        } catch (Exception e) {
            e.printStackTrace();
            themeMode = ThemeColors.ModuleType.MAIN;
        }
    }

    /**
     * Shows the ad area and slides it into place from an offset of the screen height minus the
     * title bar and robot holder heights: with a 1920 px screen, a 168 px title and a 400 px
     * holder it starts 1352 px lower and rises over 350 ms.
     */
    private void showAdContent() {
        adScrollView.setVisibility(View.VISIBLE);
        Logger.debug("title_view.getVisibility: " + titleView.getVisibility() + " title_view.getHeight():" + titleView.getHeight() + " robotHolder.getHeight():" + robotHolder.getHeight());
        int toYDelta2 = titleView.getHeight() + robotHolder.getHeight();
        int top_pixels = toYDelta2;
        Logger.debug("ad_background_layout_top_pixels:" + top_pixels + " heightPixels:" + SystemUtils.getDisplayMetrics().heightPixels + " -:" + (SystemUtils.getDisplayMetrics().heightPixels - top_pixels));
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, SystemUtils.getDisplayMetrics().heightPixels - top_pixels, 0);
        translateAnimation.setDuration(350);

        adBackgroundLayout.startAnimation(translateAnimation);
        // The one TranslateAnimation is started on both the background and the ad fragment's root
        // so the two move together.
        this.adFragment.rootView.startAnimation(translateAnimation);
        // The scroll is reset to the top so the slide always shows the start of the ad content.
        adScrollView.scrollVerticallyTo(0);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // On arrival the ad fragment checks its views, the session start is reset so
                // display time counts from here, and the page view is logged.
                adFragment.trackViews();
                BoostPrefs.resetSession();
                com.tormerio.app.analytics.Analytics.logEvent("Done_Page_Viewed");
                com.tormerio.app.analytics.Analytics.endEvent("Done_Page_Viewed");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }


    /**
     * Logs the one-time scroll events for the ad area and calls trackViews on each pass. The
     * bottom counts as reached only when the visible height plus scrollY exactly equals the
     * content height: a 1000 px view over 1600 px of content reaches it at scrollY 600.
     */
    private void trackAdScroll(ScrollView scrollView) {
        if (!pullBottomTracked) {
            int scrollY = scrollView.getScrollY();
            if ((scrollView.getHeight() + scrollY) == scrollView.getChildAt(0).getMeasuredHeight() && !pullBottomTracked) {
                com.tormerio.app.analytics.Analytics.logEvent("Ad_PullBottom");
                pullBottomTracked = true;
                Analytics.logEvent("Ad", "PullBottom");
            }
            // Any scroll away from the top counts as a pull-down.
            if (!this.pullDownTracked && scrollY > 0) {
                com.tormerio.app.analytics.Analytics.logEvent("Ad_PullDown");
                this.pullDownTracked = true;
                Analytics.logEvent("Ad", "PullDown");
            }
            // trackViews is called on every tracked scroll, not only on the first.
            this.adFragment.trackViews();

        }

    }
}
