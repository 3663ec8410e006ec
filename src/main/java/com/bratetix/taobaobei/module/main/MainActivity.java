/*
 * Hosts the main screen with its bottom tab view, and on start opens the home screen, starts
 * location, and binds a logged-in user to push and crash reporting before starting XmppService. On
 * Android N and later, network changes are posted as NetWorkStatus events, and XMPP broadcasts
 * reach EventBus through XmppReceiver. The activity itself subscribes to login, tab-change and
 * back-press events. getSomeData fetches gifts, gift categories, horse groups and regions on a
 * background pool, caching them in preferences or the app database. Each receiver, callback,
 * service and pool set up here, and the EventBus registration, is released in onDestroy.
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
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.db.city.CityAllDao;
import com.bratetix.taobaobei.db.city.CityAllTable;
import com.bratetix.taobaobei.db.city.CityDao;
import com.bratetix.taobaobei.db.city.CityTable;
import com.bratetix.taobaobei.db.city.ProvinceDao;
import com.bratetix.taobaobei.db.city.ProvinceTable;
import com.bratetix.taobaobei.module.home.HomeActivity;
import com.bratetix.taobaobei.module.login.LoginSuccessData;
import com.bratetix.taobaobei.module.main.view.MainBottomView;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.util.DateUtil;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    /**
     * Log tag shared by the four background fetches so their start, success and done lines can be
     * filtered together.
     */
    private static final String TAG_GETDATA="tag_getdata";
    /**
     * Created lazily by getSomeData and shut down in onDestroy; null means no fetch was ever
     * started.
     */
    private ExecutorService mExecutorService;
    private MainBottomView mainbottomview;


    /**
     * Reuses the caller's intent when one is given, so its extras and flags are kept while
     * setClass retargets it at this activity; a null intent gets a fresh one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MainActivity.class);
        } else {
            intent.setClass(context, MainActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
    }


    /**
     * When an existing instance receives a new intent, location is initialised again, just as in
     * afterOnCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LocationManager.init(MainActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate; the matching unregister is in onDestroy, so each
        // creation registers once.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Set only on Android N and later, so onDestroy can unregister mNetworkCallback from the same
     * manager.
     */
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        if (App.getApp().getUserInfo() != null) {
//            获取本人详细资料
            getSelfUserInfo();
        }
        //        默认进入首页
        HomeActivity.startFrom(this);
        // Location started here is released in onDestroy through LocationManager.get().release().
        LocationManager.init(MainActivity.this);
//        收到登录成功消息
        onLoginSuccess(null);
