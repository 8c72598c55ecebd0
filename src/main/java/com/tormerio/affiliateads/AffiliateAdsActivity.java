/*
 * Shows a scrolling list of affiliate ads made of an optional native-ad header, a title row, then
 * rows of ads fetched vendor by vendor from the configured S2C vendor list. onCreate builds the
 * adapter and requests the first vendor, and later vendors are requested when the footer is bound
 * or scrolled into view. Each load result passes through the shared conflict checker to drop
 * installed apps and duplicates, and a batch of at least four ads becomes up to five layout rows
 * appended to items. vendorIndex walks the vendor list and advances after each success, failure or
 * skip. onDestroy logs the stay time, cancels a pending load and clears the conflict checker.
 */
package com.tormerio.affiliateads;

import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormerio.affiliateads.AdPosionUI.AdPositionView;
import com.tormerio.affiliateads.S2CAds.S2CAd;
import com.tormerio.affiliateads.S2CAds.S2CAdProcessor;
import com.tormerio.affiliateads.UI.AutoHideTitleBar;
import com.tormerio.affiliateads.image.ImageRequest;
import com.tormerio.affiliateads.view.HeaderAdsView;
import com.ralrilin.booster.common.BaseActivity;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.HSError;
import com.tormerio.commons.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AffiliateAdsActivity extends BaseActivity {

    /**
     * Most ads requested from one vendor in a single load.
     */
    private static final int MAX_VENDOR_COUNT = 20;
    private View progressView;
    private View failedHintView;
    private RecyclerView recyclerView;
    private AutoHideTitleBar titleBar;
    /**
     * Position in the configured vendor list; once it reaches the list size, getCurrentVendor
     * returns null and loading stops.
     */
    private int vendorIndex = 0;
    private AdsAdapter adapter;
    /**
     * Vendor most recently requested; a second request for the same name is ignored, so a vendor
     * cannot load twice while its load is pending.
     */
    private String lastVendor;
    /**
     * Backing list for the adapter; the footer is not stored here but added by getItemCount.
     */
    private List<RowItem> items;
    private HeaderAdsView adManager;
    private AsyncTask loadTask;
    private long startTime;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_affiliate_ads);
        progressView = findViewById(R.id.progress);
        failedHintView = findViewById(R.id.failed_hint);
        titleBar = (AutoHideTitleBar) findViewById(R.id.title_bar);
        setupRecyclerView();
        loadInitialItems();
        // Start time for the residence time logged in onDestroy.
        startTime = new Date().getTime();
    }

    @Override
    protected void onDestroy() {
        AdAnalytics.logResidenceTime(new Date().getTime() - startTime);
        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Forgets the titles and package names accepted on this screen; without it, ads from an
        // earlier visit would count as repeats next time.
        AdConflictChecker.getInstance().clear();
        adManager.releaseAds();
        super.onDestroy();
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AdsAdapter();
        recyclerView.setAdapter(adapter);
        // The title bar turns solid once the native-ad header has scrolled under it and keeps the
        // image background otherwise. Example: the first visible position is 0, the header bottom
        // is at 300 px and the bar is 120 px high, so the image is used; once the bottom reaches
        // 120 or less, the bar turns solid.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if(layoutManager.findFirstVisibleItemPosition() > 0) {
                    titleBar.setBackgroundColor(0xFF009bff);
                } else {
                    // With no native-ad view the bottom counts as 0, so the bar is always solid.
                    int bottom = adapter.nativeAdView != null ? adapter.nativeAdView.getBottom() : 0;
                    if(bottom <= titleBar.getHeight()) {
                        titleBar.setBackgroundColor(0xFF009bff);
                    } else {
                        titleBar.useImageBackground();
                    }
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The title bar sees every touch before normal dispatch to children.
        titleBar.handleTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Fixed list order: the native header (if any) first, then the title row, then vendor rows
     * appended as loads finish.
     */
    private void loadInitialItems() {
        items = new ArrayList<>();
        setupAdManager();
        items.add(new RowItem(10002));
        loadNextVendor();
    }

    private void setupAdManager() {
        adManager = HeaderAdsView.create();

        // Without native ads, no header row is added; the title bar is made solid and locked, and
        // the list is laid out below it.
        if (adManager.getCount() > 0) {//support native ads
            items.add(new RowItem(10000));
        } else {
            titleBar.setBackgroundColor(0xFF009bff);
            titleBar.lockTouch();
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(recyclerView.getLayoutParams().width, recyclerView.getLayoutParams().height);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.title_bar);
            recyclerView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Keeps only the String entries of the config list, in config order.
     */
    private List<String> getS2cVendors() {
        List<?> rawVendors = HSConfig.getList("libAffiliateAds", "s2cAds");
        List<String> vendors = new ArrayList<>();
        for (Object item : rawVendors) {
            if(item instanceof String) {
                vendors.add((String) item);
            }
        }
        return vendors;
    }

    /**
     * Reads the config list on every call, so vendorIndex is always checked against its current
     * size.
     */
    private String getCurrentVendor() {
        List<String> vendors = getS2cVendors();
        if(vendorIndex >= vendors.size()) {
            return null;
        }
        return vendors.get(vendorIndex);
    }

    /**
     * Fewer than four ads adds nothing. If the progress view is still visible, no vendor has
     * produced rows yet, so the failed hint replaces it; otherwise the list scrolls to the footer.
     */
    private void addAdRows(List<S2CAd> ads) {
        if(ads == null || ads.size() < 4) {
            Logger.debug("No more s2c vendor to display!");
            // The progress view still shows while no vendor has delivered rows.
            if(progressView.getVisibility() == View.VISIBLE) {
                hideProgress();
                showFailedHint();
            } else {
                adapter.scrollToFooter();
            }
            return;
        }

        // The first four ads always fill rows 1 to 3 (one, two and one ad), row 4 needs six ads,
        // and row 5 takes up to three of the ads at index 6 to 8. Example: 8 ads give rows 1 to 4
        // plus a row 5 holding the 7th and 8th ads. With 5 ads, the 5th is not shown, and ads past
        // the 9th are never shown.
        RowItem row_1 = new RowItem(1);
        row_1.addAd(ads.get(0));
        items.add(row_1);
        RowItem row_2 = new RowItem(2);
        row_2.addAd(ads.get(1));
        row_2.addAd(ads.get(2));
        items.add(row_2);
        RowItem row_3 = new RowItem(3);
        row_3.addAd(ads.get(3));
        items.add(row_3);

        if(ads.size() >= 6) {
            RowItem row_4 =  new RowItem(4);
            row_4.addAd(ads.get(4));
            row_4.addAd(ads.get(5));
            items.add(row_4);
        }

        if(ads.size() >= 7) {
            RowItem row_5 = new RowItem(5);
            for (int i = 6; i < 9; i++) {
                if(i < ads.size()) {
                    row_5.addAd(ads.get(i));
                }
            }
            items.add(row_5);
        }

        // Rows were appended and the footer count may change, so the whole adapter is refreshed.
        adapter.notifyDataSetChanged();
        hideProgress();
    }

    /**
     * Handles the vendor at vendorIndex. If none remain, addAdRows(null) ends loading. If it is
     * the same as lastVendor, the call does nothing. If it has no processor, it is skipped.
     * Otherwise its ads are loaded asynchronously.
     */
    private void loadNextVendor() {
        String vendorName = getCurrentVendor();
        if(vendorName == null) {
            addAdRows(null);
            return;
        }

        if(vendorName.equals(lastVendor)) {
            if(Logger.isDebugging()) {
                Logger.debug("One vendor item cannot load more than 1 times");
            }
            return;
        }
        S2CAdProcessor processor = S2CAdProcessor.getProcessor(vendorName);
        // Set before the load starts, so a footer bind or scroll during the load returns early at
        // the check above.
        lastVendor = vendorName;
        if(processor != null) {
            loadTask = processor.loadAds(MAX_VENDOR_COUNT, new S2CAdProcessor.LoadAdsListener() {
                @Override
                public void onLoadFinished(List<S2CAd> ads) {
                    boolean showAds = false;
                    // An empty result is not logged and simply moves on to the next vendor.
                    if(ads.size() > 0) {
                        AdAnalytics.logLoadMore("success", String.valueOf(vendorIndex));
                        List<S2CAd> validAds = new ArrayList<S2CAd>();
                        List<S2CAd> repeatAds = new ArrayList<>();
                        for (S2CAd ad : ads) {
                            // Ads whose package is installed fall into neither list and are
                            // dropped; repeats are kept aside as a fallback.
                            AdConflictChecker.ConflictResult result = AdConflictChecker.getInstance().checkConflict(ad.getVendor().name(), ad.getTitle(), ad.getPackageName());
                            if(result == AdConflictChecker.ConflictResult.NOT_CONFLICT) {
                                validAds.add(ad);
                            } else if(result == AdConflictChecker.ConflictResult.CONFLICT) {
                                repeatAds.add(ad);
                            }
                        }
                        // Repeats top up a short batch to four. Example: 3 valid and 2 repeats
                        // give 4 ads, so rows are shown; 1 valid and 2 repeats give only 3, so the
                        // next vendor is tried.
                        while(validAds.size() < 4 && repeatAds.size() > 0) {
                            validAds.add(repeatAds.get(0));
                            repeatAds.remove(0);
                        }

                        if(validAds.size() >= 4) {
                            showAds = true;
                            addAdRows(validAds);
                        }
                    }
                    // The index advances in both cases. When rows were shown, the next vendor
                    // waits for the footer; otherwise it is requested right away, chaining until
                    // one vendor fills rows or the list runs out.
                    vendorIndex++;
                    if(!showAds) {
                        loadNextVendor();
                    }
                }

                @Override
                public void onLoadFailed(HSError error) {
                    if(error != null) {
                        Logger.debug("Load s2c ad failed : " + error.getMessage());
                    } else {
                        Logger.debug("Load s2c ad failed ");
                    }
                    // Logs the index of the failing vendor before advancing to the next one.
                    AdAnalytics.logLoadMore("failure", String.valueOf(vendorIndex));
                    vendorIndex++;
                    loadNextVendor();
                }
            });
        } else {
            // A vendor whose adType is missing or unknown is skipped.
            vendorIndex++;
            loadNextVendor();
        }
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    private void showFailedHint() {
        failedHintView.setVisibility(View.VISIBLE);
    }

    private View inflateLayout(int resId, ViewGroup parent) {
        return LayoutInflater.from(this).inflate(resId, parent, false);
    }


    /**
     * View types: 10000 is the native header, 10002 the title, 1 to 5 the ad rows, and 10001 the
     * footer, which sits at position items.size().
     */
    class AdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private View footerView;
        private View nativeAdView;
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An unknown view type yields null.
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 10000:
                    holder = new NativeAdViewHolder(parent);
                    break;
                case 1:
                    holder = new Row1ViewHolder(parent);
                    break;
                case 2:
                    holder = new Row2ViewHolder(parent);
                    break;
                case 3:
                    holder = new Row3ViewHolder(parent);
                    break;
                case 4:
                    holder = new Row4ViewHolder(parent);
                    break;
                case 5:
                    holder = new Row5ViewHolder(parent);
                    break;
                case 10002:
                    holder = new TitleViewHolder(parent);
                    break;
                case 10001:
                    holder = new FooterViewHolder(parent);
                    break;
            }
            return holder;
        }

        public RowItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Native-ad and title holders have nothing to bind.
            if(holder instanceof RowViewHolder) {
                RowViewHolder rowViewHolder = (RowViewHolder) holder;
                RowItem item = getItem(position);
                rowViewHolder.bindRow(item);
            } else if(holder instanceof FooterViewHolder){
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                // Binding the footer starts the next vendor load when one remains.
                footerViewHolder.updateFooter();
            }
        }

        @Override
        public int getItemCount() {
            int itemCount = items.size();
            // With a native header, items already holds two entries before any ads arrive, so the
            // footer shows at once; without one, it appears only after the first rows are added.
            if(itemCount > 1) {//add the footer view when there is more than one row
                itemCount += 1;
            }
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            if(position >= items.size()) {//footer view
                return 10001;
            } else {
                return items.get(position).getViewType();
            }
        }

        /**
         * Holds one AdPositionView per ad slot, created by populatePositions; bindRow pairs the
         * row's ads with slots by index.
         */
        abstract class RowViewHolder extends RecyclerView.ViewHolder{
            protected ViewGroup rowContainer;
            protected List<AdPositionView> positionViews = new ArrayList<>();
            public RowViewHolder(View itemView) {
                super(itemView);
                rowContainer = (ViewGroup) itemView;
                // populatePositions runs inside this constructor, so subclasses may rely only on
                // the fields set above it.
                populatePositions();
            }

            void bindRow(RowItem rowItem) {
                for (int i = 0; i < positionViews.size(); i++) {
                    AdPositionView adPositionView = positionViews.get(i);
                    List<S2CAd> rowAds = rowItem.getAds();
                    // Slots beyond the row's ads are hidden; for example, row 5 with two ads hides
                    // its third slot.
                    S2CAd ad = i < rowAds.size() ? rowAds.get(i) : null;
                    if(ad != null) {
                        adPositionView.setVisibility(View.VISIBLE);
                        adPositionView.bindAd(ad);
                        // The slot number is logged as the group, and logVendorViewed logs each ad
                        // only once however often it is rebound.
                        AdAnalytics.logVendorViewed(ad, String.valueOf(adPositionView.getAdPosition()));
                    } else {
                        adPositionView.setVisibility(View.GONE);
                    }
                }
            }

            public abstract void populatePositions();
        }

        class Row1ViewHolder extends RowViewHolder {

            public Row1ViewHolder(ViewGroup parent) {
                super(inflateLayout(R.layout.affiliateads_row_1_view, parent));
            }

            @Override
            public void populatePositions() {
                // Slot numbers run across rows in ad order: row 1 has 1, row 2 has 2 and 3, row 3
                // has 4, row 4 has 5 and 6, and row 5 has 7 to 9.
                AdPositionView positionView = AdPositionView.inflate(AffiliateAdsActivity.this, rowContainer, 1,  R.layout.affiliateads_position_1_view);
                // The container is emptied so that it holds only the slot view.
                rowContainer.removeAllViews();
                rowContainer.addView(positionView);
                positionViews.add(positionView);
            }
        }

        class Row2ViewHolder extends RowViewHolder {
            public Row2ViewHolder(ViewGroup parent) {
                super(inflateLayout(R.layout.affiliateads_row_2_view, parent));
            }

            @Override
            public void populatePositions() {
                int[] positionResId = new int[] {R.id.position_2, R.id.position_3};
                int pos = 2;
                for (int id : positionResId) {
                    ViewGroup container = (ViewGroup) rowContainer.findViewById(id);
                    AdPositionView positionView = AdPositionView.inflate(AffiliateAdsActivity.this, container, pos, R.layout.affiliateads_position_2_3_view);
                    container.removeAllViews();
                    container.addView(positionView);
                    positionViews.add(positionView);
                    pos += 1;
                }
            }
        }

        class Row3ViewHolder extends RowViewHolder {
            public Row3ViewHolder(ViewGroup parent) {
                super(inflateLayout(R.layout.affiliateads_row_3_view, parent));
            }

            @Override
            public void populatePositions() {
                AdPositionView positionView = AdPositionView.inflate(AffiliateAdsActivity.this, rowContainer, 4, R.layout.affiliateads_position_4_view);
                rowContainer.removeAllViews();
                rowContainer.addView(positionView);
                positionViews.add(positionView);
            }
        }

        class Row4ViewHolder extends RowViewHolder {
            public Row4ViewHolder(ViewGroup parent) {
                super(inflateLayout(R.layout.affiliateads_row_4_view, parent));
            }

            @Override
            public void populatePositions() {
                int[] positionResId = new int[] {R.id.position_5_container, R.id.position_6_container};
                int pos = 5;
                for (int id : positionResId) {
                    ViewGroup container = (ViewGroup) rowContainer.findViewById(id);
                    AdPositionView positionView = AdPositionView.inflate(AffiliateAdsActivity.this, container, pos, R.layout.affiliateads_position_5_6_view);
                    container.removeAllViews();
                    container.addView(positionView);
                    positionViews.add(positionView);
                    pos += 1;
                }
            }
        }

        class Row5ViewHolder extends RowViewHolder {
            public Row5ViewHolder(ViewGroup parent) {
                super(inflateLayout(R.layout.affiliateads_row_5_view, parent));
            }

            @Override
            public void populatePositions() {
                int[] positionResId = new int[] {R.id.position_7, R.id.position_8, R.id.position_9};
                int pos = 7;
                for (int id : positionResId) {
                    ViewGroup container = (ViewGroup) rowContainer.findViewById(id);
                    AdPositionView positionView = AdPositionView.inflate(AffiliateAdsActivity.this, container, pos, R.layout.affiliateads_position_7_8_9_view);
                    container.removeAllViews();
                    container.addView(positionView);
                    positionViews.add(positionView);
                    pos += 1;
                }
            }
        }

        class NativeAdViewHolder extends RecyclerView.ViewHolder {
            public NativeAdViewHolder(ViewGroup parent) {
                // The header view is remembered so the title bar scroll logic can read its bottom
                // edge.
                super(adManager.getView(AffiliateAdsActivity.this, parent));
                nativeAdView = itemView;
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            private final View progressBar;
            private final TextView textView;

            public FooterViewHolder(ViewGroup parent) {
                super(inflateLayout(R.layout.affiliateads_footer_view, parent));
                // Kept for scrollToFooter, which scrolls by this view's height.
                footerView = itemView;
                progressBar = itemView.findViewById(R.id.progressBar);
                textView = (TextView) itemView.findViewById(R.id.text);
                // Each footer holder adds its own scroll listener; when scrolling stops with the
                // footer as the last visible item, another load is attempted.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                            if(layoutManager.findLastVisibleItemPosition() == AffiliateAdsActivity.this.items.size()) {
                                updateFooter();
                            }
                        }
                    }
                });
            }

            public void updateFooter() {
                // With no vendor left, the footer shows neither progress nor text; otherwise it
                // shows progress while loadNextVendor runs, and that call does nothing if the
                // current vendor is still the last one requested.
                if(getCurrentVendor() == null) {
                    progressBar.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                    loadNextVendor();
                }
            }
        }

        class TitleViewHolder extends RecyclerView.ViewHolder {
            public TitleViewHolder(ViewGroup parent) {
                super(inflateLayout(R.layout.affiliateads_group_title_view, parent));
            }
        }

        /**
         * Used when a load adds no rows: if the footer is the last visible item, the list scrolls
         * back toward the top by the footer's height.
         */
        public void scrollToFooter() {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if(layoutManager.findLastVisibleItemPosition() == items.size()) {
                //need scroll to show footer
                recyclerView.smoothScrollBy(0, -footerView.getHeight());//scroll to show footer view
            }
        }
    }

    /**
     * One adapter entry holding a view type and the ads for its slots; adding an ad also starts
     * preloading its images.
     */
    class RowItem {
        private int viewType;
        private List<S2CAd> ads = new ArrayList<>();
        public RowItem(int viewType) {
            this.viewType = viewType;
        }

        public int getViewType() {
            return viewType;
        }

        public List<S2CAd> getAds() {
            return ads;
        }

        public void addAd(S2CAd ad) {
            ads.add(ad);
            preloadImages(ad);
        }

        private void preloadImages(S2CAd ad) {
            // Preloading happens only on Wi-Fi. Rows 1 to 3 fetch the main image, and rows 2, 4
            // and 5 fetch the icon, so row 2 fetches both.
            if(NetworkStateHelper.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
                List<Integer> IMAGE_ROWS = Arrays.asList(1, 2, 3);
                List<Integer> ICON_ROWS = Arrays.asList(2, 4, 5);
                if(IMAGE_ROWS.contains(viewType)) {
                    if(Logger.isDebugging()) {
                        Logger.debug("Row " + viewType + " start preload image " + ad.getImgUrl());
                    }
                    NetworkStateHelper.getAdTracker().execute(new ImageRequest(ad.getImgUrl(), null));
                }
                if(ICON_ROWS.contains(viewType)) {
                    if(Logger.isDebugging()) {
                        Logger.debug("Row " + viewType + " start preload icon " + ad.getIconUrl());
                    }
                    NetworkStateHelper.getAdTracker().execute(new ImageRequest(ad.getIconUrl(), null));
                }
            }
        }
    }
}
