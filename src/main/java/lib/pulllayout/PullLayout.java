/*
 * Wraps content in a FrameLayout that takes over vertical drags at the content's edges inside
 * dispatchTouchEvent. A small state machine runs from idle, through pulling, to refreshing or
 * loading, and back to idle. Touch handling sets mState and mPullDist; applyPullDist turns that
 * distance into translations of the content, header and footer; animateTo eases the distance
 * toward a target while switching the state. After onHeading or onFooting, callers answer with
 * headFinish or footFinish. Until then the layout holds its open position and starts no new pull.
 */
package lib.pulllayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ScrollingView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 下拉刷新 / 上拉加载布局，包住布局里的内容视图。
 * 内容滚到顶时向下拉（setCanPullHead，默认可以）、滚到底时向上拉（setCanPullFoot，默认不可以），
 * 拉过 delayDist 像素后松手，停在 delayDist 处并回调 onHeading / onFooting；
 * 调用方加载完后调 headFinish / footFinish，停留 stayTime 毫秒后收回。没拉够距离松手直接收回。
 * setNeedHeader / setNeedFooter 只决定是否显示头部 / 底部的提示文字，不影响能否拉动。
 * 是否到顶/到底看 setPullableView 给出的视图，没给时看内容里的第一个可滚动视图。
 */
public class PullLayout extends FrameLayout {

    /**
     * The two pulling states follow the finger. HEADING and FOOTING hold the layout open while the
     * caller works.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PULL_HEAD = 1;
    private static final int STATE_PULL_FOOT = 2;
    private static final int STATE_HEADING = 3;
    private static final int STATE_FOOTING = 4;
    /**
     * Finger travel is halved before it becomes pull distance, so the content moves at half the
     * finger's speed.
     */
    private static final float RESISTANCE = 0.5f;
    private static final int ANIM_DURATION = 200;

    private final TextView mHeader;
    private final TextView mFooter;
    /**
     * Height of the header and footer hints: 50dp in pixels. It is also the default trigger
     * distance.
     */
    private final int mHintHeight;
    private final int mTouchSlop;
    private PullListener mListener;
    private View mPullableView;
    private boolean mCanPullHead = true;
    private boolean mCanPullFoot = false;
    private float mDelayDist;
    private int mStayTime = 500;
    private int mFooterStayTime = 500;
    private int mState = STATE_IDLE;
    /**
     * Positive when the content is pulled down, negative when pulled up, and zero at rest. Every
     * translation is derived from it.
     */
    private float mPullDist = 0;
    private float mDownY;
    /**
     * Finger position when the pull began, so the pull distance starts at zero instead of
     * including the touch slop already travelled.
     */
    private float mStartY;
    private ValueAnimator mAnimator;

    public PullLayout(Context context) {
        this(context, null);
    }

