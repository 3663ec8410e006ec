/*
 * Shows a game-selection web page in a WebView and turns the page's navigations into native
 * actions, mainly launching PlayLiveActivity with a game id, room password, city and location
 * flag. The page URL carries the current city; a location result delivered through EventBus
 * reloads the page when the city text changes. Every resource except the start page is read from a
 * local disk cache, or downloaded to a temp file and copied into the cache on a miss. Each resume
 * either runs the verification check and then asks for location permission, or opens Home1Activity
 * and decodes the background image on a worker thread, handing it back through EventBus. Location
 * and camera/audio permission checks go through WebStartShowActivityPermissionsDispatcher, which
 * calls back into the annotated methods here.
 */
package com.bratetix.taobaobei.module.room;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.home.Home1Activity;
import com.bratetix.taobaobei.module.identity.IdentingActivity;
import com.bratetix.taobaobei.module.identity.IdentityActivity;
import com.bratetix.taobaobei.module.main.LocationManager;
import com.bratetix.taobaobei.module.room.extra.VerifyStartShowTip;
import com.bratetix.taobaobei.util.HttpUtils;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.util.BitmapUtil;
import lib.util.DataTransUtil;
import lib.util.FileUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * 选择游戏界面
 */
@RuntimePermissions
public class WebStartShowActivity extends BaseActivity {
    private String mGameId;
    /**
     * Room password passed as "roompwd"; stays "0" until a page call overwrites it.
     */
    private String mPwd = "0";
    private ImageView iv_bg;
    private BitmapData bitmapData;
    private ExecutorService mExecutorService;
    private VerifyStartShowTip mVerifyStartShowTip;
    /**
     * Read on every onResume to choose between the verification path and the Home1Activity path.
     */
    private boolean isRealStart = false;
    private WebView webView;
    /**
     * Reused for every manual navigation; only the Referer entry is overwritten each time.
     */
    private Map<String, String> extraHeaders = new HashMap<>();
    /**
     * Prefix stripped from request URLs to build the relative path used for the cache and temp
     * files.
     */
    private String gamePath = NetConfig.HOST + "game/";//游戏地址的主请求地址

    //配置游戏文件的路径
    private String gameVersion = "select_game0915/";
    private String addLocation = "?locationName=";

    /**
     * The one URL that bypasses the cache in shouldInterceptRequest.
     */
    private String startUrl;
    /**
     * Last URL loaded, sent as the Referer of the next navigation.
     */
    private String url;
    /**
     * City text appended to the start URL; it holds the locating placeholder until a location
     * result arrives.
     */
    private String mCity;
    private String defaultCity;
    /**
     * Only a jscall_createRoom_ call changes this; every other route leaves the previous value.
     */
    private boolean mEnableLocation = true;

