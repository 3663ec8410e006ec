/*
 * Shows the user's current points and a fixed list of exchange amounts, and sends the tapped
 * amount to the server's exchange endpoint. Setup reads the point name, balance name and exchange
 * rate from the app config, fills the list, shows the stored point value and calls
 * getSelfUserInfo. Each row shows the amount and that amount times the rate. Tapping a row posts
 * the amount, and on success the activity calls getSelfUserInfo again. The point text is refreshed
 * whenever a UserInfo event arrives on EventBus; the activity registers in onCreate and
 * unregisters in onDestroy.
 */
package com.bratetix.taobaobei.module.personal.shouyi;

import android.content.Context;
import android.content.Intent;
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
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.module.personal.shouyi.record.DuiHuanRecordActivity;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.AutoMeasureLinearLayoutManager;
import lib.util.StringUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 积分兑换
 */
public class ExchangeActivity extends BaseActivity {

    private MyRecyclerView rv_list;
    private TextView tv_point;
    private TextView tv_pointname;
    private ImageView iv_back;
    private TextView tv_exchangerecord;

    private Adapter mAdapter;
    private ArrayList<Float> mList;

    /**
     * Row click listeners cached by adapter position; addItemListener fills this map and onDestroy
     * empties it.
     */
    private HashMap<Integer, ItemClickListener> mUserInfoListeners;
    private String pointName;
    private String balanceName;

    /**
     * Converts an amount to the displayed balance value; it stays 1.0 until afterOnCreate replaces
     * it with the configured duihuan_bili.
     */
    private float rate = 1.0f;

    /**
     * A caller's intent is reused with its extras and only retargeted at this activity; with null
     * a plain intent is built.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, ExchangeActivity.class);
        } else {
            intent.setClass(context, ExchangeActivity.class);
        }
        context.startActivity(intent);
    }


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pointexchange);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The config values are read once here, and rows bound later use these copies.
        pointName = App.getApp().getAppConfig().point_name;
        balanceName = App.getApp().getAppConfig().balance_name;
        rate = App.getApp().getAppConfig().duihuan_bili;
        initList();
        // Called directly with null to show the current points at once, because the handler
        // ignores its argument and reads the App's user info.
        onUserInfoChanged(null);
        getSelfUserInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_pointname = (TextView) findViewById(R.id.tv_pointname);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_exchangerecord = (TextView) findViewById(R.id.tv_exchangerecord);
        tv_point = (TextView) findViewById(R.id.tv_point);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_pointname.setText(App.getApp().getAppConfig().point_name);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_exchangerecord.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_exchangerecord:
                DuiHuanRecordActivity.startFrom(this, null);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached row listeners after unregistering from EventBus.
        clearItemListener();
        super.onDestroy();
    }

    /**
     * Runs on the main thread because it sets a view's text. The posted UserInfo is not read; the
     * text always comes from App.getApp().getUserInfo().point.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)//放在UI线程
    public void onUserInfoChanged(UserInfo info) {
        tv_point.setText(App.getApp().getUserInfo().point);
    }

    private void initList() {
        // Fixed exchange amounts in points, shown by the adapter in this order.
        mList = new ArrayList<>();
        mList.add(100f);
        mList.add(200f);
        mList.add(300f);
        mList.add(500f);
        mList.add(1000f);
        mAdapter = new Adapter(this, mList);
        rv_list.setLayoutManager(new AutoMeasureLinearLayoutManager(this));
        rv_list.setAdapter(mAdapter);
    }

    /**
     * Sends the amount as the "amount" form field. A network failure shows the network-error tip.
     * A response with api_code "200" shows the server message, or the success tip as a fallback,
     * and calls getSelfUserInfo. Any other code shows the server message or the failure tip.
     */
    private void withDraw(String amount) {
        HttpUtils.RequestParam rp = new HttpUtils.RequestParam();
        rp.add("amount", amount);
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/exchange?", rp, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson g = new Gson();
                    ResponseResult result = g.fromJson(string, ResponseResult.class);
                    // If the body parses to null or has no api_code, the exception goes to the
                    // catch below and shows the JSON parse tip.
                    if (result.getApi_code().equals("200")) {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.ShouYi_tip_2)));
                        getSelfUserInfo();
                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.ShouYi_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Returns the listener cached for the key and creates one for item only on first use. A later
     * call with the same key gets the first listener, and its item argument is ignored. The
     * adapter passes the row position as the key.
     */
    private ItemClickListener addItemListener(int userid, float item) {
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

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Holds one amount and starts an exchange for it when its row is clicked.
     */
    private class ItemClickListener implements View.OnClickListener {
        private float mItem;

        public ItemClickListener(float item) {
            this.mItem = item;
        }

        @Override
        public void onClick(View v) {
            // Formats the amount with the "0" pattern before sending, the same text the row shows
            // in its point field.
            withDraw(StringUtil.formatDecimal(mItem, "0"));
        }
    }

    /**
     * Binds each Float amount to an item_exchange_value row.
     */
    private class Adapter extends BaseAdapter<Holder, Float> {

        public Adapter(Context c, ArrayList<Float> datas) {
            super(c, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_exchange_value, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View view, int viewType) {
            return new Holder(view);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            float value = (float) getItem(position);
            holder.tv_point.setText(StringUtil.formatDecimal(value, "0"));
            // The balance value is the amount times rate. With rate 1.0, 200 shows 200 in both
            // fields; with rate 0.5, 300 shows the product 150.
            holder.tv_shell.setText(StringUtil.formatDecimal(value * rate, "0"));
            holder.tv_unit.setText(balanceName);
            holder.tv_pointname.setText(pointName);
            // The listener is keyed by position. The list does not change after initList, so a
            // position always maps to the same amount.
            holder.itemView.setOnClickListener(addItemListener(position, value));
        }
    }

    /**
     * Looks up the four text views of a row once, so binding does not search the view tree again.
     */
    private class Holder extends RecyclerView.ViewHolder {

        public TextView tv_point;
        public TextView tv_shell;
        public TextView tv_unit;
        public TextView tv_pointname;

        public Holder(View itemView) {
            super(itemView);
            tv_point = (TextView) itemView.findViewById(R.id.tv_point);
            tv_shell = (TextView) itemView.findViewById(R.id.tv_shell);
            tv_unit = (TextView) itemView.findViewById(R.id.tv_unit);
            tv_pointname = (TextView) itemView.findViewById(R.id.tv_pointname);
        }
    }
}
