/*
 * Hosts a web page in an X5 WebView as a full-screen activity and turns some page navigations into
 * native actions. onGetIntent works out the title, the start URL and the share data from the
 * launching Intent, and afterOnCreate loads that URL into the WebView set up by initWebview. Each
 * navigation goes through checkUrlNative first; unmatched URLs either go to a payment app or load
 * in place with a Referer header. File-chooser requests from the page open a camera or gallery
 * chooser, whose result comes back through onActivityResult. Background music and a button sound
 * run on two separate MediaPlayers, which are released in onDestroy.
 */
package com.bratetix.taobaobei.module.room.viewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.AppConfig;
import com.bratetix.taobaobei.module.dynamic.detail.DynamicDetailActivity;
import com.bratetix.taobaobei.module.dynamic.publish.PublishPicActivity;
import com.bratetix.taobaobei.module.dynamic.publish.RecordVideoPreActivity;
import com.bratetix.taobaobei.module.personal.balance.MyBalance2Activity;
import com.bratetix.taobaobei.module.personal.balance.PayData;
import com.bratetix.taobaobei.module.personal.wawa.MyWaWaActivity;
import com.bratetix.taobaobei.module.room.StartShowActivity;
import com.bratetix.taobaobei.module.room.viewer.js.JSNative;
import com.bratetix.taobaobei.widget.activity.ShareActivity;
import com.bratetix.taobaobei.widget.activity.WebActivity;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.util.IntentUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ZhuaWaWaWebActivity extends BaseActivity {

    private ImageView iv_back;
    private ImageView iv_share;
    private WebView webView;
    private String title;
    private String url;
    private TextView tv_title;
    /**
     * Set once a payment app has been launched from the page, so that onResume closes this screen
     * when the user comes back from that app.
     */
    private boolean isH5Pay = false;
    /**
     * Pending file-chooser callback in the single-Uri form; it is cleared after it gets one value.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending file-chooser callback in the Uri-array form; onActivityResult gives it priority over
     * mUploadMessage when both are set.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Path the camera apps are told to write to; it is used as the chosen file when a result
     * arrives without data.
     */
    private Uri imageUri;

    /**
     * Passing a non-null Intent keeps its extras and only points it at this class, so callers can
     * preset "url", "title" or "extraMap"; a null Intent starts the screen with no extras.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, ZhuaWaWaWebActivity.class);
        } else {
            intent.setClass(context, ZhuaWaWaWebActivity.class);
        }
        context.startActivity(intent);
    }


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_commonweb);
    }

    private String sharepic;
    private String shareurl;

    @Override
    protected void onGetIntent(Intent intent) {
        // "extraMap" is a JSON string; when it is present, it takes precedence over the plain
        // "title" and "url" extras.
        String extra = intent.getStringExtra("extraMap");
        if (TextUtils.isEmpty(extra)) {
            title = intent.getStringExtra("title");
            url = intent.getStringExtra("url");
        } else {
            try {
                JSONObject object = new JSONObject(extra);
                title = object.optString("webtitle");
                String weburl = object.optString("weburl");
                // The user token is appended as a query parameter. The separator depends on
                // whether a query already exists: "page?a=1" becomes "page?a=1&token=T" and "page"
                // becomes "page?token=T". An empty weburl leaves url empty, and the next check
                // then handles it.
                url = TextUtils.isEmpty(weburl) ? "" : weburl + (weburl.contains("?") ? "&" : "?") + "token=" + App.getApp().getUserInfo().token;
            } catch (JSONException e) {
                // Malformed JSON empties both values, so the page falls back to the default host
                // and takes its title from the loaded document.
                title = "";
                url = "";
            }
        }
        if (TextUtils.isEmpty(url)) {
            // Falls back to the configured host whenever no usable URL was supplied.
            url = NetConfig.HOST;
        }
        sharepic = intent.getStringExtra("sharepic");
        shareurl = intent.getStringExtra("shareurl");
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The share button appears only when both the picture and the link are present; INVISIBLE
        // keeps its space in the layout.
        if (TextUtils.isEmpty(sharepic) || TextUtils.isEmpty(shareurl)) {
            iv_share.setVisibility(View.INVISIBLE);
        } else {
            iv_share.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the display awake for as long as this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Registers for onPayBack; this registration is paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // A title from the Intent wins; otherwise onReceivedTitle fills it in from the page.
        if (!TextUtils.isEmpty(title)) {
            tv_title.setText(title);
        }
        initWebview();
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // Both players are released before the WebView goes away, so sound does not keep playing
        // after the screen closes.
        stopBGM();
        stopBtn();
        EventBus.getDefault().unregister(this);
        // Loads a blank document before destroy.
        webView.loadData("", "text/html", "UTF-8");
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_share = findViewById(R.id.iv_share);
        tv_title = findViewById(R.id.tv_title);
        iv_back = findViewById(R.id.iv_back);
        webView = findViewById(R.id.webview);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_share.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_share:
                share();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from an external payment app ends this screen rather than showing the page
        // again.
        if (isH5Pay) {
            finish();
        }
    }

    private void share() {
        Intent intent = new Intent();
        intent.putExtra("mode", ShareActivity.MODE_WEB_SHARE);
        intent.putExtra("sharetitle", title);
        // The title doubles as the share description because the Intent carries no separate text
        // for it.
        intent.putExtra("sharedes", title);
        intent.putExtra("sharepic", sharepic);
        intent.putExtra("shareurl", shareurl);
        ShareActivity.startFrom(this, intent);
    }

    /**
     * Returns true when the URL was consumed by a native action and must not be loaded. The checks
     * are tried in order and only the first match runs, so the more specific markers must stay
     * ahead of any broader one that would also match. Some branches also finish this screen.
     */
    private boolean checkUrlNative(String url) {
        boolean handled = false;
        Log.d("checkUrlNative", "checkUrlNative: " + url);
        if (TextUtils.isEmpty(url)) {
            return handled;
        }
        // A URL ending in "zww/" acts as a close signal for this screen.
        if (url.endsWith("zww/")) {
            handled = true;
            finish();
        } else if (url.contains("feedback.php")) {
            handled = true;
            Intent intent = new Intent();
            // The suffix is appended with "?" whatever the URL already holds.
            intent.putExtra("url", url + "?testwx=1&from=android");
            WebActivity.startFrom(this, intent);
        } else if (url.contains("mydolls.php")) {
            handled = true;
            MyWaWaActivity.startFrom(this, null);
            finish();
        } else if (url.contains("help.php")) {
            handled = true;
            Intent intent = new Intent();
            intent.putExtra("url", url + "?testwx=1&from=android");
            WebActivity.startFrom(this, intent);
        } else if (url.contains("jscallnative_type_0")) {
            handled = true;
            PublishPicActivity.startFrom(this, null);
        } else if (url.contains("jscallnative_type_1")) {
            handled = true;
            RecordVideoPreActivity.startFrom(this, null);
        } else if (url.contains("jscallnative_type_2")) {
            handled = true;
            StartShowActivity.startFrom(this, null);
        } else if (url.contains("jscallnative_type_3_")) {
            handled = true;
            // Takes the text after the marker as the id: "page#jscallnative_type_3_42" gives "42".
            String[] split = url.split("jscallnative_type_3_");
            String dynamicid = split[1];
            Intent dintent = new Intent();
            dintent.putExtra("dynamicid", dynamicid);
            DynamicDetailActivity.startFrom(this, dintent);
        } else if (url.contains("loadComplete")) {
            // Matches are swallowed without any action, so such page signals never trigger a real
            // navigation.
            handled = true;
        } else if (url.contains("jscallnative_music_on")) {
            handled = true;
            playBGM();
        } else if (url.contains("jscallnative_music_off")) {
            handled = true;
            stopBGM();
        } else if (url.contains("jscallnative_btn_play")) {
            handled = true;
            playBtn();
        } else if (url.contains("jscallnative_refresh_balance")) { //充值后刷新余额的提示
            handled = true;
        } else if (url.contains("jscallnative_pay")) {
            handled = true;
            MyBalance2Activity.startFrom(this, null);
        } else if (url.contains("jscallnative_openurl_")) {
            try {
                handled = true;
                String[] split = url.split("jscallnative_openurl_");
                String nurl = split[1];
                Intent openintent = new Intent();
                openintent.putExtra("url", nurl);
                startFrom(this, openintent);
            } catch (Exception e) {

            }
        }
        return handled;
    }

    /**
     * Reused for every in-page navigation; only the Referer entry is written.
     */
    private Map<String, String> extraHeaders = new HashMap<>();

    private void initWebview() {

        WebSettings setting = webView.getSettings();
        setting.setUseWideViewPort(true);//设置页面自适应屏幕
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        // Replaces the whole user-agent string with a fixed value rather than appending to the
        // default one.
        setting.setUserAgentString("User-Agent:Android");//设置用户代理
        setting.setAllowFileAccess(true); //设置可以访问文件
        setting.setSupportZoom(true); //设置可以支持缩放
        setting.setLoadWithOverviewMode(true); //设置页面按手机屏幕缩放显示
        setting.setCacheMode(WebSettings.LOAD_DEFAULT); //设置默认缓存模式
        setting.setAppCacheEnabled(true); //应用可以有缓存
        setting.setDomStorageEnabled(true);//dom的存储api是可用的
        setting.setTextZoom(100); //设置文本缩放默认百分比是100
        setting.setJavaScriptEnabled(true); //设置默认支持JS脚本

        // Page scripts reach the JSNative object under the name "zwwapp".
        webView.addJavascriptInterface(new JSNative(this), "zwwapp");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (checkUrlNative(url)) {
                    return true;
                } else {
                    // Payment schemes are handed to whichever installed app claims them. If no app
                    // can take the URL, the exception is ignored and isH5Pay stays false.
                    if (url.startsWith("alipays://") || url.startsWith("weixin://")) {
                        Intent intent = null;
                        try {
                            intent = IntentUtil.getExplorerIntent(url);
                            startActivity(intent);//打开处理该 Scheme 的 App
                            isH5Pay = true;
                        } catch (Exception e) {
                        }
                    } else {
                        // Sends the previous page as Referer, then records the new URL. That
                        // recorded URL becomes the Referer for the next hop.
                        extraHeaders.put("Referer", ZhuaWaWaWebActivity.this.url);
                        view.loadUrl(url, extraHeaders);
                        ZhuaWaWaWebActivity.this.url = url;
                    }
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Adopts the page title only when none was supplied and the title is not the
                // literal "weixin"; once it is set, later pages do not change it.
                if (!"weixin".equals(title) && TextUtils.isEmpty(ZhuaWaWaWebActivity.this.title)) {
                    ZhuaWaWaWebActivity.this.title = title;
                    tv_title.setText(title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Used by newer platforms; it returns true to signal that this activity will call
                // the callback.
                mUploadCallbackAboveL = filePathCallback;
                take();
                return true;
            }

            // For Android  >= 4.1
            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                mUploadMessage = valueCallback;
                take();
            }

            // For Android 3.0+
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                mUploadMessage = valueCallback;
                take();
            }

            //For Android 3.0+
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                take();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 matches the chooser started in take(). Results that arrive with no
        // pending callback are ignored.
        if (requestCode == 2
                && (mUploadMessage != null || mUploadCallbackAboveL != null)) {
            // Null when the user cancelled or the picker returned no data.
            Uri result = data == null || resultCode != RESULT_OK ? null : data
                    .getData();
            if (mUploadCallbackAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (mUploadMessage != null) {
                if (result == null) {
                    // A camera capture writes to imageUri and usually returns no data, so OK with
                    // no result means the photo file. Cancelling yields null, and the page needs
                    // that null to be able to open the chooser again.
                    mUploadMessage.onReceiveValue(resultCode == RESULT_OK ? imageUri : null);
                    mUploadMessage = null;
                } else {
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode,
                                        Intent intent) {
        if (requestCode != 2
                || mUploadCallbackAboveL == null) {
            return;
        }

        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent == null) {
                results = new Uri[]{imageUri};
            } else {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Multi-selection arrives as ClipData items and is copied in order.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A single data URI replaces any ClipData list that was built just before.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        if (results != null) {
            mUploadCallbackAboveL.onReceiveValue(results);
            mUploadCallbackAboveL = null;
        } else {
            // No URIs with RESULT_OK means the camera path, so imageUri is sent; a cancel sends
            // null. Either way the callback is cleared.
            Uri[] results_fail = resultCode == Activity.RESULT_OK ? new Uri[]{imageUri} : null;
            mUploadCallbackAboveL.onReceiveValue(results_fail);
            mUploadCallbackAboveL = null;
        }
    }

    private void take() {
        // Photos go to a public Pictures subfolder named "MyApp"; the folder is created on first
        // use.
        File imageStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyApp");
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
        }
        // The current time in milliseconds keeps each capture name distinct, for example
        // "IMG_1700000000000.jpg".
        File file = new File(imageStorageDir + File.separator + "IMG_"
                + String.valueOf(System.currentTimeMillis()) + ".jpg");
        imageUri = Uri.fromFile(file);

        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(
                captureIntent, 0);
        // Builds one capture Intent per installed camera activity. Each one targets that activity
        // explicitly and carries EXTRA_OUTPUT, so every camera writes to imageUri.
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent i = new Intent(captureIntent);
            i.setComponent(new ComponentName(res.activityInfo.packageName,
                    res.activityInfo.name));
            i.setPackage(packageName);
            i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntents.add(i);

        }
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        // The chooser shows gallery and file pickers for images, with the camera entries added on
        // top through EXTRA_INITIAL_INTENTS.
        Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                cameraIntents.toArray(new Parcelable[]{}));
        startActivityForResult(chooserIntent, 2);
    }

    /**
     * Runs on the main thread when a PayData event is posted and calls the page's own
     * pay_success_callback function. The WebView null check covers events that arrive before the
     * views are bound.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPayBack(PayData event) {
        if (webView != null) {
            webView.loadUrl("javascript:pay_success_callback()");
        }
    }

    private MediaPlayer mMediaPlayer;
    private MediaPlayer mMediaPlayerBtn;
    /**
     * Cached descriptor for the bundled background track, reused on each loop and closed in
     * stopBGM.
     */
    private AssetFileDescriptor mAssetFileDescriptor;
    /**
     * Cached on the first playBGM call. An empty string means no music URL was configured, and
     * because it is not null, the lookup is not repeated.
     */
    private String mLocalMusic;
    private File mLocalMusicFile;

    /**
     * Plays the bundled button sound on a player separate from the background music, so a click
     * does not interrupt the loop. When a previous click is still sounding, that player is
     * released and the method starts over with a fresh one.
     */
    public void playBtn() {
        if (mMediaPlayerBtn == null) {
            mMediaPlayerBtn = new MediaPlayer();
        } else {
            if (mMediaPlayerBtn.isPlaying()) {
                mMediaPlayerBtn.stop();
                mMediaPlayerBtn.release();
                mMediaPlayerBtn = null;
                playBtn();
            }
        }
        try {
            // The player is reset before each use so setDataSource can be called again on a reused
            // instance.
            mMediaPlayerBtn.reset();
            AssetFileDescriptor afd = getAssets().openFd("music/btn.mp3");
            mMediaPlayerBtn.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource has taken the file descriptor.
            afd.close();
            mMediaPlayerBtn.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayerBtn.prepare();
            mMediaPlayerBtn.setVolume(1, 1);
            mMediaPlayerBtn.start();
        } catch (IOException e) {
        }
    }

    /**
     * Exceptions from stop or release are ignored, and the field is nulled in every case so the
     * next playBtn builds a new player.
     */
    private void stopBtn() {
        if (mMediaPlayerBtn != null) {
            try {
                mMediaPlayerBtn.stop();
                mMediaPlayerBtn.release();
            } catch (Exception e) {

            }

            mMediaPlayerBtn = null;
        }
    }

    /**
     * Picks the downloaded track when its file exists on disk and the bundled asset otherwise. It
     * prepares synchronously on the calling thread, and IOException is ignored, so a missing
     * source just means silence.
     */
    private void playBGM() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        } else {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
                playBGM();
            }
        }
        try {
            mMediaPlayer.reset();
            if (mLocalMusic == null) {
                mLocalMusic = getLocalMusic();
            }
            boolean useLocal = true;
            // useLocal is true only when a path was derived and the file exists at that path.
            if (!TextUtils.isEmpty(mLocalMusic)) {
                if (mLocalMusicFile == null) {
                    // The File object is cached, but exists() is checked again on each call, so a
                    // track downloaded later is picked up on a later loop.
                    mLocalMusicFile = new File(mLocalMusic);
                }
                if (mLocalMusicFile.exists()) {
                    useLocal = true;
                } else {
                    useLocal = false;
                }

            } else {
                useLocal = false;
            }
            if (useLocal) {
                mMediaPlayer.setDataSource(mLocalMusic);
            } else {
                if (mAssetFileDescriptor == null) {
                    mAssetFileDescriptor = getAssets().openFd("music/bgmusic.mp3");
                }
                mMediaPlayer.setDataSource(mAssetFileDescriptor.getFileDescriptor(), mAssetFileDescriptor.getStartOffset(), mAssetFileDescriptor.getLength());
            }


            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.prepare();
            mMediaPlayer.setVolume(1, 1);
            mMediaPlayer.start();
            // 播放结束后循环播放
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    playBGM();
                }
            });
        } catch (IOException e) {
        }
    }

    /**
     * Also closes the cached asset descriptor, so the next playBGM opens it again.
     */
    private void stopBGM() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            } catch (Exception e) {

            }

            mMediaPlayer = null;
        }
        if (mAssetFileDescriptor != null) {
            try {
                mAssetFileDescriptor.close();
            } catch (IOException e) {
            }
            mAssetFileDescriptor = null;
        }
    }

    /**
     * Maps the configured music URL to a file in DIR.ROOM named after its last path segment: a URL
     * ending in "/bg/song.mp3" gives DIR.ROOM + "song.mp3". An empty URL gives an empty string.
     */
    private String getLocalMusic() {
        AppConfig appConfig = App.getApp().getAppConfig();
        String localmusic = "";
        String url = appConfig.music_url;
        if (!TextUtils.isEmpty(url)) {
            String[] split = appConfig.music_url.split("/");
            String lastnode = split[split.length - 1];
            localmusic = DIR.ROOM + lastnode;
        }
        return localmusic;
    }


}
