/*
 * Runs the settings screen. It shows the bound mobile, the WeChat binding and the push state from
 * the app's user info, opens sub-screens when rows are tapped, and handles logout. Each time the
 * screen resumes, a pooled worker thread sums the size of four cache directories, formats it with
 * a unit, and hands it back through EventBus for display on the main thread. Flipping the push
 * switch sends the new state to the server. On success the user info takes the switch's value; on
 * any failure a PushToggleData event puts the switch back to the stored value without sending
 * another request.
 */
package com.bratetix.taobaobei.module.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.DIR;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.entity.WXOAuth;
import com.bratetix.taobaobei.module.login.LoginOutData;
import com.bratetix.taobaobei.module.setting.about.AboutActivity;
import com.bratetix.taobaobei.module.setting.bindmobile.BindMobileActivity;
import com.bratetix.taobaobei.module.setting.bindwx.BindWxActivity;
import com.bratetix.taobaobei.module.setting.blacklist.BlackLiskActivity;
import com.bratetix.taobaobei.module.setting.cache.ClearCacheActivity;
import com.bratetix.taobaobei.module.setting.help.HelpActivity;
import com.bratetix.taobaobei.pojo.ResponseResult;
import com.bratetix.taobaobei.util.HttpUtils;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.util.FileUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends BaseActivity {

    private TextView tv_loginout;
    private ImageView iv_back;
    private LinearLayout clearcacheLL;
    private LinearLayout bindLL;
    private LinearLayout wxLL;
    private TextView tv_mobile;
    private TextView tv_wx;
    private LinearLayout blackLL;
    private SwitchButton sb_push;
    private TextView tv_cache;
    private LinearLayout helpLL;
    private LinearLayout aboutLL;

    /**
     * Created lazily by cacheSize, reused across resumes, and stopped in onDestroy.
     */
    private ExecutorService mExecutorService;
    /**
     * One instance is reused for every size result: the worker writes its text and the main-thread
     * handler reads it.
     */
    private CacheSizeData cacheSizeData = new CacheSizeData();
    /**
     * Stateless event, reused for every push-failure reset.
     */
    private PushToggleData pushToggleData = new PushToggleData();

    /**
     * Opens the screen from the given context with no extras.
     */
    public static void startFrom(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subscribes to UserInfo, CacheSizeData and PushToggleData events until onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Fills the rows once at start; the null argument is harmless because the handler ignores
        // its parameter.
        onUserInfoChanged(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume, for example after returning from a sub-screen opened below.
        cacheSize();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_loginout = (TextView) findViewById(R.id.tv_loginout);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        clearcacheLL = (LinearLayout) findViewById(R.id.clearcacheLL);
        bindLL = (LinearLayout) findViewById(R.id.bindLL);
        wxLL = (LinearLayout) findViewById(R.id.wxLL);
        tv_mobile = (TextView) findViewById(R.id.tv_mobile);
        tv_wx = (TextView) findViewById(R.id.tv_wx);
        blackLL = (LinearLayout) findViewById(R.id.blackLL);
        sb_push = (SwitchButton) findViewById(R.id.sb_push);
        tv_cache = (TextView) findViewById(R.id.tv_cache);
        helpLL = (LinearLayout) findViewById(R.id.helpLL);
        aboutLL = (LinearLayout) findViewById(R.id.aboutLL);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_loginout.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        clearcacheLL.setOnClickListener(this);
        bindLL.setOnClickListener(this);
        wxLL.setOnClickListener(this);
        helpLL.setOnClickListener(this);
        aboutLL.setOnClickListener(this);
        blackLL.setOnClickListener(this);
        // Updates made elsewhere in this class use setCheckedNoEvent, so only user flips and plain
        // setChecked calls reach togglePushOn.
        sb_push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                togglePushOn(isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.wxLL:
                BindWxActivity.startFrom(this);
                break;
            case R.id.bindLL:
                BindMobileActivity.startFrom(this);
                break;
            case R.id.blackLL:
                BlackLiskActivity.startFrom(this);
                break;
            case R.id.clearcacheLL:
                ClearCacheActivity.startFrom(this);
                break;
            case R.id.helpLL:
                HelpActivity.startFrom(this);
                break;
            case R.id.aboutLL:
                AboutActivity.startFrom(this);
                break;
            case R.id.tv_loginout:
                // Logout clears the account, posts LoginOutData for any subscriber, then closes
                // this screen.
                App.getApp().cancelAccount();
                EventBus.getDefault().post(new LoginOutData());
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            // shutdown refuses new tasks, and shutdownNow interrupts a size scan still running.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(UserInfo data) {

        String mobile = App.getApp().getUserInfo().bindmobile;
        // A null or empty mobile number shows as blank text.
        if (TextUtils.isEmpty(mobile)) {
            tv_mobile.setText("");
        } else {
            tv_mobile.setText(mobile);
        }

        WXOAuth wxOAuth = App.getApp().getUserInfo().wxOAuth;
        // With no WeChat binding the row is always clickable; with one, canChange decides whether
        // the row can be opened.
        if (wxOAuth == null) {
            tv_wx.setText("");
            wxLL.setEnabled(true);
        } else {
            tv_wx.setText(wxOAuth.nick);
            wxLL.setEnabled(wxOAuth.canChange);
        }
        // Sets the switch without firing its listener, so showing the stored state sends no push
        // request.
        sb_push.setCheckedNoEvent(App.getApp().getUserInfo().ispushon);
    }


    private void cacheSize() {
        // Shows a placeholder string while the worker computes the size.
        tv_cache.setText(getResources().getString(R.string.Setting_txt_10));
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // The directory scans run here, off the main thread, and their sizes are added
                // into one total.
                long totalsize = 0;
                long tfsize = FileUtil.getFileSize(DIR.TEMP);
                long rtfsize = FileUtil.getFileSize(DIR.ROOMTEMP);
                long rfsize = FileUtil.getFileSize(DIR.ROOM);
                long cgsize = FileUtil.getFileSize(DIR.CACHE_GLIDE);

                totalsize += tfsize;
                totalsize += rtfsize;
                totalsize += rfsize;
                totalsize += cgsize;

                String mTotalSize;
                // Units step by 1024; for example, 3,670,016 bytes is over 1024*1024, so it
                // becomes 3670016/1048576 = 3.5 and shows as "3.5M".
                long m = 1024;
                // Comparisons are strict, so exactly 1024 bytes fails every test and reaches the
                // last branch, showing as 1.0K.
                if (totalsize > m * m * m) {
                    float totalssize = (float) totalsize / (m * m * m);
                    mTotalSize = fixSize(totalssize, "G");
                } else if (totalsize > m * m) {
                    float totalssize = (float) totalsize / (m * m);
                    mTotalSize = fixSize(totalssize, "M");
                } else if (totalsize > m) {
                    float totalssize = (float) totalsize / (m);
                    mTotalSize = fixSize(totalssize, "K");
                } else {
                    // Sizes of 1024 bytes or less are still given in K as a fraction: 512 bytes
                    // gives 0.5K and 0 bytes gives 0.0K.
                    float totalssize = (float) totalsize / (m);
                    mTotalSize = fixSize(totalssize, "K");
                }

                // Written on the worker thread before posting; the handler reads this same field
                // on the main thread.
                cacheSizeData.totalsize = mTotalSize;
                EventBus.getDefault().post(cacheSizeData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCacheSizeChange(CacheSizeData event) {
        // Reads the shared field rather than the event; when cacheSize posts, the two are the same
        // object.
        tv_cache.setText(cacheSizeData.totalsize);
    }

    /**
     * Truncates the float's text instead of rounding it: 1.23456 becomes "1.23" plus the unit, and
     * 2.999 becomes "2.99". Text that does not split into exactly two parts on the dot is used
     * whole, with the unit appended.
     */
    private String fixSize(float size, String dw) {//小数点后两位
        String s = size + "";
        String mTotalSize;
        String[] strings = s.split("\\.");
        if (strings.length != 2) {
            mTotalSize = s + dw;
        } else {
            String xiaoshu = strings[1];
            if (xiaoshu.length() > 2) {
                xiaoshu = xiaoshu.substring(0, 2);
            }
            mTotalSize = strings[0] + "." + xiaoshu + dw;
        }
        return mTotalSize;
    }

    private void togglePushOn(boolean isOn) {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        // The server receives "1" for on and "0" for off.
        params.add("on_off", isOn ? "1" : "0");
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/user/switch/push?", params, new HttpListener() {

            @Override
            public void onException(Throwable e) {
                // On a network failure, shows a toast and posts the reset event so the switch
                // returns to the stored state.
                super.onException(e);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                EventBus.getDefault().post(pushToggleData);
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(string, ResponseResult.class);
                    // Only an api_code of "200" counts as success; the stored flag then takes the
                    // switch's state at response time, not the isOn that was sent.
                    if (responseResult.getApi_code().equals("200")) {
                        App.getApp().getUserInfo().ispushon = sb_push.isChecked();
                    } else {
                        // Shows a message from the response, with a local string supplied, then
                        // resets the switch.
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Setting_tip_1)));
                        EventBus.getDefault().post(pushToggleData);
                    }
                } catch (Exception e) {
                    // Any exception while parsing or reading the response also shows a toast and
                    // resets the switch.
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    EventBus.getDefault().post(pushToggleData);
                }

            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushToggleEvent(PushToggleData event) {
        // Restores the last confirmed state without firing the listener, so no second request is sent.
        sb_push.setCheckedNoEvent(App.getApp().getUserInfo().ispushon);
    }

}
