/*
 * Runs the junk-scan screen. Once the root view is laid out, it either opens the junk results
 * screen straight away, if the last scan has not expired, or starts the junk, APK file, residual
 * and memory scanners in parallel. While they run, a rotating ring, pulsing circles and a
 * background colour sweep play. Progress from any scanner re-sums a shared total. Each scanner's
 * result sets a volatile done flag and calls checkScanProgress, which restarts a count-up
 * animation of the shown total: 30 s while scanning and 700 ms once all four flags are set, when
 * the ring is also told to stop. The ring's end listener then picks the next screen: results when
 * anything was found, the done screen when nothing was. stopAllScans, reached from back, destroy
 * and detach, detaches listeners and cancels every animation and timer.
 */
package com.ralrilin.booster.boost.junk;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.FileScanner;
import com.ralrilin.booster.alarm.JunkScanner;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.alarm.ResidualJunkManager;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.BaseFragment;
import com.ralrilin.booster.common.HandlerTimer;
import com.ralrilin.booster.common.anim.BladeRotateAnimation;
import com.ralrilin.booster.common.format.FormattedSize;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;
import com.ralrilin.booster.utils.DisplayUtils;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.SystemUtils;
import com.ralrilin.booster.utils.ViewUtils;

import java.util.List;

/**
 * View fields are bound in onCreateView, while the scanner instances are taken from getInstance in
 * the constructor, before any view exists.
 */
public class JunkScanFragment extends BaseFragment {
    private View scanLayout;
    private View bigHalfCircle;
    private View halfCircle;
    private TextView sizeValue;
    private TextView sizeUnit;
    private View junkFoundText;
    private View systemJunkIcon;
    private View memoryJunkIcon;
    private TextView packageNameText;
    private View scanDataLayout;
    private View systemJunkTextLayout;
    private TextView systemJunkSizeValue;
    private TextView systemJunkSizeUnit;
    private View systemJunkCircle1;
    private View systemJunkCircle2;
    private View memoryJunkCircle1;
    private View memoryJunkCircle2;
    private View memoryJunkTextLayout;
    private TextView memoryJunkSizeValue;
    private TextView memoryJunkSizeUnit;
    private View systemJunkView;
    private View memoryJunkView;

    /**
     * Set to false the first time the summed total becomes positive, so only that first nonzero
     * progress update starts a count-up; later progress only refreshes totalSize until a scanner
     * finishes. The done flags are volatile so writes made in scanner callbacks are visible to any
     * thread that reads them.
     */
    private volatile boolean firstScanPending = true;
    private volatile boolean memoryScanDone = false;
    private volatile boolean apkScanDone = false;
    private volatile boolean junkScanDone = false;
    private volatile boolean residualScanDone = false;
    /**
     * Each section's reveal animation plays once, even though the count-up checks on every frame
     * whether the section is ready.
     */
    private boolean memorySectionShown = false;
    private boolean systemSectionShown = false;
    /**
     * totalSize is the latest sum of the five scanner size readings. animatedTotalSize is the
     * value the count-up last displayed, and each new count-up starts from it so the number never
     * jumps back.
     */
    private long totalSize = 0;
    private float animatedTotalSize = 0;

    private ScanCallbacks.ScanListener junkScanListener;
    private ScanCallbacks.ScanListener memoryScanListener;
    private ScanCallbacks.ScanListener apkScanListener;
    private ScanCallbacks.ScanListener residualScanListener;

    private JunkScanner junkManager;
    private ResidualJunkManager residualJunkManager ;
    private MemoryScanner memoryManager;
    private FileScanner apkJunkManager;
    private BladeRotateAnimation scanRingAnimation;

    /**
     * Theme colours the scan background sweeps through; index 0 is applied directly when a scan
     * starts.
     */
    private int[] backColors;
    private ValueAnimator backColorAnimator;
    private ValueAnimator totalSizeAnimator;
    private TextView dataSizeValue;
    private TextView dataSizeUnit;
    private TextView dataSizeUnitTip;
    private TextView dataUsedTip;

    private AnimationSet systemJunkCircleAnimation;
    private AnimationSet memoryJunkCircleAnimation;

