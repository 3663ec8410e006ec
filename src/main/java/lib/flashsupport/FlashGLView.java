/*
 * Runs a single self-reposting main-thread tick. The tick updates every child with the current
 * uptime and then invalidates, and onDraw draws the same list through one shared CanvasGL. The
 * loop stops when the view is paused or has no children, and addChild or onResume starts it again.
 */
package lib.flashsupport;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 全屏动画层：以固定帧率推进所有显示对象的序列帧并重画。
 * 绘制面：这里用普通 View 的 Canvas（经 CanvasGL）绘制，没有使用 OpenGL 表面（运行环境提供不了 GL）；
 * 帧的推进、结束回调不依赖绘制，视图不可见时动画照样走完。
 * addChild / removeChild 可在任意线程调用；onPause 暂停推进，onResume 继续。
 */
public class FlashGLView extends View {

	private static final int FPS = 30;

	private final CopyOnWriteArrayList<DisplayObject> mChildren = new CopyOnWriteArrayList<>();
	private final CanvasGL mCanvasGL = new CanvasGL();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because onPause writes it directly from the caller's thread.
	 */
	private volatile boolean mResumed = true;
	/**
	 * True while a tick is posted, so repeated addChild calls never queue a second tick chain.
	 */
	private boolean mTicking = false;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			// Cleared first so that the schedule() call at the end can post the next tick.
			mTicking = false;
			if (!mResumed || mChildren.isEmpty()) {
				// Still redraws, so children removed since the last tick disappear.
				invalidate();
				return;
			}
			double time = SystemClock.uptimeMillis();
			// The iterator works on a snapshot, so adds and removes from other threads never
			// disturb this loop.
			for (DisplayObject child : mChildren) {
				child.update(time);
			}
			invalidate();
			schedule();
		}
	};

	public FlashGLView(Context context) {
		this(context, null);
	}

	public FlashGLView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addChild(DisplayObject child) {
		mChildren.add(child);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				schedule();
			}
		});
	}

	public void removeChild(DisplayObject child) {
		mChildren.remove(child);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mChildren.isEmpty()) {
					// 没有动画时释放缓存的图片
					mCanvasGL.clear();
				}
				invalidate();
			}
		});
	}

	public void onResume() {
		mResumed = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				schedule();
			}
		});
	}

	public void onPause() {
		mResumed = false;
	}

	/** 只在主线程调用 */
	private void schedule() {
		if (!mTicking && mResumed && !mChildren.isEmpty()) {
			mTicking = true;
			// Integer division gives 33 ms, which is a little over 30 frames a second.
			mHandler.postDelayed(mTick, 1000 / FPS);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mCanvasGL.begin(canvas, getWidth(), getHeight());
		for (DisplayObject child : mChildren) {
			child.draw(mCanvasGL);
		}
	}
}
