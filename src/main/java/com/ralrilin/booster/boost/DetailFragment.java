/*
 * Base screen for a detail view that shows a header area above an expandable grouped list, with a
 * boost button below. onCreateView inflates the layout, hides the list and disables and hides the
 * button, then adds a footer, a spacer header and an empty view to the list. It then passes a
 * runnable to addLayoutListener for the header that runs the subclass setup, binds the adapter and
 * sets the initial header offset. After that, list scroll positions are passed to
 * onHeaderOffsetChanged. Subclasses call revealContent to show the list and fade in the button.
 */
package com.ralrilin.booster.boost;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrilin.booster.MBApplication;
import com.ralrilin.booster.R;
import com.ralrilin.booster.alarm.ThemeColors;
import com.ralrilin.booster.boost.common.appinfo.BoostItemData;
import com.ralrilin.booster.common.BaseFragment;
import com.ralrilin.booster.common.expandablelist.GroupExpandableListView;
import com.ralrilin.booster.common.expandablelist.adapter.ExpandableAdapter;
import com.ralrilin.booster.common.expandablelist.data.BaseGroupData;
import com.ralrilin.booster.common.observablescroll.ScrollListener;
import com.ralrilin.booster.common.observablescroll.ScrollState;
import com.ralrilin.booster.utils.ClickUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class DetailFragment extends BaseFragment implements ScrollListener
{
    private int layoutResId;
    private int titleResId;

    protected FrameLayout contentView;
    protected View headerView;
    protected FrameLayout.LayoutParams headerLayoutParams;
    protected View listView, progressView;
    protected View boostButton;
    private TextView emptyView;
    private ProgressBar progressBar;
    protected GroupExpandableListView expandableListView;
    protected ExpandableAdapter adapter;

    protected ArrayList<BaseGroupData> groupDataList = new ArrayList<>();

    private AlphaAnimation fadeAnimation;

    /**
     * themeMode is an inherited field; it picks the background color applied in onCreateView.
     */
    public DetailFragment(int layoutResId, int titleResId, ThemeColors.ModuleType themeMode) {
        this.layoutResId = layoutResId;
        this.titleResId = titleResId;
        this.themeMode = themeMode;
    }

    @Override
    public void initViews() {
    }

    protected abstract void setupViews();

    protected abstract void onHeaderOffsetChanged(int verticalOffset, int maxOffset, int min);

    protected abstract void setupHeader(View headerView);

    /**
     * updateBoostButtonState reads this list: null or empty disables the boost button, and any
     * other size enables it.
     */
    protected abstract List<BoostItemData> getGroupData();

    protected abstract void onBoostClick(View view);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateLayout(layoutResId, inflater, container, savedInstanceState);

        setTitleRes(titleResId);
        contentView = (FrameLayout) rootView.findViewById(R.id.detail_content_view);
        headerView = rootView.findViewById(R.id.detail_header_view);
        headerLayoutParams = (FrameLayout.LayoutParams) headerView.getLayoutParams();
        listView = rootView.findViewById(R.id.detail_list);
        // The list stays invisible and the button hidden and disabled until revealContent runs.
        listView.setVisibility(View.INVISIBLE);
        boostButton = rootView.findViewById(R.id.btn_boost);
        boostButton.setEnabled(false);
        boostButton.setVisibility(View.INVISIBLE);
        expandableListView = (GroupExpandableListView) rootView.findViewById(R.id.expandableListView);
        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        progressView = rootView.findViewById(R.id.layout_progress);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // MULTIPLY blends this fixed opaque color with the drawable's own colors rather than
        // replacing them.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFF2980EC, PorterDuff.Mode.MULTIPLY);
        setProgressVisible(false);

        // The spacer header and empty view must be attached before the subclass configures the
        // header and binds data.
        setupExpandableList();
        setupHeader(headerView);

        boostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that isFastDoubleClick flags are dropped, so the boost action is not
                // started twice by quick repeated taps.
                if(!ClickUtils.isFastDoubleClick())
                    onBoostClick(boostButton);
            }
        });

        setBackColor(ThemeColors.getBackgroundColor(themeMode));
        // Inside the runnable, the adapter is bound before the button state is checked. Scroll
        // callbacks are registered only after that, so onScrollChanged never reaches
        // onHeaderOffsetChanged before setupViews.
        addLayoutListener(headerView, new Runnable() {
            @Override
            public void run() {
                setupViews();
                bindAdapter();
                updateBoostButtonState();

                expandableListView.setScrollViewCallbacks(DetailFragment.this);

                // Offset 0 gives the subclass the header state for an unscrolled list before any
                // scroll event arrives.
                onHeaderOffsetChanged(0, getHeaderHeightMax(), getHeaderHeightMin());
            }
        });

        return rootView;
    }

    protected void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected int getHeaderHeightMax() {
        // getDimensionPixelOffset truncates the scaled value to whole pixels; reading it through
        // the application instance does not depend on this fragment's context.
        return MBApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.observable_list_header_height_max);
    }

    protected int getHeaderHeightMin() {
        return MBApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.observable_list_header_height_min);
    }


    protected abstract void bindAdapter();

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        onHeaderOffsetChanged(scrollY, getHeaderHeightMax(), getHeaderHeightMin());
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    /**
     * When getContext() is null, this does nothing, and the list gets no footer, spacer or empty
     * view.
     */
    private void setupExpandableList() {
        if (getContext() != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View footView = inflater.inflate(R.layout.expandable_footview, null);
            expandableListView.addFooterView(footView);

            // Spacer header that reserves room for the collapsible header area
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getHeaderHeightMax() - getHeaderHeightMin());
            View header = new View(getContext());
            header.setLayoutParams(layoutParams);
            // false makes the spacer row unselectable, so taps on the blank space do nothing.
            expandableListView.addHeaderView(header, expandableListView, false);
            expandableListView.setEmptyView(emptyView);
        }


    }

    /**
     * For example, three returned items give count 3 and enable the button; null is counted as 0.
     */
    public void updateBoostButtonState() {
        List<BoostItemData> checkedItems = getGroupData();
        int count = checkedItems == null ? 0 : checkedItems.size();
        if (count == 0) {
            setBoostButtonEnabled(false);
        } else {
            setBoostButtonEnabled(true);
        }
    }

    protected void setBoostButtonEnabled(boolean enabled) {
        boostButton.setEnabled(enabled);
    }

    /**
     * contentView, headerView and listView must already be set, so this only works after
     * onCreateView has found them.
     */
    public void setBackColor(int color) {
        setTitleBackgroundColor(color);
        contentView.setBackgroundColor(color);
        headerView.setBackgroundColor(color);
        listView.setBackgroundColor(color);
        if(expandableListView != null) {
            expandableListView.setBackgroundColor(color);
        }
        // During onCreateView the adapter is usually still null, because bindAdapter runs later
        // inside the runnable.
        if(adapter != null) {
            adapter.setBackgroundColor(color);
        }
    }

    protected void revealContent() {
        // The animation is kept in a field so onDestroy can cancel it if the fragment is destroyed
        // during the 500 ms fade.
        fadeAnimation = new AlphaAnimation(0f, 1f);
        fadeAnimation.setDuration(500);
        boostButton.startAnimation(fadeAnimation);
        boostButton.setVisibility(View.VISIBLE);
        // Only the button fades in; the list appears at once.
        listView.setVisibility(View.VISIBLE);
        updateBoostButtonState();
    }

    /**
     * Always navigates to MainFragment and reports the back press as handled.
     */
    @Override
    public boolean isBackEnabled() {
        goBack();
        return true;
    }

    @Override
    public void goBack() {
        navigateTo(MainFragment.class);
    }

    @Override
    public void onDestroy() {
        if (fadeAnimation != null)
            fadeAnimation.cancel();
        super.onDestroy();
    }


}
