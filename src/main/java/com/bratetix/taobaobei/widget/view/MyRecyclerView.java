package com.bratetix.taobaobei.widget.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * RecyclerView that answers the position queries and offset scroll of its layout manager. With a
 * LinearLayoutManager (grids included) it asks the manager; with any other manager it works from
 * the attached children. Positions are adapter positions, NO_POSITION (-1) when none.
 */
public class MyRecyclerView extends RecyclerView {

    public MyRecyclerView(Context context) {
        super(context);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getFirstVisiblePosition() {
        if (getLayoutManager() instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
        }
        return findChild(true, false);
    }

    public int getLastVisiblePosition() {
        if (getLayoutManager() instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        }
        return findChild(false, false);
    }

    public int getFirstCompleteVisiblePosition() {
        if (getLayoutManager() instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        return findChild(true, true);
    }

    public int getLastCompleteVisiblePosition() {
        if (getLayoutManager() instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) getLayoutManager()).findLastCompletelyVisibleItemPosition();
        }
        return findChild(false, true);
    }

    /**
     * Puts the item at position so that its top (left when horizontal) is offset px from the
     * start of the list.
     */
    public void scrollToPositionWithOffset(int position, int offset) {
        if (position < 0) {
            return;
        }
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, offset);
        } else {
            scrollToPosition(position);
        }
    }

    /**
     * Smallest (first) or largest adapter position among the children inside the list bounds,
     * wholly inside when complete is set.
     */
    private int findChild(boolean first, boolean complete) {
        int result = NO_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean inside = complete
                    ? child.getTop() >= 0 && child.getBottom() <= getHeight() && child.getLeft() >= 0 && child.getRight() <= getWidth()
                    : child.getBottom() > 0 && child.getTop() < getHeight() && child.getRight() > 0 && child.getLeft() < getWidth();
            int position = getChildAdapterPosition(child);
            if (!inside || position == NO_POSITION) {
                continue;
            }
            if (result == NO_POSITION || (first ? position < result : position > result)) {
                result = position;
            }
        }
        return result;
    }
}
