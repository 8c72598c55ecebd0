/*
 * Plays a CPU scan animation, asks CpuBooster for a scan and, once a scan-finished notification
 * has arrived, fades out and navigates to CpuFragment. After topImage is laid out, the scan line
 * is placed and a repeating animator starts. Each time the animator ends, it checks the
 * scanFinished flag set by the session observer and either restarts or runs the fade.
 * stopScanAnimation clears trackDismiss and detaches all listeners; goBack, onDestroy,
 * isBackEnabled and the end of the fade all call it, so after any of these the loop neither
 * restarts nor navigates.
 */
package com.ralrilin.booster.boost.cpu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormerio.app.analytics.Analytics;
import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.CpuBooster;
import com.ralrilin.booster.common.BaseFragment;
import com.ralrilin.booster.utils.Logger;

import java.util.Observable;
import java.util.Observer;

public class CpuScanFragment extends BaseFragment {

    private ImageView bottomImage, topImage, scanLine;
    private RelativeLayout scanLayer, animationLayout, topLayer;
    private TextView scanText;

    private ObjectAnimator scanAnimator;
    private AnimatorSet animatorSet;
    /**
     * trackDismiss stays true until stopScanAnimation runs; scanFinished is set only by the
     * SCAN_CPU_FINISHED observer.
     */
    private boolean trackDismiss = true, scanFinished;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateLayout(R.layout.fragment_cpu_scan, inflater, container, savedInstanceState);

        setTitleRes(R.string.cpu_cooler);
        setTitleBackgroundColor(ContextCompat.getColor(getContext(), R.color.cpu_scan_title));

        bindViews();
        setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs a dismissal only while the scan is still live, not after stopScanAnimation
                // has run.
                if (trackDismiss) {
                    Analytics.logEvent("CPU_ScanPage_Viewed", "Dismiss_Way", "Other");
                }
                goBack();
            }
        });

        // Line placement and the animation depend on measured heights, so both wait until topImage
        // has been laid out.
        addLayoutListener(topImage, new Runnable() {
            @Override
            public void run() {
                updateScanLinePosition();
                startScanAnimation();
            }
        });

        MBApplication.sessionTracker.addObserver(this, "SCAN_CPU_FINISHED", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                Logger.debug("MBObserverEvent.SCAN_CPU_FINISHED");
                // Only sets the flag. The animator reads it when its current run ends, so
                // navigation waits for that run to finish.
                scanFinished = true;
            }
        });

        return rootView;
    }

    @Override
    public void goBack() {
        stopScanAnimation();
        super.goBack();
    }

    @Override
    public void onDestroy() {
        stopScanAnimation();
        super.onDestroy();
    }

    @Override
    public boolean isBackEnabled() {
        // Every query stops the scan loop before answering false.
        stopScanAnimation();
        return false;
    }

    private void updateScanLinePosition() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the line at the bottom of the scan layer: the layer height minus the line height.
        params.topMargin = (int) (scanLayer.getHeight() - MBApplication.getContext().getResources().getDimension(R.dimen.scan_line_height));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        scanLine.setLayoutParams(params);
    }

    private void startScanAnimation() {
        // The line moves from the layer's height to 0. With repeat count 3 and REVERSE, one start
        // gives four passes of 1500 ms, about 6 s plus the 180 ms delay, before onAnimationEnd
        // checks for a result.
        scanAnimator = ObjectAnimator.ofFloat(scanLine, "translationY", scanLayer.getHeight(), 0);
        scanAnimator.setInterpolator(new DecelerateInterpolator());
        scanAnimator.setDuration(1500);
        scanAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        scanAnimator.setRepeatCount(3);
        scanAnimator.setStartDelay(180);
        scanAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Drops the top margin set by updateScanLinePosition, so translationY alone
                // positions the line. This callback runs on every start, including restarts from
                // onAnimationEnd, so a scan is requested each time.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                scanLine.setLayoutParams(params);
                scanLine.setVisibility(View.VISIBLE);

                scanText.setVisibility(View.VISIBLE);
                CpuBooster.getInstance().requestScan();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // keep scanning until the scan result has arrived
                if (scanFinished && trackDismiss) {
                    // The result has arrived and the page is still live, so the bottom image is
                    // hidden and the top image and text fade out together over 500 ms.
                    bottomImage.setVisibility(View.INVISIBLE);

                    ObjectAnimator topImageFadeAnimator = ObjectAnimator.ofFloat(topImage, "alpha", 1, 0);
                    topImageFadeAnimator.setDuration(500);

                    ObjectAnimator textFadeAnimator = ObjectAnimator.ofFloat(scanText, "alpha", 1, 0);
                    textFadeAnimator.setDuration(500);

                    animatorSet = new AnimatorSet();
                    animatorSet.playTogether(topImageFadeAnimator, textFadeAnimator);
                    animatorSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Stops first so no further callbacks fire, then leaves for
                            // CpuFragment.
                            stopScanAnimation();
                            navigateWithRedirect(CpuFragment.class, new Bundle(), Transition.SLOW_TIBO, Transition.LIRO);
                            Analytics.logEvent("CPU_ScanPage_Viewed", "Dismiss_Way", "Finish");
                        }
                    });
                    animatorSet.start();
                } else {
                    // No result yet, so another set of passes starts.
                    scanAnimator.start();
                }
            }
        });
        scanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (animation.getAnimatedFraction());

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayer.getLayoutParams();
                // The top layer's bottom margin is the fraction of the scan layer's height plus
                // half the height difference between animationLayout and scanLayer. With a 400 px
                // scan layer, a 500 px animation layout and fraction 0.25, it is 100 + 50 = 150
                // px.
                layoutParams.setMargins(0, 0, 0, (int) (fraction * scanLayer.getHeight()) + (animationLayout.getHeight() - scanLayer.getHeight()) / 2);
                topLayer.setLayoutParams(layoutParams);
            }
        });
        scanAnimator.start();
    }

    private void bindViews() {
        bottomImage = (ImageView) rootView.findViewById(R.id.cpu_bottom_image);
        topImage = (ImageView) rootView.findViewById(R.id.cpu_top_image);
        scanLine = (ImageView) rootView.findViewById(R.id.cpu_scan_line_image);
        scanLayer = (RelativeLayout) rootView.findViewById(R.id.scan_layer);
        animationLayout = (RelativeLayout) rootView.findViewById(R.id.scan_animation_layout);
        topLayer = (RelativeLayout) rootView.findViewById(R.id.top_layer);
        scanText = (TextView) rootView.findViewById(R.id.scan_cpu_text);
    }


    @Override
    public void loadData() {
        Logger.debug("reload ui");
    }

    @Override
    public void initViews() {
    }

    public void stopScanAnimation() {
        // Cleared first, so any end callback that still fires neither restarts, navigates nor
        // logs.
        trackDismiss = false;

        if (scanAnimator != null) {
            // Listeners are removed before cancel because cancel triggers onAnimationEnd, which
            // would otherwise start the animator again. Nulling the field makes later calls do
            // nothing.
            scanAnimator.removeAllListeners();
            scanAnimator.cancel();
            scanAnimator = null;
        }

        if (animatorSet != null) {
            // Same for the fade set, whose end listener would otherwise navigate.
            animatorSet.removeAllListeners();
            animatorSet.cancel();
            animatorSet = null;
        }
    }

}
