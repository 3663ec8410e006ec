/*
 * Draws outlined text. The text layout is traced once with a stroke paint in the outline color,
 * and then TextView draws its normal text on top. The paint settings changed for the outline are
 * restored in between.
 */
package lib.shapeview.magictextview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bratetix.taobaobei.R;

/**
 * 描边文字：先用描边色按 MTV_strokeWidth 画出文字轮廓，再在上面画正常文字。
 * 布局属性：MTV_strokeColor、MTV_strokeWidth（为 0 时与普通 TextView 相同）。
 */
public class MagicTextView extends TextView {

    private int mStrokeColor = Color.WHITE;
    private float mStrokeWidth = 0;

    public MagicTextView(Context context) {
        this(context, null);
    }

    public MagicTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public MagicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MagicTextView);
            mStrokeColor = a.getColor(R.styleable.MagicTextView_MTV_strokeColor, mStrokeColor);
            mStrokeWidth = a.getDimension(R.styleable.MagicTextView_MTV_strokeWidth, mStrokeWidth);
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // The layout is null before the first measure, and a zero width skips the outline
        // entirely.
        if (mStrokeWidth > 0 && layout != null) {
            TextPaint paint = getPaint();
            int color = paint.getColor();
            Paint.Style style = paint.getStyle();
            float width = paint.getStrokeWidth();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The stroke is centered on each glyph's outline, and the fill drawn next covers its
            // inner half, so the visible outline is about half of this width. Round joins avoid
            // spikes at sharp corners.
            paint.setStrokeWidth(mStrokeWidth);
            paint.setColor(mStrokeColor);
            canvas.save();
            // The canvas moves by the text area's left and top paddings before the layout is
            // drawn, so the outline sits under the text that TextView draws afterwards.
            canvas.translate(getCompoundPaddingLeft(), getTotalPaddingTop());
            layout.draw(canvas);
            canvas.restore();
            // Restoring the style, width and color lets super.onDraw fill the glyphs with the
            // original paint.
            paint.setStyle(style);
            paint.setStrokeWidth(width);
            paint.setColor(color);
        }
        super.onDraw(canvas);
    }
}