    public PullLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mHintHeight = (int) (50 * density);
        mDelayDist = mHintHeight;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeader = createHint();
        mFooter = createHint();
    }

    private TextView createHint() {
        TextView tv = new TextView(getContext());
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.GRAY);
        tv.setTextSize(13);
        return tv;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The hints are added after the inflated content, so they are drawn above it.
        // applyPullDist then moves them just outside the visible area.
        addView(mHeader, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHintHeight, Gravity.TOP));
        addView(mFooter, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHintHeight, Gravity.BOTTOM));
        applyPullDist();
    }

    public void setPullListener(PullListener listener) {
        mListener = listener;
    }

    public void setPullableView(View view) {
        mPullableView = view;
    }

    public void setCanPullHead(boolean can) {
        mCanPullHead = can;
    }

    public void setCanPullFoot(boolean can) {
        mCanPullFoot = can;
    }

    public void setNeedHeader(boolean need) {
        mHeader.setVisibility(need ? VISIBLE : INVISIBLE);
    }

    public void setNeedFooter(boolean need) {
        mFooter.setVisibility(need ? VISIBLE : INVISIBLE);
    }

    /**
     * @param dist 触发刷新/加载所需的拉动距离（像素），刷新/加载时也停在这个距离
     */
    public void setDelayDist(float dist) {
        mDelayDist = dist;
    }

    /** 刷新完成后头部停留的毫秒数 */
    public void setStayTime(int time) {
        mStayTime = time;
    }

    /** 加载完成后底部停留的毫秒数 */
    public void setFooterStayTime(int time) {
        mFooterStayTime = time;
    }

    public void headFinish() {
        // Calls made outside the refreshing state are ignored, so a late or repeated finish does
        // nothing.
        if (mState != STATE_HEADING) {
            return;
        }
        mHeader.setText("刷新完成");
        finishAfter(mStayTime);
    }

    public void footFinish() {
        if (mState != STATE_FOOTING) {
            return;
        }
        mFooter.setText("加载完成");
        finishAfter(mFooterStayTime);
    }

    private void finishAfter(int delay) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                animateTo(0, STATE_IDLE);
            }
        }, Math.max(0, delay));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                // A new pull may start only from idle, and only while no retract or hold animation
                // is still running.
                if (mState == STATE_IDLE && (mAnimator == null || !mAnimator.isRunning())) {
                    // Movement is measured from the down position and must exceed the touch slop.
                    // The content must also be unable to scroll further toward the pulled edge;
                    // canContentScroll checks this with -1 for the top and 1 for the bottom.
                    float moved = y - mDownY;
                    if (moved > mTouchSlop && mCanPullHead && !canContentScroll(-1)) {
                        startPull(STATE_PULL_HEAD, y, ev);
                    } else if (moved < -mTouchSlop && mCanPullFoot && !canContentScroll(1)) {
                        startPull(STATE_PULL_FOOT, y, ev);
                    }
                }
                if (mState == STATE_PULL_HEAD) {
                    // Example: 300 pixels of finger travel below the start give 150 pixels of
                    // pull. The default trigger at density 2 is 100 pixels, so it takes 200 pixels
                    // of travel. Dragging back above the start clamps at zero and never turns into
                    // a foot pull.
                    mPullDist = Math.max(0, (y - mStartY) * RESISTANCE);
                    mHeader.setText(mPullDist >= mDelayDist ? "释放立即刷新" : "下拉刷新");
                    applyPullDist();
                    // Returning true consumes the move, so the children never see it while the
                    // layout is being pulled.
                    return true;
                }
                if (mState == STATE_PULL_FOOT) {
                    mPullDist = Math.min(0, (y - mStartY) * RESISTANCE);
                    mFooter.setText(-mPullDist >= mDelayDist ? "释放立即加载" : "上拉加载更多");
                    applyPullDist();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mState == STATE_PULL_HEAD || mState == STATE_PULL_FOOT) {
                    release();
                    // The release is consumed too, because the children already received a cancel
                    // when the pull started.
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** 开始拉动：内容视图收到取消事件，之后的移动由本布局处理 */
    private void startPull(int state, float y, MotionEvent ev) {
        mState = state;
        mStartY = y;
        // A copy of the current event, turned into a cancel, makes the children drop their pressed
        // states and their own scroll gestures. The copy is recycled right after dispatch.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private void release() {
        // The trigger test uses the pull distance at release, so pulling past the threshold and
        // then back below it retracts without a callback.
        if (mState == STATE_PULL_HEAD && mPullDist >= mDelayDist) {
            mHeader.setText("正在刷新...");
            animateTo(mDelayDist, STATE_HEADING);
            if (mListener != null) {
                mListener.onHeading(this);
            } else {
                headFinish();
            }
        } else if (mState == STATE_PULL_FOOT && -mPullDist >= mDelayDist) {
            mFooter.setText("正在加载...");
            animateTo(-mDelayDist, STATE_FOOTING);
            if (mListener != null) {
                mListener.onFooting(this);
            } else {
                footFinish();
            }
        } else {
            animateTo(0, STATE_IDLE);
        }
    }

    private void animateTo(float target, int state) {
        // The state changes at once, before the animation ends, so a pull that ends in HEADING
        // blocks new pulls immediately.
        mState = state;
        if (mAnimator != null) {
            // Cancelling the earlier animator leaves a single animator writing mPullDist. The new
            // one starts from the current value, so a retract that interrupts an unfinished hold
            // animation starts from where the content actually is.
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(mPullDist, target);
        mAnimator.setDuration(ANIM_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPullDist = (Float) animation.getAnimatedValue();
                applyPullDist();
            }
        });
        mAnimator.start();
    }

    /** 内容整体下移/上移 mPullDist，头部紧贴内容上方，底部紧贴内容下方 */
    private void applyPullDist() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == mHeader) {
                // The header sits one hint height above the content's top and the footer one below
                // its bottom. At zero pull both are outside the layout, and they slide in as the
                // content moves.
                child.setTranslationY(mPullDist - mHintHeight);
            } else if (child == mFooter) {
                child.setTranslationY(mPullDist + mHintHeight);
            } else {
                child.setTranslationY(mPullDist);
            }
        }
    }

    private boolean canContentScroll(int direction) {
        View target = mPullableView;
        // Without an explicit view, the children other than the hints are searched in order on
        // every check, and the first scrollable view found is used.
        if (target == null) {
            for (int i = 0; i < getChildCount() && target == null; i++) {
                View child = getChildAt(i);
                if (child != mHeader && child != mFooter) {
                    target = findScrollable(child);
                }
            }
        }
        // When nothing scrollable is found, the content counts as being at both edges, so pulls
        // are allowed whenever they are enabled.
        return target != null && target.canScrollVertically(direction);
    }

    private static View findScrollable(View view) {
        // The search is depth-first in child order and the first match wins, so a scrollable view
        // nested deep in an earlier child beats a later sibling.
        if (view instanceof ScrollingView || view instanceof AbsListView || view instanceof ScrollView
                || view instanceof WebView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findScrollable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * 拉动回调。没有改写的一方在触发后立即结束并收回。
     */
    public interface PullListener {
        /**
         * The default finishes right away, so a listener that overrides only one method still
         * retracts the other edge.
         */
        default void onHeading(PullLayout pullLayout) {
            pullLayout.headFinish();
        }

        default void onFooting(PullLayout pullLayout) {
            pullLayout.footFinish();
        }
    }
}
