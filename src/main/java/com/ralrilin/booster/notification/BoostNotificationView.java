/*
 * Shows a full-screen boost overlay that fades in, plays a timed ring animation with a percent
 * counter from 0 to 100, then shows a done mark and removes itself. The constructor inflates and
 * measures the layout, builds every animation up front, fades the root in and starts a memory scan
 * whose result immediately starts a clean. From there, control passes along animation end
 * callbacks. The root fade starts the intro, and the intro's label set starts the progress,
 * rotation and colour animators. Reaching 100 starts the done state, and the done animation calls
 * dismiss, which hides the window through FloatWindowManager.
 */
package com.ralrilin.booster.notification;

import android.animation.ArgbEvaluator;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.common.FloatWindowManager;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;
import com.ralrilin.booster.common.view.SeekCircleProgressBar;
import com.ralrilin.booster.config.AnimationConfig;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.ToastUtils;

import java.util.List;

public class BoostNotificationView extends RelativeLayout {
    /**
     * Natural size of the boost layout, measured with no constraints in the constructor; these are
     * static, so each new instance overwrites the values every caller sees.
     */
    public static int boostViewWidth;
    public static int boostViewHeight;
    private MemoryScanner memoryManager = MemoryScanner.getInstance();
    private View rootView;
    private View boostLayout;
    private ImageView highlightImage;
    /**
     * Radial gradient behind the highlight image; on API 21 and above its colours are rewritten on
     * every frame of backColorAnimator.
     */
    protected GradientDrawable highlightBackground;
    private ImageView darkOuterRing;
    private ImageView darkInnerRing;
    private SeekCircleProgressBar progressBar;
    private ImageView halfStarRing;
    private ImageView fullWhiteRing;
    private ImageView doneImage;
    private TextView percentText;