    /**
     * Periodic timers that restart the two pairs of pulse circles. They are cancelled in
     * stopAllScans and, once every scan is done, in finishAnimationsIfDone.
     */
    private HandlerTimer firstPulseTask;
    private HandlerTimer secondPulseTask;
    /**
     * The exit animation on sizeValue. Its end listener navigates only while this field is
     * non-null, and stopAllScans sets it to null.
     */
    private AnimationSet contentExitAnimation;
    TranslateAnimation translateAnimation;

    public JunkScanFragment() {
        junkManager = JunkScanner.getInstance();
        residualJunkManager = ResidualJunkManager.getInstance();
        memoryManager = MemoryScanner.getInstance();
        apkJunkManager = FileScanner.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every findViewById below goes through rootView, which is available once inflateLayout
        // has run.
        inflateLayout(R.layout.fragment_detail_junk_scan, inflater, container, savedInstanceState);

        setTitleRes(R.string.junk_clean_title);

        // backColors depends on themeMode, which initViews sets to the junk module type.
        backColors = ThemeColors.getBackColors(themeMode);

        scanLayout = rootView.findViewById(R.id.layout_scan);
        bigHalfCircle = rootView.findViewById(R.id.big_and_half_circle);
        halfCircle = rootView.findViewById(R.id.junk_scan_half_circle);
        sizeValue =  (TextView)rootView.findViewById(R.id.junk_scan_size_value);
        sizeUnit = (TextView)rootView.findViewById(R.id.junk_scan_size_unit);

        systemJunkIcon = rootView.findViewById(R.id.system_junk_icon);
        memoryJunkIcon = rootView.findViewById(R.id.memory_junk_icon);

        junkFoundText = rootView.findViewById(R.id.txt_scan_junk_found);
        packageNameText = (TextView)rootView.findViewById(R.id.txt_package_name) ;
        // Empty until the first progress update supplies a package name.
        packageNameText.setText("");

        scanDataLayout = rootView. findViewById(R.id.layout_scan_data);
        systemJunkTextLayout = rootView. findViewById(R.id.txt_layout_system_junk);
        systemJunkCircle1 = rootView. findViewById(R.id.system_junk_circle1);
        systemJunkCircle2 = rootView. findViewById(R.id.system_junk_circle2);
        systemJunkSizeValue = (TextView)rootView.findViewById(R.id.txt_system_junk_size_value);
        systemJunkSizeUnit = (TextView)rootView.findViewById(R.id.txt_system_junk_size_unit);

        memoryJunkTextLayout = rootView. findViewById(R.id.txt_layout_memory_junk);
        memoryJunkCircle1 = rootView. findViewById(R.id.memory_junk_circle1);
        memoryJunkCircle2 = rootView. findViewById(R.id.memory_junk_circle2);
        memoryJunkSizeValue = (TextView)rootView.findViewById(R.id.txt_memory_junk_size_value);
        memoryJunkSizeUnit = (TextView)rootView.findViewById(R.id.txt_memory_junk_size_unit);

        systemJunkView = rootView. findViewById(R.id.view_system_junk);
        memoryJunkView = rootView. findViewById(R.id.view_memory_junk);

        dataSizeValue = (TextView)rootView.findViewById(R.id.txt_data_size_value);
        dataSizeUnit= (TextView)rootView.findViewById(R.id.txt_data_size_unit);
        dataSizeUnitTip= (TextView)rootView.findViewById(R.id.txt_data_size_unit_tip);
        dataUsedTip= (TextView)rootView.findViewById(R.id.txt_data_used_tip);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The storage usage percentage fills the placeholder in the localized tip text.
        int usagePercent = SystemUtils.getStorageUsagePercent();
        dataUsedTip.setText(String.format(getText(R.string.txt_junk_used_tip).toString(), usagePercent));
    }


    @Override
    public void onRootViewLaidOut() {
        super.onRootViewLaidOut();

        // When the previous scan is still valid, the screen skips scanning and opens the results
        // directly.
        if (!junkManager.isScanExpired()) {
            openJunkFragment();
        } else {
            startScan();
        }
    }

    /**
     * With zoomIn true, the view's height collapses from full to zero around its centre with
     * acceleration; with false it grows back from zero with deceleration. Width stays at 1.0 in
     * both cases, and each runs 300 ms. playSectionDoneAnimation chains the two into a flip-like
     * swap.
     */
    private ScaleAnimation createScaleAnimation(boolean zoomIn) {
        ScaleAnimation scale;

        if(zoomIn) {
            scale = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setInterpolator(new AccelerateInterpolator());
        }else {
            scale = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setInterpolator(new DecelerateInterpolator());
        }

        scale.setDuration(300);

        return scale;

    }

