/*
 * Holds a drawer and the transform values it is drawn with. The view calls update and then draw
 * once per frame. With no drawer, both calls do nothing.
 */
package lib.flashsupport;

import lib.flashsupport.drawer.BaseDrawer;

/**
 * 画面上的一个显示对象：用一个 Drawer 画，带位置、透明度、缩放、旋转。
 * 用法：displayObject.with(drawer).tween().end()，然后加到 FlashGLView 上。
 * tween() 到 end() 之间没有补间步骤时，对象停在初始状态（原点、不透明、原大、不旋转）。
 */
public class DisplayObject {

	private BaseDrawer mDrawer;
	private float mX = 0;
	private float mY = 0;
	private int mAlpha = 255;
	private float mScaleX = 1;
	private float mScaleY = 1;
	private float mRotation = 0;

	public DisplayObject with(BaseDrawer drawer) {
		mDrawer = drawer;
		return this;
	}

	public Tween tween() {
		// Each call makes a new Tween bound to this object.
		return new Tween();
	}

	/** 推进一帧 */
	void update(double time) {
		if (mDrawer != null) {
			mDrawer.updateSpriteFrame(time);
		}
	}

	void draw(ICanvasGL canvas) {
		if (mDrawer != null) {
			mDrawer.draw(canvas, mX, mY, mAlpha, mScaleX, mScaleY, mRotation);
		}
	}

	/**
	 * 补间设置，end() 结束设置并返回显示对象。
	 */
	public class Tween {
		public DisplayObject end() {
			return DisplayObject.this;
		}
	}
}
