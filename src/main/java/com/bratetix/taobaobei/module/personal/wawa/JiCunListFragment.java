/*
 * Shows the user's held items, fetched page by page from "w1/mydolls" (its data_hold array) into a
 * RecyclerView inside a PullLayout, and lets the user start a shipping request for them. The list
 * is built and page 0 loaded on first visibility, reloaded on every onResume, paged by header and
 * footer pulls, and each request ends by posting searchKeyListData on EventBus. onListDataChange
 * handles that event on the main thread, stops the pull animations and progress, and marks the
 * list empty using a single null placeholder. The submit button checks the held count against the
 * configured minimum, may show a WaWaCountTip first, and then opens FaHuoActivity with a fee.
 */
package com.bratetix.taobaobei.module.personal.wawa;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.pojo.wawa.fahuojicun.FaJiItem;
import com.bratetix.taobaobei.pojo.wawa.fahuojicun.FaJiListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.util.ImageUtil;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class JiCunListFragment extends BaseFragment {

    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    private PullLayout pullView;
    private MyRecyclerView rv_users;
    private ArrayList<FaJiItem> mUsers;
    private UserAdapter mUserAdapter;
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    private int pageNo = 0;
    /**
     * Page size assumed for paging: a non-zero multiple of this length means another page may
     * exist.
     */
    private int pageNum = 15;
    private String defaultSumary;
    private TextView tv_submit;
    private TextView tv_tip;
    /**
     * Created on the first tip request and reused afterwards, so its listener is set only once.
     */
    private WaWaCountTip mWaWaCountTip;
    /**
     * Read by the response callback to choose between replacing and appending rows.
     */
    private int currentMode = MODE_REFRESH;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_wawa_jicun);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy; events only reach this fragment between the
        // two.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);
        pullView.setDelayDist(150);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        initList();
        showProgress();
        getUserList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces the next response to replace the list, so returning to this screen shows the
        // current held items.
        currentMode = MODE_REFRESH;
        getUserList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        pullView = findViewById(R.id.pullView);
        rv_users = findViewById(R.id.rv_users);
        tv_submit = findViewById(R.id.tv_submit);
        tv_tip = findViewById(R.id.tv_tip);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        if (TextUtils.isEmpty(App.getApp().getAppConfig().zww_express_explain)) {
            tv_tip.setVisibility(View.GONE);
        } else {
            tv_tip.setText(App.getApp().getAppConfig().zww_express_explain);
            tv_tip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // The fragment itself handles submit clicks in onClick.
        tv_submit.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // Next zero-based page from rows already loaded, e.g. 45 rows / 15 = page 3.
                pageNo = mUsers.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getUserList();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.tv_submit:
                // Does nothing while the list is empty, because haveListData is false when only
                // the placeholder is present.
                if (haveListData && mUsers.size() > 0) {
                    // With a positive minimum, e.g. 5, holding 3 items shows the tip first, while
                    // 5 or more go straight to shipping; a minimum of 0 or less always skips the
                    // tip.
                    if(App.getApp().getAppConfig().zww_express_wwcount>0)
                    {
                        if (mUsers.size() < App.getApp().getAppConfig().zww_express_wwcount) {
                            showCountTip();
                        } else {
                            goFaHuo();
                        }
                    }else {
                        goFaHuo();
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * OK in the tip continues to goFaHuo and cancel only closes it.
     */
    private void showCountTip() {
        if (mWaWaCountTip == null) {
            mWaWaCountTip = new WaWaCountTip(getActivity());
            mWaWaCountTip.setListener(new WaWaCountTip.Listener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onOk() {
                    goFaHuo();
                }
            });
        }
        mWaWaCountTip.show();
    }

    /**
     * Sends "0" as the fee unless fewer items are held than the minimum, e.g. minimum 5 with 3
     * items sends zww_express_money; a minimum of 0 or less always sends "0".
     */
    private void goFaHuo() {
        String money = "0";
        if (mUsers.size() < App.getApp().getAppConfig().zww_express_wwcount) {
            money = App.getApp().getAppConfig().zww_express_money;
        }
        FaHuoActivity.startFrom(getActivity(), money);
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }


    /**
     * Does nothing until initList has created mUsers, so a call from onResume before that point
     * sends no request.
     */
    private void getUserList() {
        if (mUsers != null) {
            HttpUtils.RequestParam params = new HttpUtils.RequestParam();
            params.add("page", String.valueOf(pageNo));
            HttpUtils.getInstance().get(NetConfig.HOST + "w1/mydolls?", params, new HttpListener() {
                @Override
                public void onException(Throwable e) {
                    // Footer pulling is enabled only after a full-looking page, e.g. 15 or 30 rows
                    // but not 0, 8 or a lone placeholder.
                    if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                        pullView.setCanPullFoot(true);
                    } else {
                        pullView.setCanPullFoot(false);
                    }
                    EventBus.getDefault().post(searchKeyListData);
                }

                @Override
                public void onHttpSuccess(String string) {
                    try {
                        Gson gson = new Gson();
                        FaJiListResponse responseResult = gson.fromJson(string, FaJiListResponse.class);
                        // Any api_code other than "200" leaves mUsers unchanged.
                        if (responseResult.getApi_code().equals("200")) {
                            ArrayList<FaJiItem> users = responseResult.data_hold;
                            // A refresh clears old rows, including any placeholder, and the cached
                            // listeners before adding the new page.
                            if (currentMode != MODE_LOADMORE) {
                                mUsers.clear();
                                clearItemListener();
                            }
                            if (users == null || users.size() == 0) {
                            } else {
                                mUsers.addAll(users);
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Also reached after a swallowed parse exception, so the spinner and pull
                    // views are always released.
                    if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                        pullView.setCanPullFoot(true);
                    } else {
                        pullView.setCanPullFoot(false);
                    }
                    EventBus.getDefault().post(searchKeyListData);
                }
            });
        }
    }


    /**
     * Chooses item rows or the empty view for every adapter position; updated only in
     * onListDataChange.
     */
    private boolean haveListData = true;
    /**
     * Reused event object; every registered JiCunListData subscriber receives it.
     */
    private JiCunListData searchKeyListData = new JiCunListData();

    /**
     * ThreadMode.MAIN delivers this on the main thread, so view changes here are made on that
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(JiCunListData event) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();
        // An empty list gets one null entry so the adapter has a position in which to draw the
        // empty view.
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            // placeholder item so the empty view gets shown
            mUsers.add(null);
        } else {
            haveListData = true;
            // a lone null entry is the placeholder left from an earlier empty result
            if (mUsers.size() == 1) {
                FaJiItem item = mUsers.get(0);
                if (item == null) {
                    haveListData = false;
                }
            }
        }
        mUserAdapter.notifyDataSetChanged();
    }

    private class UserAdapter extends BaseAdapter<Holder, FaJiItem> {

        public UserAdapter(Context context, ArrayList<FaJiItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a data row and 1 the empty view; all positions share one type at a time.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_wawa_jicun, parent, false) :
                    LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if (haveListData) {
                FaJiItem item = getItem(position);
                // Guards against the null placeholder reaching the text setters.
                if (item != null) {
                    ImageUtil.showUrl(getContext(), holder.iv_wawa, NetConfig.getImageUrl(item.img));
                    holder.tv_name.setText(item.name);
                    holder.tv_time.setText(item.time);
                }
            } else {
                // Sizes the empty view to the RecyclerView so it fills the visible area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();

            }
        }
    }

    private class Holder extends RecyclerView.ViewHolder {
        ImageView iv_wawa;
        TextView tv_name;
        TextView tv_time;

        public Holder(View itemView) {
            super(itemView);
            iv_wawa = itemView.findViewById(R.id.iv_wawa);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_time = itemView.findViewById(R.id.tv_time);
        }
    }

    /**
     * Stores a User for a row; clicking does nothing.
     */
    private class ItemClickListener implements View.OnClickListener {
        private User mItem;

        public ItemClickListener(User item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Returns the listener cached for userid, creating it only on first use; later calls keep the
     * first item.
     */
    private ItemClickListener addItemListener(String userid, User item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(userid, listener);
        }
        return listener;
    }

    /**
     * Clears the listener cache; safe when no cache has been created because of the null check.
     */
    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }
}
