/*
 * Draws the current frame of a Flash-export animation in which each frame is a list of entries,
 * each naming an image file with its own offset, skew, scale and alpha. The configuration methods
 * write loop, loop count, end callback and pause state into the shared FlashSpriteSheet and return
 * this for chaining. updateSpriteFrame advances that sheet once every mFrequency calls, and draw
 * renders the sheet's current frame around the canvas centre. Image sizes are decoded once per
 * path and cached already multiplied by mDPIRate.
 */
package lib.flashsupport.drawer;

import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import lib.flashsupport.CanvasGL;
import lib.flashsupport.ICanvasGL;
import lib.flashsupport.callback.AnimCallBack;
import lib.flashsupport.entity.AnimData;
import lib.flashsupport.entity.KeyFrameData;
import lib.flashsupport.spritesheet.FlashSpriteSheet;

/**
 * FlashExport Drawer
 *
 * 序列帧类
 *
 */
public class FlashSpriteSheetDrawer extends BaseDrawer {

	private FlashSpriteSheet mSpriteSheet;

	/**
	 * mDrawingNum counts calls to updateSpriteFrame from 1 up to mFrequency. For example, with
	 * frequency 3 the sheet advances on every third call.
	 */
	private int mDrawingNum = 1, mFrequency = 1;

	private float mBitmapDpWidth;

	private float mBitmapDpHeight;

	private final Rect mBitmapRect;

	private final Rect mBounds;

	/**
	 * Multiplier applied both to entry offsets and to decoded image sizes. It stays -1 only until
	 * the constructor stores the given rate.
	 */
	private float mDPIRate = -1;

	/**
	 * Lazily filled cache from image path to its pixel size times mDPIRate, so each file's header
	 * is read only once.
	 */
	private HashMap<String, PointF> mWHs;

	/**
	 * 构造方法
	 *
	 * @param spriteSheet
	 *            帧序列图对象
	 * @param dpirate
	 *            缩放率
	 */
	public FlashSpriteSheetDrawer(@NonNull FlashSpriteSheet spriteSheet,
			float dpirate) {
		super(new Paint());
		if (this.mWHs == null)
			this.mWHs = new HashMap<>();
		this.mSpriteSheet = spriteSheet;
		this.mBitmapRect = new Rect();
		this.mBounds = new Rect();
		this.mDPIRate = dpirate;
	}

	/*
	 * ========================================================================
	 * 设置精灵动画循环
	 * ========================================================================
	 */
	public FlashSpriteSheetDrawer spriteLoop(boolean loop) {
		this.mSpriteSheet.spriteLoop = loop;
		return this;
	}

	/*
	 * ========================================================================
	 * 设置绘制频率（频率越小，动画越快）
	 * ========================================================================
	 */
	public FlashSpriteSheetDrawer frequency(int frequency) {
		// updateSpriteFrame advances the sheet only when its counter, which starts at 1 and rises
		// by one per call, equals this value.
		this.mFrequency = frequency;
		return this;
	}

	/*
	 * ========================================================================
	 * 设置精灵动画循环次数
	 * ========================================================================
	 */
	public FlashSpriteSheetDrawer spriteLoopNum(int loopNum) {
		this.mSpriteSheet.spriteLoopNum = loopNum;
		return this;
	}

	/*
	 * ========================================================================
	 * 动画完成后回调
	 * ========================================================================
	 */
	public FlashSpriteSheetDrawer spriteAnimationEndCallBack(
			AnimCallBack callBack) {
		this.mSpriteSheet.setSpriteSheetFinishCallback(callBack);
		return this;
	}

	/**
	 * 设置缩放中心
	 *
	 */
	public FlashSpriteSheetDrawer scaleRegistration(float regX, float regY) {
		setScaleRegistration(regX, regY);
		return this;
	}

	/**
	 * 设置旋转中心
	 *
	 */
	public FlashSpriteSheetDrawer rotateRegistration(float regX, float regY) {
		setRotateRegistration(regX, regY);
		return this;
	}

	/*
	 * ========================================================================
	 * 设置暂停状态
	 * ========================================================================
	 */
	public void spritePause(boolean pause) {
		this.mSpriteSheet.setSpritePause(pause);
	}

