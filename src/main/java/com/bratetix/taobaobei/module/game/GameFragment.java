/*
 * Shows a two-column grid of games fetched from the server, with a background image decoded off
 * the main thread and the user's balance in the header. getGames refills mGames in place and then
 * posts the shared empty GameListData event. onGameListChange receives it on the main thread, ends
 * the pull-to-refresh and redraws the adapter. loadBitmap decodes the background in a worker and
 * posts the BitmapData holder to onLoadBitmap. The worker and onDestroy share bitmapData under the
 * fragment's lock, and onDestroy nulls the field to tell an in-flight decode to drop its result.
 */
package com.bratetix.taobaobei.module.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.guizu.BitmapData;
import com.bratetix.taobaobei.module.personal.balance.MyBalance2Activity;
import com.bratetix.taobaobei.module.room.PasswordEntryActivity;
import com.bratetix.taobaobei.module.room.WatchLiveActivity;
import com.bratetix.taobaobei.pojo.game.GameItem;
import com.bratetix.taobaobei.pojo.game.GameListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.GridLayoutManager;
import lib.util.BitmapUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GameFragment extends BaseFragment {

    /**
     * The same list instance is handed to the adapter, so getGames must clear and refill it rather
     * than assign a new list, or the grid would keep showing the old one.
     */
    private ArrayList<GameItem> mGames;
    private GameAdapter mGameAdapter;

    private ImageView iv_bg;
    private ImageView iv_plus;
    private ImageView iv_entermima;
    private TextView tv_youxibi;
    private MyRecyclerView rv_games;
    private AppBarLayout appbar;
    private PullLayout pullView;

    /**
     * Carries no data; one instance is posted after every fetch, whether it succeeded or failed,
     * only to say that mGames may have changed.
     */
    private GameListData gameListData = new GameListData();

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_game);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both the game list and the background report back only through EventBus, so the fragment
        // stays registered from here until onDestroy unregisters it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        loadBitmap();
        // The pull view is set up for a header refresh only: no footer, and a 150 delay distance
        // before the pull takes effect.
        pullView.setPullableView(rv_games);
        pullView.setNeedFooter(false);
        pullView.setFooterStayTime(0);
        pullView.setDelayDist(150);

        initGameList();
        // Every path of the getGames callback calls dismissProgress, so this spinner cannot stay
        // up after a response or an error.
        showProgress();
        getGames();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so a balance changed elsewhere while the fragment was hidden
        // shows on return.
        tv_youxibi.setText(App.getApp().getUserInfo().balance);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = findViewById(R.id.iv_bg);
        iv_plus = findViewById(R.id.iv_plus);
        iv_entermima = findViewById(R.id.iv_entermima);
        tv_youxibi = findViewById(R.id.tv_youxibi);
        rv_games = findViewById(R.id.rv_games);
        appbar = findViewById(R.id.appbar);
        pullView = findViewById(R.id.pullView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_plus.setOnClickListener(this);
        iv_entermima.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                getGames();
            }
        });
        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // An offset of 0 means the app bar is fully expanded; any collapse gives a
                // negative offset, which turns the pull header off.
                pullView.setCanPullHead(i == 0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_entermima:
                PasswordEntryActivity.startFrom(getActivity());
                break;
            case R.id.iv_plus:
                MyBalance2Activity.startFrom(getActivity(), null);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a decode that is still running, but the decode may still finish,
        // which is why the worker rechecks bitmapData under the lock.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Same lock as the worker in loadBitmap; setting bitmapData to null here is the signal the
        // worker checks before it keeps a freshly decoded bitmap.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmapData = null;
            }
        }
        EventBus.getDefault().unregister(this);
        // Drops the cached click listeners and the game items they hold.
        clearGameListener();
        super.onDestroy();
    }

    private BitmapData bitmapData;
    private ExecutorService mExecutorService;

    /**
     * The executor and the holder are created lazily and reused. The holder is captured in a final
     * local so the worker can compare it with the current field to see whether onDestroy ran
     * meanwhile. If the holder already has a live bitmap, the worker skips decoding and just
     * reposts it.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        if (bitmapData == null) {
            bitmapData = new BitmapData();
        }
        final BitmapData data = bitmapData;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int resid = R.drawable.gamelistbg;
                Bitmap bitmap = data.bitmap;
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.resToBitmapHD(getResources(), resid);
                    synchronized (GameFragment.this) {
                        if (bitmapData != data) {
                            // The page was destroyed during the decode, so the bitmap is not kept.
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        data.bitmap = bitmap;
                    }
                }
                // Posted from the worker thread; the MAIN thread mode on onLoadBitmap moves
                // delivery to the UI thread.
                EventBus.getDefault().post(data);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            // The bitmap can be recycled between the post and this delivery if onDestroy runs in
            // that gap, so a recycled bitmap is skipped.
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_bg.setImageBitmap(bitmap);
            }
        }
    }

    private void initGameList() {
        mGames = new ArrayList<>();
        mGameAdapter = new GameAdapter(getActivity(), mGames);
        // Two columns; afterBindViewHolder pads the cards by column based on whether the position
        // is even or odd.
        rv_games.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        rv_games.setAdapter(mGameAdapter);
    }


    private class GameAdapter extends BaseAdapter<GameHolder, GameItem> {

        public GameAdapter(Context context, ArrayList<GameItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_game_card_list, parent, false);
        }

        @Override
        protected GameHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return new GameHolder(view);
        }

        @Override
        protected void afterBindViewHolder(GameHolder holder, int position) {
            // Card height is half the screen width times 1.4. The width is halved as an int first,
            // so a 1081 px screen gives 540 * 1.4 = 756.
            holder.itemView.getLayoutParams().height = (int) (DisplayUtil.getDisplayMetrics(getContext()).widthPixels / 2 * (float) 1.4);
            int padbase = DisplayUtil.dip2px(10, getContext());
            // Even positions are the left column. With padbase at 10dp, a left card gets 15dp
            // outside and 5dp inside, and a right card the mirror, so the middle gap (5 + 5) is
            // 10dp and both outer edges are 15dp.
            if (position % 2 == 0) {
                holder.itemView.setPadding((int) (padbase * 1.5), padbase, (int) (padbase * 0.5), 0);
            } else {
                holder.itemView.setPadding((int) (padbase * 0.5), padbase, (int) (padbase * 1.5), 0);
            }

            GameItem item = getItem(position);
            holder.tv_num.setText(String.valueOf(item.online));
            ImageUtil.showUrl(getContext(), holder.iv_ico, item.imgbig);
            // One listener is reused per gameid instead of a new one on every bind.
            holder.tv_play.setOnClickListener(addGameListener(item.gameid,item));
        }

    }

    private class GameHolder extends RecyclerView.ViewHolder {

        public TextView tv_num;
        public TextView tv_play;
        public ImageView iv_ico;

        public GameHolder(View itemView) {
            super(itemView);
            tv_num = itemView.findViewById(R.id.tv_num);
            tv_play = itemView.findViewById(R.id.tv_play);
            iv_ico = itemView.findViewById(R.id.iv_ico);
        }
    }

    /**
     * Asks for the list with datatype=room. Only an api_code of exactly "200" replaces the list; a
     * null or empty data array then clears it. Any other code, or a parse error, leaves the
     * current games unchanged.
     */
    private void getGames() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("datatype", "room");
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/game/list?", params, new HttpListener() {
            @Override
            public void onException(Throwable throwable) {
                dismissProgress();
                // Ends the pull to refresh; the list keeps the games it had.
                EventBus.getDefault().post(gameListData);
            }

            @Override
            public void onHttpSuccess(String result) {
                try {
                    Gson gs = new Gson();
                    GameListResponse responseResult = gs.fromJson(result, GameListResponse.class);
                    // A missing api_code throws here; the empty catch swallows it, and the list
                    // keeps its previous games.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<GameItem> games = responseResult.data;
                        mGames.clear();
                        if (games != null && games.size() != 0) {
                            mGames.addAll(games);
                        }
                    }
                } catch (Exception e) {
                }
                dismissProgress();
                EventBus.getDefault().post(gameListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGameListChange(GameListData event) {
        // Ends the refresh header whether the load came from a pull or from the first load in
        // afterOnCreate.
        pullView.headFinish();
        mGameAdapter.notifyDataSetChanged();
    }

    /**
     * mItem is read at click time, so when addGameListener swaps in a newer item, the click opens
     * that item's room.
     */
    private class GameClick implements View.OnClickListener {

        private GameItem mItem;

        public GameClick(GameItem game) {
            mItem = game;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("roomnumber", mItem.roomnumber);
            intent.putExtra("mode2", WatchLiveActivity.MODE2_GAME);
            WatchLiveActivity.startFrom(getContext(), intent);
        }
    }

    /**
     * Keyed by gameid, created on first use and emptied in onDestroy.
     */
    private HashMap<String, GameClick> mUserInfoListeners;

    /**
     * For example, binding game "g1" twice returns the listener made the first time, now pointing
     * at the second item.
     */
    private GameClick addGameListener(String id, GameItem item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        GameClick listener = mUserInfoListeners.get(id);
        if (listener == null) {
            listener = new GameClick(item);
            mUserInfoListeners.put(id, listener);
        }
        // A refresh may bring the same game with another room number.
        listener.mItem = item;
        return listener;
    }

    private void clearGameListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

}
