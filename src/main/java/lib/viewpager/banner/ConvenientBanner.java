/*
 * A RelativeLayout holding a ViewPager and a row of indicator dots. When looping is allowed and
 * the adapter has enough pages, the user's adapter is wrapped in LoopAdapter, whose count is 1000
 * times larger. The pager starts in the middle of that range, and each time a scroll settles near
 * either end it is moved back to the middle without animation. toReal converts virtual positions
 * back to data positions for getCurrentItem, the dots and the user's listener. Automatic turning
 * is a Runnable that reposts itself and is paused by touch and by detaching from the window.
 */
package lib.viewpager.banner;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import lib.viewpager.R;

/**
 * 轮播控件：一个 ViewPager 加一排页码指示点。
 * 可循环（canLoop）：最后一页之后接着第一页，向前同理；可定时自动翻页（startTurning），手指按住时暂停。
 * 对外的页码（getCurrentItem、setCurrentItem、翻页监听）始终是数据里的真实位置。
 * 布局属性：canLoop（默认不循环），CB_orientation（指示点横排或竖排）。
 */
public class ConvenientBanner extends RelativeLayout {

    /** 循环时虚拟页数为真实页数的倍数，从中间开始，滚近两端时无动画跳回中间 */
    private static final int LOOP_MULTIPLE = 1000;

    /**
     * Each value carries the RelativeLayout rule that setPageIndicatorAlign adds to the dots'
     * layout.
     */
    public enum PageIndicatorAlign {
        BOTTOM(RelativeLayout.ALIGN_PARENT_BOTTOM),
        CENTER_HORIZONTAL(RelativeLayout.CENTER_HORIZONTAL);

        final int rule;

        PageIndicatorAlign(int rule) {
            this.rule = rule;
        }
    }

    public enum PageIndicatorOrientation {
        HORIZONTAL
    }

    private ViewPager mViewPager;
    private LinearLayout mIndicatorLL;
    /**
     * The adapter passed in by the caller. mLoopAdapter wraps it only while looping and is null
     * otherwise.
     */
    private PagerAdapter mAdapter;
    private LoopAdapter mLoopAdapter;
    private boolean mCanLoop;
    /**
     * Two drawable resources: index 0 for the other dots, index 1 for the current one.
     */
    private int[] mIndicatorRes;
    private final ArrayList<ImageView> mIndicators = new ArrayList<>();
    private ViewPager.OnPageChangeListener mUserListener;
    private long mTurningTime;
    /**
     * Whether automatic turning is wanted; mTurningTime is the delay between turns in
     * milliseconds.
     */
    private boolean mTurning;

