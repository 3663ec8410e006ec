/*
 * Main screen shown after login. It holds a bottom tab bar, forwards straight to Home1Activity,
 * and starts background setup. afterOnCreate ties the push account and crash-report user id to the
 * current user id, starts the XMPP service and listens for its broadcasts, and picks a
 * network-change mechanism based on the API level. It then submits one background task that
 * fetches gift, gift category, horse and region data and caches the web game files. EventBus
 * delivers tab changes, back-press requests and network events to this class, and onDestroy undoes
 * each registration made along the way.
 */
package com.bratetix.taobaobei.module.main;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.db.city.CityAllDao;
import com.bratetix.taobaobei.db.city.CityAllTable;
import com.bratetix.taobaobei.db.city.CityDao;
import com.bratetix.taobaobei.db.city.CityTable;
import com.bratetix.taobaobei.db.city.ProvinceDao;
import com.bratetix.taobaobei.db.city.ProvinceTable;
import com.bratetix.taobaobei.module.home.Home1Activity;
import com.bratetix.taobaobei.module.main.view.Main1BottomView;
import com.bratetix.taobaobei.module.main.view.MainTag;
import com.bratetix.taobaobei.pojo.city.City;
import com.bratetix.taobaobei.pojo.city.CityListResponse;
import com.bratetix.taobaobei.pojo.shop.Gift;
import com.bratetix.taobaobei.pojo.shop.GiftCateItem;
import com.bratetix.taobaobei.pojo.shop.GiftCateResponse;
import com.bratetix.taobaobei.pojo.shop.GiftListResponse;
import com.bratetix.taobaobei.pojo.shop.HorseGroup;
import com.bratetix.taobaobei.pojo.shop.HorseListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.util.DateUtil;
import lib.util.FileUtil;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Setup is spread across BaseActivity hooks. mainbottomview is assigned in onFindView and then
 * used by onInitViews, onChangeTag and onDestroy, so those calls rely on it being non-null.
 */
public class Main1Activity extends BaseActivity {
    private static final String TAG_GETDATA = "tag_getdata";
    private Main1BottomView mainbottomview;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. Because it starts at
     * 0, the first press always lands outside the exit window.
     */
    private long OnBackPressedms = 0;
    /**
     * Window in milliseconds within which a second back press sends the app to the background
     * instead of showing the toast again.
     */
    private static final long exitDuration = 2000;
    private NetWorkChangeReceiver mNetWorkChangeReceiver;
    private ExecutorService mExecutorService;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    /**
     * getWebStartSrc strips this prefix from each URL, so cached files sit under DIR.CACHE_WEB in
     * a folder named after gameVersion. Changing gameVersion therefore makes every file miss the
     * cache and be downloaded again.
     */
    private String gamePath = NetConfig.HOST + "game/";
    private String gameVersion = "select_game0915/";
    private XmppReceiver mXmppReceiver;
    private Intent mXmppIntent;