    private void startScan() {
        clearAllAnimations();
        // Starts on the first theme colour; the colour animator takes over when the ring animation
        // starts.
        setBackColor(backColors[0]);
        // Shows the raw total, which is 0 on a fresh fragment, until the formatted count-up writes
        // to this view.
        sizeValue.setText(String.valueOf(totalSize));

        AlphaAnimation opacityAnimation ;
        ScaleAnimation scaleAnimation;

        // Each pulse set fades a circle to transparent while scaling it to 1.7 times its size
        // around its centre over 2 s. That equals the 2000 ms timer interval, so one ripple ends
        // as the next begins.
        memoryJunkCircleAnimation = new AnimationSet(true);

        opacityAnimation = new AlphaAnimation(1.0f, 0.0f);
        opacityAnimation.setDuration(2000);
        memoryJunkCircleAnimation.addAnimation(opacityAnimation);

        scaleAnimation = new ScaleAnimation(1.0f, 1.7f, 1.0f, 1.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(2000);
        memoryJunkCircleAnimation.addAnimation(scaleAnimation);

        memoryJunkCircleAnimation.setInterpolator(new LinearInterpolator());

        systemJunkCircleAnimation = new AnimationSet(true);

        opacityAnimation = new AlphaAnimation(1.0f, 0.0f);
        opacityAnimation.setDuration(2000);
        systemJunkCircleAnimation.addAnimation(opacityAnimation);

        scaleAnimation = new ScaleAnimation(1.0f, 1.7f, 1.0f, 1.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(2000);
        systemJunkCircleAnimation.addAnimation(scaleAnimation);

        systemJunkCircleAnimation.setInterpolator(new LinearInterpolator());

        // Circles stay hidden until their timer first fires.
        systemJunkCircle1.setVisibility(View.INVISIBLE);
        memoryJunkCircle1.setVisibility(View.INVISIBLE);
        systemJunkCircle2.setVisibility(View.INVISIBLE);
        memoryJunkCircle2.setVisibility(View.INVISIBLE);

        int pulseInterval = 2000;
        // Both timers repeat every 2000 ms. The trailing arguments, 0 here and 1000 below, offset
        // the second pair by one second, so the two pairs ripple alternately.
        firstPulseTask = HandlerTimer.schedulePeriodic(
            pulseInterval,
            new Runnable() {
                @Override
                public void run() {
                    systemJunkCircle1.setVisibility(View.VISIBLE);
                    // One AnimationSet instance drives both circles in a pair, so they expand and
                    // fade in step.
                    systemJunkCircle1.startAnimation(memoryJunkCircleAnimation);
                    memoryJunkCircle1.setVisibility(View.VISIBLE);
                    memoryJunkCircle1.startAnimation(memoryJunkCircleAnimation);
                }
            }, 0);
        secondPulseTask = HandlerTimer.schedulePeriodic(
            pulseInterval,
            () -> {
                systemJunkCircle2.setVisibility(View.VISIBLE);
                systemJunkCircle2.startAnimation(systemJunkCircleAnimation);
                memoryJunkCircle2.setVisibility(View.VISIBLE);
                memoryJunkCircle2.startAnimation(systemJunkCircleAnimation);
            }, 1000);

        scanRingAnimation = new BladeRotateAnimation();
        // Fill-after keeps the ring at its final rotation instead of snapping back when the
        // animation ends.
        scanRingAnimation.setFillEnabled(true);
        scanRingAnimation.setFillAfter(true);
        scanRingAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The background colour sweep starts together with the ring.
                startBackColorAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // stopAllScans sets the field to null before cancelling the ring, so an end
                // callback caused by cancellation returns here without navigating.
                if(scanRingAnimation == null)
                    return;

                // Copies the ring's last rotation onto the view, so the half circle stays where
                // the animation stopped.
                ViewUtils.setRotationCompat(halfCircle, scanRingAnimation.getCurrentRotation());

                // Re-sums all scanners at the moment the ring stops. This local variable shadows
                // the field. For example, 0 junk, 0 large junk, 0 APK, 0 residual and 5,000 memory
                // gives 5,000, which is nonzero and leads to the results screen.
                long totalSize = junkManager.getTotalSize() +
                                junkManager.getLargeJunkSize() +
                                apkJunkManager.getTotalSize() +
                                residualJunkManager.getTotalSize() +
                                memoryManager.getTotalSize();

                if (totalSize != 0) {
                    playContentExitAnimation();
                    return;
                }

                // Nothing was found, so the junk and memory scanners are reset, a cleaned size of
                // 0 is stored, and the done screen opens after the scan layout slides away.
                junkManager.reset();
                memoryManager.reset();
                BoostPrefs.setLastJunkCleanedSize(0);

                hideScanLayout();
                navigateWithRedirect(
                        JunkDoneFragment.class,
                        null,
                        Transition.NONE,
                        Transition.LIRO);
            }
        });
        halfCircle.startAnimation(scanRingAnimation);

