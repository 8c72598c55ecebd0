/*
 * Builds a swipeable header that shows one native ad per placement listed in the
 * libAffiliateAds/nativeAds config. Each placement gets one session pool, held in a static map for
 * the whole process. Creating an instance takes at most one non-conflicting ad from each pool. The
 * header pairs a ViewPager of HeaderAdItem pages with a row of dots marking the current page. The
 * ads stay with this object until releaseAds returns them.
 */
package com.tormerio.affiliateads.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tormerio.affiliateads.AdAnalytics;
import com.tormerio.affiliateads.AdConflictChecker;
import com.tormerio.affiliateads.NetworkStateHelper;
import com.tormerio.affiliateads.R;
import com.tormerio.commons.config.HSConfig;
import com.tormerio.commons.utils.Logger;
import com.tormerio.nativeads.base.api.AdMediaConfig;
import com.tormerio.nativeads.base.api.BaseNativeAd;
import com.tormerio.nativeads.base.api.DisplayOptions;
import com.tormerio.nativeads.pool.manager.PoolManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HeaderAdsView {

    private View headerView;
    private List<HeaderAdItem> items;
    /**
     * Maps each placement name to its pool; the map is shared by every instance, so each placement
     * is backed by at most one pool.
     */
    private static Map<String,PoolManager> pools = new TreeMap<>();

    /**
     * Creates the pools ahead of time so they can start filling before a header is built; entries
     * that are not strings are skipped with a debug log.
     */
    public static void loadPools(){
        List configs = HSConfig.getList("libAffiliateAds", "nativeAds");
        for(Object it : configs){
            if(it instanceof String)
                getPool((String)it);
            else
                Logger.debug("plist config libAffiliateAds/nativeAds need string array");
        }
    }

    public static PoolManager getPool(String placement){
        PoolManager pool = pools.get(placement);
        if(pool == null){
            // Every pool asks for image media; a pool is created on the first request for a
            // placement and reused afterwards.
            AdMediaConfig adConfig = new AdMediaConfig(new DisplayOptions(false, false));
            adConfig.setMediaType(AdMediaConfig.MediaType.IMAGE);
            pool = new PoolManager(placement, placement,PoolManager.PoolType.SESSION_POOL, adConfig);
            pools.put(placement, pool);
        }
        return pool;
    }

    public static HeaderAdsView create(){
        return new HeaderAdsView();
    }

    /**
     * Ads are taken from the pools right away, so constructing an instance consumes ads even if no
     * view is ever shown.
     */
    private HeaderAdsView(){
        loadItems();
    }

    public View getView(Context context,final ViewGroup parent) {
        // Built once with the first context and parent; later calls return the same view whatever
        // is passed.
        if(headerView == null)
            headerView = createHeaderView(context, parent);
        return headerView;
    }

    public int getCount(){
        return items.size();
    }

    /**
     * Releases every ad taken in loadItems; the items list itself is kept.
     */
    public void releaseAds(){
        for(HeaderAdItem i : items){
            i.getNativeAd().release();
        }
    }

    private void loadItems(){
        items = new ArrayList<>();
        List configs = HSConfig.getList("libAffiliateAds", "nativeAds");
        for(Object it : configs){
            if(it instanceof String){
                PoolManager pool = getPool((String) it);
                BaseNativeAd nativeAd = null;
                // Take ads from the pool until one does not conflict or the pool is empty
                while(nativeAd == null) {
                    List<BaseNativeAd> ads = pool.getAds(1);
                    if (ads != null && ads.size() != 0) {
                        nativeAd = ads.get(0);
                    } else break;

                    AdConflictChecker.ConflictResult conflictResult = AdConflictChecker.getInstance().checkConflict(nativeAd.getVendor().name(), nativeAd.getTitle(), null);

                    // Example: a pool that yields ad A, which conflicts, and then ad B, which does
                    // not, releases A and uses B; if the pool runs dry first, this placement adds
                    // no page.
                    if (conflictResult != AdConflictChecker.ConflictResult.NOT_CONFLICT){
                        nativeAd.release();
                        nativeAd = null;
                    }
                }
                if(nativeAd != null)
                    items.add(new HeaderAdItem(nativeAd));
            } else
                Logger.debug("plist config affiliateAds/nativeAds need string array");
        }
        // Logs how many ads made it into the header, which can be fewer than the configured
        // placements.
        AdAnalytics.logNativeAdCount(items.size());
    }

    private View createHeaderView(Context context, final ViewGroup parent){
        LayoutInflater mInflater = LayoutInflater.from(context);
        View headerView = mInflater.inflate(R.layout.affiliateads_header_view, parent, false);

        ImageView[] dots = new ImageView[items.size()];
        LinearLayout dotLayout = (LinearLayout)headerView.findViewById(R.id.ll_dots);
        for (int i = 0; i < items.size(); i++) {
            LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // The margin and the 25x25 dot size are in pixels.
            p2.setMargins(15,0,0,0);
            ImageView view = new ImageView(context);
            view.setLayoutParams(new LinearLayout.LayoutParams(25, 25));
            dots[i] = view;
            if (i == 0) {
                dots[i].setImageResource(R.mipmap.affiliateads_big_circle);
            } else {
                dots[i].setImageResource(R.mipmap.affiliateads_small_circle);
            }
            dotLayout.addView(dots[i],p2);
        }
        // With one page or none, the dots are hidden because there is nothing to page through.
        if(items.size() <= 1)
            dotLayout.setVisibility(View.GONE);

        ViewPager adsPager = (ViewPager)headerView.findViewById(R.id.viewpager);
        adsPager.setAdapter(new AdPagerAdapter(context, items));
        // For network type 1 every page is kept alive; otherwise ViewPager raises the limit of 0
        // to its minimum of 1.
        if(NetworkStateHelper.getNetworkType() == 1){
            adsPager.setOffscreenPageLimit(items.size());
        }else{
            adsPager.setOffscreenPageLimit(0);
        }
        adsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions stay below the page count, which equals the dot count, so this index
                // is the position itself; selecting page 2 of 3 enlarges the third dot.
                int index = position%dots.length;
                for(ImageView view : dots){
                    view.setImageResource(R.mipmap.affiliateads_small_circle);
                }
                dots[index].setImageResource(R.mipmap.affiliateads_big_circle);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return headerView;
    }

    private static class AdPagerAdapter extends PagerAdapter {

        private List<HeaderAdItem> items;
        private Context context;

        public AdPagerAdapter(Context context, List<HeaderAdItem> items){
            this.context = context;
            this.items = items;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by their view, which is the object instantiateItem returns.
            return view == object;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            View view = items.get(position).getView(context,container);
            container.addView(view);
            // Logged each time the page is created, so a page rebuilt after scrolling away counts
            // again.
            AdAnalytics.logNativeAdViewed(items.get(position).getNativeAd().getVendor().name());
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Works because HeaderAdItem returns the same cached view it added earlier.
            container.removeView(items.get(position).getView(context,container));
        }
    }
}
