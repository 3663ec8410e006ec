/*
 * Draws a ring whose arc length follows progress over max. The constructor reads the colors and
 * stroke width from layout attributes, and the setters store a value and request a redraw. onDraw
 * works out the circle from the current size and padding on every frame, then draws a full
 * background ring and, on top of it, the progress arc.
 */
package lib.progressbar.circleprogressbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bratetix.taobaobei.R;

/**
 * 环形进度条：从 12 点方向顺时针画出 progress / max 比例的圆弧。
 * 布局属性：CPB_backgroundColor（底环）、CPB_progressColor、CPB_strokeWidth。
 */
public class CircleProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mBackgroundColor = Color.parseColor("#55FFFFFF");
    private int mProgressColor = Color.parseColor("#FF5A5F");
    private float mStrokeWidth;
    private int mMax = 100;
    private int mProgress = 0;

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 4dp default is converted to pixels here, before the dimension attribute below can
        // replace it.
        mStrokeWidth = 4 * getResources().getDisplayMetrics().density;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
            mBackgroundColor = a.getColor(R.styleable.CircleProgressBar_CPB_backgroundColor, mBackgroundColor);
            mProgressColor = a.getColor(R.styleable.CircleProgressBar_CPB_progressColor, mProgressColor);
            mStrokeWidth = a.getDimension(R.styleable.CircleProgressBar_CPB_strokeWidth, mStrokeWidth);
            a.recycle();
        }
        // Stroke style makes drawArc trace only the ring. The round cap extends each end of the
        // progress arc by half the stroke width.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMax(int max) {
        mMax = max;
        // postInvalidate schedules a redraw and may be called from a thread other than the UI
        // thread.
        postInvalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring fits the smaller of the two padded content dimensions, so a 200x100 content
        // area gives a 100-pixel ring centered horizontally.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // When the stroke is at least as wide as the space, no ring fits and nothing is drawn.
        if (size <= mStrokeWidth) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The stroke is centered on the path, so half the stroke comes off each side: size 100
        // with stroke 8 gives radius 46, which puts the ring's outer edge exactly at 50.
        float r = (size - mStrokeWidth) / 2;
        mRect.set(cx - r, cy - r, cx + r, cy + r);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setColor(mBackgroundColor);
        canvas.drawArc(mRect, 0, 360, false, mPaint);
        // A non-positive max gives zero. Otherwise the ratio is clamped to 0..1, so progress 150
        // of 100 draws a full ring.
        float ratio = mMax <= 0 ? 0 : Math.max(0, Math.min(1, mProgress / (float) mMax));
        if (ratio > 0) {
            mPaint.setColor(mProgressColor);
            // Canvas angles start at 3 o'clock and grow clockwise, so -90 starts at 12 o'clock; 25
            // of 100 sweeps 90 degrees, to 3 o'clock.
            canvas.drawArc(mRect, -90, 360 * ratio, false, mPaint);
        }
    }
}
