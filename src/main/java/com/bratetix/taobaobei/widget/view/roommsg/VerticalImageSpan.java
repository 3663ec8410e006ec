package com.bratetix.taobaobei.widget.view.roommsg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image span centred on the text line instead of sitting on the baseline. A drawable without
 * an own size is drawn as a square of the line height.
 */
public class VerticalImageSpan extends ImageSpan {

    /** ImageSpan loads a resource drawable anew on each getDrawable(), so one is kept here. */
    private Drawable mDrawable;

    public VerticalImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
        Rect rect = bounds(pfm);
        if (fm != null) {
            // Grows the line when the image is taller than the text, keeping both centred.
            int fontHeight = pfm.descent - pfm.ascent;
            int center = pfm.ascent + fontHeight / 2;
            int half = Math.max(fontHeight, rect.height()) / 2;
            fm.ascent = fm.top = center - half;
            fm.descent = fm.bottom = center + half;
        }
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        Rect rect = bounds(fm);
        // y is the baseline; the image centre goes to the centre of the text.
        int transY = y + (fm.descent + fm.ascent) / 2 - rect.height() / 2;
        canvas.save();
        canvas.translate(x, transY);
        mDrawable.draw(canvas);
        canvas.restore();
    }

    private Rect bounds(Paint.FontMetricsInt fm) {
        if (mDrawable == null) {
            mDrawable = getDrawable();
        }
        if (mDrawable.getBounds().isEmpty()) {
            int h = fm.descent - fm.ascent;
            mDrawable.setBounds(0, 0, h, h);
        }
        return mDrawable.getBounds();
    }
}
