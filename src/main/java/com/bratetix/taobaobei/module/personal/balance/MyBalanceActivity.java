/*
 * Shows the user's balance and lets them top it up, either by picking one of four preset yuan
 * amounts or by typing an amount that is converted live into balance units at RATE. The preset
 * list, the typed field and the row click listeners share selection state through the Balance
 * objects: picking a preset empties the field, and typing clears the selection. Confirming
 * resolves the amount into payRMB, then a pay-type dialog opens a WeChat or Alipay payment web
 * page. The balance text is re-read from the App's user info at start and on each UserInfo event.
 */
package com.bratetix.taobaobei.module.personal.balance;

import android.content.Context;
import android.content.Intent;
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
import com.bratetix.taobaobei.widget.dialog.PayTypeDialog;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import lib.okhttp.simple.HttpListener;
import lib.okhttp.simple.RequestParam;
import lib.recyclerview.AutoMeasureLinearLayoutManager;
import lib.util.StringUtil;
import lib.util.SysUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBalanceActivity extends BaseActivity {
    /**
     * Message code shared by llPay, which passes it to MobileSecurePayer.pay, and mLLHandler,
     * which only handles messages carrying this code.
     */
    private static final int LL_PAY = 0;

    /**
     * The default of 10 is kept unless the app config supplies a non-zero chongzhi_bili. Balance
     * both multiplies by RATE and divides by it, so zero is never taken.
     */
    private double RATE = 10; // 每元人民币兑换的数量
    /**
     * Fixed list of four presets built in initList. The entry with selected set, if any, decides
     * the amount in checkPay.
     */
    private ArrayList<Balance> mBalances;

    /**
     * Prefix shown before each preset's yuan amount. It is read in afterOnCreate, before the list
     * is bound.
     */
    private String RMB_BEFORE;

    private IWXAPI WXApi;

    /**
     * Reuses the caller's intent, keeping its extras and retargeting it at this activity. When the
     * caller passes null, a fresh intent is built.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyBalanceActivity.class);
        } else {
            intent.setClass(context, MyBalanceActivity.class);
        }
        context.startActivity(intent);
    }

    private ImageView iv_back;
    private TextView tv_chargebalance;
    private TextView tv_bill;

    private MyRecyclerView rv_list;
    private Adapter mAdapter;
    private TextView tv_confirm;
    private TextView tv_kefu;
    private TextView input_shell;
    private EditText et_rmb;
    private TextView tv_balance;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mybalance);
    }

    /**
     * Registers with EventBus before the base class's onCreate runs, and onDestroy unregisters it.
     * As a result, onUserInfoChange can only fire while the activity exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }


    /**
     * RATE must be settled before initList, because each preset Balance computes its unit count
     * from RATE once, in its constructor. With RATE 10, the 30-yuan preset gets 300 units.
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        RMB_BEFORE = getResources().getString(R.string.Balance_txt_5);
        AppConfig configInfo = App.getApp().getAppConfig();
        if (configInfo != null) {
            double rate = configInfo.chongzhi_bili;
            if (rate != 0) {
                RATE = rate;
            }
        }
        initList();
        showBalance();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached per-row click listeners, each of which holds a Balance.
        clearItemListener();
        super.onDestroy();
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

    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Labels the balance with the config's balance_name followed by a full-width colon.
        tv_chargebalance.setText(App.getApp().getAppConfig().balance_name + "：");
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
        tv_bill.setOnClickListener(this);
        tv_kefu.setOnClickListener(this);

        et_rmb.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Converts the typed yuan into units with the same RATE the presets use: "25" at RATE
            // 10 shows 250. It also clears any preset selection, so checkPay uses the typed
            // amount. An empty field only clears the preview and leaves the selection alone, which
            // is what lets ItemClickListener empty the field right after selecting a preset.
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
            case R.id.tv_confirm:
                checkPay();
                break;
            case R.id.tv_bill:
                // Opens the balance record screen, passing 0 through to
                // BalanceRecordActivity.startFrom.
                BalanceRecordActivity.startFrom(this, 0);
                break;
            case R.id.tv_kefu:
                // Dials the customer service number taken from the app config.
                SysUtil.callPhone(MyBalanceActivity.this, App.getApp().getAppConfig().kefu_phone_number);
                break;
        }
    }


    /**
     * Preset values are yuan amounts. The same list object is held by the adapter, so setSelected
     * calls followed by notifyDataSetChanged redraw the rows.
     */
    private void initList() {
        mBalances = new ArrayList<>();
        mBalances.add(new Balance(3));
        mBalances.add(new Balance(30));
        mBalances.add(new Balance(300));
        mBalances.add(new Balance(3000));

        mAdapter = new Adapter(this, mBalances);
        rv_list.setLayoutManager(new AutoMeasureLinearLayoutManager(this));
        rv_list.setAdapter(mAdapter);
    }

    /**
     * Reads the balance string from the App-wide user info, never from an event argument.
     */
    private void showBalance() {
        UserInfo userInfo = App.getApp().getUserInfo();
        tv_balance.setText(userInfo.balance);
    }

    /**
     * Calls the inherited getSelfUserInfo each time the screen returns to the foreground, for
     * example after the payment web page closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getSelfUserInfo();
    }

    /**
     * Runs on the main thread for any posted UserInfo. The argument is ignored and the balance is
     * re-read from App.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo info) {
        showBalance();
    }


    private class Adapter extends BaseAdapter<Holder, Balance> {

        public Adapter(Context context, ArrayList<Balance> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_blance_list, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        /**
         * Shows the tick only for the selected preset; INVISIBLE rather than GONE keeps the row
         * layout steady. Each row gets the cached listener for its position. That listener stays
         * bound to the right Balance because the list never changes after initList.
         */
        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            Balance balance = getItem(position);
            if (balance.isSelected()) {
                holder.iv_gou.setVisibility(View.VISIBLE);
            } else {
                holder.iv_gou.setVisibility(View.INVISIBLE);
            }
            double shell = balance.getShell();
            double rmb = balance.getRmb();
            holder.tv_shell.setText(StringUtil.formatDecimal(shell, "0"));
            holder.tv_rmb.setText(RMB_BEFORE + StringUtil.formatDecimal(rmb, "0"));
            holder.itemView.setOnClickListener(addItemListener(position, balance));
        }

    }

    /**
     * Keeps a preset's yuan amount and unit count consistent through RATE. Whichever setter is
     * called computes the other value once, so a later change to RATE does not update existing
     * objects.
     */
    private class Balance implements Serializable {
        private double shell;
        private double rmb;
        private boolean selected;

        public Balance(double rmb) {
            setRmb(rmb);
        }

        public Balance() {
        }

        public double getShell() {
            return shell;
        }

        /**
         * Derives yuan by dividing by RATE: 300 units at RATE 10 give 30.0.
         */
        public void setShell(long shell) {
            this.shell = shell;
            this.rmb = shell / RATE;
        }

        public double getRmb() {
            return rmb;
        }

        /**
         * Derives units by multiplying by RATE: 3 yuan at RATE 10 give 30.0 units.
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

    private class Holder extends RecyclerView.ViewHolder {

        public TextView tv_shell;
        public TextView tv_rmb;
        public ImageView iv_gou;

        public Holder(View itemView) {
            super(itemView);
            tv_shell = (TextView) itemView.findViewById(R.id.tv_shell);
            tv_rmb = (TextView) itemView.findViewById(R.id.tv_rmb);
            iv_gou = (ImageView) itemView.findViewById(R.id.iv_gou);
        }
    }

    private PayTypeDialog payTypeDialog;

    /**
     * A selected preset takes priority over the text field. The text watcher and ItemClickListener
     * keep the two sources mutually exclusive, so normally only one of them is set.
     */
    private void checkPay() {
        Balance selected = null;
        for (Balance balance : mBalances) {
            if (balance.isSelected()) {
                selected = balance;
                break;
            }
        }
        if (selected == null) {
            // A typed amount must be non-empty and below 500000. Anything else stops here with a
            // toast, before the dialog opens.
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
            // String.valueOf on the double gives text such as "30.0" for the 30-yuan preset, and
            // that text becomes the amount sent on.
            payRMB = String.valueOf(selected.getRmb());
        }
        showPayDialog();
    }

    /**
     * Creates the dialog and its listener once and then reuses them. The WeChat choice goes to
     * wxH5Pay and the Alipay choice to aliH5Pay; both read the payRMB that checkPay just set.
     */
    private void showPayDialog() {
        if (payTypeDialog == null) {
            payTypeDialog = new PayTypeDialog(this);
            payTypeDialog.setListener(new PayTypeDialog.Listener() {

                @Override
                public void onSelectWX() {
                    wxH5Pay();
                }

                @Override
                public void onSelectAli() {
                    aliH5Pay();
                }

            });
        }
        payTypeDialog.show();
    }

    /**
     * Caches one click listener per adapter position, so rebinding a row reuses the existing
     * listener instead of creating a new one.
     */
    private HashMap<Integer, ItemClickListener> mUserInfoListeners;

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
     * Marks its own preset as the only selected one and redraws the list. Emptying the field
     * afterwards runs the text watcher's empty branch, which clears the unit preview without
     * undoing this selection.
     */
    private class ItemClickListener implements View.OnClickListener {
        private Balance mItem;

        public ItemClickListener(Balance item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            for (Balance balance1 : mBalances) {
                balance1.setSelected(false);

            }
            mItem.setSelected(true);
            mAdapter.notifyDataSetChanged();
            et_rmb.setText("");

        }
    }

    /**
     * Top-up amount in yuan, as text. checkPay sets it and each payment method reads it.
     */
    private String payRMB;

    /**
     * Creates and registers the WeChat API object only on first use, then posts the amount. When
     * the response's api_code is "200", its fields are copied one by one into a PayReq and sent to
     * WeChat. Any other code toasts the server's message or a default one, and an exception while
     * parsing toasts a JSON error.
     */
    private void wxPay() {
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
            WXApi.registerApp("WX_APP_ID_PLACEHOLDER");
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

    // <h5pay>
    /**
     * 微信H5支付：拼接参数后在网页中打开支付页面
     */
    private void wxH5Pay() {

        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        params.add("from", "android");
        params.add("type", "weixin");
        params.add("amount", payRMB);

        // Joins the parameters in the order they were added, with & between pairs. For a 30.0-yuan
        // top-up the URL ends with from=android&type=weixin&amount=30.0, after the extra value
        // built from the user number and the amount.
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
        WebActivity.startFrom(MyBalanceActivity.this, intent);
    }

    /**
     * 支付宝H5支付：拼接参数后在网页中打开支付页面
     */
    private void aliH5Pay() {

        // Builds the same query as wxH5Pay except that type is alipay. The page opened through
        // WebActivity carries out the payment.
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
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
        WebActivity.startFrom(MyBalanceActivity.this, intent);
    }
    // </h5pay>


    /**
     * 支付宝支付
     */
    private void aliPay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        // On api_code "200", starts AliPayActivity with payRMB plus the order id, order text,
        // notify URL and merchant fields from the response. Other codes toast the server's message
        // or a default one.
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
                        Intent i = new Intent(MyBalanceActivity.this, AliPayActivity.class);
                        i.putExtra("price", payRMB);
                        i.putExtra("orderid", response.orderid);
                        i.putExtra("body", response.info_order);
                        i.putExtra("notifyurl", response.notify_url);
                        i.putExtra("partner", response.partner);
                        i.putExtra("private", response.private_key);
                        i.putExtra("seller", response.seller_email);
                        startActivity(i);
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
     * 连连支付
     */
    private void llPay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        // Copies the signed order fields from the response into a PayOrder and serializes it to
        // JSON with the same Gson. That JSON goes to MobileSecurePayer together with mLLHandler
        // and LL_PAY, so the outcome arrives later as a message.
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
                        msp.pay(content4Pay, mLLHandler, LL_PAY, MyBalanceActivity.this, false);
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
     * Built with no Looper argument while the activity is constructed, so its messages and their
     * toasts are handled on the main thread.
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
                        if (Constant.RET_CODE_SUCCESS.equals(retCode)) {
                            showToastShort("支付成功，交易状态码：" + retCode);
                        } else if (Constant.RET_CODE_PROCESS.equals(retCode)) {

                            String resulPay = objContent.optString("result_pay");
                            if (Constant.RESULT_PAY_PROCESSING.equalsIgnoreCase(resulPay)) {

                                showToastShort(retMsg + "交易状态码：" + retCode);
                            }
                        } else {
                            showToastShort(retMsg + "交易状态码：" + retCode);
                        }

                    } catch (JSONException e) {
                        showToastShort("交易失败");
                    }
                    break;

                default:
                    break;
            }
        }
    };

}
