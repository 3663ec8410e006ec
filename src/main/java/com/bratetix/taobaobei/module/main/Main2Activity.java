/*
 * Main screen that hosts the bottom tab view and starts the app's background work. On create it
 * registers with EventBus, opens ZhuaWaWaActivity, starts location tracking and, for a stored
 * user, binds push and crash reporting and starts XmppService. It then runs one worker task that
 * downloads music, gift data, horse data and region tables into preferences and the local
 * database. onDestroy undoes these in turn: receivers, started service, executor and EventBus
 * registration. A back press only sends the task to the background if it comes within two seconds
 * of an earlier one.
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
import android.text.TextUtils;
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
import com.bratetix.taobaobei.entity.AppConfig;
import com.bratetix.taobaobei.module.home.ZhuaWaWaActivity;
import com.bratetix.taobaobei.module.login.LoginSuccessData;
import com.bratetix.taobaobei.module.main.view.Main2BottomView;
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

public class Main2Activity extends BaseActivity {
    private Main2BottomView mainbottomview;
    private ExecutorService mExecutorService;
    /**
     * Window in milliseconds in which a second back press sends the task to the background instead
     * of showing the hint toast again.
     */
    private static final long exitDuration = 2000;
    /**
     * Time of the last press that showed the toast. Starting at 0 makes the first press always
     * exceed exitDuration, so it shows the toast.
     */
    private long OnBackPressedms = 0;
    /**
     * Set only on pre-N devices by addNetWorkChangeListener; the null check in onDestroy relies on
     * that.
     */
    private NetWorkChangeReceiver mNetWorkChangeReceiver;
    private ConnectivityManager connectivityManager;
    private XmppReceiver mXmppReceiver;
    /**
     * Set only when onLoginSuccess finds a user; onDestroy uses the same intent to stop the
     * service.
     */
    private Intent mXmppIntent;

    private static final String TAG_GETDATA = "tag_getdata";

    /**
     * Reuses the caller's intent so its extras and flags reach this activity, and only retargets
     * its component with setClass. A null intent becomes a bare explicit intent.
     */
    public static void startFrom(Context context, Intent intent) {

        if (intent == null) {
            intent = new Intent(context, Main2Activity.class);
        } else {
            intent.setClass(context, Main2Activity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main2);
    }

    /**
     * Every intent delivered to an existing instance reopens ZhuaWaWaActivity; the new intent's
     * contents are not read.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ZhuaWaWaActivity.startFrom(this);
    }

    /**
     * Registration comes before super.onCreate, so subscribers are in place for anything the base
     * class's onCreate runs. It is paired with the unregister in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // With a stored user, getSelfUserInfo runs here and again inside onLoginSuccess a few
        // lines below.
        if (App.getApp().getUserInfo() != null) {
            getSelfUserInfo();
        }
        ZhuaWaWaActivity.startFrom(this);
        LocationManager.init(this);
        // Calling the subscriber directly with null works because onLoginSuccess never reads its
        // event; it reads the user from App.
        onLoginSuccess(null);

        addXmppEventReceiver();
        getSomeData();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(LoginSuccessData event) {
        if (App.getApp().getUserInfo() != null) {
            getSelfUserInfo();
            PushServiceFactory.getCloudPushService().bindAccount(App.getApp().getUserInfo().userid, new CommonCallback() {
                @Override
                public void onSuccess(String s) {
                    Log.d("alipush", "bindAccount cloudchannel success");
                }

                @Override
                public void onFailed(String errorCode, String errorMessage) {
                    Log.d("alipush", "bindAccount cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
                }
            });
            CrashReport.setUserId(App.getApp().getUserInfo().userid);
            mXmppIntent=new Intent(Main2Activity.this, XmppService.class);
            startService(mXmppIntent);
        }
    }

    /**
     * The receiver is registered for XmppReceiver.ACTION only and is unregistered in onDestroy.
     */
    private void addXmppEventReceiver() {
        mXmppReceiver = new XmppReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(XmppReceiver.ACTION);
        registerReceiver(mXmppReceiver, intentFilter);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        mainbottomview = (Main2BottomView) findViewById(R.id.mainbottomview);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        mainbottomview.initViews();
    }

    @Override
    protected void onDestroy() {
        LocationManager.get().release();
        // shutdownNow also interrupts a worker still running the getSomeData task; shutdown alone
        // would let it finish.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        if (mNetWorkChangeReceiver != null) {
            unregisterReceiver(mNetWorkChangeReceiver);
        }
        if (connectivityManager != null) {
            connectivityManager = null;
        }
        if(mXmppReceiver!=null) {
            unregisterReceiver(mXmppReceiver);
        }
        // the service is only started once a user is logged in
        if (mXmppIntent != null) {
            stopService(mXmppIntent);
        }
        EventBus.getDefault().unregister(this);
        // Bottom view resources are released before super.onDestroy, while the activity is still
        // valid.
        mainbottomview.releaseViews();
        super.onDestroy();
    }

    /**
     * On API 24 and above a default NetworkRequest callback posts a NetWorkStatus event, with
     * available true on onAvailable and false on onLost. Older devices instead get a broadcast
     * receiver for the CONNECTIVITY_CHANGE action.
     */
    private void addNetWorkChangeListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest build = new NetworkRequest.Builder().build();
            connectivityManager.requestNetwork(build, new ConnectivityManager.NetworkCallback() {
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
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(mNetWorkChangeReceiver, intentFilter);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetXmppEvent(XmppEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeTag(MainTag event) {
        mainbottomview.select(event.tag);
    }

    @Override
    public void onBackPressed() {
        exitApp();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackPressed(BackPressed backPressed) {
        exitApp();
    }

    /**
     * Example: a press at 10000 ms is more than 2000 after 0, so it stores 10000 and shows the
     * toast. A press at 11500 ms is only 1500 later, so moveTaskToBack(true) backgrounds the task
     * rather than finishing the activity.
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
     * The executor is created lazily and reused. A single submitted task runs all five loaders one
     * after another on one worker thread, so their blocking network calls never run on the main
     * thread.
     */
    private void getSomeData() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() { //load music
            @Override
            public void run() {
                loadMusic();
                getAllGift();
                getAllGiftCate();
                getAllZuoJia();
                getAllCity();
            }
        });
    }

    /**
     * Fills two region stores, each only when its row count is below a fixed threshold. The first
     * is a flat table of all cities. The second is a province table plus a city table linked to
     * it, which takes one request per province. Each fetch, read or parse failure is swallowed and
     * only stops the phase it is in.
     */
    private void getAllCity() {

        Log.d(TAG_GETDATA, "getAllCity: start");
        CityAllDao cityAlldao = App.getApp().getAppDB().getCityAllDao();
        ArrayList<CityAllTable> items = (ArrayList<CityAllTable>) cityAlldao.findAllCity();
        // A null result or fewer than 341 rows triggers a full refill. Rows already present are
        // not cleared first.
        if (items == null || items.size() < 341) {
            // Blocking GET on the worker thread. A null response skips this phase without logging.
            Response allcityresponse = HttpUtils.getInstance().executeGet(NetConfig.HOST + "w1/region/cities?", null, new HttpListener() {
            });
            if (allcityresponse != null) {
                String allcityresponseString = null;
                try {
                    // An IOException while reading the body leaves the string null, which skips
                    // parsing.
                    allcityresponseString = allcityresponse.body().string();
                } catch (IOException e) {

                }
                if (allcityresponseString != null) {
                    try {
                        Gson gson = new Gson();
                        CityListResponse allCityList = gson.fromJson(allcityresponseString, CityListResponse.class);
                        // A missing api_code throws a NullPointerException here, which the
                        // surrounding catch swallows.
                        if (allCityList.getApi_code().equals("200")) {
                            ArrayList<City> allcitys = allCityList.data;
                            if (allcitys != null && allcitys.size() != 0) {
                                long allcitysid = 1;
                                for (City c : allcitys) {
                                    CityAllTable t = new CityAllTable();
                                    t.code = c.code;
                                    t.name = c.region_name;
                                    t.pinyin = c.pinyin;
                                    t.cityid = c.id;
                                    // Local ids restart at 1 on every refill and stay separate
                                    // from the server id kept in cityid. Example: the third city
                                    // in the response gets id 3.
                                    t.id = allcitysid;
                                    cityAlldao.insert(t);
                                    allcitysid++;
                                }
                                Log.d(TAG_GETDATA, "getAllCity: pinyin success");
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }

        }

        ProvinceDao province_dao = App.getApp().getAppDB().getProvinceDao();
        CityDao city_dao = App.getApp().getAppDB().getCityDao();
        App.getApp().getAppDB().getDistrictDao();
        ArrayList<CityTable> citys = (ArrayList<CityTable>) city_dao.findAllCity();
        // A second threshold, 362 rows, decides whether provinces and their cities are fetched
        // again.
        if (citys == null || citys.size() < 362) {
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
                        CityListResponse provincelist = gson.fromJson(provinceresString, CityListResponse.class);
                        if (provincelist.getApi_code().equals("200")) {
                            ArrayList<City> provinces = provincelist.data;
                            if (provinces != null && provinces.size() != 0) {
                                // pid numbers provinces and cid numbers cities across all
                                // provinces, both starting at 1.
                                long pid = 1;
                                long cid = 1;
                                for (City v : provinces) {
                                    ProvinceTable t = new ProvinceTable();
                                    t.code = v.code;
                                    t.name = v.region_name;
                                    t.id = pid;
                                    t.provinceid = v.id;
                                    province_dao.insert(t);
                                    pid++;
                                    // One sequential request per province, made right after that
                                    // province row is inserted.
                                    Response cityres = HttpUtils.getInstance().executeGet(NetConfig.HOST + "w1/region/city/" + v.id + "?", null, new HttpListener());
                                    if (cityres != null) {
                                        try {
                                            // An IOException here is caught by the inner try, so
                                            // later provinces are still fetched.
                                            String cityresString = cityres.body().string();
                                            CityListResponse citylist = gson.fromJson(cityresString, CityListResponse.class);
                                            if (citylist.getApi_code().equals("200")) {
                                                ArrayList<City> citys2 = citylist.data;
                                                if (citys2 != null && citys2.size() != 0) {
                                                    for (City c : citys2) {
                                                        CityTable tc = new CityTable();
                                                        tc.code = c.code;
                                                        tc.name = c.region_name;
                                                        // Links to the local province row id, not the server
                                                        // province id stored in provinceid.
                                                        tc.province_id = t.id;
                                                        // cid is not reset per province. Example: if the
                                                        // first province has 3 cities they get ids 1 to 3,
                                                        // and the next province's first city gets 4.
                                                        tc.id = cid;
                                                        tc.cityid = c.id;
                                                        city_dao.insert(tc);
                                                        cid++;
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
     * Fetches gift categories and saves them to preferences only when the list is non-empty, so an
     * empty or failed response saves nothing.
     */
    private void getAllGiftCate() {
        Log.d(TAG_GETDATA, "getAllGiftCate: start");
        Response giftCateRes = HttpUtils.getInstance().executeGet(NetConfig.HOST + "w1/gift/cate?", null, new HttpListener() {
        });
        if (giftCateRes != null) {
            String giftCateResString = null;
            try {
                giftCateResString = giftCateRes.body().string();
            } catch (IOException e) {

            }

            if (giftCateResString != null) {
                try {
                    Gson gson = new Gson();
                    GiftCateResponse giftcatelist = gson.fromJson(giftCateResString, GiftCateResponse.class);
                    if (giftcatelist.getApi_code().equals("200")) {
                        ArrayList<GiftCateItem> gifts = giftcatelist.data;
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
     * Requests a single page with page=0 and num=1000; no further pages are requested.
     */
    private void getAllGift() {
        Log.d(TAG_GETDATA, "getAllGift: start");
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        // Sent through RequestParam together with num rather than written into the URL.
        param.add("page", "0");
        param.add("num", "1000");
        Response giftListRes = HttpUtils.getInstance().executeGet(NetConfig.HOST + "w1/gift/list?", param, new HttpListener() {
        });
        if (giftListRes != null) {
            String giftListResString = null;
            try {
                giftListResString = giftListRes.body().string();
            } catch (IOException e) {

            }

            if (giftListResString != null) {
                try {
                    Gson gson = new Gson();
                    GiftListResponse giftlist = gson.fromJson(giftListResString, GiftListResponse.class);
                    if (giftlist.getApi_code().equals("200")) {
                        ArrayList<Gift> gifts = giftlist.data;
                        // As with categories, an empty or null list leaves preferences untouched.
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
     * Fetches horse groups for preferences. Unlike the gift loaders, it saves the data whenever
     * api_code is "200", even if it is null or empty.
     */
    private void getAllZuoJia() {
        Log.d(TAG_GETDATA, "getAllZuoJia: start");
        Response zuoJiaRes = HttpUtils.getInstance().executeGet(NetConfig.HOST + "w1/horse/list?", null, new HttpListener() {
        });
        if (zuoJiaRes != null) {
            String zuoJiaResString = null;
            try {
                zuoJiaResString = zuoJiaRes.body().string();
            } catch (IOException e) {

            }

            if (zuoJiaResString != null) {
                try {
                    Gson gson = new Gson();
                    HorseListResponse zuojialist = gson.fromJson(zuoJiaResString, HorseListResponse.class);
                    if (zuojialist.getApi_code().equals("200")) {
                        ArrayList<HorseGroup> zuoJias = zuojialist.data;
                        App.getApp().saveHorseListToPreference(zuoJias);
                        Log.d(TAG_GETDATA, "getAllZuoJia: success");
                    }
                } catch (Exception e) {

                }
            }
        }
        Log.d(TAG_GETDATA, "getAllZuoJia: done");
    }

    /**
     * Downloads the configured music file once, keyed by file name. An empty or null URL returns
     * at once.
     */
    private void loadMusic() {
        AppConfig appConfig = App.getApp().getAppConfig();
        final String url = appConfig.music_url;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // split drops trailing empty strings. For example "a/b/song.mp3" gives "song.mp3", while
        // "a/b/" gives "b".
        String[] splits = appConfig.music_url.split("/");
        final String filename = splits[splits.length - 1];
        final String savepath = DIR.ROOM + filename;
        File temp = new File(savepath);
        // The file's presence under DIR.ROOM is the only check, so a file with the same name from
        // another URL is never replaced.
        if (!temp.exists()) {
            String temppath = DIR.TEMP + filename;
            // The download goes to DIR.TEMP first and is copied to savepath only when executeLoad
            // reports success. A failed download therefore never creates the file that the exists
            // check tests.
            boolean result = HttpUtils.getInstance().executeLoad(url, temppath, null);
            if (result) {//需要复制到文件夹
                try {
                    FileUtil.copyFile(temppath, savepath);
                } catch (IOException e) {
                }
            }
        }
    }
}
