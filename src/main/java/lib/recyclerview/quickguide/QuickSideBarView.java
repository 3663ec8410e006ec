/*
 * Splits the view's padded height into equal rows, one for each label in the map given to
 * setLetters. Each label is drawn centered in its row, and the touched one is highlighted. Touch
 * events map the finger's y position to a row. Each change of row scrolls the first RecyclerView
 * among this view's siblings to the position mapped to that label. The highlight lasts only while
 * the finger is down.
 */
package lib.recyclerview.quickguide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 字母索引条：竖排画出各个分组标签，手指按到/滑过某个标签时，
 * 把同一父布局里的第一个 RecyclerView 滚到该分组的起始位置（标签 → 位置由 setLetters 给出）。
 */
public class QuickSideBarView extends View {

    private final ArrayList<String> mLetters = new ArrayList<>();
    /**
     * Holds the caller's own map, not a copy. The label order in mLetters is read from it only
     * when setLetters runs.
     */
    private LinkedHashMap<String, Integer> mPositions = new LinkedHashMap<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the highlighted row, or -1 when no finger is down.
     */
    private int mChoose = -1;
    private int mTextColor = Color.parseColor("#666666");
    private int mTextColorChoose = Color.parseColor("#FF5A5F");

    public QuickSideBarView(Context context) {
        this(context, null);
    }

    public QuickSideBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickSideBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    /**
     * @param letters 标签 → 列表中该分组的第一个位置，按显示顺序
     */
    public void setLetters(LinkedHashMap<String, Integer> letters) {
        mPositions = letters == null ? new LinkedHashMap<String, Integer>() : letters;
        mLetters.clear();
        // A LinkedHashMap keeps insertion order, so the bar shows the labels in the order the
        // caller added them.
        mLetters.addAll(mPositions.keySet());
        mChoose = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLetters.isEmpty()) {
            return;
        }
        float itemHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) mLetters.size();
        float x = getWidth() / 2f;
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        for (int i = 0; i < mLetters.size(); i++) {
            mPaint.setColor(i == mChoose ? mTextColorChoose : mTextColor);
            float cy = getPaddingTop() + itemHeight * i + itemHeight / 2;
            // The ascent is negative, so moving the baseline down by half of ascent plus descent
            // centers the glyphs vertically on the row's middle.
            canvas.drawText(mLetters.get(i), x, cy - (fm.ascent + fm.descent) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLetters.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float itemHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) mLetters.size();
                // Example: content height 260, 26 labels and a touch at y 57 give a row height of
                // 10 and row 5. Touches above or below the bar clamp to the first or last row.
                int index = (int) ((event.getY() - getPaddingTop()) / itemHeight);
                index = Math.max(0, Math.min(mLetters.size() - 1, index));
                // Scrolling only when the row changes avoids repeating the scroll for every move
                // inside one row.
                if (index != mChoose) {
                    mChoose = index;
                    scrollListTo(mPositions.get(mLetters.get(index)));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mChoose = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void scrollListTo(Integer position) {
        // A null position, which a label mapped to null produces, skips scrolling.
        if (position == null || !(getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof RecyclerView) {
                RecyclerView.LayoutManager lm = ((RecyclerView) child).getLayoutManager();
                if (lm instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, 0);
                } else if (lm != null) {
                    lm.scrollToPosition(position);
                }
                // Only the first RecyclerView sibling is considered, even when its manager is
                // null.
                return;
            }
        }
    }
}
