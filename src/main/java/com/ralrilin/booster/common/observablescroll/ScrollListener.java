package com.ralrilin.booster.common.observablescroll;

/**
 * Callbacks of a scrolling view: the scroll offset, the finger going down, and up or cancelled.
 */
public interface ScrollListener {

    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
