/*
 * Wraps every subclass draw in one shared transform. The public draw saves the canvas, scales
 * about the scale registration point and rotates about the rotate registration point, with both
 * points offset by the draw position. It then calls the subclass's four-argument draw and restores
 * the canvas. Both points default to 0,0, so without setters the pivot is (x, y).
 */
package lib.flashsupport.drawer;

import android.graphics.Paint;

import lib.flashsupport.Drawer;
import lib.flashsupport.ICanvasGL;

public abstract class BaseDrawer implements Drawer {

	protected final Paint mPaint;

	protected float mScaleRegistrationX = 0, mScaleRegistrationY = 0;
	protected float mRotateRegistrationX = 0, mRotateRegistrationY = 0;

	public BaseDrawer(Paint paint) {
		this.mPaint = paint;
	}

	protected void setScaleRegistration(float regX, float regY) {
		this.mScaleRegistrationX = regX;
		this.mScaleRegistrationY = regY;
	}

	protected void setRotateRegistration(float regX, float regY) {
		this.mRotateRegistrationX = regX;
		this.mRotateRegistrationY = regY;
	}

	protected abstract void draw(ICanvasGL c, float x, float y, int alpha);

	@Override
	public void draw(ICanvasGL c, float x, float y, int alpha, float scaleX,
			float scaleY, float rotation) {
		// The save/restore pair keeps this scale and rotation, and any transform the subclass
		// adds, from leaking into later draws on the same canvas.
		c.save();
		c.scale(scaleX, scaleY, this.mScaleRegistrationX + x,
				this.mScaleRegistrationY + y);
		c.rotate(rotation, this.mRotateRegistrationX + x,
				this.mRotateRegistrationY + y);
		this.draw(c, x, y, alpha);
		c.restore();
	}
}
