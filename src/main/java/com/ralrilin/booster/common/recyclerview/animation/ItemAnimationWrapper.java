package com.ralrilin.booster.common.recyclerview.animation;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ralrilin.booster.common.recyclerview.header.HeaderViewProvider;

/**
 * Item decoration that keeps the header of the topmost group pinned over the list while it
 * scrolls; the next group's header pushes it up. The adapter must be a HeaderViewProvider whose
 * item id of a position is the position of that group's header.
 */
public class ItemAnimationWrapper extends RecyclerView.ItemDecoration {

    private final RecyclerView.Adapter adapter;
    private final HeaderViewProvider provider;
    private final boolean sticky;
    private RecyclerView.ViewHolder headerHolder;

    public ItemAnimationWrapper(RecyclerView.Adapter adapter, boolean sticky) {
        this.adapter = adapter;
        this.provider = (HeaderViewProvider) adapter;
        this.sticky = sticky;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (!sticky || parent.getChildCount() == 0) {
            return;
        }
        View first = parent.getChildAt(0);
        int position = parent.getChildAdapterPosition(first);
        if (position == RecyclerView.NO_POSITION || position >= adapter.getItemCount()) {
            return;
        }
        int headerPosition = (int) adapter.getItemId(position);
        View header = getHeader(parent, headerPosition);

        int offset = 0;
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int childPosition = parent.getChildAdapterPosition(child);
            if (childPosition == RecyclerView.NO_POSITION || childPosition >= adapter.getItemCount()) {
                continue;
            }
            if (adapter.getItemId(childPosition) != headerPosition) {
                offset = Math.min(0, child.getTop() - header.getHeight());
                break;
            }
        }
        c.save();
        c.translate(parent.getPaddingLeft(), parent.getPaddingTop() + offset);
        header.draw(c);
        c.restore();
    }

    private View getHeader(RecyclerView parent, int headerPosition) {
        if (headerHolder == null) {
            headerHolder = provider.createGroupViewHolder(parent);
        }
        provider.bindGroupViewHolder(headerHolder, headerPosition);
        View header = headerHolder.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        int heightSpec = lp != null && lp.height > 0
                ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }
}
