/*
 * Shows cached news articles on a card. The first article becomes the hint and click target of a
 * search field, and the rest fill a ListView through an inner adapter that reads the shared news
 * field. updateScreenTop reloads from NewsLoader's cache when the view is created and on each
 * refresh tap. Tapping an article opens WebBrowserFragment with the article's source URL and logs
 * a click event keyed by the article's category. The refresh icon spins once when released.
 */
package com.ralrilin.booster.boost.ad;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tormerio.app.analytics.Analytics;
import com.tormerio.news.NewsArticle;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.NewsLoader;
import com.ralrilin.booster.utils.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsCard extends BaseAdFragment {
    private ListView listView;
    /**
     * This field is shared by updateScreenTop and NewsAdapter, and the adapter reads it on every
     * getCount and getView. updateScreenTop removes the first element in place from the list the
     * loader returned.
     */
    private List<NewsArticle> news;
    private NewsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ad_news_card, container, false);
        listView = (ListView) rootView.findViewById(R.id.lv_news);
        adapter = new NewsAdapter();

        // The list is filled before the listeners are set up, so the card opens with articles
        // already bound.
        updateScreenTop();

        rootView.findViewById(R.id.iv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateScreenTop();
                Analytics.logEvent("News_Refresh_Clicked");
            }
        });

        // The listener returns false, so the tap still reaches the click listener above. The 200
        // ms rotation also plays on ACTION_CANCEL, for example when the press is dragged off the
        // icon.
        rootView.findViewById(R.id.iv_refresh).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                                0.5f);
                        rotateAnimation.setDuration(200);
                        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        v.startAnimation(rotateAnimation);
                        break;
                }
                return false;
            }
        });
        // Runs after updateScreenTop has attached the adapter with the first batch. A refresh tap
        // does not call it again.
        ViewUtils.setListViewHeight(listView);
        return rootView;
    }

    private void updateScreenTop() {
        // The milliseconds spent reading the cache and attaching the adapter are logged at error
        // level under the tag "start".
        long beforeStamp = System.currentTimeMillis();

        news = NewsLoader.getInstance().getCachedNews();
        // Setting the adapter again makes the ListView re-query getCount against the newly
        // assigned list.
        listView.setAdapter(adapter);

        Log.e("start", String.valueOf(System.currentTimeMillis() - beforeStamp));
        EditText searchView = (EditText) rootView.findViewById(R.id.sv);

        // The first article is shown as the search hint, the list shows the rest
        if (news.size() > 0) {
            final NewsArticle article = news.get(0);
            String title = article.getTitle();
            // A title longer than 40 characters is cut to its first 40 plus "...". For example, a
            // 55-character title is shown as 43 characters.
            if (title.length() > 40)
                title = title.substring(0, 40) + "...";
            searchView.setHint(title);
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = article.getSourceUrl();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    navigateToWithBundle(WebBrowserFragment.class, bundle);
                    Map<String, String> arg = new HashMap<>();
                    // The hint article is logged with the value "1". The first list row also logs
                    // "1" because it uses position + 1.
                    arg.put(article.getCategory(), "1");
                    Analytics.logEvent("News_Clicked", arg);
                    Analytics.logEvent("News_Total_Clicked");
                }
            });
            // Removing the article here is what keeps it out of the list. notifyDataSetChanged
            // then redraws the list with the shorter data.
            news.remove(0);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void loadData() {
    }

    @Override
    public boolean isBackEnabled() {
        return false;
    }

    /**
     * getItem always returns null and getItemId returns the position. Row binding reads the outer
     * news list directly.
     */
    private class NewsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return news.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A recycled row is reused, and the title, image and listener are all rebound, so it
            // never keeps the previous article.
            if (view == null) {
                view = View.inflate(getContext(), R.layout.ad_news_item, null);
            }
            TextView titleView = (TextView) view.findViewById(R.id.tv_news_title);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_news_pic);
            final NewsArticle article = news.get(position);
            titleView.setText(article.getTitle());
            // An article with no images loads a null model. That still replaces any earlier Glide
            // request on a recycled image view, so the old picture is not kept.
            if (article.getImages().size() > 0)
            Glide.with(getContext()).load(article.getImages().get(0).url).into(imageView);
            else
            Glide.with(getContext()).load((String) null).into(imageView);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = article.getSourceUrl();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    navigateToWithBundle(WebBrowserFragment.class, bundle);
                    Map<String, String> arg = new HashMap<>();
                    // The value is the 1-based row index, so position 0 is logged as "1".
                    arg.put(article.getCategory(), String.valueOf(position + 1));
                    Analytics.logEvent("News_Clicked", arg);
                    Analytics.logEvent("News_Total_Clicked");
                }
            });
            return view;
        }
    }

}
