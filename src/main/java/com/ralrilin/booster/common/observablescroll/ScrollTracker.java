package com.ralrilin.booster.common.observablescroll;

import android.view.MotionEvent;

/**
 * Passes a scrolling view's offset and touches to its ScrollListener, with whether the scroll is the
 * first of a drag, whether the finger is down, and the last direction.
 */
public class ScrollTracker {

    private ScrollListener callbacks;
    private int prevScrollY;
    private boolean firstScroll;
    private boolean dragging;
    private ScrollState scrollState = ScrollState.STOP;

    public void setCallbacks(ScrollListener listener) {
        callbacks = listener;
    }

    public void onScrollChanged(int scrollY) {
        if (callbacks == null) {
            return;
        }
        callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        firstScroll = false;
        if (prevScrollY < scrollY) {
            scrollState = ScrollState.UP;
        } else if (scrollY < prevScrollY) {
            scrollState = ScrollState.DOWN;
        }
        prevScrollY = scrollY;
    }

    /** From the view's onInterceptTouchEvent: the finger goes down. */
    public void onInterceptTouchEvent(MotionEvent ev) {
        if (callbacks != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            firstScroll = dragging = true;
            callbacks.onDownMotionEvent();
        }
    }

    /** From the view's onTouchEvent: the finger goes up or the gesture is cancelled. */
    public void onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (callbacks != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            dragging = false;
            callbacks.onUpOrCancelMotionEvent(scrollState);
        }
    }
}
