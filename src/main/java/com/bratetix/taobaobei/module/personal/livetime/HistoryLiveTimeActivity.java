/*
 * Lets the user pick a start and an end date, checks the range, asks the server for the total live
 * time in it, and shows that total as hours, minutes and seconds. Both dates start as today. The
 * date dialog writes each chosen date into a TextView and its matching string field; checkInput
 * checks the TextView text, and queryInfo sends the string fields. queryInfo does not show the
 * reply itself: it posts a LiveTimeHistoryData through the default EventBus. onTimeChage, which
 * this activity registers in onCreate and unregisters in onDestroy, then draws it on the main
 * thread.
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
import com.bratetix.taobaobei.pojo.livetime.LiveTimeHistoryResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.dialog.DateDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lib.okhttp.simple.HttpListener;
import lib.util.DateUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HistoryLiveTimeActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView tv_query;
    private TextView time;
    /**
     * Reused as the event object for every successful query; only its time field is overwritten
     * before each post.
     */
    private LiveTimeHistoryData liveTimeHistoryData = new LiveTimeHistoryData();
    private LinearLayout start_time_ll;
    private LinearLayout end_time_ll;
    private TextView endTime;
    private TextView startTime;
    private String startTimeStr;
    private String endTimeStr;
    private DateDialog mDateDialog;
    /**
     * Chooses which date onConfirm updates: 0 for the start date, 1 for the end date; any other
     * value updates neither.
     */
    private int mWhich;
    /**
     * Filled only by checkInput, as a side effect of parsing the start and end TextViews.
     */
    private Date dateStart;
    private Date dateEnd;

    /**
     * A caller-supplied Intent keeps its extras and only has its target class replaced; with null
     * a fresh Intent is built.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, HistoryLiveTimeActivity.class);
        } else {
            intent.setClass(context, HistoryLiveTimeActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_historylivetime);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so the subscriber already exists while BaseActivity's
        // setup runs; onDestroy undoes it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        this.iv_back = (ImageView) findViewById(R.id.iv_back);
        this.time = (TextView) findViewById(R.id.tv_time);
        this.tv_query = (TextView) findViewById(R.id.tv_query);
        this.endTime = (TextView) findViewById(R.id.end_time);
        this.startTime = (TextView) findViewById(R.id.start_time);
        this.end_time_ll = (LinearLayout) findViewById(R.id.end_time_ll);
        this.start_time_ll = (LinearLayout) findViewById(R.id.start_time_ll);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Both dates default to today in the same yyyy-MM-dd pattern that checkInput parses, so an
        // untouched screen passes every check.
        String time = DateUtil.getCurrentDate("yyyy-MM-dd");
        this.endTime.setText(time);
        this.startTime.setText(time);
        this.startTimeStr = time;
        this.endTimeStr = time;
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        this.iv_back.setOnClickListener(this);
        this.start_time_ll.setOnClickListener(this);
        this.end_time_ll.setOnClickListener(this);
        this.tv_query.setOnClickListener(this);
    }

    public void onClick(View v) {
        super.onClick(v);
        // Only a successful checkInput leads to a request; each failing check has already shown
        // its own toast.
        switch (v.getId()) {
            case R.id.end_time_ll:
                showDateDialog(1);
                return;
            case R.id.iv_back:
                finish();
                return;
            case R.id.start_time_ll:
                showDateDialog(0);
                return;
            case R.id.tv_query:
                if (checkInput()) {
                    queryInfo();
                    return;
                }
                return;
            default:
                return;
        }
    }

    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The dialog is created once and reused, but its listener is replaced on every call. mWhich is
     * 0 for the start date and 1 for the end date, and it is read when the date is confirmed.
     */
    private void showDateDialog(int which) {
        this.mWhich = which;
        if (this.mDateDialog == null) {
            this.mDateDialog = new DateDialog(this);
        }
        // The chosen string is stored unchanged and later parsed with yyyy-MM-dd in checkInput; a
        // string that pattern cannot parse makes the query fail with LiveTime_tip_7.
        this.mDateDialog.setListener(new DateDialog.Listener() {
            public void onConfirm(long time, String dateString) {
                if (HistoryLiveTimeActivity.this.mWhich == 0) {
                    HistoryLiveTimeActivity.this.startTimeStr = dateString;
                    HistoryLiveTimeActivity.this.startTime.setText(HistoryLiveTimeActivity.this.startTimeStr);
                } else if (HistoryLiveTimeActivity.this.mWhich == 1) {
                    HistoryLiveTimeActivity.this.endTimeStr = dateString;
                    HistoryLiveTimeActivity.this.endTime.setText(HistoryLiveTimeActivity.this.endTimeStr);
                }
            }
        });
        this.mDateDialog.show();
    }

    private void queryInfo() {
        showProgress();
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        // The paging values are fixed, so only the begin and end dates change between queries.
        params.add("page", "0");
        params.add("num", "15");
        params.add("start", "0");
        params.add("begin", this.startTimeStr);
        params.add("end", this.endTimeStr);
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/live_anytime?", params, new HttpListener() {
            public void onHttpSuccess(String response) {
                // The progress indicator is dismissed before parsing, so it closes even when
                // api_code is not 200 and nothing new is shown.
                HistoryLiveTimeActivity.this.dismissProgress();
                LiveTimeHistoryResponse responseResult = (LiveTimeHistoryResponse) new Gson().fromJson(response, LiveTimeHistoryResponse.class);
                if (responseResult.getApi_code().equals("200")) {
                    String totalTime = responseResult.data.total_time;
                    // A null or empty total_time is shown as zero seconds instead of making
                    // Long.valueOf throw.
                    if (TextUtils.isEmpty(totalTime)) {
                        totalTime = "0";
                    }
                    HistoryLiveTimeActivity.this.liveTimeHistoryData.time = Long.valueOf(totalTime).longValue();
                    // Posting instead of setting the text here hands drawing to onTimeChage on the
                    // main thread, whatever thread this callback runs on.
                    EventBus.getDefault().post(HistoryLiveTimeActivity.this.liveTimeHistoryData);
                }
            }

            public void onException(Throwable t) {
                HistoryLiveTimeActivity.this.dismissProgress();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeChage(LiveTimeHistoryData data) {
        // The total is treated as seconds: 3725 is shown as the LiveTime_txt_3 text followed by
        // 1时2分5秒.
        this.time.setText(getResources().getString(R.string.LiveTime_txt_3) + formatSecond(data.time));
    }

    /**
     * Reads the dates from the TextViews, not the string fields, and stops at the first failed
     * check after its toast. The checks run in this order: empty start, empty end, start after
     * end, start in the future, end in the future, then range length.
     */
    public boolean checkInput() {
        if (TextUtils.isEmpty(this.startTime.getText().toString())) {
            showToastShort(getResources().getString(R.string.LiveTime_tip_1));
            return false;
        } else if (TextUtils.isEmpty(this.endTime.getText().toString())) {
            showToastShort(getResources().getString(R.string.LiveTime_tip_2));
            return false;
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                this.dateStart = simpleDateFormat.parse(this.startTime.getText().toString());
                this.dateEnd = simpleDateFormat.parse(this.endTime.getText().toString());
                if (this.dateStart.getTime() > this.dateEnd.getTime()) {
                    showToastShort(getResources().getString(R.string.LiveTime_tip_3));
                    return false;
                } else if (this.dateStart.getTime() > new Date().getTime()) {
                    showToastShort(getResources().getString(R.string.LiveTime_tip_4));
                    return false;
                } else if (this.dateEnd.getTime() > new Date().getTime()) {
                    showToastShort(getResources().getString(R.string.LiveTime_tip_5));
                    return false;
                } else if ((this.dateEnd.getTime() - this.dateStart.getTime()) / 86400000L > 30) {
                    // range longer than 30 days
                    showToastShort(getResources().getString(R.string.LiveTime_tip_6));
                    return false;
                } else {
                    return true;
                }
            } catch (ParseException e) {
                // Reached when either TextView's text does not match yyyy-MM-dd.
                showToastShort(getResources().getString(R.string.LiveTime_tip_7));
                return false;
            }
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds and leaves out leading units that are zero:
     * 3725 gives 1时2分5秒, 125 gives 2分5秒, 45 gives 45秒.
     */
    private String formatSecond(long second) {
        if (0 < second / 3600) {
            return second / 3600 + "时" + ((second / 60) - ((second / 3600) * 60)) + "分" + (second - ((second / 60) * 60)) + "秒";
        } else if (0 < second / 60) {
            // In this branch second is at least 60 but below 3600, so the subtracted hour term is
            // zero and the seconds are second modulo 60.
            return second / 60 + "分" + ((second - ((second / 60) * 60)) - (((second / 3600) * 60) * 60)) + "秒";
        } else {
            return ((second - ((second / 60) * 60)) - (((second / 3600) * 60) * 60)) + "秒";
        }
    }
}
