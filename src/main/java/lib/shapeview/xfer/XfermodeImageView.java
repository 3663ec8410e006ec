/*
 * Clips the image to a circle or a rounded rectangle. The image is drawn into an offscreen layer,
 * and then the shape is painted with DST_IN, which keeps layer pixels only where the shape is
 * opaque.
 */
package lib.shapeview.xfer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bratetix.taobaobei.R;

/**
 * 形状裁剪的图片：图片先画在离屏层上，再用 DST_IN 混合模式与形状相交，形状外透明。
 * 形状默认是内切圆；布局属性 XF_radius 大于 0 时改为该半径的圆角矩形。
 */
public class XfermodeImageView extends ImageView {

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mRadius = 0;

    public XfermodeImageView(Context context) {
        this(context, null);
    }

    public XfermodeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.XfermodeImageView);
            mRadius = a.getDimension(R.styleable.XfermodeImageView_XF_radius, 0);
            a.recycle();
        }
        // DST_IN keeps the existing pixels and scales them by the mask's alpha, so the mask
        // paint's color has no effect.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // A zero-size view skips drawing entirely, including the image itself.
        if (w <= 0 || h <= 0) {
            return;
        }
        mRect.set(0, 0, w, h);
        // The layer is required: without it, DST_IN would also cut away whatever was drawn under
        // the view.
        int layer = canvas.saveLayer(mRect, null);
        super.onDraw(canvas);
        if (mRadius > 0) {
            canvas.drawRoundRect(mRect, mRadius, mRadius, mMaskPaint);
        } else {
            // The circle uses the smaller side: a 200x100 view gets radius 50, centered at 100,50.
            // Paddings are not taken into account.
            canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, mMaskPaint);
        }
        // Restoring to the saved count composites the masked image back onto the canvas.
        canvas.restoreToCount(layer);
    }
}
