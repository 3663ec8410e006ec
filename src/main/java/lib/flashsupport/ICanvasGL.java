/*
 * The canvas that drawers receive. Transforms and alpha are set between save and restore, and
 * image regions are drawn from files named by path; CanvasGL implements it.
 */
package lib.flashsupport;

import android.graphics.Rect;

/**
 * 动画绘制用的画布。图片用文件路径指定；save/restore 同时保存/恢复变换与透明度。
 */
public interface ICanvasGL {

	int getWidth();

	int getHeight();

	void save();

	void restore();

	void translate(float dx, float dy);

	void scale(float sx, float sy);

	void scale(float sx, float sy, float px, float py);

	void rotate(float degrees, float px, float py);

	void setMatrix(CanvasGL.BitmapMatrix matrix);

	/** 之后画图片的透明度，0~255 */
	void setAlpha(int alpha);

	/**
	 * 把 path 图片中 src 区域（图片像素）画到 dst 区域。
	 */
	void drawBitmap(String path, Rect src, Rect dst);
}
