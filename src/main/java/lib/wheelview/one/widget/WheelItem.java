/*
 * Builds one wheel row: a FrameLayout with a single-line, centred 16sp TextView, whose height is
 * forced to a fixed dp value converted to pixels.
 */
package lib.wheelview.one.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 滚轮的一行：固定行高，文字居中。
 */
public class WheelItem extends FrameLayout {

    /** 行高（dp），滚轮高度 = 行高 × 显示行数 */
    static final int ITEM_HEIGHT_DP = 45;
    static final int TEXT_COLOR = Color.parseColor("#999999");

    private final TextView mText;

    public WheelItem(Context context) {
        super(context);
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        mText.setSingleLine(true);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mText.setTextColor(TEXT_COLOR);
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setText(String text) {
        mText.setText(text);
    }

    void setTextColor(int color) {
        mText.setTextColor(color);
    }

    static int itemHeight(Context context) {
        // Rounds dp times density to the nearest pixel: at density 2.0, 45 × 2 + 0.5 = 90.5 casts
        // to 90, and at 1.5, 67.5 + 0.5 casts to 68.
        return (int) (ITEM_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is ignored, so every row is exactly this tall, matching the row
        // height WheelView uses for its own size.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(itemHeight(getContext()), View.MeasureSpec.EXACTLY));
    }
}
