package com.ralrilin.booster.common.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch handling for a RecyclerView's rows: a sideways swipe past a third of the row's width
 * dismisses it, a tap is an item click. The pressed row shows the pressed background.
 */
public class SwipeTouchHelper implements View.OnTouchListener {

    public interface SwipeListener {
        boolean canSwipe(int position);

        void onSwiped(View view);
    }

    public interface ClickListener {
        void onItemClick(int position);
    }

    public static class Builder {
        private final RecyclerView recyclerView;
        private final SwipeListener swipeListener;
        private ClickListener clickListener;
        private boolean longClickEnabled;
        private int normalBackground;
        private int pressedBackground;

        public Builder(RecyclerView recyclerView, SwipeListener swipeListener) {
            this.recyclerView = recyclerView;
            this.swipeListener = swipeListener;
        }

        public Builder setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        public Builder setLongClickEnabled(boolean enabled) {
            this.longClickEnabled = enabled;
            return this;
        }

        public Builder setBackgrounds(int normalBackground, int pressedBackground) {
            this.normalBackground = normalBackground;
            this.pressedBackground = pressedBackground;
            return this;
        }

        public SwipeTouchHelper build() {
            return new SwipeTouchHelper(this);
        }
    }

    private static final long ANIMATION_DURATION = 200;

    private final RecyclerView recyclerView;
    private final SwipeListener swipeListener;
    private final ClickListener clickListener;
    private final boolean longClickEnabled;
    private final int normalBackground;
    private final int pressedBackground;
    private final int touchSlop;
    private final int longPressTimeout;

    private View downView;
    private int downPosition = RecyclerView.NO_POSITION;
    private float downX;
    private float downY;
    private long downTime;
    private boolean swiping;
    private boolean moved;

    private SwipeTouchHelper(Builder builder) {
        recyclerView = builder.recyclerView;
        swipeListener = builder.swipeListener;
        clickListener = builder.clickListener;
        longClickEnabled = builder.longClickEnabled;
        normalBackground = builder.normalBackground;
        pressedBackground = builder.pressedBackground;
        touchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
        longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downView = recyclerView.findChildViewUnder(event.getX(), event.getY());
                if (downView == null) {
                    return false;
                }
                downPosition = recyclerView.getChildAdapterPosition(downView);
                downX = event.getRawX();
                downY = event.getRawY();
                downTime = event.getEventTime();
                swiping = false;
                moved = false;
                setBackground(pressedBackground);
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (downView == null) {
                    return false;
                }
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (!moved && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    moved = true;
                    setBackground(normalBackground);
                    swiping = Math.abs(dx) > Math.abs(dy) && swipeListener.canSwipe(downPosition);
                    if (swiping) {
                        recyclerView.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (swiping) {
                    downView.setTranslationX(dx);
                    downView.setAlpha(Math.max(0f, 1f - Math.abs(dx) / downView.getWidth()));
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (downView == null) {
                    return false;
                }
                final View view = downView;
                downView = null;
                setBackground(view, normalBackground);
                if (swiping) {
                    float dx = event.getRawX() - downX;
                    if (Math.abs(dx) > view.getWidth() / 3f) {
                        view.animate().translationX(dx > 0 ? view.getWidth() : -view.getWidth()).alpha(0f)
                                .setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeListener.onSwiped(view);
                                        view.setTranslationX(0f);
                                        view.setAlpha(1f);
                                    }
                                });
                    } else {
                        view.animate().translationX(0f).alpha(1f).setDuration(ANIMATION_DURATION);
                    }
                    return true;
                }
                if (!moved && downPosition != RecyclerView.NO_POSITION) {
                    if (longClickEnabled && event.getEventTime() - downTime >= longPressTimeout) {
                        view.performLongClick();
                    } else if (clickListener != null) {
                        clickListener.onItemClick(downPosition);
                    }
                }
                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (downView != null) {
                    downView.animate().translationX(0f).alpha(1f).setDuration(ANIMATION_DURATION);
                    setBackground(normalBackground);
                    downView = null;
                }
                return false;
            }
            default:
                return false;
        }
    }

    private void setBackground(int resId) {
        setBackground(downView, resId);
    }

    private void setBackground(View view, int resId) {
        if (view != null && resId != 0) {
            view.setBackgroundResource(resId);
        }
    }
}
