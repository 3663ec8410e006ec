package lib.flashsupport.spritesheet;

import lib.flashsupport.callback.AnimCallBack;

/**
 * 序列帧的播放状态：每次 updateFrame 前进一帧（播放速度由调用频率决定）。
 * spriteLoop 为 true 时一直循环；否则播放 spriteLoopNum 遍（至少一遍）后停在最后一帧，
 * 回调一次结束回调。暂停时不前进。没有任何帧时第一次更新就算播放结束。
 */
public abstract class SpriteSheet {

	public boolean spriteLoop = false;
	public int spriteLoopNum = 1;

	private boolean mPause;
	private boolean mFinished;
	private int mPlayed;
	private AnimCallBack mFinishCallback;

	public boolean isSpritePause() {
		return mPause;
	}

	public void setSpritePause(boolean pause) {
		mPause = pause;
	}

	public void setSpriteSheetFinishCallback(AnimCallBack callBack) {
		mFinishCallback = callBack;
	}

	/**
	 * @param time 当前时间（毫秒），只用于调用方的节拍，不影响前进的帧数
	 */
	public void updateFrame(double time) {
		int count = frameCount();
		if (mPause || mFinished) {
			return;
		}
		if (count == 0) {
			finish();
			return;
		}
		int next = frameIndex() + 1;
		if (next >= count) {
			mPlayed++;
			if (!spriteLoop && mPlayed >= Math.max(1, spriteLoopNum)) {
				finish();
				return;
			}
			next = 0;
		}
		showFrame(next);
	}

	private void finish() {
		mFinished = true;
		if (mFinishCallback != null) {
			mFinishCallback.call();
		}
	}

	protected abstract int frameCount();

	protected abstract int frameIndex();

	protected abstract void showFrame(int index);
}
