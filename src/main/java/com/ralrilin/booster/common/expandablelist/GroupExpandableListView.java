package com.ralrilin.booster.common.expandablelist;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.ralrilin.booster.common.observablescroll.ScrollListener;
import com.ralrilin.booster.common.observablescroll.ScrollState;

/**
 * An ExpandableListView that reports its scroll offset to a ScrollListener. The offset is summed
 * from the heights of the rows seen above the first visible one.
 */
public class GroupExpandableListView extends ExpandableListView {

    private ScrollListener callbacks;
    private final SparseIntArray childHeights = new SparseIntArray();
    private int prevScrollY;
    private boolean firstScroll;
    private boolean dragging;
    private ScrollState scrollState = ScrollState.STOP;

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
        callbacks = listener;
    }

    private void onScrollChanged() {
        if (callbacks == null || getChildCount() == 0) {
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
        callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        if (firstScroll) {
            firstScroll = false;
        }
        if (prevScrollY < scrollY) {
            scrollState = ScrollState.UP;
        } else if (scrollY < prevScrollY) {
            scrollState = ScrollState.DOWN;
        }
        prevScrollY = scrollY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (callbacks != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            firstScroll = dragging = true;
            callbacks.onDownMotionEvent();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                callbacks.onUpOrCancelMotionEvent(scrollState);
            }
        }
        return super.onTouchEvent(ev);
    }
}
