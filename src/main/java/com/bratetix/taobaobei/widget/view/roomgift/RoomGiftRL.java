/*
 * Builds a slide-up gift panel for a room: a row of category tabs, a paged two-row gift grid with
 * page dots, the balance, a count picker and a send button that turns into a combo button for
 * three seconds after a send. initGiftList loads categories and gifts from preferences and calls
 * initAllShowingGifts, which flattens every category into one paged list and records each
 * category's page range. Tab clicks scroll the grid to a category's first page, and grid page
 * changes select the matching tab; both paths rebuild the page dots from the selected category's
 * range. Gift selection lives in the selected flag of shared Gift objects, and the combo countdown
 * runs on a scheduled executor that talks to the UI only through EventBus posts received on the
 * main thread. initGiftList must run before release, since one registers with EventBus and the
 * other unregisters.
 */
package com.bratetix.taobaobei.widget.view.roomgift;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.module.personal.balance.MyBalanceActivity;
import com.bratetix.taobaobei.pojo.shop.Gift;
import com.bratetix.taobaobei.pojo.shop.GiftCateItem;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lib.recyclerview.GridLayoutManager;
import lib.recyclerview.LinearLayoutManager;
import lib.recyclerview.helper.PagingScrollHelper;
import lib.util.DateUtil;
import lib.util.DisplayUtil;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Panel stays invisible until the first grid page has been bound; it is then placed one panel
 * height below its resting spot, and callers slide it with transGiftY or animateGiftY.
 */
public class RoomGiftRL extends RelativeLayout implements View.OnClickListener {

    private View parentView;
    /**
     * Width of one category tab: a fifth of the screen width.
     */
    private int mCateWidth;
    /**
     * Side of one square gift cell: a fifth of the screen width, so five columns fill the screen
     * and two rows make a ten-cell page.
     */
    private int mGiftWidth;


    private TextView tv_money;
    private LinearLayout giftplusLL;
    private TextView tv_sendgift;
    private AutofitTextView tv_giftdes;
    private LinearLayout giftinde;
    private MyRecyclerView rv_cate;
    private MyRecyclerView rv_gifts;
    private LinearLayout chargeLL;
    private TextView tv_giftplus;
    private RelativeLayout scrollRL;
    private LinearLayout countLL;
    private TextView tv_selectedcount;
    private TextView tv_count_1;
    private TextView tv_count_5;
    private TextView tv_count_10;
    private TextView tv_count_13;
    private TextView tv_count_14;
    private TextView tv_count_20;
    private TextView tv_count_99;
    private TextView tv_count_100;
    private TextView tv_count_520;
    private TextView tv_count_888;
    private TextView tv_count_999;
    private TextView tv_count_1314;
    private TextView tv_count_3344;

    /**
     * Categories in tab order; after initAllShowingGifts each item carries the first and last page
     * it owns in the grid.
     */
    private ArrayList<GiftCateItem> mAllGiftCates;
    /**
     * Source gift list; its objects are also the entries of mAllShowGifts, so a selected flag set
     * through the grid is visible here.
     */
    private ArrayList<Gift> mAllGifts;
    /**
     * Adapter data for the grid: each category's gifts, padded with nulls to a multiple of ten and
     * reordered column by column.
     */
    private ArrayList<Gift> mAllShowGifts;
    /**
     * Page-dot views for the selected category only, rebuilt by notifyCateIndex.
     */
    private View[] mGiftPageIndes;
    /**
     * One cached click listener per tab position.
     */
    private HashMap<Integer, CateClickListener> mCateListeners;
    /**
     * One cached click listener per grid position.
     */
    private HashMap<Integer, GiftClickListener> mUserInfoListeners;
    private CateAdapter mGiftCateAdapter;
    private GiftAdapter mGiftAdapter;
    private PagingScrollHelper mGiftPagingHelper;
    /**
     * Index of the highlighted dot within mGiftPageIndes, or -1 when none is highlighted yet.
     */
    private int lastGiftPage = -1;
    /**
     * Gifts sent per tap, chosen in the count popup.
     */
    private int selectedCount = 1;
    /**
     * Time of the last send or combo tap; TimeTask measures the three-second combo window from
     * here.
     */
    private long startTime;
    /**
     * Running total sent in the current combo: a send resets it to selectedCount and each combo
     * tap adds selectedCount again.
     */
    private int currentAttach = selectedCount; //每次输入的次数累加
    private boolean isGiftInit = false; // 数据是否初始化成功
    private ScheduledExecutorService mExecutorService;
    /**
     * Grid position of the last clicked gift, refreshed on the next selection so its old highlight
     * and pulse are redrawn.
     */
    private int lastSelectedPosition = 0;
    private Listener listener;
    private AnimatorSet mSelectedGiftAnimator;
    /**
     * Image view currently pulsing; used on rebind to stop the pulse when a recycled holder no
     * longer shows the selected gift.
     */
    private ImageView mSelectdGiftIV;
    /**
     * Reused for START posts; NOTIFY and END posts use fresh instances.
     */
    private TimeData timeData = new TimeData();
    /**
     * Display name that marks the red-envelope gift, compared with Gift.name in the adapter and
     * click listener.
     */
    private String hongbao;
    private ObjectAnimator mmSelectedGiftAnimatorX;
    private ObjectAnimator mmSelectedGiftAnimatorY;

