/*
 * Plays the battery-scan intro animation and then moves on to BatteryFragment. Once the animation
 * container has been laid out, its measured height sizes a top and a bottom panel, and the bottom
 * panel's bubble group is pulled up behind the top battery. A chain of animation listeners then
 * runs: the brush line widens, a tail grows and shrinks, the two panels slide past each other, and
 * their end positions are written back into layout params. When the upward slide ends, the brush
 * line collapses and the whole view fades out before navigating. The static scanning flag is
 * raised at the start of this sequence and cleared at its end, and isBackEnabled's answer depends
 * on it, while two rows of bubbles rise alongside, the second 1500 ms after the first.
 */
package com.ralrilin.booster.boost.battery;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.BatteryMonitor;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.common.BaseFragment;
import com.ralrilin.booster.config.AnimationConfig;
import com.ralrilin.booster.utils.DisplayUtils;
import com.ralrilin.booster.utils.Logger;

public class BatteryScanFragment extends BaseFragment {

    /**
     * Static, so every instance of this fragment shares it; it is set true when the animation
     * starts, set false just before navigating to BatteryFragment, and read by isBackEnabled.
     */
    public static boolean scanning = false;

    private View layoutAnimation;
    private View layoutTop;
    private View layoutBottom;
    private View layoutBottomBatteryAndBubble;
    private ImageView topBatteryBg;
    private ImageView topBatteryFrame;
    private ImageView topBatteryMask;
    private TextView brushLine;
    private TextView brushTail;
    private ImageView bottomBatteryBg;
    private ImageView bottomBatteryFrame;
    private TextView txtBatteryPrompt;
    private ImageView topBubbleOne;
    private ImageView topBubbleTwo;
    private ImageView topBubbleThree;
    private ImageView bubbleOne;
    private ImageView bubbleTwo;
    private ImageView bubbleThree;
    /**
     * Measured height of layoutAnimation in px, captured in the layout callback; the 3/5 panel
     * heights and the 1/5 bottom offset are derived from it.
     */
    int layoutHeight;
    /**
     * Measured height of topBatteryBg; resetViews uses its negative as the top margin that tucks
     * the bubble group up.
     */
    private int topBatteryHeight;
    private int bottomHeight;
    /**
     * How far both panels travel: topBatteryHeight plus 20dp, e.g. a 300 px battery at density 3
     * gives 300 + 60 = 360 px.
     */
    private int slideDistance;
    private View layoutView;
    private boolean hasStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateLayout(R.layout.fragment_battery_scan, inflater, container, savedInstanceState);
        setTitleRes(R.string.battery_title_optimize_app);
        setTitleBackgroundColor(Color.parseColor("#ff44cc45"));
        backButton.setEnabled(false);
        setTitleVisible(false);
        setTitleBarStyle(false);
        bindViews();
        // The runnable reads getHeight() values, which stay zero until the views have been laid
        // out, so sizing and the animation start are deferred to it.
        addLayoutListener(layoutAnimation, new Runnable(){
            @Override
            public void run() {
                // do some animations
                layoutHeight = layoutAnimation.getHeight();
                Logger.debug("layout_animation_height:" + layoutHeight);

                // set height
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutTop.getLayoutParams();
                // The top panel takes 3/5 of the container; integer math rounds down, so 1000 px
                // gives 600 and 1001 px gives 3003/5 = 600.
                params.height = layoutHeight*3/5;
                layoutTop.setLayoutParams(params);

                params = (FrameLayout.LayoutParams) layoutBottom.getLayoutParams();
                bottomHeight = layoutHeight*3/5;
                params.height = bottomHeight;
                // The bottom panel is also 3/5 tall, with a negative bottom margin of 1/5: for a
                // 1000 px container, a 600 px panel at margin -200.
                params.setMargins(0, 0, 0, -layoutHeight/5);
                layoutBottom.setLayoutParams(params);

                // Read here rather than in bindViews because the height is only non-zero after
                // layout.
                topBatteryHeight = topBatteryBg.getHeight();
                slideDistance = topBatteryHeight + DisplayUtils.dpToPx(20);

                // reset all views
                resetViews();

                // Must follow resetViews, because the hidden brush and bubbles and the negative
                // group margin are the start state that the animations assume.
                startScanAnimation();
            }
        });
        Logger.debug("onCreateView");

