/*
 * Reparents a publisher's ad layout into one of three wrappers: an AdMob app-install view, an
 * AdMob content view or a plain FrameLayout. Each fill method empties and hides the other two
 * wrappers, removes every child of this container, then adds the layout to the chosen wrapper and
 * that wrapper to this container, both sized from the layout's own params. The two AdMob paths
 * also map the title, body, action, icon and primary image views to the SDK view's asset slots
 * before handing it the ad. nativeAd records the AbstractNativeAd that last registered here.
 */
package com.tormerio.nativeads.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.tormerio.commons.utils.Logger;
import com.tormerio.nativeads.base.admob.AdmobNativeAd;
import com.tormerio.nativeads.base.api.HSNativeAdPrimaryView;

public class NativeAdContainerView extends com.tormerio.nativeads.base.api.NativeAdContainerView {

	/**
	 * Set by AbstractNativeAd.registerViewWithList, which reads it first to let the previous ad
	 * re-bind this container.
	 */
	private AbstractNativeAd nativeAd;
	/**
	 * The three wrappers are created on first use and reused afterwards, each emptied before it
	 * gets the layout again.
	 */
	private NativeAppInstallAdView adMobAdView;
	private NativeContentAdView adMobContentAdView;
	private FrameLayout commonGroup;

	public NativeAdContainerView(Context context, View containerView) {
		super(context, containerView);
	}

	public void setNativeAd(AbstractNativeAd nativeAd) {
		this.nativeAd = nativeAd;
	}

	public AbstractNativeAd getNativeAd() {
		return nativeAd;
	}

	@Override
	public View getContainerView() {
		return containerView;
	}

	@Override
	public View getAdTitleView() {
		return adTitleView;
	}

	@Override
	public View getAdSubTitleView() {
		return adSubTitleView;
	}

	@Override
	public View getAdBodyView() {
		return adBodyView;
	}

	@Override
	public View getAdActionView() {
		return adActionView;
	}

	@Override
	public ViewGroup getAdChoiceView() {
		return adChoiceView;
	}

	@Override
	public ImageView getAdIconView() {
		return adIconView;
	}

	@Override
	public HSNativeAdPrimaryView getAdPrimaryView() {
		return adPrimaryView;
	}

	public void fillAppInstalledGroup(NativeAppInstallAd nativeAppInstallAd, Context context) {

		// Without the SDK it returns silently when not debugging, but logs and throws
		// RuntimeException when debugging.
		if (AdmobNativeAd.isSdkAvailable()) {
			if (containerView == null || nativeAppInstallAd == null) {
				Logger.debug("HSLog.NativeAdContainerView", "fillAppInstalledGroup(), containerView is null Or appInstallAd is null! Return!");
			} else {
				// Emptying the other wrappers detaches containerView from its old parent; addView
				// below would throw IllegalStateException for a child that still has one.
				if (adMobContentAdView != null) {
					adMobContentAdView.removeAllViews();
					adMobContentAdView.setVisibility(View.GONE);
				}

				if (commonGroup != null) {
					commonGroup.removeAllViews();
					commonGroup.setVisibility(View.GONE);
				}

				// Removes any wrapper added by an earlier fill from this container.
				removeAllViews();

				if (adMobAdView == null) {
					adMobAdView = new NativeAppInstallAdView(context);
				} else {
					adMobAdView.removeAllViews();
				}

				if (adTitleView != null) {
					adMobAdView.setHeadlineView(adTitleView);
				}

				if (adBodyView != null) {
					adMobAdView.setBodyView(adBodyView);
				}

				if (adActionView != null) {
					adMobAdView.setCallToActionView(adActionView);
				}

				if (adIconView != null) {
					// Here the icon fills the icon slot; the content path puts the same view in
					// the logo slot.
					adMobAdView.setIconView(adIconView);
				}

				if (adPrimaryView != null) {
					// Only the primary view's normal image view is registered as the ad image.
					ImageView imageView = adPrimaryView.getNormalImageView();
					if (imageView != null) {
						adMobAdView.setImageView(imageView);
					}
				}

				// The ad is registered once its asset views are set.
				adMobAdView.setNativeAd(nativeAppInstallAd);

				// Null params give WRAP_CONTENT on both sides; otherwise the layout's own width
				// and height size both the layout and its wrapper, so 300 by 250 params make both
				// 300 by 250 px.
				ViewGroup.LayoutParams params = containerView.getLayoutParams();
				adMobAdView.addView(containerView, params == null ? LayoutParams.WRAP_CONTENT : params.width, params
						== null ? LayoutParams.WRAP_CONTENT : params.height);
				adMobAdView.setVisibility(View.VISIBLE);
				addView(adMobAdView, params == null ? LayoutParams.WRAP_CONTENT : params.width, params == null ?
						LayoutParams.WRAP_CONTENT : params.height);
			}
		} else if (Logger.isDebugging()) {
			Logger.debug("HSLog.NativeAdContainerView", "fillAppInstalledGroup(), AdmobNativeAd SDK is not " +
					"Found! Return!");
			throw new RuntimeException("Admob SDK is not found");
		}
	}

