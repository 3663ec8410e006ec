/*
 * Tracks how far a RecyclerView has scrolled since a known page start by adding up scroll deltas,
 * and turns flings and stops into smooth scrolls that land on page boundaries. The fling listener
 * picks the neighbouring page. The scroll listener snaps to the nearest page once the list is
 * idle, and reports the page when no snap is needed. Both listeners share mOffset, mStartPage and
 * mPageIndex. Only scrolls after setUpRecycleView registers the listeners are counted.
 */
package lib.recyclerview.helper;

import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView 整页翻动：一页为列表自身的宽（横向）或高（纵向）。
 * 松手后滚到最近的整页，快速滑动时翻到上一页/下一页；停在新页时回调页码。
 * 页码 = 起始页 + 相对起始位置滚过的距离 / 页宽（四舍五入）。
 * 列表被直接定位（scrollToPosition）后，调用方用 setStartPageIndex 告知新的起始页。
 */
public class PagingScrollHelper {

    private RecyclerView mRecyclerView;
    private onPageChangeListener mListener;
    /** 自起始页以来滚过的距离（像素） */
    private int mOffset = 0;
    private int mStartPage = 0;
    /**
     * Last page reported to the listener. A stop on the same page does not report it again.
     */
    private int mPageIndex = 0;

    public void setUpRecycleView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        recyclerView.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                int v = isHorizontal() ? velocityX : velocityY;
                // Example: width 1000, start page 2 and offset 1300 give floor 1. A positive
                // velocity targets page 4, a scroll of 700; a negative one targets page 3, a
                // scroll back of 300. A negative offset floors downward, so -300 counts as page
                // -1.
                int target = mStartPage + currentPageFloor() + (v > 0 ? 1 : 0);
                // 没有可翻的页时交还给列表，列表停下后再按最近整页对齐
                return scrollToPage(target);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Both scroll directions add with their sign, so the offset goes negative when the
                // list is scrolled back past the start page.
                mOffset += isHorizontal() ? dx : dy;
            }

            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                int size = pageSize();
                if (size <= 0) {
                    return;
                }
                // Rounding picks the closer boundary: offset 1300 on 1000-pixel pages gives 1, and
                // the snap scrolls back 300. That smooth scroll ends in another idle state with
                // distance zero, which then reports the page.
                int nearest = Math.round(mOffset / (float) size);
                if (!scrollToPage(mStartPage + nearest)) {
                    // 已停在整页上（或无法再滚动）：报告当前页
                    int page = mStartPage + nearest;
                    if (page != mPageIndex) {
                        mPageIndex = page;
                        if (mListener != null) {
                            mListener.onPageChange(page);
                        }
                    }
                }
            }
        });
    }

    public void setOnPageChangeListener(onPageChangeListener listener) {
        mListener = listener;
    }

    /**
     * 列表被直接定位到某页的开头时调用：之后的滚动距离从这一页算起。
     */
    public void setStartPageIndex(int index) {
        mStartPage = index;
        mOffset = 0;
    }

    /**
     * 设置当前页码（不回调）。
     */
    public void setPageIndex(int index) {
        mPageIndex = index;
    }

    /**
     * 平滑滚到 page 页；距离为 0 或列表在该方向已到头时不滚，返回 false。
     */
    private boolean scrollToPage(int page) {
        if (page < 0) {
            // Targets before the first page are clamped to page 0.
            page = 0;
        }
        int dist = (page - mStartPage) * pageSize() - mOffset;
        if (dist == 0) {
            return false;
        }
        int direction = dist > 0 ? 1 : -1;
        boolean can = isHorizontal() ? mRecyclerView.canScrollHorizontally(direction)
                : mRecyclerView.canScrollVertically(direction);
        // Declining to scroll past the end means a fling at the last page is not swallowed:
        // returning false lets the list handle it.
        if (!can) {
            return false;
        }
        if (isHorizontal()) {
            mRecyclerView.smoothScrollBy(dist, 0);
        } else {
            mRecyclerView.smoothScrollBy(0, dist);
        }
        return true;
    }

    private int currentPageFloor() {
        int size = pageSize();
        return size <= 0 ? 0 : (int) Math.floor(mOffset / (float) size);
    }

    private int pageSize() {
        return isHorizontal() ? mRecyclerView.getWidth() : mRecyclerView.getHeight();
    }

    private boolean isHorizontal() {
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        // Without a layout manager, the list is treated as horizontal.
        return lm == null || lm.canScrollHorizontally();
    }

    public interface onPageChangeListener {
        void onPageChange(int index);
    }
}
