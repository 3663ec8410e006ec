/*
 * Collects a shipping address for this screen and then either asks the server to ship right away
 * or takes a fee first through WeChat or Alipay. The address arrives from the server in
 * queryMyAddress and is shown by showInfo. Province, city and district are picked from lists that
 * AMap district searches load on a background pool; each search posts an EventBus event, so the
 * dialog is refreshed on the main thread. currentLevel is the shared state that decides which list
 * the dialog shows and which field a pick writes. submit checks the fields, saves them through
 * App, and then branches on payRMB.
 */
package com.bratetix.taobaobei.module.personal.wawa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.district.DistrictItem;
import com.amap.api.services.district.DistrictResult;
import com.amap.api.services.district.DistrictSearch;
import com.amap.api.services.district.DistrictSearchQuery;
import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.alipay.AliPayActivity;
import com.bratetix.taobaobei.alipay.AliPayData;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.AddressConfig;
import com.bratetix.taobaobei.module.personal.shouhuoaddress.AMapQueryData;
import com.bratetix.taobaobei.module.personal.shouhuoaddress.CityDialog;
import com.bratetix.taobaobei.module.personal.shouhuoaddress.ShouHuoAddressActivity;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.pay.AliPayResponse;
import com.bratetix.taobaobei.pojo.pay.WxPayResponse;
import com.bratetix.taobaobei.pojo.personal.AddressDetail;
import com.bratetix.taobaobei.pojo.personal.AddressResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.activity.WebActivity;
import com.bratetix.taobaobei.widget.dialog.PayTypeDialog;
import com.bratetix.taobaobei.wxapi.WXPayData;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.okhttp.simple.RequestParam;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FaHuoActivity extends BaseActivity {
    /**
     * Values of currentLevel: they choose which list showCityChooseDialog loads and which field
     * onSelected writes.
     */
    private static final int LEVEL_PROVINCE = 0;
    private static final int LEVEL_CITY = 1;
    private static final int LEVEL_DISCTRICT = 2;
    private ImageView iv_back;
    private TextView tv_submit;

    private EditText et_name;
    private EditText et_phone;
    private EditText et_address;
    private TextView tv_province;
    private TextView tv_city;
    private TextView tv_district;
    private EditText et_detail;
    private TextView et_post;
    private TextView tv_money;
    private TextView tv_edit;

    /**
     * Fee read from the "money" extra; it is null when the activity is started through the
     * overload without money, and submit then skips payment.
     */
    private String payRMB;

    private String province;
    private String city;
    private String district;
    private String post;
    /**
     * A pick moves this forward one step (PROVINCE to CITY to DISTRICT), and onQueryDone reopens
     * the dialog at the new level once that level's list is loaded.
     */
    private int currentLevel = LEVEL_PROVINCE;

    private MyAddressData myAddressData = new MyAddressData();

    private AddressDetail mAddressDetail;

    private CityDialog mCityChooseDialog;
    private ArrayList<String> mAllProvinces;
    private ArrayList<String> mNowCities;
    private ArrayList<String> mNowDisctricts;

    /**
     * A single lazily created pool shared by the three AMap queries, so the blocking
     * searchDistrict calls stay off the main thread.
     */
    private ExecutorService mExecutorService;

    /**
     * Cleared only when a city's district search returns no sub-districts; it then hides
     * tv_district and lets submit accept an empty district. Picking a new province or city sets it
     * back to true.
     */
    private boolean needDisctrict = true;

    public static void startFrom(Context context) {
        Intent starter = new Intent(context, FaHuoActivity.class);
        context.startActivity(starter);
    }

    public static void startFrom(Context context, String money) {
        Intent starter = new Intent(context, FaHuoActivity.class);
        starter.putExtra("money", money);
        context.startActivity(starter);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fahuo);
    }

    /**
     * Registers before super.onCreate so the subscriber is already in place when the base class's
     * setup runs; onDestroy unregisters it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        payRMB = intent.getStringExtra("money");
    }

    /**
     * The address fields are display-only here; they are filled by showInfo and edited on the
     * screen opened by tv_edit.
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        et_name.setEnabled(false);
        et_phone.setEnabled(false);
        et_address.setEnabled(false);
        et_detail.setEnabled(false);
        et_post.setEnabled(false);
        queryAllProvince();
    }

    /**
     * Runs on every resume, so coming back from the address editor reloads the saved address.
     */
    @Override
    protected void onResume() {
        super.onResume();
        queryMyAddress();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        et_name = (EditText) findViewById(R.id.et_name);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_address = (EditText) findViewById(R.id.et_address);
        tv_province = (TextView) findViewById(R.id.tv_province);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_district = (TextView) findViewById(R.id.tv_district);
        et_detail = (EditText) findViewById(R.id.et_detail);
        et_post = (TextView) findViewById(R.id.et_post);
        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_edit = (TextView) findViewById(R.id.tv_edit);

    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_money.setText(payRMB);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
        tv_province.setOnClickListener(this);
        tv_city.setOnClickListener(this);
        tv_district.setOnClickListener(this);
        tv_edit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_submit:
                submit();
                break;
            // With no province yet, a tap on city is sent to the province picker, and a district
            // tap with no city is sent here in turn, so the user is always led to the first
            // missing level.
            case R.id.tv_city:
                if (TextUtils.isEmpty(province)) {
                    tv_province.callOnClick();
                } else {
                    currentLevel = LEVEL_CITY;
                    showCityChooseDialog();
                }
                break;
            case R.id.tv_edit:
                ShouHuoAddressActivity.startFrom(this);
                break;
            case R.id.tv_province:
                currentLevel = LEVEL_PROVINCE;
                showCityChooseDialog();
                break;
            case R.id.tv_district:
                if (TextUtils.isEmpty(city)) {
                    tv_city.callOnClick();
                } else {
                    currentLevel = LEVEL_DISCTRICT;
                    showCityChooseDialog();
                }

                break;
        }
    }

    /**
     * shutdownNow interrupts searches still running, so their results never post to an activity
     * that is gone.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        super.onDestroy();
    }

    /**
     * Sets currentLevel to PROVINCE first, so the city and district queries started here reach
     * onQueryDone without popping the dialog open. If the last load failed, this re-shows the
     * previous mAddressDetail.
     */
    private void showInfo() {
        if (mAddressDetail == null) {
            return;
        }
        currentLevel = LEVEL_PROVINCE;
        et_name.setText(mAddressDetail.shouhuo_name);
        et_phone.setText(mAddressDetail.shouhuo_mobile);
        if (!TextUtils.isEmpty(mAddressDetail.province)) {
            tv_province.setText(mAddressDetail.province);
            province = mAddressDetail.province;
            queryCity(province);
        }
        if (!TextUtils.isEmpty(mAddressDetail.city)) {
            tv_city.setText(mAddressDetail.city);
            city = mAddressDetail.city;
            queryDisctricts(city);
        }
        if (!TextUtils.isEmpty(mAddressDetail.area)) {
            tv_district.setText(mAddressDetail.area);
            district = mAddressDetail.area;
        }
        et_detail.setText(mAddressDetail.shouhuo_address);
    }

    /**
     * Returns silently when the current level's list is null or empty, for example before the
     * province search has finished. The dialog and its listener are created once, and later calls
     * only swap its list.
     */
    private void showCityChooseDialog() {
        if ((mAllProvinces == null || mAllProvinces.size() == 0) && currentLevel == LEVEL_PROVINCE) {
            return;
        }
        if ((mNowCities == null || mNowCities.size() == 0) && currentLevel == LEVEL_CITY) {
            return;
        }
        if ((mNowDisctricts == null || mNowDisctricts.size() == 0) && currentLevel == LEVEL_DISCTRICT) {
            return;
        }
        if (mCityChooseDialog == null) {
            mCityChooseDialog = new CityDialog(this);

            mCityChooseDialog.setListener(new CityDialog.Listener() {
                @Override
                public void onSelected(String name) {
                    // A province pick clears city and district, moves to the CITY level and starts
                    // the city query. onQueryDone then opens the dialog with the new cities, so
                    // the user is walked straight through the next steps.
                    if (currentLevel == LEVEL_PROVINCE) {
                        province = name;
                        tv_province.setText(province);

                        currentLevel = LEVEL_CITY;

                        city = null;
                        tv_city.setText(getResources().getString(R.string.ShouHuo_txt_10));

                        district = null;
                        tv_district.setText(getResources().getString(R.string.ShouHuo_txt_11));
                        tv_district.setVisibility(View.VISIBLE);
                        needDisctrict = true;
                        queryCity(province);
                    } else if (currentLevel == LEVEL_CITY) {
                        city = name;
                        tv_city.setText(city);
                        currentLevel = LEVEL_DISCTRICT;

                        district = null;
                        tv_district.setText(getResources().getString(R.string.ShouHuo_txt_11));
                        tv_district.setVisibility(View.VISIBLE);
                        needDisctrict = true;
                        queryDisctricts(city);
                    } else {
                        district = name;
                        tv_district.setText(district);
                    }
                }
            });
        }

        if (currentLevel == LEVEL_PROVINCE) {
            mCityChooseDialog.setCitys(mAllProvinces);
        } else if (currentLevel == LEVEL_CITY) {
            mCityChooseDialog.setCitys(mNowCities);
        } else {
            mCityChooseDialog.setCitys(mNowDisctricts);
        }

        mCityChooseDialog.show();
    }

    /**
     * Checks the fields in order and stops at the first failure with a toast. The phone must be
     * exactly 11 characters, and the district is only required while needDisctrict is set.
     */
    private void submit() {
        String name = et_name.getText().toString();
        if (TextUtils.isEmpty(name)) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_1));
            return;
        }

        String phone = et_phone.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_2));
            return;
        }

        if (phone.length() != 11) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_4));
            return;
        }

        if (TextUtils.isEmpty(province)) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_3));
            return;
        }
        if (TextUtils.isEmpty(city)) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_3));
            return;
        }
        if (TextUtils.isEmpty(district) && needDisctrict) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_3));
            return;
        }

        String detail = et_detail.getText().toString();
        if (TextUtils.isEmpty(detail)) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_3));
            return;
        }
        // Joins the parts with no separator; for province "A", city "B", district "C" and detail
        // "D" the result is "ABCD", or "ABD" when the city has no districts.
        et_address.setText(province + city + (needDisctrict ? district : "") + detail);

        String address = et_address.getText().toString();
        if (TextUtils.isEmpty(address)) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_3));
            return;
        }
        post = et_post.getText().toString();
        AddressConfig addressConfig = new AddressConfig();
        addressConfig.name = name;
        addressConfig.phone = phone;
        addressConfig.province = province;
        addressConfig.city = city;
        addressConfig.district = district;
        addressConfig.detail = detail;
        addressConfig.post = post;
        addressConfig.address = address;
        App.getApp().saveAddresspConfig(addressConfig);

        // The exact string "0" and an empty or missing fee go straight to the shipment request;
        // any other text, such as "0.00", opens the payment dialog.
        if (TextUtils.isEmpty(payRMB) || "0".equals(payRMB)) {
            shenQingFaHuo();
        } else {
            showPayDialog();
        }
    }

    /**
     * Only a successful result closes the screen; a failed one leaves it open with no message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWXPayResult(WXPayData data) {
        if (data.success) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_6));
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAliPayResult(AliPayData data) {
        if (data.success) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_6));
            finish();
        }
    }

    /**
     * A GET with no parameters. A "200" code shows the server message, with a local string passed
     * as the fallback argument, and closes the screen. Any exception while parsing or reading the
     * response ends in the parse-error toast.
     */
    private void shenQingFaHuo() {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/mydolls_fahuo?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String json) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(json, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.ShouHuo_tip_6)));
                        finish();
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Edit_tip_3)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    private PayTypeDialog payTypeDialog;

    /**
     * Created once; the listener sends the user's choice to wxPay or aliPay.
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

    private IWXAPI WXApi;

    /**
     * The WeChat API object is created and registered on first use only. A "200" charge response
     * is copied field by field into a PayReq and handed to WeChat; the outcome is handled in
     * onWXPayResult.
     */
    private void wxPay() {
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(FaHuoActivity.this, "YOUR_WX_APP_ID");
            WXApi.registerApp("YOUR_WX_APP_ID");
        }
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        params.add("par1", "wx");
        params.add("par2", "android");
        params.add("paytype", "youfei");

        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String json) {
                try {
                    Gson gson = new Gson();
                    WxPayResponse response = gson.fromJson(json, WxPayResponse.class);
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
     * Builds a query string from the parameters in the order they were added, joined with "&" and
     * without encoding. For usernumber 123 and fee "9.9" it gives
     * extra=123_9.9&from=android&type=weixin&amount=9.9, which is opened in WebActivity.
     */
    private void wxH5Pay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        params.add("from", "android");
        params.add("type", "weixin");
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
     * Uses the same charge request as wxPay but with "zfb". On a "200" code it passes the order
     * fields from the response to AliPayActivity as extras, and onAliPayResult handles the
     * outcome.
     */
    private void aliPay() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("amount", payRMB);
        params.add("par1", "zfb");
        params.add("par2", "android");
        params.add("paytype", "youfei");

        HttpUtils.getInstance().post(NetConfig.HOST + "w1/charge?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String json) {
                try {
                    Gson gson = new Gson();
                    AliPayResponse response = gson.fromJson(json, AliPayResponse.class);
                    if (response.getApi_code().equals("200")) {
                        Intent i = new Intent(FaHuoActivity.this, AliPayActivity.class);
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
     * Posts myAddressData whether the load succeeds, fails to parse or fails on the network, so
     * onGetMyAddress runs on the main thread either way. Only a "200" code replaces
     * mAddressDetail.
     */
    private void queryMyAddress() {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/fahuo_address?", null, new HttpListener() {
            @Override
            public void onHttpSuccess(String json) {
                try {
                    Gson gson = new Gson();
                    AddressResponse responseResult = gson.fromJson(json, AddressResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        mAddressDetail = responseResult.data;
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(myAddressData);
            }

            @Override
            public void onException(Throwable e) {
                EventBus.getDefault().post(myAddressData);

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMyAddress(MyAddressData event) {

        showInfo();
    }


    /**
     * One event instance shared by the city and district queries; its only job is to trigger
     * onQueryDone.
     */
    private AMapQueryData aMapQueryData = new AMapQueryData();

    /**
     * 查询全部省份
     */
    private void queryAllProvince() {
        // Loads the province names once, from the sub-districts of the first result for a fixed
        // keyword. It posts no event, so no dialog opens; on failure mAllProvinces stays null and
        // taps on the province field do nothing.
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                if (mAllProvinces == null) {
                    DistrictSearch search = new DistrictSearch(getApplicationContext());
                    DistrictSearchQuery query = new DistrictSearchQuery();
                    query.setKeywords("\u4e2d\u56fd");//传入关键字
                    query.setShowBoundary(false);//是否返回边界值
                    search.setQuery(query);
                    try {
                        DistrictResult districtResult = search.searchDistrict();
                        ArrayList<DistrictItem> provinces = new ArrayList<>(districtResult.getDistrict().get(0).getSubDistrict());
                        if (provinces != null && provinces.size() != 0) {
                            mAllProvinces = new ArrayList<>();
                            for (DistrictItem province : provinces) {
                                mAllProvinces.add(province.getName());
                            }
                        }
                    } catch (Exception e) {
                    }
                }

            }
        });
    }

    /**
     * 查询这个省的城市
     */
    private void queryCity(final String parent) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        // Replaces mNowCities with the names of the first result's sub-districts, or sets it to
        // null when the search returns none or throws. The event is posted in every case, so the
        // dialog step always follows.
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                DistrictSearch search = new DistrictSearch(getApplicationContext());
                DistrictSearchQuery query = new DistrictSearchQuery();
                query.setKeywords(parent);//传入关键字
                query.setShowBoundary(false);//是否返回边界值
                search.setQuery(query);
                try {
                    DistrictResult districtResult = search.searchDistrict();
                    ArrayList<DistrictItem> provinces = new ArrayList<>(districtResult.getDistrict().get(0).getSubDistrict());
                    if (provinces != null && provinces.size() != 0) {
                        mNowCities = new ArrayList<>();
                        for (DistrictItem province : provinces) {
                            mNowCities.add(province.getName());
                        }
                    } else {
                        mNowCities = null;
                    }
                } catch (Exception e) {
                    mNowCities = null;
                }
                EventBus.getDefault().post(aMapQueryData);
            }
        });

    }

    /**
     * 查询这个城市的区域
     */
    private void queryDisctricts(final String parent) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                DistrictSearch search = new DistrictSearch(getApplicationContext());
                DistrictSearchQuery query = new DistrictSearchQuery();
                query.setKeywords(parent);//传入关键字
                query.setShowBoundary(false);//是否返回边界值
                search.setQuery(query);
                try {
                    DistrictResult districtResult = search.searchDistrict();
                    ArrayList<DistrictItem> provinces = new ArrayList<>(districtResult.getDistrict().get(0).getSubDistrict());
                    if (provinces != null && provinces.size() != 0) {
                        mNowDisctricts = new ArrayList<>();
                        for (DistrictItem province : provinces) {
                            mNowDisctricts.add(province.getName());
                        }
                    } else {
                        // A city with no sub-districts turns off the district requirement;
                        // onQueryDone then hides tv_district.
                        needDisctrict = false;
                    }
                } catch (Exception e) {
                    mNowDisctricts = null;
                }
                EventBus.getDefault().post(aMapQueryData);
            }
        });

    }

    /**
     * At the PROVINCE level, which is what showInfo leaves behind, it does nothing, so loading the
     * saved address never opens the dialog. At the other levels it reopens the picker with the
     * list just loaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryDone(AMapQueryData event) {
        if (needDisctrict == false) {
            tv_district.setVisibility(View.INVISIBLE);
        }
        if (currentLevel == LEVEL_PROVINCE) {

        } else {
            if (currentLevel == LEVEL_CITY) {
                showCityChooseDialog();
            } else {
                showCityChooseDialog();
            }
        }

    }

}
