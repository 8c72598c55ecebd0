/*
 * Fetches one native ad from the AppLovin ad endpoint over HTTP and exposes its fields through the
 * AbstractNativeAd getters. loadAd checks the request limiter and arms a delayed timeout message.
 * On the factory executor it then builds a query from device data, downloads the XML response and
 * parses it into ApplovinNativeInfo records. The first record becomes nativeInfo, which the
 * getters, showMedia and the click and impression handling all read. Every failure path resets
 * state to BLANK and reports a numeric code through notifyLoadFailed, while success hands over to
 * startLoading with the configured icon and media flags.
 */
package com.tormerio.nativeads.base.applovin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tormerio.commons.connection.HSHttpConnection;
import com.tormerio.commons.utils.HSError;
import com.tormerio.commons.utils.Logger;
import com.tormerio.nativeads.base.AbstractNativeAd;
import com.tormerio.nativeads.base.AdRequestLimiter;
import com.tormerio.nativeads.base.LocaleManager;
import com.tormerio.nativeads.base.NativeAdFactory;
import com.tormerio.nativeads.base.api.AdMediaConfig;
import com.tormerio.nativeads.base.api.BaseNativeAd;
import com.tormerio.nativeads.base.api.DisplayOptions;
import com.tormerio.nativeads.base.api.HSNativeAdPrimaryView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class ApplovinNativeAd extends AbstractNativeAd {

	/**
	 * Sent as the sdk_key query parameter of every ad request that createRequestUrl builds.
	 */
	private String sdkKey;
	/**
	 * When true, createRequestUrl appends require=video to the query.
	 */
	private boolean requireVideo = false;

	public ApplovinNativeAd(Context context, String sdkKey, long refreshInterval, float placeholderRatio,
	                        String placementKey, AdRequestLimiter requestLimiter, AdMediaConfig adConfig) {
		super(context, refreshInterval, placeholderRatio, placementKey, requestLimiter, adConfig);
		this.sdkKey = sdkKey;
	}

	/**
	 * Holds the first ad parsed from the latest successful response and is null until then. While
	 * it is null, the getters fall back to empty strings.
	 */
	private ApplovinNativeInfo nativeInfo;

	public static boolean isSdkAvailable() {
		return true;
	}

	/**
	 * Returns false and does nothing else when the limiter refuses a fetch. Otherwise it marks the
	 * ad as requesting, arms the timeout, queues the network work on the shared executor and
	 * returns true at once, so the outcome arrives later through notifyLoadFailed or startLoading.
	 */
	@Override
	public boolean loadAd() {

		Logger.debug("HSLog.ApplovinNativeAd" , "loadAd(), controller.canLoadAdNow() = " + requestLimiter.canFetch());

		if( !requestLimiter.canFetch() ) {
			return false;
		}

		state = BaseNativeAd.AdState.AD_REQUESTING;

		// 102 is the request-timeout message
		long REQUEST_TIMEOUT_VALUE = 60 * 1000;
		// Both connection callbacks remove this message, so the timeout fires only when neither
		// callback runs within 60 000 ms.
		messageHandler.sendEmptyMessageDelayed( 102 , REQUEST_TIMEOUT_VALUE );

		Logger.debug("HSLog.ApplovinNativeAd" , "loadAd(), handler.sendEmptyMessageDelayed(REQUEST_TIMEOUT"
				+ ", " + REQUEST_TIMEOUT_VALUE + " milliSec");

		// The whole request runs as one task on the factory executor rather than in the caller,
		// including the advertising ID lookup inside createRequestUrl.
		NativeAdFactory.getInstance().getExecutor().execute(new Runnable() {

			@Override
			public void run() {

				Logger.debug("HSLog.ApplovinNativeAd" , "load().run(), start request applovin api native Ad");

				final String requestUrl = createRequestUrl();

				Logger.debug("HSLog.ApplovinNativeAd" , "loadAd().run(), the requestUrl is " + requestUrl);

				HSHttpConnection hsHttpConnection = new HSHttpConnection(requestUrl);

				hsHttpConnection.setConnectionFinishedListener(new HSHttpConnection.OnConnectionFinishedListener() {

					@Override
					public void onConnectionFinished(HSHttpConnection hsHttpConnection) {

						Logger.debug("HSLog.ApplovinNativeAd" , "loadAd().run().onConnectionFinished(), Load Success!");

						// Removing the pending timeout message first means it no longer fires for
						// a request that has already answered.
						messageHandler.removeMessages( 102 );

						if( hsHttpConnection == null ) {

							Logger.debug("HSLog.ApplovinNativeAd" , "loadAd().run().onConnectionFinished(), hsHttpConnection == null, Return!");

							state = BaseNativeAd.AdState.BLANK;

							// Code 2 is used only for a finished connection that handed back no
							// object.
							notifyLoadFailed( 2 , "Required The Server Of Applovin Failed, hsHttpConnection is Null!" );

						} else {

							// The response bytes are wrapped in a stream because the XML pull
							// parser reads from an InputStream; parseResponse closes it when done.
							InputStream inputStream = new ByteArrayInputStream( hsHttpConnection.getBody() );

							Logger.debug("HSLog.ApplovinNativeAd" , "loadAd().run().onConnectionFinished()" +
									", hsHttpConnection.getBody() = " + hsHttpConnection.getBody().toString() );

							List<ApplovinNativeInfo> nativeInfoList = null;

							try {
								// parseResponse handles its own parse errors and returns whatever
								// ads it completed before the error. A malformed body therefore
								// mostly reaches the size check below as an empty list.
								nativeInfoList = parseResponse( inputStream );
							} catch ( Exception e ) {
								e.printStackTrace();

								state = BaseNativeAd.AdState.BLANK;
		             			   notifyLoadFailed( 6 , "Resolve The Applovin API Ad Server's Response Failed." );

								return;
							}

							Logger.debug("HSLog.ApplovinNativeAd" , "loadAd().run().onConnectionFinished(), nativeInfoList.size() = ( " +
										nativeInfoList.size() + " ) nativeInfoList.get(0) = " +
										( nativeInfoList.isEmpty() ? null : nativeInfoList.get( 0 ) ) );

							// An empty list, for example from a response with no Ad element, is
							// reported as code 6, the same as a parse failure.
							if( nativeInfoList.size() < 1 ) {

								Logger.debug("HSLog.ApplovinNativeAd" , "loadAd().run().onConnectionFinished()" +
										", the size of nativeInfoList is zero, Return!" );

								state = BaseNativeAd.AdState.BLANK;

								notifyLoadFailed( 6 , "Resolve The Applovin API Ad Server's Response Failed." +
										" nativeInfoList's Size is 0" );
							} else {

								// Only the first ad is kept; any further Ad elements in the same
								// response are dropped.
								nativeInfo = nativeInfoList.get( 0 );

								// A null entry appears when the XML closes an Ad element that
								// parseResponse never saw opened, because the END_TAG branch adds
								// currentNativeInfo as it is.
								if( nativeInfo == null ) {

									Logger.debug("HSLog.ApplovinNativeAd" , "loadAd().run().onConnectionFinished()" +
											", the first nativeInfo object of the nativeInfoList is null , Return!" );

									state = BaseNativeAd.AdState.BLANK;

									notifyLoadFailed( 6 , "The Applovin API Ad From The Resolve Result Is Null." );
								} else {
									// startLoading takes the icon flag first and the media flag
									// second, the reverse of the DisplayOptions constructor order.
									DisplayOptions options = adConfig.getOptions();

									startLoading( options.showIcon , options.showMedia );
								}
							}
						}

					}

					@Override
					public void onConnectionFailed(HSHttpConnection hsHttpConnection, HSError hsError) {

						Logger.debug("HSLog.ApplovinNativeAd" , "loadAd().run().onConnectionFailed()"
								+ ", Applovin Native Ad Request Failed!" );

						messageHandler.removeMessages( 102 );

						state = BaseNativeAd.AdState.BLANK;

						// A missing error object is reported as the generic code 1.
						if( hsError == null ) {

							notifyLoadFailed( 1 , "ApplovinNativeAd Unknow Error, HSError is null! Return!" );
						} else {

							// toErrorCode maps the connection's negative codes to this module's
							// codes; for example, -103 becomes 7.
							notifyLoadFailed( toErrorCode( hsError.getCode() ) , hsError.getMessage() );
						}

					}

				});

				hsHttpConnection.startSync();
			}

		});

		// The request is counted as soon as it is queued, before any answer arrives, so a failed
		// or timed-out request still counts against the limiter.
		requestLimiter.recordRequest();

		return true;
	}

	@Override
	public BaseNativeAd.AdVendor getVendor() {
		return BaseNativeAd.AdVendor.APPLOVIN;
	}

	/**
	 * Returns "" before any ad has loaded. After a load it returns the parsed main text, which is
	 * null if the response had no Text element of type main; the other nativeInfo getters below
	 * behave the same way.
	 */
	@Override
	public String getBody() {

		if( nativeInfo == null ) {
			return "";
		} else {
			return nativeInfo.getDescription();
		}
	}

	@Override
	public String getTitle() {

		if( nativeInfo == null ) {
			return "";
		} else {
			return nativeInfo.getTitle();
		}
	}

	/**
	 * The parser reads no subtitle or advertiser, so this method and getAdvertiser return "" in
	 * every case.
	 */
	@Override
	public String getSubTitle() {
		return "";
	}

	@Override
	public String getIconUrl() {

		if( nativeInfo == null ) {
			return "";
		} else {
			return nativeInfo.getIconUrl();
		}
	}

	@Override
	public String getCoverImageUrl() {

		if( nativeInfo == null ) {
			return "";
		} else {
			return nativeInfo.getImageUrl();
		}
	}

	@Override
	public String getAdvertiser() {
		return "";
	}

	@Override
	public String getCallToAction() {

		if( nativeInfo == null ) {
			return "";
		} else {
			return nativeInfo.getCallToAction();
		}
	}

	/**
	 * Delegates with no clickable-view list; in either case the click listener is attached to the
	 * base view alone.
	 */
	@Override
	protected void setupAdView(View baseAdView) {
		setupAdViewWithList(baseAdView, null);
	}

	/**
	 * Sends the impression tracker and makes the whole ad view open the click URL. Each call
	 * queues another impression request, so setting up the same view twice sends the impression
	 * twice.
	 */
	@Override
	protected void setupAdViewWithList(View baseAdView, List<View> internalClickableViews) {

		Logger.debug("HSLog.ApplovinNativeAd" , "startTracking()");

		NativeAdFactory.getInstance().getExecutor().execute(new Runnable() {

			@Override
			public void run() {

				Logger.debug("HSLog.ApplovinNativeAd" , "startTracking().run()");

				// Reads nativeInfo inside the task, so a load must have completed before the view
				// is set up.
				HSHttpConnection hsHttpConnection = new HSHttpConnection( nativeInfo.getImpressionUrl() );

				hsHttpConnection.setConnectionFinishedListener(new HSHttpConnection.OnConnectionFinishedListener() {

					@Override
					public void onConnectionFinished(HSHttpConnection hsHttpConnection) {

						Logger.debug( "HSLog.ApplovinNativeAd" ,"startTracking().run().onConnectionFinished()");

						if( hsHttpConnection == null ) {

							Logger.debug( "HSLog.ApplovinNativeAd" ,"startTracking().run().onConnectionFinished()" +
									", hsHttpConnection is null");
						} else {

							Logger.debug( "HSLog.ApplovinNativeAd" ,"startTracking().run().onConnectionFinished()" +
									", hsHttpConnection.getResponseCode() = " + hsHttpConnection.getResponseCode());

							// Only a 200 status is logged as success; any other status ends here
							// with nothing more done.
							if( hsHttpConnection.getResponseCode() == 200 ) {

								Logger.debug( "HSLog.ApplovinNativeAd" ,"startTracking().run().onConnectionFinished()" +
										", Send Impression Url Success!");

							}
						}
					}

					@Override
					public void onConnectionFailed(HSHttpConnection hsHttpConnection, HSError hsError) {

						Logger.debug( "HSLog.ApplovinNativeAd" ,"startTracking().run().onConnectionFailed()");

						if( hsError == null ) {

							Logger.debug( "HSLog.ApplovinNativeAd" ,"startTracking().run().onConnectionFailed()" +
									", hsError is null");

						} else {

							Logger.debug( "HSLog.ApplovinNativeAd" ,"startTracking().run().onConnectionFailed()" +
									", hsError.getMessage() = " + hsError.getMessage());
						}

					}

				} );

				hsHttpConnection.startSync();
			}
		});

		// The listener reads nativeInfo at click time, so it follows whichever ad was loaded last,
		// not necessarily the one shown when the view was set up.
		baseAdView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.debug( "HSLog.ApplovinNativeAd" ,"startTracking().onClick()");

				if( nativeInfo == null ) {

					Logger.debug( "HSLog.ApplovinNativeAd" ,"startTracking().onClick(), nativeInfo is null");
				} else {

					Logger.debug( "HSLog.ApplovinNativeAd" ,"startTracking().onClick()" +
							", nativeInfo.getClickUrl() = " + nativeInfo.getClickUrl() );

					Intent gotoBrowser = new Intent( Intent.ACTION_VIEW , Uri.parse( nativeInfo.getClickUrl() ) );

					if( context == null ) {
						Logger.debug( "HSLog.ApplovinNativeAd" ,"startTracking().onClick(), context is null");
					} else {

						// FLAG_ACTIVITY_NEW_TASK lets startActivity work from a Context that is
						// not an Activity, such as the application context.
						gotoBrowser.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

						context.startActivity( gotoBrowser );

						// The click is reported only after the browser intent has started. A null
						// context means no navigation and no click event.
						notifyClicked();

						Logger.debug( "HSLog.ApplovinNativeAd" ,"startTracking().onClick(), startActivity()");
					}

				}

			}

		});


	}

	@Override
	protected void setupContainerView(View container) {


	}

	/**
	 * Chooses between video and the static cover image. Video is used only when the parsed ad has
	 * a video URL and the base class also returns a non-empty video file URI; for example, a video
	 * URL with an empty file URI falls back to the cover image. The completion tracker URL goes to
	 * the video view.
	 */
	@Override
	protected void showMedia(Context context, HSNativeAdPrimaryView mediaView) {
		Logger.debug( "HSLog.ApplovinNativeAd" ,"handleAdMediaDisplay()");

		if( TextUtils.isEmpty(nativeInfo.getVideoUrl()) ) {

			mediaView.fillNormalImageView( context , getAdKey() , getCoverImageUrl() , primaryViewListener );
		} else {

			if( !TextUtils.isEmpty( getVideoFileUri() ) ) {

				mediaView.fillVideoView( context , getVideoFileUri() , getAdKey() , getCoverImageUrl() , nativeInfo.getCompletionUrl() );
			} else {

				mediaView.fillNormalImageView( context , getAdKey() , getCoverImageUrl() , primaryViewListener );
			}

		}

		Logger.debug( "HSLog.ApplovinNativeAd" ,"handleAdMediaDisplay(), Applovin Native Ad Can't Display"
				+ ", Both Uri And Url Are Null Or Empty!" );
	}

	/**
	 * Builds the GET query for the ad endpoint, always asking for the native format. It uses the
	 * SDK key, app package, advertising ID, device model, OS release, first local IPv4 address and
	 * locale.
	 */
	private String createRequestUrl() {

		String packageName = context.getPackageName();

		Logger.debug( "HSLog.ApplovinNativeAd" , "createRequestUrl(), packageName = " + packageName );

		String advertisingID = getAdvertisingId();

		Logger.debug( "HSLog.ApplovinNativeAd" ,"createRequestUrl(), advertisingID = " + advertisingID );

		String model = "";
		try {
			// The model is URL-encoded because model names can contain spaces; for example, "Pixel
			// 7" becomes "Pixel+7".
			model = URLEncoder.encode( android.os.Build.MODEL , "UTF-8" );
		} catch ( UnsupportedEncodingException e ) {
			e.printStackTrace();
			model = "Google";
		}

		Logger.debug( "HSLog.ApplovinNativeAd" ,"createRequestUrl(), deviceModel = " + model );

		String brand = "Google";

		Logger.debug( "HSLog.ApplovinNativeAd" ,"createRequestUrl(), brand = " + brand );

		String osVersion = android.os.Build.VERSION.RELEASE;

		Logger.debug( "HSLog.ApplovinNativeAd" ,"createRequestUrl(), osVersion = " + osVersion );

		// Empty when no non-loopback IPv4 address is found.
		String deviceIP = getLocalIp();

		Logger.debug( "HSLog.ApplovinNativeAd" ,"createRequestUrl(), deviceIp = " + deviceIP );

		String countryCode = LocaleManager.getInstance().getCountryCode();

		Logger.debug( "HSLog.ApplovinNativeAd" ,"createRequestUrl(), countryCode = " + countryCode );

		// The locale parameter joins the default language and the LocaleManager country; for
		// example, "en" and "US" give locale=en_US.
		String language = Locale.getDefault().getLanguage();

		Logger.debug( "HSLog.ApplovinNativeAd" ,"createRequestUrl(), language = " + language );

		String request = "https://a.applovin.com/ad?sdk_key=" + sdkKey +
				"&package_name=" + packageName +
				"&format=nast&platform=android&size=NATIVE" +
				"&idfa=" + advertisingID +
				"&model=" + model +
				"&brand=" + brand +
				"&os=" + osVersion +
				"&device_ip=" + deviceIP +
				"&locale=" + language + "_" + countryCode;

		if( requireVideo ) {

			request += "&require=video";
		}

		return request;
	}

	/**
	 * Returns the Play services advertising ID. It returns "" when that library is absent at
	 * runtime, the info object is null or the lookup throws.
	 */
	private String getAdvertisingId() {

		String adId = "";
		try {
			// The class probe turns a missing Play services library into an empty ID instead of a
			// NoClassDefFoundError on the call below.
			Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
		} catch (ClassNotFoundException e) {
			return adId;
		}
		try {
			// getAdvertisingIdInfo is a blocking call; here it is reached only from the executor
			// task queued by loadAd.
			AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo( context );
			if( idInfo == null ) {
				Logger.debug( "HSLog.ApplovinNativeAd" , "getAdvertisingId(), idInfo is null" );
				adId = "";
			} else {
				adId  = idInfo.getId();
			}

		} catch ( Exception e ) {
			e.printStackTrace();
			adId = "";
		}
		return adId;
	}

	/**
	 * Walks every network interface and its addresses in enumeration order and returns the first
	 * address that is IPv4 and not loopback, skipping IPv6 ones. Returns "" if none matches or
	 * listing the interfaces throws SocketException.
	 */
	private String getLocalIp(){

		try {
			for (Enumeration<NetworkInterface> mEnumeration = NetworkInterface.getNetworkInterfaces(); mEnumeration.hasMoreElements();) {
				NetworkInterface intf = mEnumeration.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address ) {
						return inetAddress.getHostAddress();
					}
				}
			}

		} catch (SocketException e) {

			Logger.debug( "HSLog.ApplovinNativeAd" , "getLocalIP(), catch SocketException, e.toString() = " + e.toString() );
		}

		return "";
	}

	/**
	 * Walks the XML events in one pass. An Ad start tag opens a new record, child Image, Video,
	 * Text, Action and Tracker tags fill its fields according to their type attribute, and the Ad
	 * end tag appends the record to the list. Child tags outside an open Ad are read but dropped.
	 * For example, <Ad><Text type="headline">Hi</Text></Ad> yields one record titled Hi.
	 */
	private List<ApplovinNativeInfo> parseResponse(InputStream inputStream) {

		Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse()" +
				", inputStream = " + inputStream );

		XmlPullParser parser = Xml.newPullParser();

		List<ApplovinNativeInfo> nativeInfoList = new ArrayList<>();

		ApplovinNativeInfo currentNativeInfo = null;

		try {
			parser.setInput( inputStream, "UTF-8" );

			int eventType = parser.getEventType();

			Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse()" +
					", eventType = " + eventType );

			while( eventType != XmlPullParser.END_DOCUMENT ) {

				Logger.debug( "HSLog.ApplovinNativeAd" , "while start, eventType = " + eventType );

				switch ( eventType ) {

					case XmlPullParser.START_TAG:

						Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse(), START_TAG" +
								", parser.getName() = " + parser.getName() );

						if( TextUtils.equals( parser.getName() , "Ad" ) ) {

							Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse()" +
									", Tag is Ad, create new ApplovinNativeInfo" );

							currentNativeInfo = new ApplovinNativeInfo();
						} else if( TextUtils.equals( parser.getName() , "Image" ) ) {

							if( TextUtils.equals( parser.getAttributeValue("" , "type" ) , "main" ) ) {

								// nextText reads the element's text and leaves the parser on that
								// element's end tag, so the next() at the loop end moves past the
								// whole element.
								String url = parser.nextText();

								Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse()" +
										", imageUrl = " + url );

								if( currentNativeInfo != null ) {

									currentNativeInfo.setImageUrl( url );
								}
							} else if( TextUtils.equals( parser.getAttributeValue("" , "type" ) , "icon" ) ) {

								String url = parser.nextText();

								Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse()" +
										", iconUrl = " + url );

								if( currentNativeInfo != null ) {

									currentNativeInfo.setIconUrl( url );
								}
							}

						} else if( TextUtils.equals( parser.getName() , "Video" ) ) {

							String url = parser.nextText();

							Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse()" +
									", videoUrl = " + url );

							if( currentNativeInfo != null ) {

								currentNativeInfo.setVideoUrl( url );
							}

						} else if( TextUtils.equals( parser.getName() , "Text" ) ) {

							if( TextUtils.equals( parser.getAttributeValue("" , "type" ) , "headline" ) ) {

								String str = parser.nextText();

								Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse()" +
										", title = " + str );

								if( currentNativeInfo != null ) {

									currentNativeInfo.setTitle( str );
								}
							} else if( TextUtils.equals( parser.getAttributeValue("" , "type" ) , "main" ) ) {

								String str = parser.nextText();

								Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse()" +
										", description = " + str );

								if( currentNativeInfo != null ) {

									currentNativeInfo.setDescription( str );
								}
							} else if( TextUtils.equals( parser.getAttributeValue("" , "type" ) , "cta" ) ) {

								String str = parser.nextText();

								Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse()" +
										", callToAction = " + str );

								if( currentNativeInfo != null ) {

									currentNativeInfo.setCallToAction( str );
								}
							} else if( TextUtils.equals( parser.getAttributeValue("" , "type" ) , "rating" ) ) {

								String str = parser.nextText();

								Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse()" +
										", rating = " + str );

								if( currentNativeInfo != null ) {

									// A rating that is not a number throws here; the catch below
									// then ends the walk and returns only the records completed so
									// far.
									currentNativeInfo.setRating( Float.valueOf( str ) );
								}
							}

						} else if( TextUtils.equals( parser.getName() , "Action" ) ) {

							String url = parser.nextText();

							Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse()" +
									", clickUrl = " + url );

							if( currentNativeInfo != null ) {

								currentNativeInfo.setClickUrl( url );
							}

						} else if( TextUtils.equals( parser.getName() , "Tracker" ) ) {

							if( TextUtils.equals( parser.getAttributeValue("" , "type" ) , "impression" ) ) {

								String url = parser.nextText();

								Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse()" +
										", impression = " + url );

								if( currentNativeInfo != null ) {

									currentNativeInfo.setImpressionUrl( url );
								}

							} else if( TextUtils.equals( parser.getAttributeValue("" , "type" ) , "completion" ) ) {

								String url = parser.nextText();

								Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse()" +
										", completion = " + url );

								if( currentNativeInfo != null ) {

									currentNativeInfo.setCompletionUrl( url );
								}
							}

						}

						break;

					case XmlPullParser.END_TAG:

						Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse()" +
								", END_TAG, parser.getName() = " + parser.getName());

						if( TextUtils.equals( parser.getName() , "Ad" ) ) {

							nativeInfoList.add( currentNativeInfo );

							// Clearing the current record stops later stray tags from writing into
							// a record already in the list.
							currentNativeInfo = null;
						}

						break;

					default:

						Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse(), default:" );
						break;
				}

				eventType = parser.next();
			}



		} catch ( Exception e ) {

			// Any parser or I/O error ends the walk; the list keeps only the Ads whose end tag was
			// reached before the error.
			e .printStackTrace();

			Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse(), catch{}" +
					", e.toString() = " + e.toString() );
		} finally {

			try {
				// The stream is closed on every path, so the caller must not read from it
				// afterwards.
				inputStream.close();
			} catch ( IOException e ) {

				e.printStackTrace();
			}

			Logger.debug( "HSLog.ApplovinNativeAd" , "resolveApplovinServerResponse(), finally{}");
		}

		return nativeInfoList;
	}

	/**
	 * Holds the values of one Ad element. Each field stays null, or 0 for rating, until its tag is
	 * parsed.
	 */
	private class ApplovinNativeInfo {

		/*
		  "image" is main image of the ad
		*/
		private String imageUrl;


		/*
			"icon" is icon image of the ad
		 */
		private String iconUrl;

		private String videoUrl;

		private String title;

		private String description;

		private String callToAction;

		private String clickUrl;

		private String impressionUrl;

		private String completionUrl;

		private float rating;

		public void setImageUrl( String iUrl ) {

			this.imageUrl = iUrl;
		}

		public void setIconUrl( String iUrl ) {

			this.iconUrl = iUrl;
		}

		public void setVideoUrl( String iUrl ) {

			this.videoUrl = iUrl;
		}

		public void setTitle( String iTitle ) {

			this.title = iTitle;
		}

		public void setDescription( String iDescription ) {

			this.description = iDescription;
		}

		public void setCallToAction( String iCTA ) {

			this.callToAction = iCTA;
		}

		public void setRating( float iRating ) {

			this.rating = iRating;
		}

		public void setClickUrl( String iUrl ) {

			this.clickUrl = iUrl;
		}

		public void setImpressionUrl( String iUrl ) {

			this.impressionUrl = iUrl;
		}

		public void setCompletionUrl( String iUrl ) {

			this.completionUrl = iUrl;
		}

		public String getImageUrl() {

			return this.imageUrl;
		}

		public String getIconUrl() {

			return this.iconUrl;
		}

		public String getVideoUrl() {

			return this.videoUrl;
		}

		public String getTitle() {

			return this.title;
		}

		public String getDescription() {

			return this.description;
		}

		public String getCallToAction() {

			return this.callToAction;
		}

		public String getClickUrl() {

			return this.clickUrl;
		}

		public String getImpressionUrl() {

			return this.impressionUrl;
		}

		public String getCompletionUrl() {

			return this.completionUrl;
		}

		@Override
		public String toString() {

			return "ApplovinNativeInfo ad:\n-----------------------------------------------\n" +
					" imageUrl = " + imageUrl + "\n" +
					" iconUrl = " + iconUrl + "\n" +
					" videoUrl = " + videoUrl + "\n" +
					" title = " + title + "\n" +
					" description = " + description + "\n" +
					" callToAction = " + callToAction + "\n" +
					" rating = " + rating + "\n" +
					" clickUrl = " + clickUrl + "\n" +
					" impressionUrl = " + impressionUrl + "\n" +
					" completionUrl = " + completionUrl + "\n" +
					"-----------------------------------------------\n";
		}
	}

	/**
	 * Maps -101 to 10, -103 to 7, and -102, -104 and -105 to 6. Any other code, including positive
	 * ones, keeps the default of 1.
	 */
	private int toErrorCode( int hsErrorCode ) {

		int errorCode = 1;

		switch ( hsErrorCode ) {

			case -101:

				errorCode = 10;

				break;

			case -102:

				errorCode = 6;

				break;

			case -103:

				errorCode = 7;

				break;

			case -104:

				errorCode = 6;

				break;

			case -105:

				errorCode = 6;

				break;



		}

		return errorCode;
	}
}
