/*
 * A horizontal strip of images. queryDetail fetches the detail JSON, parses it into
 * WaWaDetailResponse with Gson and, when api_code is "200", refills mImgs with one PicItem per
 * image URL. It then posts a WaWaDetailData, and onDynamicDataChange answers on the main thread by
 * calling notifyDataSetChanged. The strip therefore refreshes only while registerEventBus is in
 * effect. The adapter loads each thumbnail through ImageUtil and attaches a cached per-position
 * ItemClick that opens LargePicActivity with the whole list and the tapped position.
 */
package com.bratetix.taobaobei.widget.view.wawaroombottom.detail;

import android.content.Context;
import android.content.Intent;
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

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.shop.wawa.WaWaDetailResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.activity.largepic.LargePicActivity;
import com.bratetix.taobaobei.widget.activity.largepic.PicItem;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WaWaRoomDetailRL extends RelativeLayout {

    private LinearLayout parentLL;
    private MyRecyclerView rv_detail;

    /**
     * The adapter's backing list. It is changed in place and never replaced, so the adapter always
     * sees its current contents.
     */
    private ArrayList<PicItem> mImgs;

    /**
     * One reused instance; it carries no data and serves only as the refresh signal.
     */
    private WaWaDetailData dynamicDetailData = new WaWaDetailData();
    private WaWaDetailResponse mDynamic;

    private WaWaPicAdapter mWaWaPicAdapter;

    /**
     * Click listeners keyed by adapter position and created lazily. The map is emptied when the
     * list is refilled and on unregisterEventBus.
     */
    private HashMap<Integer, ItemClick> itemListener;

    /**
     * Created on the first tap and reused; putExtra overwrites the previous position and list each
     * time.
     */
    private Intent largePhotoIntent;

    public WaWaRoomDetailRL(Context context) {
        super(context);
        init();
    }

    public WaWaRoomDetailRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaWaRoomDetailRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WaWaRoomDetailRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        parentLL = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_wawaroom_detail, this, false);
        rv_detail = (MyRecyclerView) parentLL.findViewById(R.id.rv_detail);
        addView(parentLL);
        initListView();
    }

    private void initListView() {
        mImgs = new ArrayList<>();
        mWaWaPicAdapter = new WaWaPicAdapter(getContext(), mImgs);
        // A horizontal layout manager that is not reversed.
        rv_detail.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rv_detail.setAdapter(mWaWaPicAdapter);
    }

    public void queryDetail() {
        // The path is fixed, so every call fetches the same detail regardless of room.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/post/detail/303?", null, new HttpListener() {
            @Override
            public void onHttpSuccess(String result) {
                // Any exception here is swallowed. An empty or malformed response, which leaves
                // mDynamic or api_code null, keeps the current images.
                try {
                    Gson gson = new Gson();
                    mDynamic = gson.fromJson(result, WaWaDetailResponse.class);
                    if (mDynamic.getApi_code().equals("200")) {
                        ArrayList<String> larges = mDynamic.imgs;
                        // A missing or empty imgs list keeps the old images, yet the event is
                        // still posted. For example, a second response without imgs still shows
                        // the first response's pictures.
                        if(larges!=null&&larges.size()!=0){
                            mImgs.clear();
                            // The cached listeners go with the old items; new ones are made as
                            // rows bind again.
                            clearItemListener();
                            for(int i=0;i<larges.size();i++){
                                PicItem img = new PicItem();
                                img.large=larges.get(i);
                                // The same URL serves as both thumbnail and full image.
                                img.thum=larges.get(i);
                                mImgs.add(img);
                            }
                        }
                        // Posted instead of notifying the adapter directly so notifyDataSetChanged
                        // runs on the main thread through onDynamicDataChange.
                        EventBus.getDefault().post(dynamicDetailData);
                    }

                } catch (Exception e) {
                }
            }

            // Network failures are ignored and the strip keeps whatever it showed.
            @Override
            public void onException(Throwable e) {

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicDataChange(WaWaDetailData event) {
        mWaWaPicAdapter.notifyDataSetChanged();
    }

    public void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    public void unregisterEventBus() {
        // Also drops the cached listeners, so rows bound later get new ItemClick objects.
        clearItemListener();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns the same listener for a position until the map is cleared. Binding position 2 twice
     * yields one object instead of a new listener per bind.
     */
    private ItemClick addItemListener(int position) {
        if(itemListener == null){
            itemListener= new HashMap<>();
        }
        ItemClick listener = itemListener.get(position);
        if (listener == null) {
            listener = new ItemClick(position);
            itemListener.put(position, listener);
        }

        return listener;
    }

    private void clearItemListener() {
        if (itemListener != null) {
            itemListener.clear();
        }
    }

    private class WaWaPicHolder extends RecyclerView.ViewHolder {
        public ImageView iv_pic;

        public WaWaPicHolder(View itemView) {
            super(itemView);
            iv_pic = (ImageView) itemView.findViewById(R.id.iv_pic);
        }
    }

    private class ItemClick implements View.OnClickListener{
        private int position;
        public ItemClick(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (largePhotoIntent == null) {
                largePhotoIntent = new Intent();
            }
            largePhotoIntent.putExtra("position", position);
            // The position indexes into the list sent with it. Both come from mImgs at the moment
            // of the tap.
            largePhotoIntent.putExtra("list", mImgs);
            LargePicActivity.startFrom(getContext(), largePhotoIntent);
        }
    }

    private class WaWaPicAdapter extends BaseAdapter<WaWaPicHolder, PicItem> {

        public WaWaPicAdapter(Context context, ArrayList<PicItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // parent is passed only for layout params; the row is not attached here.
            return LayoutInflater.from(getContext()).inflate(R.layout.item_wawaroom_detail, parent, false);
        }

        @Override
        protected WaWaPicHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {

            return new WaWaPicHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(WaWaPicHolder holder, int position) {
            PicItem picItem = getItem(position);
            // The thumbnail path is turned into a full URL by NetConfig.getImageUrl before
            // loading.
            ImageUtil.showUrl(getContext(),holder.iv_pic,NetConfig.getImageUrl(picItem.thum));
            holder.itemView.setOnClickListener(addItemListener(position));
        }
    }
}