        // The four listeners share one pattern: progress goes to onScanProgress, the result sets
        // that scanner's done flag and re-checks overall progress, and onCompleted only logs.
        junkScanListener = new ScanCallbacks.ScanListener() {
            @Override
            public void onCompleted() {
                Logger.debug("junkManager.scan onStarted");
            }

            @Override
            public void onProgress(ScanProgress progress) {
                onScanProgress(progress);
                Logger.debug("junkManager.scan onProgressUpdated");
            }

            @Override
            public void onResult(List<BoostItemData> results) {
                junkScanDone = true;
                checkScanProgress();
                Logger.debug("junkManager.scan onCompleted");
            }
        };
        junkManager.startScan(junkScanListener);

        apkScanListener = new ScanCallbacks.ScanListener() {
            @Override
            public void onCompleted() {
                Logger.debug("junkApkManager.scan onStarted");
            }

            @Override
            public void onProgress(ScanProgress progress) {
                onScanProgress(progress);
                Logger.debug("junkApkManager.scan onProgressUpdated");
            }

            @Override
            public void onResult(List<BoostItemData> results) {
                apkScanDone = true;
                checkScanProgress();
                Logger.debug("junkApkManager.scan onCompleted");
            }
        };
        apkJunkManager.startScan(apkScanListener);

        residualScanListener = new ScanCallbacks.ScanListener() {
            @Override
            public void onCompleted() {
                Logger.debug("residualJunkManager.scan onStarted");
            }

            @Override
            public void onProgress(ScanProgress progress) {
                onScanProgress(progress);
                Logger.debug("residualJunkManager.scan onProgressUpdated");
            }

            @Override
            public void onResult(List<BoostItemData> results) {
                residualScanDone = true;
                checkScanProgress();
                Logger.debug("residualJunkManager.scan onCompleted");
            }
        };
        residualJunkManager.startScan(residualScanListener);

