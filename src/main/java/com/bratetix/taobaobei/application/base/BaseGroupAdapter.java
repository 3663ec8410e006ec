/*
 * Rows are bound as usual, and headers take no adapter positions. The item decoration reserves
 * room above a group's first row in getItemOffsets and paints the header into that room in onDraw.
 * Header holders are built lazily for each header id and bound with the position of the row that
 * first needed them. They are cached until any data-change notification clears the cache.
 * Attaching the adapter to a RecyclerView adds the decoration, and detaching removes it.
 */
package com.bratetix.taobaobei.application.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A RecyclerView adapter over a list the caller owns, with group headers. Every adapter
 * position is an item; an item starts a group when showHeader(position) and its header id
 * (from getHeaderString) differs from the item before it. The group header (createGroupItemView,
 * createGroupHolder, onBindHeaderViewHolder) is drawn above that item by an item decoration the
 * adapter adds to its RecyclerView.
 */
public abstract class BaseGroupAdapter<HVH extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder, T>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    private final ArrayList<T> mDatas;
    /** Built and bound headers by header id, dropped whenever the data changes. */
    private final HashMap<Long, HVH> mHeaders = new HashMap<>();

    private final RecyclerView.ItemDecoration mDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // For a view being removed this can be NO_POSITION (-1), which hasHeader rejects, so
            // no space is reserved.
            int position = parent.getChildAdapterPosition(view);
            if (hasHeader(position)) {
                // The gap equals the header's measured height, measured in header() to the list's
                // inner width, so the row is pushed down by exactly what onDraw paints.
                outRect.top = header(parent, position).itemView.getMeasuredHeight();
            }
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Only attached children are walked, so a header is drawn only while its group's first
            // row is on screen; it scrolls away with that row.
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (hasHeader(position)) {
                    View header = header(parent, position).itemView;
                    c.save();
                    // This puts the header in the gap from getItemOffsets; e.g. a child top of 300
                    // with a 48-pixel header draws it from y=252, indented by the left padding.
                    c.translate(parent.getPaddingLeft(), child.getTop() - header.getMeasuredHeight());
                    header.draw(c);
                    c.restore();
                }
            }
        }
    };

    public BaseGroupAdapter(Context context, ArrayList<T> datas) {
        mContext = context;
        mDatas = datas;
        // Every kind of notification clears the cache, so headers are rebuilt and rebound with
        // current data even when their id is unchanged.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mHeaders.clear();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                mHeaders.clear();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mHeaders.clear();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mHeaders.clear();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                mHeaders.clear();
            }
        });
    }

    public Context getContext() {
        return mContext;
    }

    public T getItem(int position) {
        if (mDatas == null || position < 0 || position >= mDatas.size()) {
            return null;
        }
        return mDatas.get(position);
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(parent, createItemView(parent, viewType), viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // All holders come from createViewHolder, which returns VH, so this cast holds.
        afterBindViewHolder((VH) holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(mDecoration);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeItemDecoration(mDecoration);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Items of one group share a header id; by default the hash of the header text.
     */
    public long getHeaderId(int position) {
        String s = getHeaderString(position);
        // Null text gives id -1, so neighbouring items with null text form one group. Different
        // texts with equal String hashes also merge into one group.
        return s == null ? -1 : s.hashCode();
    }

    /**
     * Whether this item may carry its group's header.
     */
    public boolean showHeader(int position) {
        return true;
    }

    private boolean hasHeader(int position) {
        if (position < 0 || position >= getItemCount() || !showHeader(position)) {
            return false;
        }
        // With texts "A","A","B", positions 0 and 2 get headers and 1 does not. If showHeader(2)
        // were false, item 3 with "B" would compare equal to item 2 and get none either.
        return position == 0 || getHeaderId(position) != getHeaderId(position - 1);
    }

    private HVH header(RecyclerView parent, int position) {
        long id = getHeaderId(position);
        // Items sharing an id share one holder, bound only with the first position that reached
        // it.
        HVH holder = mHeaders.get(id);
        if (holder == null) {
            holder = createGroupHolder(parent, createGroupItemView(parent, 0), 0);
            onBindHeaderViewHolder(holder, position);
            mHeaders.put(id, holder);
        }
        View view = holder.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        // Measuring only when the inner width changes or a layout is requested keeps every frame
        // from re-measuring cached headers.
        if (view.getMeasuredWidth() != width || view.isLayoutRequested()) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            // A positive fixed height in the layout params is used exactly; otherwise the height
            // is unspecified and the header takes its content height.
            int heightSpec = lp != null && lp.height > 0
                    ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // Before layout the list's width minus padding can be negative, and Math.max keeps the
            // spec at 0.
            view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY), heightSpec);
            // Laid out at the origin because onDraw moves the canvas to where the header belongs.
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        return holder;
    }

    public abstract View createItemView(ViewGroup parent, int viewType);

    public abstract View createGroupItemView(ViewGroup parent, int viewType);

    protected abstract HVH createGroupHolder(ViewGroup parent, View itemView, int viewType);

    protected abstract VH createViewHolder(ViewGroup parent, View itemView, int viewType);

    protected abstract void afterBindViewHolder(VH holder, int position);

    public abstract void onBindHeaderViewHolder(HVH holder, int position);

    public abstract String getHeaderString(int position);
}