    public RoomGiftRL(Context context) {
        super(context);
        init();

    }

    public RoomGiftRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoomGiftRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomGiftRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Shared by all constructors: inflates the panel, sizes it, looks up views and routes every
     * clickable view to onClick.
     */
    private void init() {
        hongbao = getResources().getString(R.string.ROOM_txt_6);
        parentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_roomgift, this, false);
        addView(parentView);
        // Kept invisible until whenGiftInited, so it never shows before its first page has
        // content.
        parentView.setVisibility(INVISIBLE);
        mCateWidth = DisplayUtil.getDisplayMetrics(getContext()).widthPixels / 5;
        mGiftWidth = DisplayUtil.getDisplayMetrics(getContext()).widthPixels / 5;
        ViewGroup.LayoutParams lpParent = parentView.getLayoutParams();
        // Example: on a 1080-pixel-wide screen with 100dp equal to 300 pixels, the height is 216 *
        // 2 + 300 + 3 = 735 pixels.
        lpParent.height = mGiftWidth * 2 // rvg_gift的高度
                + DisplayUtil.dip2px(100, getContext()) // bottoml 的高度
                + 1 // ll_indicator 的分割线
                + 1 // bottom rl 的分割线
                + 1; // 背景的颜色分区
        rv_cate = parentView.findViewById(R.id.rv_cate);
        rv_gifts = parentView.findViewById(R.id.rv_gifts);
        tv_money = parentView.findViewById(R.id.tv_money);
        giftplusLL = parentView.findViewById(R.id.giftplusLL);
        tv_sendgift = parentView.findViewById(R.id.tv_sendgift);
        tv_giftdes = parentView.findViewById(R.id.tv_giftdes);
        giftinde = parentView.findViewById(R.id.giftinde);
        chargeLL = parentView.findViewById(R.id.chargeLL);
        tv_giftplus = parentView.findViewById(R.id.tv_giftplus);
        scrollRL = parentView.findViewById(R.id.scrollRL);
        countLL = parentView.findViewById(R.id.countLL);
        tv_selectedcount = parentView.findViewById(R.id.tv_selectedcount);
        tv_count_1 = parentView.findViewById(R.id.tv_count_1);
        tv_count_5 = parentView.findViewById(R.id.tv_count_5);
        tv_count_10 = parentView.findViewById(R.id.tv_count_10);
        tv_count_13 = parentView.findViewById(R.id.tv_count_13);
        tv_count_14 = parentView.findViewById(R.id.tv_count_14);
        tv_count_20 = parentView.findViewById(R.id.tv_count_20);
        tv_count_99 = parentView.findViewById(R.id.tv_count_99);
        tv_count_100 = parentView.findViewById(R.id.tv_count_100);
        tv_count_520 = parentView.findViewById(R.id.tv_count_520);
        tv_count_888 = parentView.findViewById(R.id.tv_count_888);
        tv_count_999 = parentView.findViewById(R.id.tv_count_999);
        tv_count_1314 = parentView.findViewById(R.id.tv_count_1314);
        tv_count_3344 = parentView.findViewById(R.id.tv_count_3344);
        // The count popup starts hidden; countLL opens it and a tap on its background or a count
        // closes it.
        scrollRL.setVisibility(INVISIBLE);