        // When the memory scanner is unavailable, its flag is set at once so the four-flag
        // completion checks can still all become true.
        if(memoryManager.isAvailable()) {
            memoryScanListener = new ScanCallbacks.ScanListener() {
                @Override
                public void onCompleted() {
                    Logger.debug("memoryManager.scan onStarted");
                }

                @Override
                public void onProgress(ScanProgress progress) {
                    onScanProgress(progress);
                    Logger.debug("memoryManager.scan onProgressUpdated");
                }

                @Override
                public void onResult(List<BoostItemData> results) {
                    memoryScanDone = true;
                    checkScanProgress();
                    Logger.debug("memoryManager.scan onCompleted");
                }
            };
            memoryManager.startScan(memoryScanListener);
        }else{
            memoryScanDone = true;
        }
    }

    /**
     * Recomputes the shared total from every scanner on each progress event, whichever scanner
     * sent it, and shows the package of the item being scanned.
     */
    private void onScanProgress(ScanProgress progress) {
        totalSize = junkManager.getTotalSize() +
                    junkManager.getLargeJunkSize() +
                    apkJunkManager.getTotalSize() +
                    residualJunkManager.getTotalSize() +
                    memoryManager.getTotalSize();

        packageNameText.setText(progress.currentItem.getPackageName());

        // For example, the first event with a total of 12,000 clears the flag and starts a 30 s
        // count-up from 0 toward 12,000; later events before any scan finishes only update
        // totalSize.
        if((totalSize > 0) && firstScanPending) {
            firstScanPending = false;
            checkScanProgress();
        }
    }

    private void startBackColorAnimation() {
        // ObjectAnimator drives the "backColor" property through the public setBackColor(int).
        // ArgbEvaluator blends each colour channel separately; without it the raw ints would be
        // interpolated and the intermediate values would not be in-between colours.
        backColorAnimator  = ObjectAnimator.ofInt(JunkScanFragment.this, "backColor", backColors);
        backColorAnimator.setDuration(4000);
        backColorAnimator.setEvaluator(new ArgbEvaluator());
        backColorAnimator.start();
    }

    /**
     * Sets the title bar and the scan layout to the same colour, so they change together during
     * the sweep.
     */
    public void setBackColor(int color) {
        setTitleBackgroundColor(color);
        scanLayout.setBackgroundColor(color);
    }

    private void checkScanProgress() {
        // When only the APK scan is still running, a fixed message replaces the last package name.
        if ( (residualScanDone && junkScanDone && memoryScanDone) && !apkScanDone) {
            packageNameText.setText(getString(R.string.junk_scan_apk_scanning));
        }

        boolean isScanDone = (residualScanDone && junkScanDone && memoryScanDone && apkScanDone);
        // While scans are still running, the long 30 s duration makes the number creep toward a
        // total that will keep growing; once all scans are done, 700 ms lands it quickly on the
        // final value.
        int animationDuration = 30000;

        if (isScanDone) {
            animationDuration = 700;
            packageNameText.setVisibility(View.GONE);
            // Asks the ring to stop. The choice of next screen is made in the ring's end listener,
            // not here.
            if(scanRingAnimation != null)
                scanRingAnimation.stopAt(0, 0);
        }

        startTotalSizeAnimation(animationDuration, isScanDone);
    }

    private void startTotalSizeAnimation(int duration, boolean scanDone) {
        // Cancels the previous count-up and removes its frame listener, so section checks from an
        // old animation do not run alongside the new one.
        if( totalSizeAnimator != null) {
            totalSizeAnimator.cancel();
            totalSizeAnimator.removeAllUpdateListeners();
        }

        // "scanTotalSizeValue" maps to setScanTotalSizeValue(float). For example, if 40 is shown
        // and the new total is 100, the count-up runs from 40 to 100 rather than restarting at 0.
        totalSizeAnimator = ObjectAnimator.ofFloat(this, "scanTotalSizeValue", (float)animatedTotalSize, (float)totalSize);
        totalSizeAnimator.setDuration(duration);
        totalSizeAnimator.setEvaluator(new FloatEvaluator());
        totalSizeAnimator.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                animatedTotalSize = Float.valueOf(animation.getAnimatedValue().toString());

                // A section's result appears once the displayed total reaches that section's own
                // size and its scan has completed. This check repeats on every animation frame,
                // but each section's animation plays only once.
                if (memoryScanDone) {
                    // For example, with a memory total of 200, frames showing 150 do nothing and
                    // the first frame at or above 200 reveals the section; a memory total of 0
                    // reveals it on the first frame after its scan is done. finishAnimationsIfDone
                    // runs on each such frame but acts only when all four flags are set.
                    if (animatedTotalSize >= memoryManager.getTotalSize()) {
                        finishAnimationsIfDone();

                        if (!memorySectionShown) {
                            memorySectionShown = true;
                            playSectionDoneAnimation(memoryJunkView, memoryJunkIcon, memoryJunkTextLayout, memoryJunkSizeValue, memoryJunkSizeUnit, memoryManager.getTotalSize());
                        }
                    }
                }

                if (junkScanDone) {
                    if(animatedTotalSize >= junkManager.getTotalSize()) {
                        finishAnimationsIfDone();

                        if (!systemSectionShown) {
                            systemSectionShown = true;
                            playSectionDoneAnimation(systemJunkView, systemJunkIcon, systemJunkTextLayout, systemJunkSizeValue, systemJunkSizeUnit, junkManager.getTotalSize());
                        }
                    }
                }
            }
        });

        // Only the final count-up, started after every scan is done, gets an end listener.
        if (scanDone) {
            totalSizeAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(android.animation.Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(android.animation.Animator arg0) {
                }

                @Override
                public void onAnimationEnd(android.animation.Animator arg0) {
                    // Sums again at the end and writes the exact figure, in case a scanner's size
                    // changed after the animation's target value was taken.
                    totalSize = junkManager.getTotalSize() + junkManager.getLargeJunkSize() + apkJunkManager.getTotalSize()
                            + residualJunkManager.getTotalSize() + memoryManager.getTotalSize();
                    setScanTotalSizeValue(totalSize);
                }

                @Override
                public void onAnimationCancel(android.animation.Animator arg0) {
                }
            });
        }
        totalSizeAnimator.start();
    }

    /**
     * The float is truncated to a long before formatting. The big display and the data area get
     * the same text, so the exit animation can slide the big number onto the spot where the same
     * value already sits.
     */
    public void setScanTotalSizeValue(float value) {
        FormattedSize formattedData = new FormattedSize(Float.valueOf(value).longValue());
        sizeValue.setText(formattedData.value);
        sizeUnit.setText(formattedData.unit);

        dataSizeValue.setText(formattedData.value);
        dataSizeUnit.setText(formattedData.unit);

        // The fields are reassigned to the views returned by ViewUtils.ensureTrailingNewline.
        dataSizeValue = ViewUtils.ensureTrailingNewline(dataSizeValue);
        dataSizeUnit = ViewUtils.ensureTrailingNewline(dataSizeUnit);
        dataSizeUnitTip = ViewUtils.ensureTrailingNewline(dataSizeUnitTip);
    }

    /**
     * Collapses the section, swaps its icon for the formatted size text, stops that section's
     * pulse circles, then expands the section again.
     */
    private void playSectionDoneAnimation(final View sectionLayout  , final View ivIconAnimView, final View layoutTextAnimView, TextView txtSizeValue, TextView txtSizeUnit, long taskSizeValue) {

        ScaleAnimation scaleExitAnimation  = createScaleAnimation(true);
        sectionLayout.startAnimation(scaleExitAnimation);

        scaleExitAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                ivIconAnimView.setVisibility(View.INVISIBLE);
                layoutTextAnimView.setVisibility(View.VISIBLE);

                // Uses the size passed in when the reveal began, not a fresh reading from the
                // scanner.
                FormattedSize junkSize = new FormattedSize(taskSizeValue);
                txtSizeValue.setText(junkSize.value);
                txtSizeUnit.setText(junkSize.unit);

                sectionLayout.setVisibility(View.INVISIBLE);

                // Comparing view identity selects which pair of pulse circles belongs to the
                // section being revealed.
                if (sectionLayout == systemJunkView) {
                    systemJunkCircle1.clearAnimation();
                    systemJunkCircle2.clearAnimation();
                    systemJunkCircle1.setVisibility(View.GONE);
                    systemJunkCircle2.setVisibility(View.GONE);
                }

                if (sectionLayout == memoryJunkView) {
                    memoryJunkCircle1.clearAnimation();
                    memoryJunkCircle2.clearAnimation();
                    memoryJunkCircle1.setVisibility(View.GONE);
                    memoryJunkCircle2.setVisibility(View.GONE);
                }

                sectionLayout.setVisibility(View.VISIBLE);
                ScaleAnimation scaleEnterAnimation = createScaleAnimation(false);
                sectionLayout.startAnimation(scaleEnterAnimation);

                scaleEnterAnimation.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });
            }
        });
    }

    /**
     * The null checks let this run even when onCreateView never bound the views.
     */
    private void clearAllAnimations() {
        if(sizeValue != null)
            sizeValue.clearAnimation();
        if(sizeUnit != null)
            sizeUnit.clearAnimation();
        if(junkFoundText != null)
            junkFoundText.clearAnimation();
        if(halfCircle != null)
            halfCircle.clearAnimation();
        if(systemJunkView != null)
            systemJunkView.clearAnimation();
        if(memoryJunkView != null)
            memoryJunkView.clearAnimation();
        if(junkFoundText != null)
            junkFoundText.clearAnimation();
        if(scanDataLayout != null)
            scanDataLayout.clearAnimation();
        if( bigHalfCircle != null)
            bigHalfCircle.clearAnimation();
    }

    /**
     * Detaches every scan listener so scanner callbacks no longer reach this fragment, then
     * cancels all animations and timers.
     */
    private void stopAllScans() {
        // unregister listener for current scan manager
        apkJunkManager.removeScanListener(apkScanListener);
        memoryManager.removeScanListener(memoryScanListener);
        junkManager.removeScanListener(junkScanListener);
        residualJunkManager.removeScanListener(residualScanListener);

        clearAllAnimations();

        if(contentExitAnimation != null) {
            contentExitAnimation.cancel();
            contentExitAnimation.reset();
            contentExitAnimation = null;
        }
        if (scanRingAnimation != null) {
            // The field is cleared before cancel() so that, if cancellation fires the ring's end
            // listener, that listener sees null and does not navigate.
            BladeRotateAnimation ring = scanRingAnimation;
            scanRingAnimation = null;
            ring.cancel();
            ring.reset();
        }
        if (firstPulseTask != null) {
            firstPulseTask.cancel();
        }
        if (secondPulseTask != null) {
            secondPulseTask.cancel();
        }
        if (memoryJunkCircleAnimation != null) {
            memoryJunkCircleAnimation.cancel();
            memoryJunkCircleAnimation.reset();
        }
        if (systemJunkCircleAnimation != null) {
            systemJunkCircleAnimation.cancel();
            systemJunkCircleAnimation.reset();
        }
        if(translateAnimation != null) {
            translateAnimation.cancel();
            translateAnimation.reset();
        }
        if (backColorAnimator != null) {
            // Listeners are removed before cancelling so no further frame callbacks run while the
            // animator winds down.
            backColorAnimator.removeAllUpdateListeners();
            backColorAnimator.cancel();
        }
        if (totalSizeAnimator != null) {
            totalSizeAnimator.removeAllUpdateListeners();
            totalSizeAnimator.cancel();
        }

        // Also hides and stops the pulse circles, but only when all four scans had already
        // finished.
        finishAnimationsIfDone();
    }

    /**
     * This runs only when all four flags are set. The flags start false, so if startScan never
     * ran, the unset pulse animations and timers are not touched. The pulse timers are also
     * cancelled in stopAllScans.
     */
    private void finishAnimationsIfDone() {
        if (memoryScanDone && junkScanDone && apkScanDone && residualScanDone) {
            systemJunkCircle1.clearAnimation();
            memoryJunkCircle1.clearAnimation();

            systemJunkCircle1.setVisibility(View.GONE);
            memoryJunkCircle1.setVisibility(View.GONE);

            systemJunkCircle2.clearAnimation();
            memoryJunkCircle2.clearAnimation();

            systemJunkCircle2.setVisibility(View.GONE);
            memoryJunkCircle2.setVisibility(View.GONE);

            systemJunkCircleAnimation.cancel();
            memoryJunkCircleAnimation.cancel();
            secondPulseTask.cancel();
            firstPulseTask.cancel();
        }
    }

    @Override
    public void loadData() {
        goBack();
    }

    @Override
    public void initViews() {
        // Sets themeMode, which onCreateView then uses to pick backColors.
        themeMode = ThemeColors.ModuleType.JUNK;
    }

    /**
     * Fades out the scan layout, then slides the big size value, its unit and the found text to
     * the screen positions of the matching data-area views. When the size value's slide ends, the
     * screen logs an analytics event and opens the results screen.
     */
    private void playContentExitAnimation() {
        hideScanLayout();

        int[] pos = new int[2];
        int x = 0;
        int y = 0;

        dataSizeValue.getLocationOnScreen(pos);
        x = pos[0];
        y = pos[1];

        int[] sizeValuePos = new int[2];
        sizeValue.getLocationOnScreen(sizeValuePos);

        int[] dataSizeUnitPos = new int[2];
        dataSizeUnit.getLocationOnScreen(dataSizeUnitPos);

        int[] sizeUnitPos = new int[2];
        sizeUnit.getLocationOnScreen(sizeUnitPos);

        int[] dataUsedTipPos = new int[2];
        dataSizeUnitTip.getLocationOnScreen(dataUsedTipPos);

        int[] junkUsedTipPos = new int[2];
        junkFoundText.getLocationOnScreen(junkUsedTipPos);

        int startOffset = 700;
        int duration = 500;
        // Offsets are differences between on-screen positions. For example, a data value at (100,
        // 900) and a size value at (300, 400) give a translation of (-200, 500).
        int offsetX = x - sizeValuePos[0];
        int offsetY = y - sizeValuePos[1];

        // Passing false means these views move without fading, and fill-after leaves them at the
        // target position.
        contentExitAnimation = createExitAnimationSet(startOffset, duration, offsetX, offsetY, false);
        sizeValue.startAnimation(contentExitAnimation);

        offsetX = dataSizeUnitPos[0] - sizeUnitPos[0];
        offsetY = dataSizeUnitPos[1] - sizeUnitPos[1];

        AnimationSet animationSet = createExitAnimationSet(startOffset, duration, offsetX, offsetY, false);
        sizeUnit.startAnimation(animationSet);

        // The found text moves to the position of dataSizeUnitTip, whose coordinates are stored in
        // dataUsedTipPos.
        offsetX = dataUsedTipPos[0] - junkUsedTipPos[0];
        offsetY = dataUsedTipPos[1] - junkUsedTipPos[1];
        AnimationSet animationSet1 = createExitAnimationSet(startOffset, duration, offsetX, offsetY, false);
        junkFoundText.startAnimation(animationSet1);

        // Only the size value's animation drives navigation; the unit and found text use the same
        // offset and duration, so they finish at the same time.
        contentExitAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // stopAllScans sets this field to null, so leaving the screen during the slide
                // does not log the event or navigate.
                if(contentExitAnimation != null) {
                    com.tormerio.app.analytics.Analytics.logEvent("Junk_Scan_Done");

                    openJunkFragment();
                }
            }
        });
    }

    /**
     * Passes on this fragment's own arguments to the results screen.
     */
    private void openJunkFragment() {
        // Navigate to Junk screen
        navigateWithRedirect(
                JunkFragment.class,
                getArguments(),
                Transition.NONE,
                Transition.LIRO);
    }

    @Override
    public boolean isBackEnabled() {
        // Every back query stops all scans and animations before returning false.
        stopAllScans();

        return false;
    }

    @Override
    public void onDestroy() {
        // stopAllScans can run more than once across back, destroy and detach. Because it sets the
        // exit and ring fields to null and checks for null, a second run skips their cleanup.
        stopAllScans();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        stopAllScans();
        super.onDetach();
    }

    /**
     * Both parts move up 100 dp while fading. Each start offset and duration is scaled by 0.7 in
     * createExitAnimationSet: the data layout starts at 210 ms and the big half circle at 490 ms,
     * each lasting 350 ms.
     */
    private void hideScanLayout() {
        int startOffset = 300;
        int duration = 500;

        int offsetX = 0;
        int offsetY = DisplayUtils.dpToPx(-100);

        AnimationSet animationSet = createExitAnimationSet(startOffset, duration, offsetX, offsetY, true);
        scanDataLayout.startAnimation(animationSet);

        startOffset = 700;
        duration = 500;
        offsetX = 0;
        offsetY = DisplayUtils.dpToPx(-100);

        animationSet = createExitAnimationSet(startOffset, duration, offsetX, offsetY, true);
        bigHalfCircle.startAnimation(animationSet);

        animationSet.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding the half circle at the end keeps it gone regardless of the fill-after
                // state.
                bigHalfCircle.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Scales both timings by 0.7 and truncates them: for example, 700 and 500 become a 490 ms
     * start offset and a 350 ms duration. The fade is added only when isFadeOut is true, and
     * fill-after keeps the view at its final translated position.
     */
    private AnimationSet createExitAnimationSet(int startOffset, int duration, int offsetX, int offsetY, boolean isFadeOut) {
        TranslateAnimation transAnimation ;

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setFillEnabled(true);
        animationSet.setFillAfter(true);

        transAnimation = new TranslateAnimation(0.0f, offsetX , 0.0f, offsetY);
        int transAnimStartOffset = Float.valueOf(startOffset * 0.7F).intValue();
        transAnimation.setStartOffset(transAnimStartOffset);
        int transAnimDuration = Float.valueOf(duration * 0.7F).intValue();
        transAnimation.setDuration(transAnimDuration);
        animationSet.addAnimation(transAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
        int alphaAnimStartOffset = Float.valueOf(startOffset * 0.7F).intValue();
        alphaAnimation.setStartOffset(alphaAnimStartOffset);
        int alphaAnimDuration = Float.valueOf(0.7F * duration).intValue();
        alphaAnimation.setDuration(alphaAnimDuration);
        if(isFadeOut) {
            animationSet.addAnimation(alphaAnimation);
        }
        return animationSet;
    }
}
