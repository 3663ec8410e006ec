package lib.notification;

/**
 * 通知条的进出效果。
 */
public enum Effects {
    /** 从容器顶部滑入，停留后滑回顶部 */
    slideOnTop
}
