/*
 * Lets the user view and edit a delivery address: name, an 11-character phone, a
 * province/city/district picked from cascading lists, and a street detail, which are then posted
 * to the server. On start it loads the country's province names through an AMap district search on
 * a worker thread and fetches the saved address over HTTP. The HTTP callback posts a MyAddressData
 * event, and the main-thread subscriber fills the form from it. Each city or district list is
 * loaded by a background search that posts AMapQueryData, and the main-thread handler hides levels
 * that have no subdivisions and reopens the chooser at currentLevel. currentLevel, needCity,
 * needDisctrict and the three name lists are shared between click handlers, the dialog listener
 * and worker threads.
 */
package com.bratetix.taobaobei.module.personal.shouhuoaddress;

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
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.personal.wawa.MyAddressData;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.pojo.personal.AddressDetail;
import com.bratetix.taobaobei.pojo.personal.AddressResponse;
import com.bratetix.taobaobei.util.HttpUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShouHuoAddressActivity extends BaseActivity {

    /**
     * Chooser levels. currentLevel selects both the list the dialog shows and what a selection in
     * it updates.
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
    private EditText et_detail;
    private TextView et_post;
    private String province;
    private String city;
    private String district;
    private String post;
    private int currentLevel = LEVEL_PROVINCE;
    private CityDialog mCityChooseDialog;

    private AddressDetail mAddressDetail;
    /**
     * Used only as an event signal. Posting it triggers onGetMyAddress, which ignores its contents
     * and reads mAddressDetail.
     */
    private MyAddressData myAddressData = new MyAddressData();
    /**
     * Written by worker threads and read on the main thread. A null or empty list makes the
     * chooser refuse to open at that level.
     */
    private ArrayList<String> mAllProvinces;
    private ArrayList<String> mNowCities;
    /**
     * Reset to true when a new province or city is picked. Cleared by a worker when a search finds
     * no subdivisions. Read by submit and onQueryDone to skip or hide the missing levels.
     */
    private boolean needDisctrict = true;
    private boolean needCity = true;

    public static void startFrom(Context context) {
        Intent intent = new Intent(context, ShouHuoAddressActivity.class);
        context.startActivity(intent);
    }

    private TextView tv_district;
    /**
     * Reused signal object that wakes onQueryDone after each city or district search.
     */
    private AMapQueryData aMapQueryData = new AMapQueryData();
    private ArrayList<String> mNowDisctricts;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_shouhuoaddress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both @Subscribe methods receive events only while registered. The matching unregister is
        // in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The two loads run independently. showInfo may start city and district searches before
        // the province list exists, since those searches do not depend on it.
        queryAllProvince();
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
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
        tv_province.setOnClickListener(this);
        tv_city.setOnClickListener(this);
        tv_district.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Tapping a lower level before its parent is chosen falls back to the parent's chooser.
        // District without a city goes to the city handler, and that handler goes on to the
        // province chooser if no province is set.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_submit:
                submit();
                break;
            case R.id.tv_city:
                if (TextUtils.isEmpty(province)) {
                    tv_province.callOnClick();
                } else {
                    currentLevel = LEVEL_CITY;
                    showCityChooseDialog();
                }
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

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // shutdownNow interrupts workers still blocked in the synchronous district searches, so
        // they stop after the activity is gone.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        super.onDestroy();
    }

    /**
     * Prefills the form and starts the city and district searches for the saved names, so their
     * lists are ready when tapped. currentLevel is still LEVEL_PROVINCE here, so the resulting
     * onQueryDone calls only adjust visibility and do not pop the chooser open.
     */
    private void showInfo() {
        if (mAddressDetail != null) {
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
    }

    private void showCityChooseDialog() {
        // Returns silently while the current level's list is not loaded or came back empty. For
        // example, tapping the province field before the first search finishes does nothing.
        if ((mAllProvinces == null || mAllProvinces.size() == 0) && currentLevel == LEVEL_PROVINCE) {
            return;
        }
        if ((mNowCities == null || mNowCities.size() == 0) && currentLevel == LEVEL_CITY) {
            return;
        }
        if ((mNowDisctricts == null || mNowDisctricts.size() == 0) && currentLevel == LEVEL_DISCTRICT) {
            return;
        }
        // The dialog and its listener are built once. The listener reads currentLevel at selection
        // time, so the same instance serves all three levels.
        if (mCityChooseDialog == null) {
            mCityChooseDialog = new CityDialog(this);
            mCityChooseDialog.setListener(new CityDialog.Listener() {
                @Override
                public void onSelected(String name) {
                    // Picking a province clears the city and district to their placeholder texts,
                    // shows both fields, restores both flags and advances to LEVEL_CITY. When
                    // queryCity finishes, onQueryDone reopens the dialog with that province's
                    // cities, giving the province → city → district cascade.
                    if (currentLevel == LEVEL_PROVINCE) {
                        province = name;
                        tv_province.setText(province);
                        currentLevel = LEVEL_CITY;
                        city = null;
                        tv_city.setText(getResources().getString(R.string.ShouHuo_txt_10));
                        district = null;
                        tv_district.setText(getResources().getString(R.string.ShouHuo_txt_11));
                        tv_district.setVisibility(View.VISIBLE);
                        tv_city.setVisibility(View.VISIBLE);
                        needDisctrict = true;
                        needCity = true;
                        queryCity(province);
                    } else if (currentLevel == LEVEL_CITY) {
                        // Same pattern one level down. Only the district and needDisctrict are
                        // reset, and queryDisctricts drives the next reopening.
                        city = name;
                        tv_city.setText(city);
                        currentLevel = LEVEL_DISCTRICT;
                        district = null;
                        tv_district.setText(getResources().getString(R.string.ShouHuo_txt_11));
                        tv_district.setVisibility(View.VISIBLE);
                        needDisctrict = true;

                        queryDisctricts(city);
                    } else {
                        // Last level. currentLevel stays at LEVEL_DISCTRICT, so further district
                        // taps reopen the same list.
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
     * Validates in order: name, phone, region, then detail. The first failure shows its toast and
     * stops without sending anything.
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
        // Only the length is checked. Any 11 characters pass.
        if (phone.length() != 11) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_4));
            return;
        }

        if (TextUtils.isEmpty(province)) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_3));
            return;
        }
        // City and district are required only while needDisctrict is true. When queryCity found no
        // subdivisions it cleared both flags, so a province alone passes.
        if (TextUtils.isEmpty(city) && needDisctrict) {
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
        // Example: province "P", city null, needDisctrict false, detail "D" gives "PD". With city
        // "C" and district "R" and needDisctrict true, it gives "PCRD". The composed text is shown
        // in et_address but is not among the posted parameters.
        et_address.setText(province + (city != null ? city : "") + (needDisctrict ? district : "") + detail);

        String address = et_address.getText().toString();
        if (TextUtils.isEmpty(address)) {
            showToastShort(getResources().getString(R.string.ShouHuo_tip_3));
            return;
        }

        post = et_post.getText().toString();

        // Missing levels take the next level up. For a province "P" with no subdivisions, both
        // city and area are sent as "P". These assignments change the fields themselves, so they
        // persist after submit.
        if (TextUtils.isEmpty(city)) {
            city = province;
        }
        if (TextUtils.isEmpty(district)) {
            district = city;
        }

        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("shouhuo_name", name);
        params.add("shouhuo_mobile", phone);
        params.add("province", province);
        params.add("city", city);
        params.add("area", district);
        params.add("shouhuo_address", detail);

        // An api_code of "200" selects the success fallback text and any other code the failure
        // text. An unparseable body or a null code throws inside the try and shows the parse-error
        // toast instead.
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/fahuo_address_save?", params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(string, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.ShouHuo_tip_5)));
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Edit_tip_3)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Posts the event on failure and on success alike, so showInfo always runs. If the request
     * fails, the code is not "200" or parsing throws, mAddressDetail stays null and showInfo
     * leaves the form empty.
     */
    private void queryMyAddress() {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/fahuo_address?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                EventBus.getDefault().post(myAddressData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    AddressResponse responseResult = gson.fromJson(string, AddressResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        mAddressDetail = responseResult.data;
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(myAddressData);
            }
        });
    }

    /**
     * ThreadMode.MAIN moves delivery onto the main thread, so showInfo can touch views whatever
     * thread the HTTP callback ran on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMyAddress(MyAddressData event) {
        showInfo();
    }


    /**
     * Created lazily by whichever query runs first, and shared by all of them. A cached pool lets
     * the city and district searches started by showInfo run at the same time.
     */
    private ExecutorService mExecutorService;


    /**
     * 查询全国的省
     */
    private void queryAllProvince() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Runs the search only once per activity. The list is assigned only when the
                // result is non-empty, and any exception is swallowed, leaving it null. No event
                // is posted, so the list simply becomes available for the next province tap.
                if (mAllProvinces == null) {
                    DistrictSearch search = new DistrictSearch(getApplicationContext());
                    DistrictSearchQuery query = new DistrictSearchQuery();
                    query.setKeywords("中国");
                    query.setShowBoundary(false);
                    search.setQuery(query);
                    try {
                        DistrictResult districtResult = search.searchDistrict();// 同步查询行政区划接口
                        // The keyword query returns the country as its first district. Its
                        // sub-districts are the provinces whose names are collected.
                        ArrayList<DistrictItem> provinces = new ArrayList<DistrictItem>(districtResult.getDistrict().get(0).getSubDistrict());// 分割district后得到的结果
                        if (provinces != null && provinces.size() != 0) {
                            mAllProvinces = new ArrayList<>();
                            for (DistrictItem item : provinces) {
                                mAllProvinces.add(item.getName());
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    private void queryCity(String parent) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // The parent's name is the search keyword. The first matching district's children
                // become the city list, and a new list replaces the old one only on success.
                DistrictSearch search = new DistrictSearch(getApplicationContext());
                DistrictSearchQuery query = new DistrictSearchQuery();
                query.setKeywords(parent);
                query.setShowBoundary(false);
                search.setQuery(query);
                try {
                    DistrictResult districtResult = search.searchDistrict();// 同步查询行政区划接口
                    ArrayList<DistrictItem> provinces = new ArrayList<DistrictItem>(districtResult.getDistrict().get(0).getSubDistrict());// 分割district后得到的结果
                    if (provinces != null && provinces.size() != 0) {
                        ArrayList<String> cities = new ArrayList<>();
                        for (DistrictItem item : provinces) {
                            cities.add(item.getName());
                        }
                        mNowCities = cities;
                    } else {//说明其下没有再下一级的城市
                        // No cities also means no districts. Clearing both flags makes onQueryDone
                        // hide both fields and lets submit accept the province alone.
                        needCity = false;
                        needDisctrict = false;
                    }

                } catch (Exception e) {
                    // Setting null makes the chooser refuse LEVEL_CITY until a later search
                    // succeeds. The event below is still posted, so onQueryDone runs on success,
                    // empty result and failure alike.
                    mNowCities = null;
                }
                EventBus.getDefault().post(aMapQueryData);
            }
        });
    }

    /**
     * Same search as queryCity, one level lower. An empty result clears only needDisctrict, so the
     * city stays required.
     */
    private void queryDisctricts(String parent) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {

                DistrictSearch search = new DistrictSearch(getApplicationContext());
                DistrictSearchQuery query = new DistrictSearchQuery();
                query.setKeywords(parent);
                query.setShowBoundary(false);
                search.setQuery(query);
                try {
                    DistrictResult districtResult = search.searchDistrict();// 同步查询行政区划接口
                    ArrayList<DistrictItem> districts = new ArrayList<DistrictItem>(districtResult.getDistrict().get(0).getSubDistrict());// 分割district后得到的结果
                    if (districts != null && districts.size() != 0) {
                        // Assigned before it is filled, so the main thread could briefly see a
                        // partial list if it reads during this loop.
                        mNowDisctricts = new ArrayList<>();
                        for (DistrictItem item : districts) {
                            mNowDisctricts.add(item.getName());
                        }
                    } else {//说明其下没有再下一级的城市
                        needDisctrict = false;
                    }

                } catch (Exception e) {
                    // A null list blocks the district chooser. The event is posted afterwards
                    // either way.
                    mNowDisctricts = null;
                }

                EventBus.getDefault().post(aMapQueryData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryDone(AMapQueryData event) {
        // Fields are only hidden here. They become visible again when a new province or city is
        // picked in the dialog listener.
        if (!needDisctrict) {
            tv_district.setVisibility(View.INVISIBLE);
        }
        if (!needCity) {
            tv_city.setVisibility(View.INVISIBLE);
        }
        // Province level is left alone: province searches post no event, and showInfo's searches
        // arrive while still at this level. Example: after picking province "P", currentLevel is
        // LEVEL_CITY. If cities were found, the dialog reopens with them. If not, needCity is
        // false and the city field is hidden instead.
        if (currentLevel == LEVEL_PROVINCE) {

        } else if (currentLevel == LEVEL_CITY) {
            if (needCity) {
                showCityChooseDialog();
            }
        } else {
            if (needDisctrict) {
                showCityChooseDialog();
            }
        }


    }
}
