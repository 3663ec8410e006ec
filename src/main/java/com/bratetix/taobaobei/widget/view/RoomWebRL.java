/*
 * Hosts a web-based game inside a room screen and routes touches between that game, the room page
 * and drag gestures. Once the view has been laid out and a RoomInfo is set, checkGame reads which
 * URLs the room provides. It then picks one of four modes, sizes the game container from the
 * measured width and loads the page. In the two full-screen modes a transparent touchView catches
 * every event, and onTouch forwards each one to the game or the room page. It also tracks drags to
 * slide the game panel and report moves and finished swipes to the Listener. Page navigations that
 * carry command markers are turned into native actions, such as balance refresh, payment and
 * opening a URL, instead of being loaded.
 */
package com.bratetix.taobaobei.widget.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.module.personal.balance.MyBalanceActivity;
import com.bratetix.taobaobei.module.room.extra.Touch;
import com.bratetix.taobaobei.pojo.room.RoomInfo;
import com.bratetix.taobaobei.widget.activity.WebActivity;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

import lib.util.DateUtil;
import lib.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * WebView
 * <p>
 * 全屏游戏模式 2，web
 * 底部游戏模式 1，webview
 */
public class RoomWebRL extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {
    /**
     * Values of mMode1, chosen by checkGame from the RoomInfo URLs; the isBottomGame, isFullGame
     * and isNoGame queries, the routing in onTouch and the animate methods all branch on them.
     */
    public static final int MODE1_NORMAL = 0;
    public static final int MODE1_BOTTOMGAME = 1;
    public static final int MODE1_FULLGAME = 2;
    public static final int MODE1_FULLBOTTOMGAME = 3;
    /**
     * Set by the first layout; setRoomInfo sizes the game only once this is true, because
     * checkGame derives every size from touchView's measured width and height, which are zero
     * before layout.
     */
    private boolean isLayouted = false;
    private boolean isGameRoom = false;
    private View parentView;
    private FrameLayout gameFL;
    private WebView wv_game;
    private RoomInfo mRoomInfo;
    private RelativeLayout.LayoutParams gameFLLP;
    private FrameLayout.LayoutParams wv_gameLP;


    /**
     * Per-gesture state: lockXY latches once a direction is chosen, at most one of the four move
     * flags is then true, and clearTouch resets all of them when the gesture ends.
     */
    private boolean lockXY = false;
    private boolean moveDown = false;
    private boolean moveUp = false;
    private boolean moveLeft = false;
    private boolean moveRight = false;
    private Listener listener;
    private int mBottomGameHeight;//实时底部游戏高度
    /**
     * Zero means no reserved strip; otherwise down and move events in this bottom band reach only
     * the game and skip drag tracking.
     */
    private int mFullGameTouchHeight;//全屏游戏 底部区域高度
    private int mMode1 = MODE1_NORMAL;//1 底部游戏，2全屏游戏，3底部游戏在底部

    /**
     * Samples of the current gesture, created on first use; only the first and last entries are
     * read, for the offsets and elapsed time reported to the listener.
     */
    private ArrayList<Touch> mTouches;
    private View touchView;
    private boolean webInited = false;
    private ImageView iv_more;
    private View moreLL;
    private TextView tv_chat;
    private TextView tv_gift;
    private View v_line_gift;
    private TextView tv_close;
    private View roomView;

    public RoomWebRL(@NonNull Context context) {
        super(context);
        init();
    }

