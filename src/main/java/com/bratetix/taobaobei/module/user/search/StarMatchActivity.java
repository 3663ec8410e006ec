/*
 * Lets the user pick one of twelve star signs and hands the chosen number and name back to the
 * caller through setResult. A sign is chosen by tapping its button, by the "starid" extra at
 * start, or by asking the server to auto-match. Auto-match needs a saved birthday; without one, a
 * date dialog posts the birthday to the server, and the UserInfo event it posts refreshes the
 * page. The background image is decoded on a pool thread, sent back over EventBus as
 * StarBitmapData and set on the main thread. onDestroy recycles it under the same activity lock
 * the decode task takes.
 */
package com.bratetix.taobaobei.module.user.search;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.taobaobei.R;
import com.bratetix.taobaobei.application.base.App;
import com.bratetix.taobaobei.application.base.BaseActivity;
import com.bratetix.taobaobei.config.NetConfig;
import com.bratetix.taobaobei.entity.UserInfo;
import com.bratetix.taobaobei.pojo.IntResponse;
import com.bratetix.taobaobei.pojo.login.User;
import com.bratetix.taobaobei.util.HttpUtils;
import com.bratetix.taobaobei.widget.dialog.DateDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpListener;
import lib.util.BitmapUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StarMatchActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView tv_confirm;
    private TextView tv_mystar;
    private TextView tv_tip;

    /**
     * Of the twelve sign buttons, initSelect leaves only the chosen one in the selected state;
     * autoMatch is the thirteenth button and is never marked selected.
     */
    private TextView autoMatch;
    private TextView aries;
    private TextView taurus;
    private TextView gemini;
    private TextView cancer;
    private TextView leo;
    private TextView virgo;
    private TextView libra;
    private TextView scorpio;
    private TextView sagittaus;
    private TextView capricorn;
    private TextView aquarius;
    private TextView pisces;

    private ImageView iv_bg;
    /**
     * Shared with the decode task, which keeps its own reference and compares it to this field
     * under the activity lock; onDestroy nulls this field, so the task can tell that the page is
     * gone.
     */
    private StarBitmapData bitmapData;
    /**
     * Created lazily in loadBitmap and shut down in onDestroy.
     */
    private ExecutorService mExecutorService;

    private DateDialog mDateDialog;

    /**
     * Decides what the auto-match button does: request a match when true, open the date dialog
     * when false.
     */
    private boolean hasBirthday = false;

    /**
     * Sign number as a string, "1" to "12"; stays null until a sign is chosen, and in that case
     * confirm returns null extras.
     */
    private String selectIndex;
    private String selectStar;

    /**
     * Set by every initSelect call, including the one driven by the "starid" extra, and never
     * cleared; once it is true, the auto-match button no longer sends requests.
     */
    private boolean isMatched = false;

    /**
     * 以可返回结果的方式启动Activity
     */
    public static void startFromResult(Activity context, Intent it) {
        // A caller-supplied intent keeps its extras, such as "starid", and only its target class
        // is replaced.
        if (it == null) {
            it = new Intent(context, StarMatchActivity.class);
        } else {
            it.setClass(context, StarMatchActivity.class);
        }
        // Request code 4; callers must check for it in onActivityResult to read "starid" and
        // "starname".
        context.startActivityForResult(it, 4);

    }

    /**
     * Same as the Activity overload, except that Fragment.startActivityForResult sends the result
     * to the fragment's onActivityResult.
     */
    public static void startFromResult(Fragment context, Intent it) {
        if (it == null) {
            it = new Intent(context.getActivity(), StarMatchActivity.class);
        } else {
            it.setClass(context.getActivity(), StarMatchActivity.class);
        }
        context.startActivityForResult(it, 4);

    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_starmatch);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        // Kept as a string here and parsed to a number in afterOnCreate.
        selectIndex = intent.getStringExtra("starid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so subscriptions are in place before any work that
        // super.onCreate starts.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The decode runs in the background; the image reaches the view later through
        // onLoadBitmap.
        loadBitmap();
        String birthday = App.getApp().getUserInfo().birthday;
        if (TextUtils.isEmpty(birthday)) {
            tv_mystar.setText(getResources().getString(R.string.Star_txt_4));
            hasBirthday = false;
        } else {
            String star = App.getApp().getUserInfo().getConstellation();
            tv_mystar.setText(star);
            hasBirthday = true;
        }
        // The extra must be a decimal integer, otherwise parseInt throws NumberFormatException; a
        // number outside 1 to 12 selects no button, but it still sets isMatched and the tip text.
        if (!TextUtils.isEmpty(selectIndex)) {
            int index = Integer.parseInt(selectIndex);
            initSelect(index);
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = findViewById(R.id.iv_back);
        iv_bg = findViewById(R.id.iv_bg);
        tv_confirm = findViewById(R.id.tv_confirm);
        tv_tip = findViewById(R.id.tv_tip);
        tv_mystar = findViewById(R.id.tv_mystar);
        autoMatch = findViewById(R.id.star_btn_automatch);
        aries = findViewById(R.id.star_btn_aries);
        taurus = findViewById(R.id.star_btn_taurus);
        gemini = findViewById(R.id.star_btn_gemini);
        cancer = findViewById(R.id.star_btn_cancer);
        leo = findViewById(R.id.star_btn_leo);
        virgo = findViewById(R.id.star_btn_virgo);
        libra = findViewById(R.id.star_btn_libra);
        scorpio = findViewById(R.id.star_btn_scorpio);
        sagittaus = findViewById(R.id.star_btn_sagittaus);
        capricorn = findViewById(R.id.star_btn_capricorn);
        aquarius = findViewById(R.id.star_btn_aquarius);
        pisces = findViewById(R.id.star_btn_pisces);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
        autoMatch.setOnClickListener(this);
        aries.setOnClickListener(this);
        taurus.setOnClickListener(this);
        gemini.setOnClickListener(this);
        cancer.setOnClickListener(this);
        leo.setOnClickListener(this);
        virgo.setOnClickListener(this);
        libra.setOnClickListener(this);
        scorpio.setOnClickListener(this);
        sagittaus.setOnClickListener(this);
        capricorn.setOnClickListener(this);
        aquarius.setOnClickListener(this);
        pisces.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // Returns whatever initSelect last stored; if no sign was chosen, both extras are
            // null.
            case R.id.tv_confirm:
                Intent intent = new Intent();
                intent.putExtra("starid", selectIndex);
                intent.putExtra("starname", selectStar);
                setResult(RESULT_OK, intent);
                finish();
                break;
            // Button order maps to numbers 1 to 12, from aries to pisces, the same numbering
            // initSelect and the server's auto-match result use.
            case R.id.star_btn_aries:
                initSelect(1);
                break;
            case R.id.star_btn_taurus:
                initSelect(2);
                break;
            case R.id.star_btn_gemini:
                initSelect(3);
                break;
            case R.id.star_btn_cancer:
                initSelect(4);
                break;
            case R.id.star_btn_leo:
                initSelect(5);
                break;
            case R.id.star_btn_virgo:
                initSelect(6);
                break;
            case R.id.star_btn_libra:
                initSelect(7);
                break;
            case R.id.star_btn_scorpio:
                initSelect(8);
                break;
            case R.id.star_btn_sagittaus:
                initSelect(9);
                break;
            case R.id.star_btn_capricorn:
                initSelect(10);
                break;
            case R.id.star_btn_aquarius:
                initSelect(11);
                break;
            case R.id.star_btn_pisces:
                initSelect(12);
                break;
            case R.id.star_btn_automatch:
                // Without a birthday the dialog is shown instead; after the birthday is saved,
                // onUserInfoChanged sets hasBirthday, so the next tap sends the match request.
                if (hasBirthday) {
                    if (!isMatched){
                        autoMatch();
                    }
                } else {
                    showDateDialog();
                }
                break;
            default:

                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            // shutdownNow also interrupts a decode task that is still running; the task still
            // checks bitmapData itself before it keeps its result.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }

        // Same lock as the decode task, so the task either stores its bitmap before this block
        // recycles it, or sees bitmapData already null and recycles its own copy.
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

        // The dialog exists only if the user opened it through showDateDialog.
        if (mDateDialog != null) {
            mDateDialog.clearAllField();
        }

        super.onDestroy();
    }


    /**
     * Decodes the background drawable once per StarBitmapData, then posts that holder on the
     * default bus so onLoadBitmap sets it on the main thread.
     */
    private void loadBitmap() {

        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        if (bitmapData == null) {
            bitmapData = new StarBitmapData();
        }
        // Captured so the task can later check whether this holder is still the activity's current
        // one.
        final StarBitmapData data = bitmapData;
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                int resid = R.drawable.starmatchbg;
                Bitmap bitmap = data.bitmap;
                // A bitmap that is already decoded and not recycled is reused, and only the post
                // is repeated.
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.resToBitmap(getResources(), resid);
                    synchronized (StarMatchActivity.this) {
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
                // Posted even when the decode returned null; onLoadBitmap skips holders without a
                // usable bitmap.
                EventBus.getDefault().post(data);
            }
        });

    }

    /**
     * 回到主线程设置背景，只有bitmap存在且未被回收时才设置到界面上。
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(StarBitmapData data) {
        // Any StarBitmapData posted on the default bus arrives here while the activity is
        // registered.
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_bg.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Marks button i as selected, clears the other eleven, and stores the matching number string
     * and sign name. For example, initSelect(5) selects only leo and sets selectIndex to "5". Any
     * call sets isMatched, and any call replaces the tip and the sign text.
     */
    private void initSelect(int i) {
        isMatched = true;
        switch (i) {
            case 1:
                aries.setSelected(true);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "1";
                selectStar = "白羊座";
                break;
            case 2:
                aries.setSelected(false);
                taurus.setSelected(true);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "2";
                selectStar = "金牛座";
                break;
            case 3:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(true);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "3";
                selectStar = "双子座";
                break;
            case 4:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(true);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "4";
                selectStar = "巨蟹座";
                break;
            case 5:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(true);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "5";
                selectStar = "狮子座";
                break;
            case 6:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(true);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "6";
                selectStar = "处女座";
                break;
            case 7:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(true);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "7";
                selectStar = "天秤座";
                break;
            case 8:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(true);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "8";
                selectStar = "天蝎座";
                break;
            case 9:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(true);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "9";
                selectStar = "射手座";
                break;
            case 10:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(true);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "10";
                selectStar = "摩羯座";
                break;
            case 11:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(true);
                pisces.setSelected(false);
                selectIndex = "11";
                selectStar = "水瓶座";
                break;
            case 12:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(true);
                selectIndex = "12";
                selectStar = "双鱼座";
                break;
            default:
                break;
        }
        // Replaces the user's own sign, shown by afterOnCreate, with the chosen sign; on an
        // out-of-range number selectStar keeps its earlier value, which may be null.
        tv_tip.setText("您选择的星座为:");
        tv_mystar.setText(selectStar);
    }

    private void showDateDialog() {
        // Created once and reused, so the listener is attached only one time.
        if (mDateDialog == null) {
            mDateDialog = new DateDialog(StarMatchActivity.this);
            mDateDialog.setListener(new DateDialog.Listener() {
                @Override
                public void onConfirm(long timel, String time) {
                    // Only the formatted string is sent; the long value is not used.
                    saveBirthDay(time);
                }
            });
        }
        mDateDialog.show();
    }

    private void saveBirthDay(final String birthday) {
        HttpUtils.RequestParam params = new HttpUtils.RequestParam();
        params.add("birthday", birthday);

        // Saves the birthday; on success, the refreshed user data drives onUserInfoChanged.
        HttpUtils.getInstance().post(NetConfig.HOST + "w1/users/save?", params, new HttpListener() {

            @Override
            public void onException(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                try {
                    Gson gson = new Gson();
                    User responseResult = gson.fromJson(string, User.class);
                    // Only an api code of "200" counts as success; any other code shows the server
                    // message.
                    if (responseResult.getApi_code().equals("200")) {
                        // The UserInfo event is posted only when saveUserInfo returns true, and
                        // the posted UserInfo then reaches onUserInfoChanged on the main thread.
                        if (saveUserInfo(responseResult)) {
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        }
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Star_tip_1)));
                    }

                } catch (Exception e) {

                }

            }

        });

    }


    /**
     * Ignores the event payload and rereads the user from App, using the same check as
     * afterOnCreate. It overwrites tv_mystar even when a sign is already chosen, but it leaves
     * selectIndex and selectStar unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(UserInfo info) {
        String birthday = App.getApp().getUserInfo().birthday;
        if (TextUtils.isEmpty(birthday)) {
            tv_mystar.setText(getResources().getString(R.string.Star_txt_4));
            hasBirthday = false;
        } else {
            String star = App.getApp().getUserInfo().getConstellation();
            tv_mystar.setText(star);
            hasBirthday = true;
        }
    }

    /**
     * Asks the server to pick a sign; the returned integer goes through EventBus to onStarMatch,
     * which calls initSelect on the main thread. For example, data 3 selects gemini.
     */
    private void autoMatch() {
        HttpUtils.getInstance().get(NetConfig.HOST + "w1/auto-match?", null, new HttpListener() {
            @Override
            public void onException(Throwable e) {
                // Runs the HttpListener default handling before the toast.
                super.onException(e);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onHttpSuccess(String string) {
                Gson gson = new Gson();
                try {
                    IntResponse body = gson.fromJson(string, IntResponse.class);
                    if (body.getApi_code().equals("200")) {
                        // The single shared StarMatchData instance is reused for every response,
                        // so each post carries the latest index.
                        starMatchData.index = body.data;
                        EventBus.getDefault().post(starMatchData);
                    } else {
                        showToastShort(body.getApi_msg(getResources().getString(R.string.Star_tip_1)));
                    }
                }catch (Exception e){

                }
            }
        });

    }

    /**
     * Event holder reused by autoMatch; it is initialized when the activity is constructed, so it
     * is never null in the callback.
     */
    private StarMatchData starMatchData = new StarMatchData();

    /**
     * Receives any StarMatchData posted on the default bus, not only this activity's own.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStarMatch(StarMatchData event) {
        initSelect(event.index);
    }
}
