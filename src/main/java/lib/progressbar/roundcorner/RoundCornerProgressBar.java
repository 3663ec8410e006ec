/*
 * Draws a horizontal bar with rounded ends inside the padded content area. A full-width background
 * rectangle comes first, then a left-aligned rectangle whose width follows progress over max. Both
 * use the same corner radius.
 */
package lib.progressbar.roundcorner;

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
 * 圆角进度条：圆角底条上画出 progress / max 比例的圆角进度条。
 * 布局属性：RC_backgroundColor、RC_progressColor、RC_radius（默认为高度的一半）。
 */
public class RoundCornerProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mBackgroundColor = Color.parseColor("#E0E0E0");
    private int mProgressColor = Color.parseColor("#FFB300");
    /**
     * A negative value means no radius attribute was given. onDraw then uses half the content
     * height, which gives pill-shaped ends.
     */
    private float mRadius = -1;
    private long mMax = 100;
    private long mProgress = 0;

    public RoundCornerProgressBar(Context context) {
        this(context, null);
    }

    public RoundCornerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundCornerProgressBar);
            mBackgroundColor = a.getColor(R.styleable.RoundCornerProgressBar_RC_backgroundColor, mBackgroundColor);
            mProgressColor = a.getColor(R.styleable.RoundCornerProgressBar_RC_progressColor, mProgressColor);
            mRadius = a.getDimension(R.styleable.RoundCornerProgressBar_RC_radius, mRadius);
            a.recycle();
        }
    }

    public void setMax(long max) {
        mMax = max;
        postInvalidate();
    }

    public void setProgress(long progress) {
        mProgress = progress;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        // With content height 20 and no attribute, the radius is 10.
        float radius = mRadius < 0 ? h / 2 : mRadius;
        // One rectangle is reused: it is first set to the whole content area for the background,
        // then its right edge is pulled in for the progress part.
        mRect.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);
        mPaint.setColor(mBackgroundColor);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        // Values are divided as floats and clamped to 0..1. A non-positive max leaves the bar
        // empty.
        float ratio = mMax <= 0 ? 0 : Math.max(0, Math.min(1, mProgress / (float) mMax));
        if (ratio > 0) {
            // The progress rectangle is kept at least two radii wide, capped at the full width, so
            // small values still show a whole rounded cap. Example: width 300, radius 10 and 1
            // percent give 3 pixels, widened to 20.
            mRect.right = getPaddingLeft() + Math.max(w * ratio, Math.min(w, 2 * radius));
            mPaint.setColor(mProgressColor);
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
        }
    }
}
