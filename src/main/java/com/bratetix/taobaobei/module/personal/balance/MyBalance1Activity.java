/*
 * Runs a balance top-up screen with a three-column grid of six preset RMB amounts, a field for
 * typing any amount, and a choice between WeChat and Alipay. Every RMB figure shown is turned into
 * balance units by multiplying by RATE. A preset selection and a typed amount exclude each other:
 * typing clears every preset's selection, and tapping a preset empties the text field. Confirming
 * runs checkPay, which fixes payRMB and then opens an H5 payment page in WebActivity for the
 * chosen mode. The activity registers on EventBus in onCreate, unregisters in onDestroy, and
 * redraws the balance whenever a UserInfo event arrives.
 */
package com.bratetix.taobaobei.module.personal.balance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.alipay.AliPayActivity;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.AppConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.llpay.Constant;
import com.bratetix.taobaobei.llpay.MobileSecurePayer;
import com.bratetix.taobaobei.llpay.PayOrder;
import com.bratetix.taobaobei.module.personal.record.BalanceRecordActivity;
import com.bratetix.taobaobei.pojo.pay.AliPayResponse;
import com.bratetix.taobaobei.pojo.pay.LLPayResponse;
import com.bratetix.taobaobei.pojo.pay.WxPayResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.activity.WebActivity;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.okhttp.simple.RequestParam;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.util.DisplayUtil;
import lib.util.StringUtil;
import lib.util.SysUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base class's lifecycle hooks are used in this order here: onSetContentView, onFindView,
 * onInitViews, onSetListener, then afterOnCreate, which builds the grid once RATE is known. All
 * clicks go to the shared onClick.
 */
public class MyBalance1Activity extends BaseActivity {
    private ImageView iv_back;
    private TextView tv_chargebalance;
    private TextView tv_bill;
    private MyRecyclerView rv_list;
    private TextView tv_confirm;
    private TextView tv_kefu;
    private EditText et_rmb;
    private TextView input_shell;
    private TextView tv_balance;
    private LinearLayout wxLL;
    private LinearLayout aliLL;
    /**
     * Holds the six presets in grid order. When the screen is not in typing mode, at most one of
     * them is selected, and checkPay reads that flag to decide where the amount comes from.
     */
    private ArrayList<Balance> mBalances;
    private Adapter mAdapter;
    /**
     * Holds one third of the screen width in pixels, so the three grid cells fill a row. For
     * example, a 1080 px wide screen gives 360.
     */
    private int mItemSize;
    /**
     * Caches one click listener per adapter position, so that rebinding a cell reuses its listener
     * instead of creating a new one.
     */
    private HashMap<Integer, ItemClickListener> mUserInfoListeners;
    /**
     * Holds the three text colours: tColorOn for a selected cell, tColorNo for an unselected RMB
     * line, and tColorNo1 for the other unselected lines.
     */
    private int tColorOn;
    private int tColorNo;
    private int tColorNo1;
    /**
     * Holds the prefix drawn before each preset's RMB figure, loaded from Balance_txt_5.
     */
    private String RMB_BEFORE;
    /**
     * Holds the amount checkPay settled on, as text, for the payment methods that follow it.
     */
    private String payRMB;
    /**
     * Starts at 10 and is replaced in afterOnCreate by the config's chongzhi_bili when that value
     * is nonzero.
     */
    private double RATE = 10;//人民币兑换余额的比例

