/*
 * The views here pass SystemClock uptime in milliseconds as the frame time.
 */
package lib.flashsupport;

/**
 * 画一个显示对象：按位置、透明度、缩放、旋转把当前帧画到画布上；updateSpriteFrame 推进序列帧。
 */
public interface Drawer {

	void draw(ICanvasGL canvas, float x, float y, int alpha, float scaleX, float scaleY, float rotation);

	void updateSpriteFrame(double time);
}
