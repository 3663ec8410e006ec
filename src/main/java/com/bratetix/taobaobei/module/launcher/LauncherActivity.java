/*
 * Startup screen that shows a splash image, asks for storage and phone-state permissions, then
 * runs a chain of server calls before handing off to the welcome screen. Once permissions are
 * granted, the update check runs first. Its result reaches onChanged through EventBus, which
 * either shows the update tip or moves on to loading the app config, then the launcher image, then
 * nextActivity. The splash bitmap is decoded on a worker pool and also delivered through EventBus,
 * and bitmapData is shared with onDestroy under the activity's lock. The config and update
 * requests each send at most maxCount requests before the screen gives up.
 */
package com.bratetix.taobaobei.module.launcher;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.CrashHandler;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.AppConfig;
import com.bratetix.taobaobei.module.welcome.AppGuideActivity;
import com.bratetix.taobaobei.module.welcome.WelcomImgActivity;
import com.bratetix.taobaobei.pojo.launcher.AppUpdate;
import com.bratetix.taobaobei.pojo.launcher.Config;
import com.bratetix.taobaobei.pojo.launcher.ConfigResponse;
import com.bratetix.taobaobei.pojo.launcher.LauncerImgResponse;
import com.bratetix.taobaobei.util.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.util.BitmapUtil;
import lib.util.DisplayUtil;
import lib.util.FileUtil;
import lib.util.IntentUtil;
import lib.util.PackageUtil;
import lib.util.SysUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class LauncherActivity extends BaseActivity {
    /**
     * Returned by checkFirstUse when the stored version code is older than the current one.
     */
    private boolean isNeedGuide = true;
    private AppConfig mAppConfig;
    private int queryConfigCount = 0;
    private String mLauncherImg;
    /**
     * Only ever set to true, from a version_must value of "1" in the update response; it is copied
     * into the update tip when the tip is first built.
     */
    private boolean isForceUpDate = false;
    private String mApkUrl;
    private String mCurrentVersion;
    private ImageView iv_launcher;
    private String mUpdateVersion;
    private RequestPermissionTip mRequestPermissionTip;
    private UpDateTip mUpDateTip;
    private int checkVersionCount = 0;
    /**
     * Shared limit for queryConfigs and checkVersonUpdate: each may send this many requests, and
     * the next call after that shows a toast and finishes the screen.
     */
    private int maxCount = 2;
    /**
     * Download label prefix, read from a string resource in downLoadApk and shown before the
     * percentage.
     */
    private String lodingtxt = "";
    private ExecutorService mExecutorService;
    /**
     * Holds the decoded splash bitmap. It is guarded by this activity's monitor and set to null in
     * onDestroy, so a decode still running knows to discard its result.
     */
    private BitmapData bitmapData;
    /**
     * Reused for every update response and posted on EventBus to reach onChanged.
     */
    private VersionData versionData;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_launcher);
    }

    /**
     * Runs on the main thread for each BitmapData posted by loadBitmap. It sizes the ImageView so
     * the image covers the whole screen at its own aspect ratio. It first scales to screen width;
     * if that leaves the height short, it scales to screen height instead, so one side overflows.
     * Example on a 1080x1920 screen: a 720x1080 image gives factor 1.5 and height 1620, which is
     * short, so it scales by 1920/1080 to 1280x1920. A 720x1440 image gives height 2160 and ends
     * as 1080x2160.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData bitmapData) {
        if (bitmapData != null && bitmapData.bitmap != null && !bitmapData.bitmap.isRecycled()) {
            Bitmap bitmap = bitmapData.bitmap;
            iv_launcher.setImageBitmap(bitmap);
            if (bitmap != null) {
                float screen_W = DisplayUtil.getDisplayMetrics(this).widthPixels;
                float screen_H = DisplayUtil.getDisplayMetrics(this).heightPixels;
                float img_w = bitmap.getWidth();
                float img_h = bitmap.getHeight();
                float div_w = screen_W / img_w;
                float tmp_h = img_h * div_w;
                if (tmp_h < screen_H) {
                    float div_h = screen_H / img_h;
                    float tmp_w = img_w * div_h;
                    iv_launcher.getLayoutParams().width = (int) tmp_w;
                    iv_launcher.getLayoutParams().height = (int) screen_H;
                } else {
                    iv_launcher.getLayoutParams().width = (int) screen_W;
                    iv_launcher.getLayoutParams().height = (int) tmp_h;
                }
            }
        }
    }

    /**
     * Receives the update-check result on the main thread. An empty apkUrl means there is nothing
     * to install, so startup continues with the config request. Otherwise the update tip is shown
     * and startup waits for the user's choice there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChanged(VersionData tempVersionData) {
        if (tempVersionData == null) {
            return;
        }
        if (TextUtils.isEmpty(tempVersionData.apkUrl)) {
            afterCheckVersion();
            return;
        }
        showUpDateTip();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate puts the subscriber in place before any later setup
        // can post BitmapData or VersionData.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        getAppMETADATA();
        loadBitmap();
        LauncherActivityPermissionsDispatcher.onPermissionOKWithPermissionCheck(this);
    }

    /**
     * Decodes the splash drawable on the cached thread pool and posts the result to onLoadBitmap.
     * The executor and BitmapData are created once and reused, so a bitmap that is already decoded
     * and not recycled is posted again without a new decode.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        if (bitmapData == null) {
            bitmapData = new BitmapData();
        }
        final BitmapData data = bitmapData;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int resid = R.drawable.launcher;
                Bitmap bitmap = data.bitmap;
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.resToBitmapHD(getResources(), resid);
                    // Checks identity, not null, under the same lock onDestroy takes. The bitmap
                    // is therefore either stored before onDestroy recycles it, or recycled here
                    // after onDestroy has cleared the field.
                    synchronized (LauncherActivity.this) {
                        if (bitmapData != data) {
                            // The page was destroyed during the decode, so the bitmap is not kept.
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        data.bitmap = bitmap;
                    }
                }

                // Posting from the worker thread works because onLoadBitmap is subscribed with the
                // MAIN thread mode.
                EventBus.getDefault().post(data);
            }
        });
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_launcher = (ImageView) findViewById(R.id.iv_launcher);
    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            // shutdown stops new tasks; shutdownNow then also interrupts a decode still in
            // progress.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Taken under the lock loadBitmap uses, so a decode finishing now sees bitmapData cleared
        // and recycles its own bitmap.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmapData = null;
            }
        }
        if (mRequestPermissionTip != null) {
            mRequestPermissionTip.clearAllField();
        }
        if (mUpDateTip != null) {
            mUpDateTip.clearAllField();
        }
        // Unregistering here stops later EventBus posts from reaching this destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Falls back to an empty AppConfig when none is stored. When its U value is empty, U is filled
     * from the manifest meta-data entry APP_U with every "U_" removed (for example "U_12" becomes
     * "12") and saved at once. If the lookup throws NameNotFoundException, U is left as it was.
     */
    private void getAppMETADATA() {
        mAppConfig = App.getApp().getAppConfig();
        if (mAppConfig == null) {
            mAppConfig = new AppConfig();
        }
        if (TextUtils.isEmpty(mAppConfig.U)) {
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),
                        PackageManager.GET_META_DATA);
                String msg = appInfo.metaData.getString("APP_U");
                mAppConfig.U = msg.replace("U_", "");
                App.getApp().saveAppConfig(mAppConfig);
            } catch (PackageManager.NameNotFoundException e) {

            }
        }

    }

    /**
     * Runs once all three permissions are held, either straight from afterOnCreate or after the
     * grant. Only then is the crash handler pointed at the crash log directory and the update
     * check started.
     */
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE})
    public void onPermissionOK() {
        CrashHandler handler = CrashHandler.getInstance();
        handler.init(getApplicationContext(), DIR.LOG_CRASH);
        checkVersonUpdate();
    }

    /**
     * Called when the system says an explanation should be shown first. The tip and its listener
     * are built on the first call only: confirming asks the system again, and cancelling leads to
     * onPermissionRefuse.
     */
    @OnShowRationale({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE})
    public void showPermissionTip(final PermissionRequest request) {
        if (mRequestPermissionTip == null) {
            mRequestPermissionTip = new RequestPermissionTip(this);
            mRequestPermissionTip.setListener(new PermissionListener() {
                @Override
                public void onConfirm() {
                    request.proceed();
                }

                @Override
                public void onCancel() {
                    request.cancel();
                }
            });
        }
        mRequestPermissionTip.show();
    }

    @OnPermissionDenied({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE})
    public void onPermissionRefuse() {
        Toast.makeText(this, getResources().getString(R.string.Launcher_tip_1), Toast.LENGTH_SHORT).show();
        // The exit waits 1000 ms so the short toast can still be seen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                App.getApp().exitApplication(false);
            }
        }, 1000);

    }

    @OnNeverAskAgain({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE})
    public void onPermissionNeverAsk() {
        Toast.makeText(this, getResources().getString(R.string.Launcher_tip_1), Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                App.getApp().exitApplication(false);
            }
        }, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result is what lets the dispatcher call onPermissionOK,
        // onPermissionRefuse or onPermissionNeverAsk.
        LauncherActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }


    /**
     * Compares the version code stored in the "version" preferences with the running one. A stored
     * 0 returns true, and a higher current code returns isNeedGuide; both cases save the current
     * code. An equal or lower current code returns false and writes nothing. Example: stored 5 and
     * current 6 returns true and stores 6, so the next launch returns false.
     */
    private boolean checkFirstUse() {
        boolean isfirstUse = false;
        String VERSION = "version";
        String KEY_VERSION = "version";
        SharedPreferences sharedPreferences = getSharedPreferences(VERSION, Context.MODE_PRIVATE);
        int versioncode = sharedPreferences.getInt(KEY_VERSION, 0);
        int currentcode = PackageUtil.getVersionCode(this);
        if (versioncode == 0) {
            isfirstUse = true;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(KEY_VERSION, currentcode);
            editor.commit();
        } else if (currentcode > versioncode) {
            isfirstUse = isNeedGuide;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(KEY_VERSION, currentcode);
            editor.commit();
        }
        return isfirstUse;
    }

    /**
     * Fetches the server config into mAppConfig and saves it, then moves on to the launcher image.
     */
    private void queryConfigs() {
        if (queryConfigCount >= maxCount) {
            showToastShort(getResources().getString(R.string.Launcher_tip_2));
            finish();
            return;
        }
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        String s2 = "w1/config?";
        // A failed request calls queryConfigs again, relying on the maxCount check at the top to
        // stop.
        HttpUtils.getInstance().get(NetConfig.HOST + s2, params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                queryConfigs();
            }

            @Override
            public void onHttpSuccess(String string) {
                // Any parse or field error is swallowed, so control still reaches the null check
                // below.
                try {
                    Gson gson = new Gson();
                    ConfigResponse responseResult = gson.fromJson(string, ConfigResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        Config config = responseResult.config;
                        mAppConfig.chongzhi_bili = config.RMB_XNB;
                        mAppConfig.balance_name = config.money_name;
                        mAppConfig.point_name = config.money_name2;
                        mAppConfig.need_person_verify = "1".equals(config.person_verify);
                        mAppConfig.quanfu_hongbao_price = config.quanfu_hongbao_price;
                        mAppConfig.flymsg_price = config.flymsg_price;
                        mAppConfig.announce_price = config.announce_price;
                        mAppConfig.kefu_phone_number = config.phone_number;
                        mAppConfig.upload_file_type = config.upload_file_type;
                        mAppConfig.upload_file_api_address = config.upload_file_api_address;
                        mAppConfig.upload_file_aliyun_access_id = config.upload_file_aliyun_access_id;
                        mAppConfig.upload_file_aliyun_access_key = config.upload_file_aliyun_access_key;
                        mAppConfig.upload_file_aliyun_oss_domain = config.upload_file_aliyun_oss_domain;
                        mAppConfig.upload_file_aliyun_oss_name = config.upload_file_aliyun_oss_name;
                        mAppConfig.default_kaibo_title = config.kaibo_title;
                        mAppConfig.room_share_address = config.room_share_address;
                        mAppConfig.zww_express_explain = config.zww_express_explain;
                        mAppConfig.zww_express_contact = config.zww_express_contact;
                        mAppConfig.zww_express_money = config.zww_express_money;
                        mAppConfig.new_user_reward = config.new_user_reward;
                        mAppConfig.pay_month = config.pay_month;
                        mAppConfig.pay_week = config.pay_week;
                        mAppConfig.music_url = config.music_url;
                        try {
                            // A missing or non-numeric count, such as "abc" or null, becomes 0
                            // instead of failing the whole update.
                            mAppConfig.zww_express_wwcount = Integer.valueOf(config.zww_express_wwcount);
                        } catch (Exception e) {
                            mAppConfig.zww_express_wwcount = 0;
                        }
                        // An empty company name from the server is replaced by the About_txt_6
                        // string before it is stored.
                        if (TextUtils.isEmpty(config.company_name)) {
                            config.company_name = getResources().getString(R.string.About_txt_6);
                        }
                        mAppConfig.company_name = config.company_name;
                        App.getApp().saveAppConfig(mAppConfig);
                    }
                } catch (Exception e) {

                }
                // Proceeds only when App now holds a config; otherwise it asks again, which counts
                // against maxCount.
                if (App.getApp().getAppConfig() == null) {
                    queryConfigs();
                } else {
                    afterQueryConfig();
                }
            }

        });
        // Counted after the request is issued. With maxCount 2, counts 0 and 1 send requests, and
        // the call at 2 gives up.
        queryConfigCount++;

    }

    private void afterQueryConfig() {
        queryLauncherImg();
    }

    /**
     * Sends the screen width and height and keeps the first returned image URL. A failed request
     * and an unusable response both still go on to nextActivity, leaving mLauncherImg null when
     * nothing was set.
     */
    private void queryLauncherImg() {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("width", String.valueOf(DisplayUtil.getDisplayMetrics(this).widthPixels));
        params.add("height", String.valueOf(DisplayUtil.getScreenHeight(this)));

        String s2 = "w1/ios_welcome?";
        HttpUtils.getInstance().get(NetConfig.HOST + s2, params, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                nextActivity();
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    LauncerImgResponse responseResult = gson.fromJson(string, LauncerImgResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<String> imgs = responseResult.data;
                        if (imgs != null && imgs.size() != 0) {
                            mLauncherImg = imgs.get(0);
                        }
                    }
                } catch (Exception e) {

                }
                nextActivity();
            }

        });
    }


    private void nextActivity() {
        // Whatever checkFirstUse returns, control goes to the welcome screen; the call still
        // stores the current version code.
        if (checkFirstUse()) {
            //首次
        }

        toWelcom();
    }


    /**
     * Starts the startup server chain. Every path that does not show the update tip calls
     * afterCheckVersion, so startup continues to queryConfigs even when the check fails.
     */
    private void checkVersonUpdate() {
        if (checkVersionCount >= maxCount) {
            showToastShort(getResources().getString(R.string.Launcher_tip_2));
            finish();
            return;
        }
        try {
            // Keeps only the part before the first underscore, so "2.3.1_beta" becomes "2.3.1".
            // This value is both sent to the server and compared with cached APK names.
            mCurrentVersion = PackageUtil.getVersionName(this).split("_")[0];
            // On a separate thread, removes each cached .apk in TEMP_APK whose name without ".apk"
            // compares to the current version with a result of 1 or 0. The request below does not
            // wait on this disk work.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File dir = new File(DIR.TEMP_APK);
                    if (dir.exists()) {
                        File[] files = dir.listFiles();
                        for (File file : files) {
                            if (file.getName().contains(".apk")) {
                                String ver = file.getName().replace(".apk", "");
                                int hh = PackageUtil.compareVersionName(mCurrentVersion, ver);
                                if (hh == 1 || hh == 0) {
                                    FileUtil.deleteFile(file);
                                }
                            }
                        }
                    }
                }
            }).start();

            HttpUtils.RequestParam params = new HttpUtils.RequestParam();
            params.action("app_update");
            params.add("platform", "android");
            params.add("version", mCurrentVersion);
            String api = "zww/action.php?";
            HttpUtils.getInstance().get(NetConfig.HOST + api, params, new HttpListener() {
                @Override
                public void onException(Throwable e) {
                    // Retries through the same method; checkVersionCount and maxCount stop the
                    // retries.
                    checkVersonUpdate();
                }

                @Override
                public void onHttpSuccess(String string) {
                    try {
                        Gson gson = new Gson();
                        AppUpdate responseResult = gson.fromJson(string, AppUpdate.class);
                        // A 200 code posts VersionData for onChanged to handle on the main thread.
                        // Any other code or a parse error skips the update and goes on to the
                        // config request.
                        if (responseResult.getCode().equals("200")) {
                            mApkUrl = responseResult.url;
                            mUpdateVersion = responseResult.version;
                            if ("1".equals(responseResult.version_must)) {
                                isForceUpDate = true;
                            }

                            if (versionData == null) {
                                versionData = new VersionData();
                            }

                            versionData.force = isForceUpDate;
                            versionData.apkUrl = mApkUrl;
                            versionData.upversion = mUpdateVersion;

                            EventBus.getDefault().post(versionData);

                        } else {
                            afterCheckVersion();
                        }
                    } catch (Exception e) {
                        afterCheckVersion();
                    }
                }
            });

        } catch (Exception e) {
            // Any exception while building the request also skips the update step.
            afterCheckVersion();
        }
        // Counted even when the request setup failed.
        checkVersionCount++;
    }

    private void afterCheckVersion() {
        queryConfigs();
    }

    /**
     * The tip is built once, and the force flag is copied in at that time. Opening the URL leaves
     * the tip up; download and cancel both dismiss it, and only cancel continues startup.
     */
    private void showUpDateTip() {
        if (mUpDateTip == null) {
            mUpDateTip = new UpDateTip(this);
            mUpDateTip.setForce(isForceUpDate);
            mUpDateTip.setListener(new UpDateListener() {
                @Override
                public void onGO() {
                    openURL();
                }

                @Override
                public void onDownLoad() {
                    mUpDateTip.dismiss();
                    downLoadApk();
                }

                @Override
                public void onCancel() {
                    mUpDateTip.dismiss();
                    afterCheckVersion();
                }
            });
        }
        mUpDateTip.show();
    }

    private void openURL() {
        startActivity(IntentUtil.getExplorerIntent(mApkUrl));
    }

    /**
     * Downloads the APK into TEMP_APK, named after the update version, then installs it. For
     * example, version "2.4.0" saves as TEMP_APK + "2.4.0.apk".
     */
    private void downLoadApk() {
        lodingtxt = getResources().getString(R.string.Launcher_tip_3);
        String savepath = DIR.TEMP_APK + mUpdateVersion + ".apk";
        File file = new File(savepath);
        // The canonical-path check refuses a version string that would place the file outside
        // TEMP_APK, such as one containing "../". In that case the user sees the network-error
        // toast.
        if (!isInTempApkDir(file)) {
            showToastShort(getResources().getString(R.string.Tip_Net_E));
            return;
        }
        // An existing file is installed directly only if setVersionLoaded recorded this version as
        // finished. Otherwise it is treated as a partial download and removed before downloading
        // again.
        if (file.exists()) {
            if (isVersionLoaded(mUpdateVersion)) {
                SysUtil.installApk(this, file.getPath());
                return;
            } else {
                file.delete();
            }
        }

        HttpUtils.getInstance().load(mApkUrl, savepath, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                dismissProgressAll();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onResponseProgress(long bytesLoaded, long total, boolean done) {
                // total is unknown (0 or less) when the server sends no length, so show 0.
                float per = total > 0 ? (float) bytesLoaded / total * 100 : 0;
                // Truncated to five characters, so 45.678901 shows as "45.67".
                String pers = String.valueOf(per);
                if (pers.length() > 5) {
                    pers = pers.substring(0, 5);
                }
                showProgress(lodingtxt + " " + pers + "%");
            }

            @Override
            public void onLoadFileDone(String path) {
                super.onLoadFileDone(path);
                showProgress(getResources().getString(R.string.Launcher_tip_4));
                // Recorded before installing so a later launch can reuse the finished file instead
                // of downloading it again.
                setVersionLoaded(mUpdateVersion);
                dismissProgressAll();
                SysUtil.installApk(LauncherActivity.this, path);
            }
        });


    }

    /**
     * Resolves both paths canonically and requires the file to sit under TEMP_APK. The trailing
     * separator stops a sibling directory whose name merely starts with the same text from
     * matching. An IOException counts as outside.
     */
    private boolean isInTempApkDir(File file) {
        try {
            String base = new File(DIR.TEMP_APK).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shares the "version" preferences file with checkFirstUse but under its own key, so the two
     * values do not clash.
     */
    private void setVersionLoaded(String version) {
        String VERSION = "version";
        String KEY_VERSION = "loadversion";
        SharedPreferences sharedPreferences = getSharedPreferences(VERSION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_VERSION, version);
        editor.commit();
    }

    /**
     * True only when the stored download version equals the given one.
     */
    private boolean isVersionLoaded(String version) {
        String VERSION = "version";
        String KEY_VERSION = "loadversion";
        SharedPreferences sharedPreferences = getSharedPreferences(VERSION, Context.MODE_PRIVATE);
        String type = sharedPreferences.getString(KEY_VERSION, "");
        return type.equals(version);
    }


    @Override
    public void onBackPressed() {
        App.getApp().exitApplication(false);
    }


    /**
     * Passes the launcher image URL as "picpath", which is null when queryLauncherImg got none,
     * then finishes so back does not return here.
     */
    private void toWelcom() {
        Intent i = new Intent();
        i.putExtra("picpath", mLauncherImg);
        WelcomImgActivity.startFrom(this, i);
        finish();
    }

    /**
     * Same hand-off as toWelcom, but to the guide screen.
     */
    private void toGuide() {
        Intent i = new Intent();
        i.putExtra("picpath", mLauncherImg);
        AppGuideActivity.startFrom(this, i);
        finish();
    }


}
