/*
 * Shows a dialog the user cannot cancel, which plays a two-stage result animation after apps are
 * uninstalled. onCreateView binds the views, builds both animators and asks AppListManager to load
 * the app list. That callback fills in the saved-space and app-count texts, starts the animation
 * and passes the item list back to processList. The first stage scales the tools icon and its
 * background from 1.0 to 1.3 while fading the icon and label out. When it ends, it hides the first
 * circle and starts the second stage, which fades in the result views, starts the tick and moves
 * the second circle upward. Tapping the tools icon also starts the sequence, and the button
 * dismisses the dialog.
 */
package com.ralrilin.booster.boost.appmanager.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.AppListManager;
import com.ralrilin.booster.boost.appmanager.info.AppInfo;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.format.FormattedSize;

import java.util.List;

public class UninstallAnimDialog extends DialogFragment {
	/**
	 * First stage; its end listener starts expandAnimator, so both animators must be built before
	 * either one runs.
	 */
	private ValueAnimator shrinkAnimator;
	private ValueAnimator expandAnimator;
	private ImageView circleBg;
	private ImageView toolsIcon;
	private TextView uninstallText;
	private ViewGroup circleContainer;

	private ImageView toolsBackground;
	private ImageView solidCircle;
	private TextView hintText;
	private TextView saveInfoText;
	private TickDrawable tickDrawable;
	private ViewGroup circleContainer2;
	private Button uninstallButton;

	public static UninstallAnimDialog newInstance() {
		UninstallAnimDialog fragment = new UninstallAnimDialog();
		return fragment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The title feature has to be removed before the dialog's content is set, and that happens
		// only after this method returns.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawableResource(R.drawable.shape_roundcorner_bg_rect);

		// Back press and outside taps are ignored, so the uninstall button is the way to close the
		// dialog.
		getDialog().setCancelable(false);
		getDialog().setCanceledOnTouchOutside(false);

		View result = inflater.inflate(R.layout.dialog_uninstall_anim, container, false);

		circleBg = (ImageView) result.findViewById(R.id.ivCircleBg);
		toolsIcon = (ImageView) result.findViewById(R.id.ivTools);
		uninstallText = (TextView) result.findViewById(R.id.tvUninstall);
		circleContainer = (ViewGroup) result.findViewById(R.id.vgCircle);

		toolsBackground = (ImageView) result.findViewById(R.id.ivToolsBackground);
		solidCircle = (ImageView) result.findViewById(R.id.ivSolidCircle);
		hintText = (TextView) result.findViewById(R.id.tvHint);
		saveInfoText = (TextView) result.findViewById(R.id.tvSaveInfo);
		ImageView tickView = (ImageView) result.findViewById(R.id.ivTick);
		// The tick drawable is created here but only started by the second stage's start listener.
		tickDrawable = new TickDrawable(getContext());
		tickView.setImageDrawable(tickDrawable);
		circleContainer2 = (ViewGroup) result.findViewById(R.id.vgCircle2);
		uninstallButton = (Button) result.findViewById(R.id.btnUninstall);

		// start anim on click
		toolsIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAnimation();
			}
		});

		uninstallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The animators must exist before the app-list callback or a tools-icon tap calls
		// startAnimation, which uses shrinkAnimator.
		setupAnimators();

		AppListManager.getInstance().loadAppList(new AppListManager.ScanCallback() {
			@Override
			public void onComplete(List<BoostItemData> itemList, final List<AppInfo> appsToUninstall, long totalSize) {
				// A total of zero leaves the saved-space line blank.
				if (totalSize == 0) {
					saveInfoText.setText("");
				} else {
					FormattedSize releasingMem = new FormattedSize(totalSize);
					// The value and unit are joined with no space between them.
					saveInfoText.setText(String.format("Save %s%s space", releasingMem.value, releasingMem.unit));
				}

				// The singular string takes no argument; any other count, including zero, is
				// passed in as the format argument.
				if (appsToUninstall.size() == 1) {
					hintText.setText(String.format(hintText.getContext().getString(R.string.am_apps_been_uninstalled_one)));
				} else {
					hintText.setText(String.format(hintText.getContext().getString(R.string.am_apps_been_uninstalled), appsToUninstall.size()));
				}

				startAnimation();

				// The loaded item list goes back to AppListManager only after the animation has
				// been started.
				AppListManager.getInstance().processList(itemList, null);
			}

			@Override
			public void onError() {

			}
		});

		return result;
	}


	@Override
	public void onDestroy() {
		shrinkAnimator.cancel();
		super.onDestroy();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}


	private void setupAnimators() {
		// scale up and fade out the tools icon
		shrinkAnimator = ValueAnimator.ofFloat(1.0f, 1.3f);
		shrinkAnimator.setDuration(1000);
		shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The animated value equals 1.0 + 0.3 × the interpolated fraction, so at fraction
				// 0.5 the icons are at scale 1.15 and the icon and label are at alpha 0.5, and at
				// the end scale is 1.3 and alpha is 0.
				float v = (float) animation.getAnimatedValue();
				float fraction = animation.getAnimatedFraction();

				toolsIcon.setScaleX(v);
				toolsIcon.setScaleY(v);

				toolsBackground.setScaleY(v);
				toolsBackground.setScaleX(v);
				toolsIcon.setAlpha(1 - fraction);
				uninstallText.setAlpha(1 - fraction);
			}
		});
		shrinkAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Once the first circle and label are fully transparent they are hidden, so the
				// second stage's views take their place.
				circleContainer.setVisibility(View.INVISIBLE);
				uninstallText.setVisibility(View.INVISIBLE);

				expandAnimator.start();
			}
		});


		// fade in the solid circle and the result views
		expandAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
		expandAnimator.setDuration(200);
		expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The same fraction drives every alpha, so the result views go from fully
				// transparent to opaque together over 200 ms.
				float fraction = animation.getAnimatedFraction();
				solidCircle.setAlpha(fraction);
				hintText.setAlpha(fraction);

				saveInfoText.setAlpha(fraction);

				// Y is read back each frame, so the offsets add up; frames at fractions 0.3, 0.7
				// and 1.0 move the container 1.5 + 3.5 + 5 = 10 px up, and the total depends on
				// how many frames run.
				circleContainer2.setY(circleContainer2.getY() - 5 * fraction);

				uninstallButton.setAlpha(fraction);
			}
		});
		expandAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The result views become visible and the tick starts when the fade begins, not
				// when it finishes.
				tickDrawable.start();
				saveInfoText.setVisibility(View.VISIBLE);
				hintText.setVisibility(View.VISIBLE);
				circleContainer2.setVisibility(View.VISIBLE);
				uninstallButton.setVisibility(View.VISIBLE);
			}
		});
	}


	/**
	 * Starts the whole two-stage sequence, since the second stage is started from the first one's
	 * end listener.
	 */
	public void startAnimation() {
		shrinkAnimator.start();
	}


}
