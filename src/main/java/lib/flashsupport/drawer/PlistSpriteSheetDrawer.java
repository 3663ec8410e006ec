/*
 * Draws one frame at a time out of a single packed image, using a PlistSpriteSheet that tracks the
 * current frame's source offset, size, trim offsets, rotation flag and translation. A drawer
 * either gets an explicit image path, or, through the maxbottom constructors, uses the sheet's
 * bmpPath and scales frames to fit the canvas width. In that case it places frames vertically by a
 * gravity constant and maxBottom. The configuration methods write into the sheet and return this
 * for chaining. updateSpriteFrame advances the sheet once every mFrequency calls, and draw maps
 * the current frame's source rectangle to destination bounds.
 */
package lib.flashsupport.drawer;

import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import lib.flashsupport.ICanvasGL;
import lib.flashsupport.callback.AnimCallBack;
import lib.flashsupport.entity.PlistFrameInfo;
import lib.flashsupport.spritesheet.PlistSpriteSheet;

/**
 * SpriteSheet Drawer
 *
 */
public class PlistSpriteSheetDrawer extends BaseDrawer {

	/**
	 * Gravity values for mCanvasGravity. draw uses them only when no explicit path was given,
	 * placing the scaled frame at the top, centre or bottom of the canvas. Bottom is the default.
	 */
	public static int CANVAS_GRAVITY_TOP = 0;
	public static int CANVAS_GRAVITY_CENTER = 1;
	public static int CANVAS_GRAVITY_BOTTOM = 2;

	private PlistSpriteSheet mSpriteSheet;

	private String mBitmap;

	/**
	 * mDrawingNum counts updateSpriteFrame calls from 1 up to mFrequency. The sheet advances only
	 * when the two are equal.
	 */
	private int mDrawingNum = 1, mFrequency = 1, mCanvasGravity = CANVAS_GRAVITY_BOTTOM;

	private float mBitmapDpWidth;

	private float mBitmapDpHeight;

	private final Rect mBitmapRect;

	private final Rect mBounds;

	/**
	 * A bottom line in unscaled frame units. It overrides gravity once, after scaling, it would
	 * fall below the canvas. The default -1 times a positive scale is negative, so it never
	 * triggers unless a constructor sets it.
	 */
	private float maxBottom = -1;

	/**
	 * 构造方法
	 *
	 * @param spriteSheet 帧序列图对象
	 */
	public PlistSpriteSheetDrawer(@NonNull String bitmap,@NonNull PlistSpriteSheet spriteSheet) {
		// This constructor leaves maxBottom at -1 and gravity at bottom.
		super(new Paint());
		this.mBitmap = bitmap;
		this.mSpriteSheet = spriteSheet;
		this.mBitmapRect = new Rect();
		this.mBounds = new Rect();
	}

	/**
	 * 构造方法
	 *
	 * @param bitmap img
	 * @param frameWidth 单帧动画的宽
	 * @param frameHeight 单帧动画的高
	 * @param frames 所有帧信息的集合
	 */
	public PlistSpriteSheetDrawer(String bitmap,float frameWidth, float frameHeight, ArrayList<PlistFrameInfo> frames) {
		this(bitmap,new PlistSpriteSheet(frameWidth,frameHeight,frames));
	}

	/**
	 * Passing a null path makes draw use the sheet's bmpPath and turns on canvas-width scaling,
	 * with gravity left at bottom.
	 */
	public PlistSpriteSheetDrawer(float maxbottom,float frameWidth, float frameHeight, ArrayList<PlistFrameInfo> frames) {
		this(null,new PlistSpriteSheet(frameWidth,frameHeight,frames));
		this.maxBottom = maxbottom;
	}

	public PlistSpriteSheetDrawer(float maxbottom,float frameWidth, float frameHeight, int gravity,ArrayList<PlistFrameInfo> frames) {
		this(null,new PlistSpriteSheet(frameWidth,frameHeight,frames));
		this.maxBottom = maxbottom;
		this.mCanvasGravity = gravity;
	}

	/*
	 * ========================================================================
	 * 设置精灵动画循环
	 * ========================================================================
	 */
	public PlistSpriteSheetDrawer spriteLoop(boolean loop) {
		this.mSpriteSheet.spriteLoop = loop;
		return this;
	}

	/*
	 * ========================================================================
	 * 设置绘制频率（频率越小，动画越快）
	 * ========================================================================
	 */
	public PlistSpriteSheetDrawer frequency(int frequency) {
		this.mFrequency = frequency;
		return this;
	}

	/*
	 * ========================================================================
	 * 设置精灵动画循环次数
	 * ========================================================================
	 */
	public PlistSpriteSheetDrawer spriteLoopNum(int loopNum) {
		this.mSpriteSheet.spriteLoopNum = loopNum;
		return this;
	}

	/*
	 * ========================================================================
	 * 动画完成后回调
	 * ========================================================================
	 */
	public PlistSpriteSheetDrawer spriteAnimationEndCallBack(AnimCallBack callBack) {
		this.mSpriteSheet.setSpriteSheetFinishCallback(callBack);
		return this;
	}

	/**
	 * 设置缩放中心
	 *
	 */
	public PlistSpriteSheetDrawer scaleRegistration(float regX, float regY) {
		setScaleRegistration(regX, regY);
		return this;
	}