    public BoostNotificationView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.float_memory_clean, this);
        rootView = findViewById(R.id.root_view);
        boostLayout = findViewById(R.id.layout_boost);

        // Measuring with UNSPECIFIED specs before the layout is set GONE gives its natural size,
        // which cannot be read from layout while it is hidden.
        boostLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        boostViewHeight = boostLayout.getMeasuredHeight();
        boostViewWidth = boostLayout.getMeasuredWidth();
        // Stays GONE until the root fade-in ends, so the rings appear only when the intro starts.
        boostLayout.setVisibility(GONE);

        highlightImage = (ImageView) boostLayout.findViewById(R.id.img_highlight_bg);
        // The highlight becomes a square as wide as the default display, so the radial gradient
        // spans the screen width.
        int windowWidth = FloatWindowManager.getInstance().getWindowManager().getDefaultDisplay().getWidth();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) highlightImage.getLayoutParams();
        layoutParams.width = windowWidth;
        layoutParams.height = windowWidth;
        highlightImage.setLayoutParams(layoutParams);
        // The image's background must be a GradientDrawable for this cast; making it radial lets
        // setBackColor fade from the colour at the centre to transparent at the edge.
        highlightBackground = (GradientDrawable) highlightImage.getBackground();
        highlightBackground.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        setBackColor(ThemeColors.getBackgroundColor(ThemeColors.ModuleType.MEMORY));
        darkOuterRing = (ImageView) boostLayout.findViewById(R.id.img_ring_dark_outside);
        darkInnerRing = (ImageView) boostLayout.findViewById(R.id.img_ring_dark_inside);
        progressBar = (SeekCircleProgressBar) boostLayout.findViewById(R.id.seek_circle_progressbar);
        halfStarRing = (ImageView) boostLayout.findViewById(R.id.img_ring_half_with_star);
        fullWhiteRing = (ImageView) boostLayout.findViewById(R.id.img_ring_full_white);
        doneImage = (ImageView) boostLayout.findViewById(R.id.img_clean_done);
        percentText = (TextView) boostLayout.findViewById(R.id.txt_boosting_size);

        // Both init methods need the views found above, and the fade listener below relies on the
        // animations they build.
        initAnimations();
        initProgressAnimators();

        // The root fades in over 700 ms; only when that ends does the boost layout become visible
        // and the ring intro begin.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(700);
        rootView.startAnimation(alphaAnimation);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                boostLayout.setVisibility(VISIBLE);
                startIntroAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The scan runs alongside the animation and does not affect it; when results arrive a
        // clean is started with a null listener.
        if (memoryManager.isAvailable()) {
            memoryManager.startScan(new ScanCallbacks.ScanListener() {

                @Override
                public void onCompleted() {

                }

                @Override
                public void onProgress(ScanProgress progress) {

                }

                @Override
                public void onResult(List<BoostItemData> scanResultList) {
                    memoryManager.startClean(null);
                }
            });
        }

    }


    /**
     * Property setter that backColorAnimator calls by the name backColor on each frame, so
     * renaming it breaks that animator. On API 21+ the gradient runs from the given colour to
     * fully transparent; below 21 a fixed image is used and the colour is ignored.
     */
    public void setBackColor(int backColor) {
        int[] backColors = new int[]{backColor, 0x00000000};
        if (Build.VERSION.SDK_INT >= 21) {
            highlightBackground.setColors(backColors);
        } else {
            highlightImage.setBackgroundResource(R.mipmap.notification_boost_animation_bg);
        }
    }

    /**
     * Hides every animated part so the intro can reveal them one at a time, styles the progress
     * bar, and builds the intro animations. Counted from when each starts, the progress bar fades
     * in from 320 to 470 ms and the highlight from 590 to 640 ms. The label fades in while scaling
     * from 63% to full size from 590 to 830 ms.
     */
    private void initAnimations() {
        darkOuterRing.setVisibility(GONE);
        darkInnerRing.setVisibility(GONE);
        fullWhiteRing.setVisibility(GONE);
        progressBar.setBarBackColor(0x66ffffff);
        progressBar.setBarForeColor(0xffffffff);
        progressBar.setBarWidth(9);
        progressBar.setVisibility(GONE);
        halfStarRing.setVisibility(GONE);
        doneImage.setVisibility(GONE);
        percentText.setVisibility(GONE);
        ringFadeIn = new AlphaAnimation(0f, 1f);
        ringFadeIn.setDuration(150);
        ringFadeIn.setStartOffset(320);
        highlightFadeIn = new AlphaAnimation(0f, 1f);
        highlightFadeIn.setDuration(50);
        highlightFadeIn.setStartOffset(590);
        starFadeIn = new AlphaAnimation(0f, 1f);
        ringScale = new ScaleAnimation(0.63f, 1f, 0.63f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ringSet = new AnimationSet(true);
        ringSet.addAnimation(starFadeIn);
        ringSet.addAnimation(ringScale);
        ringSet.setDuration(240);
        ringSet.setStartOffset(590);

        // The end of the label set ends the intro and starts the long-running progress, rotation
        // and colour animators.
        ringSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startRingRotation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Property setter that progressAnimator calls through the name progress; keep the name matched
     * to that animator.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    ValueAnimator progressAnimator;
    ValueAnimator spareValueAnimator;
    ValueAnimator backColorAnimator;
    Animation labelFadeOut;
    Animation labelFadeIn;

    private void initProgressAnimators() {
        // Counts from 0 to 100 over AnimationConfig.totalDuration, easing in and out, and calls
        // setProgress on each frame.
        progressAnimator = ObjectAnimator.ofInt(this, "progress", 0, 100);
        progressAnimator.setDuration(AnimationConfig.totalDuration);
        progressAnimator.setEvaluator(new IntEvaluator());
        progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // IntEvaluator yields an Integer, so parsing its string gives the same whole
                // number that setProgress received.
                int progress = Integer.parseInt(valueAnimator.getAnimatedValue().toString());
                updatePercentText(progress);

                // Only exact matches trigger these steps. The white ring flashes on a frame whose
                // value is 97, and the done sequence starts on the frame that reaches 100, which
                // ValueAnimator delivers at the end of a run that is not cancelled.
                if (progress == 97) {
                    fullWhiteRing.setVisibility(View.VISIBLE);
                    fullWhiteRing.startAnimation(flashAlpha);
                }
                if (progress == 100) {
                    // A new fade hides the label from 100 to 450 ms after the last frame, and its
                    // listener then sets the label GONE so it stays hidden after the animation.
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                    alphaAnimation.setDuration(350);
                    alphaAnimation.setStartOffset(100);
                    percentText.startAnimation(alphaAnimation);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            percentText.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    showDoneState();
                }
            }
        });

        // Five full turns (1800 degrees) about the centre over the same total duration, speeding
        // up as it goes.
        starRotate = new RotateAnimation(0f, 1800f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        starRotate.setDuration(AnimationConfig.totalDuration);
        starRotate.setInterpolator(new AccelerateInterpolator(1.4f));
        // Steps through the memory module's theme colour array, blending each pair with
        // ArgbEvaluator and passing the result to setBackColor.
        backColorAnimator = ObjectAnimator.ofInt(this, "backColor", ThemeColors.getBackColors(ThemeColors.ModuleType.MEMORY));
        backColorAnimator.setDuration(AnimationConfig.totalDuration);
        backColorAnimator.setEvaluator(new ArgbEvaluator());

        labelFadeOut = new AlphaAnimation(1, 0);
        labelFadeOut.setDuration(350);
        labelFadeIn = new AlphaAnimation(0, 1);
        labelFadeIn.setDuration(350);

        // The done mark fades in while growing from 10% to full size about its centre, from 350 to
        // 700 ms after it starts, overshooting slightly before it settles.
        doneFade = new AlphaAnimation(0, 1);
        doneScale = new ScaleAnimation(0.1f, 1, 0.1f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        doneSet = new AnimationSet(true);
        doneSet.setDuration(350);
        doneSet.setStartOffset(350);
        doneSet.setInterpolator(new AnticipateOvershootInterpolator());
        doneSet.addAnimation(doneFade);
        doneSet.addAnimation(doneScale);

        // A 100 ms fade-in used for the white ring flash at 97.
        flashAlpha = new AlphaAnimation(0f, 1f);
        flashAlpha.setDuration(100);

        // showDoneState shares this one instance among the star ring, both dark rings and the
        // progress bar; its end listener only hides the star ring.
        starFadeOut = new AlphaAnimation(1, 0);
        starFadeOut.setDuration(350);
        starFadeOut.setStartOffset(100);
        starFadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                halfStarRing.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    Animation ringFadeIn;
    Animation highlightFadeIn;
    Animation starFadeIn;
    Animation ringScale;
    AnimationSet ringSet;
    AnimationSet doneSet;
    Animation doneFade;
    Animation doneScale;
    Animation starRotate;
    Animation starFadeOut;
    Animation flashAlpha;
    Animation spareAnimation1;
    Animation spareAnimation2;
    AnimationSet spareSet1;
    AnimationSet spareSet2;
    Animation spareAnimation3;
    Animation spareAnimation4;
    AnimationSet spareSet3;

    /**
     * Starts the scale sequences of the two dark rings, with the inner one 90 ms later and using
     * its own curve and step times. It also fades in the progress bar and highlight and sets the
     * label to 0% before starting the label set, whose end begins the main phase.
     */
    private void startIntroAnimation() {
        darkOuterRing.setVisibility(VISIBLE);
        darkInnerRing.setVisibility(VISIBLE);
        animateRings(darkOuterRing, AnimationConfig.scaleCurve, AnimationConfig.stepDurations, 0);
        animateRings(darkInnerRing, AnimationConfig.alphaCurve, AnimationConfig.altStepDurations, 90);
        progressBar.startAnimation(ringFadeIn);
        progressBar.setVisibility(VISIBLE);

        highlightImage.setVisibility(VISIBLE);
        highlightImage.startAnimation(highlightFadeIn);
        percentText.setText(String.format(MBApplication.getAppContext().getString(R.string.txt_boosting_percent),
                0));
        percentText.startAnimation(ringSet);
        percentText.setVisibility(VISIBLE);
    }

    /**
     * The progress, rotation and colour animators all use AnimationConfig.totalDuration, so
     * starting them together here makes them finish together.
     */
    private void startRingRotation() {
        progressAnimator.start();
        halfStarRing.setVisibility(VISIBLE);
        halfStarRing.startAnimation(starRotate);
        backColorAnimator.start();
    }

    private void updatePercentText(int percent) {
        String text = String.format(MBApplication.getAppContext().getString(R.string.txt_boosting_percent), percent);
        percentText.setText(text);
        percentText.invalidate();
    }

    /**
     * Holds dismiss's exit animation; it is null before dismiss runs and again after that
     * animation ends.
     */
    AnimationSet dismissSet;

    /**
     * Runs when progress reaches 100. It shows the white ring and the done mark, fades out the
     * star ring, the dark rings and the progress bar, and dismisses the overlay when the done
     * mark's animation ends.
     */
    private void showDoneState() {
        fullWhiteRing.setVisibility(View.VISIBLE);
        doneImage.setVisibility(VISIBLE);
        doneImage.startAnimation(doneSet);
        doneSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                halfStarRing.setVisibility(GONE);
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Each view is set GONE right after its fade starts; the shared fade runs from 100 to 450
        // ms, before the done animation ends at 700 ms.
        halfStarRing.startAnimation(starFadeOut);
        halfStarRing.setVisibility(GONE);
        darkOuterRing.startAnimation(starFadeOut);
        darkOuterRing.setVisibility(GONE);
        darkInnerRing.startAnimation(starFadeOut);
        darkInnerRing.setVisibility(GONE);
        progressBar.startAnimation(starFadeOut);
        progressBar.setVisibility(GONE);

    }

    /**
     * Plays a chain of scale steps on one ring, where step i scales from factors[i] to
     * factors[i+1] over durations[i], so factors needs at least one more entry than durations. For
     * example, factors {0.5, 1, 0.8} with durations {100, 200} scale from 0.5 to 1 over 100 ms,
     * then from 1 to 0.8 over 200 ms. Only the first step waits for delay, and fillAfter holds
     * each step's last scale until the next step starts.
     */
    private void animateRings(final View ring, float[] factors, long[] durations, long delay) {
        int steps = durations.length;

        final Animation[] animations = new Animation[steps];
        for (int i = 0; i < animations.length; i++) {
            float start = factors[i];
            float end = factors[i + 1];
            animations[i] = new ScaleAnimation(start, end, start, end, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animations[i].setDuration(durations[i]);
            animations[i].setInterpolator(new LinearInterpolator());
            animations[i].setFillAfter(true);
            if (i == 0) {
                animations[0].setStartOffset(delay);
            }
        }
        // Each scale step starts the next one when it ends
        for (int i = 0; i < animations.length; i++) {
            final int index = i;
            animations[i].setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (index + 1 < animations.length) {
                        ring.startAnimation(animations[index + 1]);
                    }
                    ring.setVisibility(VISIBLE);
                }
            });

            ring.startAnimation(animations[0]);
        }
    }

    /**
     * Refreshes the app's notification views, waits 1 s, then fades and shrinks the boost layout
     * into its centre over 300 ms. When that ends it hides the overlay window and shows the
     * boosted memory toast.
     */
    public void dismiss() {
        Logger.debug("dismiss");
        MBApplication.notificationManager.refreshViews();
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        dismissSet = new AnimationSet(true);
        dismissSet.addAnimation(alphaAnimation);
        dismissSet.addAnimation(scaleAnimation);
        dismissSet.setDuration(300);
        dismissSet.setStartOffset(1000);
        boostLayout.startAnimation(dismissSet);
        dismissSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.debug("onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.debug("onAnimationEnd");
                dismissSet = null;
                FloatWindowManager.getInstance().hideNotifyBoost();
                ToastUtils.showBoostedMemoryToast("Toast_Nofity_Boost");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


    }

    /**
     * Stops every animation this view may have running and skips fields that were never created.
     * The value animators also lose their update listeners, so a later start can no longer reach
     * the 97 and 100 branches that lead to dismiss.
     */
    public void cancelAnimations() {
        if (spareSet1 != null) {
            spareSet1.cancel();
        }
        if (spareSet2 != null) {
            spareSet2.cancel();
        }
        if (spareAnimation2 != null) {
            spareAnimation2.cancel();
        }
        if (spareAnimation3 != null) {
            spareAnimation3.cancel();
        }
        if (spareSet3 != null) {
            spareSet3.cancel();
        }
        if (spareAnimation1 != null) {
            spareAnimation1.cancel();
        }
        if (spareAnimation4 != null) {
            spareAnimation4.cancel();
        }
        if (starFadeOut != null) {
            starFadeOut.cancel();
        }
        if (doneSet != null) {
            doneSet.cancel();
        }
        if (flashAlpha != null) {
            flashAlpha.cancel();
        }
        if (doneScale != null) {
            doneScale.cancel();
        }
        if (doneFade != null) {
            doneFade.cancel();
        }
        if (starRotate != null) {
            starRotate.cancel();
        }
        if (starFadeIn != null) {
            starFadeIn.cancel();
        }
        if (highlightFadeIn != null) {
            highlightFadeIn.cancel();
        }
        if (starFadeIn != null) {
            starFadeIn.cancel();
        }
        if (ringScale != null) {
            ringScale.cancel();
        }
        if (ringSet != null) {
            ringSet.cancel();
        }
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator.removeAllUpdateListeners();
        }
        if (spareValueAnimator != null) {
            spareValueAnimator.cancel();
            spareValueAnimator.removeAllUpdateListeners();
        }
        if (backColorAnimator != null) {
            backColorAnimator.cancel();
            backColorAnimator.removeAllUpdateListeners();
        }
        if (labelFadeOut != null) {
            labelFadeOut.cancel();
        }
        if (labelFadeIn != null) {
            labelFadeIn.cancel();
        }

        Logger.debug("animationset cancel");

        if (dismissSet != null) {
            dismissSet.cancel();
        }
    }

    private WindowManager.LayoutParams layoutParams;

    public void setParams(WindowManager.LayoutParams params) {
        layoutParams = params;
        setLayoutParams(layoutParams);
    }

    /**
     * Menu and Back log an analytics event and hide the overlay. The key action is not checked, so
     * this runs for both the down and the up event, and the event still goes on to the parent
     * class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BACK:
                Analytics.logEvent("MemoryAlarm", "Detail_Disappeared", "Disappeared_Reason_Back");
                FloatWindowManager.getInstance().hideNotifyBoost();
                break;
            default:
                break;
        }

        return super.dispatchKeyEvent(event);
    }
}
