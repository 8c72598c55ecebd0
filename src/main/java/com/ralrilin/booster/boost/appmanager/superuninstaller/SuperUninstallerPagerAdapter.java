/*
 * Serves a fixed array of prebuilt page views to a ViewPager and uses each view itself as its page
 * object, so isViewFromObject is an identity check. Pages are added to and removed from the
 * container by position and never recreated. Titles come from a parallel array that must be at
 * least as long as the view array.
 */
package com.ralrilin.booster.boost.appmanager.superuninstaller;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class SuperUninstallerPagerAdapter extends PagerAdapter {

    private View[] pageViews;
    private String[] pageTitles;

    public SuperUninstallerPagerAdapter(View[] pageViews, String[] pageTitles) {
        this.pageViews = pageViews;
        this.pageTitles = pageTitles;
    }

    @Override
    public int getCount() {
        return pageViews.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pageViews[position]);
        return pageViews[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pageViews[position]);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles[position];
    }
}
