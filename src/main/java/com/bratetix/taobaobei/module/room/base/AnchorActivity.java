/*
 * Base for the broadcaster's live-room screen: it keeps the display on, reads the broadcast
 * settings from the launch intent, and registers the start and end of the broadcast with the
 * server's startshow and endshow actions. startShow sends the settings and, on a parsable reply,
 * hands a StartShowResult to the subclass and marks the show as started. Once the show has
 * started, finish opens FinishActivity with the point, fan and viewer counts kept in the protected
 * fields.
 */
package com.bratetix.taobaobei.module.room.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import com.bratetix.live.BaseConnectActivity;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.module.room.anchor.StartShowResult;
import com.bratetix.taobaobei.module.room.anchor.finish.FinishActivity;
import com.bratetix.taobaobei.util.HttpUtils;

import lib.okhttp.simple.HttpListener;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnchorActivity extends BaseConnectActivity {

    /**
     * Set only after a parsable startshow reply; it blocks repeated startShow requests and decides
     * whether finish opens the summary screen.
     */
    protected boolean hasStartShow = false;
    protected String anchor_point;//主播的点数
    protected String anchaor_fans_count;//关注主播的人数
    protected String anchaor_viewer_count;//观看直播的人数
    protected String mPwd;
    protected String mCity;
    protected String mTitle;
    protected String mTag;
    protected String mGameId;
    protected boolean mEnableLocation;
    protected boolean mIsPayMode;

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mGameId = intent.getStringExtra("gameid");
        mTitle = intent.getStringExtra("title");
        mTag = intent.getStringExtra("tagid");
        mPwd = intent.getStringExtra("roompwd");
        mCity = intent.getStringExtra("cityname");
        // Location defaults to on and pay mode to off when the extras are absent; the city is sent
        // only while location is enabled.
        mEnableLocation = intent.getBooleanExtra("enablelocation", true);
        mIsPayMode = intent.getBooleanExtra("ispaymode", false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //保持屏幕不会自动熄灭
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    /**
     * Does nothing once hasStartShow is true; optional fields are added only when non-empty, so an
     * empty title or password is left out rather than sent blank.
     */
    protected final void startShow() {
        if (!hasStartShow) {
            HttpUtils.RequestParam params = new HttpUtils.RequestParam();
            params.action("startshow");
            params.add("token", App.getApp().getUserInfo().token);
            if (!TextUtils.isEmpty(mCity) && mEnableLocation) {
                params.add("city", mCity);
            }
            if (!TextUtils.isEmpty(mGameId)) {
                params.add("gameid", mGameId);
            }
            if (!TextUtils.isEmpty(mPwd)) {
                params.add("setpwd", mPwd);
            }
            if (!TextUtils.isEmpty(mTitle)) {
                params.add("title", mTitle);
            }
            if (!TextUtils.isEmpty(mTag)) {
                params.add("cateid", mTag);
            }
            if (mIsPayMode) {
                params.add("isPayMode", "jishishoufei");
            }
            HttpUtils.getInstance().get(NetConfig.HOST + "iumobile/apis/index.php?", params, new HttpListener() {
                @Override
                public void onException(Throwable e) {
                    super.onException(e);
                    // A network failure resends the request two seconds later, and this repeats
                    // until a reply arrives or the screen is finishing.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                startShow();
                            }
                        }
                    }, 2000);
                }

                @Override
                public void onHttpSuccess(String string) {
                    try {
                        JSONObject object = new JSONObject(string);
                        StartShowResult result = new StartShowResult();
                        // optInt returns 0 for a missing or non-numeric showid, so the subclass
                        // then receives "0".
                        result.showid = String.valueOf(object.optInt("showid"));
                        result.roompwd = object.optString("pwd");
                        result.msg = object.optString("msg");
                        // hasStartShow is set after the callback, so onStartShowResult runs before
                        // finish treats the show as started; a JSONException skips both and,
                        // unlike a network failure, is not retried.
                        onStartShowResult(result);
                        hasStartShow = true;
                    } catch (JSONException e) {
                    }
                }
            });
        }

    }

    /**
     * 处理开播结果
     */
    protected abstract void onStartShowResult(StartShowResult result);

    protected final void endShow() {

        // Without stored user info no request is sent, and the reply is ignored either way.
        if (App.getApp().getUserInfo() != null) {
            HttpUtils.RequestParam params = new HttpUtils.RequestParam();
            params.action("endshow");
            params.add("token", App.getApp().getUserInfo().token);
            HttpUtils.getInstance().get(NetConfig.HOST + "iumobile/apis/index.php?", params, new HttpListener() {
                @Override
                public void onException(Throwable e) {
                    super.onException(e);
                }

                @Override
                public void onHttpSuccess(String string) {
                    super.onHttpSuccess(string);
                }
            });

        }

    }

    @Override
    public void finish() {
        // The extras use the keys FinishActivity.onGetIntent reads; this class never assigns the
        // three count fields, so unless a subclass does, they arrive as null and the point and fan
        // counts parse as 0.
        if (hasStartShow) {
            Intent intent = new Intent();
            intent.putExtra("point", anchor_point);
            intent.putExtra("fanscount", anchaor_fans_count);
            intent.putExtra("viewercount", anchaor_viewer_count);
            FinishActivity.startFrom(this, intent);
        }

        super.finish();
    }

}