	/**
	 * 设置旋转中心
	 *
	 */
	public PlistSpriteSheetDrawer rotateRegistration(float regX, float regY) {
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
	protected void draw(ICanvasGL canvas, float x, float y, int alpha) {
		// With neither an explicit path nor a sheet bmpPath, nothing is drawn.
		if(mBitmap == null && this.mSpriteSheet.bmpPath == null)
			return;

		this.mPaint.setAlpha(alpha);

		/*
		 * ====================================================================
		 * 设置大图中需要的小动画（矩形规定）
		 * ====================================================================
		 */
		this.mBitmapRect.set((int) this.mSpriteSheet.dx, (int) this.mSpriteSheet.dy,
				(int) (this.mSpriteSheet.dx + this.mSpriteSheet.currentFrameWidth),
				(int) (this.mSpriteSheet.dy + this.mSpriteSheet.currentFrameHeight));

		// trany starts as the sheet's own vertical translation and is replaced only in the
		// canvas-width scaling case below.
		float trany = this.mSpriteSheet.currentTransY;

		if(mBitmap == null){
			// 按画布宽度缩放，并根据 gravity 计算纵向偏移
			this.mSpriteSheet.scale = canvas.getWidth() / this.mSpriteSheet.realWidth;
			float showHeight = this.mSpriteSheet.scale * this.mSpriteSheet.realHeight;
			if(this.mCanvasGravity == CANVAS_GRAVITY_TOP){
				trany = 0;
			}else if(this.mCanvasGravity == CANVAS_GRAVITY_CENTER){
				trany = (canvas.getHeight()-showHeight)/2;
			}else if(this.mCanvasGravity == CANVAS_GRAVITY_BOTTOM){
				trany = canvas.getHeight() - showHeight;
			}

			// For example, maxBottom 900 times scale 2 is 1800, which is more than 1600, so trany
			// becomes -200. That aligns the maxBottom line with the canvas bottom whatever the
			// gravity.
			if(this.maxBottom*this.mSpriteSheet.scale>canvas.getHeight()){
				trany = canvas.getHeight() - this.maxBottom*this.mSpriteSheet.scale;
			}
		}

		// For frames stored rotated, the canvas turns -90 degrees about a point on the diagonal at
		// half the larger scaled real dimension. The trim offsets swap roles: left comes from offY
		// mirrored against that dimension, and top comes from offX. BaseDrawer's restore undoes
		// this rotation after the draw.
		if(this.mSpriteSheet.currentRotate){
			if(mSpriteSheet.realWidth>mSpriteSheet.realHeight){
				canvas.rotate(-90, (float) (this.mSpriteSheet.realWidth*this.mSpriteSheet.scale/2),(float) (this.mSpriteSheet.realWidth*this.mSpriteSheet.scale/2));
				this.mBounds.set((int) ((this.mSpriteSheet.realWidth - (this.mSpriteSheet.currentOffY + this.mSpriteSheet.currentFrameWidth)) * this.mSpriteSheet.scale+x),
						(int) (this.mSpriteSheet.currentOffX * this.mSpriteSheet.scale+ y),
						(int) ((this.mSpriteSheet.realWidth - (this.mSpriteSheet.currentOffY + this.mSpriteSheet.currentFrameWidth)) * this.mSpriteSheet.scale + x + this.mSpriteSheet.currentFrameWidth
								* this.mSpriteSheet.scale),
						(int) (this.mSpriteSheet.currentOffX * this.mSpriteSheet.scale + y + this.mSpriteSheet.currentFrameHeight
								* this.mSpriteSheet.scale));
			}else{
				canvas.rotate(-90, (float) (this.mSpriteSheet.realHeight*this.mSpriteSheet.scale/2),(float) (this.mSpriteSheet.realHeight*this.mSpriteSheet.scale/2));
				this.mBounds.set((int) ((this.mSpriteSheet.realHeight - (this.mSpriteSheet.currentOffY + this.mSpriteSheet.currentFrameWidth)) * this.mSpriteSheet.scale+x),
						(int) (this.mSpriteSheet.currentOffX * this.mSpriteSheet.scale+ y),
						(int) ((this.mSpriteSheet.realHeight - (this.mSpriteSheet.currentOffY + this.mSpriteSheet.currentFrameWidth)) * this.mSpriteSheet.scale + x + this.mSpriteSheet.currentFrameWidth
								* this.mSpriteSheet.scale),
						(int) (this.mSpriteSheet.currentOffX * this.mSpriteSheet.scale + y + this.mSpriteSheet.currentFrameHeight
								* this.mSpriteSheet.scale));
			}

			// Applied after the rotation, so -trany and currentTransX act along the rotated axes.
			canvas.translate(-trany, this.mSpriteSheet.currentTransX);
		}else{
			// Unrotated bounds are the translation plus the scaled trim offset, sized by the
			// scaled frame size. For example, with offX 10, scale 2, frameWidth 100 and zero x and
			// transX, left is 20 and right is 220.
			this.mBounds.set((int) (this.mSpriteSheet.currentTransX + x + this.mSpriteSheet.currentOffX * this.mSpriteSheet.scale),
					(int) (y + trany + this.mSpriteSheet.currentOffY * this.mSpriteSheet.scale),
					(int) (this.mSpriteSheet.currentTransX + x + this.mSpriteSheet.currentOffX * this.mSpriteSheet.scale
							+ this.mSpriteSheet.currentFrameWidth * this.mSpriteSheet.scale),
					(int) (y + trany + this.mSpriteSheet.currentOffY * this.mSpriteSheet.scale
							+ this.mSpriteSheet.currentFrameHeight * this.mSpriteSheet.scale));
		}

		// An explicit path takes precedence over the sheet's bmpPath.
		if (this.mBitmap != null) {
			canvas.drawBitmap(this.mBitmap, this.mBitmapRect, this.mBounds);
		} else if (this.mSpriteSheet.bmpPath != null) {
			canvas.drawBitmap(this.mSpriteSheet.bmpPath, this.mBitmapRect, this.mBounds);
		}
	}

	/**
	 * Synchronized so counter updates from different threads do not interleave. With frequency 1,
	 * every call advances the sheet.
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
