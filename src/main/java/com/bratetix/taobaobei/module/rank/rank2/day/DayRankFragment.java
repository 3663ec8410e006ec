/*
 * Shows the daily ranking as a pull-to-refresh list. getUserList fetches the ranking and keeps its
 * day list, and transData folds the first three entries into one podium row followed by one row
 * per remaining entry. Every request, whether it succeeds or fails, ends by posting a
 * DayRankListData event, which EventBus delivers on the main thread to onListDataChange. That
 * handler closes the refresh header and the progress indicator, sets haveListData, and swaps in a
 * single null placeholder when there is nothing to show. UserAdapter reads haveListData and the
 * list size to choose among the podium layout, the normal-row variants and a full-size empty-data
 * view.
 */
package com.bratetix.taobaobei.module.rank.rank2.day;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.rank.rank2.RankListFixItem;
import com.bratetix.taobaobei.pojo.rank.rank2.RankItem;
import com.bratetix.taobaobei.pojo.rank.rank2.RankListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.AvatarView;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @Description:日榜-默认
 */
public class DayRankFragment extends BaseFragment {

    private MyRecyclerView rv_users;
    private UserAdapter mUserAdapter;
    /**
     * Rows the adapter displays. The HTTP callback and onListDataChange refill this list in place,
     * and it may hold a single null entry that stands for the empty state.
     */
    private ArrayList<RankListFixItem> mUsers;
    private int pageNo = 0;
    private int pageNum = 15;
    private PullLayout pullView;
    /**
     * A single event instance is reused for every post. It carries no data; only its class routes
     * it to onListDataChange.
     */
    private DayRankListData userListData = new DayRankListData();
    /**
     * True when mUsers holds real rows; when false, the adapter treats the list as one empty-data
     * row. It is set only in onListDataChange, just before notifyDataSetChanged.
     */
    private boolean haveListData = true;
    private String zhuazhong;
    private String ci;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_dayrank);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered in onCreate and unregistered in onDestroy, so onListDataChange receives
        // events only while the fragment exists.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // These two text pieces go before and after each entry's count, so a count of 12 is shown
        // as zhuazhong + "12" + ci.
        zhuazhong = getResources().getString(R.string.Rank_txt_14);
        ci = getResources().getString(R.string.Rank_txt_15);
        // Footer pulling is turned off. Only the head pull has a listener, and it reloads the
        // whole list.
        pullView.setCanPullFoot(false);
        pullView.setDelayDist(150.0f);
        initList();
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The progress shown here is dismissed in onListDataChange, which runs after every request
        // whether it succeeded or failed.
        showProgress();
        getUserList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
        pullView = (PullLayout) findViewById(R.id.pullView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                // A head pull refetches the full ranking. The header is closed by
                // pullView.headFinish in onListDataChange.
                getUserList();
            }
        });
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        // The adapter is built over mUsers, which later code clears and refills rather than
        // replacing.
        mUserAdapter = new UserAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    private void getUserList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        // Sends an empty parameter set. The response carries several rankings, and only its day
        // list is used here.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/get_top?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // Posting on failure as well lets onListDataChange close the header and progress
                // and judge the empty state from whatever mUsers already holds.
                EventBus.getDefault().post(userListData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    RankListResponse responseResult = gson.fromJson(string, RankListResponse.class);
                    // Only an api_code of "200" replaces the rows; any other code leaves mUsers as
                    // it was.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<RankItem> users = responseResult.day;
                        // The list is cleared before filling, so a 200 response with a missing or
                        // empty day list leaves mUsers empty and leads to the empty-data view.
                        mUsers.clear();
                        if (users != null && users.size() != 0) {
                            mUsers.addAll(transData(users));
                        }
                    }
                } catch (Exception e) {

                }
                // Reached after parsing in every case. A malformed body or a null api_code throws
                // into the empty catch and still ends up here.
                EventBus.getDefault().post(userListData);
            }
        });
    }

    /**
     * Turns the ranked list into rows. The first row always holds entries 0 to 2 as top1Item to
     * top3Item, and each entry from index 3 on gets its own row in normalItem. Example: 5 users
     * give 3 rows, [podium(u0,u1,u2), u3, u4]. 2 users give a single podium row with top3Item left
     * null.
     */
    private ArrayList<RankListFixItem> transData(ArrayList<RankItem> users) {
        ArrayList<RankListFixItem> result = new ArrayList<>();
        int size = users.size();
        RankListFixItem top123 = new RankListFixItem();
        if (size > 0) {
            top123.top1Item = users.get(0);
        }
        if (size > 1) {
            top123.top2Item = users.get(1);
        }
        if (size > 2) {
            top123.top3Item = users.get(2);
        }
        // The podium row is added even when fewer than three entries exist; showTop123 shows "--"
        // for the missing ones.
        result.add(top123);
        if (size > 3) {
            for (int i = 3; i < size; i++) {
                RankListFixItem normal = new RankListFixItem();
                normal.normalItem = users.get(i);
                result.add(normal);
            }
        }
        return result;
    }

    /**
     * Runs on the main thread after each request. Real rows count as present only if the list is
     * non-empty and its first element is not the null placeholder. Otherwise the list becomes
     * exactly [null], so the adapter has one position in which to draw the empty-data view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(DayRankListData event) {
        pullView.headFinish();
        dismissProgress();
        if (mUsers != null && mUsers.size() != 0 && mUsers.get(0) != null) {
            haveListData = true;
        } else {
            haveListData = false;
            // Clearing first keeps an earlier placeholder from being doubled; for example, [null]
            // stays [null] after a failed refresh.
            mUsers.clear();
            mUsers.add(null);
        }
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter over mUsers. It decides row types from the fragment's haveListData and the size of
     * mUsers rather than from the row contents.
     */
    private class UserAdapter extends BaseAdapter<Holder, RankListFixItem> {

        public UserAdapter(Context context, ArrayList<RankListFixItem> datas) {
            super(context, datas);
        }

        /**
         * Type 0 is the podium row and type 5 the empty row. Among normal rows, 1 is a lone row, 2
         * the first, 3 the last and 4 any row in between. Example with 4 rows: positions 0 to 3
         * give types 0, 2, 4, 3.
         */
        @Override
        public int getItemViewType(int position) {
            if (haveListData) {
                if (position == 0) {
                    return 0;
                } else {
                    // Checked before position == 1 because, with exactly two rows, the only normal
                    // row is both first and last and needs its own layout.
                    if(mUsers.size() == 2){
                        return 1;
                    }
                    if (position == 1) {
                        return 2;
                    }
                    if (position == mUsers.size() - 1) {
                        return 3;
                    }
                    return 4;//其他普通
                }
            } else {
                return 5;//空数据
            }
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Type 5 is never tested directly. haveListData alone selects the empty layout, and
            // type 4 or any other value falls through to item_rank_normal.
            View view = null;
            if (haveListData) {
                if (viewType == 0) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_rank_top123, parent, false);
                } else if (viewType == 1) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_rank_normal_special, parent, false);
                } else if (viewType == 2) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_rank_normal_first, parent, false);
                } else if (viewType == 3) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_rank_normal_last, parent, false);
                } else {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_rank_normal, parent, false);
                }
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
            return view;
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if (haveListData) {
                RankListFixItem item = getItem(position);
                // Skips binding a null entry, such as the placeholder.
                if (item == null) {
                    return;
                }
                if (position == 0) {
                    showTop123(holder, item);
                } else {
                    showNormal(holder, item, position);
                }
            } else {
                // The empty-data row is sized to the RecyclerView so it fills the whole list area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }
    }

    /**
     * Fills the podium row's three slots from top1Item to top3Item, each one on its own, so a
     * ranking with only one or two entries shows "--" in the later slots.
     */
    private void showTop123(Holder holder, RankListFixItem item) {
        if (item.top1Item != null) {
            // Visibility is set back to VISIBLE because a recycled holder may have had this avatar
            // hidden by an earlier bind with a missing slot.
            holder.top1avatarView.setVisibility(View.VISIBLE);
            holder.top1avatarView.setAvatarUrl(NetConfig.getImageUrl(item.top1Item.avatar));
            holder.top1avatarView.setVipTime("0");
            holder.tv_top1name.setText(item.top1Item.nickname);
            holder.tv_top1count.setText(zhuazhong + item.top1Item.count + ci);
        } else {
            // INVISIBLE rather than GONE keeps the empty slot's space, so the other podium
            // positions do not shift.
            holder.top1avatarView.setVisibility(View.INVISIBLE);
            holder.tv_top1name.setText("--");
            holder.tv_top1count.setText("--");
        }
        if (item.top2Item != null) {
            holder.top2avatarView.setVisibility(View.VISIBLE);
            holder.top2avatarView.setAvatarUrl(NetConfig.getImageUrl(item.top2Item.avatar));
            holder.top2avatarView.setVipTime("0");
            holder.tv_top2name.setText(item.top2Item.nickname);
            holder.tv_top2count.setText(zhuazhong + item.top2Item.count + ci);
        } else {
            holder.top2avatarView.setVisibility(View.INVISIBLE);
            holder.tv_top2name.setText("--");
            holder.tv_top2count.setText("--");
        }
        if (item.top3Item != null) {
            holder.top3avatarView.setVisibility(View.VISIBLE);
            holder.top3avatarView.setAvatarUrl(NetConfig.getImageUrl(item.top3Item.avatar));
            holder.top3avatarView.setVipTime("0");
            holder.tv_top3name.setText(item.top3Item.nickname);
            holder.tv_top3count.setText(zhuazhong + item.top3Item.count + ci);
        } else {
            holder.top3avatarView.setVisibility(View.INVISIBLE);
            holder.tv_top3name.setText("--");
            holder.tv_top3count.setText("--");
        }
    }

    /**
     * Binds a single-entry row. Every normal layout variant is bound the same way; only the
     * inflated layout differs.
     */
    private void showNormal(Holder holder, RankListFixItem item, int position) {
        holder.avatarView.setVisibility(View.VISIBLE);
        holder.avatarView.setAvatarUrl(NetConfig.getImageUrl(item.normalItem.avatar));
        holder.avatarView.setVipTime("0");
        holder.tv_name.setText(item.normalItem.nickname);
        holder.tv_count.setText(zhuazhong + item.normalItem.count + ci);
    }

    /**
     * One holder class serves every layout. Each view is looked up by id, and any id missing from
     * the inflated layout leaves its field null, so only the fields for the matching row type are
     * used.
     */
    private class Holder extends RecyclerView.ViewHolder {

        public AvatarView top1avatarView;
        public AvatarView top2avatarView;
        public AvatarView top3avatarView;
        public AvatarView avatarView;


        public TextView tv_top1name;
        public TextView tv_top2name;
        public TextView tv_top3name;
        public TextView tv_name;

        public TextView tv_top1count;
        public TextView tv_top2count;
        public TextView tv_top3count;
        public TextView tv_count;


        public Holder(View itemView) {
            super(itemView);
            top1avatarView = (AvatarView) itemView.findViewById(R.id.top1avatarView);
            top2avatarView = (AvatarView) itemView.findViewById(R.id.top2avatarView);
            top3avatarView = (AvatarView) itemView.findViewById(R.id.top3avatarView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            tv_top1name = (TextView) itemView.findViewById(R.id.tv_top1name);
            tv_top2name = (TextView) itemView.findViewById(R.id.tv_top2name);
            tv_top3name = (TextView) itemView.findViewById(R.id.tv_top3name);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
            tv_top1count = (TextView) itemView.findViewById(R.id.tv_top1count);
            tv_top2count = (TextView) itemView.findViewById(R.id.tv_top2count);
            tv_top3count = (TextView) itemView.findViewById(R.id.tv_top3count);
            tv_count = (TextView) itemView.findViewById(R.id.tv_count);
        }
    }
}
