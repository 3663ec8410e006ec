package lib.flashsupport.spritesheet;

import java.util.ArrayList;

import lib.flashsupport.entity.PlistFrameInfo;

/**
 * plist 序列帧：按顺序逐帧给出当前帧在大图中的区域（dx、dy、宽、高）、在原图中的偏移和所在大图。
 * realWidth、realHeight 为原图（整个动画画面）的大小；scale 由绘制方按画布设置。
 */
public class PlistSpriteSheet extends SpriteSheet {

	public final float realWidth;
	public final float realHeight;
	public float scale = 1;

	public String bmpPath;
	public float dx;
	public float dy;
	public float currentFrameWidth;
	public float currentFrameHeight;
	public float currentOffX;
	public float currentOffY;
	public float currentTransX;
	public float currentTransY;
	public boolean currentRotate;

	private final ArrayList<PlistFrameInfo> mFrames;
	private int mIndex;

	public PlistSpriteSheet(float frameWidth, float frameHeight, ArrayList<PlistFrameInfo> frames) {
		this.realWidth = frameWidth;
		this.realHeight = frameHeight;
		this.mFrames = frames == null ? new ArrayList<PlistFrameInfo>() : frames;
		if (!mFrames.isEmpty()) {
			showFrame(0);
		}
	}

	@Override
	protected int frameCount() {
		return mFrames.size();
	}

	@Override
	protected int frameIndex() {
		return mIndex;
	}

	@Override
	protected void showFrame(int index) {
		mIndex = index;
		PlistFrameInfo f = mFrames.get(index);
		bmpPath = f.png;
		dx = value(f.x);
		dy = value(f.y);
		currentFrameWidth = value(f.width);
		currentFrameHeight = value(f.height);
		currentOffX = value(f.offx);
		currentOffY = f.offy;
		currentTransX = f.transx;
		currentTransY = 0;
		currentRotate = f.rotated;
	}

	private static float value(Float f) {
		return f == null ? 0 : f;
	}
}