    public RoomWebRL(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoomWebRL(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomWebRL(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Only the first layout configures the WebView and picks the mode, because initWebView sets
     * webInited; after that, mode changes come only through setRoomInfo.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        isLayouted = true;
        if (!webInited) {
            initWebView();
            checkGame();
        }
    }

    private void init() {
        // Inflated with attachToRoot false and then added explicitly, so parentView is the
        // inflated root and its layout params can be read below.
        parentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_roomweb, this, false);
        addView(parentView);
        gameFL = (FrameLayout) parentView.findViewById(R.id.gameFL);
        gameFLLP = (LayoutParams) gameFL.getLayoutParams();
        wv_game = (WebView) parentView.findViewById(R.id.wv_game);
        wv_gameLP = (FrameLayout.LayoutParams) wv_game.getLayoutParams();
        touchView = parentView.findViewById(R.id.touchView);
        iv_more = (ImageView) parentView.findViewById(R.id.iv_gamemore);
        moreLL = parentView.findViewById(R.id.moreLL);
        tv_chat = (TextView) parentView.findViewById(R.id.tv_chat);
        tv_gift = (TextView) parentView.findViewById(R.id.tv_gift);
        v_line_gift = parentView.findViewById(R.id.v_line_gift);
        tv_close = (TextView) parentView.findViewById(R.id.tv_close);

        // The chat/gift/close menu stays hidden until iv_gamemore is tapped; any touch on
        // touchView or any menu choice hides it again.
        moreLL.setVisibility(INVISIBLE);

        iv_more.setOnClickListener(this);
        tv_chat.setOnClickListener(this);
        tv_gift.setOnClickListener(this);
        tv_close.setOnClickListener(this);
        touchView.setOnTouchListener(this);
    }

    public void setRoomView(View roomView) {
        this.roomView = roomView;
    }

    /**
     * Calling this before layout only stores the info, and the first onLayout applies it; calling
     * it after layout recomputes the mode at once, so both orders end with checkGame seeing the
     * info.
     */
    public void setRoomInfo(RoomInfo mRoomInfo) {
        this.mRoomInfo = mRoomInfo;
        if (isLayouted) {
            initWebView();
            checkGame();
        }
    }

    public void onResume() {
        wv_game.reload();
    }

    /**
     * Besides hiding the gift entry, isGameRoom makes onTouch forward events without sliding the
     * panel or reporting drags.
     */
    public void gameRoomInit() {
        //游戏房间，不显示送礼物及其分割线
        isGameRoom = true;
        tv_gift.setVisibility(GONE);
        v_line_gift.setVisibility(GONE);
    }

    /**
     * Events are handled only when room info is set and touchView is visible, which checkGame
     * allows only in the two full-screen modes; returning true in every case makes touchView
     * consume the whole sequence.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        moreLL.setVisibility(INVISIBLE);
        if (mRoomInfo != null) {
            if (mMode1 == MODE1_FULLBOTTOMGAME) {
                // Splits by height: with touchView 1920 px tall and mBottomGameHeight 540, a touch
                // at y below 1380 goes to the room page and the rest goes to the game. Every event
                // of the sequence is routed by its own y.
                if (event.getY() < touchView.getHeight() - mBottomGameHeight) {
                    //不在底部以下，拖手势实质上交给房间页面去处理，即上层并不是RoomWebRL
                    roomView.dispatchTouchEvent(event);
                } else {
                    gameFL.dispatchTouchEvent(event);
                }
            } else if (mMode1 == MODE1_FULLGAME) {
                // The game receives every event first; the gesture tracking below runs in addition
                // to it.
                gameFL.dispatchTouchEvent(event);
                // With touchView 1920 px tall and mFullGameTouchHeight 300, down and move events
                // below y 1620 return here unrecorded, while UP and CANCEL still fall through and
                // end the gesture.
                if (mFullGameTouchHeight > 0 && event.getY() > touchView.getHeight() - mFullGameTouchHeight) {
                    //全屏游戏，在底部区域内，按下和移动不处理手势
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                        return true;
                    }
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (listener != null) {
                            listener.onActionDown();
                        }
                        addTouch(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        addTouch(event);
                        lockXY();
                        // In game rooms the sample is still recorded and a direction still
                        // latched, but nothing is slid or reported.
                        if (isGameRoom) {
                            break;
                        }
                        if (mTouches.size() >= 2) {
                            Touch first = mTouches.get(0);
                            Touch last = mTouches.get(mTouches.size() - 1);
                            // Only a rightward drag moves the panel live, by the total x offset
                            // since the first sample; vertical drags are only reported, and a
                            // leftward drag does nothing.
                            if (moveRight) {
                                transGameX(last.x - first.x);
                            } else if (moveDown) {
                                if (listener != null) {
                                    listener.onMoveDown(last.y - first.y);
                                }
                            } else if (moveUp) {
                                if (listener != null) {
                                    listener.onMoveUp(last.y - first.y);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        addTouch(event);
                        if (isGameRoom) {
                            clearTouch();
                            break;
                        }
                        if (mTouches.size() >= 2) {
                            Touch first = mTouches.get(0);
                            Touch last = mTouches.get(mTouches.size() - 1);
                            if (moveRight) {
                                if (listener != null) {
                                    // The second argument is the difference of the first and last
                                    // sample timestamps, not a speed. The list passed is the live
                                    // sample list, which clearTouch empties right after this
                                    // callback, so a listener must copy it to keep it.
                                    listener.onDoneRight(last.x - first.x, last.time - first.time, mTouches);
                                }
                            } else if (moveDown) {
                                if (listener != null) {
                                    listener.onDoneDown(last.y - first.y, last.time - first.time, mTouches);
                                }
                            } else if (moveUp) {
                                if (listener != null) {
                                    listener.onDoneUp(last.y - first.y, last.time - first.time, mTouches);
                                }
                            }
                        }
                        clearTouch();
                        break;
                }
            }
        }
        return true;
    }

    private void addTouch(MotionEvent event) {
        if (mTouches == null) {
            mTouches = new ArrayList<>();
        }
        // Stamps each sample with DateUtil.getCurrentMS so that elapsed time can be measured
        // between the first and last samples.
        mTouches.add(new Touch(event.getX(), event.getY(), DateUtil.getCurrentMS()));
    }

    private void clearTouch() {
        lockXY = false;
        moveLeft = moveRight = moveUp = moveDown = false;
        if (mTouches != null) {
            mTouches.clear();
        }
    }

    /**
     * Picks the drag direction once per gesture from the first and last samples, using the larger
     * axis. Example: (100,100) to (130,110) gives offx 30 and offy 10, so moveRight. If the
     * absolute offsets are equal, the vertical branch wins.
     */
    private void lockXY() {
        if (!lockXY) {
            moveLeft = false;
            moveRight = false;
            moveUp = false;
            moveDown = false;
            if (mTouches == null || mTouches.size() < 2) {
                return;
            }
            float offx = mTouches.get(mTouches.size() - 1).x - mTouches.get(0).x;
            float offy = mTouches.get(mTouches.size() - 1).y - mTouches.get(0).y;
            // Under 10 px on both axes nothing latches, so a later move can still choose; the
            // flags were already cleared above.
            if (Math.abs(offx) < 10 && Math.abs(offy) < 10) {
                return;
            }
            if (offx == 0 && offy != 0) {
                if (offy < 0) {
                    moveDown = false;
                    moveUp = true;
                    moveLeft = false;
                    moveRight = false;
                } else {
                    moveDown = true;
                    moveUp = false;
                    moveLeft = false;
                    moveRight = false;
                }
            } else if (offx != 0 && offy == 0) {
                if (offx < 0) {
                    moveDown = false;
                    moveUp = false;
                    moveLeft = true;
                    moveRight = false;
                } else {
                    moveDown = false;
                    moveUp = false;
                    moveLeft = false;
                    moveRight = true;
                }
            } else if (offx != 0 && offy != 0) {
                if (Math.abs (offx) > Math.abs (offy)) {
                    if (offx < 0) {
                        moveDown = false;
                        moveUp = false;
                        moveLeft = true;
                        moveRight = false;
                    } else {
                        moveDown = false;
                        moveUp = false;
                        moveLeft = false;
                        moveRight = true;
                    }
                }else{
                    if (offy < 0) {
                        moveDown = false;
                        moveUp = true;
                        moveLeft = false;
                        moveRight = false;
                    } else {
                        moveDown = true;
                        moveUp = false;
                        moveLeft = false;
                        moveRight = false;
                    }
                }
            }
            // Latched until clearTouch, so the gesture keeps its first direction even if the
            // finger turns.
            lockXY = true;
        }
    }

    /**
     * Pixel height of the bottom game strip as last set by checkGame. It keeps its previous value,
     * initially 0, in modes that don't set it.
     */
    public int getGameHeight() {

        return mBottomGameHeight;
    }

    /**
     * bottom_url takes precedence over game_url. With only game_url, an empty bottom_url_height
     * gives FULLGAME and a non-empty one gives FULLBOTTOMGAME; with neither URL the mode is
     * NORMAL.
     */
    private void checkGame() {
        if (hasBottomGame()) {
            mMode1 = MODE1_BOTTOMGAME;
            // A hidden touchView receives no touch events, so onTouch does nothing in bottom-only
            // mode.
            disableTouchView();
            iv_more.setVisibility(INVISIBLE);
            gameFL.setVisibility(VISIBLE);
            wv_game.setVisibility(VISIBLE);
            // bottom_url_height is a ratio of width: width 1080 with "0.5" gives a strip 540 px
            // tall.
            float scale = Float.valueOf(mRoomInfo.bottom_url_height);
            mBottomGameHeight = (int) (touchView.getWidth() * scale);
            ViewGroup.LayoutParams lp1 = gameFL.getLayoutParams();
            lp1.width = touchView.getWidth();
            lp1.height = mBottomGameHeight;
            gameFL.setLayoutParams(lp1);

            ViewGroup.LayoutParams lp2 = wv_game.getLayoutParams();
            lp2.width = touchView.getWidth();
            lp2.height = mBottomGameHeight;
            wv_game.setLayoutParams(lp2);
            wv_game.loadUrl(mRoomInfo.bottom_url);

            // Clears any translation left by earlier drags or animations before the new page
            // shows.
            gameFL.setTranslationY(0);
            gameFL.setTranslationX(0);
            if (listener != null) {
                listener.onCheckedBottom();
            }
        } else if (hasFullGame()) {
            String height = mRoomInfo.bottom_url_height;
            if (TextUtils.isEmpty(height))//底部游戏不存在
            {
                mMode1 = MODE1_FULLGAME;
                enableTouchView();
                iv_more.setVisibility(VISIBLE);
                gameFL.setVisibility(VISIBLE);
                wv_game.setVisibility(VISIBLE);
                String touchheight = mRoomInfo.touch_height;
                if (TextUtils.isEmpty(touchheight)) {
                    mFullGameTouchHeight = 0;
                } else {
                    float sc = Float.valueOf(touchheight);
                    // touch_height is also a ratio of the width, like bottom_url_height.
                    mFullGameTouchHeight = (int) (touchView.getWidth() * sc);
                }


                ViewGroup.LayoutParams lp1 = gameFL.getLayoutParams();
                lp1.width = touchView.getWidth();
                lp1.height = touchView.getHeight();
                gameFL.setLayoutParams(lp1);

                ViewGroup.LayoutParams lp2 = wv_game.getLayoutParams();
                lp2.width = touchView.getWidth();
                lp2.height = touchView.getHeight();
                wv_game.setLayoutParams(lp2);
                wv_game.loadUrl(mRoomInfo.game_url);

                gameFL.setTranslationX(0);
                gameFL.setTranslationY(0);
                if (listener != null) {
                    listener.onCheckedFull();
                }
            } else {
                //底部游戏在真实游戏之下
                mMode1 = MODE1_FULLBOTTOMGAME;
                enableTouchView();
                iv_more.setVisibility(INVISIBLE);
                gameFL.setVisibility(VISIBLE);
                wv_game.setVisibility(VISIBLE);
                float scale = Float.valueOf(height);
                // The container still fills the whole view; mBottomGameHeight only marks the lower
                // band that onTouch sends to the game.
                mBottomGameHeight = (int) (touchView.getWidth() * scale);
                ViewGroup.LayoutParams lp1 = gameFL.getLayoutParams();
                lp1.width = touchView.getWidth();
                lp1.height = touchView.getHeight();
                gameFL.setLayoutParams(lp1);

                ViewGroup.LayoutParams lp2 = wv_game.getLayoutParams();
                lp2.width = touchView.getWidth();
                lp2.height = touchView.getHeight();
                wv_game.setLayoutParams(lp2);
                wv_game.loadUrl(mRoomInfo.game_url);

                gameFL.setTranslationY(0);
                gameFL.setTranslationX(0);
                if (listener != null) {
                    listener.onCheckedBottom();
                }
            }
        } else {
            mMode1 = MODE1_NORMAL;
            disableTouchView();
            gameFL.setVisibility(INVISIBLE);
            wv_game.setVisibility(INVISIBLE);
            iv_more.setVisibility(INVISIBLE);
            if (listener != null) {
                listener.onCheckedNoGame();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each menu entry hides the menu before notifying the listener; iv_gamemore only opens it.
        switch (v.getId()) {
            case R.id.tv_gift:
                moreLL.setVisibility(INVISIBLE);
                if (listener != null) {
                    listener.onGiftClick();
                }
                break;
            case R.id.tv_chat:
                moreLL.setVisibility(INVISIBLE);
                if (listener != null) {
                    listener.onChatClick();
                }
                break;
            case R.id.tv_close:
                moreLL.setVisibility(INVISIBLE);
                if (listener != null) {
                    listener.onCloseClick();
                }
                break;
            case R.id.iv_gamemore:
                moreLL.setVisibility(VISIBLE);
                break;
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private boolean hasBottomGame() {
        return mRoomInfo != null && !TextUtils.isEmpty(mRoomInfo.bottom_url);
    }

    private boolean hasFullGame() {
        return mRoomInfo != null && !TextUtils.isEmpty(mRoomInfo.game_url);
    }

    public boolean isBottomGame() {
        return mMode1 == MODE1_FULLBOTTOMGAME || mMode1 == MODE1_BOTTOMGAME;
    }

    public boolean isFullGame() {
        return mMode1 == MODE1_FULLGAME;
    }

    public boolean isNoGame() {
        return mMode1 == MODE1_NORMAL;
    }

    /**
     * Guarded by webInited, so settings and the client are applied once for the life of the view.
     */
    private void initWebView() {
        if (!webInited) {
            webInited = true;
            WebSettings webSettings = wv_game.getSettings();
            webSettings.setUseWideViewPort(true); // 支持HTML的viewport标签
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口
            webSettings.setUserAgentString("User-Agent:Android"); // 设置UA
            webSettings.setAllowFileAccess(true); // 设置可以访问文件
            webSettings.setSupportZoom(true); // 设置支持缩放
            webSettings.setLoadWithOverviewMode(true);//设置WebView在加载的时候是否缩放到合适比例
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setAppCacheEnabled(false);
            webSettings.setDomStorageEnabled(true);
            webSettings.setTextZoom(100);

            webSettings.setJavaScriptEnabled(true);
            // The transparent background lets the room underneath show through the page.
            wv_game.setBackgroundColor(0); // 透明背景
            wv_game.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (!checkUrlNative(url)) {
                        view.loadUrl(url);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Matches by substring in this order, so a URL containing "loadComplete" never reaches the
     * later checks. It returns true when the URL was a command and must not be loaded.
     */
    private boolean checkUrlNative(String url) {
        if (url.contains("loadComplete")) {
            onWebGameLoadComplete();
            return true;
        } else if (url.contains("jscallnative_refresh_balance")) {
            try {
                // The balance is the text after the first "-", e.g.
                // "...jscallnative_refresh_balance-25" gives "25". If formatting fails the raw
                // text is used; if there is no "-", the exception is swallowed and nothing is
                // refreshed.
                String balance = url.split("-")[1];
                try {
                    balance = StringUtil.formatDecimal(Double.valueOf(balance), "0");
                } catch (Exception e) {

                }
                refreshBalance(balance);
            } catch (Exception e) {
            }
            return true;
        } else if (url.contains("jscallnative_pay")) {
            MyBalanceActivity.startFrom(getContext(), null);
            return true;
        } else if (url.contains("jscallnative_openurl_")) {
            try {
                // Takes the text after the first occurrence of the marker, up to any second
                // occurrence, and opens it in WebActivity through the "url" extra.
                String skip = url.split("jscallnative_openurl_")[1];
                Intent intent = new Intent();
                intent.putExtra("url", skip);
                WebActivity.startFrom(getContext(), intent);
            } catch (Exception e) {
            }
            return true;
        }
        return false;
    }

    private void refreshBalance(String balance) {
        // Mutates the shared user info in place, then posts that object on the default EventBus so
        // subscribers can pick up the new balance.
        App.getApp().getUserInfo().balance = balance;
        EventBus.getDefault().post(App.getApp().getUserInfo());
    }

    private void loadWebGameBg() {
        //调用webview中的jsNotifyTs()
        wv_game.loadUrl("javascript:jsNotifyTs()");
    }

    /**
     * Asks the loaded page to run its own balance refresh through a javascript: URL; any exception
     * is swallowed.
     */
    public void callGameRefreshBalance() {
        //调用webview中的refreshBalanceFromNative()
        try {
            wv_game.loadUrl("javascript:refreshBalanceFromNative()");
        } catch (Exception e) {

        }
    }


    private void onWebGameLoadComplete() {
    }

    /**
     * CookieManager.getInstance is process-wide, so this clears cookies for every page that shares
     * it, not just this game. After destroy, wv_game must not be used again.
     */
    public void release() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        wv_game.clearHistory();
        wv_game.destroy();
    }

    public void transGameX(float offx) {
        // The more button moves with the game so it stays attached to the panel while sliding.
        gameFL.setTranslationX(offx);
        iv_more.setTranslationX(offx);
    }

    public void animateGameX(float offx, long viewanitime) {
        gameFL.animate().translationX(offx).setDuration(viewanitime);
        iv_more.animate().translationX(offx).setDuration(viewanitime);
        // Only the exact end positions change touch handling: 0 re-enables touchView and the full
        // width disables it, while other offsets leave it as it was.
        if ((mMode1 == MODE1_FULLGAME) || (mMode1 == MODE1_FULLBOTTOMGAME)) {
            if (offx == 0) {
                enableTouchView();
            } else if (offx == touchView.getWidth()) {
                disableTouchView();
            }
        }
    }

    public void transGameY(float offy) {
        gameFL.setTranslationY(offy);
    }

    /**
     * Mirrors animateGameX vertically: at offset 0 touch is restored, and at exactly the
     * bottom-game height it is disabled. In FULLBOTTOMGAME the container is also shown or hidden.
     */
    public void animateGameY(float offy, final long viewanitime) {
        gameFL.animate().translationY(offy).setDuration(viewanitime);
        if ((mMode1 == MODE1_FULLGAME) || (mMode1 == MODE1_FULLBOTTOMGAME)) {
            if (offy == 0) {
                enableTouchView();
                if (mMode1 == MODE1_FULLBOTTOMGAME) {
                    gameFL.setVisibility(VISIBLE);

                }

            } else if (offy == getGameHeight()) {
                disableTouchView();
                if (mMode1 == MODE1_FULLBOTTOMGAME) {
                    gameFL.setVisibility(INVISIBLE);

                }
            }
        }
    }

    private void disableTouchView() {
        touchView.setVisibility(INVISIBLE);
    }

    private void enableTouchView() {
        touchView.setVisibility(VISIBLE);
    }

    /**
     * Callbacks from onTouch, the menu and checkGame; exactly one of the three onChecked methods
     * fires after each mode selection.
     */
    public interface Listener {
        void onMoveDown(float offy);

        void onMoveUp(float offy);

        void onCloseClick();

        void onChatClick();

        void onGiftClick();

        void onDoneDown(float offy, float vy, ArrayList<Touch> touches);

        void onDoneUp(float offy, float vy, ArrayList<Touch> touches);

        void onDoneRight(float offx, float vx, ArrayList<Touch> touches);

        void onCheckedBottom();

        void onCheckedFull();

        void onCheckedNoGame();

        void onActionDown();
    }
}
