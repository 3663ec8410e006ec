/*
 * Loads two package groups, mJianxi and mTianshi, for one room from the server and lets the viewer
 * pick a package and buy it. The flow runs from startFrom's extras through onGetIntent, then
 * afterOnCreate fills the header, collapses the intro text, builds the two-column grid and
 * requests the groups. The HTTP reply stores both groups and posts an EventBus event whose
 * main-thread subscriber shows the jianxi tab. Each tab click swaps the banner, intro, list
 * contents and guard key, and selects the first item. The tv_kaitong button either buys with the
 * app balance or, when useRMB is set, opens a pay-type dialog leading to a WeChat or Alipay order
 * request.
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
import android.widget.RelativeLayout;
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
import com.bratetix.taobaobei.pojo.shop.ShouHuType;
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

public class KaiShouHuActivity extends BaseActivity {

    /**
     * Picks the purchase path in kaitong and the unit label in onInitViews: true goes through the
     * RMB pay dialog, false sends a direct balance purchase.
     */
    private boolean useRMB = false;
    /**
     * Carries no data of its own; it only marks the event, and the subscriber reads mJianxi and
     * mTianshi from fields instead. The same instance is posted on every load.
     */
    private BuyShouHuListData buyShouHuListData = new BuyShouHuListData();
    /**
     * Starts true so that the single changeTqMseeage call in afterOnCreate flips it to false and
     * the intro opens collapsed.
     */
    private boolean tqmsgExpand = true;

    /**
     * Set to "jianxi" or "tianshi" by the last show method that ran, and sent as the guard
     * parameter of the balance purchase.
     */
    private String guard;
    private String mNickName;
    private String mUserid;
    private String mRoomNumber;

    private ImageView iv_top;
    private ImageView iv_back;
    private ImageView iv_arrow;
    private TextView tv_unit;
    private TextView tv_tqmsg;
    private TextView tv_jianxi;
    private TextView tv_tianshi;
    private RelativeLayout underline;
    private TextView tv_user;
    private TextView tv_kaitong;
    private TextView tv_price;
    private TextView tv_time;
    private MyRecyclerView rv_viplist;

    private LinearLayout tqLL;

    private ShouHuType mJianxi;
    private ShouHuType mTianshi;
    private int normalColor;
    private int selectColor;

    private Bitmap bitmapTianshi;
    private Bitmap bitmapJianxi;

    private ArrayList<ShouHuItem> mVips;
    private Adapter mAdapter;

    /**
     * Caches one click listener per item id, so rebinding a cell reuses its listener instead of
     * allocating a new one.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    private ShouHuItem mSelectedItem;

    private IWXAPI WXApi;
    /**
     * paytype and payRMB are copied from the selected item in kaitong before the pay dialog opens,
     * and the later pay requests read them from here.
     */
    private String paytype;
    private String payRMB;
    private PayTypeDialog payTypeDialog;

    /**
     * Passes the room, user id and nickname as extras under the same keys that onGetIntent reads
     * back.
     */
    public static void startFrom(Context context, String roomnumber, String userid, String nick) {
        Intent intent = new Intent(context, KaiShouHuActivity.class);
        intent.putExtra("roomnumber", roomnumber);
        intent.putExtra("userid", userid);
        intent.putExtra("nickname", nick);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_kaishouhu);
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
        // Registered before super.onCreate so this activity is already an onListChange subscriber
        // before the base setup runs; onDestroy undoes it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        normalColor = getResources().getColor(R.color.KaiShouhu_top_txt_no);
        selectColor = getResources().getColor(R.color.KaiShouhu_top_txt_on);
        // Shows the nickname followed by the room number in brackets, e.g. a nick "abc" in room
        // "123" gives "abc(123)".
        tv_user.setText(mNickName + "(" + mRoomNumber + ")");
        // Toggles tqmsgExpand from its initial true to false, so the intro starts at three lines
        // with the arrow turned 90 degrees.
        changeTqMseeage();
        initList();
        queryVipList();
    }

    protected void onFindView(Bundle savedInstanceState) {
        iv_top = findViewById(R.id.iv_top);
        iv_back = findViewById(R.id.iv_back);
        tv_unit = findViewById(R.id.tv_unit);
        tv_tqmsg = findViewById(R.id.tv_tqmsg);
        iv_arrow = findViewById(R.id.iv_arrow);
        tqLL = (LinearLayout) findViewById(R.id.tqLL);
        tv_jianxi = findViewById(R.id.tv_jianxi);
        tv_tianshi = findViewById(R.id.tv_tianshi);
        underline = findViewById(R.id.underline);
        tv_user = findViewById(R.id.tv_user);
        tv_kaitong = findViewById(R.id.tv_kaitong);
        tv_price = findViewById(R.id.tv_price);
        tv_time = findViewById(R.id.tv_time);
        rv_viplist = findViewById(R.id.rv_list);

    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Keeps the banner at a fixed aspect of width over 5.36; on a 1080 px wide screen the
        // height becomes (int)(1080 / 5.36) = 201 px.
        iv_top.getLayoutParams().height = (int) (DisplayUtil.getDisplayMetrics(this).widthPixels / 5.36f);
        if (useRMB) {
            tv_unit.setText(getResources().getString(R.string.RMB_Unit));
        } else {
            tv_unit.setText(App.getApp().getAppConfig().balance_name);
        }
    }

    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_kaitong.setOnClickListener(this);
        tv_jianxi.setOnClickListener(this);
        tv_tianshi.setOnClickListener(this);
        tqLL.setOnClickListener(this);
        iv_arrow.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The base handler runs first, and then the switch dispatches by view id. The intro row
        // and its arrow share one case, so a tap on either toggles the text.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_jianxi:
                showJianXi();
                break;
            case R.id.tv_tianshi:
                showTianShi();
                break;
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
        // Unregisters before the rest of the teardown so no late list event reaches the activity
        // while it is being destroyed.
        EventBus.getDefault().unregister(this);
        clearItemListener();
        // Both banner bitmaps are recycled only if still live and then set to null; the show
        // methods check for null or recycled and decode again if needed.
        if (bitmapTianshi != null) {
            if (!bitmapTianshi.isRecycled()) {
                bitmapTianshi.recycle();
            }
            bitmapTianshi = null;
        }
        if (bitmapJianxi != null) {
            if (!bitmapJianxi.isRecycled()) {
                bitmapJianxi.recycle();
            }
            bitmapJianxi = null;
        }
        super.onDestroy();
    }

    /**
     * mAdapter wraps the same mVips list that the show methods clear and refill, so changing that
     * list plus notifyDataSetChanged in select is enough to redraw the grid.
     */
    private void initList() {
        mVips = new ArrayList<>();
        mAdapter = new Adapter(this, mVips);
        rv_viplist.setLayoutManager(new AutoMeasureGrideLayoutManager(this, 2));
        rv_viplist.setAdapter(mAdapter);
    }

    /**
     * The list is required for the page: a network error, a non-200 api code or an unparseable
     * reply each shows a toast and closes the activity.
     */
    private void queryVipList() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("roomnumber", mRoomNumber);
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/vip/guard2?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                finish();
            }

            @Override
            public void onHttpSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    ShouHuListResponse response = gson.fromJson(result, ShouHuListResponse.class);
                    if (response.getApi_code().equals("200")) {
                        mJianxi = response.jianxi;
                        mTianshi = response.tianshi;
                        // switch to the UI thread through EventBus to show the list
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


    /**
     * Runs on the main thread because the event comes from the HTTP callback. It always opens the
     * jianxi tab first, which also fills the list and selects its first item.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListChange(BuyShouHuListData data) {
        showJianXi();
    }

    /**
     * Each call flips the state. Expanded shows five lines with the arrow at 270 degrees, and
     * collapsed shows three lines with it at 90.
     */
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

    /**
     * Does nothing until the list reply has stored mJianxi, so a tab tap before loading is
     * ignored. The underline slides back to offset 0 under the first tab.
     */
    private void showJianXi() {
        if (mJianxi == null) {
            return;
        }
        if (bitmapJianxi == null || bitmapJianxi.isRecycled()) {
            bitmapJianxi = BitmapUtil.resToBitmap(getResources(), R.drawable.kaishouhu_jianxi);
        }
        iv_top.setImageBitmap(bitmapJianxi);
        underline.animate().translationX(0);
        tv_jianxi.setTextColor(selectColor);
        tv_tianshi.setTextColor(normalColor);
        tv_tqmsg.setText(mJianxi.intr);
        mVips.clear();
        mVips.addAll(mJianxi.data);
        // Selecting the first entry resets the price and validity text to the new tab's first
        // package and highlights it in the grid.
        select(mVips.get(0));
        guard = "jianxi";
    }


    /**
     * Mirrors showJianXi for the second group. The underline moves by the horizontal distance
     * DisplayUtil measures between the two tab views, so it lines up under tv_tianshi.
     */
    private void showTianShi() {
        if (mTianshi == null) {
            return;
        }
        if (bitmapTianshi == null || bitmapTianshi.isRecycled()) {
            bitmapTianshi = BitmapUtil.resToBitmap(getResources(), R.drawable.kaishouhu_tianshi);
        }
        iv_top.setImageBitmap(bitmapTianshi);
        underline.animate().translationX(DisplayUtil.getViewDistX(tv_tianshi, tv_jianxi));
        tv_jianxi.setTextColor(normalColor);
        tv_tianshi.setTextColor(selectColor);
        tv_tqmsg.setText(mTianshi.intr);
        mVips.clear();
        mVips.addAll(mTianshi.data);
        select(mVips.get(0));
        guard = "tianshi";
    }


    private void kaitong() {
        // mVips only gets contents through a show method, which also sets guard and mSelectedItem.
        // So this check also means guard is set before it is sent.
        if (mVips == null || mVips.size() == 0 || mSelectedItem == null) {
            return;
        }
        String type = mSelectedItem.id;
        if (useRMB) {
            paytype = mSelectedItem.id;
            payRMB = mSelectedItem.price;
            showPayDialog();
        } else {
            showProgress();
            HttpUtils.RequestParam params = new HttpUtils.RequestParam();
            params.add("guard_userid", mUserid);
            params.add("type", type);
            params.add("guard", guard);
            params.add("platform", "android");
            params.add("token", App.getApp().getUserInfo().token);
            // Balance purchase: the selected item id goes as type, the active tab as guard, and
            // the user's token as the credential.
            HttpUtils.getInstance().get(NetConfig.HOST + "ajax/buy_guard.php?", params, new HttpListener() {
                @Override
                public void onException(Throwable e) {
                    super.onException(e);
                    dismissProgress();
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onHttpSuccess(String result) {
                    super.onHttpSuccess(result);
                    try {
                        Gson gson = new Gson();
                        ResponseResult response = gson.fromJson(result, ResponseResult.class);
                        // There is no api code check here. Every parseable reply shows its
                        // message, with KaiShouHu_tip_1 passed to getApi_msg, and then calls
                        // getSelfUserInfo. Only a parse failure skips that call.
                        showToastShort(response.getApi_msg(getResources().getString(R.string.KaiShouHu_tip_1)));
                        getSelfUserInfo();
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                    // Runs after both the try and the catch, so the progress indicator is
                    // dismissed on every parsed or unparsed reply.
                    dismissProgress();
                }
            });
        }

    }

    private void showPayDialog() {
        // The dialog and its listener are built once and reused on later taps. Its two choices
        // lead to wxPay and aliPay.
        if (payTypeDialog == null) {
            payTypeDialog = new PayTypeDialog(KaiShouHuActivity.this);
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
        // The WeChat API object is created and registered lazily on the first WeChat payment and
        // then kept for later ones.
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(KaiShouHuActivity.this, "YOUR_WX_APP_ID");
            WXApi.registerApp("YOUR_WX_APP_ID");
        }

        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        params.add("paytype", paytype);
        params.add("showuserid", mUserid);
        showProgress();
        // Asks the server to create a WeChat order for payRMB and paytype. On a 200 reply, the
        // returned order fields are copied one by one into a PayReq.
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge/wx/android?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onHttpSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    WxPayResponse response = gson.fromJson(result, WxPayResponse.class);
                    if (response.getApi_code().equals("200")) {
                        PayReq req = new PayReq();
                        req.appId = response.appid;
                        req.partnerId = response.partnerid;
                        req.prepayId = response.prepayid;
                        req.nonceStr = response.noncestr;
                        req.timeStamp = response.timestamp;
                        req.packageValue = response.packageValue;
                        req.sign = response.sign;
                        // Hands the signed request to the WeChat SDK. This method itself receives
                        // no payment result; it only dismisses the progress indicator afterwards.
                        WXApi.sendReq(req);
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
     * Builds a query string from the parameters instead of sending a request, and opens the
     * server's h5pay page in WebActivity. The extra value joins usernumber and payRMB with an
     * underscore.
     */
    private void wxH5Pay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        params.add("from", "android");
        params.add("type", "weixin");
        params.add("amount", payRMB);
        params.add("paytype", paytype);
        params.add("showuserid", mUserid);
        ArrayList<RequestParam.ParamKV> kvs = params.getParams();
        String extra = "";
        // The first pair gets no separator and each later pair is prefixed with "&". If getParams
        // keeps the add order, usernumber 1001 and price 30 give
        // "extra=1001_30&from=android&type=weixin&amount=30&paytype=…&showuserid=…".
        for (int i = 0; i < kvs.size(); i++) {
            RequestParam.ParamKV kv = kvs.get(i);
            if (i == 0) {
                extra = extra + kv.getKey() + "=" + kv.getValue();
            } else {
                extra = extra + "&" + kv.getKey() + "=" + kv.getValue();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("url", NetConfig.HOST + "w1/goto/h5pay?" + extra);
        WebActivity.startFrom(this, intent);
    }

    private void aliPay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        params.add("paytype", paytype);
        params.add("showuserid", mUserid);
        showProgress();
        // Same request shape as wxPay, but sent to the zfb endpoint. A 200 reply carries the order
        // data that AliPayActivity needs.
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge/zfb/android?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onHttpSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    AliPayResponse response = gson.fromJson(result, AliPayResponse.class);
                    if (response.getApi_code().equals("200")) {
                        // The order id, description, notify URL, partner, key and seller from the
                        // reply are passed as extras, along with the local price, to
                        // AliPayActivity, which carries out the payment.
                        Intent i = new Intent(KaiShouHuActivity.this, AliPayActivity.class);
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
                dismissProgress();
            }
        });
    }

    /**
     * Same as wxH5Pay except the type is "alipay". The pairs are joined the same way into the
     * h5pay URL opened in WebActivity.
     */
    private void aliH5Pay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        params.add("from", "android");
        params.add("type", "alipay");
        params.add("amount", payRMB);
        params.add("paytype", paytype);
        params.add("showuserid", mUserid);
        ArrayList<RequestParam.ParamKV> kvs = params.getParams();
        String extra = "";
        for (int i = 0; i < kvs.size(); i++) {
            RequestParam.ParamKV kv = kvs.get(i);
            if (i == 0) {
                extra = extra + kv.getKey() + "=" + kv.getValue();
            } else {
                extra = extra + "&" + kv.getKey() + "=" + kv.getValue();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("url", NetConfig.HOST + "w1/goto/h5pay?" + extra);
        WebActivity.startFrom(this, intent);
    }


    /**
     * Keeps the item it was created with, and a click makes that item the selection through
     * select.
     */
    private class ItemClickListener implements View.OnClickListener {
        private ShouHuItem mItem;

        public ItemClickListener(ShouHuItem mItem) {
            this.mItem = mItem;
        }

        @Override
        public void onClick(View v) {
            select(mItem);
        }
    }


    /**
     * Returns the cached listener for the key, creating and storing one on the first call. Later
     * calls with the same key get that first listener back, whatever item they pass.
     */
    private ItemClickListener addItemListener(String key, ShouHuItem vip) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(key);
        if (listener == null) {
            listener = new ItemClickListener(vip);
            mUserInfoListeners.put(key, listener);
        }
        return listener;
    }

    /**
     * Drops every cached listener. It is called from onDestroy, and the map itself stays
     * allocated.
     */
    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * notifyDataSetChanged rebinds every visible cell, so the old selection loses its highlight
     * and the new one gains it. The price and validity labels are updated from the same item.
     */
    private void select(ShouHuItem vip) {
        mSelectedItem = vip;
        mAdapter.notifyDataSetChanged();
        tv_time.setText(vip.validity);
        tv_price.setText(vip.price);
    }

    private class Adapter extends BaseAdapter<Holder, ShouHuItem> {

        public Adapter(Context context, ArrayList<ShouHuItem> data) {
            super(context, data);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_buy_shouhu_list, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        /**
         * Each cell takes half of the screen width after 30 dp are removed. If dip2px returns 90
         * px on a 1080 px screen, the width is (1080 - 90) / 2 = 495 px.
         */
        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            int w = (DisplayUtil.getDisplayMetrics(getContext()).widthPixels - DisplayUtil.dip2px(30, getContext())) / 2;
            holder.itemView.getLayoutParams().width = w;
            ShouHuItem vip = getItem(position);
            holder.tv_name.setText(vip.name);
            // The name is highlighted only when its id equals the selected item's id. Before
            // anything is selected, every cell stays unhighlighted.
            if (mSelectedItem == null) {
                holder.tv_name.setSelected(false);
            } else {
                holder.tv_name.setSelected(vip.id.equals(mSelectedItem.id));
            }
            holder.itemView.setOnClickListener(addItemListener(vip.id, vip));
        }
    }

    /**
     * Holds the one name view that the adapter highlights for the selected package.
     */
    private class Holder extends RecyclerView.ViewHolder {
        public TextView tv_name;

        public Holder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
        }
    }
}
