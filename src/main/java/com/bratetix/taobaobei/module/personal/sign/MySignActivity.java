/*
 * Shows a sign-in screen for the current month, with a sign panel and a calendar grid that the
 * switch button toggles between. afterOnCreate fills the header texts and builds the grid of day
 * cells. It then asks the server for the user's sign-in timestamps. Tapping the status text sends
 * a sign-in request when today is not yet signed. Both requests' success paths replace mSigns,
 * recheck today, and post signData through EventBus to this same activity; onSignChange then
 * refreshes the texts and the grid. Server timestamps are treated as seconds, while grid dates are
 * treated as milliseconds.
 */
package com.bratetix.taobaobei.module.personal.sign;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.application.base.BaseAdapter;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.sign.SignInListResponse;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import lib.okhttp.simple.HttpListener;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.util.DateUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MySignActivity
        extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_status;
    private TextView tv_date;
    private TextView tv_week;
    private TextView tv_ym;
    private TextView tv_tip;
    private ImageView iv_switch;

    private RelativeLayout signRL;
    private LinearLayout calendarLL;

    private MyRecyclerView rv_calendar;

    private SignInListResponse mSign;
    /**
     * Holds server values in seconds; every comparison multiplies them by 1000 before formatting.
     * Created in initList, so the HTTP callbacks that clear it depend on initList having run
     * first.
     */
    private ArrayList<Long> mSigns; // 已签到数据
    private String mYear;
    private String mMonth;
    private Adapter mAdapter;
    /**
     * Grid cells in display order: null placeholders for the blank slots before the 1st, then one
     * millisecond value per day of the month.
     */
    private ArrayList<Long> mDates;

    private static final int MODE_SIGN = 0;
    private static final int MODE_CALENDAR = 1;
    /**
     * Starts as MODE_CALENDAR so the switchMode call in afterOnCreate flips it, and the sign panel
     * is what shows first.
     */
    private int currentMode = MODE_CALENDAR;

    /**
     * Indexed by month number minus one.
     */
    private String[] monthList = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /**
     * Only ever set to true, by checkTodaySigned; once true, taps on tv_status no longer send a
     * sign-in request.
     */
    private boolean isTodaySigned = false;
    /**
     * A single shared instance posted as a refresh signal; onSignChange reads no data from it.
     */
    private SignData signData=new SignData();

    /**
     * A caller's intent is reused with its extras and only retargeted to this class; a null intent
     * gets a new one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MySignActivity.class);
        } else {
            intent.setClass(context, MySignActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mysign);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy, so the posts from the HTTP callbacks reach
        // onSignChange only while this activity is alive.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        switchMode();
        // DateUtil.getDayInWeek yields the Calendar day constant that getDayInWeek below maps to a
        // localized name.
        String week = getDayInWeek(DateUtil.getDayInWeek(DateUtil.getCurrentMS()));
        tv_week.setText(week);

        mYear = DateUtil.formatDate(DateUtil.getCurrentMS(), "yyyy");
        // "M" gives an unpadded month such as "3", so monthList[3 - 1] is "Mar". The same string
        // is used in the date strings built by initList, getTotalDay and getFirstDayWeek.
        mMonth = DateUtil.formatDate(DateUtil.getCurrentMS(), "M");
        int monthint = Integer.parseInt(mMonth);

        tv_ym.setText(monthList[monthint - 1] + "." + mYear);
        tv_date.setText(DateUtil.formatDate(DateUtil.getCurrentMS(), "dd"));
        // Must follow the mYear/mMonth setup, since the grid is built from them. It must also
        // precede querySignList, whose callback clears mSigns.
        initList();
        //查询签到列表
        querySignList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_status = (TextView) findViewById(R.id.tv_status);
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_week = (TextView) findViewById(R.id.tv_week);
        tv_ym = (TextView) findViewById(R.id.tv_ym);
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        iv_switch = (ImageView) findViewById(R.id.iv_switch);
        signRL = (RelativeLayout) findViewById(R.id.signRL);
        calendarLL = (LinearLayout) findViewById(R.id.calendarLL);
        rv_calendar = (MyRecyclerView) findViewById(R.id.rv_calendar);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_status.setOnClickListener(this);
        iv_switch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_status:
                if (!isTodaySigned) {
                    signIn();
                }
                break;
            case R.id.iv_switch:
                switchMode();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Each call flips between the two panels and swaps the switch icon to show the other mode.
     * INVISIBLE keeps the hidden panel's layout space.
     */
    private void switchMode() {
        if (currentMode == MODE_SIGN) {
            currentMode = MODE_CALENDAR;
            signRL.setVisibility(View.INVISIBLE);
            calendarLL.setVisibility(View.VISIBLE);
            iv_switch.setImageResource(R.drawable.sign_img);
        } else {
            currentMode = MODE_SIGN;
            signRL.setVisibility(View.VISIBLE);
            calendarLL.setVisibility(View.INVISIBLE);
            iv_switch.setImageResource(R.drawable.sign_calendar);
        }
    }

    /**
     * Takes Calendar.SUNDAY through Calendar.SATURDAY (1 to 7). Any other value falls back to the
     * same string as Sunday.
     */
    public String getDayInWeek(int dayOfWeek) {
        String dayName;

        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                dayName = getResources().getString(R.string.Sign_txt_8);
                break;
            case Calendar.MONDAY:
                dayName = getResources().getString(R.string.Sign_txt_2);
                break;
            case Calendar.TUESDAY:
                dayName = getResources().getString(R.string.Sign_txt_3);
                break;
            case Calendar.WEDNESDAY:
                dayName = getResources().getString(R.string.Sign_txt_4);
                break;
            case Calendar.THURSDAY:
                dayName = getResources().getString(R.string.Sign_txt_5);
                break;
            case Calendar.FRIDAY:
                dayName = getResources().getString(R.string.Sign_txt_6);
                break;
            case Calendar.SATURDAY:
                dayName = getResources().getString(R.string.Sign_txt_7);
                break;

            default:
                dayName = getResources().getString(R.string.Sign_txt_8);
                break;
        }
        return dayName;
    }

    private void initList() {
        mSigns = new ArrayList<>();
        mDates = new ArrayList<>();
        // Pads the week before the 1st in the Sunday-first grid. If the 1st is a Wednesday
        // (Calendar value 4), the loop adds 3 nulls, so day 1 lands in the fourth column.
        for (int i = getFirstDayWeek() - 1; i > 0; i--) {
            mDates.add(null);
        }
        int n = getTotalDay();
        for (int m = 1; m <= n; m++) {
            // Each day is built as a string like year + "-3-" + m, parsed with "yyyy-MM-d", and
            // the formatted result is read as a Long millisecond value.
            mDates.add(Long.valueOf(DateUtil.formatDate(mYear + "-" + mMonth + "-" + m, "yyyy-MM-d")));
        }
        mAdapter = new Adapter(this, mDates);
        // Seven columns, one per weekday, matching the padding above.
        rv_calendar.setLayoutManager(new AutoMeasureGrideLayoutManager(this, 7));
        rv_calendar.setAdapter(mAdapter);
    }

    private int getTotalDay() {
        // Finds the last day of the month as the 1st of the next month minus one day. For
        // February in a leap year, March 1 minus one day gives 29.
        long nextfirstday = DateUtil.getDateOff(mYear + "-" + mMonth + "-01", Calendar.MONTH, 1, "yyyy-MM-dd");
        // "d" is unpadded, so the last day parses cleanly as 28 to 31.
        String lastdaystring = DateUtil.formatDate(DateUtil.getDateOff(nextfirstday, Calendar.DATE, -1), "d");
        return Integer.parseInt(lastdaystring);
    }

    private int getFirstDayWeek() {
        // Returns the Calendar day constant of the month's 1st, which initList turns into leading
        // blanks.
        return DateUtil.getDayInWeek(mYear + "-" + mMonth + "-01", "yyyy-MM-dd");
    }

    /**
     * Loads this user's sign-in timestamps. The progress indicator is dismissed on both the
     * failure and the success path.
     */
    private void querySignList() {
        showProgress();
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/see-signin?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onHttpSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    // Any exception in this block, from parsing to a missing api_code to a bad
                    // list, ends in the JSON-error toast.
                    mSign = gson.fromJson(response, SignInListResponse.class);
                    if (mSign.getApi_code().equals("200")) {
                        ArrayList<Long> signs = mSign.usersign_time;
                        // Cleared before filling, so a null or empty list leaves no signed days.
                        mSigns.clear();
                        if (signs != null && signs.size() != 0) {
                            mSigns.addAll(signs);
                        }
                        checkTodaySigned();
                        // The subscriber runs in MAIN thread mode, so onSignChange touches views
                        // on the main thread whichever thread this callback runs on.
                        EventBus.getDefault().post(signData);
                    } else {
                        // The server's message is shown, with Sign_tip_1 passed to getApi_msg as a
                        // fallback.
                        showToastShort(mSign.getApi_msg(getResources().getString(R.string.Sign_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }
        });
    }

    private void checkTodaySigned(){
        // Compares by the formatted day string, so any timestamp falling on today's date counts,
        // whatever its time of day.
        String today=DateUtil.formatDate(DateUtil.getCurrentMS(), "yyyy-MM-dd");
        if(mSigns!=null&&mSigns.size()!=0){
            for(long time:mSigns){
                String times=DateUtil.formatDate(time*1000, "yyyy-MM-dd");
                if(times.equals(today)){
                    isTodaySigned=true;
                    break;
                }
            }
        }
    }

    /**
     * The sign-in response is parsed as a SignInListResponse too, so on success its usersign_time
     * list replaces mSigns. isTodaySigned is then recomputed from that list.
     */
    private void signIn() {
        showProgress();
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/signin?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                super.onException(e);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }

            @Override
            public void onHttpSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    mSign = gson.fromJson(response, SignInListResponse.class);
                    if (mSign.getApi_code().equals("200")) {
                        ArrayList<Long> signs = mSign.usersign_time;
                        mSigns.clear();
                        if (signs != null && signs.size() != 0) {
                            mSigns.addAll(signs);
                        }
                        checkTodaySigned();
                        EventBus.getDefault().post(signData);
                    } else {
                        showToastShort(mSign.getApi_msg(getResources().getString(R.string.Sign_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignChange(SignData event) {
        // mSign stays null until a response has parsed, so the texts are set only after the first
        // parsed reply. The grid is refreshed either way.
        if(mSign!=null){
            tv_tip.setText(mSign.message);
            tv_date.setText(DateUtil.formatDate(DateUtil.getCurrentMS(), "dd"));
            // Shows Sign_txt_9 once today is found in mSigns, otherwise Sign_txt_1.
            if(isTodaySigned){
                tv_status.setText(getResources().getString(R.string.Sign_txt_9));
            }else{
                tv_status.setText(getResources().getString(R.string.Sign_txt_1));
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds one calendar cell per entry of mDates, sizing it from the screen width and marking
     * signed days as selected.
     */
    private class Adapter
            extends BaseAdapter<Holder, Long> {
        public Adapter(Context context,
                       ArrayList<Long> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_calendar, parent, false);
        }

        @Override
        protected Holder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new Holder(itemView);
        }

        @Override
        protected void afterBindViewHolder(Holder holder, int position) {
            // Sizes come from the screen width minus 30dp. With a 1080px screen at density 3,
            // width is 990, so a cell is 141 wide and 110 tall, and the date view is a 90px
            // square.
            int width = DisplayUtil.getDisplayMetrics(getContext()).widthPixels - DisplayUtil.dip2px(30, getContext());
            holder.itemView.getLayoutParams().width = width / 7;
            holder.itemView.getLayoutParams().height = width / 9;

            holder.tv_date.getLayoutParams().width = width / 11;
            holder.tv_date.getLayoutParams().height = width / 11;

            Long time = getItem(position);
            if (time != null) {
                holder.tv_date.setText(DateUtil.formatDate(time, "d"));
                boolean signed = false;
                // A linear scan of mSigns for each cell, matching by day string; the selected
                // state is what marks a day as signed.
                for (long sign : mSigns) {
                    String s1 = DateUtil.formatDate(sign * 1000, "yyyy-MM-dd");
                    String s2 = DateUtil.formatDate(time, "yyyy-MM-dd");
                    if (s1.equals(s2)) {
                        signed = true;
                        break;
                    }
                }
                if (signed) {
                    holder.tv_date.setSelected(true);
                } else {
                    holder.tv_date.setSelected(false);
                }
            } else {
                // Placeholder cells are cleared explicitly because holders are recycled and could
                // still show a previous day's text and selection.
                holder.tv_date.setText("");
                holder.tv_date.setSelected(false);
            }
        }
    }

    private class Holder
            extends RecyclerView.ViewHolder {
        private TextView tv_date;

        public Holder(View itemView) {
            super(itemView);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
        }
    }
}