        tv_sendgift.setOnClickListener(this);
        giftplusLL.setOnClickListener(this);
        chargeLL.setOnClickListener(this);
        countLL.setOnClickListener(this);
        scrollRL.setOnClickListener(this);
        tv_count_3344.setOnClickListener(this);
        tv_count_1314.setOnClickListener(this);
        tv_count_999.setOnClickListener(this);
        tv_count_888.setOnClickListener(this);
        tv_count_520.setOnClickListener(this);
        tv_count_100.setOnClickListener(this);
        tv_count_99.setOnClickListener(this);
        tv_count_20.setOnClickListener(this);
        tv_count_14.setOnClickListener(this);
        tv_count_13.setOnClickListener(this);
        tv_count_10.setOnClickListener(this);
        tv_count_5.setOnClickListener(this);
        tv_count_1.setOnClickListener(this);

    }


    /**
     * Single click handler for the panel's own views; each count entry sets selectedCount and
     * closes the popup through selectCount.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scrollRL://弹出框隐藏
                scrollRL.setVisibility(INVISIBLE);
                break;
            case R.id.countLL://弹出数量
                scrollRL.setVisibility(VISIBLE);
                break;
            case R.id.chargeLL:
                // Opens the balance screen with a null second argument.
                MyBalanceActivity.startFrom(getContext(), null);
                break;
            case R.id.tv_count_1:
                selectCount(1);
                break;
            case R.id.tv_count_5:
                selectCount(5);
                break;
            case R.id.tv_count_10:
                selectCount(10);
                break;
            case R.id.tv_count_13:
                selectCount(13);
                break;
            case R.id.tv_count_14:
                selectCount(14);
                break;
            case R.id.tv_count_20:
                selectCount(20);
                break;
            case R.id.tv_count_99:
                selectCount(99);
                break;
            case R.id.tv_count_100:
                selectCount(100);
                break;
            case R.id.tv_count_520:
                selectCount(520);
                break;
            case R.id.tv_count_888:
                selectCount(888);
                break;
            case R.id.tv_count_999:
                selectCount(999);
                break;
            case R.id.tv_count_1314:
                selectCount(1314);
                break;
            case R.id.tv_count_3344:
                selectCount(3344);
                break;
            case R.id.tv_sendgift:
                if (listener != null) {
                    // Rmb gifts go to onBuyGift with their price; other gifts are sent and start
                    // the combo countdown.
                    Gift gift = getSelectedGift();
                    if (gift != null) {
                        if (gift.isRmbGift()) {
                            listener.onBuyGift(gift.id, gift.price);
                        } else {
                            // A fresh send starts a new combo total; e.g. count 10 gives attach
                            // 10.
                            currentAttach = selectedCount;
                            listener.onSendGift(gift.id, selectedCount, currentAttach);
                            startTimeTask();
                        }
                    }
                }
                break;
            case R.id.giftplusLL:
                if (listener != null) {
                    Gift gift = getSelectedGift();
                    if (gift != null) {
                        if (gift.isRmbGift()) {
                            listener.onBuyGift(gift.id, gift.price);
                        } else {
                            // Combo taps grow the total: with count 10, send then two combo taps
                            // report attach 10, 20, then 30, and each tap restarts the
                            // three-second window.
                            currentAttach += selectedCount;
                            listener.onSendGift(gift.id, selectedCount, currentAttach);
                            startTimeTask();
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Entry point after construction: registers for EventBus events, builds both lists and the
     * paging helper, then fills the grid.
     */
    public void initGiftList() {
        EventBus.getDefault().register(this);
        mAllGiftCates = App.getApp().getGiftCateFromPreference();
        // Without stored categories, a single fallback category with id -1 is made;
        // initAllShowingGifts puts every gift under an id of -1.
        if (mAllGiftCates == null || mAllGiftCates.size() == 0) {
            mAllGiftCates = new ArrayList<>();
            GiftCateItem cate = new GiftCateItem();
            cate.catename = getResources().getString(R.string.Gift_txt_7);
            cate.giftcateid = "-1";
            mAllGiftCates.add(cate);
        }
        // The first tab starts selected; notifyCateIndex and notifyGiftPages act only on a
        // selected category.
        mAllGiftCates.get(0).selected = true;
        mGiftCateAdapter = new CateAdapter(getContext(), mAllGiftCates);
        rv_cate.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rv_cate.setAdapter(mGiftCateAdapter);
        mAllShowGifts = new ArrayList<>();
        mAllGifts = App.getApp().getGiftListFromPreference();
        // Send stays disabled until setGiftSelected selects a gift.
        if (getSelectedGift() == null) {// 当没有礼物选中的时候禁止发送
            tv_sendgift.setEnabled(false);
        }
        tv_money.setText(App.getApp().getUserInfo().balance);
        giftplusLL.setVisibility(INVISIBLE);
        tv_sendgift.setVisibility(VISIBLE);
        mGiftAdapter = new GiftAdapter(getContext(), mAllShowGifts);
        rv_gifts.setLayoutManager(new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL, false));
        rv_gifts.setAdapter(mGiftAdapter);
        // Two rows of fifth-of-width cells, matching the square size set in afterBindViewHolder.
        rv_gifts.getLayoutParams().height = DisplayUtil.getDisplayMetrics(getContext()).widthPixels / 5 * 2;

        mGiftPagingHelper = new PagingScrollHelper();
        mGiftPagingHelper.setUpRecycleView(rv_gifts);
        // The helper reports the page index across all categories; it is mapped back to a tab and
        // to a dot within that tab's range.
        mGiftPagingHelper.setOnPageChangeListener(new PagingScrollHelper.onPageChangeListener() {
            @Override
            public void onPageChange(final int index) {
                // notifyGiftCate must run first: it sets the selected flag that notifyCateIndex
                // reads to choose which range of dots to build.
                notifyGiftCate(index);
                notifyCateIndex(index);
            }
        });
        initAllShowingGifts();
    }

    /**
     * Makes one page sequence from all categories in tab order; a gift can appear under its own
     * category and again under a -1 category.
     */
    private void initAllShowingGifts() {
        int startindex = 0;
        int pagecount = 0;
        lastGiftPage = -1;
        mAllShowGifts.clear();
        for (GiftCateItem item : mAllGiftCates) {
            ArrayList<Gift> tempgift = new ArrayList<>();
            for (Gift gift : mAllGifts) {
                // A category with id -1 takes every gift; others take only gifts whose giftcateid
                // matches theirs.
                if ("-1".equals(item.giftcateid)) {
                    tempgift.add(gift);
                } else {
                    if (gift.giftcateid.equals(item.giftcateid)) {
                        tempgift.add(gift);
                    }
                }
            }
            int giftsize = tempgift.size();
            int remainder = giftsize % 10;
            // Pads the category to whole pages; e.g. 13 gifts leaves remainder 3, so 7 nulls are
            // added for 20 entries and two pages, while 0 gifts adds nothing and gives no page.
            for (int i = 0; i < 10 - remainder && remainder > 0; i++) {
                tempgift.add(null);
            }
            giftsize = tempgift.size();
            // 每页10个，转换为两行横向网格的列优先顺序
            for (int i = 0; i < giftsize; i++) {
                int column = i % 10;
                if (column == 0) {
                    mAllShowGifts.add(tempgift.get(i));
                } else if (column == 1) {
                    mAllShowGifts.add(tempgift.get(i + 4));
                } else if (column == 2) {
                    mAllShowGifts.add(tempgift.get(i - 1));
                } else if (column == 3) {
                    mAllShowGifts.add(tempgift.get(i + 3));
                } else if (column == 4) {
                    mAllShowGifts.add(tempgift.get(i - 2));
                } else if (column == 5) {
                    mAllShowGifts.add(tempgift.get(i + 2));
                } else if (column == 6) {
                    mAllShowGifts.add(tempgift.get(i - 3));
                } else if (column == 7) {
                    mAllShowGifts.add(tempgift.get(i + 1));
                } else if (column == 8) {
                    mAllShowGifts.add(tempgift.get(i - 4));
                } else if (column == 9) {
                    mAllShowGifts.add(tempgift.get(i));
                }


            }
            tempgift.clear();
            // Page ranges are inclusive; e.g. categories of 13 and 4 gifts get pages 0-1 and 2-2,
            // and an empty category gets an endindex one below its startindex.
            pagecount = giftsize / 10;
            item.startindex = startindex;
            item.endindex = startindex + pagecount - 1;
            startindex = startindex + pagecount;
        }
        // Always lands on the first page and builds dots for whichever category is selected.
        mGiftAdapter.notifyDataSetChanged();
        rv_gifts.scrollToPosition(0);
        notifyCateIndex(0);
    }

    /**
     * Handles a tab click: moves the selected flag to that tab, scrolls the tab row, then jumps
     * the grid to the tab's first page.
     */
    private void setGiftCateSelected(int index) {
        for (GiftCateItem item : mAllGiftCates) {
            if (item.selected) {
                item.selected = false;
            }
        }
        GiftCateItem item = mAllGiftCates.get(index);
        item.selected = true;
        mGiftCateAdapter.notifyDataSetChanged();
        // Scrolls so up to two tabs stay visible before the chosen one; e.g. tab 5 puts tab 3 at
        // the left edge, and tabs 0 and 1 clamp to 0.
        index = index - 2;
        if (index < 0) {
            index = 0;
        }
        rv_cate.scrollToPositionWithOffset(index, 0);
        notifyGiftPages();
    }

    /**
     * Clears the previously highlighted dot and lights the requested one; indices outside the
     * current dot array are skipped, which covers a category with no pages.
     */
    private void setGiftPage(int page) {
        int pagecount = mGiftPageIndes.length;
        if (lastGiftPage != -1) {
            if (lastGiftPage < pagecount) {
                mGiftPageIndes[lastGiftPage].setBackgroundResource(R.drawable.shape_indicator_2_no);
            }
        }
        if (pagecount != 0 && page < pagecount) {
            mGiftPageIndes[page].setBackgroundResource(R.drawable.shape_indicator_on);

        }
        lastGiftPage = page;
    }

    /**
     * Rebuilds the dots for the selected category and lights the one for pageindex, an absolute
     * grid page.
     */
    private void notifyCateIndex(int pageindex) {
        GiftCateItem selected = null;
        for (GiftCateItem item : mAllGiftCates) {
            if (item.selected) {
                selected = item;
                break;
            }
        }
        if (selected != null) {
            lastGiftPage = -1;
            giftinde.removeAllViews();
            // Example: a category spanning pages 2-4 gets three dots, and grid page 3 lights dot 3
            // - 2 = 1.
            int pagecount = (selected.endindex - selected.startindex + 1);
            mGiftPageIndes = new View[pagecount];
            int vsize = DisplayUtil.dip2px(8, getContext());
            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(vsize, vsize);
            // Margins are raw pixels, while the dot size is converted from 8dp.
            vlp.leftMargin = 5;
            vlp.rightMargin = 5;

            for (int i = 0; i < pagecount; i++) {
                View view = new View(getContext());
                view.setBackgroundResource(R.drawable.shape_indicator_2_no);
                giftinde.addView(view, vlp);
                mGiftPageIndes[i] = view;
            }
            setGiftPage(pageindex - selected.startindex);
        }
    }

    /**
     * Selects the tab whose page range holds pageindex and scrolls the tab row to it, without
     * touching the grid.
     */
    private void notifyGiftCate(int pageindex) {
        for (GiftCateItem item : mAllGiftCates) {
            if (item.selected) {
                item.selected = false;
            }
        }
        int real = 0;
        for (int i = 0; i < mAllGiftCates.size(); i++) {
            GiftCateItem item = mAllGiftCates.get(i);
            // No break, so the last matching category wins; a page matched by no range falls back
            // to tab 0.
            if (item.startindex <= pageindex && item.endindex >= pageindex) {
                real = i;
            }
        }
        mAllGiftCates.get(real).selected = true;
        mGiftCateAdapter.notifyDataSetChanged();
        real = real - 2;
        if (real < 0) {
            real = 0;
        }
        rv_cate.scrollToPositionWithOffset(real, 0);
    }


    /**
     * Scrolls the grid to the selected category's first page and tells the paging helper it is on
     * that page, so later swipes report indices from there.
     */
    private void notifyGiftPages() {
        GiftCateItem selected = null;
        for (GiftCateItem item : mAllGiftCates) {
            if (item.selected) {
                selected = item;
                break;
            }
        }
        if (selected != null) {
            // Pages hold ten adapter positions; e.g. a start page of 2 scrolls to position 20.
            rv_gifts.scrollToPositionWithOffset(selected.startindex * 10, 0);
            mGiftPagingHelper.setStartPageIndex(selected.startindex);
            mGiftPagingHelper.setPageIndex(selected.startindex);
            notifyCateIndex(selected.startindex);
        }
    }

    /**
     * Scans mAllGifts and returns the last gift whose flag is set, or null when none is.
     */
    private Gift getSelectedGift() {
        Gift gift = null;
        for (Gift item : mAllGifts) {
            if (item != null) {
                if (item.selected) {
                    gift = item;
                }
            }
        }
        return gift;
    }

    private void selectCount(int count) {
        selectedCount = count;
        tv_selectedcount.setText(String.valueOf(selectedCount));
        scrollRL.setVisibility(INVISIBLE);
    }

    /**
     * Runs once: moves the panel one height below its resting place before showing it, so it can
     * slide up into view.
     */
    private void whenGiftInited() {
        if (!isGiftInit) {
            isGiftInit = true;
            parentView.setTranslationY(getViewHeight());
            parentView.setVisibility(VISIBLE);
        }
    }

    public int getViewHeight() {
        return parentView.getHeight();
    }

    /**
     * Stops the combo timer, drops the cached click listeners, unregisters from EventBus and
     * cancels the pulse animators.
     */
    public void release() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
        clearCateListener();
        clearGiftListener();
        EventBus.getDefault().unregister(this);
        if (mSelectedGiftAnimator != null)
            mSelectedGiftAnimator.cancel();
        if (mmSelectedGiftAnimatorX != null) {
            mmSelectedGiftAnimatorX.cancel();
        }
        if (mmSelectedGiftAnimatorY != null) {
            mmSelectedGiftAnimatorY.cancel();
        }
    }

    /**
     * Returns the cached listener for this tab position, making one on first use; the key passed
     * in is the adapter position.
     */
    private CateClickListener addCateListener(int userid) {
        if (mCateListeners == null) {
            mCateListeners = new HashMap<>();
        }
        CateClickListener listener = mCateListeners.get(userid);
        if (listener == null) {
            listener = new CateClickListener(userid);
            mCateListeners.put(userid, listener);
        }
        return listener;
    }

    //清理事件监听器
    private void clearCateListener() {
        if (mCateListeners != null) {
            mCateListeners.clear();
        }
    }

    /**
     * Keyed by grid position; the listener made on the first bind of a position is reused on later
     * binds and keeps the Gift it was made with.
     */
    private GiftClickListener addGiftListener(int userid, Gift item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        GiftClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new GiftClickListener(item, userid);
            mUserInfoListeners.put(userid, listener);
        }
        return listener;
    }

    private void clearGiftListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Toggles the clicked gift: clicking the selected gift clears it and disables send, clicking
     * another clears every flag and selects it.
     */
    private void setGiftSelected(Gift gift, int position) {
        // Any selection change ends a running combo, posting END so the send button returns.
        stopTimeTask();
        if (gift.selected) {
            gift.selected = false;
            tv_sendgift.setEnabled(false);
        } else {
            giftplusLL.setVisibility(INVISIBLE);
            tv_sendgift.setVisibility(VISIBLE);
            // Clears the flag on the previously clicked position as well as through mAllGifts.
            mAllShowGifts.get(lastSelectedPosition).selected = false;
            for (Gift item : mAllGifts) {
                if (item != null) {
                    item.selected = false;
                }
            }
            gift.selected = true;
            tv_sendgift.setEnabled(true);
        }
        tv_giftdes.setText(gift.intr);
        // Rebinds the old and new positions so the pulse moves from one cell to the other.
        mGiftAdapter.notifyItemChanged(lastSelectedPosition);
        mGiftAdapter.notifyItemChanged(position);
        lastSelectedPosition = position;
        rv_gifts.requestFocus();
    }


    /**
     * Called after every non-rmb send or combo tap; a running executor is kept, and only the start
     * time moves, which restarts the countdown.
     */
    private void startTimeTask() {
        // START swaps the send button for the combo button. END swaps it back. NOTIFY carries the
        // countdown text.
        timeData.tag = TimeData.START;
        EventBus.getDefault().post(timeData);
        if (mExecutorService == null) {
            mExecutorService = Executors.newSingleThreadScheduledExecutor();
            // Ticks every 100 ms on a background thread; TimeTask never touches views directly,
            // only posts events.
            mExecutorService.scheduleAtFixedRate(new TimeTask(), 100, 100, TimeUnit.MILLISECONDS);
        }
        startTime = DateUtil.getCurrentMS();
    }

    /**
     * Stops the ticking executor if one is running, and in every case posts END so the combo
     * button is swapped back.
     */
    private void stopTimeTask() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
        TimeData data = new TimeData();
        data.tag = TimeData.END;
        EventBus.getDefault().post(data);
    }


    /**
     * Delivered on the main thread, including posts that come from the timer thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeChange(TimeData event) {
        if (event.tag == TimeData.NOTIFY) {
            // Shows the countdown in tenths of a second, from 30 down to 0.
            tv_giftplus.setText(event.time);
        } else if (event.tag == TimeData.START) {
            giftplusLL.setVisibility(VISIBLE);
            tv_sendgift.setVisibility(INVISIBLE);
        } else if (event.tag == TimeData.END) {
            giftplusLL.setVisibility(INVISIBLE);
            tv_sendgift.setVisibility(VISIBLE);
        }
    }

    /**
     * The event's content is not used; the balance is read again from the app's current user info.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo info) {
        tv_money.setText(App.getApp().getUserInfo().balance);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    /**
     * Tab click handler bound to one tab position.
     */
    private class CateClickListener implements OnClickListener {
        private int mItem;

        public CateClickListener(int item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            setGiftCateSelected(mItem);
        }
    }


    private class CateAdapter extends BaseAdapter<CateHolder, GiftCateItem> {
        public CateAdapter(Context context, ArrayList<GiftCateItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_room_giftcate, parent, false);
        }

        @Override
        protected CateHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new CateHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(CateHolder holder, int position) {
            holder.tv_name.getLayoutParams().width = mCateWidth;
            GiftCateItem item = getItem(position);
            holder.tv_name.setText(item.catename);
            holder.tv_name.setSelected(item.selected);
            // Each position reuses one cached listener, so rebinding a tab allocates nothing.
            holder.itemView.setOnClickListener(addCateListener(position));
        }
    }

    private class CateHolder extends RecyclerView.ViewHolder {

        public TextView tv_name;

        public CateHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
        }
    }


    /**
     * Grid cell click handler; it does nothing until setListener has supplied a listener.
     */
    private class GiftClickListener implements OnClickListener {
        private Gift mItem;
        private int position;

        public GiftClickListener(Gift item, int position) {
            mItem = item;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The red-envelope cell hands off to the host instead of becoming the selected
                // gift.
                if (hongbao.equals(mItem.name)) {
                    listener.onHongBaoClick();
                } else {
                    setGiftSelected(mItem, position);
                }
            }
        }
    }

    private class GiftAdapter extends BaseAdapter<GiftHolder, Gift> {

        public GiftAdapter(Context context, ArrayList<Gift> datas) {
            super(context, datas);
        }

        /**
         * 2 is a padding cell (null), 0 the red envelope, 3 an rmb gift and 1 any other gift;
         * padding cells reuse the red-envelope layout.
         */
        @Override
        public int getItemViewType(int position) {
            Gift item = getItem(position);
            if (item == null) {
                return 2; //空的item布局
            }
            if (hongbao.equals(item.name)) {
                return 0;
            }
            if (item.isRmbGift()) {
                return 3;
            }
            return 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {

                case 0:
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_giftlist_redpack, parent, false);
                    break;
                case 1:
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_giftlist, parent, false);
                    break;
                case 2:
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_giftlist_redpack, parent, false);
                    break;
                case 3:
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_giftlist_rmb, parent, false);
                    break;
            }
            return view;
        }

        @Override
        protected GiftHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new GiftHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(GiftHolder holder, int position) {
            // Square cells of a fifth of the screen width, matching the grid height of two cells.
            holder.itemView.getLayoutParams().width = mGiftWidth;
            holder.itemView.getLayoutParams().height = mGiftWidth;
            final Gift gift = getItem(position);
            // Padding cells hide the image; their bottom divider is set again after this branch
            // anyway.
            if (gift == null) {
                holder.iv_gift.setVisibility(INVISIBLE);
                int parity = position % 2;
                if (parity == 0) {
                    holder.bottom.setVisibility(VISIBLE);
                } else {
                    holder.bottom.setVisibility(INVISIBLE);
                }
            } else {
                // Recycled holders may still be mid-pulse, so the scale is reset before binding a
                // new gift.
                holder.iv_gift.clearAnimation();
                holder.iv_gift.setScaleX(1f);
                holder.iv_gift.setScaleY(1f);
                ImageUtil.showUrl(getContext(), holder.iv_gift, 150, 150, NetConfig.getImageUrl(gift.icon));
                if (!hongbao.equals(gift.name)) {
                    holder.tv_price.setText(String.valueOf(gift.price));
                    holder.tv_name.setText(gift.name);
                    holder.itemView.setSelected(gift.selected);
                    // Only one pulse runs at a time: the old animators are cancelled before a 950
                    // ms scale from 1 to 0.7 and back starts looping on this cell's image.
                    if (gift.selected) {
                        if (mSelectedGiftAnimator != null)
                            mSelectedGiftAnimator.cancel();
                        if (mmSelectedGiftAnimatorX != null) {
                            mmSelectedGiftAnimatorX.cancel();
                        }
                        if (mmSelectedGiftAnimatorY != null) {
                            mmSelectedGiftAnimatorY.cancel();
                        }
                        mSelectdGiftIV = holder.iv_gift;
                        mSelectedGiftAnimator = new AnimatorSet();
                        mmSelectedGiftAnimatorX = ObjectAnimator.ofFloat(mSelectdGiftIV, "scaleX", 1f, .7f, 1f).setDuration(950);
                        mmSelectedGiftAnimatorX.setRepeatMode(ValueAnimator.RESTART);
                        mmSelectedGiftAnimatorX.setRepeatCount(ValueAnimator.INFINITE);
                        mmSelectedGiftAnimatorY = ObjectAnimator.ofFloat(mSelectdGiftIV, "scaleY", 1f, .7f, 1f).setDuration(950);
                        mmSelectedGiftAnimatorY.setRepeatMode(ValueAnimator.RESTART);
                        mmSelectedGiftAnimatorY.setRepeatCount(ValueAnimator.INFINITE);
                        mSelectedGiftAnimator.playTogether(mmSelectedGiftAnimatorX, mmSelectedGiftAnimatorY);
                        mSelectedGiftAnimator.start();
                    } else if (mSelectdGiftIV == holder.iv_gift) {
                        if (mSelectedGiftAnimator != null)
                            mSelectedGiftAnimator.cancel();
                        if (mmSelectedGiftAnimatorX != null) {
                            mmSelectedGiftAnimatorX.cancel();
                        }
                        if (mmSelectedGiftAnimatorY != null) {
                            mmSelectedGiftAnimatorY.cancel();
                        }
                    }
                }
                holder.itemView.setOnClickListener(addGiftListener(position, gift));
            }
            // With the column-by-column fill, even positions are the top row, so only top cells
            // show the bottom divider.
            int parity = position % 2;
            if (parity == 0) {
                holder.bottom.setVisibility(VISIBLE);
            } else {
                holder.bottom.setVisibility(GONE);
            }
            // Position 9 is the last cell of the first page, so the panel is revealed once a full
            // page has been bound.
            if (position == 9) { // 第一页绑定完成时
                whenGiftInited();//展现界面
            }
        }

    }

    private class GiftHolder extends RecyclerView.ViewHolder {

        public ImageView iv_gift;
        public TextView tv_price;
        public TextView tv_name;
        public TextView tv_count;
        public View bottom;
        public View right;

        public GiftHolder(View itemView) {
            super(itemView);
            iv_gift = itemView.findViewById(R.id.iv_gift);
            tv_price = itemView.findViewById(R.id.tv_price);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_count = itemView.findViewById(R.id.tv_count);
            bottom = itemView.findViewById(R.id.bottom);
            right = itemView.findViewById(R.id.right);

        }
    }


    /**
     * Runs every 100 ms on the executor thread and posts either the remaining tenths or, once
     * three seconds have passed, stops the timer.
     */
    private class TimeTask implements Runnable {

        @Override
        public void run() {
            long current = DateUtil.getCurrentMS();
            long time = current - startTime;
            // Example: 450 ms after a send, left is 2550 and the posted value is 25; past 3000 ms
            // it turns negative and the combo ends.
            long left = 3000 - time;
            if (left < 0) {
                stopTimeTask();
            } else {
                int showtime = (int) (left / 100);
                TimeData data = new TimeData();
                data.time = String.valueOf(showtime);
                data.tag = TimeData.NOTIFY;
                EventBus.getDefault().post(data);
            }
        }
    }


    /**
     * Places the panel at once; a translation of getViewHeight() puts it fully below its resting
     * place.
     */
    public void transGiftY(float translateY) {
        parentView.setTranslationY(translateY);
    }

    /**
     * Slides the panel over the given milliseconds; the view animator starts by itself without a
     * start call.
     */
    public void animateGiftY(float translateY, long time) {
        parentView.animate().translationY(translateY).setDuration(time);
    }


    /**
     * Callbacks to the host; send and buy go out only when a gift is selected.
     */
    public interface Listener {
        void onHongBaoClick();

        /**
         * count is the amount per tap and attach the running total of the current combo.
         */
        void onSendGift(String giftid, int count, int attach);

        /**
         * Used instead of onSendGift for gifts whose isRmbGift is true, passing the gift's price.
         */
        void onBuyGift(String id, long price);
    }
}
