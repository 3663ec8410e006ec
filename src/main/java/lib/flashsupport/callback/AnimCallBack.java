package lib.flashsupport.callback;

/**
 * 动画播放结束的回调。
 */
public interface AnimCallBack {
	void call();
}
