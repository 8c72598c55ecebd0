package com.ralrilin.booster.common.expandablelist;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.ralrilin.booster.common.observablescroll.ScrollListener;
import com.ralrilin.booster.common.observablescroll.ScrollTracker;

/**
 * An ExpandableListView that reports its scroll offset to a ScrollListener. The offset is summed
 * from the heights of the rows seen above the first visible one.
 */
public class GroupExpandableListView extends ExpandableListView {

    private final ScrollTracker tracker = new ScrollTracker();
    private final SparseIntArray childHeights = new SparseIntArray();

    public GroupExpandableListView(Context context) {
        super(context);
        init();
    }

    public GroupExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GroupExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onScrollChanged();
            }
        });
    }

    public void setScrollViewCallbacks(ScrollListener listener) {
        tracker.setCallbacks(listener);
    }

    private void onScrollChanged() {
        if (getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            childHeights.put(first + i, getChildAt(i).getHeight());
        }
        View firstChild = getChildAt(0);
        int scrollY = -firstChild.getTop();
        for (int i = 0; i < first; i++) {
            scrollY += childHeights.get(i, firstChild.getHeight());
        }
        tracker.onScrollChanged(scrollY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        tracker.onInterceptTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        tracker.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