	/**
	 * Same flow as fillAppInstalledGroup, for content ads.
	 */
	public void fillContentGroup(NativeContentAd contentAd, Context context) {

		if (AdmobNativeAd.isSdkAvailable()) {
			if (containerView == null || contentAd == null) {
				Logger.debug("HSLog.NativeAdContainerView", "fillContentGroup(), containerView is null Or " +
						"contentAd is null! Return!");
			} else {
				if (adMobAdView != null) {
					adMobAdView.removeAllViews();
					adMobAdView.setVisibility(View.GONE);
				}

				if (commonGroup != null) {
					commonGroup.removeAllViews();
					commonGroup.setVisibility(View.GONE);
				}

				removeAllViews();

				if (adMobContentAdView == null) {
					adMobContentAdView = new NativeContentAdView(context);
				} else {
					adMobContentAdView.removeAllViews();
				}

				if (adTitleView != null) {
					adMobContentAdView.setHeadlineView(adTitleView);
				}

				if (adBodyView != null) {
					adMobContentAdView.setBodyView(adBodyView);
				}

				if (adActionView != null) {
					adMobContentAdView.setCallToActionView(adActionView);
				}

				if (adIconView != null) {
					// Content ads get the icon view as their logo.
					adMobContentAdView.setLogoView(adIconView);
				}

				if (adPrimaryView != null) {
					ImageView imageView = adPrimaryView.getNormalImageView();
					if (imageView != null) {
						adMobContentAdView.setImageView(imageView);
					}
				}

				adMobContentAdView.setNativeAd(contentAd);

				ViewGroup.LayoutParams params = containerView.getLayoutParams();
				adMobContentAdView.addView(containerView, params == null ? LayoutParams.WRAP_CONTENT : params
						.width, params == null ? LayoutParams.WRAP_CONTENT : params.height);
				adMobContentAdView.setVisibility(View.VISIBLE);
				addView(adMobContentAdView, params == null ? LayoutParams.WRAP_CONTENT : params.width, params ==
						null ? LayoutParams.WRAP_CONTENT : params.height);
			}
		} else if (Logger.isDebugging()) {
			Logger.debug("HSLog.NativeAdContainerView", "fillContentGroup(), AdmobNativeAd SDK is not Found!" +
					" Return!");
			throw new RuntimeException("Admob SDK is not found");
		}
	}

	/**
	 * Checks for no SDK and maps no asset views; the layout is wrapped in a FrameLayout and
	 * nothing else, and a null containerView only logs.
	 */
	public void fillCommonGroup(Context context) {

		if (containerView == null) {
			Logger.debug("HSLog.NativeAdContainerView", "fillCommonGroup(), containerView is null! Return!");
		} else {
			if (adMobAdView != null) {
				adMobAdView.removeAllViews();
				adMobAdView.setVisibility(View.GONE);
			}

			if (adMobContentAdView != null) {
				adMobContentAdView.removeAllViews();
				adMobContentAdView.setVisibility(View.GONE);
			}

			removeAllViews();

			if (commonGroup == null) {
				commonGroup = new FrameLayout(context);
			} else {
				commonGroup.removeAllViews();
			}

			ViewGroup.LayoutParams params = containerView.getLayoutParams();
			commonGroup.addView(containerView, params == null ? LayoutParams.WRAP_CONTENT : params.width, params
					== null ? LayoutParams.WRAP_CONTENT : params.height);
			commonGroup.setVisibility(View.VISIBLE);
			addView(commonGroup, params == null ? LayoutParams.WRAP_CONTENT : params.width, params == null ?
					LayoutParams.WRAP_CONTENT : params.height);
		}
	}

}
