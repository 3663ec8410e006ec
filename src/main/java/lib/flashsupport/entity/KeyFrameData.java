package lib.flashsupport.entity;

/**
 * Flash 动画某一帧里一个图层的状态：图片文件与它的位置、缩放、斜切（角度）、透明度。
 * x、y 以画布中心为原点，y 向上为正。
 */
public class KeyFrameData {
	/** 图片文件的完整路径 */
	public String texName;
	public float x;
	public float y;
	public float sx = 1;
	public float sy = 1;
	public float skewX;
	public float skewY;
	/** 0~255 */
	public int alpha = 255;
}