	public boolean isSpritePause() {
		return this.mSpriteSheet.isSpritePause();
	}

	@Override
	protected void draw(ICanvasGL c, float x, float y, int alpha) {
		// The keyframe map is keyed by the frame number as a string, so frame 7 is looked up as
		// "7". A frame with no entry draws nothing.
		AnimData animData = this.mSpriteSheet.mParsedData
				.get(this.mSpriteSheet.defaultAmin);
		ArrayList<KeyFrameData> frameArr = animData.keyFrameData.get(""
				+ this.mSpriteSheet.currentFrame);
		if (frameArr == null)
			return;
		KeyFrameData frameData = null;
		// Entries are drawn from last to first, so the first list element ends up on top. Entries
		// whose file does not exist are skipped.
		for (int i = frameArr.size() - 1; i >= 0; i--) {
			frameData = frameArr.get(i);
			String bitmap = frameData.texName;
			File file = new File(bitmap);
			if (!file.exists())
				continue;
			/*
			 * ================================================================
			 * 判断该小图的宽/高（只解码尺寸并缓存）
			 * ================================================================
			 */
			PointF wh = this.mWHs.get(bitmap);
			if (wh == null) {
				// inJustDecodeBounds fills only outWidth and outHeight without allocating pixels.
				// For example, a 100x40 file at rate 1.5 is cached as (150, 60).
				BitmapFactory.Options newOpts = new BitmapFactory.Options();
				newOpts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(bitmap, newOpts);
				wh = new PointF();
				wh.x = newOpts.outWidth * this.mDPIRate;
				wh.y = newOpts.outHeight * this.mDPIRate;
				this.mWHs.put(bitmap, wh);
			}

			// sx,sy 控制小图缩放；x,y 控制小图位置
			/*
			 * ================================================================
			 * 以画布中心点为原点
			 * ================================================================
			 */
			c.save();
			// Moves the origin to the canvas centre plus the scaled entry offset, with y negated
			// so a positive entry y moves up. For example, a canvas of 800x600 with x=10, y=20 and
			// rate 2 translates by (420, 260).
			c.translate(
					(int) (frameData.x * this.mDPIRate + c.getWidth() / 2),
					(int) (-frameData.y * this.mDPIRate + c.getHeight() / 2));
			CanvasGL.BitmapMatrix bitmapMatrix = new CanvasGL.BitmapMatrix();
			bitmapMatrix.postRotate(frameData.skewY, frameData.skewX);
			c.setMatrix(bitmapMatrix);

			/*
			 * ================================================================
			 * 图片大小根据图片文件的大小（每帧的大小都不一样）
			 * ================================================================
			 */
			c.scale(frameData.sx, frameData.sy);
			// After the entry's own scale, shifts by half the cached size so the image is centred
			// on the translated point.
			c.translate(-0.5f * wh.x, -0.5f * wh.y);
			// The source rect divides the rate back out to get the file's pixel size, e.g. 150/1.5
			// = 100. The bounds use the scaled 150x60, so the image is stretched by the rate.
			this.mBitmapRect.set(0, 0, (int) (wh.x / this.mDPIRate), (int) (wh.y / this.mDPIRate));
			this.mBounds.set(0, 0, (int) wh.x, (int) (wh.y));
			// Each entry draws with the alpha from its own keyframe data.
			c.setAlpha((int) (frameData.alpha));

			c.drawBitmap(bitmap, this.mBitmapRect, this.mBounds);
			// Restoring undoes this entry's translate, matrix and scale, so the next entry starts
			// again from the transform BaseDrawer set up.
			c.restore();
		}
	}

	private double angleToRadius(float angle) {
		return 0.01745329252 * angle;
	}

	/**
	 * Synchronized so that counter updates from different threads do not interleave. With
	 * frequency 2, the first call raises the counter to 2 and the second resets it to 1 and
	 * advances the sheet.
	 */
	@Override
	public synchronized void updateSpriteFrame(double time) {
		if (this.mDrawingNum != this.mFrequency) {
			this.mDrawingNum++;
		} else {
			this.mDrawingNum = 1;
			this.mSpriteSheet.updateFrame(time);
		}
	}

}
