/*
 * Screen that lists the guard packages for a room, lets the user pick one, and buys it either from
 * the account balance or through a WeChat or Alipay charge. The fields are filled from the intent
 * and the views are bound first. afterOnCreate then builds the two-column list and requests the
 * packages into mVips. When they arrive, a BuyShouHuListData event returns on the main thread and
 * preselects the first entry. mSelectedItem is shared state: the adapter reads it to highlight a
 * cell, and kaitong reads it to decide what to buy. When useRMB is false, buying calls the balance
 * endpoint directly; otherwise a pay-type dialog starts a charge whose server response is handed
 * to the chosen payment client.
 */
package com.bratetix.taobaobei.module.room.shouhu.kaitong;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.pay.AliPayResponse;
import com.bratetix.taobaobei.pojo.pay.WxPayResponse;
import com.bratetix.taobaobei.pojo.shop.ShouHuItem;
import com.bratetix.taobaobei.pojo.shop.ShouHuListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.activity.WebActivity;
import com.bratetix.taobaobei.widget.dialog.PayTypeDialog;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpListener;
import lib.okhttp.simple.RequestParam;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.util.BitmapUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KaiShouHu2Activity extends BaseActivity {

    private MyRecyclerView rv_viplist;
    private ImageView iv_top;
    /**
     * Header image decoded in onInitViews and held here so onDestroy can recycle it.
     */
    private Bitmap bitmapJianxi;
    private TextView tv_kaitong;
    private TextView tv_price;
    private TextView tv_time;
    private Adapter mAdapter;
    /**
     * Backing list shared by reference with mAdapter; it is cleared and refilled in place, so the
     * adapter never needs a new list.
     */
    private ArrayList<ShouHuItem> mVips;
    /**
     * Chosen package, null until the first load selects entry 0; kaitong does nothing while it is
     * null.
     */
    private ShouHuItem mSelectedItem;
    private TextView tv_user;
    private String mNickName;
    private String mUserid;
    private String mRoomNumber;

    private IWXAPI WXApi;
    private ImageView iv_back;

    /**
     * paytype and payRMB are copied from mSelectedItem just before the pay dialog opens, so wxPay,
     * aliPay and the H5 variants charge for the package chosen at that moment.
     */
    private String paytype;
    private boolean useRMB = false;//是否用人民币支付
    private String payRMB;//需要支付的人民币数量

    private PayTypeDialog payTypeDialog;
    /**
     * One reused instance; it carries no data and only signals that mVips has been refilled.
     */
    private BuyShouHuListData buyShouHuListData=new BuyShouHuListData();
    private TextView tv_unit;
    private TextView tv_tqmsg;
    private ImageView iv_arrow;
    private LinearLayout tqLL;
    /**
     * Starts true, but afterOnCreate toggles it once, so the rules text first appears collapsed to
     * three lines.
     */
    private boolean tqmsgExpand = true;//规则说明展开

    /**
     * The extra keys must match the ones read back in onGetIntent.
     */
    public static void startFrom(Context context, String roomnumber, String userid, String nick) {
        Intent intent = new Intent(context, KaiShouHu2Activity.class);
        intent.putExtra("roomnumber", roomnumber);
        intent.putExtra("userid", userid);
        intent.putExtra("nickname", nick);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_kaishouhu2);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mNickName = intent.getStringExtra("nickname");
        mUserid = intent.getStringExtra("userid");
        mRoomNumber = intent.getStringExtra("roomnumber");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before the base setup runs, so onListChange is already subscribed before the
        // list request can finish; onDestroy unregisters.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Needs onGetIntent and onFindView to have run, since it reads both the intent fields and
        // tv_user.
        tv_user.setText(mNickName + "(" + mRoomNumber + ")");
        changeTqMseeage();
        initList();
        // initList must run before this, because the response callback writes into mVips.
        queryVipList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_top = (ImageView) findViewById(R.id.iv_top);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_unit = (TextView) findViewById(R.id.tv_unit);
        tv_tqmsg = (TextView) findViewById(R.id.tv_tqmsg);
        iv_arrow = (ImageView) findViewById(R.id.iv_arrow);
        tqLL = (LinearLayout) findViewById(R.id.tqLL);
        tv_user = (TextView) findViewById(R.id.tv_user);
        tv_kaitong = (TextView) findViewById(R.id.tv_kaitong);
        tv_price = (TextView) findViewById(R.id.tv_price);
        tv_time = (TextView) findViewById(R.id.tv_time);
        rv_viplist = (MyRecyclerView) findViewById(R.id.rv_list);

    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Header height is 0.346 of the screen width; for example, 1080 px wide gives 373.68,
        // truncated to 373 px.
        iv_top.getLayoutParams().height = (int) (DisplayUtil.getDisplayMetrics(this).widthPixels * 0.346f);
        // Decodes only when there is no live bitmap, so a repeated call reuses the existing one.
        if (bitmapJianxi == null || bitmapJianxi.isRecycled()) {
            bitmapJianxi = BitmapUtil.resToBitmap(getResources(), R.drawable.kaishouhutop);
        }
        iv_top.setImageBitmap(bitmapJianxi);
        // The price unit shows either the currency label or the app's configured balance name,
        // matching how kaitong will charge.
        if (useRMB) {
            tv_unit.setText(getResources().getString(R.string.RMB_Unit));
        } else {
            tv_unit.setText(App.getApp().getAppConfig().balance_name);
        }

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_kaitong.setOnClickListener(this);
        tqLL.setOnClickListener(this);
        iv_arrow.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;

            // Tapping the rules row or its arrow both flip the expanded state.
            case R.id.tqLL:
            case R.id.iv_arrow:
                changeTqMseeage();
                break;
            case R.id.tv_kaitong:
                kaitong();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached item listeners, which hold ShouHuItem references.
        clearItemListener();
        if (bitmapJianxi != null) {
            if (!bitmapJianxi.isRecycled()) {
                bitmapJianxi.recycle();
            }
            // Nulling after recycle lets onInitViews decode a fresh bitmap instead of reusing a
            // recycled one.
            bitmapJianxi = null;
        }
        super.onDestroy();
    }

    private void initList() {
        mVips = new ArrayList<>();
        mAdapter = new Adapter(this, mVips);

        // Two columns; the width of each cell is set explicitly in afterBindViewHolder.
        rv_viplist.setLayoutManager(new AutoMeasureGrideLayoutManager(this, 2));
        rv_viplist.setAdapter(mAdapter);

    }

    /**
     * Loads the packages for mRoomNumber. A network failure, a non-200 api_code and a parse error
     * each show a toast and close the screen, because nothing can be bought without the list. This
     * method does not notify the adapter; the select call reached through onListChange does that.
     */
    private void queryVipList() {
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("roomnumber", mRoomNumber);
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/vip/guard?", param, new HttpListener() {
            @Override
            public void onException(final Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                finish();
            }

            @Override
            public void onHttpSuccess(final String string) {
                try {
                    Gson gson = new Gson();
                    final ShouHuListResponse response = gson.fromJson(string, ShouHuListResponse.class);
                    if (response.getApi_code().equals("200")) {
                        mVips.clear();
                        mVips.addAll(response.data);
                        // The selection is routed through the MAIN-thread subscriber, so select
                        // and its view updates run on the UI thread.
                        EventBus.getDefault().post(buyShouHuListData);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.KaiShouHu_tip_3)));
                        finish();
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    finish();
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListChange(BuyShouHuListData e) {
        // Runs after each successful list load and selects the first package.
        showJianXi();
    }

    private void changeTqMseeage() {
        tqmsgExpand = !tqmsgExpand;
        if (tqmsgExpand) {
            iv_arrow.setRotation(270);
            tv_tqmsg.setMaxLines(5);
        } else {
            iv_arrow.setRotation(90);
            tv_tqmsg.setMaxLines(3);
        }
    }

    private void showJianXi() {
        // An empty list leaves mSelectedItem and the price and time texts unchanged.
        if (mVips.isEmpty()) {
            return;
        }
        select(mVips.get(0));

    }

    /**
     * Buys the selected package. It returns silently when the list is empty or nothing is
     * selected.
     */
    private void kaitong() {
        if (mVips == null || mVips.size() == 0) {
            return;
        }
        if (mSelectedItem == null) {
            return;
        }
        String type = mSelectedItem.id;
        // useRMB only switches the path: the charge dialog when true, the balance purchase when
        // false.
        if (useRMB) {
            paytype = mSelectedItem.id;
            payRMB = mSelectedItem.price;
            showPayDialog();
        } else {
            showProgress();
            HttpUtils.RequestParam param = new HttpUtils.RequestParam();
            // The balance purchase targets mUserid as the guarded user and sends the package id as
            // type, plus the current user's token.
            param.add("guard_userid", mUserid);
            param.add("type", type);
            param.add("platform", "android");
            param.add("token", App.getApp().getUserInfo().token);

            HttpUtils.getInstance().get(NetConfig.HOST + "ajax/buy_guard.php?", param, new HttpListener() {
                @Override
                public void onException(final Throwable e) {
                    super.onException(e);
                    dismissProgress();
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onHttpSuccess(final String string) {
                    super.onHttpSuccess(string);
                    try {
                        Gson gson = new Gson();
                        ResponseResult response = gson.fromJson(string, ResponseResult.class);
                        // Any response that parses shows the server message, or the default tip,
                        // and then refreshes the user's own info whatever its api_code is; only a
                        // parse error skips that refresh.
                        showToastShort(response.getApi_msg(getResources().getString(R.string.KaiShouHu_tip_1)));
                        getSelfUserInfo();
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                    // The progress indicator is dismissed on both the success and the parse-error
                    // paths, and also in onException.
                    dismissProgress();

                }
            });
        }
    }

    /**
     * The dialog and its listener are built once and reused on later taps.
     */
    private void showPayDialog() {
        if (payTypeDialog == null) {
            payTypeDialog = new PayTypeDialog(this);
            payTypeDialog.setListener(new PayTypeDialog.Listener() {
                @Override
                public void onSelectWX() {
                    wxPay();
                }

                @Override
                public void onSelectAli() {
                    aliPay();
                }
            });
        }
        payTypeDialog.show();
    }

    private void wxPay() {
        // The WeChat API object is created and registered on the first use only.
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
            WXApi.registerApp("YOUR_WX_APP_ID");
        }
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("amount", payRMB);
        param.add("paytype", paytype);
        param.add("showuserid", mUserid);

        showProgress();

        // The server returns a signed prepay order. Its fields are copied one to one into PayReq
        // and sent to the WeChat client.
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge/wx/android?", param, new HttpListener() {
            @Override
            public void onException(final Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onHttpSuccess(final String string) {
                try {
                    Gson gson = new Gson();
                    WxPayResponse response = gson.fromJson(string, WxPayResponse.class);
                    if (response.getApi_code().equals("200")) {
                        PayReq request = new PayReq();
                        request.appId = response.appid;
                        request.partnerId = response.partnerid;
                        request.prepayId = response.prepayid;
                        request.nonceStr = response.noncestr;
                        request.timeStamp = response.timestamp;
                        request.packageValue = response.packageValue;
                        request.sign = response.sign;
                        WXApi.sendReq(request);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Reached after success, a server error and a parse error alike, so the spinner
                // always closes.
                dismissProgress();
            }
        });
    }

    /**
     * Pays through a server-hosted WeChat page in WebActivity instead of the native SDK.
     */
    private void wxH5Pay() {
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        // extra joins the user number and the amount, e.g. user 123 paying 30 gives 123_30.
        param.add("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        param.add("from", "android");
        param.add("type", "weixin");
        param.add("amount", payRMB);
        param.add("paytype", paytype);
        param.add("showuserid", mUserid);

        ArrayList<RequestParam.ParamKV> kvs = param.getParams();
        String extra = "";
        // Joins the pairs in insertion order, with "&" before every pair except the first, e.g.
        // extra=123_30&from=android&type=weixin&amount=30&…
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

    private void aliPay() {

        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("amount", payRMB);
        param.add("paytype", paytype);
        param.add("showuserid", mUserid);
        showProgress();
        // The server creates the order and returns the merchant fields, which are forwarded as
        // extras for AliPayActivity to complete the payment.
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge/zfb/android?", param, new HttpListener() {
            @Override
            public void onException(final Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onHttpSuccess(final String string) {
                try {
                    Gson gson = new Gson();
                    AliPayResponse response = gson.fromJson(string, AliPayResponse.class);
                    if (response.getApi_code().equals("200")) {

                        Intent aliPayIntent = new Intent(KaiShouHu2Activity.this, AliPayActivity.class);
                        // The price comes from payRMB as captured when the dialog opened, not from
                        // the response.
                        aliPayIntent.putExtra("price", payRMB);
                        aliPayIntent.putExtra("orderid", response.orderid);
                        aliPayIntent.putExtra("body", response.info_order);
                        aliPayIntent.putExtra("notifyurl", response.notify_url);
                        aliPayIntent.putExtra("partner", response.partner);
                        aliPayIntent.putExtra("private", response.private_key);
                        aliPayIntent.putExtra("seller", response.seller_email);
                        startActivity(aliPayIntent);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }
        });
    }

    /**
     * Same as wxH5Pay except that type is alipay.
     */
    private void aliH5Pay() {
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        param.add("from", "android");
        param.add("type", "alipay");
        param.add("amount", payRMB);
        param.add("paytype", paytype);
        param.add("showuserid", mUserid);

        // Same joining rule as in wxH5Pay: the first pair has no leading "&".
        ArrayList<RequestParam.ParamKV> kvs = param.getParams();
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
     * Click listeners cached by key, so rebinding a cell reuses one listener per package instead
     * of allocating a new one on every bind.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    /**
     * The adapter passes item.id as the key. The item stored with the first listener for a key is
     * kept, so a later bind with the same id still selects that earlier object.
     */
    private ItemClickListener addItemListener(String userid, ShouHuItem item) {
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
        // Null check needed because the map is created lazily on the first bind.
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Holds one package and selects it on a tap anywhere in the cell.
     */
    private class ItemClickListener implements View.OnClickListener {
        private ShouHuItem mItem;

        public ItemClickListener(ShouHuItem item) {
            mItem = item;
        }

        @Override
        public void onClick(View v) {
            select(mItem);
        }
    }

    /**
     * Every cell is redrawn, so the highlight moves to the cells whose id matches, and the footer
     * shows the item's validity and price.
     */
    private void select(ShouHuItem item) {
        mSelectedItem = item;
        mAdapter.notifyDataSetChanged();
        tv_time.setText(item.validity);
        tv_price.setText(item.price);
    }

    private class Holder extends RecyclerView.ViewHolder {
        public TextView tv_name;

        public Holder(View itemView) {
            super(itemView);
            tv_name = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }

    private class Adapter extends BaseAdapter<Holder, ShouHuItem> {
        public Adapter(Context context, ArrayList<ShouHuItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_buy_shouhu_list, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            // Two cells share the screen width minus 30 dp; e.g. if 30 dp is 90 px on a 1080 px
            // screen, each cell is (1080-90)/2 = 495 px.
            int itemWidth = (DisplayUtil.getDisplayMetrics(getContext()).widthPixels - DisplayUtil.dip2px(30, getContext())) / 2;
            holder.itemView.getLayoutParams().width = itemWidth;
            final ShouHuItem item = getItem(position);

            holder.tv_name.setText(item.name);
            // Matching is by id rather than by object, so a selected item from another list
            // instance still highlights the cell with the same id.
            if (mSelectedItem == null) {
                holder.tv_name.setSelected(false);
            } else {
                holder.tv_name.setSelected(item.id.equals(mSelectedItem.id));
            }

            // The listener is fetched from the cache and not built on each bind.
            holder.itemView.setOnClickListener(addItemListener(item.id, item));
        }
    }
}
