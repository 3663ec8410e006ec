/*
 * Lists the user's MyHorseItem entries from the w1/users/horse endpoint in a three-column grid.
 * Tapping a cell activates that item, and the plus button buys again whichever item is active.
 * Every list change (first load, pull-to-refresh or activation) ends by posting the shared
 * ZuoJiaListData event. The main-thread subscriber then stops the indicators and picks between the
 * normal grid and one full-size empty placeholder. The placeholder image is decoded on a worker
 * thread and returned as a BitmapData event, with bitmap ownership guarded by the activity's
 * monitor. EventBus registration happens before super.onCreate and ends in onDestroy.
 */
package com.bratetix.taobaobei.module.personal.zuojia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.myzuojia.MyHorseItem;
import com.bratetix.taobaobei.pojo.myzuojia.MyHorseResponse;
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
import lib.util.DateUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyZuoJiaActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_plus;
    private PullLayout pullView;
    private MyRecyclerView rv_horselist;
    /**
     * Backing list, shared by reference with LiveAdapter. When the list is empty, one null entry
     * is added as the placeholder row.
     */
    private ArrayList<MyHorseItem> mLives;
    private LiveAdapter mLiveAdapter;
    /**
     * Side length in pixels of each grid cell, one third of the screen width; e.g. a 1080 px wide
     * screen gives 360.
     */
    private int mCoverSize;
    /**
     * Click listeners cached by horse id, so rebinding a cell reuses one listener per id. The
     * cache is cleared whenever a reply replaces the list.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    private ExecutorService mExecutorService;
    /**
     * Current placeholder-bitmap holder. Null means no load has started or the bitmap was
     * released. A finishing worker compares this holder's identity, under the activity lock, to
     * learn whether its result is still wanted.
     */
    private BitmapData bitmapData;
    private ImageView mNoUserImageView;
    /**
     * One shared instance is posted for every list change. It carries no data; only its type
     * routes it to onListDataChange.
     */
    private ZuoJiaListData listDataChange = new ZuoJiaListData();


    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyZuoJiaActivity.class);
        } else {
            intent.setClass(context, MyZuoJiaActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_myzuojia);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers before super.onCreate, so an event posted during that setup is not missed.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Only pull-down refresh is used; the list is not paged.
        pullView.setNeedFooter(false);
        initLiveList();
        // onListDataChange dismisses this progress, and both the success and failure paths of
        // queryMyHorse reach it.
        showProgress();
        queryMyHorse();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_plus = (TextView) findViewById(R.id.tv_plus);
        rv_horselist = (MyRecyclerView) findViewById(R.id.rv_horselist);
        pullView = (PullLayout) findViewById(R.id.pullView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_plus.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                queryMyHorse();
            }
        });

    }

    /**
     * Picks the cell type for the whole list: true draws horse cells, false draws one full-size
     * placeholder. It is set only in onListDataChange, just before notifyDataSetChanged.
     */
    private boolean haveListData = true;
    /**
     * Tapping the empty placeholder closes this screen and posts an event tagged
     * MYZUOJIA_TO_PERSONAL for whichever subscriber handles navigation.
     */
    private View.OnClickListener noUserClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
            EventBus.getDefault().post(new MyZuoJiaToZuoJiaEvent(MyZuoJiaToZuoJiaEvent.MYZUOJIA_TO_PERSONAL));
        }
    };

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_plus:
                // Acts only when some entry is active. With none active, the tap does nothing.
                MyHorseItem validHorse = getValidHorse();
                if (validHorse != null) {
                    buy(validHorse.id);
                }
                break;
        }
    }

    /**
     * Returns the first non-null entry whose active equals 1, skipping the placeholder null. It
     * returns null when no entry is active or the list is empty.
     */
    private MyHorseItem getValidHorse() {
        MyHorseItem item = null;
        for (MyHorseItem horse : mLives) {
            if (horse != null) {
                if (horse.active == 1) {
                    item = horse;
                    break;
                }
            }
        }
        return item;
    }

    private void initLiveList() {
        DisplayMetrics dm = DisplayUtil.getDisplayMetrics(this);
        mCoverSize = dm.widthPixels / 3;
        mLives = new ArrayList<MyHorseItem>();
        mLiveAdapter = new LiveAdapter(this, mLives);
        // Three columns, matching mCoverSize as a third of the width.
        rv_horselist.setLayoutManager(new GridLayoutManager(this, 3));
        rv_horselist.setAdapter(mLiveAdapter);
    }

    private void queryMyHorse() {
        String url = NetConfig.HOST + "w1/users/horse?";
        HttpUtils.getInstance().get(url, null, new HttpListener() {
            @Override
            public void onHttpSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    MyHorseResponse dataResponse = gson.fromJson(response, MyHorseResponse.class);
                    // Only a 200 reply replaces the list and listeners; any other code leaves them
                    // as they were. A null or empty data array clears the list, and
                    // onListDataChange turns that into the placeholder.
                    if (dataResponse.getApi_code().equals("200")) {
                        ArrayList<MyHorseItem> lives = dataResponse.data;
                        mLives.clear();
                        clearItemListener();
                        if (lives != null && lives.size() != 0) {
                            mLives.addAll(lives);
                        }
                    }
                } catch (Exception e) {

                }
                // Posted after success, a parse failure or a non-200 code alike, so the refresh
                // and progress indicators stop in each case.
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onException(Throwable e) {
                // A network failure also posts, leaving the list unchanged.
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ZuoJiaListData data) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        if (mLives == null || mLives.size() == 0 || mLives.get(0) == null) {
            haveListData = false;
            // The size check stops repeated refreshes from adding a second null row.
            if (mLives.size() == 0) {
                mLives.add(null);
            }
            loadBitmap(); //加载默认图片
        } else {
            haveListData = true;
            clearBitmapData();
        }
        mLiveAdapter.notifyDataSetChanged();
    }

    private void loadBitmap() {
        if (mExecutorService == null) {
            // Created lazily on first use and shut down in onDestroy.
            mExecutorService = Executors.newCachedThreadPool();
        }

        // A non-null bitmapData means a load is already running or done, so a repeat call starts
        // nothing.
        if (bitmapData == null) {
            bitmapData = new BitmapData();
            final BitmapData data = bitmapData;
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    int resid = R.drawable.rectangle;
                    Bitmap bitmap = BitmapUtil.resToBitmap(getResources(), resid);
                    // Locks on the activity, the same monitor clearBitmapData holds. If
                    // clearBitmapData ran or a newer holder took over in the meantime, the decoded
                    // bitmap is recycled here instead of kept.
                    synchronized (MyZuoJiaActivity.this) {
                        if (bitmapData != data) {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        data.bitmap = bitmap;
                    }
                    // Posted outside the lock. onLoadBitmap receives it on the main thread.
                    EventBus.getDefault().post(data);
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData bitmapData) {
        if (bitmapData != null) {
            Bitmap bitmap = bitmapData.bitmap;
            // Skips a bitmap recycled since it was posted, and skips when no placeholder cell has
            // been bound yet. In that case showNoUserBitmap applies the bitmap once the cell
            // binds.
            if (bitmap != null && !bitmap.isRecycled() && mNoUserImageView != null) {
                mNoUserImageView.setImageBitmap(bitmap);
            }
        }
    }

    private void showNoUserBitmap() {
        // Runs on each placeholder bind, to apply a bitmap that finished loading before the cell
        // existed.
        onLoadBitmap(bitmapData);
    }

    @Override
    public void onDestroy() {
        // Unregisters first so no event is delivered during teardown.
        EventBus.getDefault().unregister(this);
        clearItemListener();
        if (mExecutorService != null) {
            // shutdownNow also interrupts a running decode. A decode that still completes finds
            // bitmapData cleared below and recycles its own result.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        clearBitmapData();
        super.onDestroy();
    }

    /**
     * Synchronized on the activity so it cannot interleave with a worker deciding whether to keep
     * its bitmap.
     */
    private synchronized void clearBitmapData() {
        if (bitmapData != null) {
            Bitmap bitmap = bitmapData.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmapData = null;
        }
    }

    /**
     * 购买座驾
     */
    private void buy(String id) {
        // The request body is empty and the id goes in the path. On 200 it refreshes user info and
        // reloads the list so the new expiration shows.
        showProgress();
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/horse/buy/" + id + "?", params, new HttpListener() {
            @Override
            public void onHttpSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(response, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.ZuoJia_tip_1)));
                        getSelfUserInfo();
                        queryMyHorse();
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.ZuoJia_tip_2)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }

            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }
        });
    }

    /**
     * 激活座驾
     */
    private void activeHorse(MyHorseItem item) {
        // Activates by id on the server. On 200 the list is patched locally rather than reloaded.
        showProgress();
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/users/horse/active/" + item.id + "?", null, new HttpListener() {
            @Override
            public void onHttpSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(response, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.ZuoJia_tip_3)));
                      // Clears every active flag before marking this item, so at most one entry is
                      // active. getValidHorse depends on that.
                      for(MyHorseItem horse :mLives){
                          horse.active =0;
                      }
                        item.active=1;
                        // Reposting makes onListDataChange redraw the cells with the new active
                        // marks.
                        EventBus.getDefault().post(listDataChange);
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.ZuoJia_tip_4)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }

            @Override
            public void onException(Throwable e) {
                super.onException(e);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }
        });
    }


    /**
     * Draws either horse cells or the single placeholder. haveListData decides this for the whole
     * list at once, not row by row.
     */
    private class LiveAdapter extends BaseAdapter<LiveHolder, MyHorseItem> {

        public LiveAdapter(Context context, ArrayList<MyHorseItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // Using a separate type for placeholder mode stops the recycler from reusing a
            // horse-cell view as the placeholder, or the reverse.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Chooses the layout from haveListData, the same flag getItemViewType uses.
            View view = haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_myhorselist, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_myzuoija_empty, parent, false);
            return view;
        }

        @Override
        protected LiveHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new LiveHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(LiveHolder holder, int position) {
            if (haveListData) {
                MyHorseItem item = getItem(position);
                if (item == null) {
                    return;
                }
                // Cells are forced square at mCoverSize.
                holder.itemView.getLayoutParams().width = mCoverSize;
                holder.itemView.getLayoutParams().height = mCoverSize;
                holder.tv_name.setText(item.horse.name);
                if (item.active == 1) {
                    holder.iv_valid.setVisibility(View.VISIBLE);
                } else {
                    holder.iv_valid.setVisibility(View.INVISIBLE);
                }
                ImageUtil.showUrl(getContext(), holder.iv_car, 150, 150, NetConfig.getImageUrl(item.horse.images));
                long d = 0;
                String expiration = item.expiration;
                // A missing expiration becomes the epoch-0 date, which lies in the past, so the
                // cell shows 0 days.
                if (TextUtils.isEmpty(expiration)) {
                    expiration = DateUtil.formatDate(0L, "yyyy-MM-dd HH:mm:ss");
                }
                long current = DateUtil.formatDate(expiration, "yyyy-MM-dd HH:mm:ss");
                long now = DateUtil.getCurrentMS();
                // Counts whole days left, truncated by integer division and clamped at 0. E.g. 2.5
                // days ahead is 216000000 ms, and 216000000 / 86400000 = 2.
                d = (current - now) / (24 * 3600 * 1000);
                if (d < 0) {
                    d = 0;
                }
                holder.tv_day.setText(String.valueOf(d));
                // Reuses the cached listener for this id, so a rebind does not allocate a new one.
                holder.itemView.setOnClickListener(addItemListener(item.id, item));
            } else {
                holder.itemView.setOnClickListener(noUserClick);
                // The placeholder takes the recycler's full size, so the empty state fills the
                // list area.
                holder.itemView.getLayoutParams().height = rv_horselist.getHeight();
                holder.itemView.getLayoutParams().width = rv_horselist.getWidth();
                // Kept so onLoadBitmap can set the image when the background load finishes.
                mNoUserImageView = holder.iv_nouser;
                showNoUserBitmap();
            }
        }
    }

    /**
     * Returns the cached listener for id, or creates one bound to item. Because the cache is keyed
     * by id, duplicate ids share the first item's listener until the cache is cleared.
     */
    private ItemClickListener addItemListener(String id, MyHorseItem item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<String, ItemClickListener>();
        }
        ItemClickListener listener = mUserInfoListeners.get(id);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(id, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Serves both layouts. Ids missing from the inflated layout leave their fields null, so only
     * the current mode's fields are used.
     */
    private class LiveHolder extends RecyclerView.ViewHolder {
        public ImageView iv_nouser;
        private ImageView iv_car;
        private TextView tv_day;
        private TextView tv_name;
        private ImageView iv_valid;

        public LiveHolder(View itemView) {
            super(itemView);
            iv_car = (ImageView) itemView.findViewById(R.id.iv_car);
            tv_day = (TextView) itemView.findViewById(R.id.tv_day);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            iv_valid = (ImageView) itemView.findViewById(R.id.iv_valid);
            iv_nouser = (ImageView) itemView.findViewById(R.id.iv_nouser);
        }
    }

    /**
     * Activates the item it was created with, captured at first bind.
     */
    private class ItemClickListener implements View.OnClickListener {
        private MyHorseItem mItem;

        public ItemClickListener(MyHorseItem item) {
            this.mItem = item;
        }

        @Override
        public void onClick(View v) {
            activeHorse(mItem);
        }
    }
}
