/*
 * Shows the user's live time for today and in total, and opens HistoryLiveTimeActivity for a
 * date-range query. Each total comes from its own GET request, started when the screen is created.
 * Both replies write into one shared LiveTimeData and post it through the default EventBus.
 * onTimeChage, which the activity registers in onCreate and unregisters in onDestroy, then redraws
 * both TextViews from whatever has arrived so far. Either callback dismisses the progress
 * indicator, so the first reply to finish hides it.
 */
package com.bratetix.taobaobei.module.personal.livetime;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.livetime.LiveTimeResponse;
import com.bratetix.taobaobei.util.HttpUtils;

import lib.okhttp.simple.HttpListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyLiveTimeActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView todayTime;
    private TextView historyTime;
    /**
     * Shared by both requests; a total that has not arrived yet still holds 0 and is shown as 0秒.
     */
    private LiveTimeData liveTimeData = new LiveTimeData();
    private LinearLayout historyLv;

    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyLiveTimeActivity.class);
        } else {
            intent.setClass(context, MyLiveTimeActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mylivetime);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the subscriber exists before BaseActivity's setup
        // runs; onDestroy undoes it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Progress is shown once here for both requests that getUserList starts.
        showProgress();
        getUserList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        this.iv_back = (ImageView) findViewById(R.id.iv_back);
        this.todayTime = (TextView) findViewById(R.id.tv_today_time);
        this.historyTime = (TextView) findViewById(R.id.tv_history_time);
        this.historyLv = (LinearLayout) findViewById(R.id.lv_history_time);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        this.iv_back.setOnClickListener(this);
        this.historyLv.setOnClickListener(this);
    }

    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                return;
            case R.id.lv_history_time:
                // Passing null makes startFrom build a fresh Intent with no extras.
                HistoryLiveTimeActivity.startFrom(this, null);
                return;
            default:
                return;
        }
    }

    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void getUserList() {
        // The two requests are sent one after the other without waiting, so their replies may
        // arrive in either order; each fills only its own field before posting.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/total_time_today?", null, new HttpListener() {
            public void onHttpSuccess(String response) {
                super.onHttpSuccess(response);
                LiveTimeResponse responseResult = (LiveTimeResponse) new Gson().fromJson(response, LiveTimeResponse.class);
                if (responseResult.getApi_code().equals("200")) {
                    // Only the first element of data is read; a null or empty total_time counts as
                    // zero seconds.
                    String totalTime = responseResult.data.get(0).total_time;
                    if (TextUtils.isEmpty(totalTime)) {
                        totalTime = "0";
                    }
                    MyLiveTimeActivity.this.liveTimeData.time1 = Long.valueOf(totalTime).longValue();
                    EventBus.getDefault().post(MyLiveTimeActivity.this.liveTimeData);
                }
                // Runs whether or not api_code was 200, so the indicator closes even when nothing
                // is updated.
                MyLiveTimeActivity.this.dismissProgress();
            }

            public void onException(Throwable t) {
                super.onException(t);
                MyLiveTimeActivity.this.dismissProgress();
            }
        });
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/live_time_all?", null, new HttpListener() {
            public void onHttpSuccess(String response) {
                super.onHttpSuccess(response);
                LiveTimeResponse responseResult = (LiveTimeResponse) new Gson().fromJson(response, LiveTimeResponse.class);
                if (responseResult.getApi_code().equals("200")) {
                    String totalTime = responseResult.data.get(0).total_time;
                    if (TextUtils.isEmpty(totalTime)) {
                        totalTime = "0";
                    }
                    // Fills the all-time total; the post also carries today's value already in the
                    // shared object, so an earlier update is kept.
                    MyLiveTimeActivity.this.liveTimeData.time2 = Long.valueOf(totalTime).longValue();
                    EventBus.getDefault().post(MyLiveTimeActivity.this.liveTimeData);
                }
                MyLiveTimeActivity.this.dismissProgress();
            }

            public void onException(Throwable t) {
                super.onException(t);
                MyLiveTimeActivity.this.dismissProgress();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeChage(LiveTimeData data) {
        this.todayTime.setText(formatSecond(data.time1));
        this.historyTime.setText(formatSecond(data.time2));
    }

    /**
     * Same conversion as in HistoryLiveTimeActivity: 7384 seconds gives 2时3分4秒, and 61 gives 1分1秒.
     */
    private String formatSecond(long second) {
        if (0 < second / 3600) {
            return second / 3600 + "时" + ((second / 60) - ((second / 3600) * 60)) + "分" + (second - ((second / 60) * 60)) + "秒";
        } else if (0 < second / 60) {
            return second / 60 + "分" + ((second - ((second / 60) * 60)) - (((second / 3600) * 60) * 60)) + "秒";
        } else {
            return ((second - ((second / 60) * 60)) - (((second / 3600) * 60) * 60)) + "秒";
        }
    }
}
