/*
 * Runs the recharge screen: it lists fixed top-up amounts and two card offers (weekly and
 * monthly), then starts a payment for whichever the user picks. afterOnCreate sets up the sizes
 * and the exchange rate before it builds the list, so each amount is converted at the configured
 * rate. A tap on an amount or a card fills the shared payRMB and payType fields, then opens a
 * dialog where the user chooses WeChat or Alipay, and each choice posts a charge request to the
 * server. A background thread decodes the background image and sends it to the main thread over
 * EventBus, with a lock and a release flag shared with onDestroy. Returning from a payment screen
 * posts a PayData event, and a posted UserInfo event refreshes the shown balance.
 */
package com.bratetix.taobaobei.module.personal.balance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.bratetix.taobaobei.entity.AppConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.llpay.Constant;
import com.bratetix.taobaobei.llpay.MobileSecurePayer;
import com.bratetix.taobaobei.llpay.PayOrder;
import com.bratetix.taobaobei.module.personal.record.BalanceRecordActivity;
import com.bratetix.taobaobei.pojo.launcher.PayCard;
import com.bratetix.taobaobei.pojo.pay.AliPayResponse;
import com.bratetix.taobaobei.pojo.pay.LLPayResponse;
import com.bratetix.taobaobei.pojo.pay.WxPayResponse;
import com.bratetix.taobaobei.pojo.setting.WMCardItem;
import com.bratetix.taobaobei.pojo.setting.WMCardResponse;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.okhttp.simple.RequestParam;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.util.BitmapUtil;
import lib.util.DisplayUtil;
import lib.util.StringUtil;
import lib.util.SysUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBalance2Activity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_bill;
    private MyRecyclerView rv_list;
    private TextView tv_confirm;
    private TextView tv_kefu;
    /**
     * Width in pixels of one grid cell, half the screen width minus 20dp; the amount cells and
     * both card views size themselves from it.
     */
    private int mItemSize;
    private Adapter mAdapter;
    /**
     * Click listeners cached by adapter position, so rebinding a cell reuses its listener instead
     * of allocating a new one.
     */
    private HashMap<Integer, ItemClickListener> mUserInfoListeners;
    private ArrayList<Balance> mBalances;
    /**
     * Created lazily by loadBitmap. onDestroy shuts it down so a pending decode does not outlive
     * the screen.
     */
    private ExecutorService mExecutorService;
    private ImageView iv_bg;

    /**
     * Holds the decoded background bitmap. It is read and written only while holding the
     * activity's monitor, because the decode thread and onDestroy both touch it.
     */
    private BitmapData bitmapData;
    /**
     * Set once in onDestroy. A decode task that starts afterwards sees it and returns, so no
     * bitmap is created after the old one has been recycled.
     */
    private boolean bitmapReleased;
    private TextView tv_balance;
    /**
     * Prefix text put in front of each amount's money value in the grid.
     */
    private String RMB_BEFORE;

    private LinearLayout weekvipLL;
    private LinearLayout monthvipLL;
    /**
     * Text colours for a selected cell (on) and an unselected cell (no), read once so each bind
     * does not look them up again.
     */
    private int tColorOn;
    private int tColorNo;

    /**
     * Reuses the caller's Intent, keeping its extras, and only retargets it to this activity. A
     * null intent gets a fresh one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyBalance2Activity.class);
        } else {
            intent.setClass(context, MyBalance2Activity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mybalance2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate means the subscription is in place before anything the
        // base class runs during creation can post, including the bitmap event sent from
        // loadBitmap.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        loadBitmap();
        // Example: a 1080px-wide screen where 20dp is 60px gives 1080 / 2 - 60 = 480px per cell.
        mItemSize = DisplayUtil.getDisplayMetrics(this).widthPixels / 2 - DisplayUtil.dip2px(20, this);
        // Needs mItemSize, so it must come after the line above.
        initWeekMonthSize();
        RMB_BEFORE = this.getResources().getString(R.string.Balance_txt_5);
        tColorOn = this.getResources().getColor(R.color.balance_txt_on1);
        tColorNo = this.getResources().getColor(R.color.balance_txt_no1);

        // A configured rate of 0 is ignored, so RATE keeps its default of 10 and Balance.setShell
        // never divides by zero.
        AppConfig configInfo = App.getApp().getAppConfig();
        if (configInfo != null) {
            double rate = configInfo.chongzhi_bili;
            if (rate != 0) {
                RATE = rate;
            }
        }
        // Must run after RATE is settled: each Balance works out its shell value from RATE when it
        // is built and does not recompute it later.
        initList();
        showBalance();
        queryWeekMonth();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_bill = (TextView) findViewById(R.id.tv_bill);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        tv_kefu = (TextView) findViewById(R.id.tv_kefu);
        tv_balance = (TextView) findViewById(R.id.tv_balance);
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        weekvipLL = (LinearLayout) findViewById(R.id.weekvipLL);
        monthvipLL = (LinearLayout) findViewById(R.id.monthvipLL);
        tv_weekbalance = (TextView) findViewById(R.id.tv_weekbalance);
        tv_weekrmb = (TextView) findViewById(R.id.tv_weekrmb);
        tv_weeksb = (TextView) findViewById(R.id.tv_weeksb);
        tv_week_ed = (TextView) findViewById(R.id.tv_week_ed);
        tv_monthbalance = (TextView) findViewById(R.id.tv_monthbalance);
        tv_monthrmb = (TextView) findViewById(R.id.tv_monthrmb);
        tv_monthsb = (TextView) findViewById(R.id.tv_monthsb);
        tv_month_ed = (TextView) findViewById(R.id.tv_month_ed);
        tv_weekname = (TextView) findViewById(R.id.tv_weekname);
        tv_monthname = (TextView) findViewById(R.id.tv_monthname);
        tv_daymonth = (TextView) findViewById(R.id.tv_daymonth);
        tv_dayweek = (TextView) findViewById(R.id.tv_dayweek);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
    }

    private void initWeekMonthSize() {
        // The cards are 30dp narrower than a grid cell and keep a 1.51 width-to-height ratio.
        // Example: a 480px cell at 30dp = 90px gives cards of 390 x 258px.
        int cardsize = mItemSize - DisplayUtil.dip2px(30, this);
        LinearLayout.LayoutParams lpweek = (LinearLayout.LayoutParams) weekvipLL.getLayoutParams();
        LinearLayout.LayoutParams lpmonth = (LinearLayout.LayoutParams) monthvipLL.getLayoutParams();

        lpweek.width = cardsize;
        lpweek.height = (int) (cardsize / 1.51f);
        weekvipLL.setLayoutParams(lpweek);
        lpmonth.width = cardsize;
        lpmonth.height = (int) (cardsize / 1.51f);
        monthvipLL.setLayoutParams(lpmonth);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
        tv_bill.setOnClickListener(this);
        tv_kefu.setOnClickListener(this);
        weekvipLL.setOnClickListener(this);
        monthvipLL.setOnClickListener(this);
    }

    /**
     * The base class handles the click first. The cases below cover only the views registered in
     * onSetListener.
     */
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
                BalanceRecordActivity.startFrom(this, 0);
                break;
            case R.id.tv_kefu:
                // Dials the support number taken from the app config.
                SysUtil.callPhone(this, App.getApp().getAppConfig().kefu_phone_number);
                break;
            case R.id.weekvipLL:
                payWeek();
                break;
            case R.id.monthvipLL:
                payMonth();
                break;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        clearItemListener();
        // shutdown stops new tasks from being accepted, and shutdownNow also drops queued tasks
        // and interrupts a running decode.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Takes the same lock as the decode task, so the bitmap cannot be recycled while that task
        // is setting it or reading it.
        synchronized (this) {
            bitmapReleased = true;
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmapData = null;
            }
        }
        super.onDestroy();
    }

    /**
     * The decode runs on a pool thread. Its result reaches onLoadBitmap on the main thread through
     * EventBus, since views can only be changed there.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int resid = R.drawable.chongzhi_bg;
                BitmapData data;
                synchronized (MyBalance2Activity.this) {
                    // The screen is already destroyed, so nothing is decoded or posted.
                    if (bitmapReleased) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }

                    Bitmap bitmap = bitmapData.bitmap;
                    // The decode happens only if there is no bitmap yet or the old one was
                    // recycled, so a repeat call reuses a bitmap that is still valid.
                    if (bitmap == null || bitmap.isRecycled()) {
                        bitmap = BitmapUtil.resToBitmapHD(getResources(), resid);
                        bitmapData.bitmap = bitmap;
                    }
                    data = bitmapData;
                }
                // Posted outside the lock. onDestroy may recycle the bitmap before delivery, which
                // is why the receiver checks isRecycled again.
                EventBus.getDefault().post(data);
            }
        });
    }

    /**
     * Runs on the main thread for every BitmapData posted, and shows the bitmap only when it is
     * still usable.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data == null) {
            return;
        }
        Bitmap bitmap = data.bitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            iv_bg.setImageBitmap(bitmap);
        }
    }

    /**
     * Four fixed amounts (5, 10, 30 and 50) in a two-column grid. The first starts selected, so
     * the grid always begins with one chosen amount.
     */
    private void initList() {
        mBalances = new ArrayList<>();

        mBalances.add(new Balance(5));
        mBalances.add(new Balance(10));
        mBalances.add(new Balance(30));
        mBalances.add(new Balance(50));
        // Every later selection goes through ItemClickListener, which also leaves exactly one item
        // selected.
        mBalances.get(0).setSelected(true);
        mAdapter = new Adapter(this, mBalances);
        rv_list.setLayoutManager(new AutoMeasureGrideLayoutManager(this, 2));
        rv_list.setAdapter(mAdapter);
    }

    /**
     * Reads the balance from the app's cached user info. The text is not formatted here.
     */
    private void showBalance() {
        UserInfo userInfo = App.getApp().getUserInfo();
        tv_balance.setText(userInfo.balance);
    }

    /**
     * isSurePay is set only when a payment method was picked. Coming back to this screen after
     * that posts one PayData event, and the flag is then cleared so later resumes do not post
     * again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getSelfUserInfo();
        if (isSurePay) {
            EventBus.getDefault().post(new PayData());
        }
        isSurePay = false;
    }

    /**
     * Any UserInfo posted on the bus triggers a redraw of the balance text. The event's own data
     * is not read, because showBalance reads the app's cached copy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo info) {
        showBalance();
    }

    /**
     * The card offers come from the app config and not from a request. Each PayCard field is
     * copied into a WMCardItem so showWeekMonth and the pay methods read a single structure.
     */
    private void queryWeekMonth() {
        PayCard weekcard = App.getApp().getAppConfig().pay_week;
        PayCard monthcard = App.getApp().getAppConfig().pay_month;

        // payWeek and payMonth read this response, so it must be filled before either card can be
        // tapped.
        mWMCardResponse = new WMCardResponse();
        WMCardItem week = new WMCardItem();
        week.name = weekcard.name;
        week.balance = weekcard.sum;
        week.rmb = weekcard.money;
        week.extra_total = weekcard.give;
        week.extra_ed = weekcard.day_add;
        week.day = weekcard.day_sum;
        WMCardItem month = new WMCardItem();
        month.name = monthcard.name;
        month.balance = monthcard.sum;
        month.rmb = monthcard.money;
        month.extra_total = monthcard.give;
        month.extra_ed = monthcard.day_add;
        month.day = monthcard.day_sum;
        mWMCardResponse.week = week;
        mWMCardResponse.month = month;
        showWeekMonth();
    }

    /**
     * The amount, bonus and daily-bonus labels each get the config's balance_name appended as the
     * unit.
     */
    private void showWeekMonth() {
        tv_weekname.setText(mWMCardResponse.week.name);
        tv_weekbalance.setText(mWMCardResponse.week.balance + App.getApp().getAppConfig().balance_name);
        tv_weekrmb.setText(mWMCardResponse.week.rmb);
        tv_weeksb.setText(mWMCardResponse.week.extra_total + App.getApp().getAppConfig().balance_name);
        tv_week_ed.setText(mWMCardResponse.week.extra_ed + App.getApp().getAppConfig().balance_name);

        tv_monthname.setText(mWMCardResponse.month.name);
        tv_monthbalance.setText(mWMCardResponse.month.balance + App.getApp().getAppConfig().balance_name);
        tv_monthrmb.setText(mWMCardResponse.month.rmb);
        tv_monthsb.setText(mWMCardResponse.month.extra_total + App.getApp().getAppConfig().balance_name);
        tv_month_ed.setText(mWMCardResponse.month.extra_ed + App.getApp().getAppConfig().balance_name);

        // The day labels hold an "n" placeholder for the card's day count
        String dayweek = tv_dayweek.getText().toString();
        String daymonth = tv_daymonth.getText().toString();

        // String.replace swaps every letter n in the current label text. Example: a label "n days"
        // with day "7" becomes "7 days". Because the text is read back from the view, a second
        // call would find no placeholder left.
        tv_dayweek.setText(dayweek.replace("n", mWMCardResponse.week.day));
        tv_daymonth.setText(daymonth.replace("n", mWMCardResponse.month.day));
    }

    /**
     * One top-up option. Setting either money or shell also sets the other through the outer RATE,
     * so the two stay in step as long as RATE does not change. Example: new Balance(5) at rate 10
     * gives shell 50.0.
     */
    private class Balance implements Serializable {
        private double shell;
        private double rmb;
        private boolean selected;

        public Balance() {
        }

        public Balance(double rmb) {
            setRmb(rmb);
        }

        public double getShell() {
            return shell;
        }

        /**
         * Example: setShell(50) at rate 10 gives rmb 5.0.
         */
        public void setShell(long shell) {
            this.shell = shell;
            this.rmb = shell / RATE;
        }

        public double getRmb() {
            return rmb;
        }

        public void setRmb(double rmb) {
            this.rmb = rmb;
            this.shell = rmb * RATE;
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
        public TextView tv_balancename;

        public Holder(View itemView) {
            super(itemView);
            tv_shell = (TextView) itemView.findViewById(R.id.tv_shell);
            tv_rmb = (TextView) itemView.findViewById(R.id.tv_rmb);
            tv_balancename = (TextView) itemView.findViewById(R.id.tv_balancename);
        }
    }

    /**
     * Keeps exactly one amount selected: every item is cleared, the captured item is set, and the
     * whole grid is redrawn so the colours update.
     */
    private class ItemClickListener implements View.OnClickListener {
        private Balance mItem;

        public ItemClickListener(Balance item) {
            this.mItem = item;
        }

        @Override
        public void onClick(View v) {
            for (Balance balance : mBalances) {
                balance.setSelected(false);
            }
            mItem.setSelected(true);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds each Balance to a grid cell. It resizes cells, sets the selection colours and attaches
     * the cached click listener.
     */
    private class Adapter extends BaseAdapter<Holder, Balance> {

        public Adapter(Context context, ArrayList<Balance> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_blance_grid1, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            // The size is set on every bind because it comes from the screen width and not from
            // the layout file. Example: 480px wide gives 480 x 0.59 = 283px high.
            holder.itemView.getLayoutParams().width = mItemSize;
            holder.itemView.getLayoutParams().height = (int) (mItemSize * 0.59f);
            holder.tv_balancename.setText(App.getApp().getAppConfig().balance_name);
            Balance balance = getItem(position);
            // The selected state is set on both the text colours and the item view, so the cell
            // background can also react to selection.
            if (balance.isSelected()) {
                holder.tv_rmb.setTextColor(tColorOn);
                holder.tv_shell.setTextColor(tColorOn);
                holder.tv_balancename.setTextColor(tColorOn);
                holder.itemView.setSelected(true);
            } else {
                holder.tv_rmb.setTextColor(tColorNo);
                holder.tv_shell.setTextColor(tColorNo);
                holder.tv_balancename.setTextColor(tColorNo);
                holder.itemView.setSelected(false);
            }
            double shell = balance.getShell();
            double rmb = balance.getRmb();

            holder.tv_shell.setText(StringUtil.formatDecimal(shell, "0"));
            holder.tv_rmb.setText(RMB_BEFORE + StringUtil.formatDecimal(rmb, "0"));
            // The listener is cached per position. This works because mBalances is never
            // reordered, so a position always maps to the same Balance.
            holder.itemView.setOnClickListener(addItemListener(position, balance));
        }
    }

    /**
     * Returns the cached listener for the key, creating and storing one on first use. A later call
     * with the same key keeps the first item it was given.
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
     * Opens a web page for WeChat payment instead of using the app SDK. The query string is built
     * from the params in the order they were added.
     */
    private void wxH5Pay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        params.add("from", "android");
        params.add("type", "weixin");
        params.add("amount", payRMB);
        // Joins the params as key=value pairs separated by &. Example: usernumber 123 and payRMB
        // "5.0" give extra=123_5.0&from=android&type=weixin&amount=5.0.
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
     * Created on first use by showPayDialog and then reused. Its listener is set only once.
     */
    private PayTypeDialog payTypeDialog;
    private IWXAPI WXApi;
    private static final int LL_PAY = 0;
    /**
     * Shell units per unit of money. afterOnCreate replaces it with the configured rate when that
     * rate is nonzero.
     */
    private double RATE = 10;//默认比例
    private WMCardResponse mWMCardResponse;
    /**
     * Set when the user picks a payment method and read in onResume to tell that a payment flow is
     * returning.
     */
    private boolean isSurePay = false;
    private TextView tv_weekname;
    private TextView tv_monthname;
    /**
     * Amount sent to every charge request. It is filled by checkPay from the selected item, or by
     * payWeek or payMonth from the card's rmb field.
     */
    private String payRMB;
    /**
     * Sent as paytype only when not null, so card purchases can be told apart from plain top-ups.
     * checkPay resets it to null.
     */
    private String payType;
    private TextView tv_monthbalance;
    private TextView tv_monthrmb;
    private TextView tv_monthsb;
    private TextView tv_weekbalance;
    private TextView tv_weekrmb;
    private TextView tv_weeksb;
    private TextView tv_week_ed;
    private TextView tv_month_ed;
    private TextView tv_daymonth;
    private TextView tv_dayweek;

    /**
     * Buys the weekly card: the card's price is charged with paytype "pay_week", and the grid
     * selection is ignored.
     */
    private void payWeek() {
        payType = "pay_week";
        payRMB = mWMCardResponse.week.rmb;
        showPayDialog();
    }

    private void payMonth() {
        payType = "pay_month";
        payRMB = mWMCardResponse.month.rmb;
        showPayDialog();
    }

    /**
     * Clears payType first, so a top-up started after a card purchase is not sent as a card
     * payment.
     */
    private void checkPay() {
        payType = null;
        Balance selected = null;
        for (Balance balance : mBalances) {
            if (balance.isSelected()) {
                selected = balance;
                break;
            }
        }
        // Reached only when no item is selected. A leftover payRMB is then checked: empty shows a
        // prompt, and 500000 or more is refused. Integer.parseInt throws on a decimal text such as
        // "5.0".
        if (selected == null) {
            if (TextUtils.isEmpty(payRMB)) {
                showToastShort(getResources().getString(R.string.Balance_txt_1));
                return;
            } else {
                if (Integer.parseInt(payRMB) >= 500000) {
                    showToastShort(getResources().getString(R.string.Balance_txt_2));
                    return;
                }
            }
        } else {
            // String.valueOf on a double always includes a decimal part. Example: the 5 item sends
            // amount "5.0".
            payRMB = String.valueOf(selected.getRmb());
        }
        showPayDialog();
    }

    /**
     * Both dialog choices set isSurePay before starting the request, so onResume posts PayData
     * even when the request later fails.
     */
    private void showPayDialog() {
        if (payTypeDialog == null) {
            payTypeDialog = new PayTypeDialog(this);
            payTypeDialog.setListener(new PayTypeDialog.Listener() {
                @Override
                public void onSelectWX() {
                    isSurePay = true;
                    wxPay();
                }

                @Override
                public void onSelectAli() {
                    isSurePay = true;
                    aliPay();
                }
            });
        }
        payTypeDialog.show();
    }

    /**
     * The WeChat API object is created and registered once, then reused for later payments.
     */
    private void wxPay() {
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
            WXApi.registerApp("YOUR_WX_APP_ID");
        }
        // par1 chooses the channel ("wx" here, "zfb" in aliPay). The amount and optional paytype
        // match what aliPay sends.
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        params.add("par1", "wx");
        params.add("par2", "android");
        if (payType != null) {
            params.add("paytype", payType);
        }

        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge?", params, new HttpListener() {
            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    WxPayResponse response = gson.fromJson(string, WxPayResponse.class);
                    // A "200" code means the server returned a signed WeChat order. Its fields are
                    // copied unchanged into PayReq, and sendReq hands the payment to the WeChat
                    // app.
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
                        showToastShort(
                                response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    // Any exception while parsing or handling the reply lands here, including a
                    // missing api code, which makes the equals call throw.
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }

            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }
        });
    }

    /**
     * Same charge request as wxPay but with par1 "zfb". A successful reply is handed to
     * AliPayActivity as intent extras.
     */
    private void aliPay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        params.add("par1", "zfb");
        params.add("par2", "android");
        if (payType != null) {
            params.add("paytype", payType);
        }
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge?", params, new HttpListener() {
            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    AliPayResponse response = gson.fromJson(string, AliPayResponse.class);
                    // The server supplies every order detail, and the price comes from the local
                    // payRMB.
                    if (response.getApi_code().equals("200")) {
                        Intent i = new Intent(MyBalance2Activity.this, AliPayActivity.class);
                        i.putExtra("price", payRMB);
                        i.putExtra("orderid", response.orderid);
                        i.putExtra("body", response.info_order);
                        i.putExtra("notifyurl", response.notify_url);
                        i.putExtra("partner", response.partner);
                        i.putExtra("private", response.private_key);
                        i.putExtra("seller", response.seller_email);
                        startActivity(i);
                    } else {
                        showToastShort(
                                response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }

            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }
        });
    }

    /**
     * Web version of Alipay payment, built like wxH5Pay except that type is alipay.
     */
    private void aliH5Pay() {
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
     * Asks the server for a signed order under a separate path. Only the amount is sent, with no
     * paytype or channel params.
     */
    private void llPay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge/ll/android?", params, new HttpListener() {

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
                        // The order is serialized to JSON and given to MobileSecurePayer. The
                        // result comes back to mLLHandler as a message whose what is LL_PAY.
                        String content4Pay = gson.toJson(payOrder);
                        MobileSecurePayer msp = new MobileSecurePayer();
                        msp.pay(content4Pay, mLLHandler, LL_PAY, MyBalance2Activity.this, false);
                    } else {
                        showToastShort(
                                response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }

            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }
        });
    }

    // Receives the payment result from MobileSecurePayer
    private Handler mLLHandler = new Handler() {
        // Only LL_PAY messages are handled, and msg.obj must be the JSON result string. A success
        // code shows a success toast. A processing code shows a toast only when result_pay also
        // says processing (ignoring case), and stays silent otherwise. Any other code shows
        // ret_msg with the code, and unparseable JSON shows a failure toast.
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