    /**
     * When a caller intent is given, it is reused so its extras and flags travel with it; only its
     * target class is replaced. A null caller gets a fresh intent.
     */
    public static void startFrom(Context context, Intent callerIntent) {
        Intent intent;
        if (callerIntent == null) {
            intent = new Intent(context, Main1Activity.class);
        } else {
            intent = callerIntent;
            intent.setClass(context, Main1Activity.class);
        }

        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main1);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is not read. Each redelivery simply opens Home1Activity again, just as
        // the first creation does.
        Home1Activity.startFrom(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The subscriber is registered before super.onCreate, so it is already in place for any
        // hook the base class runs from there. The matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        getSelfUserInfo();
        Home1Activity.startFrom(this);

        LocationManager.init(this);

        // The push account is bound to the same user id that the crash reporter gets below. The
        // callback only logs the outcome, and a failed bind is not retried.
        PushServiceFactory.getCloudPushService().bindAccount(App.getApp().getUserInfo().userid, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d("alipush", "bindAccount cloudchannel success");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.d("alipush", "bindAccount cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });

        CrashReport.setUserId(App.getApp().getUserInfo().userid);

        addNetWorkChangeListener();

        // The intent is kept in a field so onDestroy can stop this same service.
        mXmppIntent = new Intent(this, XmppService.class);
        startService(mXmppIntent);

        addXmppEventReceiver();

        getSomeData();
    }

    /**
     * The receiver is kept in a field so onDestroy can unregister it. It only receives broadcasts
     * carrying XmppReceiver.ACTION.
     */
    private void addXmppEventReceiver() {
        mXmppReceiver = new XmppReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(XmppReceiver.ACTION);
        registerReceiver(mXmppReceiver, filter);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        mainbottomview = (Main1BottomView) findViewById(R.id.mainbottomview);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        mainbottomview.initViews();
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors setup: location, executor, network listener, XMPP receiver and service,
        // EventBus, then the tab views.
        LocationManager.get().release();
        if (mExecutorService != null) {
            // shutdownNow interrupts the running data task, so a fetch or download that is in
            // progress may stop partway through.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }

        // Only one of the two network mechanisms is created, depending on the API level, so each
        // one is null-checked before it is released.
        if (mNetWorkChangeReceiver != null) {
            unregisterReceiver(mNetWorkChangeReceiver);
        }
        if (connectivityManager != null) {
            if (mNetworkCallback != null) {
                connectivityManager.unregisterNetworkCallback(mNetworkCallback);
                mNetworkCallback = null;
            }
            connectivityManager = null;
        }

        if (mXmppReceiver != null) {
            unregisterReceiver(mXmppReceiver);
        }
        stopService(mXmppIntent);

        EventBus.getDefault().unregister(this);

        // mainbottomview must still be set here, because it is released without a null check.
        mainbottomview.releaseViews();


        super.onDestroy();
    }

    /**
     * From API N upward, an empty NetworkRequest is registered, and the callback posts a
     * NetWorkStatus event with available set to true or false. Below N, a broadcast receiver on
     * CONNECTIVITY_ACTION is used instead. The callback is stored in the same expression that
     * registers it, so onDestroy can unregister exactly that instance.
     */
    private void addNetWorkChangeListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest request = new NetworkRequest.Builder().build();
            connectivityManager.requestNetwork(request, mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    NetWorkStatus event = new NetWorkStatus();
                    event.available = true;
                    EventBus.getDefault().post(event);
                }

                @Override
                public void onLost(Network network) {
                    NetWorkStatus event = new NetWorkStatus();
                    event.available = false;
                    EventBus.getDefault().post(event);
                }
            });
        } else {
            mNetWorkChangeReceiver = new NetWorkChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mNetWorkChangeReceiver, filter);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetXmppEvent(XmppEvent event) {
    }

