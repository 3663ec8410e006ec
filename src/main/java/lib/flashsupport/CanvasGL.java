/*
 * Draws each frame onto the Canvas passed to begin, which must be called before any other call in
 * that frame. Transforms go straight to that canvas. Alpha lives on one shared Paint and is saved
 * and restored in step with the canvas on a separate stack. Bitmaps are decoded by path and cached
 * on the first draw, until clear() recycles them.
 */
package lib.flashsupport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ICanvasGL 的实现：画在 android.graphics.Canvas 上（没有用 OpenGL），
 * 图片按路径解码一次后缓存，直到 clear（解码不出的不缓存，下次再试）。
 */
public class CanvasGL implements ICanvasGL {

	private Canvas mCanvas;
	private int mWidth;
	private int mHeight;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	/**
	 * Holds one entry per save(); restore() pops it.
	 */
	private final ArrayList<Integer> mAlphaStack = new ArrayList<>();
	private final HashMap<String, Bitmap> mBitmaps = new HashMap<>();

	/**
	 * 开始在 canvas 上画一帧，宽高为画布（视图）的大小。
	 */
	void begin(Canvas canvas, int width, int height) {
		mCanvas = canvas;
		mWidth = width;
		mHeight = height;
		// Drops entries left by unbalanced saves in the last frame.
		mAlphaStack.clear();
		// A previous frame may have left the alpha lowered.
		mPaint.setAlpha(255);
	}

	/** 释放缓存的图片 */
	void clear() {
		for (Bitmap bitmap : mBitmaps.values()) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		mBitmaps.clear();
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	@Override
	public void save() {
		mCanvas.save();
		mAlphaStack.add(mPaint.getAlpha());
	}

	@Override
	public void restore() {
		mCanvas.restore();
		// A restore() with no matching save() leaves the alpha unchanged.
		if (!mAlphaStack.isEmpty()) {
			mPaint.setAlpha(mAlphaStack.remove(mAlphaStack.size() - 1));
		}
	}

	@Override
	public void translate(float dx, float dy) {
		mCanvas.translate(dx, dy);
	}

	@Override
	public void scale(float sx, float sy) {
		mCanvas.scale(sx, sy);
	}

	@Override
	public void scale(float sx, float sy, float px, float py) {
		mCanvas.scale(sx, sy, px, py);
	}

	@Override
	public void rotate(float degrees, float px, float py) {
		mCanvas.rotate(degrees, px, py);
	}

	@Override
	public void setMatrix(BitmapMatrix matrix) {
		// concat multiplies onto the current transform instead of replacing it.
		mCanvas.concat(matrix.mMatrix);
	}

	@Override
	public void setAlpha(int alpha) {
		// Clamped, so 300 gives 255 and -5 gives 0.
		mPaint.setAlpha(Math.max(0, Math.min(255, alpha)));
	}

	@Override
	public void drawBitmap(String path, Rect src, Rect dst) {
		Bitmap bitmap = mBitmaps.get(path);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null) {
				mBitmaps.put(path, bitmap);
			}
		}
		if (bitmap != null && !bitmap.isRecycled()) {
			mCanvas.drawBitmap(bitmap, src, dst, mPaint);
		}
	}

	/**
	 * 图片的变换矩阵。
	 */
	public static class BitmapMatrix {

		final Matrix mMatrix = new Matrix();

		/**
		 * 追加 Flash 式的斜切（角度，顺时针为正）：x 轴转 skewY 度，y 轴转 skewX 度；两者相等时即旋转。
		 */
		public void postRotate(float skewY, float skewX) {
			// The x axis goes to (cos skewY, sin skewY) and the y axis to (-sin skewX, cos skewX).
			// With both at 90, (1,0) maps to (0,1), which is clockwise on the y-down screen.
			double ry = Math.toRadians(skewY);
			double rx = Math.toRadians(skewX);
			Matrix skew = new Matrix();
			skew.setValues(new float[]{
					(float) Math.cos(ry), (float) -Math.sin(rx), 0,
					(float) Math.sin(ry), (float) Math.cos(rx), 0,
					0, 0, 1});
			// postConcat applies the skew after any transform already in the matrix.
			mMatrix.postConcat(skew);
		}
	}
}
