/*
 * Shows a seven-day sign-in card built from a SignResponse passed in the launch intent, and lets
 * the user sign in for today. Setup runs through the BaseActivity hooks: onGetIntent copies the
 * reward list, the running day count and the signed-today flag into fields, onInitViews sizes the
 * card from the screen width, and afterOnCreate starts a background decode of the large background
 * image and draws the day slots. The decoded image and a successful sign-in both come back as
 * EventBus events, which are handled on the main thread. The background bitmap passes between the
 * worker and onDestroy under the activity's own lock, so a decode that finishes after destroy is
 * thrown away.
 */
package com.bratetix.taobaobei.module.personal.sign;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.pojo.sign.SignResponse;
import com.bratetix.taobaobei.util.HttpUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.util.BitmapUtil;
import lib.util.DisplayUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignActivity extends BaseActivity {
    /**
     * Created on the first loadBitmap call and shut down in onDestroy; it runs the background
     * image decode off the main thread.
     */
    private ExecutorService mExecutorService;

    private RelativeLayout signbgRL;
    private ImageView iv_back;
    private ImageView iv_bg;
    private RelativeLayout day1RL;
    private RelativeLayout day2RL;
    private RelativeLayout day3RL;
    private RelativeLayout day4RL;
    private RelativeLayout day5RL;
    private RelativeLayout day6RL;
    private RelativeLayout day7RL;
    private View vleft;
    private View vright;
    private TextView tv_1;
    private TextView tv_2;
    private TextView tv_3;
    private TextView tv_4;
    private TextView tv_5;
    private TextView tv_6;
    private TextView tv_7;
    private ImageView iv_1;
    private ImageView iv_2;
    private ImageView iv_3;
    private ImageView iv_4;
    private ImageView iv_5;
    private ImageView iv_6;
    private ImageView iv_7;
    private TextView tv_status;

    /**
     * Launch data as received; only its give_money, leiji and isSignToday() are read.
     */
    private SignResponse mSignResponse;
    /**
     * Set from the response at launch and set true after a successful sign request; while it is
     * true, sign() returns at once and the button shows the signed text.
     */
    private boolean isSignToday = false;
    /**
     * Reward amounts in day order; index 0 goes to day 1's label, and only the first seven entries
     * are shown.
     */
    private ArrayList<Integer> signGetBalances;
    /**
     * Number of days signed so far; days 1 through signDay are drawn as done. After a successful
     * sign it is incremented locally, not read again from the server.
     */
    private int signDay;


    /**
     * Holder shared with the decode worker; the decision to keep or drop a decoded bitmap is made
     * under the SignActivity lock, and onDestroy sets this to null to tell the worker to drop its
     * result.
     */
    private BitmapData bitmapData;
    /**
     * Done and not-done day icons, decoded once on the first showData call and reused for every
     * slot until onDestroy recycles them.
     */
    private Bitmap itemOn;
    private Bitmap itemNo;

    /**
     * The SignResponse travels as a Serializable extra under the key "sign", which onGetIntent
     * reads back; if the page is launched without that extra, onGetIntent fails on the null
     * response.
     */
    public static void startFrom(Context context, SignResponse sign) {
        Intent intent = new Intent(context, SignActivity.class);
        intent.putExtra("sign", sign);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sign);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mSignResponse = (SignResponse) intent.getSerializableExtra("sign");
        signGetBalances = mSignResponse.give_money;
        signDay = mSignResponse.leiji;
        isSignToday = mSignResponse.isSignToday();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, so any event posted while the base class runs
        // its setup already reaches this page.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // This only starts the decode, which finishes later; showData draws the day slots right
        // away without waiting for it.
        loadBitmap();
        showData();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        signbgRL = (RelativeLayout) findViewById(R.id.signbgRL);
        day1RL = (RelativeLayout) findViewById(R.id.day1RL);
        day2RL = (RelativeLayout) findViewById(R.id.day2RL);
        day3RL = (RelativeLayout) findViewById(R.id.day3RL);
        day4RL = (RelativeLayout) findViewById(R.id.day4RL);
        day5RL = (RelativeLayout) findViewById(R.id.day5RL);
        day6RL = (RelativeLayout) findViewById(R.id.day6RL);
        day7RL = (RelativeLayout) findViewById(R.id.day7RL);
        vleft = (View) findViewById(R.id.vleft);
        vright = (View) findViewById(R.id.vright);
        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_2 = (TextView) findViewById(R.id.tv_2);
        tv_3 = (TextView) findViewById(R.id.tv_3);
        tv_4 = (TextView) findViewById(R.id.tv_4);
        tv_5 = (TextView) findViewById(R.id.tv_5);
        tv_6 = (TextView) findViewById(R.id.tv_6);
        tv_7 = (TextView) findViewById(R.id.tv_7);
        iv_1 = (ImageView) findViewById(R.id.iv_1);
        iv_2 = (ImageView) findViewById(R.id.iv_2);
        iv_3 = (ImageView) findViewById(R.id.iv_3);
        iv_4 = (ImageView) findViewById(R.id.iv_4);
        iv_5 = (ImageView) findViewById(R.id.iv_5);
        iv_6 = (ImageView) findViewById(R.id.iv_6);
        iv_7 = (ImageView) findViewById(R.id.iv_7);
        tv_status = (TextView) findViewById(R.id.tv_status);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The card is 80% of the screen width and 1.376 times as tall as it is wide. On a screen
        // 1080 pixels wide, the card is 864 by 1188 (864 × 1.376 = 1188.864, truncated), each day
        // slot is 864 / 4.8 = 180 wide, and the left and right spacers are 90.
        ViewGroup.LayoutParams layoutParams = signbgRL.getLayoutParams();
        DisplayMetrics metrics = DisplayUtil.getDisplayMetrics(this);
        layoutParams.width = (int) (metrics.widthPixels * 0.8f);
        layoutParams.height = (int) (layoutParams.width * 1.376f);
        signbgRL.setLayoutParams(layoutParams);
        int itemw = (int) (layoutParams.width / 4.8f);
        // One LayoutParams object is shared by all seven day slots, so they always get the same
        // size; lp1 is shared by both spacers in the same way.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemw, LinearLayout.LayoutParams.MATCH_PARENT);
        day1RL.setLayoutParams(lp);
        day2RL.setLayoutParams(lp);
        day3RL.setLayoutParams(lp);
        day4RL.setLayoutParams(lp);
        day5RL.setLayoutParams(lp);
        day6RL.setLayoutParams(lp);
        day7RL.setLayoutParams(lp);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(itemw / 2, LinearLayout.LayoutParams.MATCH_PARENT);
        vleft.setLayoutParams(lp1);
        vright.setLayoutParams(lp1);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_status.setOnClickListener(this);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Back closes the page; the status text acts as the sign-in button.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_status:
                sign();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the decode thread; a decode that is already running and completes later finds
        // bitmapData null under the lock and recycles its own result instead of storing it.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Same lock as the worker's store step, so a bitmap cannot be stored into the holder after
        // this block has recycled and cleared it.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmapData = null;
            }
        }
        if (itemNo != null) {
            if (!itemNo.isRecycled()) {
                itemNo.recycle();
            }
            itemNo = null;
        }
        if (itemOn != null) {
            if (!itemOn.isRecycled()) {
                itemOn.recycle();
            }
            itemOn = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 读取bitmap
     */
    private void loadBitmap() {

        // The executor and holder are created lazily, so a repeated call reuses them; the worker
        // captures the current holder as data so it can compare identity later.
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
                int resid = R.drawable.signlgbg;

                Bitmap bitmap = data.bitmap;
                // If the holder already has a live bitmap, the decode is skipped and the bitmap is
                // posted again.
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.resToBitmapHD(getResources(), resid);
                    // The decode runs outside the lock; only the keep-or-drop check and the store
                    // are locked, so onDestroy is not blocked by a slow decode.
                    synchronized (SignActivity.this) {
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

                // Posting through EventBus makes onLoadBitmap set the image on the main thread.
                EventBus.getDefault().post(data);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        // Guards against a bitmap that onDestroy recycled between the post and its delivery.
        if (data != null && data.bitmap != null && !data.bitmap.isRecycled()) {
            iv_bg.setImageBitmap(data.bitmap);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSign(SignData data) {
        showData();
    }

    /**
     * Draws the status text, reward labels and day icons from fields and can be called again after
     * a sign. With signDay 3, the first icon loop marks iv_1 to iv_3 done and the second, counting
     * down from 7 to 4, marks iv_4 to iv_7 not done; with 0 all seven are not done, and with 7 or
     * more all are done.
     */
    private void showData() {
        if (isSignToday) {
            tv_status.setText(getResources().getString(R.string.Sign_txt_9));
        } else {
            tv_status.setText(getResources().getString(R.string.Sign_txt_1));
        }
        if (itemOn == null) {
            itemOn = BitmapUtil.resToBitmap(getResources(), R.drawable.signitem_on);
        }
        if (itemNo == null) {
            itemNo = BitmapUtil.resToBitmap(getResources(), R.drawable.signitem_no);
        }
        // Each label gets a "+" prefix, so 5 becomes "+5". If the list has fewer than seven
        // entries, the remaining labels are left as they were; entries past the seventh are
        // ignored.
        for (int i = 0; i < signGetBalances.size(); i++) {
            String txt = signGetBalances.get(i).toString();
            if (i == 0) {
                tv_1.setText("+" + txt);
            }
            if (i == 1) {
                tv_2.setText("+" + txt);
            }
            if (i == 2) {
                tv_3.setText("+" + txt);
            }
            if (i == 3) {
                tv_4.setText("+" + txt);
            }
            if (i == 4) {
                tv_5.setText("+" + txt);
            }
            if (i == 5) {
                tv_6.setText("+" + txt);
            }
            if (i == 6) {
                tv_7.setText("+" + txt);
            }
        }
        for (int i = 1; i <= signDay; i++) {
            if (i == 1) {
                iv_1.setImageBitmap(itemOn);
            }
            if (i == 2) {
                iv_2.setImageBitmap(itemOn);
            }
            if (i == 3) {
                iv_3.setImageBitmap(itemOn);
            }
            if (i == 4) {
                iv_4.setImageBitmap(itemOn);
            }
            if (i == 5) {
                iv_5.setImageBitmap(itemOn);
            }
            if (i == 6) {
                iv_6.setImageBitmap(itemOn);
            }
            if (i == 7) {
                iv_7.setImageBitmap(itemOn);
            }
        }
        for (int i = 7; i > signDay; i--) {
            if (i == 1) {
                iv_1.setImageBitmap(itemNo);
            }
            if (i == 2) {
                iv_2.setImageBitmap(itemNo);
            }
            if (i == 3) {
                iv_3.setImageBitmap(itemNo);
            }
            if (i == 4) {
                iv_4.setImageBitmap(itemNo);
            }
            if (i == 5) {
                iv_5.setImageBitmap(itemNo);
            }
            if (i == 6) {
                iv_6.setImageBitmap(itemNo);
            }
            if (i == 7) {
                iv_7.setImageBitmap(itemNo);
            }
        }
    }

    private void sign() {
        // Already signed today, so no request is sent.
        if (isSignToday) {
            return;
        }
        HttpUtils.RequestParam param = new HttpUtils.RequestParam();
        param.add("type", "sign");
        param.add("token", App.getApp().getUserInfo().token);
        // Network errors, unparsable replies and non-200 codes all leave the page unchanged.
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/sign?", param, new HttpListener() {
            @Override
            public void onException(Throwable throwable) {

            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    // Only the api code of the reply is used; the day count and flag are updated
                    // locally. For example, signDay 3 becomes 4, so iv_4 switches to the done icon
                    // on redraw.
                    SignResponse responseResult = gson.fromJson(string, SignResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        // 签到成功
                        signDay++;
                        isSignToday = true;
                        // Posting SignData moves the redraw onto the main thread through onSign,
                        // whichever thread delivered this callback.
                        EventBus.getDefault().post(new SignData());
                    }
                } catch (Exception e) {
                }
            }
        });
    }

}
