/*
 * Draws a divider under each visible RecyclerView row except the bottom-most one on screen, inset
 * 20dp from each side, and adds 80dp of space below the adapter's final item. getItemOffsets
 * changes only the final item's offset, while onDraw works from the on-screen child views on every
 * draw pass.
 */
package com.ralrilin.booster.boost.appmanager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralrilin.booster.utils.DisplayUtils;

public class DividerDecoration extends RecyclerView.ItemDecoration {
	private static final int lastItemBottomMargin = DisplayUtils.dpToPx(80);
	private static final int dividerInset = DisplayUtils.dpToPx(20);

	private Drawable divider;

	public DividerDecoration(Context context, int resId) {
		this.divider = ContextCompat.getDrawable(context, resId);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int childAdapterPosition = parent.getChildAdapterPosition(view);

		// Only the final adapter position gets bottom space; with 5 items, position 4 gets 80dp
		// and positions 0 to 3 keep zero offsets.
		if (childAdapterPosition == parent.getAdapter().getItemCount() - 1) {
			outRect.bottom = lastItemBottomMargin;
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		int left = parent.getPaddingLeft();
		int right = parent.getWidth() - parent.getPaddingRight();

		int childCount = parent.getChildCount();

		// The bound stops at childCount - 1, so the last attached child draws no divider.
		for (int i = 0; i < childCount - 1; i++) {
			View child = parent.getChildAt(i);

			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

			// The divider starts just past the child's bottom margin and is as tall as the
			// drawable's intrinsic height.
			int top = child.getBottom() + params.bottomMargin;
			int bottom = top + divider.getIntrinsicHeight();

			divider.setBounds(left + dividerInset, top, right - dividerInset, bottom);
			divider.draw(c);
		}
	}
}
