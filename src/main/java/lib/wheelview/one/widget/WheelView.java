/*
 * Shows a list exactly wheelSize rows tall and wraps the caller's adapter in a padding adapter, so
 * data index i sits at list position i + wheelSize/2. When scrolling stops, the list snaps to a
 * whole row, and the first visible position, which then equals the centre row's data index,
 * becomes the selection.
 */
package lib.wheelview.one.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

import lib.wheelview.one.adapter.ArrayWheelAdapter;

/**
 * 滚轮选择器：显示 wheelSize 行（奇数），中间一行为选中项。
 * 上下各补 wheelSize/2 个空行，首尾两项也能滚到中间；停止滚动时对齐到整行，
 * 选中项改变时回调 OnWheelItemSelectedListener（位置为数据中的位置）。
 */
public class WheelView<T> extends ListView {

    /**
     * Odd once set through setWheelSize, and half of it, rounded down, is the count of blank rows
     * at each end.
     */
    private int mWheelSize = 3;
    private ArrayWheelAdapter<T> mAdapter;
    private int mSelection = 0;
    private WheelViewStyle mStyle = new WheelViewStyle();
    private OnWheelItemSelectedListener<T> mListener;
    private final PaddedAdapter mPadded = new PaddedAdapter();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without a divider, rows stack at exactly the row height that onMeasure and the snapping
        // math assume.
        setDivider(null);
        setDividerHeight(0);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setSelector(android.R.color.transparent);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    alignToRow();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                refreshColors();
            }
        });
    }

    public void setWheelSize(int size) {
        // Even sizes grow by one, so 4 becomes 5 and there is a single centre row.
        mWheelSize = size % 2 == 0 ? size + 1 : size;
        mPadded.notifyDataSetChanged();
        requestLayout();
    }

    public void setWheelAdapter(ArrayWheelAdapter<T> adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mPadded.mObserver);
        }
        mAdapter = adapter;
        adapter.registerDataSetObserver(mPadded.mObserver);
        setAdapter(mPadded);
    }

    public void setWheelData(List<T> data) {
        if (mAdapter == null) {
            return;
        }
        mAdapter.setList(data);
        int count = mAdapter.getCount();
        // Clamps a now out-of-range selection to the last item, or to 0 when empty, so selection 7
        // with 5 items becomes 4.
        if (mSelection >= count) {
            mSelection = Math.max(0, count - 1);
        }
        // Putting list position mSelection at the top centres data item mSelection, and calling
        // super skips changeSelection, so no callback fires here.
        super.setSelection(mSelection);
        refreshColors();
    }

    /**
     * 把数据中第 selection 项滚到中间；选中项变化时回调监听。
     */
    @Override
    public void setSelection(int selection) {
        super.setSelection(selection);
        changeSelection(selection);
        refreshColors();
    }

    public T getSelectionItem() {
        if (mAdapter == null || mSelection < 0 || mSelection >= mAdapter.getCount()) {
            return null;
        }
        return mAdapter.getItem(mSelection);
    }

    public void setStyle(WheelViewStyle style) {
        mStyle = style;
        setBackgroundColor(style.backgroundColor);
        refreshColors();
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = WheelItem.itemHeight(getContext()) * mWheelSize;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * 停止时若第一行只露出一部分，滚动到最近的整行；对齐后第一可见行就是选中项。
     */
    private void alignToRow() {
        View first = getChildAt(0);
        if (first == null) {
            return;
        }
        int top = first.getTop();
        int height = first.getHeight();
        if (top != 0 && height > 0) {
            // top is negative when the first row is partly hidden. If more than half of it is
            // hidden the list scrolls on to the next row, else back, so with height 90, top -60
            // scrolls by 30 and top -20 by -20.
            smoothScrollBy(-top > height / 2 ? height + top : top, 100);
            return;
        }
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        if (count > 0) {
            // The selection changes only once the first row is flush, because its list position
            // then equals the centre row's data index, clamped to the data range.
            changeSelection(Math.max(0, Math.min(count - 1, getFirstVisiblePosition())));
        }
        refreshColors();
    }

    private void changeSelection(int selection) {
        // Returning on an unchanged index means the listener hears only real changes, and it stays
        // silent when the item is null.
        if (selection == mSelection) {
            return;
        }
        mSelection = selection;
        T item = getSelectionItem();
        if (mListener != null && item != null) {
            mListener.onItemSelected(selection, item);
        }
    }

    /** 中间一行用选中颜色，其余用普通颜色 */
    private void refreshColors() {
        int half = mWheelSize / 2;
        int first = getFirstVisiblePosition();
        View top = getChildAt(0);
        // A top row more than half hidden counts as gone, matching alignToRow's snap. For example,
        // with size 5, first visible 3 and a 90 px top row at -50, the centre is position 4 + 2 =
        // 6, which is child 3.
        if (top != null && top.getHeight() > 0 && -top.getTop() > top.getHeight() / 2) {
            first++;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof WheelItem) {
                boolean center = getFirstVisiblePosition() + i == first + half;
                ((WheelItem) child).setTextColor(center ? mStyle.selectedTextColor : WheelItem.TEXT_COLOR);
            }
        }
    }

    /**
     * 在数据前后各加 wheelSize/2 个空行。
     */
    private class PaddedAdapter extends BaseAdapter {

        final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        @Override
        public int getCount() {
            // Adds wheelSize/2 blanks at each end, so size 5 with 10 items gives 10 + 4 = 14 rows.
            return mAdapter == null ? 0 : mAdapter.getCount() + mWheelSize / 2 * 2;
        }

        @Override
        public Object getItem(int position) {
            int index = position - mWheelSize / 2;
            return index >= 0 && index < mAdapter.getCount() ? mAdapter.getItem(index) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so the list performs no item clicks on them.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int index = position - mWheelSize / 2;
            if (index < 0 || index >= mAdapter.getCount()) {
                // A recycled WheelItem may have shown a data item, so its text is cleared here.
                WheelItem blank = convertView instanceof WheelItem ? (WheelItem) convertView : new WheelItem(getContext());
                blank.setText("");
                return blank;
            }
            return mAdapter.bindView(index, convertView, parent);
        }
    }

    public static class WheelViewStyle {
        /** 背景色 */
        public int backgroundColor = Color.TRANSPARENT;
        /** 选中项的文字颜色 */
        public int selectedTextColor = Color.BLACK;
    }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T t);
    }
}