    /**
     * Reuses a caller's Intent, keeping its extras but pointing it at this screen; when none is
     * given, a new one is made.
     */
    public static void startFrom(Context context, Intent i) {
        if (i == null) {
            i = new Intent(context, MyBalance1Activity.class);
        } else {
            i.setClass(context, MyBalance1Activity.class);
        }
        context.startActivity(i);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mybalance1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate and is matched by the unregister call in
        // onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Each cell's height is later set to 0.8 of this width.
        mItemSize = DisplayUtil.getDisplayMetrics(this).widthPixels / 3;
        RMB_BEFORE = getResources().getString(R.string.Balance_txt_5);
        tColorOn = getResources().getColor(R.color.balance_txt_on);
        tColorNo = getResources().getColor(R.color.common_txt_0);
        tColorNo1 = getResources().getColor(R.color.common_txt_2);
        // A missing config or a rate of 0 leaves the default 10 in place, which avoids a zero rate
        // that would show 0 units and divide by zero in setShell.
        AppConfig configInfo = App.getApp().getAppConfig();
        if (configInfo != null) {
            double rate = configInfo.chongzhi_bili;
            if (rate != 0) {
                RATE = rate;
            }
        }
        // initList must run after RATE is settled, because each Balance computes its shell value
        // from RATE when it is built. With a rate of 5, for example, the 30 preset shows 150
        // instead of 300.
        initList();
        showBalance();
        // Makes WeChat the highlighted default, matching the initial value of mPayMode.
        selectWxPay();
    }


    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_chargebalance = (TextView) findViewById(R.id.tv_chargebalance);
        tv_bill = (TextView) findViewById(R.id.tv_bill);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        tv_kefu = (TextView) findViewById(R.id.tv_kefu);
        et_rmb = (EditText) findViewById(R.id.et_rmb);
        input_shell = (TextView) findViewById(R.id.input_shell);
        tv_balance = (TextView) findViewById(R.id.tv_balance);
        wxLL = (LinearLayout) findViewById(R.id.wxLL);
        aliLL = (LinearLayout) findViewById(R.id.aliLL);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Labels the balance with the configured balance name followed by a full-width colon.
        tv_chargebalance.setText(App.getApp().getAppConfig().balance_name + "：");
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
        tv_bill.setOnClickListener(this);
        tv_kefu.setOnClickListener(this);
        aliLL.setOnClickListener(this);
        wxLL.setOnClickListener(this);
        et_rmb.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Shows a live conversion of the typed RMB. For example, "25" at RATE 10 becomes 250,
            // formatted with the pattern "0". It also deselects every preset, so checkPay takes
            // the typed text. An empty field only blanks the conversion and leaves the presets
            // untouched.
            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(et_rmb.getText().toString())) {
                    input_shell.setText("");
                } else {
                    String rmb = et_rmb.getText().toString();
                    double shells = Double.parseDouble(rmb);
                    input_shell.setText(StringUtil.formatDecimal(shells * RATE, "0"));
                    for (Balance balance : mBalances) {
                        balance.setSelected(false);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_confirm://确认充值
                checkPay();
                break;
            case R.id.tv_bill://充值账单
                // Opens the balance record screen with the argument 0.
                BalanceRecordActivity.startFrom(this, 0);
                break;
            case R.id.tv_kefu://联系客服
                // Dials the customer service number from the app config.
                SysUtil.callPhone(this, App.getApp().getAppConfig().kefu_phone_number);
                break;
            case R.id.wxLL:
                selectWxPay();
                break;
            case R.id.aliLL:
                selectAliPay();
                break;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached item listeners, and with them their references to Balance items.
        clearItemListener();
        super.onDestroy();
    }

    /**
     * Builds presets of 10, 30, 100, 300, 500 and 1000 RMB, with the first one selected, so the
     * screen opens ready to pay 10 RMB.
     */
    private void initList() {
        mBalances = new ArrayList<>();
        mBalances.add(new Balance(10));
        mBalances.add(new Balance(30));
        mBalances.add(new Balance(100));
        mBalances.add(new Balance(300));
        mBalances.add(new Balance(500));
        mBalances.add(new Balance(1000));
        mBalances.get(0).setSelected(true);
        mAdapter = new Adapter(this, mBalances);
        rv_list.setLayoutManager(new AutoMeasureGrideLayoutManager(this, 3));
        rv_list.setAdapter(mAdapter);
    }

    private void showBalance() {
        UserInfo userInfo = App.getApp().getUserInfo();
        tv_balance.setText(userInfo.balance);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests fresh user info each time the screen returns to the foreground.
        getSelfUserInfo();
    }

    /**
     * Runs on the main thread because it touches views. Any UserInfo posted to the default bus
     * makes the screen re-read the balance from App.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo info) {
        showBalance();
    }


    /**
     * Represents one preset amount. It keeps rmb and shell consistent through RATE, and the
     * selected flag drives both the colouring and checkPay.
     */
    private class Balance implements Serializable {
        private boolean selected;
        private double shell;
        private double rmb;

        public Balance() {

        }

        public Balance(double rmb) {
            setRmb(rmb);
        }

        public double getShell() {
            return shell;
        }

        /**
         * Derives RMB from units, for example 300 units at RATE 10 gives 30.
         */
        public void setShell(long shell) {
            this.shell = shell;
            this.rmb = shell / RATE;
        }

        public double getRmb() {
            return rmb;
        }

        /**
         * Derives units from RMB, for example 100 RMB at RATE 10 gives 1000.
         */
        public void setRmb(double rmb) {
            this.rmb = rmb;
            this.shell = RATE * rmb;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Binds the presets into grid cells, colouring each cell by its selected state and attaching a
     * cached click listener.
     */
    private class Adapter extends BaseAdapter<Holder, Balance> {

        public Adapter(Context context, ArrayList<Balance> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_blance_grid, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            // Sets a square-ish cell size of mItemSize wide by 0.8 × mItemSize tall, for example
            // 360 by 288 px.
            holder.itemView.getLayoutParams().width = mItemSize;
            holder.itemView.getLayoutParams().height = (int) (mItemSize * 0.8f);
            holder.tv_balancename.setText(App.getApp().getAppConfig().balance_name);
            Balance item = getItem(position);
            if (item.isSelected()) {
                holder.tv_rmb.setTextColor(tColorOn);
                holder.tv_shell.setTextColor(tColorOn);
                holder.tv_balancename.setTextColor(tColorOn);
            } else {
                holder.tv_rmb.setTextColor(tColorNo);
                holder.tv_shell.setTextColor(tColorNo1);
                holder.tv_balancename.setTextColor(tColorNo1);
            }
            double shell = item.getShell();
            double rmb = item.getRmb();
            holder.tv_shell.setText(StringUtil.formatDecimal(shell, "0"));
            // The RMB line is RMB_BEFORE followed by the whole-number formatted amount.
            holder.tv_rmb.setText(RMB_BEFORE + StringUtil.formatDecimal(rmb, "0"));
            // The listener is looked up by position, and the list never changes after initList, so
            // each position keeps pointing at the same Balance.
            holder.itemView.setOnClickListener(addItemListener(position, item));
        }
    }

    private class Holder extends RecyclerView.ViewHolder {
        public TextView tv_shell;
        public TextView tv_rmb;
        public TextView tv_balancename;

        public Holder(View itemView) {
            super(itemView);
            tv_shell = itemView.findViewById(R.id.tv_shell);
            tv_rmb = itemView.findViewById(R.id.tv_rmb);
            tv_balancename = itemView.findViewById(R.id.tv_balancename);
        }
    }

    /**
     * Selects one preset: it clears every flag, sets the flag on its own item and redraws the
     * grid.
     */
    private class ItemClickListener implements View.OnClickListener {
        private Balance mItem;

        public ItemClickListener(Balance item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            for (Balance balance : mBalances) {
                balance.setSelected(false);
            }
            mItem.setSelected(true);
            mAdapter.notifyDataSetChanged();

            // The field is cleared before the conversion is written, because clearing it fires
            // afterTextChanged, which blanks input_shell. The next line then shows the preset's
            // units, for example 100 RMB at RATE 10 shows 1000.
            et_rmb.setText("");
            input_shell.setText(StringUtil.formatDecimal(mItem.getRmb() * RATE, "0"));
        }
    }

    /**
     * Returns the cached listener for this key, creating the map and the listener on first use. A
     * later call with the same key keeps the first item it was given.
     */
    private ItemClickListener addItemListener(int userid, Balance item) {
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
     * Selects the payment flow that checkPay dispatches to, and starts on WeChat.
     */
    private int mPayMode = PAY_WX;
    private static final int PAY_WX = 0;
    private static final int PAY_ALI = 1;

    /**
     * Highlights the WeChat row with the selected colour and turns the Alipay row white.
     */
    private void selectWxPay() {
        mPayMode = PAY_WX;
        wxLL.setBackgroundColor(getResources().getColor(R.color.balance_txt_on));
        aliLL.setBackgroundColor(Color.parseColor("#ffffff"));
    }

    /**
     * Mirrors selectWxPay, highlighting the Alipay row instead.
     */
    private void selectAliPay() {
        mPayMode = PAY_ALI;
        wxLL.setBackgroundColor(Color.parseColor("#ffffff"));
        aliLL.setBackgroundColor(getResources().getColor(R.color.balance_txt_on));
    }

    /**
     * Takes the amount from the selected preset if there is one, and otherwise from the typed
     * text. It then starts the H5 flow for mPayMode.
     */
    private void checkPay() {
        Balance selected = null;
        for (Balance balance : mBalances) {
            if (balance.isSelected()) {
                selected = balance;
                break;
            }
        }
        // With no preset selected, an empty field shows the Balance_txt_1 toast, and an amount of
        // 500000 or more shows Balance_txt_2. Either case stops before any payment starts.
        if (selected == null) {
            payRMB = et_rmb.getText().toString().trim();
            if (TextUtils.isEmpty(payRMB)) {
                showToastShort(getResources().getString(R.string.Balance_txt_1));
                return;
            }
            if (Double.parseDouble(payRMB) >= 500000) {
                showToastShort(getResources().getString(R.string.Balance_txt_2));
                return;
            }
        } else {
            // Uses the double's string form, so the 100 preset gives "100.0".
            payRMB = String.valueOf(selected.getRmb());
        }
        if (mPayMode == PAY_WX) {
            wxH5Pay();
        } else if (mPayMode == PAY_ALI) {
            aliH5Pay();
        }
    }

    private IWXAPI WXApi;


    /**
     * Creates and registers the WeChat API once, then posts the amount to the charge endpoint. A
     * "200" api_code becomes a PayReq sent to WeChat, and any other code shows the server message
     * with Balance_tip_1 passed to getApi_msg.
     */
    private void wxPay() {
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
            WXApi.registerApp("YOUR_WX_APP_ID");
        }
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge/wx/android?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    WxPayResponse response = gson.fromJson(string, WxPayResponse.class);
                    if (response.getApi_code().equals("200")) {
                        PayReq req = new PayReq();
                        req.appId = response.appid;
                        req.partnerId = response.partnerid;
                        req.prepayId = response.prepayid;
                        req.nonceStr = response.noncestr;
                        req.timeStamp = response.timestamp;
                        req.packageValue = response.packageValue;
                        req.sign = response.sign;
                        WXApi.sendReq(req);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Opens the H5 payment page for WeChat, passing the parameters in the URL query rather than
     * posting them.
     */
    private void wxH5Pay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        // extra joins the user number and the amount with an underscore, for example user 123
        // paying "100.0" gives 123_100.0.
        params.add("extra", App.getApp().getUserInfo().usernumber+"_"+payRMB);
        params.add("from", "android");
        params.add("type", "weixin");
        params.add("amount", payRMB);
        ArrayList<RequestParam.ParamKV> kvs = params.getParams();
        String extra = "";
        // Joins the pairs as key=value, putting "&" before every pair except the first, in the
        // order getParams returns them.
        for (int i = 0; i < kvs.size(); i++) {
            RequestParam.ParamKV kv = kvs.get(i);
            if (i == 0) {
                extra += kv.getKey() + "=" + kv.getValue();
            } else {
                extra += "&" + kv.getKey() + "=" + kv.getValue();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("url", NetConfig.HOST + "w1/goto/h5pay?" + extra);
        WebActivity.startFrom(this, intent);
    }


    /**
     * Posts the amount to the Alipay charge endpoint. On a "200" api_code it hands the order id,
     * description, notify URL, partner, key and seller from the response to AliPayActivity as
     * extras.
     */
    private void aliPay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge/zfb/android?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    AliPayResponse response = gson.fromJson(string, AliPayResponse.class);
                    if (response.getApi_code().equals("200")) {
                        Intent i = new Intent(MyBalance1Activity.this, AliPayActivity.class);
                        i.putExtra("price", payRMB);
                        i.putExtra("orderid", response.orderid);
                        i.putExtra("body", response.info_order);
                        i.putExtra("notifyurl", response.notify_url);
                        i.putExtra("partner", response.partner);
                        i.putExtra("private", response.private_key);
                        i.putExtra("seller", response.seller_email);
                        MyBalance1Activity.this.startActivity(i);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }


    /**
     * Matches wxH5Pay except that type is "alipay".
     */
    private void aliH5Pay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("extra", App.getApp().getUserInfo().usernumber+"_"+payRMB);
        params.add("from", "android");
        params.add("type", "alipay");
        params.add("amount", payRMB);
        ArrayList<RequestParam.ParamKV> kvs = params.getParams();
        String extra = "";
        for (int i = 0; i < kvs.size(); i++) {
            RequestParam.ParamKV kv = kvs.get(i);
            if (i == 0) {
                extra += kv.getKey() + "=" + kv.getValue();
            } else {
                extra += "&" + kv.getKey() + "=" + kv.getValue();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("url", NetConfig.HOST + "w1/goto/h5pay?" + extra);
        WebActivity.startFrom(this, intent);
    }

    /**
     * Holds the message code that llPay passes to MobileSecurePayer.pay, and the handler below
     * switches on the same code.
     */
    private static final int LL_PAY = 0;

    /**
     * Reads the JSON string in msg.obj and shows a toast for success, failure or a JSON error. A
     * result that is still processing is only reported when result_pay equals the processing
     * constant, compared ignoring case.
     */
    private Handler mLLHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LL_PAY:
                    String strRet = (String) msg.obj;
                    try {
                        JSONObject objContent = new JSONObject(strRet);
                        String retCode = objContent.optString("ret_code");
                        String retMsg = objContent.optString("ret_msg");

                        // 成功
                        if (Constant.RET_CODE_SUCCESS.equals(retCode)) {
                            showToastShort("支付成功，交易状态码：" + retCode);
                        }
                        // 处理中
                        else if (Constant.RET_CODE_PROCESS.equals(retCode)) {
                            String resulPay = objContent.optString("result_pay");
                            if (Constant.RESULT_PAY_PROCESSING.equalsIgnoreCase(resulPay)) {

                                showToastShort(retMsg + "交易状态码：" + retCode);

                            }
                        }
                        // 失败
                        else {
                            showToastShort(retMsg + "交易状态码：" + retCode);
                        }

                    } catch (JSONException e) {
                        showToastShort("交易失败");
                    }
                    break;
            }
        }

    };

    /**
     * Posts the amount to the LianLian charge endpoint and copies the returned order fields into a
     * PayOrder. It serialises the order with the same Gson and passes it to MobileSecurePayer
     * along with mLLHandler.
     */
    private void llPay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge/ll/android?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    LLPayResponse response = gson.fromJson(string, LLPayResponse.class);
                    if (response.getApi_code().equals("200")) {
                        PayOrder payOrder = new PayOrder();
                        payOrder.setApp_request(response.getApp_request());
                        payOrder.setBusi_partner(response.getBusi_partner());
                        payOrder.setDt_order(response.getDt_order());
                        payOrder.setNo_order(response.getNo_order());
                        payOrder.setInfo_order(response.getInfo_order());
                        payOrder.setName_goods(response.getName_goods());
                        payOrder.setNotify_url(response.getNotify_url());
                        payOrder.setSign_type(response.getSign_type());
                        payOrder.setValid_order(response.getValid_order());
                        payOrder.setUser_id(response.getUser_id());
                        payOrder.setMoney_order(response.getMoney_order());
                        payOrder.setRisk_item(response.getRisk_item());
                        payOrder.setOid_partner(response.getOid_partner());
                        payOrder.setSign(response.getSign());
                        String content4Pay = gson.toJson(payOrder);
                        MobileSecurePayer msp = new MobileSecurePayer();
                        msp.pay(content4Pay, mLLHandler, LL_PAY, MyBalance1Activity.this, false);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

}
