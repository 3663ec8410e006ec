/*
 * Loads the grouped item list from the server the first time the fragment becomes visible and
 * shows it in a three-column grid with a coloured header per group. fix flattens the groups into
 * mHorses, putting a hidden full-width entry before each group, and the span lookup, the adapter
 * and the header callbacks all read that one list. Each request outcome posts a ZuoJiaListData
 * event, whose main-thread subscriber hides the progress and refreshes the adapter. Tapping a cell
 * opens ZuoJiaBuyActivity with that item through click listeners cached by item id, which are
 * dropped on each successful reload and on destroy.
 */
package com.bratetix.taobaobei.module.zuojia;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.application.base.BaseGroupAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.shop.HorseGroup;
import com.bratetix.taobaobei.pojo.shop.HorseItem;
import com.bratetix.taobaobei.pojo.shop.HorseListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.GridLayoutManager;
import lib.util.DateUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZuoJiaListFragment extends BaseFragment {

    private MyRecyclerView rv_zuojia;
    private GroupAdapter mGroupAdapter;

    /**
     * Backing list shared by the adapter and the span lookup; it is cleared and refilled in place
     * so both keep the same reference.
     */
    private ArrayList<HorseItem> mHorses;

    /**
     * Single reusable event with no data; posting it only means the request finished.
     */
    private ZuoJiaListData zuoJiaListData = new ZuoJiaListData();

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_zuojialist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy so onHorseListChange receives the list events.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        rv_zuojia = (MyRecyclerView) findViewById(R.id.rv_zuojia);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // initHorseList must run first: the request callback writes to mHorses and the event
        // subscriber calls mGroupAdapter, and both would be null otherwise.
        showProgress();
        initHorseList();
        queryAllHorse();
    }

    private void initHorseList() {
        mHorses = new ArrayList<>();
        mGroupAdapter = new GroupAdapter(getActivity(), mHorses);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        // Hidden group entries span all 3 columns, so each group starts on a fresh row; a group of
        // 4 items takes a zero-height marker row, then a row of 3 and a row of 1.
        layoutManager.setSpanSizeLookup(new android.support.v7.widget.GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                HorseItem item = mHorses.get(position);
                return item.isInVisible ? 3 : 1;
            }
        });

        rv_zuojia.setLayoutManager(layoutManager);
        rv_zuojia.setAdapter(mGroupAdapter);
    }

    private void queryAllHorse() {
        // Sends no parameters. The event is posted after every outcome, so the progress indicator
        // is always dismissed; only a 200 reply replaces the list.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/horse/list?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                EventBus.getDefault().post(zuoJiaListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    HorseListResponse responseresult = gson.fromJson(string, HorseListResponse.class);
                    if (responseresult.getApi_code().equals("200")) {
                        ArrayList<HorseGroup> groups = responseresult.data;
                        mHorses.clear();
                        // Cached listeners hold the old item objects, so they are dropped together
                        // with the old list; otherwise a cell would open the item from the
                        // previous load.
                        clearHorseListener();
                        if (groups == null || groups.size() == 0) {
                        } else {
                            // 把分组数据展开成列表，每组前插入一个占整行的隐藏项作为分组头
                            mHorses.addAll(fix(groups));
                        }
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(zuoJiaListData);
            }
        });
    }

    /**
     * Flattens the groups in order: each non-empty group gets one hidden entry first, then its
     * items, all stamped with the group's type, name and index. Example: groups A with 2 items and
     * B with 4 give [hidden A, A0, A1, hidden B, B0, B1, B2, B3], with isfirstcolumn true on both
     * hidden entries, A0, B0 and B3 (i = 0 and 3). group_p counts empty groups too, so p_position
     * matches the index in groups. The server items are modified in place rather than copied.
     */
    private ArrayList<HorseItem> fix(ArrayList<HorseGroup> groups) {
        ArrayList<HorseItem> result = new ArrayList<>();
        int group_p = 0;
        for (HorseGroup group : groups) {
            ArrayList<HorseItem> items = group.horses;
            int size = items.size();
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    HorseItem item = new HorseItem();
                    item.type = group.type;
                    item.typeid = String.valueOf(group_p);
                    item.typename = group.name;
                    item.isInVisible = true;
                    item.isfirstcolumn = true;
                    item.p_position = group_p;
                    result.add(item);
                }
                HorseItem horseItem = items.get(i);
                horseItem.type = group.type;
                horseItem.typeid = String.valueOf(group_p);
                horseItem.typename = group.name;
                horseItem.isInVisible = false;
                // Because the hidden entry fills a whole row, the group's items start at column 0,
                // so i % 3 == 0 marks exactly the items that begin a grid row.
                if (i % 3 == 0) {
                    horseItem.isfirstcolumn = true;
                } else {
                    horseItem.isfirstcolumn = false;
                }
                horseItem.p_position = group_p;

                result.add(horseItem);
            }
            group_p++;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        clearHorseListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHorseListChange(ZuoJiaListData event) {
        dismissProgress();
        mGroupAdapter.notifyDataSetChanged();
    }

    private class GroupAdapter extends BaseGroupAdapter<HorseGroupHeadHolder, HorseHolder, HorseItem> {
        /**
         * Set once when the adapter is built. It is true only if the user's VIP end time is
         * positive and still ahead of the current time (milliseconds divided by 1000, so both are
         * in seconds); any exception while reading it gives false.
         */
        private boolean isvip = false;

        public GroupAdapter(Context context, ArrayList<HorseItem> datas) {
            super(context, datas);
            try {
                long viptime = App.getApp().getUserInfo().getVipTimeUtilLong();
                if (viptime > 0) {
                    long current = DateUtil.getCurrentMS() / 1000;
                    if (current < viptime) {
                        isvip = true;
                    } else {
                        isvip = false;
                    }
                } else {
                    isvip = false;
                }
            } catch (Exception e) {
                isvip = false;
            }
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_horselist, parent, false);
        }

        @Override
        public View createGroupItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_horse_group, parent, false);
        }

        @Override
        protected HorseGroupHeadHolder createGroupHolder(ViewGroup parent, View itemView, int viewType) {
            return new HorseGroupHeadHolder(itemView);
        }

        @Override
        protected HorseHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new HorseHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(HorseHolder holder, int position) {
            int width = DisplayUtil.getDisplayMetrics(getContext()).widthPixels / 3;//因为要放三个，所以一定要除以3。
            HorseItem item = getItem(position);
            if (item.isInVisible) {//如果是隐藏的，就应该设置为高度为0,不要让它占位置
                holder.itemView.getLayoutParams().height = 0;
            } else {
                // Visible cells are square with a third of the screen width; a 1080 px wide screen
                // gives 360 × 360 px cells.
                holder.itemView.getLayoutParams().width = width;
                holder.itemView.getLayoutParams().height = width;

                ImageUtil.showUrl(getContext(), holder.iv_car, 150, 150, NetConfig.getImageUrl(item.images));
                holder.tv_name.setText(item.name);
                holder.tv_price.setText(String.valueOf(item.price));
                holder.tv_unit.setText(item.aging_unit);
            }
            // Listeners come from the per-id cache, so rebinding a cell reuses the listener
            // instead of creating a new one.
            holder.itemView.setOnClickListener(addHorseListener(item.id, item));
        }

        @Override
        public void onBindHeaderViewHolder(HorseGroupHeadHolder holder, int position) {
            HorseItem item = getItem(position);
            holder.tv_type.setText(item.typename);
            // Header colours cycle through four backgrounds by group index: index 5 gives 5 % 4 =
            // 1, red. The index is never negative, so one branch always applies.
            if (item.p_position % 4 == 0) {
                holder.tv_type.setBackgroundResource(R.drawable.green_horselist_bg);
            } else if (item.p_position % 4 == 1) {
                holder.tv_type.setBackgroundResource(R.drawable.red_horselist_bg);
            } else if (item.p_position % 4 == 2) {
                holder.tv_type.setBackgroundResource(R.drawable.ora_horselist_bg);
            } else if (item.p_position % 4 == 3) {
                holder.tv_type.setBackgroundResource(R.drawable.blue_horselist_bg);
            }
        }

        @Override
        public long getHeaderId(int position) {
            return super.getHeaderId(position);
        }

        /**
         * Only entries that start a grid row report a header, and every entry's header key is its
         * group index as text, so all entries of one group share a key.
         */
        @Override
        public boolean showHeader(int position) {
            return getItem(position).isfirstcolumn;
        }

        @Override
        public String getHeaderString(int position) {
            return getItem(position).typeid;
        }
    }

    private class HorseHolder extends RecyclerView.ViewHolder {

        private TextView tv_name;
        private TextView tv_price;
        private TextView tv_unit;
        private ImageView iv_car;

        public HorseHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_price = itemView.findViewById(R.id.tv_price);
            tv_unit = itemView.findViewById(R.id.tv_unit);
            iv_car = itemView.findViewById(R.id.iv_car);
        }
    }

    private class HorseGroupHeadHolder extends RecyclerView.ViewHolder {

        public TextView tv_type;

        public HorseGroupHeadHolder(View itemView) {
            super(itemView);
            tv_type =  itemView.findViewById(R.id.tv_type);
        }
    }

    private HashMap<String, HorseClick> mHorseListeners;

    /**
     * Returns the listener cached for the id, creating it for this item when absent; the first
     * item bound for an id keeps being opened until clearHorseListener empties the map.
     */
    private HorseClick addHorseListener(String id, HorseItem item) {
        if (mHorseListeners == null) {
            mHorseListeners = new HashMap<>();
        }
        HorseClick listener = mHorseListeners.get(id);
        if (listener == null) {
            listener = new HorseClick(item);
            mHorseListeners.put(id, listener);
        }
        return listener;
    }

    private void clearHorseListener() {
        if (mHorseListeners != null) {
            mHorseListeners.clear();
        }
    }

    /**
     * Opens the buy screen for its item, passing it as the "horse" extra via
     * ZuoJiaBuyActivity.startFrom.
     */
    private class HorseClick implements android.view.View.OnClickListener {
        private HorseItem mHorse;

        public HorseClick(HorseItem item) {
            mHorse = item;
        }

        @Override
        public void onClick(View v) {
            ZuoJiaBuyActivity.startFrom(getContext(), mHorse);
        }
    }
}