    /**
     * Moves one page forward on the pager's own adapter. With looping it steps through virtual
     * positions; with a plain adapter it wraps from the last page back to 0.
     */
    private final Runnable mTurnTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = mViewPager.getAdapter();
            // Returning without reposting ends the chain when turning is off or there is at most
            // one page.
            if (!mTurning || adapter == null || adapter.getCount() <= 1) {
                return;
            }
            int next = mViewPager.getCurrentItem() + 1;
            if (next >= adapter.getCount()) {
                next = 0;
            }
            mViewPager.setCurrentItem(next);
            // Reposts itself, so a single post keeps the banner turning.
            postDelayed(this, mTurningTime);
        }
    };

    public ConvenientBanner(Context context) {
        this(context, null);
    }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        int orientation = LinearLayout.HORIZONTAL;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ConvenientBanner);
            mCanLoop = a.getBoolean(R.styleable.ConvenientBanner_canLoop, false);
            orientation = a.getInt(R.styleable.ConvenientBanner_CB_orientation, LinearLayout.HORIZONTAL);
            a.recycle();
        }
        // Inflating with attach set to true puts the pager and the dot container inside this
        // layout, which the lookups below rely on.
        LayoutInflater.from(context).inflate(R.layout.lib_banner_include_viewpager, this, true);
        mViewPager = (ViewPager) findViewById(R.id.cbLoopViewPager);
        mIndicatorLL = (LinearLayout) findViewById(R.id.loPageTurningPoint);
        mIndicatorLL.setOrientation(orientation);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mUserListener != null) {
                    // The user's listener only ever sees real data positions.
                    mUserListener.onPageScrolled(toReal(position), positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                updateIndicator();
                if (mUserListener != null) {
                    mUserListener.onPageSelected(toReal(position));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE && isLooping()) {
                    int n = mAdapter.getCount();
                    int cur = mViewPager.getCurrentItem();
                    // Recentering example: 3 pages give 3000 virtual positions with the middle at
                    // 1500. Settling at 2 (below 3) jumps to 1502. Settling at 2998 (at or above
                    // 2997) jumps to 1500 + 2998 % 3 = 1501. Both jumps keep the same real page.
                    if (cur < n || cur >= mLoopAdapter.getCount() - n) {
                        mViewPager.setCurrentItem(middle() + cur % n, false);
                    }
                }
                if (mUserListener != null) {
                    mUserListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * @return 使用者设置的适配器（不是循环用的包装）
     */
    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
        // A new adapter always starts at real page 0.
        applyAdapter(0);
    }

    public void setCanLoop(boolean canLoop) {
        if (mCanLoop == canLoop) {
            return;
        }
        // The real page is read under the current wrapping and reapplied after rebuilding, so
        // toggling looping keeps the same page.
        int current = getCurrentItem();
        mCanLoop = canLoop;
        if (mAdapter != null) {
            applyAdapter(current);
        }
    }

    public int getCurrentItem() {
        return toReal(mViewPager.getCurrentItem());
    }

    public void setCurrentItem(int item) {
        if (isLooping()) {
            int cur = mViewPager.getCurrentItem();
            // item must be a real index below the page count. With 3 pages at virtual 1502 (real
            // 2), item 0 targets 1502 - 2 + 0 = 1500 in the same block, so the pager scrolls two
            // pages back.
            mViewPager.setCurrentItem(cur - cur % mAdapter.getCount() + item);
        } else {
            mViewPager.setCurrentItem(item);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mUserListener = listener;
    }

    /**
     * @param res   {未选中的点, 选中的点} 两个图片资源
     * @param count 点的个数（页数）
     */
    public void setPageIndicator(int[] res, int count) {
        mIndicatorRes = res;
        mIndicatorLL.removeAllViews();
        mIndicators.clear();
        int pad = (int) (getResources().getDisplayMetrics().density * 4);
        for (int i = 0; i < count; i++) {
            ImageView point = new ImageView(getContext());
            point.setPadding(pad, pad, pad, pad);
            mIndicatorLL.addView(point);
            mIndicators.add(point);
        }
        // Refreshes the images so the current dot is marked straight away.
        updateIndicator();
    }

    public void setPageIndicatorAlign(PageIndicatorAlign first, PageIndicatorAlign second) {
        RelativeLayout.LayoutParams old = (RelativeLayout.LayoutParams) mIndicatorLL.getLayoutParams();
        // Fresh params keep the size and margins but drop earlier rules, so repeated calls do not
        // pile up alignments.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(old.width, old.height);
        lp.setMargins(old.leftMargin, old.topMargin, old.rightMargin, old.bottomMargin);
        lp.addRule(first.rule);
        lp.addRule(second.rule);
        mIndicatorLL.setLayoutParams(lp);
    }

    public void setPageIndicatorOrientation(PageIndicatorOrientation orientation) {
        mIndicatorLL.setOrientation(LinearLayout.HORIZONTAL);
    }

    public void setPageIndicatorVisible(boolean visible) {
        mIndicatorLL.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setPageIndicatorBacground(int res) {
        mIndicatorLL.setBackgroundResource(res);
    }

    /**
     * 每隔 time 毫秒自动翻到下一页（不循环时最后一页之后回到第一页）。
     */
    public void startTurning(long time) {
        mTurningTime = time;
        mTurning = true;
        // Any pending turn is removed first, so calling again replaces the delay instead of adding
        // a second chain.
        removeCallbacks(mTurnTask);
        postDelayed(mTurnTask, time);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mTurning) {
            int action = ev.getActionMasked();
            // Touch down cancels the pending turn. Up or cancel reposts it with a full delay, so a
            // page never turns under the finger.
            if (action == MotionEvent.ACTION_DOWN) {
                removeCallbacks(mTurnTask);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                removeCallbacks(mTurnTask);
                postDelayed(mTurnTask, mTurningTime);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching removed the pending turn, so it is reposted on reattach while turning is still
        // on.
        if (mTurning) {
            removeCallbacks(mTurnTask);
            postDelayed(mTurnTask, mTurningTime);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // No turn runs while the view is off the window.
        removeCallbacks(mTurnTask);
        super.onDetachedFromWindow();
    }

    private void applyAdapter(int realItem) {
        // The old wrapper's observer is unregistered from the user's adapter, so earlier wrappers
        // stop receiving its change notices.
        if (mLoopAdapter != null) {
            mLoopAdapter.release();
            mLoopAdapter = null;
        }
        if (canLoopWith(mAdapter)) {
            mLoopAdapter = new LoopAdapter(mAdapter);
            mViewPager.setAdapter(mLoopAdapter);
            // The pager starts at the middle plus the real item. With 4 pages that is 2000 +
            // realItem, leaving about 2000 pages of room on either side.
            mViewPager.setCurrentItem(middle() + realItem, false);
        } else {
            mViewPager.setAdapter(mAdapter);
            mViewPager.setCurrentItem(realItem, false);
        }
        updateIndicator();
    }

    /**
     * 两页以上才循环；Fragment 页要三页以上，否则同一个 Fragment 会同时出现在相邻的两个位置。
     */
    private boolean canLoopWith(PagerAdapter adapter) {
        if (!mCanLoop || adapter == null) {
            return false;
        }
        int n = adapter.getCount();
        if (adapter instanceof FragmentPagerAdapter || adapter instanceof FragmentStatePagerAdapter) {
            return n >= 3;
        }
        return n >= 2;
    }

    private boolean isLooping() {
        // The count check keeps toReal and the other % operations from dividing by zero when the
        // user's adapter is empty.
        return mLoopAdapter != null && mViewPager.getAdapter() == mLoopAdapter && mAdapter.getCount() > 0;
    }

    private int middle() {
        int n = mAdapter.getCount();
        // Half of the virtual range and a multiple of n, so middle() % n is 0 and middle() + k
        // maps to real page k.
        return n * (LOOP_MULTIPLE / 2);
    }

    private int toReal(int position) {
        return isLooping() ? position % mAdapter.getCount() : position;
    }

    private void updateIndicator() {
        if (mIndicatorRes == null || mIndicatorRes.length < 2) {
            return;
        }
        // Dots are compared with the real page; dots beyond the page count stay unselected.
        int current = getCurrentItem();
        for (int i = 0; i < mIndicators.size(); i++) {
            mIndicators.get(i).setImageResource(i == current ? mIndicatorRes[1] : mIndicatorRes[0]);
        }
    }

    /**
     * 循环用的包装：虚拟位置 p 对应真实位置 p % n。
     */
    private class LoopAdapter extends PagerAdapter {

        private final PagerAdapter mInner;
        /**
         * Changes in the user's adapter are forwarded, so the pager rereads the multiplied count.
         */
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        };

        LoopAdapter(PagerAdapter inner) {
            mInner = inner;
            inner.registerDataSetObserver(mObserver);
        }

        void release() {
            mInner.unregisterDataSetObserver(mObserver);
        }

        @Override
        public int getCount() {
            return mInner.getCount() * LOOP_MULTIPLE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Many virtual positions map to the same inner index. With 3 pages, positions 1500,
            // 1503 and 1506 all use inner page 0.
            return mInner.instantiateItem(container, position % mInner.getCount());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mInner.destroyItem(container, position % mInner.getCount(), object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mInner.isViewFromObject(view, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mInner.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mInner.finishUpdate(container);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            mInner.setPrimaryItem(container, position % mInner.getCount(), object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Inner positions are real indexes, which would not match virtual positions. So only
            // removal is passed on, and every other item is kept where it is.
            return mInner.getItemPosition(object) == POSITION_NONE ? POSITION_NONE : POSITION_UNCHANGED;
        }

        @Override
        public Parcelable saveState() {
            // State is saved and restored by the inner adapter alone.
            return mInner.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            mInner.restoreState(state, loader);
        }
    }
}
