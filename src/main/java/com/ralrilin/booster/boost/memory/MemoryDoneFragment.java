/*
 * Runs the memory boost screen, from entry animation to hand-off to DoneFragment. initState picks
 * one of three paths: scan first, boost from cached results, or skip straight to the done page
 * when boosting is not available. Control then moves through chained animation callbacks:
 * playRingFadeIn, then startScan and animateScanFinished, or startBoosting, which starts the
 * progress, colour and icon animations. maybeShowFinishedState collects the end of each branch
 * through the shared flags progressDone, iconsDone and ringIdle before trackDoneAndFadeOut
 * navigates on. cancelAnimations clears ringAnimation and iconSlideOutAnimation, the two fields
 * that pending callbacks check before they chain further.
 */
package com.ralrilin.booster.boost.memory;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.FloatEvaluator;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.MemoryScanner;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.DoneFragment;
import com.ralrilin.booster.boost.MainFragment;
import com.ralrilin.booster.boost.common.BoostPrefs;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.BaseFragment;
import com.ralrilin.booster.common.anim.BladeRotateAnimation;
import com.ralrilin.booster.common.format.FormattedSize;
import com.ralrilin.booster.common.scan.ScanCallbacks;
import com.ralrilin.booster.common.scan.ScanProgress;
import com.ralrilin.booster.common.view.SeekCircleProgressBar;
import com.ralrilin.booster.config.AnimationConfig;
import com.ralrilin.booster.utils.Analytics;
import com.ralrilin.booster.utils.ClickUtils;
import com.ralrilin.booster.utils.SystemUtils;
import com.ralrilin.booster.utils.Logger;
import com.ralrilin.booster.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class MemoryDoneFragment extends BaseFragment {

	private List<BoostItemData> appList = null;

	/**
	 * Both flags start true so a path that never runs the matching animation still counts as
	 * finished; startProgressAnimations clears them only for the animations it actually starts.
	 */
	private boolean iconsDone = true;
	private boolean progressDone = true;
	/**
	 * goBack and isBackEnabled act only while this is false; initState sets it to true.
	 */
	private boolean locked = true;

	private MemoryScanner boostManager = MemoryScanner.getInstance();
	/**
	 * Last value pushed by the slow scan-size animator, so the final animator in
	 * animateScanFinished continues from the number already on screen instead of jumping.
	 */
	private float scannedSize = 0;
	/**
	 * Byte count that the size text counts down from during boosting; updateProgress derives the
	 * remaining amount from it.
	 */
	private long scanTotalSize;
	private boolean scanNeeded = false;
	private boolean boostAvailable = false;
	/**
	 * True only when initState finds boosting unavailable; it selects the analytics events and the
	 * page transition.
	 */
	private boolean directDone = false;

	private View detailContentView;
	private View scanViewTop;
	private View scanViewBottom;

	private ImageView highlightBg;
	private ImageView ringDarkOutside;
	private ImageView ringDarkInside;
	private SeekCircleProgressBar progressBar;
	private ImageView imgRingHalfWithStar;
	private ImageView imgRingFullWhite;
	private View dataSizeLayout;

	private TextView dataSizeValue;
	private TextView dataSizeUnit;
	private TextView boostingIndicator;
	private ImageView boostingAppIcon;

	private BladeRotateAnimation ringAnimation;
	private ValueAnimator progressAnimator;
	private ValueAnimator backColorResetAnimator;
	private ValueAnimator backColorAnimator;
	private ValueAnimator scanSizeAnimator;
	private Animation fadeOutAnimation;

	private Animation fadeInAnimation;
	private Animation highlightFlashAnimation;
	private Animation alphaInAnimation;
	private Animation scaleInAnimation;
	private AnimationSet scaleFadeInSet;
	private Animation revealAlphaAnimation;
	private Animation revealScaleAnimation;
	private Animation ringFadeOutAnimation;
	private Animation ringFadeInAnimation;

	private AnimationSet iconSlideInSet;
	private AnimationSet iconSlideOutSet;
	private Animation iconSlideInAnimation;
	private Animation iconFadeInAnimation;
	private Animation iconFadeOutAnimation;
	private Animation iconSlideOutAnimation;

	/**
	 * False while the star ring rotates; set back to true 100 ms after the rotation ends, and the
	 * finished state waits for it.
	 */
	private boolean ringIdle = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(R.layout.fragment_memory_done, inflater, container, savedInstanceState);

		// Counts every creation of this view, including ones that go straight to the done page.
		BoostPrefs.setDoneCount(BoostPrefs.getDoneCount() + 1);
		if (boostMode == 0) {
			setTitleRes(R.string.txt_title_rocket_boost);
		} else {
			setTitleRes(R.string.txt_title_memory_boost);
		}

		detailContentView = rootView.findViewById(R.id.detail_content_view);
		scanViewTop = rootView.findViewById(R.id.scan_view_top);
		scanViewBottom = rootView.findViewById(R.id.scan_view_bottom);

		detailContentView.setVisibility(View.VISIBLE);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!ClickUtils.isFastDoubleClick()) {
					goBack();
				}
			}
		});

		highlightBg = (ImageView) rootView.findViewById(R.id.img_highlight_bg);
		ringDarkOutside = (ImageView) rootView.findViewById(R.id.img_ring_dark_outside);
		ringDarkInside = (ImageView) rootView.findViewById(R.id.img_ring_dark_inside);
		progressBar = (SeekCircleProgressBar) rootView.findViewById(R.id.seek_circle_progressbar);
		imgRingHalfWithStar = (ImageView) rootView.findViewById(R.id.img_ring_half_with_star);
		imgRingFullWhite = (ImageView) rootView.findViewById(R.id.img_ring_full_white);
		dataSizeLayout = rootView.findViewById(R.id.data_size_layout);
		dataSizeValue = (TextView) rootView.findViewById(R.id.txt_data_size_value);
		dataSizeUnit = (TextView) rootView.findViewById(R.id.txt_data_size_unit);
		boostingIndicator = (TextView) rootView.findViewById(R.id.txt_boosting_indicator);
		boostingAppIcon = (ImageView) rootView.findViewById(R.id.txt_boosting_app_icon);

		// Must run before initState, which immediately starts scaleFadeInSet and later relies on
		// the animators built here.
		setupAnimations();

		initState();

		return rootView;
	}

	@Override
	public void onRootViewLaidOut() {

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Returns a new list holding at most AnimationConfig.frameDivisor leading items, e.g. 12 apps
	 * with a divisor of 8 keep the first 8; an empty input yields an empty list, which skips the
	 * icon sequence.
	 */
	private List<BoostItemData> limitApps(List<BoostItemData> apps) {

		List<BoostItemData> list = new ArrayList<BoostItemData>();

		int j = 0;
		while (j < apps.size() && j < AnimationConfig.frameDivisor) {
			list.add(apps.get(j));
			j++;
		}

		return list;
	}

	/**
	 * Hides every ring, size and indicator view, styles the progress bar (translucent white track,
	 * opaque white bar) and builds the timed entry animations used by startBoosting and
	 * playRingFadeIn.
	 */
	private void initHiddenStates() {
		ringDarkOutside.setVisibility(View.GONE);
		ringDarkInside.setVisibility(View.GONE);
		highlightBg.setVisibility(View.GONE);
		imgRingFullWhite.setVisibility(View.GONE);

		progressBar.setBarBackColor(0x66FFFFFF);
		progressBar.setBarForeColor(0xFFFFFFFF);
		progressBar.setBarWidth(com.ralrilin.booster.MBApplication.getInstance().getResources()
				.getInteger(R.integer.boost_progress_seek_bar_width));
		progressBar.setVisibility(View.GONE);

		imgRingHalfWithStar.setVisibility(View.GONE);

		dataSizeLayout.setVisibility(View.GONE);
		boostingIndicator.setVisibility(View.GONE);
		boostingAppIcon.setVisibility(View.GONE);

		fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setDuration(150L);
		// The progress bar fades in 320 ms after startBoosting starts it, while the highlight
		// flash waits until 590 ms.
		fadeInAnimation.setStartOffset(320L);

		highlightFlashAnimation = new AlphaAnimation(0, 1);
		highlightFlashAnimation.setDuration(50L);
		highlightFlashAnimation.setStartOffset(590L);

		alphaInAnimation = new AlphaAnimation(0, 1);
		scaleInAnimation = new ScaleAnimation(0.63f, 1, 0.63f, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

		// The shared-interpolator set applies the 240 ms duration and 590 ms offset to both
		// children, so the size layout grows from 63% while fading in.
		scaleFadeInSet = new AnimationSet(true);
		scaleFadeInSet.addAnimation(alphaInAnimation);
		scaleFadeInSet.addAnimation(scaleInAnimation);
		scaleFadeInSet.setDuration(240L);
		scaleFadeInSet.setStartOffset(590L);

	}

	private void startScan() {
		// Tweens the background toward the theme colour while the scan runs; initState has already
		// set the starting colour.
		backColorAnimator.start();

		boostManager.startScan(new ScanCallbacks.ScanListener() {

			// Only the first progress report starts the 20 s count-up toward its totalSize; later
			// reports are ignored, and animateScanFinished corrects the final number.
			boolean first = true;

			@Override
			public void onCompleted() {
			}

			@Override
			public void onProgress(ScanProgress progress) {
				if (first) {
					first = false;
					scanSizeAnimator = ObjectAnimator.ofFloat(MemoryDoneFragment.this, "scanMemorySize", scannedSize,
							(float) progress.totalSize);
					scanSizeAnimator.setEvaluator(new FloatEvaluator());
					scanSizeAnimator.setDuration(20000);
					scanSizeAnimator.start();

					scanSizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							// Keeps scannedSize in step with the displayed value for the hand-off
							// to the final animator.
							scannedSize = (float) animation.getAnimatedValue();
						}
					});

					boostingIndicator.setVisibility(View.VISIBLE);
					boostingIndicator.setText(MBApplication.getInstance().getResources()
							.getString(R.string.tip_scanning));
				}
			}

			@Override
			public void onResult(List<BoostItemData> items) {
				Logger.debug("scanMemory   onCompleted");
				animateScanFinished();
			}
		});
	}

	/**
	 * Replaces the slow count-up with an 800 ms one to the checked size, e.g. from 300 MB shown to
	 * 450 MB checked, then starts boosting 1 s after it ends.
	 */
	private void animateScanFinished() {
		Logger.debug("startScanFinishedAnim");
		if (scanSizeAnimator != null) {
			scanSizeAnimator.cancel();
			scanSizeAnimator = null;
		}

		scanTotalSize = boostManager.getCheckedSize();
		scanSizeAnimator = ObjectAnimator.ofFloat(this, "scanMemorySize", scannedSize, scanTotalSize);
		scanSizeAnimator.setEvaluator(new FloatEvaluator());
		scanSizeAnimator.setDuration(800);
		scanSizeAnimator.start();

		scanSizeAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The handler delay gives the final size a moment on screen before the countdown
				// in updateProgress starts.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						startBoosting();
					}
				}, 1000);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
	}

	// Setter of the "scanMemorySize" animator property.
	public void setScanMemorySize(float sizeValue) {
		// ObjectAnimator reaches this method by reflection through the name "scanMemorySize", so
		// renaming it or making it non-public stops both scan animators from updating the text.
		showSizeText(sizeValue);
	}

	private void showSizeText(float sizeValue) {
		// The float is truncated to whole bytes; zero or negative hides value and unit, which is
		// how the scan path starts with an empty size.
		if (sizeValue > 0) {
			FormattedSize fs = new FormattedSize(Float.valueOf(sizeValue).longValue());

			dataSizeValue.setText(fs.value);
			dataSizeUnit.setText(fs.unit);

			dataSizeValue.setVisibility(View.VISIBLE);
			dataSizeUnit.setVisibility(View.VISIBLE);
		} else {
			dataSizeValue.setVisibility(View.GONE);
			dataSizeUnit.setVisibility(View.GONE);
		}
	}

	private void startBoosting() {
		// Takes the icon snapshot before startProgressAnimations, which reads appList to decide
		// whether icons animate.
		appList = limitApps(boostManager.getItems());

		// The clean callbacks only log; the on-screen progress runs on fixed durations and does
		// not follow cleaning progress.
		boostManager.startClean(new ScanCallbacks.ScanListener() {

			@Override
			public void onCompleted() {

			}

			@Override
			public void onProgress(ScanProgress progress) {
				Logger.debug("onProgressUpdated:" + progress.currentItem.getLabel());
			}

			@Override
			public void onResult(List<BoostItemData> cleanedItems) {
				Logger.debug("onCompleted:" + cleanedItems.size());
			}
		});

		startProgressAnimations();

		ringDarkOutside.setVisibility(View.VISIBLE);
		ringDarkInside.setVisibility(View.VISIBLE);

		// Both dark rings pulse through chained scale steps; the inner ring follows a different
		// curve and step timing and starts 90 ms later.
		animateRingScales(ringDarkOutside, AnimationConfig.scaleCurve, AnimationConfig.stepDurations, 0);
		animateRingScales(ringDarkInside, AnimationConfig.alphaCurve, AnimationConfig.altStepDurations, 90L);

		progressBar.startAnimation(fadeInAnimation);
		progressBar.setVisibility(View.VISIBLE);
		highlightBg.setVisibility(View.VISIBLE);

		boostingIndicator.setVisibility(View.VISIBLE);
		boostingIndicator.setText(com.ralrilin.booster.MBApplication.getInstance().getResources()
				.getString(R.string.tip_boosting));

		highlightBg.startAnimation(highlightFlashAnimation);
	}

	/**
	 * Current background colour. The BACK_COLOR getter returns it so a single-value ofInt animator
	 * starts from whatever colour is showing.
	 */
	private int backColor;

	/**
	 * Sends animated colours through setBackColor so the title bar and content area change
	 * together.
	 */
	private static final Property<MemoryDoneFragment, Integer> BACK_COLOR =
			new Property<MemoryDoneFragment, Integer>(Integer.class, "backColor") {
		@Override
		public Integer get(MemoryDoneFragment fragment) {
			return fragment.backColor;
		}

		@Override
		public void set(MemoryDoneFragment fragment, Integer color) {
			fragment.setBackColor(color);
		}
	};

	private void setBackColor(int color) {
		backColor = color;
		setTitleBackgroundColor(color);
		detailContentView.setBackgroundColor(color);
	}

	private void initAnimations() {

		// Property animator over 0..100 whose per-frame work is done in the update listener below,
		// using the same duration as backColorResetAnimator.
		progressAnimator = ObjectAnimator.ofInt(this, "progress", 0, 100);
		progressAnimator.setDuration(AnimationConfig.totalDuration);
		progressAnimator.setEvaluator(new IntEvaluator());
		progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int curProgress = Integer.parseInt(animation.getAnimatedValue().toString());

				updateProgress(curProgress);

				// Fades in the full white ring just before completion so it is already visible
				// when the rings fade out.
				if (curProgress == 97) {
					imgRingFullWhite.setVisibility(View.VISIBLE);
					imgRingFullWhite.startAnimation(ringFadeInAnimation);
				}

				// At 100 the size text has reached zero; this marks progress finished and tries to
				// enter the finished state.
				if (curProgress >= 100) {
					progressDone = true;
					dataSizeLayout.startAnimation(ringFadeOutAnimation);
					dataSizeLayout.setVisibility(View.GONE);
					maybeShowFinishedState();
				}
			}
		});

		// Rotation of the star ring, which is held at its final frame by fill-after.
		ringAnimation = new BladeRotateAnimation();
		ringAnimation.setFillEnabled(true);
		ringAnimation.setFillAfter(true);
		ringAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				// cancelAnimations nulls ringAnimation, so after cancellation this end callback
				// does nothing and no delayed idle step is posted.
				if (ringAnimation != null) {
					// Copies the final rotation onto the view itself so the ring keeps its angle
					// after clearAnimation below.
					ViewUtils.setRotationCompat(imgRingHalfWithStar, ringAnimation.getCurrentRotation());

					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							ringIdle = true;
							maybeShowFinishedState();
							imgRingHalfWithStar.clearAnimation();
							imgRingHalfWithStar.setVisibility(View.GONE);
						}
					}, 100);

				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		// The ArgbEvaluator interpolates each colour channel, not the packed int. This animator
		// runs 2.6 s toward the theme background during the scan.
		backColorAnimator = ObjectAnimator.ofInt(this, BACK_COLOR, ThemeColors.getBackgroundColor(themeMode));
		backColorAnimator.setDuration(2600);
		backColorAnimator.setEvaluator(new ArgbEvaluator());

		// Runs alongside progressAnimator for the same total duration toward the theme end colour.
		backColorResetAnimator = ObjectAnimator.ofInt(this, BACK_COLOR, ThemeColors.getEndColor(themeMode));
		backColorResetAnimator.setDuration(AnimationConfig.totalDuration);
		backColorResetAnimator.setEvaluator(new ArgbEvaluator());

		fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setDuration(350L);

		revealAlphaAnimation = new AlphaAnimation(0, 1);

		revealScaleAnimation = new ScaleAnimation(0.1f, 1, 0.1f, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

		ringFadeInAnimation = new AlphaAnimation(0, 1);
		ringFadeInAnimation.setDuration(100L);

		// One instance is started on several views in maybeShowFinishedState and on the size
		// layout, and it waits 100 ms before its 350 ms fade. Its end hides the star ring.
		ringFadeOutAnimation = new AlphaAnimation(1, 0);
		ringFadeOutAnimation.setDuration(350L);
		ringFadeOutAnimation.setStartOffset(100L);

		ringFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				imgRingHalfWithStar.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

	}

	private void startProgressAnimations() {
		// Cleared before starting so that a finished-state check made mid-animation cannot pass.
		progressDone = false;
		progressAnimator.start();
		backColorResetAnimator.start();

		// With no apps, iconsDone stays true and finishing waits only on progress and the ring.
		if (appList != null && appList.size() > 0) {
			boostingAppIcon.setVisibility(View.VISIBLE);

			iconsDone = false;
			animateAppIcon(0);
		}
	}

	private void animateAppIcon(final int index) {

		long frameDuration = AnimationConfig.frameDuration;

		// Each slide lasts 40% of a frame, e.g. frameDuration 1000 gives 1000*8/10/2 = 400 ms in,
		// then 400 ms out after a 100 ms offset.
		long swipeInterval = frameDuration * 8 / 10 / 2;

		int screenWidth = SystemUtils.getDisplayMetrics().widthPixels;
		// Travel distance uses screen width plus icon height, e.g. 1080 + 96 = 1176, so each slide
		// moves 588 px with integer halving.
		int displacement = screenWidth + appList.get(index).getIcon().getIntrinsicHeight();

		boostingAppIcon.setVisibility(View.VISIBLE);

		iconSlideInAnimation = new TranslateAnimation(displacement / 2, 0, 0, 0);
		iconFadeInAnimation = new AlphaAnimation(0, 1);

		iconSlideInSet = new AnimationSet(true);
		iconSlideInSet.addAnimation(iconSlideInAnimation);
		iconSlideInSet.addAnimation(iconFadeInAnimation);
		iconSlideInSet.setDuration(swipeInterval);
		iconSlideInSet.setInterpolator(new AccelerateDecelerateInterpolator());

		iconSlideOutAnimation = new TranslateAnimation(0, -displacement / 2, 0, 0);
		iconFadeOutAnimation = new AlphaAnimation(1, 0);

		iconSlideOutSet = new AnimationSet(true);
		iconSlideOutSet.addAnimation(iconSlideOutAnimation);
		iconSlideOutSet.addAnimation(iconFadeOutAnimation);
		iconSlideOutSet.setDuration(swipeInterval);
		iconSlideOutSet.setInterpolator(new AccelerateInterpolator());
		iconSlideOutSet.setStartOffset(frameDuration / 10);

		boostingAppIcon.setImageDrawable(appList.get(index).getIcon());
		boostingAppIcon.startAnimation(iconSlideInSet);

		// The listener goes on the translate child rather than the set; both end together because
		// the set forces one duration.
		iconSlideInAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The slide-out set replaces the slide-in on the view, so the icon leaves right
				// after it arrives.
				boostingAppIcon.startAnimation(iconSlideOutSet);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		iconSlideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// A null here means cancelAnimations ran, which stops the chain; otherwise the
				// next index is shown until the last icon sets iconsDone.
				if (iconSlideOutAnimation != null) {
					if (index < appList.size() - 1) {
						animateAppIcon(index + 1);
					} else {
						boostingAppIcon.setVisibility(View.GONE);
						iconsDone = true;
						maybeShowFinishedState();
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	/**
	 * Called from progress end, the last icon and ring idle. The first call with progress and
	 * icons done stops the ring at 0, and the ring's end callback then calls again with ringIdle
	 * true to tear down the views.
	 */
	private void maybeShowFinishedState() {

		if (progressDone && iconsDone && ringAnimation != null) {

			ringAnimation.stopAt(0, 0);

			if (ringIdle) {
				imgRingFullWhite.setVisibility(View.VISIBLE);
				// Sets the final palette colour directly, regardless of where the colour animators
				// stopped.
				detailContentView.setBackgroundColor(AnimationConfig.colors[AnimationConfig.colors.length - 1]);
				setTitleBackgroundColor(AnimationConfig.colors[AnimationConfig.colors.length - 1]);
				boostingIndicator.startAnimation(fadeOutAnimation);
				boostingIndicator.setVisibility(View.INVISIBLE);
				ringDarkOutside.startAnimation(ringFadeOutAnimation);
				ringDarkOutside.setVisibility(View.GONE);
				ringDarkInside.startAnimation(ringFadeOutAnimation);
				ringDarkInside.setVisibility(View.GONE);
				progressBar.startAnimation(ringFadeOutAnimation);
				progressBar.setVisibility(View.GONE);
				boostingAppIcon.clearAnimation();
				boostingAppIcon.setVisibility(View.GONE);

				imgRingHalfWithStar.setVisibility(View.GONE);

				// Leaves through the analytics and navigation path shared with the direct-done
				// branch.
				trackDoneAndFadeOut();
			}
		}
	}

	// Chains one scale step per duration, each step scaling from factors[i] to factors[i + 1]
	private void animateRingScales(final View ringView, final float[] factors, final long[] durations, long delay) {
		// factors needs one more entry than durations, e.g. factors {1, 1.1, 0.9} with durations
		// {200, 300} scale 1 to 1.1 in 200 ms, then 1.1 to 0.9 in 300 ms. Only the first step gets
		// the delay.
		final Animation[] animations = new Animation[durations.length];

		for (int i = 0; i < animations.length; i++) {
			animations[i] = new ScaleAnimation(
					factors[i], factors[i + 1], factors[i], factors[i + 1],
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

			animations[i].setDuration(durations[i]);
			animations[i].setInterpolator(new LinearInterpolator());
			// Fill-after holds each step's end scale so the next step begins where the previous
			// one left off.
			animations[i].setFillAfter(true);
			if (i == 0) {
				animations[0].setStartOffset(delay);
			}
		}

		for (int j = 0; j < animations.length; j++) {
			final int index = j;
			animations[j].setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Each step starts the next from its end callback; the last step simply ends
					// and leaves its fill in place.
					if (index + 1 < animations.length) {
						ringView.startAnimation(animations[index + 1]);
					}
					ringView.setVisibility(View.VISIBLE);
				}
			});
			ringView.startAnimation(animations[0]);
		}
	}

	private void updateProgress(int progress) {
		// Remaining bytes are computed in long arithmetic, e.g. 524288000 at progress 40 gives
		// 314572800; at 100 the result is 0 and the text hides.
		showSizeText(scanTotalSize * (100 - progress) / 100L);
	}

	@Override
	public void loadData() {

	}

	@Override
	public void initViews() {
		// themeMode selects the colour targets in initAnimations and the ordinal passed to the
		// done page.
		themeMode = ThemeColors.ModuleType.MEMORY;
	}

	@Override
	public void goBack() {

		if (!locked) {
			// Cancels before navigating so no animation callback touches this fragment's views
			// afterwards.
			cancelAnimations();
			Logger.debug("11");

			navigateTo(MainFragment.class);
			Logger.info("15:");
		}

	}

	@Override
	public boolean isBackEnabled() {
		// Always reports the back press as handled; it navigates only when unlocked.
		if (!locked) {
			goBack();
		}
		return true;

	}

	private void initState() {
		// Both values come from boostManager and decide the path below.
		scanNeeded = boostManager.isScanExpired();
		boostAvailable = boostManager.isAvailable();

		locked = true;

		if (boostAvailable) {
			directDone = false;

			if (scanNeeded) {
				// A scan is needed, so the scan starts from the last palette colour with an empty
				// size and backColorAnimator later moves it toward the theme background.
				setBackColor(AnimationConfig.colors[AnimationConfig.colors.length - 1]);

				scanTotalSize = 0;
				showSizeText(scanTotalSize);
			} else {
				setBackColor(ThemeColors.getBackgroundColor(themeMode));

				// Cached results are fresh, so the checked size is shown at once and boosting
				// follows the ring fade-in without a scan.
				scanTotalSize = boostManager.getCheckedSize();
				showSizeText(scanTotalSize);
			}

			playRingFadeIn(new Runnable() {
				@Override
				public void run() {
					if (scanNeeded) {
						startScan();
					} else {
						startBoosting();
					}
				}
			});
		} else {
			directDone = true;

			// Boosting is unavailable, so both flags are set, the scan views are hidden and the
			// screen goes straight to the done page.
			scanTotalSize = BoostPrefs.getLastMemoryCleanedSize();

			progressDone = true;
			iconsDone = true;
			detailContentView.setVisibility(View.VISIBLE);
			detailContentView.setBackgroundColor(AnimationConfig.colors[AnimationConfig.colors.length - 1]);
			scanViewBottom.setVisibility(View.INVISIBLE);
			scanViewTop.setVisibility(View.INVISIBLE);

			trackDoneAndFadeOut();
		}
	}

	/**
	 * Starts the size layout's delayed scale-in. When it ends, the star ring is shown and rotated
	 * and postAction continues into the scan or the boost.
	 */
	private void playRingFadeIn(final Runnable postAction) {
		dataSizeLayout.startAnimation(scaleFadeInSet);
		dataSizeLayout.setVisibility(View.VISIBLE);
		scaleFadeInSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (MemoryDoneFragment.this.scaleFadeInSet != null) {

					imgRingHalfWithStar.setVisibility(View.VISIBLE);
					// From here the finished state cannot be entered until the rotation has ended
					// and its delayed callback has run.
					ringIdle = false;

					if (ringAnimation != null) {
						imgRingHalfWithStar.startAnimation(ringAnimation);
					}

					if (postAction != null) {
						postAction.run();
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	public void setupAnimations() {
		initHiddenStates();
		initAnimations();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Also called from onDetach; a second run only cancels animations again, and the nulled
		// fields are skipped.
		cancelAnimations();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		cancelAnimations();
		super.onDetach();
	}

	/**
	 * Stops every animation this fragment may have started. Nulling ringAnimation and
	 * iconSlideOutAnimation is what stops their pending callbacks from chaining further.
	 */
	private void cancelAnimations() {

		if (ringAnimation != null) {
			ringAnimation.cancel();
			ringAnimation = null;
		}

		if (backColorAnimator != null) {
			backColorAnimator.removeAllUpdateListeners();
			backColorAnimator.cancel();
		}

		if (scanSizeAnimator != null) {
			scanSizeAnimator.removeAllUpdateListeners();
			scanSizeAnimator.cancel();
		}

		if (iconSlideInSet != null) {
			iconSlideInSet.cancel();
		}

		if (iconSlideOutSet != null) {
			iconSlideOutSet.cancel();
		}

		if (iconFadeInAnimation != null) {
			iconFadeInAnimation.cancel();
		}

		if (iconFadeOutAnimation != null) {
			iconFadeOutAnimation.cancel();
		}

		if (iconSlideInAnimation != null) {
			iconSlideInAnimation.cancel();
		}

		if (iconSlideOutAnimation != null) {
			iconSlideOutAnimation.cancel();
			iconSlideOutAnimation = null;
		}

		if (ringFadeOutAnimation != null) {
			ringFadeOutAnimation.cancel();
		}

		if (ringFadeInAnimation != null) {
			ringFadeInAnimation.cancel();
		}

		if (revealScaleAnimation != null) {
			revealScaleAnimation.cancel();
		}

		if (revealAlphaAnimation != null) {
			revealAlphaAnimation.cancel();
		}

		if (alphaInAnimation != null) {
			alphaInAnimation.cancel();
		}

		if (highlightFlashAnimation != null) {
			highlightFlashAnimation.cancel();
		}

		if (alphaInAnimation != null) {
			alphaInAnimation.cancel();
		}

		if (scaleInAnimation != null) {
			scaleInAnimation.cancel();
		}

		if (scaleFadeInSet != null) {
			scaleFadeInSet.cancel();
		}

		if (progressAnimator != null) {
			progressAnimator.cancel();
			progressAnimator.removeAllUpdateListeners();
		}

		if (backColorResetAnimator != null) {
			backColorResetAnimator.cancel();
			backColorResetAnimator.removeAllUpdateListeners();
		}

		if (fadeOutAnimation != null) {
			fadeOutAnimation.cancel();
		}
	}

	private void trackDoneAndFadeOut() {
		// boostMode 1 logs Memory events and any other mode logs Main events; directDone picks
		// DirectDone or Done_Page_Viewed. Each event goes to two analytics sinks.
		if (boostMode == 1) {
			if (directDone) {
				com.tormerio.app.analytics.Analytics.logEvent("MemoryDirectDone");
				Analytics.logEvent("Memory", "DirectDone");
			} else {
				com.tormerio.app.analytics.Analytics.logEvent("MemoryDone_Page_Viewed");
				Analytics.logEvent("Memory", "Done_Page_Viewed");
			}

		} else {
			if (directDone) {
				com.tormerio.app.analytics.Analytics.logEvent("MainDirectDone");
				Analytics.logEvent("Main", "DirectDone");
			} else {
				com.tormerio.app.analytics.Analytics.logEvent("MainDone_Page_Viewed");
				Analytics.logEvent("Main", "Done_Page_Viewed");
			}
		}

		// This local animation shadows the field and is shared by both scan views, so they fade
		// over the same 400 ms.
		AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
		fadeOutAnimation.setDuration(400L);

		scanViewTop.startAnimation(fadeOutAnimation);
		scanViewBottom.startAnimation(fadeOutAnimation);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				scanViewTop.setVisibility(View.GONE);
				scanViewBottom.setVisibility(View.GONE);
				detailContentView.setVisibility(View.VISIBLE);
				detailContentView.setBackgroundColor(AnimationConfig.colors[AnimationConfig.colors.length - 1]);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		// Navigation starts right away rather than waiting for the fade to end.
		openDonePage();

	}

	private void openDonePage() {
		// Reads the stored cleaned size rather than scanTotalSize and truncates it to int bytes.
		int size = Float.valueOf(BoostPrefs.getLastMemoryCleanedSize()).intValue();
		FormattedSize fs = new FormattedSize(size);
		// Joins the FormattedSize value and unit with a space for both tip strings.
		String sizeValue = fs.value + " " + fs.unit;

		Bundle bundle = new Bundle();
		bundle.putInt("BUNDLE_DONE_FROM_FUNCTION", themeMode.ordinal());
		bundle.putString("BUNDLE_DONE_TITLE", getString(R.string.done_memory_title));
		bundle.putString("BUNDLE_DONE_FIRST_TITLE", getString(R.string.done_memory_first_title));

		// A positive size fills in the size-bearing tips and result. Otherwise both tips use the
		// generic clean text and the result is the same non-positive size.
		if (size > 0) {
			bundle.putString("BUNDLE_DONE_FIRST_TIP",
					String.format(getString(R.string.done_memory_first_tip), sizeValue));
			bundle.putCharSequence("BUNDLE_DONE_SECOND_TIP",
					formatSizeTip(getString(R.string.done_memory_second_tip), sizeValue));
			bundle.putLong("BUNDLE_DONE_RESULT", size);
		} else {
			bundle.putString("BUNDLE_DONE_FIRST_TIP", getString(R.string.done_memory_clean_title));
			bundle.putString("BUNDLE_DONE_SECOND_TIP", getString(R.string.done_memory_clean_title));

			bundle.putLong("BUNDLE_DONE_RESULT", Float.valueOf(BoostPrefs.getLastMemoryCleanedSize()).intValue());
		}

		// boostMode 1 uses SCALE on direct entry and NONE otherwise, with LIRO once. Other modes
		// use TIBO on direct entry and NONE otherwise, with TIBO once.
		BaseFragment.Transition defaultTransition = directDone ? Transition.SCALE : Transition.NONE;
		BaseFragment.Transition onceTransitioin = Transition.LIRO;

		if (boostMode != 1) {
			defaultTransition = directDone ? Transition.TIBO : Transition.NONE;
			onceTransitioin = Transition.TIBO;
		}

		navigateWithRedirect(DoneFragment.class, bundle, defaultTransition, onceTransitioin);
	}

	private SpannableString formatSizeTip(String tipString, String cleanedSize) {

		// The text before the placeholder is unchanged by formatting, so its index in the template
		// is also where the size begins, e.g. "Freed %1$s now" with "150 MB" spans 6 to 12. The
		// template must contain "%1$s", or the index is -1.
		int beginIndex = tipString.indexOf("%1$s");
		int endIndex = beginIndex + cleanedSize.length();

		String tipText = String.format(tipString, cleanedSize);
		SpannableString textTip = new SpannableString(tipText);

		// Colours and enlarges only the inserted size; inclusive flags also extend both spans to
		// text typed at their edges.
		textTip.setSpan(new ForegroundColorSpan(0xFF50D242), beginIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		textTip.setSpan(
				new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.boost_done_textsize)), beginIndex,
				endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		return textTip;
	}

}
