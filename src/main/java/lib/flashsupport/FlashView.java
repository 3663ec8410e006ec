/*
 * Plays one sprite-sheet drawer at a time. reload replaces the drawer and leaves it paused, play
 * starts a main-thread tick that advances and redraws it, and stop or clearBitmap end that tick.
 * The drawer field is read once into a local so that a replacement from another thread cannot
 * change it mid-call.
 */
package lib.flashsupport;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import lib.flashsupport.drawer.FlashSpriteSheetDrawer;
import lib.flashsupport.spritesheet.FlashSpriteSheet;

/**
 * 播放一段 Flash 序列帧（.flajson）的视图，画在视图中心，以固定帧率推进。
 * reload 可在任意线程调用（读文件在调用线程）。
 */
public class FlashView extends View {

	private static final int FPS = 30;

	private final CanvasGL mCanvasGL = new CanvasGL();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because reload and clearBitmap may swap it from any thread.
	 */
	private volatile FlashSpriteSheetDrawer mDrawer;
	private volatile boolean mPlaying = false;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			FlashSpriteSheetDrawer drawer = mDrawer;
			// The tick chain ends here after stop() or clearBitmap().
			if (!mPlaying || drawer == null) {
				return;
			}
			drawer.updateSpriteFrame(SystemClock.uptimeMillis());
			invalidate();
			mHandler.postDelayed(this, 1000 / FPS);
		}
	};

	public FlashView(Context context) {
		this(context, null);
	}

	public FlashView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 载入 dir/name.flajson。
	 *
	 * @param scale 图片与位置的缩放率
	 */
	public void reload(String name, String dir, float scale) {
		// Pauses the old drawer and drops its pending tick; the new drawer waits for play().
		stop();
		mDrawer = new FlashSpriteSheetDrawer(new FlashSpriteSheet(dir + "/" + name + ".flajson"), scale);
		// postInvalidate because this may run off the main thread.
		postInvalidate();
	}

	/**
	 * 开始播放。
	 *
	 * @param loopNum 播放遍数，0 为一直循环
	 */
	public void play(int loopNum) {
		final FlashSpriteSheetDrawer drawer = mDrawer;
		if (drawer == null) {
			return;
		}
		// Any loopNum of 0 or below loops forever; 3 gives no looping and three passes.
		drawer.spriteLoop(loopNum <= 0).spriteLoopNum(loopNum);
		drawer.spritePause(false);
		mPlaying = true;
		// Removing first keeps repeated play() calls from running two tick chains at double speed.
		mHandler.removeCallbacks(mTick);
		mHandler.postDelayed(mTick, 1000 / FPS);
	}

	public void stop() {
		mPlaying = false;
		mHandler.removeCallbacks(mTick);
		FlashSpriteSheetDrawer drawer = mDrawer;
		if (drawer != null) {
			drawer.spritePause(true);
		}
	}

	/** 丢掉当前动画并释放图片 */
	public void clearBitmap() {
		stop();
		mDrawer = null;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the main thread, where onDraw uses the cache.
				mCanvasGL.clear();
				invalidate();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		FlashSpriteSheetDrawer drawer = mDrawer;
		if (drawer == null) {
			return;
		}
		mCanvasGL.begin(canvas, getWidth(), getHeight());
		// Drawn at the origin, opaque, at scale 1 and with no rotation.
		drawer.draw(mCanvasGL, 0, 0, 255, 1, 1, 0);
	}
}