        // The page view is reported twice: to the external Analytics with one event name, and to
        // the app's own utils.Analytics as a category/action pair.
        Analytics.logEvent("BatteryScanning_Page_Viewed");
        com.ralrilin.booster.utils.Analytics.logEvent("Battery", "Scanning_Page_Viewed");
        return rootView;
    }

    private void bindViews() {
        layoutView = rootView.findViewById(R.id.layout_view);
        layoutAnimation = rootView.findViewById(R.id.layout_animation);
        layoutTop = rootView.findViewById(R.id.layout_top);
        layoutBottom = rootView.findViewById(R.id.layout_bottom);
        layoutBottomBatteryAndBubble = rootView.findViewById(R.id.layout_bottom_battery_and_bubble);
        topBatteryBg = (ImageView)rootView.findViewById(R.id.top_battery_bg);
        topBatteryFrame = (ImageView)rootView.findViewById(R.id.top_battery_frame);
        topBatteryMask = (ImageView)rootView.findViewById(R.id.top_battery_mask);
        brushLine = (TextView)rootView.findViewById(R.id.brush_line);
        brushTail = (TextView)rootView.findViewById(R.id.brush_tail);
        bottomBatteryBg = (ImageView)rootView.findViewById(R.id.bottom_battery_bg);
        bottomBatteryFrame = (ImageView)rootView.findViewById(R.id.bottom_battery_frame);
        txtBatteryPrompt = (TextView)rootView.findViewById(R.id.txt_battery_prompt);
        topBubbleOne = (ImageView)rootView.findViewById(R.id.top_bubble_one);
        topBubbleTwo = (ImageView)rootView.findViewById(R.id.top_bubble_two);
        topBubbleThree = (ImageView)rootView.findViewById(R.id.top_bubble_three);
        bubbleOne = (ImageView)rootView.findViewById(R.id.bubble_one);
        bubbleTwo = (ImageView)rootView.findViewById(R.id.bubble_two);
        bubbleThree = (ImageView)rootView.findViewById(R.id.bubble_three);

        // The scan request is issued while binding views; nothing in this fragment waits for its
        // result, so only the animation timing decides when the page moves on.
        BatteryMonitor.getInstance().requestScan();
    }

    /**
     * Sets the start state: brush pieces and all six bubbles invisible, and the battery-and-bubble
     * group lifted by topBatteryHeight so translateDown later moves it into place.
     */
    private void resetViews() {
        brushLine.setVisibility(View.INVISIBLE);
        brushTail.setVisibility(View.INVISIBLE);
        bubbleOne.setVisibility(View.INVISIBLE);
        bubbleTwo.setVisibility(View.INVISIBLE);
        bubbleThree.setVisibility(View.INVISIBLE);
        topBubbleOne.setVisibility(View.INVISIBLE);
        topBubbleTwo.setVisibility(View.INVISIBLE);
        topBubbleThree.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutBottomBatteryAndBubble.getLayoutParams();
        params.setMargins(0, -topBatteryHeight, 0, 0);
        layoutBottomBatteryAndBubble.setLayoutParams(params);
    }

    private void startScanAnimation() {
        // Raised before any animation begins, so isBackEnabled returns true from the first frame
        // of the sequence.
        scanning = true;
        startBatteryAnimation();
        startBubbles(topBubbleOne, topBubbleTwo, topBubbleThree);
        // The second bubble row reuses the same curves, delayed by a 1500 ms start offset rather
        // than a handler post.
        startDelayedBubbles(bubbleOne, bubbleTwo, bubbleThree, 1500);
    }

    /**
     * The order is: brush appears; its end starts the tail and, durationK later, the panel slides;
     * translateUp's end then starts the brush disappear and the page fade, and the fade's end
     * navigates.
     */
    private void startBatteryAnimation() {
        brushLine.setVisibility(View.VISIBLE);
        final AnimationSet brushLineAppear = new AnimationSet(true);
        // alpha
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        // Both parts of the appear set wait durationH and then run for durationI; the scale is
        // horizontal only and pivots at the centre, so the line grows outward from 2% width.
        alphaAnimation.setStartOffset(AnimationConfig.durationH);
        alphaAnimation.setDuration(AnimationConfig.durationI);
        brushLineAppear.addAnimation(alphaAnimation);
        // scale
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.02f, 1f, 1f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setStartOffset(AnimationConfig.durationH);
        scaleAnimation.setDuration(AnimationConfig.durationI);
        brushLineAppear.addAnimation(scaleAnimation);

        brushLine.startAnimation(brushLineAppear);

        // The two slides cover the same distance in opposite directions and fill after, so each
        // view holds its shifted position until the margins are rewritten and the animation is
        // cleared.
        final TranslateAnimation translateDown = new TranslateAnimation(0, 0, 0, slideDistance);
        translateDown.setDuration(AnimationConfig.durationJ);
        translateDown.setFillEnabled(true);
        translateDown.setFillAfter(true);

        final TranslateAnimation translateUp = new TranslateAnimation(0, 0, 0, -slideDistance);
        translateUp.setDuration(AnimationConfig.durationJ);
        translateUp.setFillEnabled(true);
        translateUp.setFillAfter(true);

        final AnimationSet brushLineDisappear = new AnimationSet(true);
        brushLineDisappear.setFillEnabled(true);
        brushLineDisappear.setFillAfter(true);
        // alpha
        AlphaAnimation alphaAnimation2 = new AlphaAnimation(1f, 0f);
        // Collapses the line to 1% width around its centre while fading, after durationL and over
        // durationM; fillAfter keeps it hidden afterwards.
        alphaAnimation2.setStartOffset(AnimationConfig.durationL);
        alphaAnimation2.setDuration(AnimationConfig.durationM);
        brushLineDisappear.addAnimation(alphaAnimation2);
        // scale
        ScaleAnimation scaleAnimation2 = new ScaleAnimation(1f, 0.01f, 1f, 1f
                , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation2.setStartOffset(AnimationConfig.durationL);
        scaleAnimation2.setDuration(AnimationConfig.durationM);
        brushLineDisappear.addAnimation(scaleAnimation2);

        brushLineAppear.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The tail starts as soon as the line is fully shown, while the panel slide waits
                // a further durationK.
                startTailAnimation();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // layoutBottom slides up by slideDistance while the bubble group slides
                        // down by the same amount; both run for durationJ.
                        layoutBottom.startAnimation(translateUp);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs 10 ms before the durationJ slides finish and turns their
                                // shifted positions into real layout margins.
                                topBatteryMask.setVisibility(View.GONE);
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layoutBottom.getLayoutParams();
                                // The bottom margin grows from -layoutHeight/5 by slideDistance,
                                // matching the upward slide: with a 1000 px container and
                                // slideDistance 360, -200 becomes 160.
                                params.setMargins(0, 0, 0, slideDistance - layoutHeight/5);
                                layoutBottom.setLayoutParams(params);

                                // The group started at a top margin of -topBatteryHeight and moved
                                // down topBatteryHeight + 20dp, so its resting margin is exactly
                                // 20dp.
                                int topMargin = DisplayUtils.dpToPx(20);
                                RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) layoutBottomBatteryAndBubble.getLayoutParams();
                                params1.setMargins(0, topMargin, 0, 0);
                                // The fill-after offset is cleared before the new margin applies,
                                // so the slide is not counted twice.
                                layoutBottomBatteryAndBubble.clearAnimation();
                                layoutBottomBatteryAndBubble.setLayoutParams(params1);

                                bottomBatteryBg.setVisibility(View.VISIBLE);
                                bottomBatteryFrame.setVisibility(View.VISIBLE);
                                brushTail.setVisibility(View.GONE);
                                layoutBottom.clearAnimation();
                            }
                        }, Long.valueOf(AnimationConfig.durationJ).intValue() - 10);
                        // Started in the same callback that posted the commit runnable, so the
                        // durationJ - 10 delay and this slide are timed from nearly the same
                        // moment.
                        layoutBottomBatteryAndBubble.startAnimation(translateDown);

                    }
                }, Long.valueOf(AnimationConfig.durationK).intValue());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        translateUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                brushLine.startAnimation(brushLineDisappear);

                AlphaAnimation scanningFade = new AlphaAnimation(1f, 0f);
                scanningFade.setFillEnabled(true);
                scanningFade.setFillAfter(true);
                // The fade lasts durationL + durationM + 100 ms, which is the brush disappear's
                // offset plus duration plus 100 ms, so navigation comes after the line has
                // vanished.
                scanningFade.setDuration(AnimationConfig.durationL+AnimationConfig.durationM+100L);
                // Accelerating interpolation keeps the page mostly opaque early and drops it
                // quickly at the end.
                scanningFade.setInterpolator(new AccelerateInterpolator());
                layoutView.startAnimation(scanningFade);
                scanningFade.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Cleared before navigating, so isBackEnabled no longer returns true once
                        // the sequence is over.
                        scanning = false;
                        // next page
                        Bundle b = new Bundle();
                        Logger.debug("push to BatteryFragment");
                        b.putInt("battery_enter_mode", 1);
                        navigateWithRedirect(BatteryFragment.class, b
                                , Transition.FAST_FIFO, Transition.LIRO);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Grows a tail downward from its top edge and then shrinks it back; it is started from the
     * brush line's appear end.
     */
    private void startTailAnimation() {
        brushTail.setVisibility(View.VISIBLE);
        // With false, each child keeps its own interpolator; alpha runs for durationN and scale
        // for durationP, both after durationO, and the set ends when the longer one does.
        AnimationSet brushTailAppear = new AnimationSet(false);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(AnimationConfig.durationN);
        alphaAnimation.setStartOffset(AnimationConfig.durationO);
        brushTailAppear.addAnimation(alphaAnimation);

        // The scale is vertical only and pivots at the top, going from 0 to 1.42 of the view's
        // height, so the tail extends downward past its laid-out size.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1f, 0f, 1.42f
                , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f);
        scaleAnimation.setDuration(AnimationConfig.durationP);
        scaleAnimation.setStartOffset(AnimationConfig.durationO);
        brushTailAppear.addAnimation(scaleAnimation);

        brushTail.startAnimation(brushTailAppear);

        final AnimationSet brushTailDisappear = new AnimationSet(false);
        brushTailDisappear.setFillEnabled(true);
        brushTailDisappear.setFillAfter(true);
        AlphaAnimation alphaAnimation2 = new AlphaAnimation(1f, 0f);
        alphaAnimation2.setDuration(AnimationConfig.durationQ);
        alphaAnimation2.setStartOffset(AnimationConfig.durationR);
        brushTailDisappear.addAnimation(alphaAnimation2);

        ScaleAnimation scaleAnimation2 = new ScaleAnimation(1f, 1f, 1.42f, 0f
                , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f);
        // The shrink has no start offset, while the fade waits durationR, so the tail shrinks at
        // once and fades later; fillAfter keeps the final state.
        scaleAnimation2.setDuration(AnimationConfig.durationS);
        brushTailDisappear.addAnimation(scaleAnimation2);

        brushTailAppear.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The disappear set starts the moment appear ends, so the tail does not rest at
                // full size.
                brushTail.startAnimation(brushTailDisappear);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    // params: fromAlpha, toAlpha, fromX, toX, fromY, toY (dp), end time; duration runs from startOffset to end time
    private AnimationSet createAnimationSet(float[] params, long startOffset) {
        // For example, an end time of 2500 with startOffset 1500 gives a 1000 ms duration;
        // params[6] must be at least startOffset, because Animation.setDuration rejects a negative
        // duration.
        long duration = Float.valueOf(params[6]).longValue() - startOffset;

        // With true, both parts share the set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(params[0], params[1]);
        // Values are truncated to int before the dp conversion, so 12.7 dp counts as 12 dp.
        TranslateAnimation translateAnimation = new TranslateAnimation(DisplayUtils.dpToPx(Float.valueOf(params[2]).intValue())
                , DisplayUtils.dpToPx(Float.valueOf(params[3]).intValue())
                , DisplayUtils.dpToPx(Float.valueOf(params[4]).intValue())
                , DisplayUtils.dpToPx(Float.valueOf(params[5]).intValue()));
        alphaAnimation.setDuration(duration);
        alphaAnimation.setStartOffset(startOffset);
        translateAnimation.setDuration(duration);
        translateAnimation.setStartOffset(startOffset);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(translateAnimation);
        return animationSet;
    }

    private void startBubbles(ImageView bubbleOne, ImageView bubbleTwo, ImageView bubbleThree) {
        // The first bubble row, with no offset.
        startDelayedBubbles(bubbleOne, bubbleTwo, bubbleThree, 0);
    }

    /**
     * Each bubble gets its own curve (A, B, C) with the same delay as its start offset; the
     * listener on the third set takes no action.
     */
    private void startDelayedBubbles(ImageView bubbleOne, ImageView bubbleTwo, ImageView bubbleThree, long delay) {
        AnimationSet bubbleOneAnimationSet = createAnimationSet(AnimationConfig.curveA, delay);
        AnimationSet bubbleTwoAnimationSet = createAnimationSet(AnimationConfig.curveB, delay);
        final AnimationSet bubbleThreeAnimationSet = createAnimationSet(AnimationConfig.curveC, delay);
        bubbleOne.startAnimation(bubbleOneAnimationSet);
        bubbleTwo.startAnimation(bubbleTwoAnimationSet);
        bubbleThree.startAnimation(bubbleThreeAnimationSet);
        bubbleThreeAnimationSet.setAnimationListener(new Animation.AnimationListener() {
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // release() is called from onDestroy, onDetach and isBackEnabled, so it can run more than
        // once per instance, and any cleanup put in it must allow that.
        release();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        release();
        super.onDetach();
    }

    @Override
    public void loadData() {
        Logger.debug("reload ui");
    }

    public void release() {

    }

    @Override
    public void initViews() {
        // Selects the BATTERY theme module for this page.
        themeMode = ThemeColors.ModuleType.BATTERY;
    }

    @Override
    public boolean isBackEnabled() {
        // Returns true while the sequence runs and skips release(); because scanning is static, a
        // run in another instance also affects this result.
        if(scanning) {
            return true;
        }

        release();
        return false;
    }
}
