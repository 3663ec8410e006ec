package lib.notification;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * 页面内的通知条：把给定视图放进容器（找不到容器时放进页面内容区）的顶部，
 * 按 Effects 滑入，停留 dispalyDuration 毫秒后滑出并移除。
 */
public class NotificationView {

    private final Activity mActivity;
    private final Effects mEffect;
    private final int mContainerId;
    private final View mView;
    private final Configuration mConfig;

    private NotificationView(Activity activity, Effects effect, int containerId, View view, Configuration config) {
        mActivity = activity;
        mEffect = effect;
        mContainerId = containerId;
        mView = view;
        mConfig = config == null ? new Configuration.Builder().build() : config;
    }

    public static NotificationView build(Activity activity, Effects effect, int containerId, View view, Configuration config) {
        return new NotificationView(activity, effect, containerId, view, config);
    }

    public void show() {
        View found = mActivity.findViewById(mContainerId);
        ViewGroup container = found instanceof ViewGroup ? (ViewGroup) found
                : (ViewGroup) mActivity.findViewById(android.R.id.content);
        if (container == null) {
            return;
        }
        ViewParent old = mView.getParent();
        if (old instanceof ViewGroup) {
            ((ViewGroup) old).removeView(mView);
        }
        container.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final ViewGroup parent = container;
        if (mEffect == Effects.slideOnTop) {
            // 高度未测量前先放到容器上方一屏外，测量后从自身高度之上滑入
            mView.setTranslationY(-parent.getHeight());
            mView.post(new Runnable() {
                @Override
                public void run() {
                    mView.setTranslationY(-mView.getHeight());
                    mView.animate().translationY(0).setDuration(mConfig.animDuration).start();
                    // 停留时间用计时而不是动画延迟，进场动画结束后再停留 dispalyDuration
                    mView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mView.animate().translationY(-mView.getHeight()).setDuration(mConfig.animDuration)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            parent.removeView(mView);
                                        }
                                    }).start();
                        }
                    }, mConfig.animDuration + mConfig.dispalyDuration);
                }
            });
        }
    }
}
