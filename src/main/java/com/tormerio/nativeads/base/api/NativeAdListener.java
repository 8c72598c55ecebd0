/*
 * Callback contract for native ad events: load success, load failure with an error code and
 * message, click, imminent expiry and expiry.
 */
package com.tormerio.nativeads.base.api;

public interface NativeAdListener {

	void onNativeAdExpired(BaseNativeAd baseNativeAd);

	void onNativeAdLoadFailed(BaseNativeAd baseNativeAd, int error, String msg);

	void onNativeAdWillExpire(BaseNativeAd baseNativeAd);

	void onNativeAdClicked(BaseNativeAd baseNativeAd);

	void onNativeAdLoadSucceed(BaseNativeAd baseNativeAd);

}
