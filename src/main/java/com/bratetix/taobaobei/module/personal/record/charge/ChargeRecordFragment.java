/*
 * Shows the user's charge records as a paged list with pull-to-refresh and pull-to-load-more. On
 * first visibility, initData builds the list and adapter, shows progress and calls getUserList,
 * which sends a GET with page and num. Both HTTP callbacks decide whether footer pulling stays
 * enabled and then post a ChargeListData event. The main-thread subscriber onListDataChange stops
 * the pull animations and progress. It manages a null placeholder row, and the adapter reads
 * haveListData to choose between the record row layout and a full-size empty layout.
 */
package com.bratetix.taobaobei.module.personal.record.charge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.application.base.BaseFragment;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.record.ChargeRecordItem;
import com.bratetix.taobaobei.pojo.record.ChargeRecordResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;

import lib.okhttp.simple.HttpListener;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("ValidFragment")
public class ChargeRecordFragment extends BaseFragment {

    /**
     * Mode constants that tell onHttpSuccess whether to replace the list (refresh) or append to it
     * (load more).
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    private String balanceName;
    private String successTxt;
    private String failTxt;
    /**
     * Set by the pull callbacks before each request and read in onHttpSuccess when the response
     * arrives.
     */
    private int currentMode = MODE_REFRESH;

    private UserAdapter mUserAdapter;
    private ArrayList<ChargeRecordItem> mUsers;

    private PullLayout pullView;
    private MyRecyclerView rv_users;


    /**
     * Page index sent as "page"; 0 on refresh, and on load more it is the number of full pages
     * already held.
     */
    private int pageNo = 0;
    /**
     * Page size, sent as "num"; it is also the divisor that decides whether another page may
     * exist.
     */
    private int pageNum = 15;
    /**
     * A single instance is posted after every request; the fragment subscribes to this event type.
     */
    private ChargeListData searchKeyListData = new ChargeListData();

    /**
     * Read by every adapter callback: false means the list holds only the null placeholder and the
     * empty layout is shown.
     */
    private boolean haveListData = true;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_chargerecord);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers before any request can post, so onListDataChange receives the completion
        // events; onDestroy unregisters.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Unit label shown on every row; the status texts are read once here so binding does not
        // look up resources.
        balanceName = App.getApp().getAppConfig().balance_name;
        successTxt = getResources().getString(R.string.Record_txt_6);
        failTxt = getResources().getString(R.string.Record_txt_7);
        pullView.setDelayDist(150);

    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        initData();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);

        // The head pull restarts from page 0 and the foot pull asks for the next page.
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onHeading(PullLayout pullToRefreshLayout) {
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onFooting(PullLayout pullToRefreshLayout) {
                // Integer division gives the next page. For example, 30 rows / 15 = page 2, which
                // is the third page counting from 0.
                pageNo = mUsers.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getUserList();
            }
        });

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onDestroy() {

        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * initList must run before getUserList, because the callbacks and the subscriber read mUsers
     * and mUserAdapter.
     */
    private void initData() {
        initList();
        showProgress();
        getUserList();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }


    private void getUserList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", String.valueOf(pageNo));
        params.add("num", String.valueOf(pageNum));
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/usercharge?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // Footer pulling stays enabled only when the list holds a nonzero multiple of 15
                // rows. For example, 30 enables it, while 22 (a short last page) or 0 disables it.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // The event is posted on failure too, so the progress and pull animations always
                // end.
                EventBus.getDefault().post(searchKeyListData);
            }

            @Override
            public void onHttpSuccess(String json) {
                try {
                    Gson gson = new Gson();
                    ChargeRecordResponse responseResult = gson.fromJson(json, ChargeRecordResponse.class);
                    // The list is touched only when api_code is "200". A failed refresh therefore
                    // keeps the old rows, and a parse exception is swallowed before the footer
                    // check below.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<ChargeRecordItem> users = responseResult.data;
                        // A refresh clears the old rows, including any null placeholder, before
                        // adding the new page; load more appends.
                        if (currentMode != MODE_LOADMORE) {
                            mUsers.clear();
                        }
                        if (users != null && users.size() != 0) {
                            mUsers.addAll(users);
                        }
                    }
                } catch (Exception e) {
                }
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(searchKeyListData);
            }
        });
    }


    /**
     * MAIN delivery runs this on the UI thread whichever thread posted the event, so views can be
     * changed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ChargeListData event) {
        pullView.headFinish();
        pullView.footFinish();
        dismissProgress();

        if (mUsers != null) {
            // Drops the placeholder left by an earlier empty result before the real rows are
            // counted.
            mUsers.remove(null);
        }
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            // One null element gives the adapter a single row in which to show the empty layout.
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        mUserAdapter.notifyDataSetChanged();
    }

    private class UserAdapter extends BaseAdapter<Holder, ChargeRecordItem> {

        public UserAdapter(Context context, ArrayList<ChargeRecordItem> datas) {
            super(context, datas);
        }

        /**
         * Every position gets the same type, taken from the flag, so the adapter never mixes
         * record rows and the empty row.
         */
        @Override
        public int getItemViewType(int position) {
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_charge_record, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            if (haveListData) {
                ChargeRecordItem item = getItem(position);
                // The null placeholder can reach this point only if the flag and the list
                // disagree; it is skipped.
                if (item == null) {
                    return;
                }
                // Only status 1 counts as success; every other value shows the failure text.
                if (item.status == 1) {
                    holder.tv_status.setText(successTxt);
                } else {
                    holder.tv_status.setText(failTxt);
                }
                // created_at holds seconds as a string and is multiplied to milliseconds, so "60"
                // becomes 60000.
                holder.tv_time.setText(DateUtil.formatDate(Long.parseLong(item.created_at) * 1000, "yyyy-MM-dd HH:mm:ss"));
                holder.tv_rmb.setText(item.amount);
                holder.tv_shell.setText(item.balanceadd);
                holder.tv_unit.setText(balanceName);
            } else {
                // The single empty row is stretched to the RecyclerView's current size so the
                // empty layout fills the list area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }
    }


    private class Holder extends RecyclerView.ViewHolder {
        public TextView tv_rmb;
        public TextView tv_shell;
        public TextView tv_status;
        public TextView tv_time;
        public TextView tv_unit;

        public Holder(View itemView) {
            super(itemView);
            tv_rmb = (TextView) itemView.findViewById(R.id.tv_rmb);
            tv_shell = (TextView) itemView.findViewById(R.id.tv_shell);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_unit = (TextView) itemView.findViewById(R.id.tv_unit);
        }
    }
}