//        添加网络监听
        addNetWorkChangeListener();

        addXmppEventReceiver();
        // Hands the data fetches to a worker thread; afterOnCreate returns without waiting for
        // them.
        getSomeData();
    }

    /**
     * Also called directly from afterOnCreate with null, which works because the event's contents
     * are never read. Both paths bind push, set the crash-report user id and start XmppService
     * only when a user is logged in; a user who logs in later arrives here through EventBus on the
     * main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(LoginSuccessData event) {
        if (App.getApp().getUserInfo() != null) {
            // The bind result is only logged, so a failed bind does not stop the crash-report and
            // XMPP steps below.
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

            // The intent is kept so onDestroy can stop the same service; a second login replaces
            // it with an equal intent.
            mXmppIntent = new Intent(this, XmppService.class);
            startService(mXmppIntent);
        }
    }

    private NetWorkChangeReceiver mNetWorkChangeReceiver;
    private XmppReceiver mXmppReceiver;
    private Intent mXmppIntent;

    /**
     * Forwards broadcasts carrying XmppReceiver.ACTION to EventBus; the receiver is unregistered
     * in onDestroy.
     */
    private void addXmppEventReceiver() {
        mXmppReceiver = new XmppReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(XmppReceiver.ACTION);
        registerReceiver(mXmppReceiver, filter);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        mainbottomview = (MainBottomView) findViewById(R.id.mainbottomview);
    }


    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Bottom view setup done here is undone by releaseViews in onDestroy.
        mainbottomview.initViews();
    }

    @Override
    protected void onDestroy() {
        LocationManager.get().release();
        // shutdownNow tries to interrupt a fetch still in progress when the activity is destroyed.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Each release is guarded by a null check because only one of the two network listeners
        // exists, chosen by API level, and the XMPP service is started only for a logged-in user.
        if (mNetWorkChangeReceiver != null) {
            unregisterReceiver(mNetWorkChangeReceiver);
        }
        if (connectivityManager != null) {
            if (mNetworkCallback != null) {
                connectivityManager.unregisterNetworkCallback(mNetworkCallback);
            }
            connectivityManager = null;
        }
        if (mXmppReceiver != null) {
            unregisterReceiver(mXmppReceiver);
        }
        if (mXmppIntent != null) {
            stopService(mXmppIntent);
        }
        EventBus.getDefault().unregister(this);
        mainbottomview.releaseViews();
        super.onDestroy();
    }

    /**
     * On N and later a NetworkCallback posts NetWorkStatus directly; older versions fall back to a
     * CONNECTIVITY_CHANGE broadcast receiver. Only one of the two is created, which onDestroy
     * relies on.
     */
    private void addNetWorkChangeListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // A request built with no extra settings uses the builder's default capabilities.
            NetworkRequest networkRequest = new NetworkRequest.Builder().build();
            connectivityManager.requestNetwork(networkRequest, mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Callbacks arrive on a ConnectivityManager thread, so the status is posted as
                    // an event rather than applied to views; MAIN-mode subscribers receive it on
                    // the UI thread.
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
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(mNetWorkChangeReceiver, filter);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetXmppEvent(XmppEvent event) {
    }

    /**
     * A MainTag event switches the bottom view's selected tab to event.tag.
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
     * Routes BackPressed events into the same two-press exit as the back key.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackPressed(BackPressed backPressed) {
        exitApp();
    }

    /**
     * Time of the last back press that showed the hint; 0 means none yet.
     */
    private long OnBackPressedms = 0;
    private static final long exitDuration = 2000;

    /**
     * Example: a first press at 10000 ms finds 10000 - 0 > 2000, records 10000 and shows the hint.
     * A second press at 11500 finds 1500, which is not over 2000, so the task is sent to the
     * background instead of the activity finishing.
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
     * All four fetches run one after another inside a single submitted task, so a slow gift
     * request delays the region download; a repeat call reuses the existing pool.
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
                getAllCity();
            }
        });
    }

    /**
     * Runs two independent phases: a flat city list into CityAllTable, then provinces with their
     * cities into ProvinceTable and CityTable. Each phase runs only when its table holds fewer
     * rows than its threshold (341 and 362), so a table at or above it skips the network.
     */
    private void getAllCity() {
        Log.d(TAG_GETDATA, "getAllCity: start");
        CityAllDao cityAllDao=App.getApp().getAppDB().getCityAllDao();
        ArrayList<CityAllTable> cityAllTables = (ArrayList<CityAllTable>) cityAllDao.findAllCity();
        if(cityAllTables==null||cityAllTables.size()<341){
            // executeGet returns the Response directly, so this blocks the worker thread until the
            // server answers; a null response skips the phase.
            Response allcityresponse = HttpUtils.getInstance().executeGet(NetConfig.HOST + "w1/region/cities?", null, new HttpListener() {
            });
            if (allcityresponse != null) {
                String st = null;
                try {
                    st = allcityresponse.body().string();
                } catch (IOException e) {
                }
                if (st != null) {
                    try {
                        Gson gson = new Gson();
                        CityListResponse cityListResponse = gson.fromJson(st, CityListResponse.class);
                        // Only api_code "200" with a non-empty list writes rows; any other code or
                        // a parse failure writes nothing.
                        if (cityListResponse.getApi_code().equals("200")) {
                            ArrayList<City> cities = cityListResponse.data;
                            if (cities != null && cities.size() != 0) {
                                // Local ids count from 1 in response order while cityid keeps the
                                // server's id; for example, the third city in the list gets id 3
                                // whatever its server id.
                                long id=1;
                                for (City city:cities){
                                    CityAllTable tablec =new CityAllTable();
                                    tablec.code= city.code;
                                    tablec.name= city.region_name;
                                    tablec.pinyin=city.pinyin;
                                    tablec.cityid=city.id;
                                    tablec.id = id++;
                                    cityAllDao.insert(tablec);
                                }
                                Log.d(TAG_GETDATA, "getAllCity: pinyin success");
                            }
                        }
                    }catch (Exception e){}
                }
            }
        }
        ProvinceDao provinceDao = App.getApp().getAppDB().getProvinceDao();
        CityDao cityDao = App.getApp().getAppDB().getCityDao();

        ArrayList<CityTable> cityTables = (ArrayList<CityTable>) cityDao.findAllCity();
        // This gate checks CityTable's row count only, not ProvinceTable's.
        if (cityTables == null || cityTables.size() < 362) {// 先获取全部省份，再获取下面的城市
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
                                // Province ids restart at 1 on each run, but city ids run on
                                // across all provinces. If the first province has three cities
                                // they get 1 to 3, and the second province's first city gets 4.
                                long nextProvinceId=1;
                                long nextCityId=1;
                                for (City province : provinces) {
                                    ProvinceTable table = new ProvinceTable();
                                    table.code = province.code;
                                    table.name = province.region_name;
                                    table.id = nextProvinceId++ ;
                                    table.provinceid = province.id;
                                    provinceDao.insert(table);

                                    // One request per province, issued right after that province's
                                    // row is inserted.
                                    Response cityres = HttpUtils.getInstance().executeGet(NetConfig.HOST + "w1/region/city/" + province.id + "?", null, new HttpListener());
                                    if(cityres!=null){
                                        try {
                                            // An IOException here is caught by the inner try, so
                                            // later provinces are still fetched.
                                            String cityresString = cityres.body().string();
                                            CityListResponse cityresponse = gson.fromJson(cityresString, CityListResponse.class);
                                            if (cityresponse.getApi_code().equals("200")) {
                                                ArrayList<City> cities = cityresponse.data;
                                                if (cities != null && cities.size() != 0) {
                                                    for (City city:cities){
                                                        CityTable tablec =new CityTable();
                                                        tablec.code= city.code;
                                                        tablec.name= city.region_name;
                                                        // Links to the local province id just assigned, not
                                                        // the server's province.id.
                                                        tablec.province_id=table.id;
                                                        tablec.id = nextCityId++;
                                                        tablec.cityid=city.id;
                                                        cityDao.insert(tablec);
                                                    }
                                                }
                                            }
                                        }catch (Exception e){}
                                    }
                                }
                                Log.d(TAG_GETDATA, "getAllCity: province and city success");
                            }
                        }

                    } catch (Exception e) {
                        // A failure in the province request's parsing ends the phase here;
                        // provinces and cities already inserted remain.
                        Log.e(TAG_GETDATA, "getAllCity: province and city failed", e);
                    }
                }
            }
        }
        Log.d(TAG_GETDATA, "getAllCity: done");
    }

    /**
     * Categories are saved through App's preference helper only for a 200 reply with a non-empty
     * list, so a failed or empty reply leaves the earlier save untouched.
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

    private void getAllGift() {
        Log.d(TAG_GETDATA, "getAllGift: start");
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        // Page 0 with num 1000 asks for up to a thousand gifts in one request; as with categories,
        // only a non-empty 200 reply is saved.
        params.add("page", "0");
        params.add("num", "1000");
        Response response = HttpUtils.getInstance().executeGet(NetConfig.HOST + "w1/gift/list?", params, new HttpListener() {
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
                    // Unlike the gift fetches, groups are saved on any 200 reply without checking
                    // that the list is non-empty.
                    if (zuojialist.getApi_code().equals("200")) {
                        ArrayList<HorseGroup> groups = zuojialist.data;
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
