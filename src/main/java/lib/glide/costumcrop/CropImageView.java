package lib.glide.costumcrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Shows a picture under a fixed crop frame in the middle of the view; the user moves it with one
 * finger and zooms it with two, and it always covers the frame. getCropImage saves what is inside
 * the frame as a JPEG. Mode 0 draws a rectangular frame, any other mode a round one (the saved
 * picture is the frame's square either way).
 */
public class CropImageView extends View {

    private final Matrix mMatrix = new Matrix();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ScaleGestureDetector mScaleDetector;
    private Bitmap mBitmap;
    private Listener mListener;
    private int mCropWidth;
    private int mCropHeight;
    private int mCropMode;
    private float mLastX;
    private float mLastY;
    private boolean mFitted;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                keepCovered();
                return true;
            }
        });
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setCropSize(int width, int height) {
        mCropWidth = width;
        mCropHeight = height;
        mFitted = false;
        invalidate();
    }

    public void setCropMode(int mode) {
        mCropMode = mode;
        invalidate();
    }

    /**
     * Loads the picture file; the listener hears onResourceReady or onLoadException.
     */
    public void showImage(String path) {
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = getResources().getDisplayMetrics().heightPixels;
        Glide.with(getContext()).load(path).asBitmap().into(new SimpleTarget<Bitmap>(w, h) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                mBitmap = resource;
                mFitted = false;
                invalidate();
                if (mListener != null) {
                    mListener.onResourceReady();
                }
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                if (mListener != null) {
                    mListener.onLoadException(e == null ? new Exception("load failed") : e);
                }
            }
        });
    }

    /**
     * Saves the part inside the frame to savePath as a JPEG of the given quality (0 to 1) in the
     * background; the listener hears onSaveReady(savePath) or onCropException.
     */
    public void getCropImage(final float quality, final String savePath) {
        final Bitmap crop;
        try {
            if (mBitmap == null) {
                throw new IllegalStateException("no picture");
            }
            RectF frame = frame();
            Matrix inverse = new Matrix();
            mMatrix.invert(inverse);
            inverse.mapRect(frame);
            int left = Math.max(0, Math.round(frame.left));
            int top = Math.max(0, Math.round(frame.top));
            int width = Math.min(mBitmap.getWidth() - left, Math.round(frame.width()));
            int height = Math.min(mBitmap.getHeight() - top, Math.round(frame.height()));
            crop = Bitmap.createBitmap(mBitmap, left, top, Math.max(1, width), Math.max(1, height));
        } catch (Exception e) {
            if (mListener != null) {
                mListener.onCropException(e);
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    File file = new File(savePath);
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    OutputStream out = new FileOutputStream(file);
                    try {
                        crop.compress(Bitmap.CompressFormat.JPEG, Math.max(1, Math.min(100, (int) (quality * 100))), out);
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    error = e;
                }
                final Exception result = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener == null) {
                            return;
                        }
                        if (result == null) {
                            mListener.onSaveReady(savePath);
                        } else {
                            mListener.onCropException(result);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return false;
        }
        mScaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
            mLastX = event.getX(index);
            mLastY = event.getY(index);
        } else if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
            mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
            mLastX = event.getX();
            mLastY = event.getY();
            keepCovered();
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mFitted = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || getWidth() == 0) {
            return;
        }
        if (!mFitted) {
            RectF frame = frame();
            float scale = Math.max(frame.width() / mBitmap.getWidth(), frame.height() / mBitmap.getHeight());
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate(frame.centerX() - mBitmap.getWidth() * scale / 2, frame.centerY() - mBitmap.getHeight() * scale / 2);
            mFitted = true;
        }
        canvas.drawBitmap(mBitmap, mMatrix, mPaint);
        RectF frame = frame();
        Path shade = new Path();
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (mCropMode == 0) {
            shade.addRect(frame, Path.Direction.CW);
        } else {
            shade.addOval(frame, Path.Direction.CW);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x99000000);
        canvas.drawPath(shade, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        if (mCropMode == 0) {
            canvas.drawRect(frame, paint);
        } else {
            canvas.drawOval(frame, paint);
        }
    }

    /**
     * The crop frame in view pixels (the whole view when no size was set).
     */
    private RectF frame() {
        float w = mCropWidth > 0 ? Math.min(mCropWidth, getWidth()) : getWidth();
        float h = mCropHeight > 0 ? Math.min(mCropHeight, getHeight()) : getHeight();
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        return new RectF(left, top, left + w, top + h);
    }

    /**
     * Scales up and moves the picture back so it covers the whole frame.
     */
    private void keepCovered() {
        RectF frame = frame();
        RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.mapRect(image);
        float grow = Math.max(frame.width() / image.width(), frame.height() / image.height());
        if (grow > 1) {
            mMatrix.postScale(grow, grow, frame.centerX(), frame.centerY());
            image.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mMatrix.mapRect(image);
        }
        float dx = image.left > frame.left ? frame.left - image.left : image.right < frame.right ? frame.right - image.right : 0;
        float dy = image.top > frame.top ? frame.top - image.top : image.bottom < frame.bottom ? frame.bottom - image.bottom : 0;
        mMatrix.postTranslate(dx, dy);
        invalidate();
    }

    public interface Listener {
        void onResourceReady();

        void onLoadException(Exception e);

        void onCropException(Exception e);

        void onSaveReady(String filepath);
    }
}