    /**
     * Passing false makes onResume open Home1Activity and load the background instead of running
     * verification.
     */
    public static void startFrom(Context context, boolean realStart) {
        Intent intent = new Intent(context, WebStartShowActivity.class);
        intent.putExtra("isrealstart", realStart);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_webstartshow);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // A missing extra counts as true, so a plain launch without startFrom takes the
        // verification path.
        this.isRealStart = intent.getBooleanExtra("isrealstart", true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates the flag before the onResume that follows, so a reused instance acts on the new
        // intent.
        this.isRealStart = intent.getBooleanExtra("isrealstart", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, so the subscriber already exists while the
        // base class runs its create steps.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        initWebView();
        mCity = App.getApp().getLocation();
        // An empty stored location is replaced by the locating text, which then goes into the
        // start URL.
        if (mCity.isEmpty()) {
            mCity = getResources().getString(R.string.Location_ing);
        }
        loadWebUrl();

    }

    /**
     * Location permission is requested only if checkVerify passes; otherwise the activity either
     * closes or shows the verification dialog.
     */
    private void realStart() {
        if (checkVerify()) {
            WebStartShowActivityPermissionsDispatcher.onLocationPermissionWithPermissionCheck(WebStartShowActivity.this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from an identity screen runs the check again.
        if (isRealStart) {
            realStart();
        } else {
            Home1Activity.startFrom(this);
            loadBitmap();
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {

        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        webView = (WebView) findViewById(R.id.webView);
    }


    /**
     * Creates the pool and the holder lazily, reuses a bitmap that is still live, and otherwise
     * decodes the resource; the holder is always posted, reaching onLoadBitmap on the main thread.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        if (bitmapData == null) {
            bitmapData = new BitmapData();
        }
        // Captured so the task can tell whether onDestroy has since set bitmapData to null.
        final BitmapData data = bitmapData;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int res = R.drawable.startshow_bg;
                Bitmap bitmap = data.bitmap;
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.resToBitmap(getResources(), res);
                    // Holds the same lock as onDestroy, so either the new bitmap is stored before
                    // onDestroy recycles it, or the task sees the cleared holder and recycles it
                    // itself.
                    synchronized (WebStartShowActivity.this) {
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
                // Also posted when an existing bitmap is reused; the receiver checks that it is
                // not recycled.
                EventBus.getDefault().post(data);

            }
        });
    }

    //处理网页发起的客户端调用，返回是否已处理
    private boolean checkUrlNative(String url) {
        // Marker checks run in order and the first match wins; true tells shouldOverrideUrlLoading
        // not to load the URL.
        boolean handle = false;
        if (!TextUtils.isEmpty(url)) {
            if (url.contains("jscall_createGameRoom_")) {
                // Example: "...jscall_createGameRoom_7_123" gives "7_123", so gameId "7" and pwd
                // "123"; with no second segment the index error is swallowed and pwd stays "".
                String[] split = url.split("jscall_createGameRoom_")[1].split("_");
                String gameId = split[0];
                String pwd = "";
                try {
                    pwd = split[1];
                } catch (Exception e) {

                }
                mGameId = gameId;
                mPwd = pwd;
                nextActivity();
                handle = true;
            } else if (url.contains("jscall_createLiveRoom_")) {
                // All text after the marker becomes the password, underscores included.
                String[] split = url.split("jscall_createLiveRoom_");
                String pwd = "";
                try {
                    pwd = split[1];
                } catch (Exception e) {

                }
                mGameId = "";
                mPwd = pwd;
                nextActivity();
                handle = true;
            } else if (url.contains("jscall_createLiveRoom")) {
                mGameId = "";
                mPwd = "";
                nextActivity();
                handle = true;
            } else if (url.contains("jscall_createRoom_")) {
                // Example: "...jscall_createRoom_7_99_1" gives gameId "7", pwd "99" and location
                // "1", which enables location; a missing or different third segment disables it.
                String[] split = url.split("jscall_createRoom_")[1].split("_");
                String gameId = split[0];
                String pwd = split.length > 1 ? split[1] : "";
                String location = split.length > 2 ? split[2] : "";
                mGameId = gameId;
                mPwd = pwd;
                mEnableLocation = "1".equals(location);
                nextActivity();
                handle = true;
            } else if (url.contains("jscall_close")) {
                finish();
                handle = true;
            }
        }
        return handle;
    }


    /**
     * Called from afterOnCreate before loadWebUrl, so the clients are set before the first page
     * load.
     */
    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);//将图片调整到适合webview的大小
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 允许JS弹窗
        webSettings.setUserAgentString("User-Agent:Android");
        webSettings.setAllowFileAccess(true);

        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);//缩放至屏幕的大小

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//缓存模式
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setTextZoom(100);//使用webview 的文字不受到系统设置的影响

        webView.setBackgroundColor(0x00000000);
        webSettings.setJavaScriptEnabled(true);//android webView默认不支持js.这里设置为true即可启用
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Always returns true, so the WebView never navigates by itself; other URLs are
                // loaded here with the previous URL as Referer, and only then does url advance.
                boolean isNative = checkUrlNative(url);//检查客户端业务
                if (!isNative) {
                    extraHeaders.put("Referer", WebStartShowActivity.this.url);
                    view.loadUrl(url, extraHeaders);
                    WebStartShowActivity.this.url = url;
                }

                return true;

            }

            /**
             * 具体拦截代码
             * 1.对所有的请求地址进行判断
             * 2.是起始页地址，直接返回默认处理
             * 3.判断本地缓存文件中是否存在该文件，如果存在，直接返回
             * 4.不存在，下载缓存到本地后返回
             *
             */
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url.equals(startUrl)) {
                    return super.shouldInterceptRequest(view, url);
                } else {
                    // Example: gamePath + "select_game0915/a.js" gives p "select_game0915/a.js"; a
                    // URL that does not contain gamePath keeps its full text as p.
                    String p = url.replace(gamePath, "");
                    File cacheFile = new File(DIR.CACHE_WEB + p);
                    File tempFile = new File(DIR.TEMP + p);
                    // Paths that resolve outside either folder, for example through ".." segments,
                    // touch no file and go to default loading.
                    if (!isInsideDir(cacheFile, DIR.CACHE_WEB) || !isInsideDir(tempFile, DIR.TEMP)) {
                        return super.shouldInterceptRequest(view, url);
                    }
                    // A cache hit is served with empty MIME type and encoding strings.
                    if (cacheFile.exists()) {
                        try {
                            return new WebResourceResponse("", "", DataTransUtil.File2Input(cacheFile));
                        } catch (FileNotFoundException e) {
                        }
                    }
                    // The download goes to the temp path first and is copied into the cache only
                    // after it reports success.
                    boolean downloadResult = HttpUtils.getInstance().executeLoad(url, tempFile.getAbsolutePath(), null);
                    if (downloadResult) {
                        boolean copyRtn = FileUtil.copyFileResult(tempFile.getAbsolutePath(), cacheFile.getAbsolutePath());
                        if (copyRtn) {
                            try {
                                return new WebResourceResponse("", "", DataTransUtil.File2Input(cacheFile));
                            } catch (FileNotFoundException e) {
                            }

                        }
                    }
                    // Any miss, failed download, failed copy or unopenable file falls back to
                    // normal network loading.
                    return super.shouldInterceptRequest(view, url);
                }
            }


        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String s) {
                super.onReceivedTitle(webView, s);
            }

            @Override
            public void onProgressChanged(WebView webView, int i) {
                super.onProgressChanged(webView, i);
            }

        });
    }

    /**
     * Compares canonical paths with a trailing separator, so base "/a/cache" accepts "/a/cache/x"
     * but not "/a/cache2/x"; an IOException counts as outside.
     */
    private static boolean isInsideDir(File file, String dir) {
        try {
            String base = new File(dir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void loadWebUrl() {
        // The city is appended after "?locationName=", and url is reset so the Referer chain
        // starts from the start page.
        startUrl = gamePath + gameVersion + addLocation + mCity;
        url = startUrl;
        webView.loadUrl(startUrl);
    }

    private void nextActivity() {
        WebStartShowActivityPermissionsDispatcher.skipToPlayWithPermissionCheck(this);
    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            // shutdown stops new tasks; shutdownNow then tries to interrupt a decode that is still
            // running.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Nulling bitmapData under the lock is what in-flight loadBitmap tasks check before
        // storing their bitmap.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmapData = null;
            }
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();

    }


    /**
     * Returns true for verified users, or for unverified ones when the config does not require
     * person verification; a no-play user gets a toast and the activity finishes, and a required
     * verification shows the dialog, both returning false.
     */
    private boolean checkVerify() {
        boolean pass = false;
        if (App.getApp().getUserInfo().isNoPlay()) {
            showToastLong(getResources().getString(R.string.StartShow_tip_3));
            finish();
        } else if (App.getApp().getUserInfo().isVerified()) {
            pass = true;
        } else {
            if (App.getApp().getAppConfig().need_person_verify) {
                showVerifyTip();
            } else {
                pass = true;
            }
        }
        return pass;
    }

    /**
     * The dialog is built once and reused; confirm opens IdentingActivity for verified or
     * in-progress users and IdentityActivity otherwise, and dismiss closes this activity.
     */
    private void showVerifyTip() {
        if (mVerifyStartShowTip == null) {
            mVerifyStartShowTip = new VerifyStartShowTip(this);
            mVerifyStartShowTip.setListener(new VerifyStartShowTip.Listener() {
                @Override
                public void onConfirm() {
                    if (App.getApp().getUserInfo().isVerified() || App.getApp().getUserInfo().isVerifing()) {
                        IdentingActivity.startFrom(WebStartShowActivity.this, null);
                    } else {
                        IdentityActivity.startFrom(WebStartShowActivity.this, null);
                    }
                }

                @Override
                public void onDismiss() {
                    WebStartShowActivity.this.finish();
                }
            });
        }
        mVerifyStartShowTip.show();
    }

    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermission() {
        // The result arrives later through onLocationChanged.
        LocationManager.get().startLocation();

    }

    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void showLocationPermissionTip(final PermissionRequest request) {
        // Goes straight to the system request without showing an explanation first.
        request.proceed();
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionRefuse() {
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionNeverAsk() {
        //show tip
        showToastShort(getResources().getString(R.string.Location_failure));
    }

    /**
     * Reused across calls; each call overwrites all four extras.
     */
    private Intent nextIntent;

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void skipToPlay() {
        if (nextIntent == null) {
            nextIntent = new Intent();
        }
        nextIntent.putExtra("gameid", mGameId);
        nextIntent.putExtra("roompwd", mPwd);
        // An empty city becomes the failure-default text before it is sent.
        if (TextUtils.isEmpty(mCity)) {
            mCity = getResources().getString(R.string.Location_failure_default);
        }
        nextIntent.putExtra("cityname", mCity);
        nextIntent.putExtra("enablelocation", mEnableLocation);
        // Finishing after the launch keeps this page out of the back stack.
        PlayLiveActivity.startFrom(this, nextIntent);
        finish();
    }

    @OnShowRationale({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void showMediaPermissionTip(final PermissionRequest request) {
        request.proceed();
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void onMediaPermissionRefuse() {
        //show tip
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void onMediaPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher maps the request code back to the matching action or denial handler.
        WebStartShowActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationChanged(@Nullable AMapLocation aMapLocation) {
        // The previous text is kept to compare; for example, going from the placeholder to a
        // located city reloads the page, while the same city again does not.
        defaultCity = mCity;
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
            mCity = aMapLocation.getCity();
        } else {
            mCity = getResources().getString(R.string.Location_failure_default);
        }
        // Stopped after the first result, so each location start produces at most one reload.
        LocationManager.get().stopLocation();
        if (!defaultCity.equals(mCity)) {
            //城市发生变化
            loadWebUrl();

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap b = data.bitmap;
            // onDestroy may already have recycled the bitmap, so it is shown only while it is
            // still live.
            if (b != null && !b.isRecycled()) {
                iv_bg.setImageBitmap(b);
            }
        }
    }
}
