package com.tormerio.nativeads.base.api;

public interface NativeAdListener {

	void onAdLoaded(BaseNativeAd2 baseNativeAd);

	/**
	 * Failure callbacks from ApplovinNativeAd pass codes 1, 2, 6, 7 or 10.
	 */
	void onAdLoadFailed(BaseNativeAd2 baseNativeAd, int error, String msg);

	void onAdClicked(BaseNativeAd2 baseNativeAd);

	void onAdImpressed(BaseNativeAd2 baseNativeAd);

	void onAdExpired(BaseNativeAd2 baseNativeAd);

}