    /**
     * Other screens switch the selected bottom tab by posting a MainTag event. Because of
     * ThreadMode.MAIN, select always runs on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeTag(MainTag event) {
        mainbottomview.select(event.tag);
    }

    @Override
    public void onBackPressed() {
        exitApp();
    }

    /**
     * Lets other components send their back presses through the same two-press exit logic by
     * posting a BackPressed event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackPressed(BackPressed backPressed) {
        exitApp();
    }


    /**
     * Example: a press at 10000 ms gives 10000 − 0 > 2000, so the time 10000 is stored and the
     * toast is shown. A second press at 11500 ms gives 1500 ≤ 2000, so the task moves to the
     * background. The activity is not finished.
     */
    private void exitApp() {
        if (DateUtil.getCurrentMS() - OnBackPressedms > exitDuration) {
            OnBackPressedms = DateUtil.getCurrentMS();
            showToastShort(getResources().getString(R.string.Main_txt_1));
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * The pool is created lazily and reused. All five fetches run one after another inside a
     * single submitted task, so a slow download delays every step after it.
     */
    private void getSomeData() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                getAllGift();
                getAllGiftCate();
                getAllZuoJia();
                getWebStartSrc();
                getAllCity();
            }
        });
    }

    /**
     * Downloads each listed game file once. A file that already exists under DIR.CACHE_WEB is
     * skipped. Otherwise it is downloaded to DIR.TEMP and copied to the cache path only when
     * executeLoad reports success, so a failed download leaves no cache file and is tried again
     * the next time this runs.
     */
    private void getWebStartSrc() {

        ArrayList<String> urls = new ArrayList<>();
        urls.add(gamePath + gameVersion + "libs/modules/egret/egret.min.js");
        urls.add(gamePath + gameVersion + "libs/modules/egret/egret.web.min.js");
        urls.add(gamePath + gameVersion + "libs/modules/game/game.min.js");
        urls.add(gamePath + gameVersion + "libs/modules/res/res.min.js");
        urls.add(gamePath + gameVersion + "libs/modules/eui/eui.min.js");
        urls.add(gamePath + gameVersion + "libs/modules/tween/tween.min.js");
        urls.add(gamePath + gameVersion + "libs/modules/socket/socket.min.js");
        urls.add(gamePath + gameVersion + "polyfill/promise.min.js");

        urls.add(gamePath + gameVersion + "main.min.js?20170914");

        urls.add(gamePath + gameVersion + "resource/assets/game/bg.png");
        urls.add(gamePath + gameVersion + "resource/default.res.json?20170914");
        urls.add(gamePath + gameVersion + "resource/default.thm.json?20170914");
        urls.add(gamePath + gameVersion + "resource/assets/egret_icon.png");
        urls.add(gamePath + gameVersion + "resource/config/description.json");
        urls.add(gamePath + gameVersion + "resource/assets/game/bg.png?20170711");
        urls.add(gamePath + gameVersion + "resource/assets/game/btn_close.png");
        urls.add(gamePath + gameVersion + "resource/assets/game/btn_gameroom.png");
        urls.add(gamePath + gameVersion + "resource/assets/game/btn_liveroom.png");
        urls.add(gamePath + gameVersion + "resource/assets/game/m_brlhj.png");
        urls.add(gamePath + gameVersion + "resource/assets/game/m_brxb.png");
        urls.add(gamePath + gameVersion + "resource/assets/game/m_ddz.png");
        urls.add(gamePath + gameVersion + "resource/assets/game/m_dzzb.png");
        urls.add(gamePath + gameVersion + "resource/assets/game/m_ebg.png");
        urls.add(gamePath + gameVersion + "resource/assets/game/m_sgnn.png");
        urls.add(gamePath + gameVersion + "resource/assets/game/title.json");
        urls.add(gamePath + gameVersion + "resource/assets/game/title.png?20170704");
        urls.add(gamePath + gameVersion + "resource/assets/game/m_hdtb.png");

        urls.add(gamePath + gameVersion + "resource/assets/game/open.png");
        urls.add(gamePath + gameVersion + "resource/assets/game/close.png");
        urls.add(gamePath + gameVersion + "resource/assets/game/m_baozhiwang.png");
        urls.add(gamePath + gameVersion + "resource/assets/game/m_zhuawawa.png");
        urls.add(gamePath + gameVersion + "resource/assets/game/m_huanlebuyu.png");
        urls.add(gamePath + gameVersion + "resource/assets/game/m_huanlesaima.png");
        urls.add(gamePath + gameVersion + "resource/assets/game/m_jiya.png");
        urls.add(gamePath + gameVersion + "resource/assets/game/dw1.png");


        String result;
        File file;
        for (String url : urls) {
            // The relative path keeps gameVersion and any query suffix. For example, gamePath +
            // gameVersion + "resource/config/description.json" becomes gameVersion +
            // "resource/config/description.json", and a suffix such as the one on main.min.js
            // stays part of the file name.
            result = url.replace(gamePath, "");
            file = new File(DIR.CACHE_WEB + result);
            if (file.exists()) {
                continue;
            }
            File temp = new File(DIR.TEMP + result);
            boolean load = HttpUtils.getInstance().executeLoad(url, temp.getAbsolutePath(), null);
            if (load) {
                FileUtil.copyFileResult(temp.getAbsolutePath(), file.getAbsolutePath());
            }

        }
    }

    /**
     * Runs two separate refreshes. The flat city table is refilled from one list request. The
     * province and city tables are refilled from a province request plus one request per province.
     * Each refresh runs only when its table holds fewer rows than a fixed count.
     */
    private void getAllCity() {
        Log.d(TAG_GETDATA, "getAllCity: start");
        CityAllDao cityAllDao = App.getApp().getAppDB().getCityAllDao();
        ArrayList<CityAllTable> allcity = (ArrayList<CityAllTable>) cityAllDao.findAllCity();
        // A refresh happens when the lookup returns null or fewer than 341 rows. Rows are inserted
        // without clearing the table first.
        if (allcity == null || allcity.size() < 341) {
            Response allcityresponse = HttpUtils.getInstance().executeGet(NetConfig.HOST + "w1/region/cities?", null, new HttpListener() {
            });
            if (allcityresponse != null) {
                String st = null;
                try {
                    // string() reads the whole body. An IOException leaves st null, so parsing is
                    // skipped and the method goes straight on to the province step.
                    st = allcityresponse.body().string();
                } catch (IOException e) {

                }
                if (st != null) {
                    try {
                        Gson gson = new Gson();
                        CityListResponse cityListResponse = gson.fromJson(st, CityListResponse.class);
                        // api_code is compared as the string "200". A null code or a null parse
                        // result throws inside this try, and nothing is inserted.
                        if (cityListResponse.getApi_code().equals("200")) {
                            ArrayList<City> cities = cityListResponse.data;
                            if (cities != null && cities.size() != 0) {
                                // Local ids are numbered 1..n in response order. Three cities get
                                // ids 1, 2 and 3, while cityid keeps each server id.
                                long id = 1;
                                for (City city : cities) {
                                    CityAllTable tablec = new CityAllTable();
                                    tablec.code = city.code;
                                    tablec.name = city.region_name;
                                    tablec.pinyin = city.pinyin;
                                    tablec.cityid = city.id;
                                    tablec.id = id;
                                    cityAllDao.insert(tablec);
                                    id++;
                                }
                                Log.d(TAG_GETDATA, "getAllCity: pinyin success");
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }

        ProvinceDao provinceDao = App.getApp().getAppDB().getProvinceDao();
        CityDao cityDao = App.getApp().getAppDB().getCityDao();
        ArrayList<CityTable> cityall = (ArrayList<CityTable>) cityDao.findAllCity();
        // Same idea as above, with a threshold of 362 rows in the city table. Provinces are
        // inserted whenever this branch runs.
        if (cityall == null || cityall.size() < 362) {

            Response provinceres = HttpUtils.getInstance().executeGet(NetConfig.HOST + "w1/region/province?", null, new HttpListener() {
            });
            if (provinceres != null) {
                String provinceresString = null;
                try {
                    provinceresString = provinceres.body().string();
                } catch (IOException e) {

                }
                if (provinceresString != null) {
                    try {
                        Gson gson = new Gson();
                        CityListResponse response = gson.fromJson(provinceresString, CityListResponse.class);
                        if (response.getApi_code().equals("200")) {
                            ArrayList<City> provinces = response.data;
                            if (provinces != null && provinces.size() != 0) {
                                // Province ids are counted per province. City ids keep counting
                                // across all provinces. Example: if province 1 has two cities and
                                // province 2 has three, the cities get ids 1–2 and 3–5, with
                                // province_id 1 and 2 respectively.
                                long nextProvinceId = 1;
                                long nextCityId = 1;
                                for (City province : provinces) {
                                    ProvinceTable table = new ProvinceTable();
                                    table.code = province.code;
                                    table.name = province.region_name;
                                    table.id = nextProvinceId;
                                    table.provinceid = province.id;
                                    provinceDao.insert(table);
                                    nextProvinceId++;

                                    //获取省下的市
                                    Response cityres = HttpUtils.getInstance().executeGet(NetConfig.HOST + "w1/region/city/" + province.id + "?", null, new HttpListener() {
                                    });
                                    // The request URL uses the server's province id, but each
                                    // stored city points at the local table.id. A failure for one
                                    // province skips only that province's cities.
                                    if (cityres != null) {
                                        try {
                                            // An IOException here is caught by the inner try, so
                                            // later provinces are still fetched.
                                            String cityresString = cityres.body().string();
                                            CityListResponse cityresponse = gson.fromJson(cityresString, CityListResponse.class);
                                            if (cityresponse.getApi_code().equals("200")) {
                                                ArrayList<City> cities2 = cityresponse.data;
                                                if (cities2 != null && cities2.size() != 0) {
                                                    for (City city2 : cities2) {
                                                        CityTable tablec = new CityTable();
                                                        tablec.code = city2.code;
                                                        tablec.name = city2.region_name;
                                                        // Links the city to the local province row, not to
                                                        // the server's province id.
                                                        tablec.province_id = table.id;
                                                        tablec.id = nextCityId;
                                                        tablec.cityid = city2.id;
                                                        cityDao.insert(tablec);
                                                        nextCityId++;
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                                Log.d(TAG_GETDATA, "getAllCity: province and city success");
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }

        }

        Log.d(TAG_GETDATA, "getAllCity: done");
    }

    /**
     * Saves categories through App only when the parsed list is non-empty. On any failure or an
     * empty list, nothing is saved, so whatever was stored before is kept.
     */
    private void getAllGiftCate() {
        Log.d(TAG_GETDATA, "getAllGiftCate: start");
        Response response = HttpUtils.getInstance().executeGet(NetConfig.HOST + "w1/gift/cate?", null, new HttpListener() {
        });
        if (response != null) {
            String st = null;
            try {
                st = response.body().string();
            } catch (IOException e) {

            }
            if (st != null) {
                try {
                    Gson gson = new Gson();
                    GiftCateResponse giftcate = gson.fromJson(st, GiftCateResponse.class);
                    if (giftcate.getApi_code().equals("200")) {
                        ArrayList<GiftCateItem> gifts = giftcate.data;
                        if (gifts != null && gifts.size() != 0) {
                            App.getApp().saveGiftCateToPreference(gifts);
                            Log.d(TAG_GETDATA, "getAllGiftCate: success");
                        }
                    }
                } catch (Exception e) {

                }
            }
        }

        Log.d(TAG_GETDATA, "getAllGiftCate: done");

    }

    /**
     * A single request for page 0 with up to 1000 items. The list is saved only when it is
     * non-empty.
     */
    private void getAllGift() {
        Log.d(TAG_GETDATA, "getAllGift: start");
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("page", "0");
        params.add("num", "1000");
        Response response = HttpUtils.getInstance().executeGet(NetConfig.HOST + "w1/gift/list2?", params, new HttpListener() {
        });
        if (response != null) {
            String st = null;
            try {
                st = response.body().string();
            } catch (IOException e) {

            }
            if (st != null) {
                try {
                    Gson gson = new Gson();
                    GiftListResponse giftlist = gson.fromJson(st, GiftListResponse.class);
                    if (giftlist.getApi_code().equals("200")) {
                        ArrayList<Gift> gifts = giftlist.data;
                        if (gifts != null && gifts.size() != 0) {
                            App.getApp().saveGiftListToPreference(gifts);
                            Log.d(TAG_GETDATA, "getAllGift: success");
                        }
                    }
                } catch (Exception e) {

                }
            }
        }

        Log.d(TAG_GETDATA, "getAllGift: done");

    }

    /**
     * Same request and parse pattern as the gift methods.
     */
    private void getAllZuoJia() {
        Log.d(TAG_GETDATA, "getAllZuoJia: start");
        Response response = HttpUtils.getInstance().executeGet(NetConfig.HOST + "w1/horse/list?", null, new HttpListener() {
        });
        if (response != null) {
            String st = null;
            try {
                st = response.body().string();
            } catch (IOException e) {

            }
            if (st != null) {
                try {
                    Gson gson = new Gson();
                    HorseListResponse zuojialist = gson.fromJson(st, HorseListResponse.class);
                    if (zuojialist.getApi_code().equals("200")) {
                        ArrayList<HorseGroup> groups = zuojialist.data;
                        // Unlike the gift methods, this saves the groups even when the list is
                        // null or empty, as long as api_code is "200".
                        App.getApp().saveHorseListToPreference(groups);
                        Log.d(TAG_GETDATA, "getAllZuoJia: success");
                    }
                } catch (Exception e) {

                }
            }
        }

        Log.d(TAG_GETDATA, "getAllZuoJia: done");
    }

}
